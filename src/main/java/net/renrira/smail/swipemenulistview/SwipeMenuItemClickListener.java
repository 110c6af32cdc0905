package net.renrira.smail.swipemenulistview;

/**
 * Told which button (index) of which row (adapter position) was pressed.
 */
public interface SwipeMenuItemClickListener {
    void onMenuItemClick(int position, SwipeMenu menu, int index);
}
