/*
 * Handles three buttons of the about screen by view id: a manual update check, installing or
 * resuming a known update, and opening the help-improve screen. The first two need network access
 * and otherwise show a short toast. The install path reads shared update state from Secmail and
 * the static fields of UpdateService, and keeps one download dialog on the activity so that later
 * taps reuse it.
 */
package net.renrira.smail.activity.setup;

import android.content.Intent;
import android.view.View;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.fragment.UpdateDownloadDialogFragment;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.update.RequestFileInfo;
import net.renrira.smail.update.UpdateService;
import net.renrira.smail.view.ToastHelper;

/**
 * AppAboutActivity - inner class (non-static)
 */
class AppAboutClickListener implements View.OnClickListener {
    final AppAboutActivity activity;

    AppAboutClickListener(AppAboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.settings_certificate_check:
                // Set before the network test, so the flag is true even when no network is found
                // and no check starts.
                activity.manualCheck = true;
                if (!NetworkHelper.isNetworkAvailable(activity)) {
                    ToastHelper.getInstance(activity).showShortToast("请连接网络后再尝试");

                } else {
                    // The check starts only while update checks are not disabled. Otherwise
                    // nothing happens.
                    if (!Secmail.isUpdateCheckDisabled()) {
                        activity.startUpdateTask();
                    }
                }
                break;
            case R.id.settings_certificate_install:
                if (!NetworkHelper.isNetworkAvailable(activity)) {
                    ToastHelper.getInstance(activity.getApplication()).showShortToast("请连接网络后再尝试");

                } else {

                    // With no cached update info, the install button does nothing.
                    if (Secmail.getCachedUpdateInfo() != null) {
                        // When UpdateService holds a progress notification, the running service is
                        // stopped and a new dialog is shown for its current file, built with true
                        // rather than false; if that file info is null, nothing happens.
                        if (UpdateService.progressNotification != null) {
                            RequestFileInfo fileInfo = UpdateService.currentFileInfo;
                            if (fileInfo != null) {
                                Intent intent = new Intent(activity, UpdateService.class);
                                activity.stopService(intent);
                                UpdateDownloadDialogFragment fragment = UpdateDownloadDialogFragment.newInstance(activity.getApplication(), fileInfo, true);
                                fragment.show(activity.getFragmentManager(), "UpdateDownloadDialogFragment");
                            }
                        } else {
                            // Created once from the activity's pendingUpdate and then reused; the
                            // isAdded test keeps a second tap from adding the same fragment again
                            // while it is shown.
                            if (activity.updateDialog == null) {
                                activity.updateDialog = UpdateDownloadDialogFragment.newInstance(activity.getApplication(), activity.pendingUpdate, false);
                            }
                            if (!activity.updateDialog.isAdded()) {
                                activity.updateDialog.show(activity.getFragmentManager(), "UpdateDownloadDialogFragment");
                            }

                        }

                    }

                }
                break;
            case R.id.settings_user_experience:
                Intent intent = new Intent(activity, HelpImproveActivity.class);
                activity.startActivity(intent);
                break;
        }

    }
}
