package ru.pririnix.rakdroid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * List dialog. itemsText is newline-separated, one item per row, and the static fields must be set
 * before start.
 */
public class DListActivity extends AppCompatActivity {
    public static int botId, dialogId;
    public static String dialogTitle, okButtonText, cancelButtonText, itemsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlist);

        setTitle(dialogTitle);

        final ListView listView = (ListView) findViewById(R.id.listView2);

        final String[] items = itemsText.split("\n");

        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);

        // A one-element array lets the click listener replace the highlighted view.
        final View[] oldSelected = {null};

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Restores the previous row's background before highlighting the tapped one.
                if (oldSelected[0] != null) {
                    oldSelected[0].setBackgroundColor(Color.parseColor("#fff3f3f3"));
                }
                view.setBackgroundColor(Color.parseColor("#ff509FFF"));
                oldSelected[0] = view;
            }
        });

        listView.setAdapter(adapter);

        Button b = (Button) findViewById(R.id.button13);
        b.setText(okButtonText);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When the list reports no checked position, OK answers with item 0 and its
                    // text.
                    if (listView.getCheckedItemPosition() == -1) {
                        BotService.ResponseDialog(botId, dialogId, true, 0, items[0]);
                        onBackPressed();
                    } else {
                        BotService.ResponseDialog(botId, dialogId, true, listView.getCheckedItemPosition(),items[listView.getCheckedItemPosition()]);
                        onBackPressed();
                    }
                }
            });
        }

        b = (Button) findViewById(R.id.button14);
        // An empty cancel label hides the button. Cancel sends the position with empty text.
        if (cancelButtonText.length() <= 0) {
            b.setVisibility(View.INVISIBLE);
        } else {
            b.setText(cancelButtonText);
            if (b != null) {
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listView.getCheckedItemPosition() == -1) {
                            BotService.ResponseDialog(botId, dialogId, false, 0, "");
                            onBackPressed();
                        } else {
                            BotService.ResponseDialog(botId, dialogId, false, listView.getCheckedItemPosition(), "");
                            onBackPressed();
                        }
                    }
                });
            }
        }
    }
}
