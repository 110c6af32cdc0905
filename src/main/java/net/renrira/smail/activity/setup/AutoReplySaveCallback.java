/*
 * Handles the reply to the second auto-reply request, posted by AutoReplyUpdateCallback, and
 * shares that callback's activity and progress dialog. On success it merges the form values into
 * the account's stored settings JSON, saves it, returns RESULT_OK and closes the activity. On
 * failure it shows a toast and closes the activity. finish dismisses the dialog unless the
 * activity is destroyed.
 */
package net.renrira.smail.activity.setup;

import android.widget.Toast;

import com.google.gson.Gson;

import net.renrira.smail.api.RequestCallback;

class AutoReplySaveCallback implements RequestCallback {

    final AutoReplyUpdateCallback callback;

    AutoReplySaveCallback(AutoReplyUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void falied() {
        // Toast duration 0 is LENGTH_SHORT.
        Toast.makeText(this.callback.activity, "修改失败", 0).show();
        this.callback.activity.finish();
    }

    @Override
    public void finish() {
        if (!this.callback.activity.destroyed) {
            this.callback.progressDialog.dismiss();
        }

    }

    @Override
    public void success(String response) {
        Toast.makeText(this.callback.activity, "修改成功", 0).show();
        String settings = this.callback.activity.account.getAutoReplySettings();
        // The stored settings are parsed as a whole AutoReplyResponse, so its code value and model
        // fields not set below are kept when it is written back.
        AutoReplyResponse replyResponse = (AutoReplyResponse) (new Gson()).fromJson(settings, AutoReplyResponse.class);
        // Settings with no var object, or no condition, get empty ones so the assignments below
        // have a target.
        if (replyResponse.data == null) {
            replyResponse.data = new AutoReplyConfig(this.callback.activity);
        }

        if (replyResponse.data.condition == null) {
            replyResponse.data.condition = new AutoReplyCondition(this.callback.activity);
        }

        replyResponse.data.condition.beginTime = AccountSetupAutorelpyActivity.convertTime(this.callback.activity, this.callback.activity.beginTimeView.getText().toString(), 1);
        replyResponse.data.condition.endTime = AccountSetupAutorelpyActivity.convertTime(this.callback.activity, this.callback.activity.endTimeView.getText().toString(), 1);
        replyResponse.data.condition.inStation = this.callback.activity.inStation;
        replyResponse.data.text = this.callback.activity.replyTextView.getText().toString();
        AutoReplyConfig config = replyResponse.data;
        byte mode;
        if (this.callback.activity.modeCheckBox.isChecked()) {
            mode = 1;
        } else {
            mode = 0;
        }

        config.mode = mode;
        replyResponse.data.welcomeTip = this.callback.activity.welcomeTip;
        this.callback.activity.account.setAutoReplySettings((new Gson()).toJson(replyResponse));
        // -1 is Activity.RESULT_OK, telling the caller the settings were saved.
        this.callback.activity.setResult(-1);
        this.callback.activity.finish();
    }
}
