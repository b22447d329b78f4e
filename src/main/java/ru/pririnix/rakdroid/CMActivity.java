/*
 * Reads a target point from three fields and starts a coordinate master move of the current bot
 * toward it. targetCoords is shared with CMlistActivity, which can set it, and onResume copies it
 * back into the fields, so values typed but not started are replaced whenever the screen returns.
 */
package ru.pririnix.rakdroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Coordinate master: the target point, which CMlistActivity can fill, and the start of the move.
 */
public class CMActivity extends AppCompatActivity {
    /**
     * Starts at 0, 0, 0; pressing start stores the parsed fields here before moving.
     */
    public static float[] targetCoords = new float[3];

    private EditText[] fields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cm);
        setTitle(R.string.cm);

        fields = new EditText[]{(EditText) findViewById(R.id.editTextCMX), (EditText) findViewById(R.id.editTextCMY), (EditText) findViewById(R.id.editTextCMZ)};

        findViewById(R.id.buttonCMList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CMActivity.this, CMlistActivity.class));
            }
        });
        findViewById(R.id.buttonCMSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CMActivity.this, CMSettingsActivity.class));
            }
        });
        findViewById(R.id.buttonCMStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // filled only checks for empty fields; on refusal its toast explains why and no
                // move starts.
                if (!filled(CMActivity.this, fields)) return;
                for (int i = 0; i < 3; i++) {
                    targetCoords[i] = Float.parseFloat(fields[i].getText().toString());
                }
                // A later press replaces the running move.
                BotService.startCM(BotService.iCurrentBotID, targetCoords[0], targetCoords[1], targetCoords[2]);
            }
        });
    }

    /** If any field is empty, only a toast is shown. */
    static boolean filled(Context context, EditText... fields) {
        for (EditText field : fields) {
            if (field.getText().length() == 0) {
                Toast.makeText(context, R.string.settings_cm_notif, Toast.LENGTH_SHORT).show();
                // Stops at the first empty field, so at most one toast shows.
                return false;
            }
        }
        return true;
    }

    /** A point chosen in CMlistActivity shows when the user comes back. */
    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < 3; i++) {
            // Floats print with a decimal point, so 250 shows as "250.0".
            fields[i].setText(String.valueOf(targetCoords[i]));
        }
    }
}
