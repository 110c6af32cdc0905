/*
 * Shows the app's about screen: the version, a user-experience toggle, a disclaimer row and update
 * checking. UpdateCheckTask runs on the thread pool and reports back through the UpdateCallback
 * methods. onNoUpdate shows a progress dialog, onUpdateInfo stores a newer release in
 * pendingUpdate and swaps the check row for the install row, and onUpdateError closes the dialog.
 * An update passed in the intent extra "update_fileinfo" stops UpdateService and opens the
 * download dialog at once. Lite mode hides the check, disclaimer and container rows and skips
 * update checks.
 */
package net.renrira.smail.activity.setup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.fragment.UpdateDownloadDialogFragment;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.update.RequestFileInfo;
import net.renrira.smail.update.UpdateService;
import net.renrira.smail.view.ToastHelper;

/**
 * <pre>
 *     用途: 关于 app 的界面
 *     <p>
 *     注意: 这里需要实现 UpdateCallback 接口，为 UpdateCheckTask 提供回调 UI 更新.
 *     </pre>
 */
public class AppAboutActivity extends K9Activity implements UpdateCallback {

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AppAboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * Reads at most 1024 bytes at a time until read returns -1, then closes both streams. A
     * 2500-byte stream might arrive as reads of 1024, 1024 and 452 bytes. Everything runs on the
     * calling thread.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.close();
        in.close();
        return out.toByteArray();
    }

    /**
     * Encrypts with triple DES in ECB mode with PKCS5 padding, so the output is the input length
     * rounded up to the next multiple of 8: 10 bytes become 16, and 16 become 24. The key string's
     * bytes in the platform charset must number at least 24. Any failure prints the stack trace
     * and returns null.
     */
    public static byte[] desEncrypt(byte[] src, String key) {

        try {
            DESedeKeySpec dks = new DESedeKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, securekey);
            byte[] cipherText = cipher.doFinal(src);
            return cipherText;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses desEncrypt, taking a raw key of at least 24 bytes. A wrong key, bad padding or an
     * input whose length is not a multiple of 8 is logged and gives null.
     */
    byte[] desDecrypt(byte[] key, byte[] buffer) {
        byte[] _key = key;
        byte[] btMac = buffer;
        byte[] btImf = null;
        try {
            DESedeKeySpec dks = new DESedeKeySpec(_key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher2 = Cipher.getInstance("desede/ECB/PKCS5Padding");
            cipher2.init(Cipher.DECRYPT_MODE, securekey);
            btImf = cipher2.doFinal(btMac);
        } catch (Exception e) {
            Logger.e("test", e.toString());
        }
        return btImf;
    }

    /**
     * Opens an HTTP connection and returns its body stream, which the caller must close. An HTTP
     * error status makes getInputStream throw an IOException.
     */
    static InputStream openStream(String urlstr) throws IOException {
        URL url = new URL(urlstr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        InputStream is = conn.getInputStream();
        return is;
    }

    private static final String DES_KEY = "<DES_KEY>";
    private RelativeLayout certificateCheckItem;
    private RelativeLayout certificateInstallItem;
    private LinearLayout certificateInstallDivider;
    private LinearLayout certificateCheckDivider;
    private LinearLayout containerLayout;
    private RelativeLayout claimItem;
    private CheckBox experienceToggle;
    private FragmentManager fragmentManager;
    private ProgressFragment progressFragment;
    /**
     * onUpdateInfo shows its toasts only while this is true, and onPause clears it.
     */
    boolean manualCheck = false;
    Secmail app3;
    View.OnClickListener clickListener = new AppAboutClickListener(this);
    /**
     * Newer release found by the last check, or null. It decides which row updateVisibility shows
     * and whether onNewIntent reopens the download dialog.
     */
    RequestFileInfo pendingUpdate;
    /**
     * Most recent task from startUpdateTask. cancelUpdateTask cancels it with interruption.
     */
    UpdateCheckTask updateTask;
    UpdateDownloadDialogFragment updateDialog;

    public static class ProgressFragment extends DialogFragment {

        public static final String TAG = "PROGRESS_DIALOG_FRAGMENT";
        private ProgressDialog progressDialog;

        /**
         * Every call returns a new fragment with no arguments set.
         */
        public static ProgressFragment newInstance(String message) {
            ProgressFragment frag = new ProgressFragment();
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A spinner titled "checking software version", with one negative "Cancel" button
            // wired to ProgressCancelListener.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("软件版本检测中");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIcon(R.drawable.icon);
            progressDialog.setIndeterminate(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                    new ProgressCancelListener(this));
            return progressDialog;
        }
    }

    /**
     * Exactly one row and divider pair is visible: the install pair while an update is pending,
     * the check pair otherwise.
     */
    private void updateVisibility() {
        if (pendingUpdate != null) {
            certificateInstallItem.setVisibility(View.VISIBLE);
            certificateInstallDivider.setVisibility(View.VISIBLE);
            certificateCheckItem.setVisibility(View.GONE);
            certificateCheckDivider.setVisibility(View.GONE);
        } else {
            certificateInstallItem.setVisibility(View.GONE);
            certificateInstallDivider.setVisibility(View.GONE);
            certificateCheckItem.setVisibility(View.VISIBLE);
            certificateCheckDivider.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_acount);
        TextView version = (TextView) findViewById(R.id.app_version);
        String versionName = NetworkHelper.getVersionName(this);
        versionName = "v" + versionName + " (beta版)";
        version.setText(versionName);
        fragmentManager = getFragmentManager();

        certificateCheckItem = (RelativeLayout) findViewById(R.id.settings_certificate_check);
        certificateCheckDivider = (LinearLayout) findViewById(R.id.ll_divider_settings_certificate_check);
        certificateCheckItem.setOnClickListener(clickListener);
        certificateInstallItem = (RelativeLayout) findViewById(R.id.settings_certificate_install);
        certificateInstallDivider = (LinearLayout) findViewById(R.id.ll_divider_settings_certificate_install);
        containerLayout = (LinearLayout) findViewById(R.id.appaboutlayout_container);
        certificateInstallItem.setOnClickListener(clickListener);
        claimItem = (RelativeLayout) findViewById(R.id.settings_certificate_claim);
        claimItem.setOnClickListener(new DisclaimerClickListener(this));
        RelativeLayout userExperienceToggle = (RelativeLayout) findViewById(R.id.settings_user_experience);
        userExperienceToggle.setOnClickListener(clickListener);
        experienceToggle = (CheckBox) findViewById(R.id.settings_user_experience_toggle);
        boolean currentChoice = Secmail.isUserExperienceEnabled();
        experienceToggle.setChecked(currentChoice);
        AboutCheckChangeListener sCheckNotifyListener = new AboutCheckChangeListener(AppAboutActivity.this);
        experienceToggle.setOnCheckedChangeListener(sCheckNotifyListener);
        app3 = (Secmail) getApplication();

        // This call must come before the lite-mode block, which hides the check row again after
        // updateVisibility shows it.
        updateVisibility();

        setTitle(getResources().getString(R.string.setup_title_about));
        if (Secmail.isLiteMode()) {
            certificateCheckItem.setVisibility(View.GONE);
            certificateCheckDivider.setVisibility(View.GONE);
            claimItem.setVisibility(View.GONE);
            containerLayout.setVisibility(View.GONE);
        }
        // Any extras bundle skips the automatic check here, even one without "update_fileinfo".
        // The tag lookup keeps a dialog already restored with the activity from being shown a
        // second time.
        Bundle mData = getIntent().getExtras();
        // 有更新消息时立刻更新,没有就是常规检查
        if (mData != null) {
            RequestFileInfo fromNotification = (RequestFileInfo) mData
                    .getParcelable("update_fileinfo");
            if (fromNotification != null && getFragmentManager().findFragmentByTag("UpdateDownloadDialogFragment") == null) {
                stopService(new Intent(this, UpdateService.class));
                UpdateDownloadDialogFragment.newInstance(getApplication(), fromNotification, true)
                        .show(getFragmentManager(), "UpdateDownloadDialogFragment");
            }
        } else if (!Secmail.isLiteMode()) {
            startUpdateTask();
        }
    }

    /**
     * Handles a new update intent as onCreate does. It then reopens the download dialog for a
     * known pending update, creating one if none exists or un-hiding the existing one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle mData = intent.getExtras();
        if (mData != null) {
            RequestFileInfo fromNotification = (RequestFileInfo) mData
                    .getParcelable("update_fileinfo");
            if (fromNotification != null && getFragmentManager().findFragmentByTag("UpdateDownloadDialogFragment") == null) {
                stopService(new Intent(this, UpdateService.class));
                UpdateDownloadDialogFragment.newInstance(getApplication(), fromNotification, true)
                        .show(getFragmentManager(), "UpdateDownloadDialogFragment");
            }
        }
        if (pendingUpdate != null) {
            UpdateDownloadDialogFragment fragment = (UpdateDownloadDialogFragment) fragmentManager
                    .findFragmentByTag("UpdateDownloadDialogFragment");
            if (fragment == null) {
                fragment = UpdateDownloadDialogFragment.newInstance(getApplication(), pendingUpdate, true);
                fragment.show(getFragmentManager(), "UpdateDownloadDialogFragment");
            } else if (fragment.isHidden()) {
                fragmentManager.beginTransaction().show(fragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen and reports the item as consumed. Other items go to the
        // superclass.
        boolean stopKeepAliveService = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                stopKeepAliveService = true;
                break;

            default:
                stopKeepAliveService = super.onOptionsItemSelected(item);
        }
        return stopKeepAliveService;
    }

    final void cancelUpdateTask() {
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here keeps results that arrive after a pause from producing toasts.
        manualCheck = false;
    }

    @Override
    protected void onResume() {
        // A fresh check starts on every resume outside lite mode.
        if (!Secmail.isLiteMode()) {
            startUpdateTask();
        }
        super.onResume();
    }

    @Override
    public void onUpdateInfo(RequestFileInfo info) {
        // The check time is saved off the UI thread before anything else, so it is recorded
        // whatever the result.
        NetworkHelper.execute(new SaveCheckTimeRunnable(this));
        if (progressFragment != null && !progressFragment.isHidden()) {
            progressFragment.dismiss();
        }
        // With a server versionCode of 12 against an installed 11, the status message is cached,
        // pendingUpdate is set and the install row is shown. With 11 against 11, only a manual
        // check toasts "already the latest version".
        if (info != null && info.valid) {
            if (info.versionCode > NetworkHelper.getVersionCode(this)) {
                Secmail
                        .setCachedUpdateInfo(info.statusMessage);
                pendingUpdate = info;
                updateVisibility();
            } else if (manualCheck) {
                ToastHelper.getInstance(AppAboutActivity.this).showShortToast(
                        "当前已经是最新版本");
            }
        } else if (manualCheck) {
            // Null info toasts a parsing failure, while invalid info toasts the server's own
            // status message.
            if (info == null) {
                ToastHelper.getInstance(AppAboutActivity.this).showShortToast(
                        "更新信息解析失败，请稍后重试");
            } else {
                ToastHelper.getInstance(AppAboutActivity.this).showShortToast(
                        info.statusMessage);
            }
        }
    }

    public void startUpdateTask() {
        if (!Secmail.isLiteMode()) {
            // executeOnExecutor returns the task itself, so the cast holds. The thread pool lets
            // the check run alongside other AsyncTasks instead of queueing behind them on the
            // default serial executor.
            updateTask = (UpdateCheckTask) new UpdateCheckTask(this)
                    .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onNoUpdate() {
        showProgress();
    }

    /**
     * Reuses a dialog already registered under ProgressFragment.TAG, so repeated calls do not
     * stack dialogs. The dialog is not cancelable, which leaves its Cancel button as the only way
     * to close it by hand.
     */
    private void showProgress() {
        progressFragment = (ProgressFragment) fragmentManager
                .findFragmentByTag(ProgressFragment.TAG);
        if (progressFragment == null) {
            progressFragment = ProgressFragment.newInstance("");
            progressFragment.setCancelable(false);
            progressFragment.show(fragmentManager, ProgressFragment.TAG);
        }
    }

    @Override
    public void onUpdateError() {
        // progressFragment stays null until showProgress runs, so an error before then has nothing
        // to close.
        if (progressFragment != null) {
            progressFragment.dismiss();
        }
    }
}
