/*
 * Keeps the saved accounts in memory as whole tab-separated lines and shows only each line's nick
 * in the list view. Adding and deleting both go through save, which rewrites the whole "accounts"
 * preference and then rebuilds the shown nicks, so list rows stay aligned with the accounts list
 * by index. Choosing a row copies its fields into MainActivity's static pending fields and closes
 * this screen.
 */
package ru.pririnix.rakdroid;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Saved accounts, one a line in the "accounts" preference: nick, password, server position and own
 * ip:port, split by tabs. Choosing one fills the main screen when it opened this one.
 */
public class AccountListActivity extends AppCompatActivity {
    /**
     * Read only when a row is chosen; while it is false, choosing an account just dismisses the
     * dialog.
     */
    public static boolean openedFromMain;

    /**
     * Whole account lines, in the same order as the adapter's rows, so a clicked position indexes
     * both.
     */
    private final List<String> accounts = new ArrayList<String>();
    /**
     * Holds its own list of nicks, not the account lines; showNicks refills it after every change.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_list);
        setTitle(R.string.accounts_list);

        final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String saved = prefs.getString("accounts", "");
        // Splitting an empty string yields one empty element, which would show as a blank account,
        // so an empty preference adds nothing.
        if (saved.length() > 0) {
            accounts.addAll(Arrays.asList(saved.split("\n")));
        }
        // Created before showNicks runs, since showNicks writes into it.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        showNicks();

        final EditText nickField = (EditText) findViewById(R.id.editTextAccNick);
        final EditText passwordField = (EditText) findViewById(R.id.editTextAccPassword);
        final Spinner serverSpinner = (Spinner) findViewById(R.id.spinnerAcc);
        final EditText ipField = (EditText) findViewById(R.id.editTextAccIP);

        findViewById(R.id.buttonAccAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All spaces are removed, so "My Bot" is saved as "MyBot"; a nick that is empty
                // afterwards is refused with a toast.
                String nick = nickField.getText().toString().replace(" ", "");
                if (nick.length() == 0) {
                    Toast.makeText(AccountListActivity.this, R.string.need_nick, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The field order must match what the choose action reads: index 0 nick, 1
                // password, 2 spinner position, 3 ip text.
                accounts.add(nick + "\t" + passwordField.getText() + "\t" + serverSpinner.getSelectedItemPosition() + "\t" + ipField.getText());
                save(prefs);
            }
        });

        ListView listView = (ListView) findViewById(R.id.listViewAcc);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The -1 limit keeps trailing empty fields, so "Bot\t\t2\t" splits into "Bot", "",
                // "2", "", and account[3] exists even when no ip was typed.
                final String[] account = accounts.get(position).split("\t", -1);
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountListActivity.this);
                builder.setTitle(account[0]).setMessage("Что нужно сделать?").setCancelable(true)
                        .setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // MainActivity's onResume fills its fields from these.
                                if (openedFromMain) {
                                    MainActivity.pendingNickName = account[0];
                                    MainActivity.pendingPassword = account[1];
                                    MainActivity.pendingServerIndex = Byte.parseByte(account[2]);
                                    MainActivity.pendingIp = account[3];
                                    finish();
                                }
                                dialog.cancel();
                            }
                        }).setNegativeButton("Удалить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes by the clicked position; save then rebuilds the nicks,
                                // so the later rows shift down along with the list.
                                accounts.remove(position);
                                save(prefs);
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });
    }

    private void save(SharedPreferences prefs) {
        // Replaces the old value with the whole list joined by newlines.
        prefs.edit().putString("accounts", TextUtils.join("\n", accounts)).apply();
        showNicks();
    }

    private void showNicks() {
        adapter.clear();
        for (String account : accounts) {
            // Only the part before the first tab, the nick, is shown.
            adapter.add(account.split("\t")[0]);
        }
    }
}
