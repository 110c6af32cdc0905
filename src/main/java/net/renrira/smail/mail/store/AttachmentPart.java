package net.renrira.smail.mail.store;

import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.mime.MimeBodyPart;

/**
 * An attachment of a message from the local store, known by its row in the attachments table.
 * Its Content-Disposition carries the attachment's size as the "size" parameter.
 */
public class AttachmentPart extends MimeBodyPart {
    private final long attachmentId;

    public AttachmentPart(DataSource body, long attachmentId) throws MessagingException {
        super(body);
        this.attachmentId = attachmentId;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    /** The attachment's content when it is stored locally, null while it is not downloaded. */
    public DataSource getLocalContent() {
        return getBody();
    }
}
