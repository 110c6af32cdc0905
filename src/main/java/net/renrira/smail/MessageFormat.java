package net.renrira.smail;

/**
 * The format of composed mail. AUTO answers in the format of the message replied to.
 */
public enum MessageFormat {
    TEXT, HTML, AUTO
}
