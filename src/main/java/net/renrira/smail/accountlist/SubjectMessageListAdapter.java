/*
 * Shows one MailMessage object, with no cursor behind it, as a single expanded SingleMessageView,
 * keeping the same selection and weak-reference cache handling as the cursor-backed subject
 * adapter. getView builds a view only when none is recycled, then binds the stored message at
 * position 0 on each call. SingleMessageView calls back into onMessageOpened and onMessageClosed,
 * which track the selected uid and view and ask the activity to refresh its star icon. The message
 * cache map can be handed in or read out so other adapters can share it.
 */
package net.renrira.smail.accountlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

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

public class SubjectMessageListAdapter
        extends BaseAdapter
        implements MessageViewCallback, EmailAddressClickListener {


    /**
     * No code here reads this flag; setSelectedUids sets it to false.
     */
    private boolean initialLoad = true;
    private String selectedUid = null;
    private SingleMessageView selectedView = null;

    /**
     * The single message that every position shows.
     */
    private MailMessage message;

    private MessageListBySubject listActivity;

    private Context context;
    private Account account;
    private LayoutInflater inflater;
    private ContactAvatarCache contactCache;
    private Set<String> openedUids;
    private String subject;
    private HashMap<String, WeakReference<MailMessage>> messageCache;

    public SubjectMessageListAdapter(Context context, MessageListBySubject listActivity, MailMessage message, Account account, String subject) {


        this.message = message;
        this.listActivity = listActivity;
        this.subject = subject;
        this.account = account;
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contactCache = new ContactAvatarCache(this.context);
        openedUids = new HashSet<String>();
        messageCache = new HashMap<String, WeakReference<MailMessage>>();
    }

    /**
     * Returns null both when the uid was never cached and when the weakly held message has been
     * collected.
     */
    public MailMessage getCachedMessage(String uid) {
        return messageCache.containsKey(uid) ? messageCache.get(uid).get() : null;
    }

    public SingleMessageView getSelectedView() {
        return selectedView;
    }

    /**
     * A different uid (compared ignoring case) collapses the previously selected view before the
     * new view is recorded and the activity's star icon is updated.
     */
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
        // Only the first element is used as the selection.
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
     * Replaces any entry for the same uid with a new weak reference, so each uid maps to at most
     * one message.
     */
    public void cacheMessage(MailMessage message) {
        if (message != null) {
            uncacheMessage(message);
            messageCache.put(message.getUid(), new WeakReference<MailMessage>(message));
        }
    }


    public void clearCache() {
        messageCache.clear();
    }

    public void uncacheMessage(MailMessage message) {
        if (messageCache.containsKey(message.getUid())) {
            messageCache.remove(message.getUid());
        }
    }

    public HashMap<String, WeakReference<MailMessage>> getMessageCache() {
        return messageCache;
    }

    /**
     * Clears the selection only if the closed uid is the selected one; the opened set loses the
     * uid in every case.
     */
    @Override
    public void onMessageClosed(String uid) {
        openedUids.remove(uid);
        if (selectedUid != null && selectedUid.equalsIgnoreCase(uid)) {
            selectedUid = null;
            selectedView = null;
        }


    }

    /**
     * Returns null, not an empty list, when no uid is selected.
     */
    public ArrayList<String> getSelectedUids() {
        if (selectedUid == null) return null;
        else {
            ArrayList<String> uids = new ArrayList<String>();
            uids.add(selectedUid);
            return uids;
        }
    }


    @Override
    public int getCount() {
        // Always one row, whatever the value of the message field.
        return 1;
    }


    @Override
    public Object getItem(int i) {
        return message;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // A recycled view is reused. Otherwise a SingleMessageView is built and the item layout is
        // inflated into it before initViews looks up its children.
        View view = convertView;
        if (view == null) {
            SingleMessageView mv = new SingleMessageView(this.context, this, listActivity);
            LayoutInflater inflater = this.inflater;
            inflater.inflate(R.layout.secmail_message_list_item, mv, true);
            mv.initViews();
            view = mv;
        }

        SingleMessageView mv = (SingleMessageView) view;

        // Binds the stored message at index 0 on every call.
        mv.setMessage(message, 0, SubjectMessageListAdapter.this, contactCache, true, subject);
        return mv;


    }


}
