/*
 * Binds one MenuItem to a view so that clicking the view calls the K9Activity's
 * onOptionsItemSelected with that item, as a menu selection would.
 */
package net.renrira.smail.activity;

import android.view.MenuItem;
import android.view.View;

class K9ActivityMenuClickListener implements View.OnClickListener {
    final K9Activity activity;
    final MenuItem item;

    K9ActivityMenuClickListener(K9Activity k9activity, MenuItem menuitem) {
        this.activity = k9activity;
        this.item = menuitem;
    }

    public void onClick(View view) {
        this.activity.onOptionsItemSelected(this.item);
    }
}
