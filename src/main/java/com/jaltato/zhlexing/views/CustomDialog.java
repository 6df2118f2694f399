/*
 * Wraps the custom_dialog layout in a Dialog styled MyDialog and looks up its five views once, in
 * the constructor. Three clicks are routed to one listener that may be set or replaced at any
 * time. Callers fill the texts, and the optional input through setEditMode, before showing. In
 * onConfirmClick they read getInputText, which still holds the entry because dismiss runs only
 * after the listener returns.
 */
package com.jaltato.zhlexing.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltato.zhlexing.R;

/**
 * A confirm dialog: title, message, an optional input with a hint, and confirm and cancel.
 * Confirm and cancel tell the listener, then close the dialog.
 */
public class CustomDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final EditText inputView;
    private final TextView confirmView;
    private final TextView cancelView;
    /**
     * Null until set, and every handler checks for that, so without a listener confirm and cancel
     * only close the dialog.
     */
    private OnDialogActionClickListener actionListener;

    public interface OnDialogActionClickListener {
        void onConfirmClick();

        void onCancelClick();

        void onTextTitleClick();
    }

    public CustomDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.custom_dialog);
        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_content);
        inputView = findViewById(R.id.edi_dialog_msg);
        confirmView = findViewById(R.id.dialog_confirm_btn);
        cancelView = findViewById(R.id.dialog_cancel_btn);
        confirmView.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onConfirmClick();
            }
            // Dismissing after the listener, not before, keeps the input readable inside
            // onConfirmClick.
            dismiss();
        });
        cancelView.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onCancelClick();
            }
            dismiss();
        });
        // Title clicks notify the listener but leave the dialog open, unlike confirm and cancel.
        titleView.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onTextTitleClick();
            }
        });
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Shows the input, empty and with this hint, or hides it.
     */
    public void setEditMode(boolean edit, String hint) {
        // Cleared first, so a reused dialog never carries an earlier entry into a new prompt, even
        // when the input is hidden.
        inputView.setText("");
        inputView.setHint(hint);
        inputView.setVisibility(edit ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the empty string after setEditMode until the user types, and it also answers while
     * the input is hidden.
     */
    public String getInputText() {
        return inputView.getText().toString();
    }

    public void setConfirmText(String text) {
        confirmView.setText(text);
    }

    public void setCancelText(String text) {
        cancelView.setText(text);
    }

    public void setOnDialogActionClickListener(OnDialogActionClickListener listener) {
        this.actionListener = listener;
    }
}
