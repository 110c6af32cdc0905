/*
 * Exposes the attachments in each account's local store to other apps through content URIs built
 * by the static helpers. getType and query read the attachments row (mime type, name, size)
 * directly by id. openFile finds the owning message through the attachments, messages and folders
 * tables, fetches its body and walks its parts to the matching attachment. It then copies the
 * decoded content, or a scaled PNG, into a temporary cache file and returns that file's
 * descriptor. Every write is rejected.
 */
package net.renrira.smail.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.mail.store.AttachmentPart;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;
import net.renrira.smail.mail.store.LocalStore;

import org.apache.commons.io.IOUtils;

/**
 * Serves the attachments of the accounts' local stores, by the id of their row in the
 * attachments table:
 * <ul>
 * <li>&lt;uuid&gt;/&lt;id&gt;/RAW: the decoded content;</li>
 * <li>&lt;uuid&gt;/&lt;id&gt;/VIEW: the same for viewer apps, which also query its name and size;</li>
 * <li>&lt;uuid&gt;/&lt;id&gt;/THUMBNAIL/&lt;width&gt;/&lt;height&gt;: a PNG preview of an image.</li>
 * </ul>
 * The content is taken from the stored message; an attachment not downloaded yet is not found.
 */
public class AttachmentProvider extends ContentProvider {
    public static final String AUTHORITY = "net.renrira.smail.attachmentprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String FORMAT_RAW = "RAW";
    private static final String FORMAT_VIEW = "VIEW";
    private static final String FORMAT_THUMBNAIL = "THUMBNAIL";

    public static Uri getAttachmentUri(Account account, long id) {
        return attachmentUri(account, id).appendPath(FORMAT_RAW).build();
    }

    public static Uri getAttachmentUriForViewing(Account account, long id) {
        return attachmentUri(account, id).appendPath(FORMAT_VIEW).build();
    }

    /**
     * Width and height become segments 3 and 4; openFile divides the image size by them and scales
     * the preview to exactly them, so both must be positive.
     */
    public static Uri getAttachmentThumbnailUri(Account account, long id, int width, int height) {
        return attachmentUri(account, id).appendPath(FORMAT_THUMBNAIL).appendPath(Integer.toString(width))
                .appendPath(Integer.toString(height)).build();
    }

    /**
     * Shared prefix of all three URI kinds: the account uuid, then the decimal row id.
     */
    private static Uri.Builder attachmentUri(Account account, long id) {
        return CONTENT_URI.buildUpon().appendPath(account.getUuid()).appendPath(Long.toString(id));
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the account and its store are resolved on each request.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // A thumbnail is always served as PNG, so its type is known without reading the row.
        if (segments.size() > 2 && FORMAT_THUMBNAIL.equals(segments.get(2))) {
            return "image/png";
        }
        // Otherwise this is the stored mime type, or null when the account or the row is missing.
        String[] row = attachmentRow(uri);
        return row == null ? null : row[0];
    }

