/*
 * Click listener for a back control that calls the K9Activity's own onBackPressed.
 */
package net.renrira.smail.activity;

import android.view.View;

class K9ActivityBackListener implements View.OnClickListener {
    final K9Activity activity;

    K9ActivityBackListener(K9Activity k9activity) {
        this.activity = k9activity;
    }

    public void onClick(View view) {
        this.activity.onBackPressed();
    }
}
