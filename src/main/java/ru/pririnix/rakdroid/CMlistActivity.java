package ru.pririnix.rakdroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists saved teleport points. "cmNames" holds ';'-separated names, and "cmCoords" holds three
 * floats per point in the same order, so a name and its coordinates share one index.
 */
public class CMlistActivity extends AppCompatActivity {
    Bundle saveState;
    ArrayAdapter<String> adapter = null;
    ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        saveState = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmlist);
        setTitle("ТП список");
    }

    /**
     * The list is rebuilt in onStart, so points added in CMListAdd appear when the user comes
     * back.
     */
    @Override
    public void onStart() {
        super.onStart();
        final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);

        String cmNames = sp.getString("cmNames", "");
        // A leading ';' is stripped so the first split element is not empty.
        String cmCoords = sp.getString("cmCoords", "").replaceAll("^;", "");

        String[] coords = cmCoords.split(";");

        // Room for at most 64 points; each row is x, y, z.
        final float[][] coord = new float[64][3];

        // Empty tokens are skipped, and every three floats complete one row. For example,
        // "1;2;3;4;5;6" gives rows {1,2,3} and {4,5,6}.
        int column = 0, row = 0;
        for (int i = 0; i < coords.length; i++) {
            if (!coords[i].equals("")) {
                coord[row][column] = Float.parseFloat(coords[i]);
                column++;
                if (column == 3) {
                    row++;
                    column = 0;
                }
            }
        }

        String cmNamestr = cmNames.replaceAll("^;", "");
        System.out.println("CoordMasterTP: " + cmNamestr);

        // With no saved names this yields one empty entry, which both dialog buttons ignore
        // through their equals("") checks.
        final String[] nameArray = cmNamestr.split(";");
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList(nameArray)));
        listView = (ListView) findViewById(R.id.listView);
        if (listView != null) {
            listView.setAdapter(adapter);
        }

        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int i, long arg3) {
                    // For an ArrayAdapter the row id equals the position, so pos indexes both
                    // nameArray and coord.
                    final int pos = (int) arg3;
                    AlertDialog.Builder builder = new AlertDialog.Builder(CMlistActivity.this);
                    builder.setTitle(nameArray[pos]).setMessage("Что нужно сделать?").setCancelable(true)
                            .setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Copies the point into CMActivity.targetCoords; the user then
                                    // leaves with the back button.
                                    if (nameArray[pos].equals("")) return;
                                    CMActivity.targetCoords[0] = coord[pos][0];
                                    CMActivity.targetCoords[1] = coord[pos][1];
                                    CMActivity.targetCoords[2] = coord[pos][2];
                                    Toast.makeText(getApplicationContext(), "Позиция выбрана, нажми кнопку \"назад\"", Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                }
                            }).setNegativeButton("Удалить", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (nameArray[pos].equals("")) return;
                            String element = adapter.getItem(pos);
                            // " " marks a freed slot. The loop below moves every later entry up by
                            // one and leaves " " and zero coordinates at the tail.
                            nameArray[pos] = " ";
                            coord[pos][0] = 0.f;
                            coord[pos][1] = 0.f;
                            coord[pos][2] = 0.f;

                            String strname = "", strcoord = "";

                            for(int l = pos; l < nameArray.length-1; l++) {
                                nameArray[l] = nameArray[l+1];
                                nameArray[l+1] = " ";
                                coord[l][0] = coord[l + 1][0];
                                coord[l + 1][0] = 0.0f;
                                coord[l][1] = coord[l + 1][1];
                                coord[l + 1][1] = 0.0f;
                                coord[l][2] = coord[l + 1][2];
                                coord[l + 1][2] = 0.0f;
                            }

                            // Rebuilds both strings. Names equal to " " are dropped, and a point's
                            // coordinates are written with its name.
                            for(int k = 0; k < nameArray.length; k++) {
                                if(!nameArray[k].equals(" ")) {
                                    strname += ";" + nameArray[k];
                                }
                                if (!nameArray[k].equals(" ")) {
                                    strcoord += ";" + coord[k][0] + ";" + coord[k][1] + ";" + coord[k][2];
                                }
                            }

                            // Drops the leading ';' that the loop adds before every entry.
                            if (!strname.equals("")) {
                                strname = strname.substring(1);
                            }
                            if (!strcoord.equals("")) {
                                strcoord = strcoord.substring(1);
                            }

                            SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                            editor.putString("cmNames", strname);
                            editor.putString("cmCoords", strcoord);
                            editor.apply();

                            // The adapter removes by item text, so the first row with that text
                            // goes.
                            adapter.remove(element);
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            });
        }

        Button b = (Button) findViewById(R.id.button4);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CMlistActivity.this, CMListAdd.class);
                    startActivity(intent);
                }
            });
        }
    }
}
