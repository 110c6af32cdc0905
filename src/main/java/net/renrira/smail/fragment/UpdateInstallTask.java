/*
 * Checks a downloaded update APK and launches the system installer for it. onPreExecute hides the
 * owner's progress layout and shows a progress dialog whose dismissal cancels this task.
 * doInBackground removes the download record, verifies the file against the owner's checksum and
 * resolves its path. showResult then starts the install or shows an error, and in every outcome
 * dismisses the dialog and pops the fragment back stack.
 */
package net.renrira.smail.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.IOException;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.helper.FileVerifier;
import net.renrira.smail.update.DownloadDao;
import net.renrira.smail.view.ToastHelper;

class UpdateInstallTask extends AsyncTask<Void, Void, Boolean> implements ProgressDialogListener
{
    private static final String DIALOG_TAG = "tag_dialog_install_app";
    
    final UpdateDownloadDialogFragment owner;

    private ProgressDialogFragment progressDialog;

    private String apkPath;

    /**
     * Set only on failures with text for the user; a missing file leaves it null, so no toast
     * appears.
     */
    private String errorMessage = null;
    
    UpdateInstallTask(UpdateDownloadDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Cancellation is checked between steps; returning null marks the run as aborted for
        // showResult.
        if (isCancelled())
        {
            return null;
        }

        File apkFile = new File(owner.fileInfo.apkFilePath);
        // 将数据库中删除
        DownloadDao.getInstance(owner.getActivity()).delete(
                owner.fileInfo.url);
        // The record is deleted before this check, so it is removed even when the file is absent.
        if (!apkFile.exists())
        {
            return false;
        }

        if (isCancelled())
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        // sb collects text from FileVerifier that becomes errorMessage if verification fails.
        if (!FileVerifier.verify(owner.getActivity(),
                owner.fileInfo.checksum, apkFile, sb))
        {
            // On a failed check the old downloader is reset and released, and both flags are
            // cleared so startDownload begins a new download before false is returned.
            if (owner.downloader != null)
            {
                owner.downloader.reset();
                owner.downloader.release();
            }

            owner.downloading = false;
            owner.downloadFinished = false;// 让其能继续下载

            owner.startDownload();

            this.errorMessage = sb.toString();
            return false;
        }

        if (!UpdateDownloadDialogFragment.forceUpdate)
        {
            Secmail.prepareForInstall();
        }

        if (isCancelled())
        {
            return null;
        }

        try
        {
            apkPath = apkFile.getCanonicalPath();
        } catch (IOException e)
        {
            e.printStackTrace();
            errorMessage = "文件打开错误，请重新下载";
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        showResult(result);
    }

    @Override
    protected void onCancelled(Boolean result)
    {
        // After cancel, AsyncTask calls this instead of onPostExecute; the result is ignored and
        // null selects the abort path.
        showResult(null);
    }

    @Override
    protected void onPreExecute()
    {
        owner.progressLayout.setVisibility(View.GONE);
        progressDialog = ProgressDialogFragment.newInstance("", "正在校验安装文件");
        progressDialog.setCallback(this);
        progressDialog.show(owner.getFragmentManager(),
                DIALOG_TAG);
    }

    protected void showResult(final Boolean result)
    {
        // Aborted: close the dialog and leave the fragment without changing the button texts.
        if (result == null)
        {
            progressDialog.dismiss();
            owner.getFragmentManager().popBackStack();
            return;
        }

        if (result)
        {

            // The intent asks the system to open the APK by its package-archive MIME type, with
            // the action string chosen by Secmail.resolveAction.
            Intent intent = new Intent(Secmail.resolveAction(Intent.ACTION_VIEW));
            intent.setDataAndType(Uri.parse("file://" + apkPath),
                    "application/vnd.android.package-archive");
            owner.startActivity(intent);

            owner.clickToUpdateButton
                    .setText(R.string.update_download_finish);
            owner.updateButton.setText(R.string.update_download_finish);

        } else
        {
            if (errorMessage != null)
            {
                ToastHelper.getInstance(
                        owner.getActivity()).showShortToast(
                        errorMessage);
            }

            owner.clickToUpdateButton.setText(R.string.re_update);
            owner.updateButton.setText(R.string.re_update);
        }

        progressDialog.dismiss();
        owner.getFragmentManager().popBackStack();
    }

    @Override
    public void onProgressDialogDismissed(ProgressDialogFragment dialog)
    {
        // Closing the progress dialog cancels the task and interrupts the background thread if it
        // is still running.
        cancel(true);
    }
}
