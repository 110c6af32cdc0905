/*
 * Fills a swipe menu with two items of one width, each given a solid background colour and an
 * icon, in the order that fixes their indexes.
 */
package net.renrira.smail.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import net.renrira.smail.R;
import net.renrira.smail.helper.DisplayUtils;
import net.renrira.smail.swipemenulistview.SwipeMenu;
import net.renrira.smail.swipemenulistview.SwipeMenuCreator;
import net.renrira.smail.swipemenulistview.SwipeMenuItem;

/**
 * The swipe menu of a message row: star (index 0) and delete (index 1).
 */
class ConversationMenuCreator implements SwipeMenuCreator {
    final ConversationListFragment fragment;

    ConversationMenuCreator(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void create(SwipeMenu menu) {
        // 80 dp turned into pixels through DisplayUtils.dpToPx, shared by both items so they take
        // equal room.
        int width = DisplayUtils.dpToPx(fragment.appContext, 80.0F);
        SwipeMenuItem starItem = new SwipeMenuItem(fragment.appContext);
        starItem.setBackground(new ColorDrawable(Color.rgb(255, 170, 0)));
        starItem.setWidth(width);
        starItem.setIcon(R.drawable.newui_ic_action_addstar);
        // Added first, so star is index 0 and the delete item added next is index 1; swapping the
        // two addMenuItem calls swaps those indexes.
        menu.addMenuItem(starItem);
        SwipeMenuItem deleteItem = new SwipeMenuItem(fragment.appContext);
        deleteItem.setBackground(new ColorDrawable(Color.rgb(255, 58, 49)));
        deleteItem.setWidth(width);
        deleteItem.setIcon(R.drawable.ic_delete_white_36dp);
        menu.addMenuItem(deleteItem);
    }
}
