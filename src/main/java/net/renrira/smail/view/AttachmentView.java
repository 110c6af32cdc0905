/*
 * Shows one mail attachment as a row with an icon, name, size and download, open and save actions,
 * and carries out the download, save and view for it. populateFromPart must run first: it reads
 * the name, MIME type and size from the part's headers, keeps the account, message and controller,
 * binds the child views and wires the click handlers. onClick routes clicks to toggleDownload,
 * viewAttachment or saveToDownloads. Downloads go to the MessagingController together with an
 * AttachmentLoadListener built here, while saving and viewing copy the stored content to a file
 * through openContent. The downloading and downloadCancelled flags keep the start/cancel state.
 */
package net.renrira.smail.view;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import net.renrira.smail.Account;
import net.renrira.smail.MessageReference;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.ImageShowActivity;
import net.renrira.smail.activity.MessageListBySubject;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.fragment.SaveFileDialogFragment;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.mime.MimeUtility;
import net.renrira.smail.mail.store.AttachmentPart;
import net.renrira.smail.provider.AttachmentProvider;

import org.apache.commons.io.IOUtils;

public class AttachmentView extends RelativeLayout implements View.OnClickListener {

    // general
    public static final String ATTACHMENT_DIR_NAME = "邮件附件";
    /**
     * Passed to every download call and created in populateFromPart; toggleDownload dereferences
     * it, so it must not run before populateFromPart.
     */
    private AttachmentLoadListener downloadController;
    /**
     * Set by populateFromPart, which casts the given MailPart to AttachmentPart.
     */
    public AttachmentPart part;
    /**
     * Set only by the SingleMessageView constructor; onClick uses it to ask for the message to be
     * decrypted again.
     */
    private SingleMessageView messageView;
    Context context;
    /**
     * ProgressHandler tied to this view; all toasts here go through it except the ToastHelper ones
     * in toggleDownload.
     */
    ProgressHandler toaster;
    /**
     * Copied from the message's X_DOWNLOADED_FULL flag in populateFromPart.
     */
    boolean downloadedFull;
    /**
     * Set by a cancel in toggleDownload or by markCancelled, and cleared when a new download
     * starts.
     */
    boolean downloadCancelled = false;
    /**
     * Decides whether toggleDownload starts a download or cancels one.
     */
    public boolean downloading = false;
    /**
     * True when the part already had a body when populateFromPart ran; it chooses between the open
     * row and the download button.
     */
    public boolean hasBody;
    /**
     * Set only by the SingleMessageView constructor; saveToDownloads needs its fragment manager to
     * show the overwrite dialog.
     */
    private MessageListBySubject activity;

    // data from the part
    public String fileName;
    public String contentType;
    public String mimeType;
    /**
     * Taken from the Content-Disposition size parameter; it stays 0 when that parameter is missing
     * or not an integer.
     */
    public long size;
    public ImageView iconView;

    // accounting
    Account accountRef;
    long partSize;
    MailMessage message;
    private MessagingController downloader;
    AttachmentActions listener;

    // views & view binding
    private ImageView previewIcon;
    TextView nameView;
    TextView sizeView;
    TextView downloadView;
    private TextView saveView;
    private View openView;
    ProgressBar progressBar;
    private TextView loadingView;

