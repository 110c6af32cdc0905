package net.renrira.smail.mail.mime;

/**
 * A body holding text that can be replaced.
 */
public interface TextContent {
    public void setText(String text);
}
