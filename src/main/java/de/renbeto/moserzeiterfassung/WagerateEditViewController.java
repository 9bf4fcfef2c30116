/*
 * Edits or creates one wage rate entry (wage rate, classification, quantity unit) in the stored
 * JSON list and saves it when the user leaves with the back button. onCreate loads the list and
 * fills the fields from intent extras. onBackPressed writes the change, overwriting the entry at
 * the "position" extra if one is given, otherwise appending unless an identical entry exists.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.common.Helper;
import de.renbeto.objects.Wagerate;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class WagerateEditViewController extends Activity {

    ArrayList<Wagerate> wagerateList = new ArrayList<Wagerate>();

    EditText etWagerate, etCaption, etQuantityUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wagerate_edit_view);

        String jsonToStr = null;

        try {
            jsonToStr = Helper.ReadData("moser_zeiterfassung_wagerate", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Type type = new TypeToken<ArrayList<Wagerate>>(){}.getType();
        // Null when nothing could be read; onBackPressed replaces null with an empty list.
        wagerateList = new Gson().fromJson(jsonToStr, type);

        etWagerate = (EditText) findViewById(R.id.etWagerate);
        etCaption = (EditText) findViewById(R.id.etCaption);
        etQuantityUnit = (EditText) findViewById(R.id.etQuantityUnit);

        // Fields are filled only when a "wagerate" extra is present; classification and quantity
        // unit come from their own extras.
        if (getIntent().hasExtra("wagerate")) {
            etWagerate.setText(getIntent().getExtras().getString("wagerate"));
            etCaption.setText(getIntent().getExtras().getString("classification"));
            etQuantityUnit.setText(getIntent().getExtras().getString("quantityunit"));
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is asked to finish first, but the saving below still runs within this call.
        super.onBackPressed();

        boolean doubleIn = false;

        if (wagerateList != null) {
            for (int i = 0; i < wagerateList.size(); i ++)
            {
                // An entry counts as a duplicate only if all three fields match the inputs
                // exactly.
                if (wagerateList.get(i).wagerate.equals(etWagerate.getText().toString()) && wagerateList.get(i).classification.equals(etCaption.getText().toString()) && wagerateList.get(i).quantityunit.equals(etQuantityUnit.getText().toString()))
                {
                    doubleIn = true;
                    break;
                }
            }
        } else
            wagerateList = new ArrayList<Wagerate>();

        // An empty wage rate field saves nothing, whether editing or adding.
        if (!etWagerate.getText().toString().equals("")) {
            if (getIntent().hasExtra("position")) {
                // Editing overwrites the entry at the given index without the duplicate check; the
                // index must lie inside the list.
                wagerateList.get(getIntent().getExtras().getInt("position")).wagerate = etWagerate.getText().toString();
                wagerateList.get(getIntent().getExtras().getInt("position")).classification = etCaption.getText().toString();
                wagerateList.get(getIntent().getExtras().getInt("position")).quantityunit = etQuantityUnit.getText().toString();
                Gson gson = new Gson();
                String jsonWagerates = gson.toJson(wagerateList);
                try {
                    Helper.UpdateData("moser_zeiterfassung_wagerate", jsonWagerates, this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // New entries are appended only when no identical entry exists.
                if (!doubleIn) {
                    Wagerate newWagerate = new Wagerate();
                    newWagerate.wagerate = etWagerate.getText().toString();
                    newWagerate.classification = etCaption.getText().toString();
                    newWagerate.quantityunit = etQuantityUnit.getText().toString();
                    wagerateList.add(newWagerate);
                    Gson gson = new Gson();
                    String jsonWagerates = gson.toJson(wagerateList);
                    try {
                        Helper.UpdateData("moser_zeiterfassung_wagerate", jsonWagerates, this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
