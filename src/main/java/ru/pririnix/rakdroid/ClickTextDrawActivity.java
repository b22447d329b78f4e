package ru.pririnix.rakdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Shows the bot's text draws as a list; tapping one clicks it through the service. textDrawIds
 * maps list position to text draw id.
 */
public class ClickTextDrawActivity extends AppCompatActivity {
    private int[] textDrawIds = new int[32];
    int botId;
    boolean active = false;

    /**
     * Action 0 closes the window if it is still active; action 1 rebuilds the list from the
     * service's current state.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("action", 0);

            if (action == 0) {
                if (!active) {
                    return;
                }
                onBackPressed();
            } else if (action == 1) {
                String textData = "";

                int current = 0;

                // Only non-zero ids are listed, packed from index 0, so a list position indexes
                // textDrawIds directly. An entry with no text shows its id instead.
                for (int i = 0; i < 32; i++) {
                    if (BotService.textDrawsLists[botId].ids[i] != 0) {
                        textDrawIds[current] = BotService.textDrawsLists[botId].ids[i];
                        if (BotService.textDrawsLists[botId].texts[i].equals("")) {
                            textData += "TextDraw: " + BotService.textDrawsLists[botId].ids[i] + "\n";
                        } else {
                            textData += BotService.textDrawsLists[botId].texts[i] + "\n";
                        }
                        current++;
                    }
                }
                // Removes the trailing newline so split adds no empty last item. With no text
                // draws at all, the list shows one empty row.
                if (textData.length() > 1) {
                    textData = textData.substring(0, textData.length() - 1);
                }
                String[] textDraws = textData.split("\n");


                ListView lv = (ListView) findViewById(R.id.listView5);
                lv.setAdapter(new ArrayAdapter<String>(ClickTextDrawActivity.this, android.R.layout.simple_list_item_1, textDraws));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        if (textDraws[arg2].equals("")) return;
                        BotService.clickTextDraw(botId, textDrawIds[arg2]);
                    }
                });
            }
        }
    };

    private GestureDetector gestureDetector;
    private boolean closedBySwipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_click_text_draw);
        setTitle("Click TextDraw");

        Toast.makeText(getApplicationContext(), R.string.clicktd_swipe, Toast.LENGTH_SHORT).show();

        // It is fed every touch from dispatchTouchEvent, so a swipe also works over the list.
        gestureDetector = new GestureDetector(new SwipeListener());

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("windowClickTextDraw"));

        // botId is 0 when the intent carries no extra.
        botId = getIntent().getIntExtra("botID",0);

        active = true;

        String textData = "";

        int current = 0;

        for (int i = 0; i < 32; i++) {
            if (BotService.textDrawsLists[botId].ids[i] != 0) {
                textDrawIds[current] = BotService.textDrawsLists[botId].ids[i];
                if (BotService.textDrawsLists[botId].texts[i].equals("")) {
                    textData += "TextDraw: " + BotService.textDrawsLists[botId].ids[i] + "\n";
                } else {
                    textData += BotService.textDrawsLists[botId].texts[i] + "\n";
                }
                current++;
            }
        }
        if (textData.length() > 1) {
            textData = textData.substring(0, textData.length() - 1);
        }
        String[] textDraws = textData.split("\n");

        ListView lv = (ListView) findViewById(R.id.listView5);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, textDraws));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (textDraws[arg2].equals("")) return;
                BotService.clickTextDraw(botId, textDrawIds[arg2]);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event first, and returning super's result keeps normal list taps
        // working.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Leaving with back tells the server the text draw was closed. After a swipe that call is
     * skipped and the flag is reset for the next time.
     */
    @Override
    public void onBackPressed() {
        active = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (!closedBySwipe) {
            BotService.sendCloseTextDraw(botId);
        } else {
            closedBySwipe = false;
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        // The receiver may already be unregistered by onBackPressed; LocalBroadcastManager ignores
        // a receiver it no longer holds.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    // A right swipe leaves the window without closing the text draw on the server
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distX = e2.getX() - e1.getX();
            // A swipe counts when it moves more than 120 px to the right at over 200 px/s
            // horizontally.
            if (distX > 120 && Math.abs(velocityX) > 200) {
                closedBySwipe = true;
                // Set before onBackPressed so that sendCloseTextDraw is skipped.
                BotService.isClickTextDrawTray[botId] = true;
                onBackPressed();
                Toast.makeText(getApplicationContext(), R.string.clicktd_swipe_left, Toast.LENGTH_SHORT).show();
                return false;
            }
            return false;
        }
    }
}
