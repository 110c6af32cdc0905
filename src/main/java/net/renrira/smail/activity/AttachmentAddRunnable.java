/*
 * Defers one addAttachment call on the compose screen for the stored uri and string, passing null
 * as the second argument and a new AttachmentCallback built with false.
 */
package net.renrira.smail.activity;

import android.net.Uri;

class AttachmentAddRunnable implements Runnable {
    final MessageCompose compose;
    final Uri uri;
    final String subject;

    AttachmentAddRunnable(MessageCompose messagecompose, Uri uri1, String s) {
        compose = messagecompose;
        uri = uri1;
        subject = s;
    }

    public void run() {
        compose.addAttachment(uri, null, subject, new AttachmentCallback(compose, false));
    }
}
