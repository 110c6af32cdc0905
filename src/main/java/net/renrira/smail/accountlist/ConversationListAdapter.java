/*
 * Renders message rows from a cursor as list items with unread, star, attachment, encryption and
 * selection state, and keeps a multi-selection keyed by message id. newView inflates each row and
 * stores a ViewHolder in its tag, and bindView reads that holder back to fill the views. The
 * selection calls change the selected-id list and then call notifyDataSetChanged, which redraws
 * the rows. When the data set becomes empty, the hosting EmailSubjectActivity is finished, so the
 * context passed in must be that activity.
 */
package net.renrira.smail.accountlist;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.ConversationItem;
import net.renrira.smail.R;
import net.renrira.smail.activity.EmailSubjectActivity;
import net.renrira.smail.helper.AddressFormatter;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.EmailAddress;

public class ConversationListAdapter
        extends CursorAdapter
{

    /**
     * Fixed column positions in the cursor's projection; the cursor passed in must return its
     * columns in this order, because the rows are read by index and not by name.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_UID = 1;
    private static final int COLUMN_DATE_SENT = 2;
    private static final int COLUMN_SUBJECT = 3;
    private static final int COLUMN_DATE = 4;
    private static final int COLUMN_FROM = 5;
    private static final int COLUMN_TO = 6;

    private static final int COLUMN_READ = 8;
    private static final int COLUMN_STARRED = 9;

    private static final int COLUMN_ATTACHMENT_COUNT = 12;
    private static final int COLUMN_FLAGS = 13;
    private static final int COLUMN_PREVIEW = 14;
    private static final int COLUMN_HEADERS = 17;
    private static final int COLUMN_ACCOUNT = 16;
    /**
     * The S/MIME marker is looked for in the text of column 17, the same index as COLUMN_HEADERS.
     */
    private static final int COLUMN_MIME_HEADERS = 17;
    private static final int COLUMN_EXTRA = 18;

    /**
     * When true, rows show a checkbox and the alternate placement of the unread, star and
     * attachment marks; turning it off also empties selectedIds.
     */
    private boolean selectionEnabled = false;


    private Context context;
    private Account account;

    private AddressFormatter addressFormatter;


    /**
     * Ids are read from the "_id" column, so a selection follows a message and not a row position.
     * A linear list, so contains and remove cost O(n) for each row bound.
     */
    private List<Long> selectedIds = new ArrayList<Long>();

    /**
     * Compared only against the adapter's account, not against each row, so it shows or hides the
     * sending label on every row at once.
     */
    private ConversationItem currentUser;

    public ConversationListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.context = context;
        addressFormatter = AddressFormatter.getInstance(this.context);
    }

    /**
     * Looks up the account by the UUID stored in each row, so a single list can show messages from
     * several accounts.
     */
    private Account accountFromCursor(Cursor cursor) {
        String accountUuid = cursor.getString(COLUMN_ACCOUNT);
        AccountManager amanager = AccountManager.getInstance(context);
        return amanager.getAccount(accountUuid);
    }


    /**
     * Flips one row's membership in the selection, then redraws. Does nothing if the adapter has
     * no item at that position.
     */
    public void toggleSelection(int position) {
        Cursor c = (Cursor) getItem(position);
        if (c == null)
            return;

        long messageId = c.getLong(c.getColumnIndex("_id"));

        if (selectedIds.contains(messageId)) {
            // Boxing the id explicitly calls remove(Object), so the id is removed by value and is
            // not taken as a list index.
            selectedIds.remove(Long.valueOf(messageId));
        } else {
            selectedIds.add(messageId);
        }
        notifyDataSetChanged();
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setCurrentUser(ConversationItem item) {
        this.currentUser = item;
    }

    /**
     * Leaving selection mode drops every selected id, so entering it again starts with nothing
     * checked.
     */
    public void setSelectionMode(boolean value) {
        selectionEnabled = value;
        if (!value) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionEnabled;
    }

    /**
     * Adds the id of each row up to getCount(), skipping ids already present so nothing is listed
     * twice. It stops early, and does not redraw, if any position has no item.
     */
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            Cursor c = (Cursor) getItem(i);
            if (c == null) {
                return;
            }
            long messageId = c.getLong(c.getColumnIndex("_id"));
            if (!selectedIds.contains(messageId)) {
                selectedIds.add(messageId);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Reports false when the adapter has no item at the position.
     */
    public boolean isSelected(int position) {
        Cursor c = (Cursor) getItem(position);
        if (c == null)
            return false;

        long messageId = c.getLong(c.getColumnIndex("_id"));

        return selectedIds.contains(messageId);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder was attached to the view by newView, and bindView relies on it being there.
        ViewHolder holder = (ViewHolder) view.getTag();
        // Treats a row as selected when its id is in selectedIds.
        long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        boolean selected = selectedIds.contains(messageId);

        boolean read = (cursor.getInt(COLUMN_READ) == 1);
        boolean starred = (cursor.getInt(COLUMN_STARRED) == 1);
        boolean hasAttachments = cursor.getInt(COLUMN_ATTACHMENT_COUNT) > 0;

        // In selection mode, unread rows get the full background and starred rows get the
        // right-hand star, leaving room for the checkbox. Outside it, the left-hand strip and left
        // star are used instead.
        if (selectionEnabled) {// 可以选择,复选框可见, 未读背景可见 未读左侧背景不可见  收藏图标可见 收藏左侧图标不可见

            holder.checkBox.setVisibility(View.VISIBLE);//可以选择,复选框可见

            //未读背景,看是否已读
            if (!read) {//未读
                holder.unreadBackground.setVisibility(View.VISIBLE);
                holder.unreadLeftBackground.setVisibility(View.GONE);
            } else {//已读
                holder.unreadBackground.setVisibility(View.GONE);
                holder.unreadLeftBackground.setVisibility(View.GONE);
            }
            //收藏
            if (starred) {//看是否已收藏,右侧显示收藏图标,左侧图标不显示
                holder.star.setVisibility(View.VISIBLE);//右
                holder.starLeft.setVisibility(View.GONE);//左
            } else {//未收藏
                holder.star.setVisibility(View.GONE);//右
                holder.starLeft.setVisibility(View.GONE);//左
            }
            //选择
            if (selected) {//选中
                // In selection mode a checked row gets the highlight colour and an unchecked row
                // the normal item drawable; outside selection mode the normal drawable is always
                // set.
                view.setBackgroundResource(R.color.newui_conversation_list_selected_item_background_color);
                holder.checkBox.setChecked(true);
            } else {//未选中
                view.setBackgroundResource(R.drawable.bg_message_list_item);
                holder.checkBox.setChecked(false);
            }

        } else {//不可以选择,复选框不可见 未读背景不可见 未读左侧背景可见 收藏图标不可见 收藏左侧图标可见

            // INVISIBLE rather than GONE keeps the checkbox's space in the layout, so the row
            // contents do not shift when selection mode is toggled.
            holder.checkBox.setVisibility(View.INVISIBLE);//不可以选择,复选框不可见

            //未读背景,看是否已读
            if (!read) {//未读
                holder.unreadBackground.setVisibility(View.GONE);
                holder.unreadLeftBackground.setVisibility(View.VISIBLE);
            } else {//已读
                holder.unreadBackground.setVisibility(View.GONE);
                holder.unreadLeftBackground.setVisibility(View.GONE);
            }

            //收藏
            if (starred) {//看是否已收藏,右侧显示隐藏收藏图标,左侧收藏图标显示
                holder.star.setVisibility(View.GONE);
                holder.starLeft.setVisibility(View.VISIBLE);
            } else {//未收藏
                holder.star.setVisibility(View.GONE);//右
                holder.starLeft.setVisibility(View.GONE);//左
            }
            // 背景
            view.setBackgroundResource(R.drawable.bg_message_list_item);
        }

        Account _curAccount = accountFromCursor(cursor);

        String fromList = cursor.getString(COLUMN_FROM);
        String toList = cursor.getString(COLUMN_TO);

        EmailAddress[] fAddrs = EmailAddress.parse(fromList);
        EmailAddress[] rAddrs = EmailAddress.parse(toList);

        // The formatter receives both the sender and recipient lists together with the row's own
        // account, so the name it picks can depend on which account the message belongs to.
        CharSequence displayName = addressFormatter.getSenderDisplayName(_curAccount, fAddrs, rAddrs);

        // Uses the time in COLUMN_DATE. Only when that gives empty text does it fall back to
        // COLUMN_DATE_SENT.
        CharSequence timeText = DateUtils.getRelativeTimeSpanString(context, cursor.getLong(COLUMN_DATE));// 收件箱处理收发件人时间的方法
        if (timeText == null || timeText.length() == 0) {
            timeText = DateUtils.getRelativeTimeSpanString(context, cursor.getLong(COLUMN_DATE_SENT));
        }

        String subjectText = cursor.getString(COLUMN_SUBJECT);
        if (StringUtils.isEmpty(subjectText)) {
            // Rows with a null or empty subject show the generic no-subject string.
            subjectText = this.context.getString(R.string.general_no_subject);
        }


        // Stores the cursor row this view currently shows; recycled views overwrite it on each
        // bind.
        holder.position = cursor.getPosition();

        holder.subject.setText(subjectText);
        holder.from.setText(displayName);
        holder.date.setText(timeText);

        holder.threadCount.setVisibility(View.GONE);


        // With attachments, normal mode shows paperclip and selection mode shows paperclipHidden.
        // Without attachments, both are hidden.
        if (hasAttachments) {//有附件

            //是否是编辑模式
            if (!isSelectionMode()) {//非编辑模式
                holder.paperclip.setVisibility(View.VISIBLE);
                holder.paperclipHidden.setVisibility(View.GONE);
            } else {//编辑模式
                holder.paperclip.setVisibility(View.GONE);
                holder.paperclipHidden.setVisibility(View.VISIBLE);
            }


        } else {//无附件
            holder.paperclip.setVisibility(View.GONE);
            holder.paperclipHidden.setVisibility(View.GONE);
        }


        String preview = cursor.getString(COLUMN_PREVIEW);
        holder.preview.setText(preview);

        // Relies on setAccount having been called before binding, since the account's UUID is read
        // here.
        if (currentUser != null && currentUser.accountUuid.equals(account.getUuid())) {
            holder.stateSending.setVisibility(View.VISIBLE);
        } else {
            holder.stateSending.setVisibility(View.GONE);
        }
        // S/MIME 加密邮件:显示加密标记并替换预览
        String headersString = cursor.getString(COLUMN_MIME_HEADERS);
        // Encrypted rows show the encryption label and have their preview text replaced. When such
        // a row has attachments and its preview contains the fixed marker phrase, the
        // download-all-content string is shown; otherwise the generic encrypted-message string is
        // shown.
        if (headersString.contains("X_SMIME_ENCRYPTED")) {
            holder.encryptText.setVisibility(View.VISIBLE);
            if (hasAttachments && preview != null && preview.contains("来自网易邮箱的超大附件")) {
                holder.preview.setText(this.context.getString(R.string.ibc_download_all_content));
            } else {
                holder.preview.setText(R.string.maillist_encrypted);
            }
        } else {
            holder.encryptText.setVisibility(View.GONE);
        }

    }


    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * True when the number of stored ids equals the row count; with an empty cursor and no
     * selection this is also true.
     */
    public boolean isAllSelected() {
        return selectedIds.size() == getCount();
    }

    @Override
    public View newView(Context mContext, Cursor cursor, ViewGroup parent) {
        View view = View.inflate(parent.getContext(), R.layout.newui_conversation_list_item, null);
        ViewHolder holder = new ViewHolder(this);
        holder.checkBox = (CheckBox) view.findViewById(R.id.cb_mail_list);
        holder.subject = (TextView) view.findViewById(R.id.subject);
        holder.from = (TextView) view.findViewById(R.id.from);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.threadCount = (TextView) view.findViewById(R.id.thread_count);
        holder.paperclip = (View) view.findViewById(R.id.paperclip);
        holder.paperclipHidden = (View) view.findViewById(R.id.paperclip_h);
        holder.star = (ImageView) view.findViewById(R.id.star);
        holder.starLeft = (ImageView) view.findViewById(R.id.star_left);
        holder.encryptText = (TextView) view.findViewById(R.id.txv_encrypt);

        holder.unreadBackground = view.findViewById(R.id.bg_unread);
        holder.unreadLeftBackground = view.findViewById(R.id.bg_unread_left);
        holder.preview = (TextView) view.findViewById(R.id.preview);
        holder.stateSending = (TextView) view.findViewById(R.id.stateSending);
        View view1 = view.findViewById(R.id.first_arrow);
        // The arrow is hidden once here, at inflation. bindView never touches it, so recycled
        // views keep it hidden.
        view1.setVisibility(View.GONE);

        view.setTag(holder);

        return view;
    }


    /**
     * After every data change, including selection changes, an empty adapter finishes the hosting
     * activity. This closes the screen once its last message has gone from the cursor.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (getCount() == 0) {
            EmailSubjectActivity activity = ((EmailSubjectActivity) this.context);
            activity.finish();
        }
    }

}
