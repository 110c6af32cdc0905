/*
 * Binds one MenuItem to a view so that clicking the view calls the K9ListActivity's
 * onOptionsItemSelected with that item, as a menu selection would.
 */
package net.renrira.smail.activity;

import android.view.MenuItem;
import android.view.View;

class K9ListActivityMenuClickListener implements View.OnClickListener {
    final K9ListActivity activity;
    final MenuItem item;

    K9ListActivityMenuClickListener(K9ListActivity k9listactivity, MenuItem menuitem) {
        this.activity = k9listactivity;
        this.item = menuitem;
    }

    public void onClick(View view) {
        this.activity.onOptionsItemSelected(this.item);
    }
}
