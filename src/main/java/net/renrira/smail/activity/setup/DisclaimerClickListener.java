/*
 * Opens the disclaimer screen from the about screen with an explicit component intent.
 */
package net.renrira.smail.activity.setup;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

/**
 * AppAboutActivity - inner class (non-static)
 */
class DisclaimerClickListener implements View.OnClickListener {
    final AppAboutActivity activity;

    DisclaimerClickListener(AppAboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // 指定intent要启动的类
        ComponentName compName = new ComponentName(activity, DisclaimerActivity.class);
        intent.setComponent(compName);
        // Started from the activity context, so no new-task flag is needed.
        activity.startActivity(intent);
    }
}
