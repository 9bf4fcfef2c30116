/*
 * SAX handler that collects Employee objects from XML in which each entry is a "let" element whose
 * children carry their values in a "value" attribute. startElement fills the current employee. At
 * the closing "let", endElement keeps it only if it lies inside "employees", outside "addresses",
 * and has a non-empty sex value. An entry whose key is already in listEmployees is dropped, so the
 * first occurrence wins. startDocument resets listEmployees, so each parse starts from an empty
 * list.
 */
package de.renbeto.moserzeiterfassung;

import de.renbeto.objects.Employee;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParseXMLEmployee extends DefaultHandler {

    /**
     * Reset at every start tag, so it only ever holds the text read since the latest opening
     * element.
     */
    StringBuilder builder;

    public ArrayList<Employee> listEmployees = new ArrayList<Employee>();

    /**
     * The employee being built. It is replaced after each accepted entry and at every opening
     * "let".
     */
    Employee employee = new Employee();
    String TAG = "";
    /**
     * True between the opening and closing "employees" tags; endElement requires it to accept an
     * entry.
     */
    boolean TAG_EMPL = false;
    /**
     * True inside "addresses"; "let" entries there are not taken as employees.
     */
    boolean ADDRESSES = false;
    boolean BIRTHDAY = false;

    @Override
    public void startDocument() throws SAXException {
        listEmployees = new ArrayList<Employee>();
    }

    @Override
    public void startElement (String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        builder = new StringBuilder();

        if(localName.equals("let")) {
            TAG = "employee";
            employee = new Employee();
            // Starting sex as "" lets endElement call equals on it. An entry stays rejected unless
            // a "sex" element sets a non-empty value.
            employee.sex = "";
        }
        else if(localName.equals("employees")) {
            TAG_EMPL = true;
        }
        else if(localName.equals("addresses")) {
            ADDRESSES = true;
        }
        else if(localName.equals("key")) {
            // Child values come only from the "value" attribute; element text is not used.
            employee.key = attributes.getValue("value");
        }
        else if(localName.equals("name1")) {
            employee.name1 = attributes.getValue("value");
        }
        else if(localName.equals("name2")) {
            employee.name2 = attributes.getValue("value");
        }
        else if(localName.equals("name3")) {
            employee.name3 = attributes.getValue("value");
        }
        else if(localName.equals("street")) {
            employee.street = attributes.getValue("value");
        }
        else if(localName.equals("postcode")) {
            employee.postcode = attributes.getValue("value");
        }
        else if(localName.equals("city")) {
            employee.city = attributes.getValue("value");
        }
        else if(localName.equals("group")) {
            employee.group = attributes.getValue("value");
        }
        else if(localName.equals("number")) {
            employee.number = attributes.getValue("value");
        }
        else if(localName.equals("label")) {
            employee.label = attributes.getValue("value");
        }
        else if(localName.equals("phone")) {
            employee.phone = attributes.getValue("value");
        }
        else if(localName.equals("fax")) {
            employee.fax = attributes.getValue("value");
        }
        else if(localName.equals("email")) {
            employee.email = attributes.getValue("value");
        }
        else if(localName.equals("sex")) {
            employee.sex = attributes.getValue("value");
        }
        else if(localName.equals("dateofbirth")) {
            BIRTHDAY = true;
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if(localName.equals("employees")) {
            TAG_EMPL = false;
        }

        if(localName.equals("addresses")) {
            ADDRESSES = false;
        }

        // only entries inside <employees> and outside <addresses> count as employees
        if(localName.equals("let") && TAG_EMPL == true && ADDRESSES == false) {

            // Entries without a sex value clear TAG in the else branch instead of being stored.
            if(TAG.equals("employee") && !employee.sex.equals("")) {

                boolean isDouble = false;

                String employeeKey = employee.key;

                // Linear scan by key, so duplicate detection costs time proportional to the list
                // size for each entry.
                if(listEmployees.size() > 0) {

                    for(int i = 0; i < listEmployees.size(); i++) {

                        Employee currEmployee = listEmployees.get(i);
                        if(currEmployee.key.equals(employeeKey)) {
                            isDouble = true;
                            break;
                        }
                    }
                }

                // Only the first employee with a given key is kept; later ones with the same key
                // are discarded.
                if(isDouble == false) {
                    listEmployees.add(employee);
                }

                // A new object is needed because the old one is now held in the list; reusing it
                // would overwrite the stored entry.
                employee = new Employee();
                employee.sex = "";
                BIRTHDAY = false;

            }
            else {
                TAG = "";
            }

        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String tempString = new String(ch, start, length);
        builder.append(tempString);
    }
}
