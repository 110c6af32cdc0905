/*
 * Supplies the drop-down rows of EmailAutoCompleteTextView: each row joins the part of the field's
 * text before any '@' with one domain ending from the array.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Suggests "@domain" endings; each row shows the whole address, the typed name before the domain.
 */
class EmailDomainAdapter extends ArrayAdapter<String> {
    final EmailAutoCompleteTextView view;

    EmailDomainAdapter(EmailAutoCompleteTextView view, Context context, int layout, String[] domains) {
        super(context, layout, domains);
        this.view = view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView item = (TextView) super.getView(position, convertView, parent);
        String text = view.getText().toString();
        int atIndex = text.indexOf('@');
        item.setText((atIndex == -1 ? text : text.substring(0, atIndex)) + getItem(position));
        return item;
    }
}
