/*
 * Binds each cursor row of the conversation list to an item view, reading columns through the
 * fragment's fixed column indexes. Whether a row is selected comes from the fragment's
 * selectedIds, keyed by the value in its idColumn. Edit mode decides whether the check box shows.
 * The adapter starts with a null cursor and inflates rows with the fragment's inflater.
 */
package net.renrira.smail.fragment;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.R;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.EmailAddress;

/**
 * The rows of the message list: sender, date, subject, preview, unread and star marks, attachment
 * clip, thread size; a check box and the selection colour in edit mode.
 */
public class QihooMessageListAdapter extends CursorAdapter {
    final ConversationListFragment fragment;

    QihooMessageListAdapter(ConversationListFragment fragment) {
        // A null cursor and flags of 0, so there is no auto-requery and no content observer.
        super(fragment.getActivity(), null, 0);
        this.fragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the returned view itself.
        return fragment.inflater.inflate(R.layout.newui_conversation_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row's account, found by its UUID, lets the sender line switch to the recipients for
        // mail the account sent itself.
        Account account = fragment.accountStore.getAccount(cursor.getString(ConversationListFragment.COLUMN_ACCOUNT_UUID));
        boolean selected = fragment.selectedIds.contains(cursor.getLong(fragment.idColumn));
        // Only a stored 1 counts as set. Any other value shows the row as unread or unstarred.
        boolean read = cursor.getInt(ConversationListFragment.COLUMN_READ) == 1;
        boolean flagged = cursor.getInt(ConversationListFragment.COLUMN_FLAGGED) == 1;

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_mail_list);
        checkBox.setVisibility(fragment.isEditMode() ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selected);
        // The background is set on every bind, in both branches, because a recycled view keeps
        // whatever the previous row left on it.
        if (selected) {
            view.setBackgroundResource(R.color.newui_conversation_list_selected_item_background_color);
        } else {
            view.setBackgroundResource(R.drawable.bg_message_list_item);
        }
        view.findViewById(R.id.bg_unread_left).setVisibility(read ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.star_left).setVisibility(flagged ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.paperclip).setVisibility(
                cursor.getInt(ConversationListFragment.COLUMN_ATTACHMENT_COUNT) > 0 ? View.VISIBLE : View.GONE);

        // Both address lists are parsed because getSenderDisplayName needs the recipients when the
        // sender is one of the account's identities.
        EmailAddress[] from = EmailAddress.parse(cursor.getString(ConversationListFragment.COLUMN_SENDER_LIST));
        EmailAddress[] to = EmailAddress.parse(cursor.getString(ConversationListFragment.COLUMN_TO_LIST));
        ((TextView) view.findViewById(R.id.from)).setText(fragment.configHelper.getSenderDisplayName(account, from, to));
        ((TextView) view.findViewById(R.id.date)).setText(
                DateUtils.getRelativeTimeSpanString(context, cursor.getLong(ConversationListFragment.COLUMN_DATE)));
        // An empty subject shows the general no-subject text in its place.
        String subject = cursor.getString(ConversationListFragment.COLUMN_SUBJECT);
        ((TextView) view.findViewById(R.id.subject)).setText(
                StringUtils.isEmpty(subject) ? context.getString(R.string.general_no_subject) : subject);

        TextView threadCount = (TextView) view.findViewById(R.id.thread_count);
        // Outside thread mode the count is forced to 0 and so hidden. A thread of one message
        // (count 1) is hidden too, so only counts of 2 or more show.
        int count = fragment.threadMode ? cursor.getInt(ConversationListFragment.COLUMN_THREAD_COUNT) : 0;
        threadCount.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        threadCount.setText(String.valueOf(count));

        // encrypted mail has no readable preview
        boolean encrypted = cursor.getString(ConversationListFragment.COLUMN_FLAGS).contains("X_SMIME_ENCRYPTED");
        view.findViewById(R.id.txv_encrypt).setVisibility(encrypted ? View.VISIBLE : View.GONE);
        // Both branches set the text, so a recycled row never keeps the previous row's preview.
        TextView preview = (TextView) view.findViewById(R.id.preview);
        if (encrypted) {
            preview.setText(R.string.maillist_encrypted);
        } else {
            preview.setText(cursor.getString(ConversationListFragment.COLUMN_PREVIEW));
        }
    }
}
