/*
 * Shows a subject thread's current message as one expanded SingleMessageView, and tracks which
 * message uid is selected and open. On the first bind of row 0, that row's uid becomes the
 * selection unless setSelectedUids was called before. SingleMessageView reports opening and
 * closing through the MessageViewCallback methods, which keep selectedUid and selectedView in step
 * and tell the activity to refresh its star icon. Loaded messages can be kept in a uid-keyed map
 * of weak references, which can be read out and handed to another adapter.
 */
package net.renrira.smail.accountlist;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.renrira.smail.Account;
import net.renrira.smail.R;
import net.renrira.smail.activity.MessageListBySubject;
import net.renrira.smail.fragment.ViewEmailAddressDialogFragment;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.photo.ContactAvatarCache;
import net.renrira.smail.view.EmailAddressClickListener;
import net.renrira.smail.view.MessageViewCallback;
import net.renrira.smail.view.SingleMessageView;

/**
 * Shows a subject thread as a single expanded message view. getCount() is at most 1, so only the
 * first cursor row is ever bound.
 */
public class SubjectMessageCursorAdapter
        extends CursorAdapter
        implements MessageViewCallback, EmailAddressClickListener {


    /**
     * Set to false by the first bind of row 0, or by setSelectedUids, so the automatic selection
     * of the first row happens at most once.
     */
    private boolean initialLoad = true;
    private int selectedPosition;
    private String selectedUid = null;
    private SingleMessageView selectedView = null;


    private MessageListBySubject listActivity;

    private Context context;
    private Account account;
    private LayoutInflater inflater;
    private ContactAvatarCache contactCache;
    /**
     * Uids reported as opened and not yet closed.
     */
    private Set<String> openedUids;
    private String subject;
    /**
     * Weak references let the garbage collector reclaim cached messages, so a present key can
     * still yield null.
     */
    private HashMap<String, WeakReference<MailMessage>> messageCache;

    public SubjectMessageCursorAdapter(Context context, MessageListBySubject listActivity, Cursor c, Account account, String subject) {
        super(context, c, 0);

        this.listActivity = listActivity;
        this.subject = subject;
        this.account = account;
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contactCache = new ContactAvatarCache(this.context);
        openedUids = new HashSet<String>();
        messageCache = new HashMap<String, WeakReference<MailMessage>>();
    }

    public SingleMessageView getSelectedView() {
        return selectedView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setSubject(String subject) {
        this.subject = subject;
        notifyDataSetChanged();
    }


    @Override
    public void onMessageOpened(String uid, SingleMessageView v) {
        openedUids.add(uid);
        if (selectedUid != null&&!selectedUid.equalsIgnoreCase(uid)&&selectedView!=null)
            selectedView.applyDisplayMode(false);
        selectedUid = uid;
        selectedView = v;
        listActivity.updateStarIcon(selectedView);
    }

    public void setMessageCache(HashMap<String, WeakReference<MailMessage>> cache) {
        if (cache != null) this.messageCache = cache;
    }

    public void setSelectedUids(List<String> uids) {
        Logger.info("TAGD", "uids :" + uids);
        // Only the first uid in the list is used. Clearing initialLoad keeps the next bind from
        // replacing this choice with row 0.
        if (uids != null) selectedUid = uids.get(0);
        initialLoad = false;
    }


    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public void onEmailAddressClicked(EmailAddress email) {
        ViewEmailAddressDialogFragment.newInstance(context, account, email).show(listActivity.getFragmentManager(), "ViewEmailAddressDialogFragment");

    }

    /**
     * Removes any entry for the uid and then stores a new weak reference to the message.
     */
    public void cacheMessage(MailMessage message) {
        if (message != null) {
            uncacheMessage(message);
            messageCache.put(message.getUid(), new WeakReference<MailMessage>(message));
        }
    }

    /**
     * Returns null both when the uid was never cached and when its message has been collected.
     */
    public MailMessage getCachedMessage(String uid) {
        return messageCache.containsKey(uid) ? messageCache.get(uid).get() : null;
    }


    public void clearCache() {
        messageCache.clear();
    }

    public void uncacheMessage(MailMessage message) {
        if (messageCache.containsKey(message.getUid())) {
            messageCache.remove(message.getUid());
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {


        // check to see if this view is the view that's supposed to be open

        SingleMessageView mv = (SingleMessageView) view;

        // Column 1 of the cursor is the message uid.
        String uid = cursor.getString(1);
        if (initialLoad && cursor.getPosition() == 0) {

            selectedUid = uid;
            initialLoad = false;
        }
        if (selectedUid != null && selectedUid.equalsIgnoreCase(uid))
            mv.setMessageFromCursor(cursor, cursor.getPosition(), SubjectMessageCursorAdapter.this, contactCache, true, subject);
        else{
            mv.setMessageFromCursor(cursor, cursor.getPosition(), SubjectMessageCursorAdapter.this, contactCache, true, subject);
        }
        // The bound view is always put into expanded display mode, and the adapter's current
        // subject is then applied to it.
        mv.applyDisplayMode(true);
        mv.setSubject(subject);

    }


    public HashMap<String, WeakReference<MailMessage>> getMessageCache() {
        return messageCache;
    }

    @Override
    public void onMessageClosed(String uid) {
        // Closing the selected message clears the selection. Closing any other message only
        // removes its uid from the opened set.
        openedUids.remove(uid);
        if (selectedUid != null && selectedUid.equalsIgnoreCase(uid)) {
            selectedUid = null;
            selectedView = null;
        }


    }

    /**
     * Returns null, not an empty list, when nothing is selected; otherwise a new one-element list.
     */
    public ArrayList<String> getSelectedUids() {
        if (selectedUid == null) return null;
        else {
            ArrayList<String> uids = new ArrayList<String>();
            uids.add(selectedUid);
            return uids;
        }
    }


    /**
     * Caps the count at one, so only the cursor's first row is ever shown.
     */
    @Override
    public int getCount() {
        return Math.min(super.getCount(), 1);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        SingleMessageView mv = new SingleMessageView(this.context, this, listActivity);
        LayoutInflater inflater = this.inflater;
        // The layout is inflated into the SingleMessageView itself as its root. initViews has to
        // come after this, because it looks up the inflated children.
        inflater.inflate(R.layout.secmail_message_list_item, mv, true);

        mv.initViews();
        return mv;
    }

}
