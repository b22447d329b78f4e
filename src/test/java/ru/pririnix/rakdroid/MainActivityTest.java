/*
 * Robolectric tests that drive MainActivity and AccountListActivity through their dialogs,
 * preferences and started intents. setUp routes HTTPS through a proxy port with no listener, so
 * the web-service checks fail unless a test starts a WebServer and points the proxy at it. State
 * shared across a test lives in the "settings" preferences, the static MainActivity.isRussian and
 * the JVM proxy properties. The helpers idle the main looper after every start or click, so posted
 * callbacks and check results have run before anything is asserted.
 */
package ru.pririnix.rakdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

import stub.WebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only the tests that need the service create this; tearDown stops it.
     */
    private WebServer web;

    @Before
    public void setUp() throws IOException {
        // The checks run in order, so their answers are on the main looper once the screen is up.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test starts with the service unreachable, which is the case
        // noDialogWhenNothingIsNewerOrTheServiceIsDown checks first.
        proxy(closedPort());
        // The field is static, so it is set again before each test rather than carried over from
        // the previous one.
        MainActivity.isRussian = true;
    }

    @After
    public void tearDown() {
        // Null when the test never started a server.
        if (web != null) web.stop();
    }

    /**
     * Port 0 lets the system pick a free port. The try-with-resources closes the socket before
     * returning, so nothing is left listening on that port.
     */
    static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * These are JVM-wide system properties, so the last call wins for every later HTTPS connection
     * in the process.
     */
    static void proxy(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /**
     * The tests seed and read firstUse, language, lastMsgID, accounts and the saved login fields
     * in this file.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static MainActivity start() {
        // setup() creates, starts and resumes the activity. The idle then runs work posted during
        // start-up, including the check results that setUp's synchronous executor has already
        // queued.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static AlertDialog latest() {
        // Returns null if no dialog was ever shown, and throws ClassCastException if the newest
        // dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        // Idling afterwards lets the button's handler, and anything it posts, finish before the
        // caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog still showing whose message holds text. */
    static AlertDialog shown(String text) {
        // Dismissed dialogs stay in the shown list, so the search goes from newest to oldest and
        // skips any that are no longer showing.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && message(d).contains(text)) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog with " + text);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartAsksLanguageThenImeiTermsAndBattery() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = start();

        AlertDialog language = latest();
        // Item 0 picks English, which is why the button texts that follow are English.
        language.getListView().performItemClick(null, 0, 0);
        click(language, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Connect", ((Button) activity.findViewById(R.id.button)).getText().toString());
        assertEquals("Admin list", ((Button) activity.findViewById(R.id.button8)).getText().toString());
        // Confirming the choice clears firstUse and stores false for language.
        assertFalse(prefs().getBoolean("firstUse", true));
        assertFalse(prefs().getBoolean("language", true));

        // English picks the own-IP entry, whose dialog comes on top
        assertEquals(41, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        // Several dialogs are open at once, so each one is found by its text rather than by
        // latest(). They are accepted in the order IMEI, terms, battery.
        click(shown("IMEI"), DialogInterface.BUTTON_POSITIVE);
        click(shown("Attention!\nAll data"), DialogInterface.BUTTON_POSITIVE);
        click(shown("battery"), DialogInterface.BUTTON_POSITIVE);
        // Accepting the battery dialog starts the system screen that asks to ignore battery
        // optimisations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Selecting position 41 opens the own-IP dialog. The idle lets the selection listener run
     * before the dialog's field is fetched.
     */
    static EditText ownIpDialog(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (EditText) latest().findViewById(R.id.editTextSomeIP);
    }

    @Test
    public void ownIpIsKeptOnlyWhenItIsIpAndPort() {
        // With firstUse false, none of the first-start dialogs appear.
        prefs().edit().putBoolean("firstUse", false).commit();
        Spinner spinner = (Spinner) start().findViewById(R.id.spinner);

        EditText ip = ownIpDialog(spinner, 41);
        ip.setText("127.0.0.1");
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        // An address with no port is refused with a toast, in Russian because isRussian is true,
        // saying the IP is wrong and the settings were not changed.
        assertEquals("IP введён неверно, сохранения не были изменены", ShadowToast.getTextOfLatestToast());

        ip.setText("127.0.0.1:7777");
        click(latest(), DialogInterface.BUTTON_POSITIVE);

        // Selecting 0 and then 41 again reopens the dialog, which now shows the value saved from
        // the accepted input.
        ownIpDialog(spinner, 0);
        assertEquals("127.0.0.1:7777", ownIpDialog(spinner, 41).getText().toString());
    }

    @Test
    public void savedSettingsComeBack() {
        // With saveSettings true, the nick, password, server position and own IP are restored on
        // start. Position 41 reopens the own-IP dialog holding myIP.
        prefs().edit().putBoolean("firstUse", false).putBoolean("saveSettings", true).putString("nick_name", "Bot")
                .putString("password", "pw").putInt("server_id", 41).putString("myIP", "127.0.0.1:7777").commit();
        MainActivity activity = start();

        assertEquals("Bot", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        assertEquals("pw", ((EditText) activity.findViewById(R.id.editText2)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
        assertEquals(41, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("127.0.0.1:7777", ((EditText) latest().findViewById(R.id.editTextSomeIP)).getText().toString());
    }

    @Test
    public void connectIsRefusedAndStartsNothing() {
        prefs().edit().putBoolean("firstUse", false).commit();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = start();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        activity.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Connecting is refused with a dialog that mentions AppCloner and whose negative button
        // reads OK. No service or activity is started.
        assertEquals("OK", shown("AppCloner").getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateAndNewsComeFromTheWebService() throws IOException {
        web = new WebServer(57, "Версия 57", 3, "Новости");
        // Re-points the proxy from setUp's dead port to this server.
        proxy(web.port());
        prefs().edit().putBoolean("firstUse", false).commit();
        start();

        boolean update = false, news = false;
        // The order of the dialogs is not fixed, so each expected message is looked for among all
        // of them.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            update |= message(d).equals("Версия 57");
            news |= message(d).equals("Новости");
        }
        assertTrue(update && news);
        // The news id 3 is stored, so the same news is not shown again on a later start.
        assertEquals(3, prefs().getInt("lastMsgID", 0));

        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        click(shown("Версия 57"), DialogInterface.BUTTON_POSITIVE);
        // Accepting the update dialog starts a view intent for the update page, with lang=1 in the
        // query.
        assertEquals("https://service.example/update.php?lang=1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noDialogWhenNothingIsNewerOrTheServiceIsDown() throws IOException {
        // lastMsgID 3 means news id 3 is not newer than what was already seen.
        prefs().edit().putBoolean("firstUse", false).putInt("lastMsgID", 3).commit();
        // The first start meets the dead proxy port, so both checks fail and no dialog appears.
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        web = new WebServer(56, "Версия 56", 3, "Новости");
        proxy(web.port());
        // The shown-dialog list is not reset between the two starts, so this emptiness check
        // covers both of them.
        start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void accountIsAddedChosenAndDeleted() {
        prefs().edit().putBoolean("firstUse", false).commit();
        Application app = RuntimeEnvironment.getApplication();
        // The controller is kept so that main can be paused and resumed after an account is
        // chosen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        main.get().findViewById(R.id.button3).performClick();
        // The list screen is built from the very intent that button3 started.
        AccountListActivity accounts = Robolectric.buildActivity(AccountListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        EditText nick = (EditText) accounts.findViewById(R.id.editTextAccNick);
        ((EditText) accounts.findViewById(R.id.editTextAccPassword)).setText("pw2");
        ((Spinner) accounts.findViewById(R.id.spinnerAcc)).setSelection(3);
        // Adding with an empty nick is refused with the need_nick toast.
        accounts.findViewById(R.id.buttonAccAdd).performClick();
        assertEquals(accounts.getString(R.string.need_nick), ShadowToast.getTextOfLatestToast());
        // The space is dropped when the account is stored, which gives "SecondBot" in the record
        // and in the nick field.
        nick.setText("Second Bot");
        accounts.findViewById(R.id.buttonAccAdd).performClick();
        nick.setText("Third");
        accounts.findViewById(R.id.buttonAccAdd).performClick();
        ListView list = (ListView) accounts.findViewById(R.id.listViewAcc);
        assertEquals(2, list.getAdapter().getCount());

        // Item 1 is "Third". Its dialog's negative button deletes it, leaving one record of nick,
        // password and server position, each followed by a tab.
        list.performItemClick(null, 1, 1);
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("SecondBot\tpw2\t3\t", prefs().getString("accounts", ""));

        list.performItemClick(null, 0, 0);
        // The positive button chooses the account and finishes the list screen.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(accounts.isFinishing());
        // After the pause and resume, main shows the chosen account's nick, password and server
        // position 3.
        main.pause().resume();
        assertEquals("SecondBot", ((EditText) main.get().findViewById(R.id.editText)).getText().toString());
        assertEquals("pw2", ((EditText) main.get().findViewById(R.id.editText2)).getText().toString());
        assertEquals(3, ((Spinner) main.get().findViewById(R.id.spinner)).getSelectedItemPosition());
    }
}
