/*
 * Checks that the name and all three coordinates are filled, then appends them to the two point
 * preferences and closes. Every point adds one name and three numbers, so the n-th name pairs with
 * the n-th group of three coordinates.
 */
package ru.pririnix.rakdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Adds a teleport point: ";name" goes to "cmNames" and ";x;y;z" to "cmCoords", as CMlistActivity
 * reads them.
 */
public class CMListAdd extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmlist_add);
        setTitle(R.string.add);

        final EditText[] fields = {(EditText) findViewById(R.id.editTextCMAddName), (EditText) findViewById(R.id.editTextCMAddX),
                (EditText) findViewById(R.id.editTextCMAddY), (EditText) findViewById(R.id.editTextCMAddZ)};

        findViewById(R.id.buttonCMAddSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CMActivity.filled(CMListAdd.this, fields)) return;
                SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                String coords = "";
                // Fields 1 to 3 are x, y and z; parsing and printing them normalizes the text, so
                // "250" is stored as "250.0".
                for (int i = 1; i < 4; i++) {
                    coords += ";" + Float.parseFloat(fields[i].getText().toString());
                }
                // Both strings grow by appending, and every piece starts with ';', so one point
                // saved to empty preferences gives ";Home" and ";0.0;0.0;250.0".
                sp.edit().putString("cmNames", sp.getString("cmNames", "") + ";" + fields[0].getText())
                        .putString("cmCoords", sp.getString("cmCoords", "") + coords)
                        .apply();
                finish();
            }
        });
    }
}
