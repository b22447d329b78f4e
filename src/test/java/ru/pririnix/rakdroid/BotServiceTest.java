/*
 * Drives BotService against a local GameServer through Robolectric, with the screens and the
 * service working together. Each test first calls connect or clicks the ad, which queues the same
 * start and connect intents the app sends; runService then creates the service and waits for the
 * server's join line and the connected log line. next reads outgoing lines while idling the main
 * looper, so the posted client callbacks run, and idleFor moves the clock ahead to fire
 * reconnects, AAFK checks and move steps. To show that nothing else was sent, a test sends a chat
 * marker and checks that it is the next line.
 */
package ru.pririnix.rakdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import stub.GameServer;

/** The bot behind the connect check: tests set BotService's fields as the connect handler does. */
@RunWith(RobolectricTestRunner.class)
public class BotServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    private ServiceController<BotService> service;

    @Before
    public void setUp() throws Exception {
        server = new GameServer();
        BotService.ip = "127.0.0.1";
        BotService.port = server.port();
        BotService.nick_name = "Bot";
        BotService.password_acc = "";
        // Large enough that no test line is trimmed unless a test lowers it.
        BotService.iMaxChatlogLength = 10000;
        BotService.fCoordDist = 100;
        BotService.iCoordDelay = 1000;
        // No notifications or reconnects unless a test asks for them, with one-second delays.
        BotService.updateAction(false, false, false, false, 1, 1);
        // Equal start and stop make a one-minute window half an hour away, so no AAFK sync gets in
        // the way.
        BotService.updateAdvanceAAFKSettings((minute() + 30) % 60, (minute() + 30) % 60);
        BotService.SetAdminList(new String[0]);
        // Static state outlives a test, so god mode and the language are reset for bot 0.
        BotService.setGM(false, 0);
        BotService.setLang(true);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        server.stop();
    }

    private static int minute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    private static String log() {
        return BotService.logBuffer[0].toString();
    }

    private static int count(String text) {
        // Counts occurrences by splitting with limit -1; text is used as a regex, and the plain
        // phrases used here match literally.
        return log().split(text, -1).length - 1;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    private static void waitUntil(Condition condition) throws Exception {
        // Up to 500 rounds of idling and sleeping 10 ms, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            // Client callbacks are posted to the main looper, and idling runs them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The next line that the server got; the main looper runs meanwhile. */
    private String next() throws Exception {
        String[] line = new String[1];
        // Holds once the server hands back a line instead of null.
        waitUntil(() -> (line[0] = server.next(10)) != null);
        return line[0];
    }

    private static void idleFor(int ms) {
        // Moves the looper's clock ahead and fires the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the service from the intents that the app started, as Android would. */
    private void runService() throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start", start.getAction());
        // The start intent creates the service; the connect intent is then passed in by hand, in
        // the order the app started them.
        service = Robolectric.buildService(BotService.class, start).create().startCommand(0, 1);
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server's first line is the bot's join with its nick.
        assertEquals("join\tBot", next());
        waitUntil(() -> log().contains("Подключено"));
    }

    /** What MainActivity's connect handler does behind the check when no ad is shown. */
    private void connect() throws Exception {
        // Bot 0 starts with an empty log, as in the app.
        BotService.logBuffer[0] = new StringBuffer(512);
        app.startService(new Intent(app, BotService.class).setAction("start"));
        app.startService(new Intent(app, BotService.class).setAction("connect").putExtra("id", 0));
        runService();
    }

    private <T extends Activity> T opened(Class<T> screen) throws Exception {
        // Waits because dialogs, menus and windows open from posted callbacks.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so extras such as botID reach the screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void clickRow(ListView list, int row) {
        // Position and id are both the row.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void adScreenStartsTheBot() throws Exception {
        // Closing the ad must queue the same start and connect intents that runService expects.
        Robolectric.buildActivity(AdActivity.class).setup().get().findViewById(R.id.buttonAdClose).performClick();
        runService();
        opened(BotActivity.class);
    }

    @Test
    public void chatGoesBothWaysAndTheLogKeepsItsNewestPart() throws Exception {
        connect();
        server.send("msg", "Привет, бот");
        BotActivity screen = Robolectric.buildActivity(BotActivity.class).setup().get();
        TextView logView = (TextView) screen.findViewById(R.id.textViewBotLog);
        waitUntil(() -> logView.getText().toString().contains("Привет, бот"));

        EditText chat = (EditText) screen.findViewById(R.id.editTextBotChat);
        // Pressed while the field is empty; the next assertion shows that nothing was sent for it.
        screen.findViewById(R.id.buttonBotSend).performClick();
        chat.setText("hi");
        screen.findViewById(R.id.buttonBotSend).performClick();
        assertEquals("chat\thi", next());

        // The 23-character message plus its newline exceeds 20, so only the last 20 characters
        // stay, ending with "XYZ\n".
        BotService.iMaxChatlogLength = 20;
        server.send("msg", "0123456789abcdefghijXYZ");
        waitUntil(() -> log().endsWith("XYZ\n"));
        assertEquals(20, log().length());

        // Stop must stop the service and close the screen.
        screen.findViewById(R.id.buttonBotStop).performClick();
        assertEquals(BotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serverDialogsAndMenusAreAnswered() throws Exception {
        connect();
        // No second button text is sent; field turns it into "", and the box hides that button.
        server.send("dialog", "5", "0", "Title", "Text", "OK");
        DMsgBoxActivity box = opened(DMsgBoxActivity.class);
        assertEquals(View.INVISIBLE, box.findViewById(R.id.button10).getVisibility());
        box.findViewById(R.id.button9).performClick();
        // Yes, list item -1 and an empty input.
        assertEquals("dialog\t5\t1\t-1\t", next());

        server.send("dialog", "6", "2", "List", "a\nb", "OK", "Cancel");
        DListActivity list = opened(DListActivity.class);
        // Row 1 answers with list item 1 and its text "b".
        clickRow((ListView) list.findViewById(R.id.listView2), 1);
        list.findViewById(R.id.button13).performClick();
        assertEquals("dialog\t6\t1\t1\tb", next());

        server.send("dialog", "7", "1", "Input", "Text?", "OK", "Cancel");
        DInputActivity input = opened(DInputActivity.class);
        ((EditText) input.findViewById(R.id.editText18)).setText("abc");
        // button12 answers no and sends the typed text.
        input.findViewById(R.id.button12).performClick();
        assertEquals("dialog\t7\t0\t-1\tabc", next());

        // With a saved password, style 3 opens no screen.
        BotService.password_acc = "secret";
        server.send("dialog", "8", "3", "Password", "Password?", "OK", "");
        assertEquals("dialog\t8\t1\t-1\tsecret", next());
        waitUntil(() -> log().contains("Пароль введён автоматически"));
        // The password must not reach the log.
        assertFalse(log().contains("secret"));

        server.send("menu", "3", "Shop", "Pick one", "Gun:Ammo");
        GTAMenuActivity menu = opened(GTAMenuActivity.class);
        clickRow((ListView) menu.findViewById(R.id.listViewGTAMenu), 1);
        // Menu id 3 and the picked row 1.
        assertEquals("menu\t3\t1", next());
    }

    @Test
    public void textDrawsAreListedClickedClosedAndPutInTheTray() throws Exception {
        connect();
        server.send("td", "10", "Play");
        server.send("td", "11", "");
        server.send("tdselect");
        ClickTextDrawActivity window = opened(ClickTextDrawActivity.class);
        ListView list = (ListView) window.findViewById(R.id.listView5);
        // A text draw with empty text is listed by its id.
        assertEquals("TextDraw: 11", list.getAdapter().getItem(1));
        list.performItemClick(null, 0, 0);
        assertEquals("tdclick\t10", next());

        server.send("tdhide", "10");
        // Hiding 10 frees its slot, and the open window reloads to one row.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals("tdclick\t11", next());
        window.onBackPressed();
        // Back closes the text draw on the server.
        assertEquals("tdclose", next());

        // A right swipe puts the window in the tray without closing the text draw
        server.send("tdselect");
        window = opened(ClickTextDrawActivity.class);
        // A drag from x 10 to x 300 at the same height is a right swipe.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 100, 0));
        assertTrue(window.isFinishing());
        assertTrue(BotService.isClickTextDrawTray[0]);
        // tdclose was not sent, so the marker is the next line.
        BotService.sendChat(0, "mark");
        assertEquals("chat\tmark", next());

        // The tray button reopens the window and clears the flag.
        Robolectric.buildActivity(BotActivity.class).setup().get().findViewById(R.id.buttonBotTextDraws).performClick();
        assertFalse(BotService.isClickTextDrawTray[0]);
        ClickTextDrawActivity again = opened(ClickTextDrawActivity.class);
        server.send("tdcancel");
        // tdcancel closes the open window.
        waitUntil(again::isFinishing);
    }

    @Test
    public void godModeReportsFullHealth() throws Exception {
        connect();
        Switch godMode = (Switch) Robolectric.buildActivity(OtherFuncsActivity.class).setup().get().findViewById(R.id.switchGodMode);
        godMode.setChecked(true);
        assertTrue(BotService.getGM(0));
        server.send("pos", "1", "2", "3");
        // Health is 100.0 with god mode on, whatever health was stored.
        assertEquals("sync\t1.0\t2.0\t3.0\t100.0", next());
        godMode.setChecked(false);
        server.send("health", "30");
        // With god mode off, the real health goes out.
        assertEquals("sync\t1.0\t2.0\t3.0\t30.0", next());
    }

    @Test
    public void disconnectAndLostConnectionFollowTheirRules() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clean disconnects notify and reconnect, lost connections only reconnect, and both wait 2
        // s.
        BotService.updateAction(true, true, false, true, 1, 2);
        connect();

        server.close();
        waitUntil(() -> log().contains("Отключён сервером"));
        // One notification for the clean disconnect.
        assertEquals(1, shadowOf(notifications).size());
        idleFor(2000);
        assertEquals("join\tBot", next());
        // After 2 s the bot reconnects.
        waitUntil(() -> count("Подключено") == 2);

        // A reset, then connects that fail: lost connections, reconnected without a notification
        server.reset();
        // With the server stopped, each reconnect attempt fails, so the lost connections keep
        // coming.
        server.stop();
        waitUntil(() -> log().contains("Соединение потеряно"));
        idleFor(2000);
        waitUntil(() -> count("Соединение потеряно") == 2);
        // Lost connections add no notification.
        assertEquals(1, shadowOf(notifications).size());

        // Reconnecting after a lost connection is now off; the attempt already scheduled still
        // runs and fails.
        BotService.updateAction(true, true, false, false, 1, 2);
        idleFor(2000);
        waitUntil(() -> count("Соединение потеряно") == 3);
        idleFor(10000);
        // Four connects: the first, one after the disconnect and two after lost connections, with
        // none after the rule changed.
        assertEquals(4, count("Подключение к"));
    }

    @Test
    public void savedAdminListReachesTheRunningBot() throws Exception {
        // Admin reconnects wait 3 s; the other rules are off.
        BotService.updateAction(false, false, false, false, 3, 1);
        connect();
        AdminListActivity admins = Robolectric.buildActivity(AdminListActivity.class).setup().get();
        ((EditText) admins.findViewById(R.id.editTextAdminList)).setText("Admin_One\nOther");
        ((CheckBox) admins.findViewById(R.id.checkBoxNiao)).setChecked(true);
        ((CheckBox) admins.findViewById(R.id.checkBoxRiao)).setChecked(true);
        admins.findViewById(R.id.buttonAdminSave).performClick();
        // Lines are saved separated by ';'.
        assertEquals("Admin_One;Other", MainActivityTest.prefs().getString("adminList", ""));

        // Different case from the saved "Admin_One", and it still matches.
        server.send("join", "5", "admin_one");
        waitUntil(() -> log().contains("Админ в сети: admin_one"));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // The bot leaves and comes back; its own leaving is no disconnect
        idleFor(3000);
        assertEquals("join\tBot", next());
        assertFalse(log().contains("Отключён"));
    }

    @Test
    public void aafkWindowSyncsEverySecond() throws Exception {
        // Starting at the current minute and stopping one minute before it covers the whole hour.
        BotService.updateAdvanceAAFKSettings(minute(), (minute() + 59) % 60);
        connect();
        idleFor(1000);
        // One second later, the AAFK check has synced.
        assertTrue(next().startsWith("sync\t"));

        // The window moves half an hour away.
        BotService.updateAdvanceAAFKSettings((minute() + 30) % 60, (minute() + 31) % 60);
        idleFor(2000);
        BotService.sendChat(0, "mark");
        // No sync came in those two seconds.
        assertEquals("chat\tmark", next());
    }

    private static void fill(Activity screen, int[] ids, String... texts) {
        for (int i = 0; i < ids.length; i++) ((EditText) screen.findViewById(ids[i])).setText(texts[i]);
    }

    @Test
    public void coordinateMasterStepsToAChosenPoint() throws Exception {
        connect();
        // Puts the bot at 0, 0, 0; next consumes the sync this causes.
        server.send("pos", "0", "0", "0");
        next();
        int[] point = {R.id.editTextCMAddName, R.id.editTextCMAddX, R.id.editTextCMAddY, R.id.editTextCMAddZ};
        CMListAdd add = Robolectric.buildActivity(CMListAdd.class).setup().get();
        // An empty x is refused, so nothing is saved.
        fill(add, point, "Home", "", "0", "250");
        add.findViewById(R.id.buttonCMAddSave).performClick();
        assertEquals("", MainActivityTest.prefs().getString("cmNames", ""));
        fill(add, point, "Home", "0", "0", "250");
        add.findViewById(R.id.buttonCMAddSave).performClick();
        assertTrue(add.isFinishing());

        ListView list = (ListView) Robolectric.buildActivity(CMlistActivity.class).setup().get().findViewById(R.id.listView);
        assertEquals("Home", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // Choosing the point sets CMActivity's target.
        MainActivityTest.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        CMActivity cm = Robolectric.buildActivity(CMActivity.class).setup().get();
        // The chosen point's z shows on the coordinate master.
        assertEquals("250.0", ((EditText) cm.findViewById(R.id.editTextCMZ)).getText().toString());
        cm.findViewById(R.id.buttonCMStart).performClick();
        idleFor(1000);
        // The first step, after 1 s, moves 100 units from 0 toward 250.
        assertTrue(next().startsWith("sync\t0.0\t0.0\t100.0\t"));

        // New settings rule the running move from its next step on
        CMSettingsActivity settings = Robolectric.buildActivity(CMSettingsActivity.class).setup().get();
        fill(settings, new int[]{R.id.editTextCMDistance, R.id.editTextCMDelay}, "10", "500");
        settings.findViewById(R.id.buttonCMSettingsSave).performClick();
        // Saving stores the delay and also hands the new values to BotService.
        assertEquals(500, MainActivityTest.prefs().getInt("coord_delay", 0));
        idleFor(1000);
        // The step already posted still waits the old 1000 ms, then moves only 10, to 110.
        assertTrue(next().startsWith("sync\t0.0\t0.0\t110.0\t"));
        BotService.setCMSettings(1000, 500);
        idleFor(500);
        // The remaining 140 is within 1000, so the bot lands on 250 and the move ends.
        assertTrue(next().startsWith("sync\t0.0\t0.0\t250.0\t"));
        assertTrue(log().contains("CM: точка достигнута"));

        ((EditText) cm.findViewById(R.id.editTextCMX)).setText("");
        cm.findViewById(R.id.buttonCMStart).performClick();
        // An empty field starts no move.
        assertEquals(cm.getString(R.string.settings_cm_notif), ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        BotService.sendChat(0, "mark");
        // No step came after the refused start.
        assertEquals("chat\tmark", next());
    }

    @Test
    public void pointIsDeletedFromTheList() {
        // Two points, stored with a leading ';' as CMListAdd writes them.
        MainActivityTest.prefs().edit().putString("cmNames", ";Home;Shop").putString("cmCoords", ";1.0;2.0;3.0;4.0;5.0;6.0").commit();
        CMlistActivity screen = Robolectric.buildActivity(CMlistActivity.class).setup().get();
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        MainActivityTest.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Deleting the first row leaves only the second point, with no leading ';'.
        assertEquals("Shop", MainActivityTest.prefs().getString("cmNames", ""));
        assertEquals("4.0;5.0;6.0", MainActivityTest.prefs().getString("cmCoords", ""));
    }
}
