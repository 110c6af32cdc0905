package net.renrira.smail.view;

/**
 * Told the new and the old scroll position of a scrolled view.
 */
public interface ScrollChangeListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
