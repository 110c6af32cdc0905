/*
 * Background task that downloads update information for the about screen and turns it into a
 * RequestFileInfo. It picks a URL based on the security type, reads the whole response,
 * Base64-decodes it and decrypts it through the activity. Download failures become messages, while
 * a null or empty decrypted result returns null. The result goes to activity.onUpdateInfo, and a
 * cancelled task calls activity.onUpdateError instead.
 */
package net.renrira.smail.activity.setup;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import net.renrira.smail.Secmail;
import net.renrira.smail.update.RequestFileInfo;
import net.renrira.smail.update.UpdateChecker;

class UpdateCheckTask extends AsyncTask<Void, Void, RequestFileInfo> {

    final AppAboutActivity activity;

    UpdateCheckTask(AppAboutActivity appAboutActivity) {
        activity = appAboutActivity;
    }

    /**
     * Builds the result in two phases: a download phase whose errors become fixed messages, then a
     * decode and decrypt phase.
     */
    protected RequestFileInfo fetchUpdateInfo(Void... params) {
        InputStream in = null;
        Exception errorMsg = null;
        String checkUrl;
        // The "ibc" security type reads the full package URL, every other type reads the ini URL.
        if (Secmail.getSecurityType().equals("ibc")) {
            checkUrl = UpdateChecker.FULL_PACKAGE_URL;
        } else {
            checkUrl = UpdateChecker.INI_URL;
        }
        // Appending the current time in milliseconds as the t parameter gives every check a
        // different URL.
        checkUrl = UpdateChecker.onServer(checkUrl) + "?t=" + System.currentTimeMillis();
        String condata = null;
        try {
            in = AppAboutActivity.openStream(checkUrl);
            byte[] datas = AppAboutActivity.readFully(in);
            // An empty body leaves condata null.
            if (datas.length > 0) {
                condata = new String(datas, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = e;
        } finally {
            // The stream is closed in finally whether or not reading failed; a close error is only
            // printed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (errorMsg != null) {
            // A FileNotFoundException gets its own message, saying the app is already on the
            // latest version; every other download error gets the generic failure message.
            if (errorMsg instanceof FileNotFoundException) {
                return new RequestFileInfo(false, "当前已经是最新版本");
            }
            return new RequestFileInfo(false, "检查更新失败，请稍后重试");
        }
        try {
            byte[] decrypt = this.activity.desDecrypt(
                    "<update-decryption-key>".getBytes(),
                    Base64.decode(condata, Base64.DEFAULT));
            String str = null;
            // A null decrypt result, or text that is null or empty, returns null rather than a
            // RequestFileInfo, so onUpdateInfo must handle null.
            if (decrypt == null) {
                return null;
            }
            try {
                str = new String(decrypt, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            if (str == null || str.equals("")) {
                return null;
            }
            return new RequestFileInfo(true, str);
        } catch (Exception e2) {
            return new RequestFileInfo(false, "检查更新失败，更新数据可能遭到了篡改");
        }
    }

    @Override
    protected RequestFileInfo doInBackground(Void... params) {
        return fetchUpdateInfo(params);
    }

    @Override
    protected void onCancelled() {
        // On cancellation AsyncTask skips onPostExecute, so onUpdateError is the only notice the
        // activity gets.
        super.onCancelled();
        activity.onUpdateError();
    }

    @Override
    protected void onPostExecute(RequestFileInfo result) {
        onInfoReceived(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onInfoReceived(RequestFileInfo info) {
        // super.onPostExecute is the empty base implementation; the result reaches the activity
        // only through onUpdateInfo.
        super.onPostExecute(info);
        activity.onUpdateInfo(info);
    }
}
