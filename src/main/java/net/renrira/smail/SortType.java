package net.renrira.smail;

/**
 * Orders of the message list.
 */
public enum SortType {
    SORT_DATE,
    SORT_ARRIVAL,
    SORT_SUBJECT,
    SORT_SENDER,
    SORT_UNREAD,
    SORT_FLAGGED,
    SORT_ATTACHMENT
}
