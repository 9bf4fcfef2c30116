/*
 * Exercises the employee list under Administration: new entries and edits go through the editor
 * screen and are saved when it is left with back, and the stored list is read back through Gson to
 * check what was kept.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.gson.reflect.TypeToken;

import de.renbeto.objects.Employee;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 15: Administration → Mitarbeiter, add, edit and remove employees. */
public class EmployeeTest extends AppTest {

	static List<Employee> storedEmployees() throws Exception {
		return read("moser_zeiterfassung_employee", new TypeToken<ArrayList<Employee>>() {}.getType());
	}

	/**
	 * Fills the three fields of an editor opened from the list, leaves it with back and returns to
	 * the list, so each call creates or changes one employee.
	 */
	static EmployeeEditViewController edit(EmployeeViewController list, String name, String group, String key) {
		EmployeeEditViewController edit = follow(list, EmployeeEditViewController.class);
		type(edit, R.id.etName, name);
		type(edit, R.id.etGroup, group);
		type(edit, R.id.etKey, key);
		edit.onBackPressed();
		comeBack(list);
		return edit;
	}

	@Test
	public void addEditAndRemoveEmployees() throws Exception {
		AdministrationViewController admin = administration(launch());
		press(admin, "Mitarbeiter");
		EmployeeViewController employees = follow(admin, EmployeeViewController.class);
		ListView list = (ListView) employees.findViewById(R.id.listView);

		press(employees, "Neuer Mitarbeiter");
		edit(employees, "Hans Meier", "Monteure", "");
		press(employees, "Neuer Mitarbeiter");
		edit(employees, "Eva Schulz", "Büro", "es");
		// An empty key is filled from the name in lower case, as the first stored employee shows.
		assertEquals("hans meier", storedEmployees().get(0).key);
		assertEquals("[Hans Meier, Eva Schulz]", rows(list).toString());

		press(employees, "Neuer Mitarbeiter");
		// An entry with an empty name is not stored; the count stays at two.
		edit(employees, "", "Leer", "leer");
		assertEquals(2, storedEmployees().size());

		// Tapping a row opens the editor filled with that employee, and changing only the name
		// keeps the entry in its place.
		tapRow(list, 1);
		EmployeeEditViewController editor = follow(employees, EmployeeEditViewController.class);
		assertEquals("es", typed(editor, R.id.etKey));
		type(editor, R.id.etName, "Eva Schulze");
		editor.onBackPressed();
		comeBack(employees);
		assertEquals("[Hans Meier, Eva Schulze]", rows(list).toString());

		// Holding a row starts no screen but asks for confirmation; after it the first employee is
		// gone and the other one is stored alone.
		holdRow(list, 0);
		assertNull(shadowOf(employees).getNextStartedActivity());
		confirm();
		assertEquals("[Eva Schulze]", rows(list).toString());
		assertEquals("Eva Schulze", storedEmployees().get(0).name2);
		assertEquals(1, storedEmployees().size());
	}
}
