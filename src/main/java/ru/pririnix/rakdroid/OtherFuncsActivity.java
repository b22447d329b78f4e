package ru.pririnix.rakdroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;

public class OtherFuncsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_funcs);

        Switch godMode = (Switch) findViewById(R.id.switchGodMode);
        // The switch starts from the current bot's state. Each toggle applies to whichever bot is
        // current at that moment.
        godMode.setChecked(BotService.getGM(BotService.iCurrentBotID));
        godMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BotService.setGM(isChecked, BotService.iCurrentBotID);
            }
        });
    }
}
