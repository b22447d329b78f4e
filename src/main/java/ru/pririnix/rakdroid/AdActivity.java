/*
 * Shows a closeable screen whose button starts the bot service, asks it to connect bot 0 with the
 * connection fields already set, opens the log screen and finishes itself.
 */
package ru.pririnix.rakdroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The app's own ad screen, shown by MainActivity instead of an interstitial. Closing it starts the
 * bot as MainActivity's ad-closed listener does.
 */
public class AdActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        findViewById(R.id.buttonAdClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives bot 0 a fresh, empty log before it connects, so the earlier chat is gone
                // when the log screen opens.
                BotService.logBuffer[0] = new StringBuffer(512);
                Intent botServiceIntent = new Intent(AdActivity.this, BotService.class);
                // The first intent only makes sure the service exists; the second, handled after
                // it, does the connect.
                botServiceIntent.setAction("start");
                startService(botServiceIntent);
                botServiceIntent = new Intent(AdActivity.this, BotService.class);
                botServiceIntent.setAction("connect");
                botServiceIntent.putExtra("id", 0);
                startService(botServiceIntent);
                startActivity(new Intent(AdActivity.this, BotActivity.class));
                finish();
            }
        });
    }
}
