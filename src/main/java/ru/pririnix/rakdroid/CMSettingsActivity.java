package ru.pririnix.rakdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits the coordinate-master distance and delay, saves them to the "settings" preferences and
 * hands them to the running service.
 */
public class CMSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_cm_title);
        setContentView(R.layout.activity_cmsettings);

        final EditText distView = (EditText) findViewById(R.id.editTextCMDistance);
        final EditText delayView = (EditText) findViewById(R.id.editTextCMDelay);

        // The fields start from the values the service holds now, not from the saved preferences.
        distView.setText(String.valueOf(BotService.fCoordDist));
        delayView.setText(String.valueOf(BotService.iCoordDelay));

        ((Button) findViewById(R.id.buttonCMSettingsSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either field is empty, only a toast is shown; nothing is saved or applied.
                if (distView.getText().length() > 0 && delayView.getText().length() > 0) {
                    SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                    editor.putInt("coord_delay", Integer.parseInt(delayView.getText().toString()));
                    editor.putFloat("coord_dist", Float.parseFloat(distView.getText().toString()));

                    // The static fields are set before setCMSettings, which is then passed those
                    // same values.
                    BotService.fCoordDist = Float.parseFloat(distView.getText().toString());
                    BotService.iCoordDelay = Integer.parseInt(delayView.getText().toString());

                    editor.apply();
                    BotService.setCMSettings(BotService.fCoordDist, BotService.iCoordDelay);
                } else {
                    Toast.makeText(CMSettingsActivity.this, R.string.settings_cm_notif, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