    /** The attachment's name and size (OpenableColumns). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection means the two OpenableColumns that viewers ask for.
        if (projection == null) {
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        String[] row = attachmentRow(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        // When there is no row, the result is an empty cursor, not null.
        if (row != null) {
            // Requested columns other than name and size stay null; for example, the projection
            // {_data, _size} gives the row {null, 1234}.
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    values[i] = row[1];
                } else if (OpenableColumns.SIZE.equals(projection[i])) {
                    // The size was read as text, so it is parsed back to a Long; a null size stays
                    // null.
                    values[i] = row[2] == null ? null : Long.valueOf(row[2]);
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Writes the content (or the preview) to a file in the cache and hands that out; the file is
     * removed at once, the descriptor stays readable.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The uuid, the id and the format are all needed before anything is looked up.
        if (segments.size() < 3) {
            throw new FileNotFoundException("Unknown URI " + uri);
        }
        Account account = AccountManager.getInstance(getContext()).getAccount(segments.get(0));
        if (account == null) {
            throw new FileNotFoundException("Unknown account " + segments.get(0));
        }
        File file = null;
        try {
            // A non-numeric id throws NumberFormatException, which the catch below turns into
            // FileNotFoundException.
            DataSource content = findContent(account, Long.parseLong(segments.get(1)));
            if (content == null) {
                // This is itself an IOException, so the catch below rewraps it as "Cannot read
                // attachment", with this one as its cause.
                throw new FileNotFoundException("Attachment " + uri + " is not downloaded");
            }
            File dir = new File(getContext().getCacheDir(), "attachments");
            // The result of mkdirs is ignored; if the directory is still missing, createTempFile
            // fails with an IOException.
            dir.mkdirs();
            file = File.createTempFile("attachment", null, dir);
            InputStream in = content.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                // Any format other than THUMBNAIL, and a THUMBNAIL URI without exactly a width and
                // a height, falls through to a plain copy of the content.
                if (FORMAT_THUMBNAIL.equals(segments.get(2)) && segments.size() == 5) {
                    int width = Integer.parseInt(segments.get(3));
                    int height = Integer.parseInt(segments.get(4));
                    // the image is decoded scaled down towards the thumbnail's size, as the viewer does
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, but it consumes the stream, so a
                    // fresh stream is opened for the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    in = content.getInputStream();
                    options.inJustDecodeBounds = false;
                    // The sample size is the smaller of the two ratios, and at least 1. For
                    // example, a 4000x3000 image with a 200x200 thumbnail gives min(20, 15) = 15.
                    // If the bounds could not be read, the sizes are -1, the ratios 0, and the
                    // sample size 1.
                    options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
                    Bitmap image = BitmapFactory.decodeStream(in, null, options);
                    // Null means the data could not be decoded as an image.
                    if (image == null) {
                        throw new FileNotFoundException("Attachment " + uri + " is not an image");
                    }
                    // The preview is scaled to exactly the requested size, without keeping the
                    // aspect ratio, and PNG ignores the quality argument.
                    Bitmap.createScaledBitmap(image, width, height, true).compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    IOUtils.copy(in, out);
                }
            } finally {
                // The stream closed here is the one reopened for the second decode, if there was
                // one.
                out.close();
                in.close();
            }
            // The requested mode is ignored; the descriptor is always read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (MessagingException | IOException | NumberFormatException e) {
            FileNotFoundException notFound = new FileNotFoundException("Cannot read attachment " + uri);
            notFound.initCause(e);
            throw notFound;
        } finally {
            // This runs on success and on failure alike. file is still null when createTempFile
            // was never reached or failed.
            if (file != null) {
                file.delete();
            }
        }
    }

    /** The attachment's mime type, name and size, or null when there is no such attachment. */
    private String[] attachmentRow(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Fewer than two segments or an unknown uuid give null, which getType and query turn into
        // a null type and an empty cursor.
        Account account = segments.size() < 2 ? null
                : AccountManager.getInstance(getContext()).getAccount(segments.get(0));
        if (account == null) {
            return null;
        }
        try {
            Cursor cursor = account.getLocalStore().getDatabase().rawQuery(
                    "SELECT mime_type, name, size FROM attachments WHERE id = ?", new String[] { segments.get(1) });
            try {
                // Only the first matching row is read.
                return cursor.moveToFirst()
                        ? new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) } : null;
            } finally {
                cursor.close();
            }
        } catch (MessagingException e) {
            // An unavailable store is treated the same as a missing attachment.
            return null;
        }
    }

    /** The content of the attachment in the stored message it belongs to; null when not there. */
    private static DataSource findContent(Account account, long id) throws MessagingException {
        LocalStore store = account.getLocalStore();
        // Maps the attachment to its message uid and folder name, so that the message can be
        // loaded through the store.
        Cursor cursor = store.getDatabase().rawQuery("SELECT m.uid, f.name FROM attachments a"
                + " JOIN messages m ON m.id = a.message_id JOIN folders f ON f.id = m.folder_id WHERE a.id = ?",
                new String[] { Long.toString(id) });
        String uid;
        String folderName;
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            uid = cursor.getString(0);
            folderName = cursor.getString(1);
        } finally {
            cursor.close();
        }
        LocalFolder folder = store.getFolder(folderName);
        LocalMessage message = folder.getMessage(uid);
        // The row may name a message the folder cannot return; that counts as not there.
        if (message == null) {
            return null;
        }
        // The body must be fetched so that the part tree, with its attachment parts, is filled in
        // before it is searched.
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.BODY);
        folder.fetch(new MailMessage[] { message }, fp, null);
        AttachmentPart part = findPart(message, id);
        // A null result makes openFile report the attachment as not downloaded.
        return part == null ? null : part.getLocalContent();
    }

    /**
     * Searches depth first in part order and returns the first attachment part carrying the id. A
     * part whose body is a multipart is only searched inside and never matched itself.
     */
    private static AttachmentPart findPart(MailPart part, long id) {
        if (part.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getBody();
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                AttachmentPart found = findPart(multipart.getBodyPart(i), id);
                if (found != null) {
                    return found;
                }
            }
        } else if (part instanceof AttachmentPart && ((AttachmentPart) part).getAttachmentId() == id) {
            return (AttachmentPart) part;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Attachments are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Attachments are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Attachments are read only");
    }
}
