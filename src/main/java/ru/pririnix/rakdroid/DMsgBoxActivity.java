package ru.pririnix.rakdroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message box dialog. A null title, text or OK label is shown as empty.
 */
public class DMsgBoxActivity extends AppCompatActivity {
    public static int botId, dialogId;
    public static String dialogTitle, okButtonText, cancelButtonText, messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmsg_box);
        setTitle(dialogTitle != null ? dialogTitle : "");

        TextView tv = (TextView) findViewById(R.id.textView5);
        // Long messages scroll inside the TextView.
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setText(messageText != null ? messageText : "");

        Button b = (Button) findViewById(R.id.button9);
        b.setText(okButtonText != null ? okButtonText : "");
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // -1 and empty text are sent because a message box has no list and no input.
                BotService.ResponseDialog(botId, dialogId, true, -1, "");
                onBackPressed();
            }
        });

        b = (Button) findViewById(R.id.button10);
        // A null cancel label leaves the button visible with its layout text and no listener; only
        // an empty label hides it.
        if (cancelButtonText != null) {
            if (cancelButtonText.length() <= 0) {
                b.setVisibility(View.INVISIBLE);
            } else {
                b.setText(cancelButtonText);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BotService.ResponseDialog(botId, dialogId, false, -1, "");
                        onBackPressed();
                    }
                });
            }
        }

    }
}
