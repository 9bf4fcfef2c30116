/*
 * Shows the stored wage rates in a list, reading them as a JSON array from Helper storage under
 * one fixed key. The list is re-read and the adapter rebuilt both on create and on restart, so the
 * screen reflects storage when it returns to the front. A tap opens the edit screen with the
 * entry's fields and its list position as extras. A long press asks for confirmation, then removes
 * the entry, refreshes the list and writes the whole remaining list back under the same key. The
 * wagerateList field is shared by reading, display and deletion, so ReadWagerate must run before
 * FillListView.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.adapter.ListAdapterWagerate;
import de.renbeto.common.Helper;
import de.renbeto.objects.Wagerate;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class WagerateViewController extends Activity{

    ListView listView;
    ArrayList<Wagerate> wagerateList = new ArrayList<>();
    ListAdapterWagerate adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wagerate_view);

        ReadWagerate();
        listView = (ListView)findViewById(R.id.listView);
        // ReadWagerate can leave the list null, since Gson yields null for null input, hence the
        // null check; with nothing stored no adapter is set.
        if(wagerateList != null && wagerateList.size() > 0)
        {
            FillListView();
        }
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        ReadWagerate();
        if(wagerateList != null && wagerateList.size() > 0)
        {
            FillListView();
        }
    }

    /**
     * Builds a new adapter each call because ReadWagerate replaces wagerateList with a new
     * instance; both listeners read the field only when clicked.
     */
    public void FillListView(){
        adapter = new ListAdapterWagerate(this, wagerateList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes wagerateList directly, which matches the rows because the
                // adapter was built on this same list instance.
                Wagerate currWagerate = wagerateList.get(position);
                Intent intent = new Intent(WagerateViewController.this, WagerateEditViewController.class);
                intent.putExtra("wagerate", currWagerate.wagerate);
                intent.putExtra("classification", currWagerate.classification);
                intent.putExtra("quantityunit", currWagerate.quantityunit);
                // The edit screen receives the tapped index here, while onClickNewWagerate starts
                // it with no extras at all.
                intent.putExtra("position", position);
                startActivity(intent);

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        WagerateViewController.this).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Removal shifts later entries down: deleting index 1 of three
                                // moves the old index 2 to index 1.
                                wagerateList.remove(position);
                                // The adapter holds this same list instance, so notifying it is
                                // enough to redraw without rebuilding.
                                adapter.notifyDataSetChanged();

                                Gson gson = new Gson();
                                // The full remaining list is serialized and saved under the key
                                // ReadWagerate loads, replacing the stored array; an IOException
                                // is only printed.
                                String root = gson.toJson(wagerateList);
                                try {
                                    Helper.UpdateData("moser_zeiterfassung_wagerate", root, WagerateViewController.this);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton("Abbrechen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alert.setTitle("Lohnart entfernen");
                // The message names the entry at the long-pressed position, the same one the OK
                // button removes.
                alert.setMessage("M\u00f6chten Sie \"" + wagerateList.get(position).wagerate + "\" aus der Liste entfernen?");
                alert.create();
                alert.show();

                // Returning true consumes the long press, so no item click follows.
                return true;
            }
        });
    }

    public void onClickNewWagerate(View v){
        Intent intent = new Intent(this, WagerateEditViewController.class);
        this.startActivity(intent);
    }

    /**
     * If reading throws, jsonToStr stays null and the list ends up null.
     */
    public void ReadWagerate(){
        String jsonToStr = null;
        try {
            jsonToStr = Helper.ReadData("moser_zeiterfassung_wagerate", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The TypeToken supplies the generic list type, which erasure would otherwise hide from
        // Gson at runtime.
        Type type = new TypeToken<ArrayList<Wagerate>>() {}.getType();
        Gson gson = new Gson();
        wagerateList = gson.fromJson(jsonToStr, type);
    }
}
