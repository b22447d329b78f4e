/*
 * Runs up to four bots, each held in its own slot of the static clients array and identified by
 * its index. connect creates a GameClient whose connect, message and close callbacks are posted to
 * the main-thread handler; there, receive dispatches each tab-split server message to logging,
 * dialog screens, text draws, position and health updates, or the admin check. A close reaches
 * closed, which notifies and schedules a reconnect as the rule fields say, while leave closes a
 * client on purpose and never reaches closed. Outgoing lines all pass through send, which drops
 * them when the bot has no client. The same handler also runs the once-a-second AAFK check and the
 * coordinate master's stepped moves.
 */
package ru.pririnix.rakdroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.Calendar;

import stub.GameClient;

/**
 * The bot. Each bot has its own connection and state; server messages and every timer run on the
 * main thread, and the screens reach the bots through the static members.
 */
public class BotService extends Service {
    /**
     * Fixes the size of every per-bot array, so bot ids run from 0 to 3.
     */
    static final int MAX_BOTS = 4;

    // Set by MainActivity before "connect"
    public static String nick_name = "", password_acc = "", ip = "", referName, mail;
    public static int port, serverID;
    /**
     * Set from each connect intent; the screens use it to choose which bot they show and act on.
     */
    public static int iCurrentBotID = 0;

    // The rules, read from the "settings" preferences by MainActivity
    public static boolean bNotifyIfDisconnect, bReconnectIfDisconnect = true, bNotifyIfLostConnection, bReconnectIfLostConnection = true;
    public static boolean bNotifyIfAdminOnline, bReconnectIfAdminOnline;
    /**
     * The reconnect times are in seconds, and iMaxChatlogLength counts characters, not lines.
     */
    public static int iAdminReconnectTime = 30, iOtherReconnectTime = 16, iMaxChatlogLength = 512;
    public static float fCoordDist = 100.0f;
    /**
     * Milliseconds between coordinate master steps.
     */
    public static int iCoordDelay = 3000;

    public static StringBuffer[] logBuffer = new StringBuffer[MAX_BOTS];
    public static TextDrawList[] textDrawsLists = new TextDrawList[MAX_BOTS];
    public static boolean[] isClickTextDrawTray = new boolean[MAX_BOTS];
    /**
     * While a bot's flag is set, sync reports 100 health whatever health is stored.
     */
    private static boolean[] godMode = new boolean[MAX_BOTS];
    /**
     * The last x, y, z of each bot, taken from "pos" messages or from move steps; it starts at 0,
     * 0, 0.
     */
    private static float[][] position = new float[MAX_BOTS][3];
    private static float[] health = new float[MAX_BOTS];

    private static String[] adminList = new String[0];
    private static boolean russian = true;
    /**
     * Minutes of the hour that bound the AAFK window, with both ends included.
     */
    private static int aafkStart = 59, aafkStop = 1;

    /**
     * Set while the service exists and cleared in onDestroy; log uses it as its Context, and
     * startCM does nothing while it is null.
     */
    private static BotService instance;
    /**
     * Bound to the main looper, so client callbacks and timers all touch the static state from
     * that one thread.
     */
    private static Handler handler;
    private static GameClient[] clients = new GameClient[MAX_BOTS];
    /**
     * Each bot's pending move step, kept so that a new move can cancel the old one.
     */
    private static Runnable[] cmMoves = new Runnable[MAX_BOTS];
    /**
     * Incremented for each notification, so every one gets a new id and none replaces an earlier
     * one.
     */
    private int notificationId;

    /** Slot i holds one text draw; id 0 marks a free slot. */
    public static class TextDrawList {
        /**
         * Fixed at 32 slots; slot searches never look past them.
         */
        public int[] ids = new int[32];
        public String[] texts = new String[32];

        TextDrawList() {
            // Texts start empty, never null.
            Arrays.fill(texts, "");
        }
    }

    static {
        for (int i = 0; i < MAX_BOTS; i++) {
            logBuffer[i] = new StringBuffer();
            textDrawsLists[i] = new TextDrawList();
        }
    }

