package net.renrira.smail.view;

/**
 * Told the section letter a finger moves onto on a SideBar.
 */
public interface OnSectionChangedListener {
    void onLetterChanged(String letter);
}
