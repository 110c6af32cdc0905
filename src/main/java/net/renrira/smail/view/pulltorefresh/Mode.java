package net.renrira.smail.view.pulltorefresh;

/**
 * Which pull a PullToRefreshBase answers: down from the start of the list, up from its end, or
 * none.
 */
public enum Mode {
    PULL_FROM_START,
    PULL_FROM_END,
    DISABLED
}
