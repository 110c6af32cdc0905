/*
 * Holds an ordered list of body parts together with a parent message, a preamble and a content
 * type. Every add or remove also sets or clears the part's back-reference through setConnection,
 * keeping it in step with list membership. setFirstPartText edits the first part in place when its
 * body is text.
 */
package net.renrira.smail.mail;

import java.util.ArrayList;

public abstract class Multipart implements MessagePart {

    protected MailPart message;
    protected ArrayList<AbstractResponseSink> bodyParts = new ArrayList<AbstractResponseSink>();
    protected String preamble;
    public String contentType;

    public AbstractResponseSink getBodyPart(int index) {
        return bodyParts.get(index);
    }

    @Override
    public void setEncoding(String encoding) throws MessagingException {
        // Only 7bit or 8bit pass, in any letter case; e.g. "8BIT" is accepted, while "base64" or
        // null throws.
        if (!"7bit".equalsIgnoreCase(encoding) && !"8bit".equalsIgnoreCase(encoding)) {
            throw new MessagingException("Incompatible content-transfer-encoding applied to a CompositeBody");
        }
    }

    public void setMessage(MailPart message) {
        this.message = message;
    }

    public void addBodyPart(AbstractResponseSink bodyPart) {
        this.bodyParts.add(bodyPart);

        bodyPart.setConnection(this);
    }

    public void addBodyPartAt(AbstractResponseSink bodyPart, int index) {
        this.bodyParts.add(index, bodyPart);

        bodyPart.setConnection(this);
    }

    public String getPreamble() {
        return preamble;
    }

    /**
     * The part is detached before removal; an out-of-range index throws IndexOutOfBoundsException
     * before anything changes.
     */
    public void removeBodyPartAt(int index) {
        this.bodyParts.get(index).setConnection(null);

        this.bodyParts.remove(index);
    }


    public void setContentType(String s) {
        contentType = s;
    }

    /**
     * The connection is cleared even when the part is not in the list; the return value tells
     * whether it was removed.
     */
    public boolean removeBodyPart(AbstractResponseSink part) {
        part.setConnection(null);
        return bodyParts.remove(part);
    }

    /**
     * Does nothing when there are no parts or the first body is not TextContent; otherwise
     * MimeUtil.updatePart runs before the text is set.
     */
    public void setFirstPartText(String content) {
        if (!bodyParts.isEmpty()) {
            AbstractResponseSink bodyPart = bodyParts.get(0);
            DataSource body = bodyPart.getBody();

            if (body instanceof net.renrira.smail.mail.mime.TextContent) {
                net.renrira.smail.mail.mime.MimeUtil.updatePart(content, bodyPart);
                ((net.renrira.smail.mail.mime.TextContent) body).setText(content);
            }
        }
    }

    public int getBodyPartCount() {
        return bodyParts.size();
    }

    public MailPart getMessage() {
        return message;
    }

    public String getContentType() {
        return contentType;
    }
}
