package net.renrira.smail.activity;

import android.view.View;
import android.widget.AdapterView;

import net.renrira.smail.R;

/**
 * Maps the tapped view to a filter code and passes it on as the position to the activity's item
 * click listener.
 */
class AccountFilterClickListener implements View.OnClickListener {
    final AccountListActivity activity;

    AccountFilterClickListener(AccountListActivity accountlistactivity) {
        this.activity = accountlistactivity;
    }

    public void onClick(View view) {
        // Any other view gives 0. Unread gives 1, starred gives 2.
        int filter = 0;
        switch (view.getId()) {
            case R.id.unread_mail:
                filter = 1;
                break;
            case R.id.star_mail:
                filter = 2;
                break;
        }
        // A null parent and INVALID_ROW_ID mark this as a filter tap rather than a list row.
        this.activity.onItemClickListener.onItemClick(null, view, filter, AdapterView.INVALID_ROW_ID);
    }
}
