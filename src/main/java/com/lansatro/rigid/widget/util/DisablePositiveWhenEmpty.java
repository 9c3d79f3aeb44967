package com.lansatro.rigid.widget.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches a dialog's text field and keeps the dialog's positive button enabled only while the
 * text is not empty. The dialog must already be shown, so its button exists.
 */
public class DisablePositiveWhenEmpty implements TextWatcher {

    private final AlertDialog mDialog;

    public DisablePositiveWhenEmpty(AlertDialog dialog) {
        mDialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace alone counts as text and enables the button. The button changes only after an
        // edit, not when the watcher is attached.
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0);
    }
}
