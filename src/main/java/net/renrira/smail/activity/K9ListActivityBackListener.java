/*
 * Click listener for a back control that calls the K9ListActivity's own onBackPressed.
 */
package net.renrira.smail.activity;

import android.view.View;

class K9ListActivityBackListener implements View.OnClickListener {
    final K9ListActivity activity;

    K9ListActivityBackListener(K9ListActivity k9listactivity) {
        this.activity = k9listactivity;
    }

    public void onClick(View view) {
        this.activity.onBackPressed();
    }
}
