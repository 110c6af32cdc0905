/*
 * Copies an attachment's content URI into a new file in the app cache directory on a loader
 * thread. It records the outcome on the same Attachment object: the file path with state COMPLETE
 * on success, or a null filename with state CANCELLED on an I/O error. onStartLoading decides
 * between handing back a finished result and starting a copy.
 */
package net.renrira.smail.activity.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.renrira.smail.Secmail;
import net.renrira.smail.activity.misc.Attachment;
import net.renrira.smail.activity.misc.AttachmentState;
import net.renrira.smail.helper.Logger;

import org.apache.commons.io.IOUtils;

/**
 * 从输入流读取附件并写入缓存目录
 */
public class AttachmentLoader extends AsyncTaskLoader<Attachment> {

    private static final String TEMP_FILE_PREFIX = "attachment";
    private final Attachment attachment;

    public AttachmentLoader(Context context, Attachment attachment) {
        super(context);
        this.attachment = attachment;
    }

    public Attachment copyToCache() {
        Context context = getContext();

        try {
            // An empty suffix gives the temp file no extension; deleteOnExit removes it only when
            // the VM exits.
            File file = File.createTempFile(TEMP_FILE_PREFIX, "", context.getCacheDir());
            file.deleteOnExit();
            if (Secmail.DEBUG) {
                Logger.debug("secmail", "Saving attachment to " + file.getAbsolutePath());
            }
            InputStream in = context.getContentResolver().openInputStream(attachment.uri);
            // Each stream is closed in its own finally block, output before input, so both close
            // even if the copy throws.
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            attachment.filename = file.getAbsolutePath();
            attachment.state = AttachmentState.COMPLETE;
            return attachment;
        } catch (IOException e) {
            e.printStackTrace();
            attachment.filename = null;
            attachment.state = AttachmentState.CANCELLED;
            return attachment;
        }
    }

    @Override
    public Attachment loadInBackground() {
        return copyToCache();
    }

    @Override
    protected void onStartLoading() {
        // A completed copy is delivered at once, without copying again.
        if (attachment.state == AttachmentState.COMPLETE) {
            deliverResult(attachment);
        }

        // A copy starts for METADATA attachments or after a content change; the URI_ONLY and
        // CANCELLED states wait for a content change.
        if (takeContentChanged() || attachment.state == AttachmentState.METADATA) {
            forceLoad();
        }
    }
}
