package net.renrira.smail.fragment;

import android.database.Cursor;
import android.view.View;

import net.renrira.smail.R;

/**
 * Offers "star" or "unstar" and "read" or "unread" for the selected messages (all messages when
 * none is selected): star when one of them is unstarred, read when one is unread. The item taken
 * (0 star line, 1 read line) and the dialog id go through the activity to onMenuAction.
 */
class MarkButtonListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    MarkButtonListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        boolean hasUnflagged = false;
        boolean hasUnread = false;
        for (int i = 0, count = fragment.adapter.getCount(); i < count; i++) {
            Cursor cursor = (Cursor) fragment.adapter.getItem(i);
            if (fragment.selectedIds.size() != 0 && !fragment.selectedIds.contains(cursor.getLong(fragment.idColumn))) {
                continue;
            }
            hasUnflagged |= cursor.getInt(ConversationListFragment.COLUMN_FLAGGED) != 1;
            hasUnread |= cursor.getInt(ConversationListFragment.COLUMN_READ) != 1;
        }
        // The dialog id says what the two lines offer, as onMenuAction reads it: 11 star and read,
        // 12 unstar and read, 13 star and unread, 14 unstar and unread.
        int dialogId;
        int options;
        if (hasUnflagged) {
            dialogId = hasUnread ? 11 : 13;
            options = hasUnread ? R.array.mark_options_star_read : R.array.mark_options_star_unread;
        } else {
            dialogId = hasUnread ? 12 : 14;
            options = hasUnread ? R.array.mark_options_unstar_read : R.array.mark_options_unstar_unread;
        }
        CustomListDialog.newInstance(fragment.getActivity(), dialogId, R.string.action_mark,
                fragment.getResources().getStringArray(options)).show(fragment.getFragmentManager(), "dialog_mark");
    }
}
