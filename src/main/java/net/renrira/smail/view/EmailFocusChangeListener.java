package net.renrira.smail.view;

import android.view.View;

/**
 * Shows the domain suggestions again when the field gets the focus back with text in it.
 */
class EmailFocusChangeListener implements View.OnFocusChangeListener {
    final EmailAutoCompleteTextView view;

    EmailFocusChangeListener(EmailAutoCompleteTextView view) {
        this.view = view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String text = view.getText().toString();
        if (hasFocus && text.length() > 0) {
            view.performFiltering(text, 0);
        }
    }
}
