package com.seltetor.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Removes blank space from the text of an EditText as it is typed (e.g. an email address).
 */
public class NoBlankSpaceTextWatcher implements TextWatcher {

    private final EditText editText;

    public NoBlankSpaceTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String noBlank = text.replaceAll("\\s", "");
        if (!noBlank.equals(text)) {
            int cursor = Math.max(0, editText.getSelectionEnd() - (text.length() - noBlank.length()));
            editText.setText(noBlank);
            editText.setSelection(Math.min(cursor, noBlank.length()));
        }
    }
}
