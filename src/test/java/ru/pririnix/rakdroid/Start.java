/*
 * Runs one app start in native graphics mode against a local WebServer and writes what the screen
 * shows to PNG files. Unlike MainActivityTest, the async executor is not replaced, so the service
 * checks run on background threads. The loop therefore sleeps and idles the main looper until
 * three dialogs are open, giving up after 500 rounds (about five seconds) without failing. The
 * window, and the newest dialog if there is one, are then drawn into bitmaps.
 */
package ru.pririnix.rakdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import stub.WebServer;

/**
 * The app's start on this machine (README): the web service stand-in with a newer version and a
 * message, MainActivity launched as the launcher does, and what the screen shows saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        WebServer web = new WebServer(57, "Версия 57: новые сервера", 1, "Добро пожаловать!");
        System.setProperty("https.proxyHost", "127.0.0.1");
        // Nothing resets these properties afterwards, so they stay set for later tests in the same
        // JVM.
        System.setProperty("https.proxyPort", String.valueOf(web.port()));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The language choice, then the update and news dialogs once both checks have answered
        for (int i = 0; i < 500 && ShadowDialog.getShownDialogs().size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is stopped before saving, since only the dialogs already shown are drawn.
        web.stop();

        save(activity.getWindow().getDecorView(), "target/screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog file is written when no dialog was shown.
        if (dialog != null) save(dialog.getWindow().getDecorView(), "target/screen-dialog.png");
    }

    private static void save(View view, String file) throws Exception {
        // createBitmap throws when the view has zero width or height, for example if it was never
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
