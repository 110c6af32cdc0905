package net.renrira.smail.imap.search;

/**
 * A message an IMAP search matched, known by its UID.
 */
class ImapMessage {
    final String uid;

    ImapMessage(String uid) {
        this.uid = uid;
    }
}
