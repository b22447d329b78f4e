/*
 * Loads the admin nicks and the two flags into a form and writes them back on save. The stored ';'
 * separators appear as line breaks in the field and are turned back into ';' when saving.
 */
package ru.pririnix.rakdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * The admins' nicks, one a line, saved ';'-separated as "adminList", and what the bot does when one
 * comes online. Saving also hands them to the service, so a running bot uses them.
 */
public class AdminListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_list);
        setTitle(R.string.admin_list);

        final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        final EditText listField = (EditText) findViewById(R.id.editTextAdminList);
        final CheckBox notifyBox = (CheckBox) findViewById(R.id.checkBoxNiao);
        final CheckBox reconnectBox = (CheckBox) findViewById(R.id.checkBoxRiao);

        // A stored "Admin_One;Other" shows as two lines.
        listField.setText(prefs.getString("adminList", "").replace(";", "\n"));
        notifyBox.setChecked(prefs.getBoolean("niao", false));
        reconnectBox.setChecked(prefs.getBoolean("riao", false));

        findViewById(R.id.buttonAdminSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so leading or trailing blank lines add no empty names;
                // "Admin_One\nOther" becomes "Admin_One;Other". An empty field saves "", and
                // splitting that hands the service one empty nick.
                String list = listField.getText().toString().trim().replace("\n", ";");
                prefs.edit().putString("adminList", list)
                        .putBoolean("niao", notifyBox.isChecked())
                        .putBoolean("riao", reconnectBox.isChecked())
                        .apply();
                // Set directly on the statics, so no reconnect is needed; the join handler reads
                // adminList on every join.
                BotService.SetAdminList(list.split(";"));
                BotService.bNotifyIfAdminOnline = notifyBox.isChecked();
                BotService.bReconnectIfAdminOnline = reconnectBox.isChecked();
                finish();
            }
        });
    }
}
