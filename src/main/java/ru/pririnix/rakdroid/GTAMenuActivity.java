package ru.pririnix.rakdroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Menu built from static fields that must be set before start. menuItems is ':'-separated.
 */
public class GTAMenuActivity extends AppCompatActivity {

    public static byte menuId;
    public static String menuTitle, menuText, menuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gtamenu);

        setTitle(menuTitle);

        ((TextView) findViewById(R.id.textViewGTAMenu)).setText(menuText);

        final String[] items = menuItems.split(":");

        ListView listView = (ListView) findViewById(R.id.listViewGTAMenu);

        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends the tapped row's position as the choice for menuId. The activity stays
                // open.
                BotService.sendGTAMenu(menuId, position);
            }
        });

    }

}