    /**
     * The layout-inflation constructors leave activity and messageView null.
     */
    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.secmail_message_attachment_view, this, true);
        this.context = context;
        toaster = new ProgressHandler(this, this.context);
    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.secmail_message_attachment_view, this, true);
        this.context = context;
        toaster = new ProgressHandler(this, this.context);
    }

    /**
     * Constructor for rows built in code; context must be a MessageListBySubject, or the cast
     * throws ClassCastException.
     */
    public AttachmentView(Context context, SingleMessageView mSingleMessageView) {
        super(context);
        this.activity = (MessageListBySubject) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.secmail_message_attachment_view, this, true);
        this.context = context;
        toaster = new ProgressHandler(this, this.context);
        this.messageView = mSingleMessageView;
    }

    /**
     * Compares canonical paths, so a name containing .. or a symlink that resolves outside dir is
     * rejected. The appended separator stops a sibling such as attachments2 from matching a folder
     * named attachments.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private void loadPreviewIcon(ImageView iv, final ImagePreviewCallback imageCb) {
        new PreviewLoadTask(this, imageCb, iv).execute();
    }

    /**
     * Starts a download only for a type that matches the acceptable download list and none of the
     * unacceptable list; otherwise a toast explains the refusal. With a messageRef the progress
     * variant runs and reports to pr; without one the plain load runs. Either call receives this
     * view in the extra-data array and the shared downloadController.
     */
    private void startDownload(MessageReference messageRef, MessageProgressCallback pr) {
        if (MimeUtility.mimeTypeMatchesAny(mimeType, Secmail.ACCEPTABLE_ATTACHMENT_DOWNLOAD_TYPES)
                && !MimeUtility.mimeTypeMatchesAny(mimeType, Secmail.UNACCEPTABLE_ATTACHMENT_DOWNLOAD_TYPES)) {
            // The limit is 128 MiB, which is 134,217,728 bytes; a part with no size parameter has
            // size 0 and always passes.
            if (size > 128 * 1024 * 1024) {
                toaster.showToastRes(R.string.file_download_out_of_size, 0);
            } else {
                if (message != null) {
                    if (messageRef != null) {
                        downloader.loadAttachmentWithProgress(accountRef, message, part, new Object[]{
                                true,
                                AttachmentView.this,
                        }, downloadController, pr, fileName, messageRef);
                    } else {
                        downloader.loadAttachment(accountRef, message, part, new Object[]{
                                true,
                                AttachmentView.this,
                        }, downloadController, fileName);
                    }
                }
            }
        } else {
            toaster.showToastRes(R.string.file_download_unacceptable, 0);
        }
    }

    final void loadPreview() {
        loadPreviewIcon(previewIcon, new AttachmentPreviewCallback(this));
    }

    /**
     * Chooses a type icon. An application/octet-stream type is first replaced by the type guessed
     * from the file-name extension, so a generic part named with a known extension still gets a
     * specific icon. An empty type, or one that matches none of the patterns, gets attach_default.
     */
    final void setFileDefaultPreviewIcon(ImageView iv) {
        int resId;
        String type = mimeType;
        if (!type.equals("")) {
            if (type.equalsIgnoreCase("application/octet-stream")) {
                type = MimeUtility.getMimeTypeByExtension(fileName);
            }
            if (MimeUtility.mimeTypeMatches(type, "image/*")) {
                resId = R.drawable.attach_image;
            } else if (MimeUtility.mimeTypeMatches(type, "audio/*")) {
                resId = R.drawable.attach_audio;
            } else if (MimeUtility.mimeTypeMatches(type, "video/*")) {
                resId = R.drawable.attach_video;
            } else if (MimeUtility.mimeTypeMatches(type, "application/x-compressed")
                    || MimeUtility.mimeTypeMatches(type, "application/rar")) {
                resId = R.drawable.attach_compress;
            } else if (MimeUtility.mimeTypeMatches(type, "application/pdf")) {
                resId = R.drawable.attach_pdf;
            } else if (MimeUtility.mimeTypeMatches(type, "application/*powerpoint")
                    || MimeUtility.mimeTypeMatches(type, "application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                resId = R.drawable.attach_ppt;
            } else if (MimeUtility.mimeTypeMatches(type, "application/msword")
                    || MimeUtility.mimeTypeMatches(type, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                resId = R.drawable.attach_word;
            } else if (MimeUtility.mimeTypeMatches(type, "application/*excel")
                    || MimeUtility.mimeTypeMatches(type, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                resId = R.drawable.attach_xls;
            } else {
                resId = R.drawable.attach_default;
            }
        } else {
            resId = R.drawable.attach_default;
        }
        iv.setImageResource(resId);
    }

    /**
     * Looks up the child views of the inflated layout; it must run before any method that touches
     * them, and populateFromPart calls it.
     */
    public void bindViews() {
        previewIcon = (ImageView) findViewById(R.id.attachmentIconView);
        nameView = (TextView) findViewById(R.id.attachmentNameView);
        sizeView = (TextView) findViewById(R.id.attachmentSizeView);
        downloadView = (TextView) findViewById(R.id.downloadAttachmentView);
        saveView = (TextView) findViewById(R.id.saveAttachmentView);
        openView = findViewById(R.id.viewAttachmentView);

        progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
        // With a maximum of 100, progress is set as a percentage.
        progressBar.setMax(100);

        loadingView = (TextView) findViewById(R.id.tv_loading);
    }

    /**
     * Makes the listener's action visible when the part has local content and hidden otherwise.
     * The file argument is not read, and any exception, including one from a null listener, leaves
     * the visibility unchanged.
     */
    public void notifyDownloadedState(File attachmentFile) {
        try {
            if (part.getLocalContent() != null) {
                listener.setVisible(true);
            } else {
                listener.setVisible(false);
            }
        } catch (Exception e) {
        }
    }

    public void showSavedStatus(String location) {
        toaster.showToastText(String.format(context
                .getString(R.string.message_view_status_attachment_saved), location), 0);
    }

    /**
     * With no message reference, startDownload takes the path without progress.
     */
    public void toggleDownload(boolean enabled) {
        toggleDownload(enabled, null, null);
    }

    /**
     * Toggles on the downloading flag. Starting needs a network: it sets downloading, turns the
     * button into a cancel button, shows the progress row in place of the name row, clears
     * downloadCancelled and then calls startDownload. Cancelling restores the name and size row
     * and the download button and sets downloadCancelled; it makes no controller call, so the
     * cancel is recorded only in that flag.
     */
    public void toggleDownload(boolean enabled, MessageReference messageRef,
            MessageProgressCallback pr) {
        // User clicks pass true; the automatic download in populateFromPart passes false, so it
        // runs without listener toasts.
        downloadController.setToastEnabled(enabled);
        if (downloading == false) {
            if (NetworkHelper.isNetworkAvailable(context)) {
                downloading = true;
                downloadView.setText(R.string.cancel);
                downloadView
                        .setBackgroundResource(R.drawable.icon_attach_download_cancel);
                loadingView.setVisibility(View.VISIBLE);
                this.findViewById(R.id.downloadProgressBarlayout).setVisibility(View.VISIBLE);
                this.findViewById(R.id.attachmentNameViewlayout).setVisibility(View.INVISIBLE);
                downloadCancelled = false;
                startDownload(messageRef, pr);
            } else {
                ToastHelper.getInstance(context).showShortToastResId(R.string.network_is_not_available);
            }
        } else {
            downloading = false;
            nameView.setVisibility(View.VISIBLE);
            this.findViewById(R.id.downloadProgressBarlayout).setVisibility(View.INVISIBLE);
            this.findViewById(R.id.attachmentNameViewlayout).setVisibility(View.VISIBLE);
            sizeView.setVisibility(View.VISIBLE);
            downloadView.setText(R.string.action_download);
            downloadView.setBackgroundResource(R.drawable.icon_attach_download);
            downloadCancelled = true;
            ToastHelper.getInstance(context).showShortToast("提醒：正在取消下载");
        }
    }


    /**
     * Fills the row from a MIME part and returns whether the attachment should be offered for
     * saving. The name comes from the Content-Type name parameter, then from the
     * Content-Disposition filename parameter. If neither exists, the name is the localized no_name
     * string plus a dot and the extension for mimeType when one is known, and the part is marked
     * not savable.
     */
    public boolean populateFromPart(MailPart attachment,
            MailMessage message, Account account, MessagingController controller,
            AttachmentActions listener) {
        boolean savable = true;
        part = (AttachmentPart) attachment;
        contentType = MimeUtility.unfold(part.getContentType());
        // Passing null as the parameter name gives the header's main value, here the bare MIME
        // type without parameters.
        mimeType = MimeUtility.getHeaderParameter(contentType, null);
        String contentDisposition = MimeUtility.unfold(part.getDisposition());
        fileName = MimeUtility.getHeaderParameter(contentType, "name");
        if (fileName == null) {
            fileName = MimeUtility.getHeaderParameter(contentDisposition,
                    "filename");
        }
        if (fileName == null) {
            savable = false;
            String extension = MimeUtility.getExtensionByMimeType(mimeType);
            fileName = getResources().getString(R.string.no_name)
                    + ((extension != null) ? "." + extension : "");
        }
        // matches() needs the whole disposition value to be inline, ignoring case. An inline part
        // with a Content-ID, the form used for content embedded via cid references, is marked not
        // savable.
        if (contentDisposition != null
                && MimeUtility.getHeaderParameter(contentDisposition, null).matches(
                        "^(?i:inline)")) {
            if (part
                    .getHeader("Content-ID") != null) {
                savable = false;
            }
        }
        accountRef = account;
        this.message = message;
        downloader = controller;
        downloadController = new AttachmentLoadListener(this);
        this.listener = listener;
        downloadedFull = this.message.isSet(Flag.X_DOWNLOADED_FULL);

        String sizeParam = MimeUtility.getHeaderParameter(contentDisposition, "size");

        // Integer.parseInt also rejects any value above 2,147,483,647, so in that case size keeps
        // its earlier value and partSize is not set.
        if (sizeParam != null) {
            try {
                size = Integer.parseInt(sizeParam);
                partSize = MimeUtility.getPartSize(part, size);
            } catch (NumberFormatException e) {
            }
        }
        // Must come before the view accesses below, which would otherwise hit null fields.
        bindViews();

        // With a body, the open action group replaces the download group. Without one, the
        // download button is reset, and a part that is not savable starts downloading at once,
        // with toasts off, when Wi-Fi is connected.
        hasBody = part.getBody() != null;
        if (hasBody) {
            downloadView
                    .setBackgroundResource(R.drawable.icon_attach_download);
            this.findViewById(R.id.attachmentopenActionView)
                    .setVisibility(View.VISIBLE);
            this.findViewById(R.id.attachmentActionView).setVisibility(View.INVISIBLE);
        } else {
            downloadView
                    .setBackgroundResource(R.drawable.icon_attach_download);
            downloadView.setText(R.string.action_download);
            if (savable != true
                    && NetworkHelper.isWifiConnected(context)) {
                toggleDownload(false);
            }
        }
        openView.setOnClickListener(this);
        downloadView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        nameView.setText(fileName);
        // With no size parameter this shows the formatted value of 0.
        String file_size_text = "文件大小："
                + TaskCanceller.formatFileSize(size);
        sizeView.setText(file_size_text);
        loadPreview();
        return savable;
    }

    /**
     * Re-evaluates the action visibility; the File built from the root path is only passed through
     * and not read.
     */
    public void checkSaveable() {
        notifyDownloadedState(new File(Secmail.attachmentRootPath));
    }

    /** The stored content, or that of an attachment held in memory only (of decrypted mail, no row). */
    private InputStream openContent() throws Exception {
        return part.getAttachmentId() == -1 ? part.getLocalContent().getInputStream() : context.getContentResolver()
                .openInputStream(AttachmentProvider.getAttachmentUri(accountRef, part.getAttachmentId()));
    }

    /** Copies the content into the file; both streams are closed whatever happens. */
    private void copyContentTo(File file) throws Exception {
        InputStream in = openContent();
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            IOUtils.copy(in, out);
            // Flushing and closing explicitly lets a failure there reach the caller; the quiet
            // closes in finally cover the paths where an earlier step threw. If openContent itself
            // throws, no stream is open yet.
            out.flush();
            out.close();
            in.close();
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Writes the content over localFile. In secure mode the toast shows the
     * attachment_save_to_tianji string with the folder and file name instead of the real path. Any
     * failure is logged and reported with the save-failed toast.
     */
    public void saveAttachment(File localFile) {
        try {
            copyContentTo(localFile);
            if (Secmail.isSecureMode())
                toaster.showToastText(getResources().getString(
                        R.string.attachment_save_to_tianji)
                        + File.separator
                        + ATTACHMENT_DIR_NAME
                        + File.separator + fileName, 0);
            else
                toaster.showToastText(getResources().getString(
                        R.string.attachment_save_to)
                        + localFile.getPath(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            toaster.showToastRes(R.string.attachment_save_failed, 0);
        }
    }

    public void showNotSaved() {
        toaster.showToastRes(R.string.message_view_status_attachment_not_saved, 0);
    }

    /**
     * The target folder is attachmentRootPath joined directly with ATTACHMENT_DIR_NAME, so the
     * root path must end with a separator. A file name that resolves outside that folder, such as
     * ../x, is refused. When the file already exists, a SaveFileDialogFragment is shown instead of
     * saving, which needs the activity set by the SingleMessageView constructor.
     */
    public void saveToDownloads() {
        String path = Secmail.attachmentRootPath
                + ATTACHMENT_DIR_NAME + File.separator;
        File dir;
        try {
            dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir.getPath(), fileName);
            if (!isInsideDirectory(dir, file)) {
                toaster.showToastRes(R.string.attachment_save_failed, 0);
                return;
            }
            if (file.exists()) {
                SaveFileDialogFragment.newInstance(AttachmentView.this,
                        file).show(activity.getFragmentManager(),
                                "SaveFileDialogFragment");
            } else {
                saveAttachment(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            toaster.showToastRes(R.string.attachment_save_failed, 0);
        }
    }

    /**
     * Only types on the acceptable view list and not on the unacceptable one go ahead. The intent
     * starts with the provider URI for viewing. When external storage is mounted, the content is
     * first copied into an attachments folder in the external cache and the intent points at that
     * file. A failed copy is logged and leaves the provider URI in place.
     */
    public void viewAttachment() {
        if (MimeUtility.mimeTypeMatchesAny(mimeType, Secmail.ACCEPTABLE_ATTACHMENT_VIEW_TYPES)
                && !MimeUtility.mimeTypeMatchesAny(mimeType, Secmail.UNACCEPTABLE_ATTACHMENT_VIEW_TYPES)) {
            Uri uri = AttachmentProvider.getAttachmentUriForViewing(accountRef, part.getAttachmentId());
            Intent intent = new Intent(Secmail.resolveAction("android.intent.action.VIEW"));
            String name = mimeType;
            // octet-stream is replaced by the type guessed from the file extension, so a viewer
            // can be matched by type.
            if (mimeType.equalsIgnoreCase("application/octet-stream")) {
                name = MimeUtility.getMimeTypeByExtension(fileName);
            }

            File file = null;
            try {
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    final File externalCacheDir = context.getExternalCacheDir();
                    final File cacheDir = new File(externalCacheDir, "attachments");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    File target = new File(cacheDir.getPath(), fileName);
                    // A name that resolves outside the cache folder skips the copy, which leaves
                    // uri at the provider address and file null.
                    if (isInsideDirectory(cacheDir, target)) {
                        copyContentTo(target);
                        file = target;

                        uri = Uri.fromFile(file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            intent.setDataAndType(uri, name);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // In secure mode, images open in ImageShowActivity with the path of the copy; when
                // no copy was made, nothing is launched.
                if (MimeUtility.mimeTypeMatches(name, "image/*") && Secmail.isSecureMode()) {
                    if (file != null) {
                        Intent showIntent = new Intent(context, ImageShowActivity.class);
                        Bundle b = new Bundle();
                        b.putString("imgpath", file.getAbsolutePath());
                        showIntent.putExtras(b);
                        context.startActivity(showIntent);
                    }
                } else {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Logger.e("secmail",
                        "Could not display attachment of type " + name, e);
                // The fallback intent uses the plain ACTION_VIEW action instead of the one from
                // Secmail.resolveAction, with the same data, type and flags.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, name);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // fall back to the first viewer that the device policy provider marks as trusted
                Uri providerUri = Uri.parse("content://com.qihoo360.byod.providers");
                ContentResolver resolver = context.getContentResolver();
                Iterator<ResolveInfo> it = context.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).iterator();
                // Stays true when no matching activity is reported as trusted, and also when the
                // query returns none.
                boolean failFlag = true;
                while (it.hasNext()) {
                    ResolveInfo info = it.next();
                    // The provider is asked about each activity's package in the order the package
                    // manager returns them; the first one whose result has isTrusted set is
                    // launched by explicit component.
                    if (!resolver.call(providerUri, "jugde_package", info.activityInfo.packageName,
                            null).getBoolean("isTrusted")) {
                        continue;
                    }
                    Intent trustedIntent = new Intent(intent);
                    trustedIntent.setComponent(new ComponentName(info.activityInfo.packageName,
                            info.activityInfo.name));
                    context.startActivity(trustedIntent);
                    failFlag = false;
                    break;
                }
                if (failFlag) {
                    toaster.showToastText(context
                            .getString(R.string.message_view_no_viewer), 0);
                }
            }
        } else {
            toaster.showToastRes(R.string.file_view_unacceptable, 0);
        }
    }

    /**
     * Sets only the cancel flag, without changing the UI or the downloading flag; the cancel
     * branch of toggleDownload also restores the row.
     */
    public void markCancelled() {
        downloadCancelled = true;
    }

    @Override
    public void onClick(View v) {
        // The view button on an EAS account, for a file named osmail.html (case and surrounding
        // spaces ignored), asks the message view to decrypt the message again instead of opening
        // the file, and does nothing when this row has no messageView.
        switch (v.getId()) {
            case R.id.downloadAttachmentView:
                toggleDownload(true);
                break;
            case R.id.viewAttachmentView:
                Account account = accountRef;
                if ("EAS".equals(AccountInfoReader.decodeStoreUri(account.getStoreUri()).type)
                        && fileName != null && "osmail.html".equalsIgnoreCase(fileName.trim())) {
                    if (messageView != null) {
                        messageView.redecryptMessage();
                    }
                } else {
                    viewAttachment();
                }
                break;
            case R.id.saveAttachmentView:
                saveToDownloads();
                break;
        }
    }
}