    // While the current minute lies in the AAFK window, every connected bot syncs once a second
    private final Runnable aafk = new Runnable() {
        @Override
        public void run() {
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            // A start no later than the stop is a plain range; otherwise the window wraps past the
            // hour. With the defaults 59 and 1, the minutes 59, 0 and 1 match; when start and stop
            // are equal, only that one minute matches.
            if (aafkStart <= aafkStop ? minute >= aafkStart && minute <= aafkStop : minute >= aafkStart || minute <= aafkStop) {
                for (int bot = 0; bot < MAX_BOTS; bot++) {
                    if (clients[bot] != null) sync(bot);
                }
            }
            // Reposted on every run, inside or outside the window, until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(aafk, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A "start" action, like any other, only makes sure the service is created.
        if ("connect".equals(intent.getAction())) {
            // The bot that connects becomes the current one.
            iCurrentBotID = intent.getIntExtra("id", 0);
            connect(iCurrentBotID);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes pending reconnects, move steps and the AAFK check before the clients close.
        handler.removeCallbacksAndMessages(null);
        for (int bot = 0; bot < MAX_BOTS; bot++) {
            leave(bot);
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connect(final int bot) {
        // Any earlier client of this bot is closed first, and the identity check in onMain then
        // drops that client's later callbacks.
        leave(bot);
        log(bot, t("Подключение к ", "Connecting to ") + ip + ":" + port);
        // A one-element array, so the listener, which is built before the client exists, can still
        // refer to it.
        final GameClient[] self = new GameClient[1];
        self[0] = new GameClient(new GameClient.Listener() {
            @Override
            public void onConnected() {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        log(bot, t("Подключено", "Connected"));
                    }
                });
            }

            @Override
            public void onMessage(final String[] fields) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        receive(bot, fields);
                    }
                });
            }

