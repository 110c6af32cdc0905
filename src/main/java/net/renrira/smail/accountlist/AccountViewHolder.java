/*
 * Holds the views of one folder row; AccountListAdapter attaches it as the row's tag so rebinding
 * skips view lookups.
 */
package net.renrira.smail.accountlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class AccountViewHolder {
    final AccountListAdapter adapter;

    View rootView;
    ImageView iconView;
    TextView nameView;
    TextView unreadView;

    AccountViewHolder(AccountListAdapter adapter) {
        this.adapter = adapter;
    }
}
