/*
 * Turns a tap on a swiped row's menu button into an action on the fragment. The button index picks
 * between toggling the star and deleting, and the list position names the message.
 */
package net.renrira.smail.fragment;

import net.renrira.smail.swipemenulistview.SwipeMenu;
import net.renrira.smail.swipemenulistview.SwipeMenuItemClickListener;

/**
 * Runs the swipe menu's buttons (see ConversationMenuCreator) on the row's message.
 */
class MenuItemClickListener implements SwipeMenuItemClickListener {
    final ConversationListFragment fragment;

    MenuItemClickListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Index 0 and 1 follow the button order of the menu. Any other index matches no case and
        // does nothing.
        switch (index) {
            case 0:
                fragment.toggleFlagged(position);
                break;
            case 1:
                fragment.deleteMessageAt(position);
                break;
        }
    }
}
