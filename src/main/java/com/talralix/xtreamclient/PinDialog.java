package com.talralix.xtreamclient;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the parental PIN. OK hands the typed text to the listener; Cancel, back or a touch
 * outside tell the listener the PIN was not given. Checking the PIN is the listener's work.
 */
public class PinDialog extends Dialog {

    private final PinListener listener;
    private EditText pinEdit;

    public PinDialog(Context context, PinListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pin);

        pinEdit = findViewById(R.id.pin_edit);
        Button okButton = findViewById(R.id.pin_ok);
        Button cancelButton = findViewById(R.id.pin_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before dismiss. Dismissing does not fire the cancel listener,
                // so onCancelPin is never called after OK.
                String pin = pinEdit.getText().toString();
                dismiss();
                listener.onApplyPin(pin);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls cancel rather than dismiss, so the cancel listener reports this the same
                // way as back or an outside touch.
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancelPin();
            }
        });
    }
}