            @Override
            public void onClose(final boolean clean) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before closed runs, so the leave inside a reconnect finds
                        // nothing to close.
                        clients[bot] = null;
                        closed(bot, clean);
                    }
                });
            }

            // Drops what a client that was replaced or closed still reports
            private void onMain(final Runnable r) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (clients[bot] == self[0]) r.run();
                    }
                });
            }
        });
        // Stored before connecting, so callbacks that arrive at once already pass the identity
        // check.
        clients[bot] = self[0];
        self[0].connect(ip, port, nick_name);
    }

    /**
     * Closing here never reports a disconnect: the slot is nulled right away, so the identity
     * check drops the client's own onClose.
     */
    private static void leave(int bot) {
        if (clients[bot] != null) {
            clients[bot].close();
            clients[bot] = null;
        }
    }

    private void closed(int bot, boolean clean) {
        String text = clean ? t("Отключён сервером", "Disconnected by the server") : t("Соединение потеряно", "Connection lost");
        log(bot, text);
        if (clean ? bNotifyIfDisconnect : bNotifyIfLostConnection) notify(text);
        // clean means the server ended the connection, otherwise it was lost; each case has its
        // own notify and reconnect flag, and both wait iOtherReconnectTime seconds.
        if (clean ? bReconnectIfDisconnect : bReconnectIfLostConnection) reconnect(bot, iOtherReconnectTime);
    }

    private void reconnect(final int bot, int seconds) {
        log(bot, t("Переподключение через ", "Reconnecting in ") + seconds + t(" с", " s"));
        // Only onDestroy cancels this delayed connect; when it runs, connect closes whatever
        // client the bot has by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect(bot);
            }
        }, seconds * 1000L);
    }

    private void receive(int bot, String[] f) {
        // f[0] names the message type and the rest are its fields; a type not listed here is
        // ignored.
        switch (f[0]) {
            case "msg":
                log(bot, f[1]);
                break;
            case "dialog":
                // Fields past the end of f become empty strings, so a dialog sent without a second
                // button text gets "".
                dialog(bot, Integer.parseInt(f[1]), Integer.parseInt(f[2]), field(f, 3), field(f, 4), field(f, 5), field(f, 6));
                break;
            case "menu":
                // No bot id is kept for menus; the answer goes out through sendGTAMenu to the
                // current bot.
                GTAMenuActivity.menuId = (byte) Integer.parseInt(f[1]);
                GTAMenuActivity.menuTitle = f[2];
                GTAMenuActivity.menuText = f[3];
                GTAMenuActivity.menuItems = f[4];
                show(GTAMenuActivity.class);
                break;
            case "td":
                setTextDraw(bot, Integer.parseInt(f[1]), field(f, 2));
                break;
            case "tdhide":
                setTextDraw(bot, Integer.parseInt(f[1]), null);
                break;
            case "tdselect":
                // A newly opened selection window is never in the tray.
                isClickTextDrawTray[bot] = false;
                startActivity(new Intent(this, ClickTextDrawActivity.class).putExtra("botID", bot).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "tdcancel":
                isClickTextDrawTray[bot] = false;
                textDrawWindow(0);
                break;
            case "pos":
                // Each position or health update is sent back at once through sync.
                for (int i = 0; i < 3; i++) position[bot][i] = Float.parseFloat(f[i + 1]);
                sync(bot);
                break;
            case "health":
                health[bot] = Float.parseFloat(f[1]);
                sync(bot);
                break;
            case "join":
                // f[2] is the joining name, compared ignoring case, so "admin_one" matches a
                // listed "Admin_One".
                for (String admin : adminList) {
                    if (admin.equalsIgnoreCase(f[2])) adminOnline(bot, f[2]);
                }
                break;
        }
    }

    private static String field(String[] f, int i) {
        // Lets a message leave out its trailing fields.
        return i < f.length ? f[i] : "";
    }

    private void dialog(int bot, int id, int style, String title, String text, String button1, String button2) {
        // Style 0 opens a message box and 2 a list; 3 is answered at once when a password is
        // saved; every other style, and 3 with no password, opens the input screen.
        if (style == 0) {
            DMsgBoxActivity.botId = bot;
            DMsgBoxActivity.dialogId = id;
            DMsgBoxActivity.dialogTitle = title;
            DMsgBoxActivity.messageText = text;
            DMsgBoxActivity.okButtonText = button1;
            DMsgBoxActivity.cancelButtonText = button2;
            show(DMsgBoxActivity.class);
        } else if (style == 2) {
            DListActivity.botId = bot;
            DListActivity.dialogId = id;
            DListActivity.dialogTitle = title;
            DListActivity.itemsText = text;
            DListActivity.okButtonText = button1;
            DListActivity.cancelButtonText = button2;
            show(DListActivity.class);
        } else if (style == 3 && password_acc.length() > 0) {
            // Answers yes with list item -1 and the password as the input; the log line says what
            // was done but never shows the password.
            ResponseDialog(bot, id, true, -1, password_acc);
            log(bot, t("Пароль введён автоматически", "The password was entered automatically"));
        } else {
            DInputActivity.botId = bot;
            DInputActivity.dialogId = id;
            DInputActivity.dialogTitle = title;
            DInputActivity.dialogText = text;
            DInputActivity.okButtonText = button1;
            DInputActivity.cancelButtonText = button2;
            show(DInputActivity.class);
        }
    }

    private void show(Class<?> screen) {
        // The service has no activity task of its own, so each screen it opens needs
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(new Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Puts text into the slot that holds id, or into the first free one; null text frees the slot
    private void setTextDraw(int bot, int id, String text) {
        TextDrawList list = textDrawsLists[bot];
        // A known id keeps its slot, and a new id takes the first slot with id 0; with all 32
        // slots taken, the text draw is dropped. Hiding an id that is not listed changes nothing.
        int slot = slot(list, id);
        // For example, after td 10 and td 11 fill slots 0 and 1, tdhide 10 frees slot 0, so the
        // next new id lands there.
        if (slot == -1 && text != null) slot = slot(list, 0);
        if (slot == -1) return;
        list.ids[slot] = text == null ? 0 : id;
        list.texts[slot] = text == null ? "" : text;
        // Action 1 asks an open text draw window to reload, while tdcancel sends 0.
        textDrawWindow(1);
    }

    private static int slot(TextDrawList list, int id) {
        for (int i = 0; i < 32; i++) {
            // Asked for id 0, this finds the first free slot.
            if (list.ids[i] == id) return i;
        }
        return -1;
    }

    private void textDrawWindow(int action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("windowClickTextDraw").putExtra("action", action));
    }

    private void adminOnline(final int bot, String name) {
        String text = t("Админ в сети: ", "Admin online: ") + name;
        log(bot, text);
        if (bNotifyIfAdminOnline) notify(text);
        if (bReconnectIfAdminOnline) {
            // Leaving first keeps the close silent; the bot then returns after iAdminReconnectTime
            // seconds.
            leave(bot);
            reconnect(bot, iAdminReconnectTime);
        }
    }

    private void notify(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so it is done on every call
            // from Android 8 on.
            manager.createNotificationChannel(new NotificationChannel("bot", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(++notificationId, new NotificationCompat.Builder(this, "bot")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(nick_name)
                .setContentText(text)
                .build());
    }

    /** Adds a line to the bot's log, keeps its newest iMaxChatlogLength characters and tells BotActivity. */
    static void log(int bot, String text) {
        StringBuffer log = logBuffer[bot];
        log.append(text).append('\n');
        // For example, with a limit of 20 and an empty log, "0123456789abcdefghijXYZ" plus its
        // newline makes 24 characters, and the first 4 are deleted.
        if (log.length() > iMaxChatlogLength) log.delete(0, log.length() - iMaxChatlogLength);
        // The intent carries no extras; receivers redraw from the buffer.
        LocalBroadcastManager.getInstance(instance).sendBroadcast(new Intent("botLog"));
    }

    private static String t(String ru, String en) {
        return russian ? ru : en;
    }

    private static void send(int bot, Object... fields) {
        String[] text = new String[fields.length];
        // Every field becomes text, so a float 100.0f is sent as "100.0".
        for (int i = 0; i < fields.length; i++) text[i] = String.valueOf(fields[i]);
        // With no live client, the line is dropped.
        if (clients[bot] != null) clients[bot].send(text);
    }

    private static void sync(int bot) {
        float[] p = position[bot];
        // Sends x, y, z and the health, or 100.0 in place of the health while god mode is on.
        send(bot, "sync", p[0], p[1], p[2], godMode[bot] ? 100.0f : health[bot]);
    }

    public static void sendChat(int botId, String text) {
        send(botId, "chat", text);
    }

    public static void ResponseDialog(int botId, int dialogId, boolean response, int listItem, String input) {
        send(botId, "dialog", dialogId, response ? 1 : 0, listItem, input);
    }

    public static void sendGTAMenu(byte menuId, int row) {
        // Always goes to the current bot.
        send(iCurrentBotID, "menu", menuId, row);
    }

    public static void clickTextDraw(int botId, int textDrawId) {
        send(botId, "tdclick", textDrawId);
    }

    public static void sendCloseTextDraw(int botId) {
        send(botId, "tdclose");
    }

    public static boolean getGM(int botId) {
        return godMode[botId];
    }

    public static void setGM(boolean on, int botId) {
        godMode[botId] = on;
    }

    public static void updateAction(boolean notifyIfDisconnect, boolean reconnectIfDisconnect, boolean notifyIfLostConnection,
                                    boolean reconnectIfLostConnection, int adminReconnectTime, int otherReconnectTime) {
        bNotifyIfDisconnect = notifyIfDisconnect;
        bReconnectIfDisconnect = reconnectIfDisconnect;
        bNotifyIfLostConnection = notifyIfLostConnection;
        bReconnectIfLostConnection = reconnectIfLostConnection;
        iAdminReconnectTime = adminReconnectTime;
        iOtherReconnectTime = otherReconnectTime;
    }

    public static void updateAdvanceAAFKSettings(int startMinute, int stopMinute) {
        aafkStart = startMinute;
        aafkStop = stopMinute;
    }

    public static void SetAdminList(String[] nicks) {
        adminList = nicks;
    }

    public static void setLang(boolean isRussian) {
        russian = isRussian;
    }

    /** A running move reads these at each step. */
    public static void setCMSettings(float dist, int delay) {
        fCoordDist = dist;
        iCoordDelay = delay;
    }

    /** Every iCoordDelay ms the bot moves at most fCoordDist toward the target and syncs. */
    public static void startCM(final int bot, final float x, final float y, final float z) {
        // Needs a created service for its handler and its log.
        if (instance == null) return;
        // Cancels the step this bot still has pending, so only the newest move runs.
        if (cmMoves[bot] != null) handler.removeCallbacks(cmMoves[bot]);
        cmMoves[bot] = new Runnable() {
            @Override
            public void run() {
                float[] p = position[bot];
                float dx = x - p[0], dy = y - p[1], dz = z - p[2];
                // k scales the step to fCoordDist. Moving from 0, 0, 0 toward 0, 0, 250 with
                // fCoordDist 100 gives dist 250 and k 0.4, so z becomes 100; once the remaining
                // dist is at most fCoordDist, the bot lands exactly on the target.
                float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                boolean reached = dist <= fCoordDist;
                float k = reached ? 1 : fCoordDist / dist;
                // Writes straight into position, so syncs caused by other messages also report the
                // moved point.
                p[0] = reached ? x : p[0] + dx * k;
                p[1] = reached ? y : p[1] + dy * k;
                p[2] = reached ? z : p[2] + dz * k;
                sync(bot);
                if (reached) {
                    cmMoves[bot] = null;
                    log(bot, t("CM: точка достигнута", "CM: the target is reached"));
                } else {
                    // Reposted with the delay as it is now, so a changed iCoordDelay applies from
                    // the next step.
                    handler.postDelayed(this, iCoordDelay);
                }
            }
        };
        // The first step also waits one delay.
        handler.postDelayed(cmMoves[bot], iCoordDelay);
    }
}
