package net.renrira.smail.mail.store;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.mail.mime.MimeMessage;

import org.apache.commons.io.IOUtils;

/**
 * A message of a LocalFolder. Its envelope, headers and flags are loaded with it; its body only
 * by LocalFolder.fetch with FetchItem.BODY. Flags set on a stored message are saved at once.
 */
public class LocalMessage extends MimeMessage {
    String preview;
    int attachmentCount;
    String htmlContent;

    public LocalMessage(String uid, Conversation folder) {
        this.uid = uid;
        this.folder = folder;
    }

    /** Takes the stored state: row id, flags (names joined with ','), arrival, preview, HTML. */
    void load(long id, String flagNames, long internalDate, String preview, int attachmentCount,
            String htmlContent) {
        this.id = id;
        if (flagNames != null) {
            for (String flagName : flagNames.split(",")) {
                if (flagName.length() > 0) {
                    flags.add(Flag.valueOf(flagName));
                }
            }
        }
        this.internalDate = new Date(internalDate);
        this.preview = preview;
        this.attachmentCount = attachmentCount;
        this.htmlContent = htmlContent;
    }

    void setStoredId(long id) {
        this.id = id;
    }

    @Override
    public String getPreview() {
        return preview;
    }

    @Override
    public boolean hasAttachments() {
        return attachmentCount > 0;
    }

    /**
     * The body as HTML for the message view: the HTML part, or the text part made into HTML; for
     * mail stored without text (encrypted) it comes from the loaded, decrypted body.
     */
    public String getDisplayHtml() {
        return htmlContent == null && body != null ? getHtml() : htmlContent;
    }

    @Override
    public void setFlag(Flag flag, boolean set) throws MessagingException {
        super.setFlag(flag, set);
        if (id != -1 && folder instanceof LocalFolder) {
            ((LocalFolder) folder).saveFlags(this);
        }
    }

    /** Marks the message deleted in its folder and drops its stored content. */
    @Override
    public void delete(String trashFolderName) throws MessagingException {
        setFlag(Flag.DELETED, true);
        if (id != -1 && folder instanceof LocalFolder) {
            ((LocalFolder) folder).destroyContent(this);
        }
    }

    /**
     * The attachments of a body made in memory (decrypted, or the content a signature covers)
     * become AttachmentParts that keep their content, without a stored row.
     */
    public void keepAttachments() throws MessagingException {
        if (body instanceof Multipart) {
            LocalFolder.replaceAttachments((Multipart) body, null);
        }
    }

    /**
     * The detached signature of a multipart/signed message (its second part, decoded), or null
     * when the message has no such part or its body is not loaded.
     */
    public byte[] getSignatureBytes() {
        DataSource body = getBody();
        if (!(body instanceof Multipart) || ((Multipart) body).getBodyPartCount() < 2) {
            return null;
        }
        MailPart signature = ((Multipart) body).getBodyPart(1);
        if (signature.getBody() == null) {
            return null;
        }
        try {
            InputStream in = signature.getBody().getInputStream();
            try {
                return IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
        } catch (IOException | MessagingException e) {
            return null;
        }
    }

    /**
     * The decoded content of a single-part message, e.g. the CMS data of an
     * application/pkcs7-mime message; null when the body is not loaded or is multipart.
     */
    public InputStream openContentStream() {
        DataSource body = getBody();
        if (body == null || body instanceof Multipart) {
            return null;
        }
        try {
            return body.getInputStream();
        } catch (MessagingException e) {
            return null;
        }
    }
}
