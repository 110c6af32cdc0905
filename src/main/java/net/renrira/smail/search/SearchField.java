package net.renrira.smail.search;

/**
 * The message and folder attributes a search condition can test. SearchBuilder maps each one to
 * its column in the local store.
 */
public enum SearchField {
    UID,
    SUBJECT,
    SENDER,
    MESSAGE_CONTENTS,
    READ,
    FLAGGED,
    THREAD_ID,
    FOLDER,
    INTEGRATE
}
