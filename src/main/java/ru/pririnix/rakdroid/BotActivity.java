/*
 * Shows the log of whichever bot BotService.iCurrentBotID names and sends chat to that bot. A
 * local broadcast receiver stays registered for the activity's whole life, not only while it is
 * visible, and redraws the log for each line the service adds. onResume redraws as well, so the
 * screen shows the current buffer when it returns. The other buttons open the coordinate master,
 * the other functions screen, or the text draw window kept in the tray, and the stop button ends
 * the whole service.
 */
package ru.pririnix.rakdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The current bot's chat log, a chat field and the bot's tools. The log refreshes on the service's
 * "botLog" broadcasts.
 */
public class BotActivity extends AppCompatActivity {
    // Set by MainActivity from the saved "keys"; nothing here reads it.
    public static String keys = "";

    private TextView logView;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bot);

        logView = (TextView) findViewById(R.id.textViewBotLog);
        logView.setMovementMethod(new ScrollingMovementMethod());
        final EditText chatField = (EditText) findViewById(R.id.editTextBotChat);

        findViewById(R.id.buttonBotSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input sends nothing.
                if (chatField.getText().length() > 0) {
                    // Goes to the current bot; if that bot has no connected client, the service
                    // drops the line.
                    BotService.sendChat(BotService.iCurrentBotID, chatField.getText().toString());
                    // The field is cleared only after a send.
                    chatField.setText("");
                }
            }
        });
        findViewById(R.id.buttonBotCM).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BotActivity.this, CMActivity.class));
            }
        });
        findViewById(R.id.buttonBotOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BotActivity.this, OtherFuncsActivity.class));
            }
        });
        findViewById(R.id.buttonBotTextDraws).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brings back a text draw window that a swipe put in the tray.
                int botId = BotService.iCurrentBotID;
                // The flag is cleared before reopening, so a second click does nothing until a
                // swipe puts the window back in the tray.
                if (BotService.isClickTextDrawTray[botId]) {
                    BotService.isClickTextDrawTray[botId] = false;
                    startActivity(new Intent(BotActivity.this, ClickTextDrawActivity.class).putExtra("botID", botId));
                }
            }
        });
        findViewById(R.id.buttonBotStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the service closes every bot's connection, not only the current one.
                stopService(new Intent(BotActivity.this, BotService.class));
                finish();
            }
        });

        // Registered after logView is set, so a broadcast never finds it null.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("botLog"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showLog();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void showLog() {
        // Reads the shared StringBuffer directly; BotService.log appends to it and trims it.
        logView.setText(BotService.logBuffer[BotService.iCurrentBotID]);
    }
}
