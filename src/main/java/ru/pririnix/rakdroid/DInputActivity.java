package ru.pririnix.rakdroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Text input dialog. The static fields must be filled in before this activity starts.
 */
public class DInputActivity extends AppCompatActivity {

    public static int botId, dialogId;
    public static String dialogTitle, okButtonText, cancelButtonText, dialogText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dinput);
        setTitle(dialogTitle);

        final TextView textView = (TextView) findViewById(R.id.textView6);
        final EditText input = (EditText) findViewById(R.id.editText18);

        textView.setText(dialogText);

        Button b = (Button) findViewById(R.id.button11);
        b.setText(okButtonText);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list item is -1 because there is no list; the typed text is sent with
                    // both OK and cancel.
                    BotService.ResponseDialog(botId, dialogId, true, -1, input.getText().toString());
                    onBackPressed();
                }
            });
        }

        b = (Button) findViewById(R.id.button12);
        // A null or empty cancel label hides the button. INVISIBLE keeps its space in the layout.
        if (cancelButtonText == null) {
            b.setVisibility(View.INVISIBLE);
        } else {
            if (cancelButtonText.length() <= 0) {
                b.setVisibility(View.INVISIBLE);
            } else {
                b.setText(cancelButtonText);
                if (b != null) {
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BotService.ResponseDialog(botId, dialogId, false, -1, input.getText().toString());
                            onBackPressed();
                        }
                    });
                }
            }
        }
    }
}
