/*
 * Dialog offering an app update. It shows the version, features and size, downloads the package
 * with a progress bar, and lets the user install it, move the download to the background, or stop
 * it. newInstance decides whether the update is forced by comparing the running version name with
 * the file's force range. A forced update shows a single button and exits the app whenever the
 * dialog is dismissed. onCreateDialog starts UpdateDownloadTask, and beginDownload later calls
 * startBlocks on the downloader if one has been set. On a non-Wi-Fi connection a
 * CustomConfirmDialog targeting this fragment is shown first, and onPositive with
 * REQUEST_CONFIRM_WIFI begins the download.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import net.renrira.smail.R;
import net.renrira.smail.activity.AccountListActivity;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.update.DownloadDao;
import net.renrira.smail.update.FileDownloader;
import net.renrira.smail.update.RequestFileInfo;
import net.renrira.smail.update.UpdateChecker;
import net.renrira.smail.update.UpdateService;
import net.renrira.smail.view.ToastHelper;

/**新版本更新下载界面
 */
public class UpdateDownloadDialogFragment extends DialogFragment implements View.OnClickListener,
        CustomConfirmCallback {

    public static final String TAG = "UpdateDownloadDialogFragment";
    /**
     * Static, so the value read by the last onCreate is shared by every instance and read again in
     * dismiss and onStop.
     */
    public static boolean forceUpdate;    //是否强制更新

    private static final int REQUEST_UPDATE = 1;

    /**
     * Both constants chain to REQUEST_UPDATE, so the Wi-Fi request id is 1.
     */
    private static final int REQUEST_UNUSED = REQUEST_UPDATE;
    public static final int REQUEST_CONFIRM_WIFI = REQUEST_UNUSED;  //query for wifi

    private static final String KEY_FILE_INFO = "update_fileinfo";
    private static final String KEY_FORCE_UPDATE = "force_update";
    private static final String KEY_DOWNLOADING = "downloading";

    private TextView  versionText, featuresText,importantHint, sizeText, progressText;
    private Button cancelButton;
    private LinearLayout forceUpdateLayout;
    private LinearLayout ordinaryUpdateLayout;
    Button updateButton, clickToUpdateButton;

    public ProgressBar progressBar;
    LinearLayout progressLayout;
    RequestFileInfo fileInfo;
    FileDownloader downloader;
    UpdateProgressHandler progressHandler = new UpdateProgressHandler(this);
    /**
     * downloadFinished turns true once progress reaches 100. downloading starts from the
     * newInstance argument, is set by beginDownload, and is cleared by cancelling or by the
     * hand-off to the background service.
     */
    boolean downloadFinished = false;
    boolean downloading = false;
    /**
     * Kept between prompts so the same confirm dialog is shown again; onNegative clears it so the
     * next prompt builds a new one.
     */
    private CustomConfirmDialog wifiConfirmDialog;

    public static UpdateDownloadDialogFragment newInstance(Application app,
            RequestFileInfo fileInfo, boolean downloading) {
        UpdateDownloadDialogFragment dialog = new UpdateDownloadDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_FILE_INFO, fileInfo);
        // Check if the update is within the range for forcing update.
        args.putBoolean(KEY_FORCE_UPDATE, fileInfo.isInForceUpdateRange(NetworkHelper.getVersionName(app)));
        args.putBoolean(KEY_DOWNLOADING, downloading);
        dialog.setArguments(args);      //设置成功后与对话框关联
        return dialog;
    }

    private void deleteIncompleteFile() {
        //判断文件是否存在，若不存在就移除下载文件信息
        if (new File(fileInfo.apkFilePath).exists() == false) {   //如果没下载好，需要删除
            DownloadDao.getInstance(getActivity()).delete(fileInfo.url);  //就移除下载文件信息
        }
    }

    /** Start downloading */
    final void startDownload() {
        // The task receives the url, the target apk path and a third fixed value, in that order.
        new UpdateDownloadTask(this).execute(fileInfo.url, fileInfo.apkFilePath,
                "1");  //执行任务
    }

    //提示下网络异常
    private void showNetworkError() {
        if (!NetworkHelper.isNetworkAvailable(getActivity().getApplication())) {
            ToastHelper.getInstance(getActivity()).showShortToast("请连接网络后再尝试");
        }
    }

    /**
     * With no network this only shows a toast. On Wi-Fi the download starts at once. On any other
     * connection, a confirm dialog is shown with this fragment as target and REQUEST_CONFIRM_WIFI,
     * the id that onPositive and onNegative switch on.
     */
    private void checkNetworkAndUpdate() {
        //检查是否有网络
        if (!NetworkHelper.isNetworkAvailable(getActivity().getApplication())) {
            ToastHelper.getInstance(getActivity()).showShortToast("请连接网络后再尝试");
        } else {
            if (NetworkHelper.isWifiConnected(getActivity())) {   //处于wifi网络
                beginDownload();  //开始下载任务
            } else {
                if (wifiConfirmDialog == null) {
                    wifiConfirmDialog = CustomConfirmDialog.newInstance(REQUEST_CONFIRM_WIFI,
                            "发现您未连接wifi网络，是否继续更新？", "继续", "取消");
                }
                wifiConfirmDialog.setTargetFragment(this, REQUEST_CONFIRM_WIFI);
                wifiConfirmDialog.show(getFragmentManager(), null);
            }
        }
    }

    private void beginDownload() {
        downloading = true;
        // Relabels only the buttons of the layout in use. The forced layout's single button
        // becomes a cancel action; the ordinary layout's buttons become background and cancel.
        if (forceUpdate) {
            clickToUpdateButton.setText(R.string.cancel_update);
        } else {
            updateButton.setText(R.string.update_background);
            cancelButton.setText(R.string.cancel);
        }
        // With no downloader set yet, only the flag and labels change.
        if (downloader != null)
            downloader.startBlocks();   //启动下载
    }

    /** Cancel downloading file */
    final void cancelDownload() {
        downloading = false;
        //暂停下载任务
        if (downloader != null) {
            downloader.pause();
            downloader.release();
        }
        //若选择暂不更新，则标记checkingInProgress=true
        if (cancelButton.getText().toString().equals(getString(R.string.update_not_now))) {
            UpdateChecker.checkingInProgress = true;
        }
        //消除对话框
        dismiss();
    }

    private void startPrecheckTask() {
        new UpdateInstallTask(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Update the download progress */
    public void updateProgress(int progress) {
        // At 100 or more, the download counts as finished and both buttons switch to the finished
        // label. The next update or clickToUpdate click then starts the install instead of a
        // download.
        if (progress >= 100) {
            downloadFinished = true;
            clickToUpdateButton.setText(R.string.update_download_finish);
            updateButton.setText(R.string.update_download_finish);
            progressText.setText("100%");
        }
        // The percent text is set again afterwards, so it always shows the value passed in.
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    @Override
    public void onPositive(DialogFragment dialog, int dialogId) {
        switch (dialogId) {
            case REQUEST_CONFIRM_WIFI:
                beginDownload();
                break;

            default:
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, int dialogId) {
        switch (dialogId) {
            case REQUEST_CONFIRM_WIFI:
                wifiConfirmDialog = null;
                break;

            default:
        }
    }

    @Override
    public void onNeutral(DialogFragment dialog, int dialogId) {
        switch (dialogId) {
            default:
        }
    }

    @Override
    public void dismiss() {
        // A forced update cannot be skipped: any dismissal, such as cancelDownload from the forced
        // layout, exits the app first.
        if (forceUpdate) {
            AccountListActivity.exitApp(getActivity());
        }
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Main button of the ordinary layout. It installs a finished download, moves a running
            // one to UpdateService and closes, or otherwise checks the network and starts
            // downloading.
            case R.id.update:
            	//不允许无网络下载更新升级
                if (!NetworkHelper.isNetworkAvailable(getActivity().getApplication())) {
                    ToastHelper.getInstance(getActivity()).showShortToast("请连接网络后再尝试");
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    if (downloadFinished) {
                        updateButton.setEnabled(false);
                        startPrecheckTask();
                        updateButton.setEnabled(true);
                    } else if (downloading) {
                        downloading = false;
                        UpdateService.start(getActivity(), fileInfo);   //后台更新任务
                        dismiss();
                    } else {
                        checkNetworkAndUpdate();    //检查网络，开始下载
                    }
                }
                break;

            case R.id.cancle:
                cancelDownload();   //取消更新下载
                break;

            // Single button of the forced layout. It does the same network check and install, but
            // while a download is running it cancels, and because the update is forced, that
            // cancel also exits the app through dismiss.
            case R.id.clickToUpdate:
                if (!NetworkHelper.isNetworkAvailable(getActivity().getApplication())) {
                    ToastHelper.getInstance(getActivity()).showShortToast("请连接网络后再尝试");
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    if (downloadFinished) {
                        updateButton.setEnabled(false);
                        startPrecheckTask();
                        updateButton.setEnabled(true);
                    } else if (downloading) {
                        cancelDownload();
                    } else {
                        checkNetworkAndUpdate();
                    }
                }
                break;

            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取传递得参数设置界面
        Bundle args = getArguments();
        fileInfo = args.getParcelable(KEY_FILE_INFO);   //下载文件信息
        forceUpdate = args.getBoolean(KEY_FORCE_UPDATE); //更新类型，默认false
        downloading = args.getBoolean(KEY_DOWNLOADING);   //更新任务状态
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        // Without file info no view is built and null is returned as the dialog.
        if (fileInfo != null) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.dialog_download_update, null);
            versionText = (TextView) view.findViewById(R.id.versionName);
            featuresText = (TextView) view.findViewById(R.id.newFeaturesText);
            importantHint = (TextView) view.findViewById(R.id.importantHint);
            sizeText = (TextView) view.findViewById(R.id.appSizeText);
            progressBar = (ProgressBar) view.findViewById(R.id.updateProgressBar);
            progressText = (TextView) view.findViewById(R.id.updateProgressText);
            clickToUpdateButton = (Button) view.findViewById(R.id.clickToUpdate);
            cancelButton = (Button) view.findViewById(R.id.cancle);
            updateButton = (Button) view.findViewById(R.id.update);

            //设置版本信息
            versionText.setText(fileInfo.versionName);
            //设置升级信息
            featuresText.setText(fileInfo.description);
            //设置升级文件大小
            sizeText.setText(fileInfo.size);
            forceUpdateLayout=(LinearLayout)view.findViewById(R.id.forceUpdate);
            ordinaryUpdateLayout=(LinearLayout)view.findViewById(R.id.ordinaryUpdate);
            progressLayout=(LinearLayout)view.findViewById(R.id.updateProgressBarlayout);
            // Click listeners are set only on the buttons of the visible layout, so the hidden
            // layout's buttons do nothing.
            if (forceUpdate) {
                forceUpdateLayout.setVisibility(View.VISIBLE);
                ordinaryUpdateLayout.setVisibility(View.GONE);
                importantHint.setVisibility(View.VISIBLE);
                clickToUpdateButton.setOnClickListener(this);
            } else {
                forceUpdateLayout.setVisibility(View.GONE);
                ordinaryUpdateLayout.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(this);
                updateButton.setOnClickListener(this);
            }
            //删除又可能是未下载完成引起的，需要删掉下载信息，重新下载
            deleteIncompleteFile();
            //当前状态任务需要下载,=======开始下载
            startDownload();

            // setCancelable(false) stops Back and outside touches from cancelling the dialog; key
            // events also pass through UpdateDownloadKeyListener.
            dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
            dialog.setOnKeyListener(new UpdateDownloadKeyListener(this));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // When created with downloading true, the network check runs at once, so beginDownload
            // or the Wi-Fi prompt happens without a click and the progress bar is shown.
            if(downloading){
                checkNetworkAndUpdate();
                progressLayout.setVisibility(View.VISIBLE);
            }
        }
        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping while a forced update is shown clears the checker flag.
        if (forceUpdate) {
            UpdateChecker.checkingInProgress = false;
        }
    }
}
