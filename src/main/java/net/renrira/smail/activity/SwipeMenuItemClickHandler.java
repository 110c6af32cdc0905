/*
 * Handles taps on swipe menu items for a message list row. Menu index 0 removes the row from the
 * list view, wraps the selected message in a one-element list and deletes it through the activity.
 * It then closes the activity when the adapter reports exactly one item; other indices are
 * ignored.
 */
package net.renrira.smail.activity;

import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.swipemenulistview.SwipeMenu;
import net.renrira.smail.swipemenulistview.SwipeMenuItemClickListener;

class SwipeMenuItemClickHandler implements SwipeMenuItemClickListener {

    final EmailSubjectActivity activity;

    SwipeMenuItemClickHandler(EmailSubjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMenuItemClick(int position, SwipeMenu menu, int index) {
        switch (index) {
            case 0:
                activity.messageListView.removeItem(position);
                MailMessage messageToDelete = activity.select(position);
                List<MailMessage> messagesToDelete = new ArrayList<MailMessage>(1);
                messagesToDelete.add(messageToDelete);
                activity.deleteMessages(messagesToDelete);
                if (activity.messageAdapter.getCount() == 1) {
                    activity.finish();
                }
                break;
        }
    }
}
