/*
 * Fills each swipe menu with one delete item: a red background, an 80 dp wide slot converted to
 * pixels for the screen density, and a white delete icon, all built from the activity's base
 * context.
 */
package net.renrira.smail.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import net.renrira.smail.R;
import net.renrira.smail.helper.DisplayUtils;
import net.renrira.smail.swipemenulistview.SwipeMenu;
import net.renrira.smail.swipemenulistview.SwipeMenuCreator;
import net.renrira.smail.swipemenulistview.SwipeMenuItem;

class DeleteMenuCreator implements SwipeMenuCreator {

    final EmailSubjectActivity activity;

    DeleteMenuCreator(EmailSubjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void create(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(activity.getBaseContext());
        deleteItem.setBackground(new ColorDrawable(Color.rgb(255, 58, 49)));
        // The width setter takes pixels, so the dp value is converted first.
        deleteItem.setWidth(DisplayUtils.dpToPx(activity.getBaseContext(), 80.0F));
        deleteItem.setIcon(R.drawable.ic_delete_white_36dp);
        menu.addMenuItem(deleteItem);
    }
}
