package net.renrira.smail.mail.store;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.mail.mime.MimeMessage;

/**
 * A message on the server. Changing its flags or deleting it goes to the server; its content
 * comes in with {@link RemoteFolder#fetch}.
 */
public class RemoteMessage extends MimeMessage {

    RemoteMessage(String uid, RemoteFolder folder) {
        this.uid = uid;
        this.folder = folder;
    }

    void setFlagInternal(Flag flag, boolean set) throws MessagingException {
        super.setFlag(flag, set);
    }

    void setSizeInternal(long size) {
        this.size = size;
    }

    /** Replaces header and body with those read from the stream. */
    void parseInternal(InputStream in) throws IOException, MessagingException {
        MimeMessage parsed = new MimeMessage(in);
        for (String name : new ArrayList<String>(getHeaderNames())) {
            removeHeader(name);
        }
        for (byte[] line : parsed.getResponses()) {
            addResponse(line);
        }
        body = parsed.getBody();
        if (body instanceof Multipart) {
            ((Multipart) body).setMessage(this);
        }
    }

    @Override
    public void setFlag(Flag flag, boolean set) throws MessagingException {
        super.setFlag(flag, set);
        folder.setFlags(new MailMessage[] { this }, new Flag[] { flag }, set);
    }

    @Override
    public void delete(String trashFolderName) throws MessagingException {
        folder.delete(new MailMessage[] { this }, trashFolderName);
    }
}
