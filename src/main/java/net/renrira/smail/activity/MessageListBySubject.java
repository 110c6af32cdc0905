/*
 * Activity that displays one stored message by querying the email content provider for the single
 * row matching the current uid and folder name. Each query also switches account to the message's
 * owner, and recipients and subject are then read from that row for the quick-reply bar and the
 * message view. Move, delete, reply options and quick reply act on that message, with list and
 * confirm dialogs reporting back through onItemSelected and onPositive. IBC login, registration,
 * two-factor and certificate work runs in retained fragments found by tag, and their results come
 * back through the listener callbacks, while dialogs requested during a pause are replayed in
 * onResume.
 */
package net.renrira.smail.activity;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.ConversationItem;
import net.renrira.smail.MessageReference;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.SortType;
import net.renrira.smail.accountlist.SubjectMessageListAdapter;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.messaging.MessageCallback;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.crypto.Decryptor;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.fragment.CertificateWosignPasswordDialog;
import net.renrira.smail.fragment.CustomAlertCallback;
import net.renrira.smail.fragment.CustomAlertDialog;
import net.renrira.smail.fragment.CustomConfirmCallback;
import net.renrira.smail.fragment.CustomConfirmDialog;
import net.renrira.smail.fragment.CustomListDialog;
import net.renrira.smail.fragment.IBCRegisterJudgeFragment;
import net.renrira.smail.fragment.IbcCredentialsCallback;
import net.renrira.smail.fragment.IbcInfoCallback;
import net.renrira.smail.fragment.IbcLoginCallback;
import net.renrira.smail.fragment.IbcLoginServerDialogFragment;
import net.renrira.smail.fragment.IbcLoginTaskFragment;
import net.renrira.smail.fragment.IbcRegisterCallback;
import net.renrira.smail.fragment.IbcRegisterTaskFragment;
import net.renrira.smail.fragment.IbcResultListener;
import net.renrira.smail.fragment.ItemSelectCallback;
import net.renrira.smail.fragment.LoginResultListener;
import net.renrira.smail.fragment.NetwokWarningFragment;
import net.renrira.smail.fragment.ProgressDialogFragment;
import net.renrira.smail.fragment.ProgressDialogListener;
import net.renrira.smail.fragment.RecallRemindDialogFragment;
import net.renrira.smail.fragment.RegisterIbcDialogFragment;
import net.renrira.smail.fragment.RegisterIbcDialogListener;
import net.renrira.smail.fragment.RegisterJudgeListener;
import net.renrira.smail.fragment.RegisterRequestIbcDialogFragment;
import net.renrira.smail.fragment.StartTwoFactorDialogFrament;
import net.renrira.smail.fragment.StartTwoFactorTaskFragment;
import net.renrira.smail.fragment.TwoFactorResultListener;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.RecipientType;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.mime.TextBody;
import net.renrira.smail.mail.store.LocalStore;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;
import net.renrira.smail.photo.ContactAvatarCache;
import net.renrira.smail.provider.EmailProvider;
import net.renrira.smail.search.ConditionsTreeNode;
import net.renrira.smail.search.LocalSearch;
import net.renrira.smail.search.SearchField;
import net.renrira.smail.search.SearchSpecification;
import net.renrira.smail.view.MessageViewCallback;
import net.renrira.smail.view.ObservableScrollView;
import net.renrira.smail.view.ScrollViewListener;
import net.renrira.smail.view.SingleMessageView;
import net.renrira.smail.view.ToastHelper;

/**
 * Shows one message at a time from three index-aligned lists, of account UUIDs, folder names and
 * message UIDs. The field position indexes the lists, and previous/next move it by one.
 */
public class MessageListBySubject extends K9Activity
        implements TextWatcher, View.OnClickListener, RegisterJudgeListener, IbcLoginCallback,
		LoginResultListener, IbcResultListener, IbcRegisterCallback, ProgressDialogListener,
		RegisterIbcDialogListener, IbcCredentialsCallback, IbcInfoCallback, TwoFactorResultListener,
		CustomAlertCallback, CustomConfirmCallback, ItemSelectCallback, ScrollViewListener, MessageViewCallback {
	/**
	 * Intent extra keys written by startWithPosition and read back in onCreate; the position
	 * defaults to 0 when its extra is absent.
	 */
	private static final String accountUuidsExtra = "accountuuids";

	private static final String messageUidsExtra = "messageuids";

	private static final String folderNamesExtra = "foldernames";

    private static final String returnTitleExtra = "returnTitle";

	private static final String positionExtra = "position";

	/**
	 * Broadcast action that the receiver registered in onResume listens for; the receiver is
	 * unregistered again in onPause.
	 */
	public static final String cursorUpdateAction = "cursor_update";

    /**
     * Dialog ids. showActionDialog turns each one into the fragment tag "dialog" plus the id, so
     * DIALOG_IBC_LOGIN is shown as "dialog5" and an already visible copy is found again by that
     * tag.
     */
    private static final int DIALOG_IBC_LOGIN = 5;
    private static final int DIALOG_REGISTER_REQUEST = 7;
	private static final int DIALOG_TWO_FACTOR = 8;
	private static final int DIALOG_NETWORK_WARNING = 9;

    /**
     * Item indexes of the reply options list, compared in handleReplyAction with the index the
     * list dialog reports, so they follow the order of entries in the option arrays.
     */
    private static final int OPTION_REPLY = 0;
    private static final int OPTION_REPLY_ALL = 1;
    private static final int OPTION_FORWARD = 2;
    private static final int OPTION_RECALL = 3;

    SingleMessageView messageView;
    private TextView attachmentCountView;
	ObservableScrollView scrollView;
	LinearLayout attachmentOverview;
    private RelativeLayout quickReplyLayout;
    private EditText quickReplyText;
    private ImageButton quickReplySendButton;

	private Button switchStarButton;
	private Button moveButton;
	private Button deleteButton;
	private Button replyButton;
	private Button newMailButton;
    /**
     * Index into the three lists for the message on screen; showMessageAt only assigns values from
     * 0 to size minus 1.
     */
    int position;
    /**
     * Single-row result for the current message; it is closed before being replaced and again in
     * onDestroy.
     */
    Cursor cursor;
    private Menu optionsMenu;
	/**
	 * Set by setCertificateDecryptors; when present, the IBC login dialog is created with them.
	 */
	private List<Decryptor> certificateDecryptors;

	/**
	 * onCreate turns the reference carried here into one-element lists at position 0.
	 * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance in the task.
	 */
	public static Intent createReferenceIntent(Context context, MessageReference reference) {
        Intent i = new Intent(context, MessageListBySubject.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.putExtra(messageReferenceExtra, reference);

        return i;
    }

    private static final String searchObjectExtra = "searchObject";
    private static final String messageReferenceExtra = "message_reference";
    /**
     * Tags under which the retained task fragments are added. onCreate and the start methods look
     * them up again by these strings, so a recreated activity reconnects to a fragment that is
     * still running.
     */
    private static final String taskFragmentTag = "task_fragment";
    private static final String ibcValidateTaskTag = "ibc_validate_task_fragment";


	Account account;

	MessageHandler activityCallbacks = new MessageHandler(this);

    private boolean isPop3 = false;

    /**
     * Added to the controller in onResume and removed in onPause, so it receives events only while
     * the screen is in the foreground.
     */
    private MessageCallback messageListener = new MessageStatusListener(this);

	/**
	 * Saved by requestValidateCode and handed to the validate fragment by startIbcValidateTask.
	 */
	private String validateCode;


	public SingleMessageView getMessageView() {
		return messageView;
	}

	/**
	 * Captured by onLogin and onLoginWithKey only while ibcLoginPending is set, for later use by
	 * startIbcValidateTask.
	 */
	private String password;


	public String getSubject() {
		return subject;
	}

	private String subject;
	private MessageListBySubject$TaskFragment taskFragment;

	private MessageListBySubject$IbcValidateTaskFragment ibcValidateFragment;
	private IbcLoginTaskFragment ibcLoginFragment;
	private IbcRegisterTaskFragment ibcRegisterFragment;
	private IBCRegisterJudgeFragment ibcRegisterJudgeFragment;
	private StartTwoFactorTaskFragment twoFactorFragment;
	/**
	 * Any earlier entry for the same uid is replaced, and null messages are ignored. The map holds
	 * weak references, so a cached message can be garbage collected and then reads back as null.
	 */
	public void addToCache(MailMessage message) {
		if(message == null) return;
        removeFromCache(message);
        messageCache.put(message.getUid(), new WeakReference<MailMessage>(message));
    }

    /**
     * Returns null both for an unknown uid and for a message that has already been collected.
     */
    public MailMessage getCachedMessage(String uid) {
        return messageCache.containsKey(uid) ? messageCache.get(uid).get() : null;
    }

    public void removeFromCache(MailMessage message) {
        if(messageCache.containsKey(message.getUid())) {
            messageCache.remove(message.getUid());
        }
    }

    private HashMap<String, WeakReference<MailMessage>> messageCache;

	private SubjectMessageListAdapter accountHolder;

    /**
     * When true, onCreate reads no lists, queries no cursor and wires no buttons. showMessageView
     * then only initialises the view, and updateTitle sees null lists and clears the title.
     */
    private boolean fromLanxin;

    /**
     * Message picked for a move, held until the folder list dialog reports a choice in
     * onItemSelected.
     */
    private MailMessage pendingMessage;

	private LocalSearch localSearch;

    /**
     * Inputs to buildSortOrder; with these defaults the order clause is "date DESC, id DESC".
     */
    private SortType sortType = SortType.SORT_DATE;

    private boolean sortAscending = false;

    private boolean sortDateAscending = true;

    AccountManager accountManager;

    private ArrayList<String> accountUuids;
    private ArrayList<String> messageUids;
    private ArrayList<String> folderNames;

    private MessagingController messageController;

    private int attachmentCount;

    boolean markRead = false;
    boolean markUnread = false;
	/**
	 * A new receiver is created and registered in each onResume and unregistered in onPause, so
	 * the two calls stay paired.
	 */
	private SubjectRefreshReceiver cursorUpdateReceiver;
	/**
	 * True from onPause to onResume; showActionDialog defers dialogs while it is set.
	 */
	private boolean paused = false;

	/**
	 * Id of a dialog requested while paused, where -1 means none. Only the latest deferred id is
	 * kept.
	 */
	private int pendingDialogId = -1 ;

	private int scrollThreshold = 150;

	private int scrollStep = 100;

	boolean deleting = false;
	/**
	 * Stored by updateAttachmentOverview from the view's report.
	 */
	private int attachmentIndex = -1;

	/**
	 * Built by loadRecipients for each displayed message and used as the To and Cc lists of the
	 * quick reply.
	 */
	private EmailAddress[] toRecipients;
	private EmailAddress[] ccRecipients;

	private String messageSubject;
	private static final String emlFilePathExtra = "eml_file_path";

	/**
	 * Kept by showReplyOptions so that handleReplyAction can act on them once the list dialog
	 * returns an item.
	 */
	MailMessage selectedMessage;
	String replyExtra;


	/**
	 * The three lists must be the same length and index-aligned: a message is its account, its
	 * folder's name and its uid, as uids restart in every folder. The reader opens at position.
	 */
	public static void startWithPosition(Context context,
	                                     String returnTitle,
	                                     ArrayList<String> accountUuids,
	                                     ArrayList<String> folderNames,
	                                     ArrayList<String> messageUids,
	                                     int position) {
		Intent intent = new Intent(context, MessageListBySubject.class);
		intent.putStringArrayListExtra(accountUuidsExtra, accountUuids);
		intent.putStringArrayListExtra(folderNamesExtra, folderNames);
		intent.putStringArrayListExtra(messageUidsExtra, messageUids);
		intent.putExtra(positionExtra, position);
		intent.putExtra(returnTitleExtra, returnTitle);
		context.startActivity(intent);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.secmail_message_list_by_subject);

		// Retained task fragments survive a configuration change, and finding them by tag
		// reattaches this new instance to tasks that are still running.
		FragmentManager fm = getFragmentManager();

		taskFragment = (MessageListBySubject$TaskFragment) fm.findFragmentByTag(taskFragmentTag);
		ibcValidateFragment = (MessageListBySubject$IbcValidateTaskFragment) fm.findFragmentByTag(ibcValidateTaskTag);

        quickReplyLayout = (RelativeLayout) findViewById(R.id.quick_reply_layout);
        quickReplyText = (EditText) findViewById(R.id.quickly_reply_message_text);
        quickReplySendButton = (ImageButton) findViewById(R.id.reply_btn);
		scrollView = (ObservableScrollView) findViewById(R.id.messagesubject_scrollview);
		scrollView.setScrollViewListener(this);
		attachmentOverview = (LinearLayout) findViewById(R.id.ll_attachment_overview);
		attachmentOverview.setOnClickListener(new ScrollToTopClickListener(this));
        messageView = (SingleMessageView) findViewById(R.id.singleMessageView);
		messageView.setMessageListBySubject(this);
		attachmentCountView = (TextView) findViewById(R.id.tv_attachment_count);
        accountManager = AccountManager.getInstance(this);
        messageController = MessagingController.getInstance(getApplication());

        Intent intent = getIntent();
        // An absent extra reads as false, which gives the normal list-driven path.
        fromLanxin = intent.getBooleanExtra("from_lanxin", false);
        if(!fromLanxin) {
            // There are two entry points: the list extras from startWithPosition, or a single
            // MessageReference from createReferenceIntent. With neither extra the lists stay null.
            if (intent.hasExtra(accountUuidsExtra)) {
                accountUuids = intent.getStringArrayListExtra(accountUuidsExtra);
                messageUids = intent.getStringArrayListExtra(messageUidsExtra);
                folderNames = intent.getStringArrayListExtra(folderNamesExtra);
                position = intent.getIntExtra(positionExtra, 0);
            } else if (intent.hasExtra(messageReferenceExtra)) {
                MessageReference messageReference = intent.getParcelableExtra(messageReferenceExtra);
                try {

                    // A lookup that finds nothing, or a message flagged DELETED, finishes the
                    // activity and returns before the rest of onCreate can use the lists.
                    Account account = AccountManager.getInstance(this).getAccount(messageReference.accountUuid);
                    if(account == null) {
                        finish();
                        return;
                    }
                    String folderName = messageReference.folderName;
                    LocalFolder localFolder = account.getLocalStore().getFolder(folderName);
                    if(localFolder == null) {
                        finish();
                        return;
                    }
                    LocalMessage localMessage = localFolder.getMessage(messageReference.uid);
                    if(localMessage == null || localMessage.isSet(Flag.DELETED)) {
                        finish();
                        return;
                    }
                    // A single reference becomes lists of length one, so the rest of the activity
                    // handles both paths alike. With size 1, updateTitle shows no counter and no
                    // previous or next items appear.
                    accountUuids = new ArrayList<String>();
                    messageUids = new ArrayList<String>();
                    folderNames = new ArrayList<String>();
                    accountUuids.add(messageReference.accountUuid);
                    messageUids.add(messageReference.uid);
                    folderNames.add(folderName);
                    position = 0;
                    // Opening a message this way also clears the controller's notifications for
                    // its account.
                    messageController.clearNotifications(this, account);
                } catch(MessagingException messagingException) {
                    messagingException.printStackTrace();
                }
            }
        }

        if(!fromLanxin) {
            quickReplySendButton.setOnClickListener(this);
            // Sending starts disabled; afterTextChanged enables it once the reply field holds
            // text.
            quickReplySendButton.setEnabled(false);
            quickReplyText.addTextChangedListener(this);

            // queryCursor also sets account through setAccount, so it must run before
            // loadRecipients, which calls account.isAnIdentity.
            cursor = queryCursor();
            if (cursor != null && cursor.getCount() > 0) {
                loadRecipients(cursor);
				loadSubjectFromCursor(cursor);
            }

            messageCache = new HashMap<String, WeakReference<MailMessage>>();
            switchStarButton = (Button) findViewById(R.id.button_switch_star);
            moveButton = (Button) findViewById(R.id.button_move);
            // The first setAccount call ran while moveButton was still null, so the POP3
            // visibility is applied here once the button exists.
            if(isPop3) {
                moveButton.setVisibility(View.GONE);
            }
            deleteButton = (Button) findViewById(R.id.button_delete);
            replyButton = (Button) findViewById(R.id.button_reply);
            newMailButton = (Button) findViewById(R.id.button_newmail);

            switchStarButton.setOnClickListener(new FlagClickListener(this));
            moveButton.setOnClickListener(new MessageActionClickListener(this));
			deleteButton.setOnClickListener(new DeleteClickListener(this));
			replyButton.setOnClickListener(new OperationClickListener(this));
			newMailButton.setOnClickListener(new ReplyClickListener(this));
        }
        setupTitle();
        showMessageView();
    }


    private void setupTitle() {
		Intent intent = getIntent();
		String returnTitle = intent.getStringExtra(returnTitleExtra);
		setReturnTitle(returnTitle);
		updateTitle();
	}

	/**
	 * Column 3 is subject in the projection order. This method reads the current row without
	 * moving the cursor, so callers run loadRecipients first, which positions the cursor on the
	 * first row.
	 */
	public void loadSubjectFromCursor(Cursor cursor) {
		if (cursor != null) {
			this.subject = cursor.getString(3);
			if (StringUtils.isEmpty(this.subject)) {
				this.subject = getString(R.string.general_no_subject);
			}
		}
	}

	/**
	 * Columns 5, 6 and 7 are sender_list, to_list and cc_list. The maps are keyed by address and
	 * drop duplicates: an address that is both sender and To recipient appears once in To, while
	 * an address in both To and Cc lands in both arrays.
	 */
	private void loadRecipients(Cursor cursor) {
		HashMap<String, EmailAddress> toMap = new HashMap<String, EmailAddress>();
		HashMap<String, EmailAddress> ccMap = new HashMap<String, EmailAddress>();
		cursor.moveToFirst();
		String senderList = cursor.getString(5);
		String toList = cursor.getString(6);
		String ccList = cursor.getString(7);
		EmailAddress[] senders = EmailAddress.unpack(senderList);
		EmailAddress[] toAddresses = EmailAddress.unpack(toList);
		EmailAddress[] ccAddresses = EmailAddress.unpack(ccList);
		// the reply goes to everyone except the account's own identities
		for (EmailAddress address : senders) {
			if (!account.isAnIdentity(address)) {
				toMap.put(address.getAddress(), address);
			}
		}
		for (EmailAddress address : toAddresses) {
			if (!account.isAnIdentity(address)) {
				toMap.put(address.getAddress(), address);
			}
		}
		for (EmailAddress address : ccAddresses) {
			if (!account.isAnIdentity(address)) {
				ccMap.put(address.getAddress(), address);
			}
		}
		// The arrays follow HashMap iteration order, not the order in the message, so
		// toRecipients[0] is whichever To entry the map yields first.
		toRecipients = new EmailAddress[toMap.size()];
		ccRecipients = new EmailAddress[ccMap.size()];
		toMap.values().toArray(toRecipients);
		ccMap.values().toArray(ccRecipients);
		// The hint names the single recipient when To and Cc together hold exactly one address,
		// using the personal name or, when that is null or empty, the address. Any other total,
		// such as a sender plus one Cc address, gets the fixed reply-all hint.
		if (toRecipients.length > 0) {
			String replyTo = "\u56de\u590d\u7ed9\uff1a"
					+ (Strings.isNullOrEmpty(toRecipients[0].getPersonal()) ? toRecipients[0].getAddress() : toRecipients[0].getPersonal());
			String hint = toRecipients.length + ccRecipients.length != 1 ? "\u5feb\u901f\u56de\u590d\u5168\u90e8:" : replyTo;
			quickReplyText.setHint(hint);
		} else {
			// When no address is left after removing the account's identities, the quick-reply bar
			// is hidden.
			quickReplyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the value of the first leaf condition whose field matches, or null when none does.
	 */
	private String getConditionValue(LocalSearch search, SearchField field) {
		for (ConditionsTreeNode node : search.getLeafSet()) {
			SearchSpecification.SearchCondition condition = node.condition;
			if (condition.field == field) {
				return condition.value;
			}
		}
		return null;
	}

	/**
	 * Builds the ORDER BY clause from the sort fields. SORT_SUBJECT with sortAscending false and
	 * sortDateAscending true yields "subject COLLATE NOCASE DESC, date ASC, id DESC"; SORT_DATE
	 * descending yields "date DESC, id DESC".
	 */
	private String buildSortOrder() {
		String sortColumn = "date";
		switch (sortType) {
			case SORT_ARRIVAL:
				sortColumn = "internal_date";
				break;
			case SORT_ATTACHMENT:
				// The boolean expressions sort as 0 and 1, so an ascending sort puts messages with
				// attachments first here, and flagged messages first under SORT_FLAGGED.
				sortColumn = "(attachment_count < 1)";
				break;
			case SORT_UNREAD:
				sortColumn = "read";
				break;
			case SORT_FLAGGED:
				sortColumn = "(flagged != 1)";
				break;
			case SORT_SENDER: {
					sortColumn = "sender_list";
					break;
				}
			case SORT_SUBJECT: {
					sortColumn = "subject COLLATE NOCASE";
					break;
				}
			case SORT_DATE:
			default: {
					sortColumn = "date";
				}
		}

		String sortDirection = (sortAscending) ? " ASC" : " DESC";

		String secondarySort;
		// Date-based primary sorts get no secondary date key, and id DESC is always the final
		// tie-breaker.
		if (sortType == SortType.SORT_DATE || sortType == SortType.SORT_ARRIVAL) {
			secondarySort = "";
		} else {
			secondarySort = "date" + (sortDateAscending ? " ASC, " : " DESC, ");
		}

		String sortOrder = sortColumn + sortDirection + ", " + secondarySort + "id DESC";
		return sortOrder;
	}

	/**
	 * The cursor's columns are read by number elsewhere: 1, 3, 5, 6, 7 and 16, which in this array
	 * are uid, subject, sender_list, to_list, cc_list and name. Reordering the array changes what
	 * those reads return.
	 */
	private static final String[] projection = new String[] {
			"id", "uid", "internal_date",
			"subject", "date", "sender_list",
			"to_list", "cc_list",
			"read", "flagged", "answered",
			"forwarded", "attachment_count",
			"folder_id", "preview",
			"account_uuid",
			"name", "flags", "thread_count"
	};

	private static final String[] shortProjection = NetworkHelper.trimArray(
		projection, 18);

	/**
	 * Precondition: the lists are set and position is in range. Because the account is switched
	 * here, each navigation also updates the move button for the new message's account.
	 */
	final Cursor queryCursor() {
		String[] cols = shortProjection;
		String accountUuid = accountUuids.get(position);
		setAccount(accountManager.getAccount(accountUuid));
		Uri uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI,"account/" + account.getUuid() + "/messages");
		// Bound placeholders carry the uid and folder name, so values containing quotes need no
		// escaping.
		String selection = "uid = ? AND name = ?";
		List<String> argList = new ArrayList<String>();
		argList.add(messageUids.get(position));
		argList.add(folderNames.get(position));
		String[] selectionArgs = argList.toArray(new String[0]);
		String sortOrder = buildSortOrder();
		Cursor cursor = getContentResolver().query(uri, cols, selection, selectionArgs, sortOrder);
		return cursor;
	}

	/**
	 * Closes the old cursor before querying again. If the message no longer exists, the activity
	 * finishes instead of showing stale data.
	 */
	final void refreshCursor() {
		if (cursor != null) {
			cursor.close();
		}
		cursor = queryCursor();
		if (cursor == null || cursor.getCount() == 0) {
			finish();
		} else {
			if(cursor != null) {
				loadRecipients(cursor);
				loadSubjectFromCursor(cursor);
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every preparation, which invalidateOptionsMenu triggers after
        // each move.
        menu.clear();
        if(previewCursor != null || cursor != null) {
            if(accountUuids.size() > 1) {
                getMenuInflater().inflate(R.menu.menu_mail_detail, menu);
                MenuItem previousMessage = menu.findItem(R.id.previous);
                MenuItem nextMessage = menu.findItem(R.id.next);
                // With more than one message, the first and last positions cannot coincide. For
                // three messages, position 0 disables previous, position 2 disables next, and
                // position 1 enables both.
                if (position == 0) {
                    previousMessage.setEnabled(false);


                    // Alpha 128 of 255 draws the icon at about half opacity to mark it disabled;
                    // enabled icons use 255.
                    previousMessage.getIcon().setColorFilter(
                            Color.argb(128, 255, 255, 255), PorterDuff.Mode.SRC_IN);

                    nextMessage.setEnabled(true);
                    nextMessage.getIcon().setColorFilter(
                            Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_IN);
                } else if ( position == accountUuids.size()-1 ) {
                    nextMessage.setEnabled(false);
                    nextMessage.getIcon().setColorFilter(
                            Color.argb(128, 255, 255, 255), PorterDuff.Mode.SRC_IN);

                    previousMessage.setEnabled(true);
                    previousMessage.getIcon().setColorFilter(
                            Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_IN);

                } else {


                    previousMessage.setEnabled(true);
                    previousMessage.getIcon().setColorFilter(
                            Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_IN);

                    nextMessage.setEnabled(true);
                    nextMessage.getIcon().setColorFilter(
                            Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_IN);
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }
        // When neither cursor exists the method returns false, so the menu is not shown.
        return false;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than "previous" or home is treated as "next". showMessageAt ignores
        // indexes outside the range, so no bounds check is needed here.
        if (item.getItemId() == R.id.previous) {
            showMessageAt(position-1);
        } else if (item.getItemId() != android.R.id.home) {
            showMessageAt(position+1);
        }
        // Redrawing the menu and title after the move updates the enabled items and the counter
        // for the new position.
        invalidateOptionsMenu();
		updateTitle();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onMenuItemSelected(int featureId,
			MenuItem item) {
		final boolean ret;

		switch (item.getItemId()) {
		case android.R.id.home:
			// For the options panel, super calls onOptionsItemSelected, whose home case moves
			// nothing but still refreshes the menu and title.
			ret = super.onMenuItemSelected(featureId, item);
			break;
		default:
            if (item.getItemId() == R.id.previous) {
                showMessageAt(position-1);
            } else {
                showMessageAt(position+1);
            }

            invalidateOptionsMenu();
            updateTitle();
            // super would hand the item on to onOptionsItemSelected, which would move once more
            ret = true;
            break;
        }
		return ret;
	}

    /**
     * The parameter shadows the field, and the field is assigned before querying because
     * queryCursor reads this.position. For three messages at position 2, next asks for 3, which is
     * rejected, and nothing changes.
     */
    final void showMessageAt(int position) {
        if(position >= 0 && position < accountUuids.size()) {
            this.position = position;
            Cursor oldCursor = cursor;
            if(oldCursor != null) {
                oldCursor.close();
            }
            cursor = queryCursor();
            // Recipients, subject and view are refreshed only when the row exists.
            if (cursor.getCount() > 0) {
				loadRecipients(cursor);
				loadSubjectFromCursor(cursor);
                showMessageView();
            }
        }
    }


	/**
	 * Shows the one-based position over the list size, so position 0 of 3 reads "1/3". A preview
	 * cursor, missing lists or a single message give an empty title.
	 */
	private void updateTitle() {
		if(previewCursor != null || accountUuids == null || accountUuids.size() == 1) {
            setTitle("");
            return;
        }
		setTitle(String.format("%d/%d", position + 1, accountUuids.size()));
	}

	/**
	 * Also passes the account to accountHolder when one exists and derives isPop3 from the store
	 * URI type. It then hides the move button for POP3 accounts once the button exists.
	 */
	private void setAccount(Account account) {
		this.account = account;

		if (accountHolder != null) {
			accountHolder.setAccount(this.account);
		}

		isPop3 = "POP3".equals(AccountInfoReader.decodeStoreUri(this.account.getStoreUri()).type);

        if(moveButton!= null ) {
            if(isPop3) {
                moveButton.setVisibility(View.GONE);
            } else {
                moveButton.setVisibility(View.VISIBLE);
            }
        }
	}

    /**
     * Static, so all instances share it, and onDestroy resets it. While it is set, the counter
     * title is suppressed and the menu can be prepared without a cursor.
     */
    public static Cursor previewCursor;


    /**
     * initViews runs even when there is no row, which leaves an empty view. Otherwise the view is
     * filled from row 0 of the single-row cursor.
     */
    public void showMessageView() {
        messageView.initViews();
		if (cursor != null && cursor.getCount() > 0) {
            messageView.setMessageFromCursor(cursor, 0, this, new ContactAvatarCache(this), false, subject);
            messageView.applyDisplayMode(true);
            messageView.setSubject(subject);
		}
	}

	public static final int ACTION_REPLY = 0;
	public static final int ACTION_REPLY_ALL = 1;
	public static final int ACTION_FORWARD = 2;
	public static final int ACTION_RECALL = 3;
	/**
	 * ACTION_FETCH is the action that startCertificateDialog gives the certificate password
	 * dialog.
	 */
	public static final int ACTION_FETCH = 4;
	public static final int ACTION_SHOW_ERROR = 5;
	public static final int ACTION_IBC_VALIDATE = 6;
	public static final int ACTION_IBC_REGISTER = 7;
	public static final int ACTION_TWO_FACTOR = 8;
	public static final int ACTION_NETWORK_WARNING = 9;
    public static final int ACTION_DELETE = 10;
    public static final int ACTION_MOVE = 11;
	public static final int ACTION_COPY = 12;
	public static final int ACTION_MARK_READ = 13;
	public static final int ACTION_MARK_UNREAD = 14;
	public static final int ACTION_STAR = 15;
	public static final int ACTION_UNSTAR = 16;
	public static final int ACTION_SEND = 17;
	public static final int ACTION_SAVE = 18;

	public static final int FETCH_OK_DIALOG_ID = 3;
	public static final int WOSIGN_REQUEST_ID = 4;

	/**
	 * Folder names filled by getMoveTargetFolders in the same order as the display names it
	 * returns, so the list index from onItemSelected picks the matching folder.
	 */
	private String[] folderUids = null;


	/**
	 * Cancels the running task and forgets the fragment. The fragment itself stays added, so
	 * startTaskFragment later finds it by tag and starts a new task. FetchingDialog calls this
	 * when it is cancelled.
	 */
	protected void cancelTaskFragment() {
		if (taskFragment != null) {
			taskFragment.cancelTask();
			taskFragment = null;
		}
	}

    /**
     * When there is no IbcUtil instance, the decryptors are only stored. Otherwise a registered
     * account goes straight to the login dialog, and an unregistered one first runs the
     * registration check.
     */
    public void setCertificateDecryptors(List<Decryptor> decryptors) {
        certificateDecryptors = decryptors;
        if (IbcUtil.getInstance() != null) {
			if(account.isIbcRegistered()) {
				onRegisterJudged(1);
			} else {
				startIbcRegisterJudge();
			}
        }
    }

	private CertificateWosignPasswordDialog certificateDialog;

	public static final String certificateDialogTag = "dialog_fetch_certificate";

	/**
	 * Nothing happens while a task fragment exists. A dialog already present under the tag, for
	 * example after recreation, is reused instead of adding a second one.
	 */
	public void startCertificateDialog(String email, String validateCode) {
		if(taskFragment == null) {
			FragmentManager fm = getFragmentManager();
			certificateDialog = (CertificateWosignPasswordDialog) fm.findFragmentByTag(certificateDialogTag);
			if(certificateDialog == null) {
				certificateDialog = CertificateWosignPasswordDialog.newInstance(ACTION_FETCH, email, validateCode);
				fm.beginTransaction().add(certificateDialog, certificateDialogTag).commit();
			}
		}
	}

	/**
	 * The first call adds a retained fragment whose onCreate starts the task from its arguments.
	 * Later calls reuse that fragment and call startTask, which ignores the request while the
	 * previous task is still running.
	 */
	protected void startTaskFragment(String email, String password, String validateCode) {
		FragmentManager fm = getFragmentManager();
		taskFragment = (MessageListBySubject$TaskFragment) fm.findFragmentByTag(taskFragmentTag);
		if (taskFragment == null) {
			taskFragment = new MessageListBySubject$TaskFragment();
			Bundle args = new Bundle();
			args.putString("email", email);
			args.putString("password", password);
			args.putString("validateCode", validateCode);
			taskFragment.setArguments(args);
			fm.beginTransaction().add(taskFragment, taskFragmentTag).commit();
		} else {
			taskFragment.startTask(email, password, validateCode);
		}
	}


	private void showDialogById(int dialogId) {
		showActionDialog(dialogId, null, 0L, null);
	}
	/**
	 * dismissAllowingStateLoss lets this run after the state has been saved without throwing.
	 */
	private void dismissDialogById(int dialogId) {
		String tag = "dialog" + dialogId;
		DialogFragment fragment = (DialogFragment)getFragmentManager().findFragmentByTag(tag);

		if (fragment != null) {
			fragment.dismissAllowingStateLoss();
		}
	}

	/**
	 * Nothing is created when a dialog with the same tag exists, and unknown ids produce no
	 * fragment. While paused, only the id is remembered; onResume replays it through
	 * showDialogById, so view, totalSize and message are not carried over.
	 */
	private void showActionDialog(int dialogId, SingleMessageView view, long totalSize, String message) {
		String tag = "dialog" + dialogId;
		DialogFragment fragment = (DialogFragment)getFragmentManager().findFragmentByTag(tag);

		if (fragment == null) {
			switch (dialogId) {
				case DIALOG_IBC_LOGIN:
					if (certificateDecryptors == null) {
						fragment = IbcLoginServerDialogFragment.newInstance(account.getEmail(), true);
					} else {
						fragment = IbcLoginServerDialogFragment.newInstanceWithDecryptors(account.getEmail(), true, certificateDecryptors);
					}
					break;
				case DIALOG_IBC_REGISTER:
					fragment = RegisterIbcDialogFragment.newInstance(account.getEmail());
					break;
				case DIALOG_REGISTER_REQUEST:
					fragment = RegisterRequestIbcDialogFragment.newInstance(account.getUuid());
					break;
				case DIALOG_TWO_FACTOR:
					fragment = StartTwoFactorDialogFrament.newInstance(account.getUuid(), message);
					break;
				case DIALOG_NETWORK_WARNING:
					// A size of 0 gives an empty size text; any other size is formatted by
					// TaskCanceller.formatFileSize.
					String s = totalSize != 0L ? TaskCanceller.formatFileSize(totalSize) : "";
					fragment = NetwokWarningFragment.newInstance(account, s, new FetchCallbackAdapter(this, view));
					break;
			}
			if(fragment != null && !paused) {
				fragment.show(getFragmentManager(), tag);
			} else if(paused){
				pendingDialogId = dialogId;
			}
		}
	}


	private static final String chooseFolderDialogTag = "dialog_choose_folder";
	private static final int CHOOSE_FOLDER_ID = 1;
    private static final int DIALOG_NETWORK_WARNING_ID = 9;

    /**
     * Moving to the message's current folder does nothing. A real move finishes the activity,
     * since the displayed message has left its folder.
     */
    private void moveMessageToFolder(MailMessage message, int position, String folder) {
		if(!messageController.isMoveCapable(message)) {
			ToastHelper.getInstance(this).showLongLocalizedToastResId(R.string.move_copy_cannot_copy_unsynced_message);
			return;
		}
		String oldFolder = message.getFolder().getName();
		if(!oldFolder.equals(folder)  ) {
			messageController.moveMessages(account, oldFolder, Collections.singletonList(message), folder, null);
			finish();
		}
	}


	/**
	 * Returns display names and fills folderUids with the matching folder names. The current,
	 * drafts, sent and trash folders are left out, and for EAS accounts so are folders with an
	 * empty server id. On MessagingException both results are empty.
	 */
	private String[] getMoveTargetFolders(String oldFolder) {
		Conversation[] template = new Conversation[0];
		String[] result = new String[0];
		try {
			Conversation[] folders = account.getLocalStore().getFolders(false).toArray(template);
			List<String> folderValues = new ArrayList<String>();
			List<String> folderIds = new ArrayList<String>();
			String account_type = AccountInfoReader.decodeStoreUri(account.getStoreUri()).type;
			if("EAS".equals(account_type)) {
				for (int i = 0, length = folders.length; i < length; ++i) {
					if (!oldFolder.equals(folders[i].getName()) &&
							!folders[i].getName().equals(account.getDraftsFolderName()) &&
							!folders[i].getName().equals(account.getSentFolderName()) &&
							!folders[i].getName().equals(account.getTrashFolderName()) &&
							!StringUtils.isEmpty(folders[i].getServerId())) {
						folderValues.add(ConversationItem.getFolderDisplayName(this, account, folders[i].getName()));
						folderIds.add(folders[i].getName());
					}
				}
			} else {
                for (int i = 0, length = folders.length; i < length; ++i) {
                    if (!oldFolder.equals(folders[i].getName()) &&
                            !folders[i].getName().equals(account.getDraftsFolderName()) &&
                            !folders[i].getName().equals(account.getSentFolderName()) &&
                            !folders[i].getName().equals(account.getTrashFolderName())) {
                        folderValues.add(ConversationItem.getFolderDisplayName(this, account, folders[i].getName()));
                        folderIds.add(folders[i].getName());
                    }
                }
            }
			// toArray with a zero-length array allocates a new array each time, so folderUids and
			// the returned names are separate arrays even though both use result as the template.
			folderUids = folderIds.toArray(result);
			return folderValues.toArray(result);
		} catch(MessagingException messagingException) {
			messagingException.printStackTrace();
			folderUids = result;
			return result;
		}
	}

	/**
	 * Places every occurrence of three fixed names first, in a set order, then the remaining names
	 * in their original order; the output has the same length as the input. With F1, F2 and F3 as
	 * the fixed names, [A, F2, B, F1] becomes [F1, F2, A, B].
	 */
	private String[] sortFolderNames(String[] names) {
		int i = 0;
		String[] sorted = new String[names.length];
		int count = 0;
		for (int j = 0; j < names.length; j++) {
			if (names[j].equals("\u5df2\u53d1\u9001")) {
				sorted[count] = "\u5df2\u53d1\u9001";
				count++;
			}
		}
		for (int j = 0; j < names.length; j++) {
			if (names[j].equals("\u5df2\u5220\u9664")) {
				sorted[count] = "\u5df2\u5220\u9664";
				count++;
			}
		}
		for (int j = 0; j < names.length; j++) {
			if (names[j].equals("\u5783\u573e\u90ae\u4ef6")) {
				sorted[count] = "\u5783\u573e\u90ae\u4ef6";
				count++;
			}
		}
		for (; i < names.length; i++) {
			if (!names[i].equals("\u5df2\u53d1\u9001") && !names[i].equals("\u5df2\u5220\u9664")
					&& !names[i].equals("\u5783\u573e\u90ae\u4ef6")) {
				sorted[count] = names[i];
				count++;
			}
		}
		return sorted;
	}


	@Override
	public void afterTextChanged(Editable s) {
		// Any non-empty text, whitespace included, enables sending.
		if(quickReplyText.getText() == null || quickReplyText.getText().toString().equals("")) {
			quickReplySendButton.setEnabled(false);
		} else {
			quickReplySendButton.setEnabled(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reply_btn:
                sendQuickReply();
                break;
        }
    }

	/**
	 * A failure to build the message is rethrown as a RuntimeException, so nothing is sent and the
	 * text is kept.
	 */
	private void sendQuickReply() {
        MailMessage message;
        try {
            message = buildReplyMessage();
        } catch (MessagingException e) {
            throw new RuntimeException("Failed to create a new message for send or save", e);
        }
        messageController.sendMessage(account, message, null);
        // Clearing the text fires afterTextChanged, which disables the send button again.
        quickReplyText.setText("");
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The sender is the account, the recipients come from loadRecipients, and the subject is the
     * reply prefix resource plus getSubject(). Cc is set only when it is non-empty.
     */
    private MailMessage buildReplyMessage() throws MessagingException {
        MimeMessage message = new MimeMessage();
        Date sent = new Date();
        message.setSentDate(sent);
        message.setFrom(new EmailAddress(account.getEmail(), account.getName()));
        message.setRecipients(RecipientType.TO, toRecipients);
        if (ccRecipients != null &&
                ccRecipients.length > 0 ) {
            message.setRecipients(RecipientType.CC, ccRecipients);
        }
        String subject = getResources().getString(R.string.compose_subject_reply) + getSubject();

        message.setSubject(subject);
        message.setHeader("User-Agent", getString(R.string.message_header_mua));

        String text = quickReplyText.getText().toString();
        TextBody body = new TextBody(text);
        // The composed part covers the whole body: the text "ok" gives offset 0 and length 2.
        body.setComposedMessageLength(Integer.valueOf(text.length()));
        body.setComposedMessageOffset(Integer.valueOf(0));
        message.setBody(body);
		// Both S/MIME flags are cleared, which marks the reply as neither signed nor encrypted.
		message.setFlag(Flag.X_SMIME_SIGNED, false);
		message.setFlag(Flag.X_SMIME_ENCRYPTED, false);
        return message;
    }


	/**
	 * A null view always hides the overview. Attachments starting at 2400 pixels on a screen 1920
	 * high show the badge with the count; at 1500 the badge is hidden.
	 */
	public void updateAttachmentOverview(int attachmentCount, int attachmentTop, SingleMessageView view, int attachmentIndex) {
		if (view != null) {
			this.attachmentIndex = attachmentIndex;
			// show the overview only while the attachments are below the visible screen
			if (attachmentTop > getScreenHeight()) {
				attachmentCountView.setText(String.valueOf(attachmentCount));
				attachmentOverview.setVisibility(View.VISIBLE);
			} else {
				attachmentOverview.setVisibility(View.GONE);
			}
		} else {
			attachmentOverview.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollChanged(ObservableScrollView view, int x, int y, int oldX, int oldY) {
		int[] attachmentLocation = new int[2];
		// Both positions are screen coordinates, so they compare directly whatever the scroll
		// offset. This only hides the overview; updateAttachmentOverview is what shows it again.
		messageView.attachmentPartLayout.getLocationOnScreen(attachmentLocation);
		int[] overviewLocation = new int[2];
		attachmentOverview.getLocationOnScreen(overviewLocation);
		// hide the overview once the attachments have scrolled above it
		if (attachmentLocation[1] < overviewLocation[1]) {
			attachmentOverview.setVisibility(View.GONE);
		}
	}

    /**
     * The view and size go to the warning fragment through a FetchCallbackAdapter; a size of zero
     * gives a warning with no size text.
     */
    public void showNetworkWarning(SingleMessageView view, long totalSize) {
        showActionDialog(DIALOG_NETWORK_WARNING_ID, view, totalSize, null);
    }

	/**
	 * getMoveTargetFolders runs before the dialog opens, which also fills folderUids in the same
	 * order as the displayed names.
	 */
	void chooseFolderForMove(MailMessage message) {
		pendingMessage = message;
		String oldFolderId = message.getFolder().getName();
        CustomListDialog.newInstance(this, CHOOSE_FOLDER_ID, R.string.choose_target_folder, getMoveTargetFolders(oldFolderId)).show(getFragmentManager(), chooseFolderDialogTag);
	}

	private static final String replyOptionsDialogTag = "dialog_reply_options";
	private static final int REPLY_OPTIONS_ID = 2;

	/**
	 * Recall is offered only when the view supports it, the returnTitle extra equals one fixed
	 * value, and the first From address is the account's address. The option indexes differ
	 * between the two arrays only in the extra recall entry.
	 */
	public void showReplyOptions(MailMessage message, String extra, int index) {
		selectedMessage = message;
		replyExtra = extra;
		boolean recallable = getMessageView().isSecmailSender()
				&& "\u5df2\u53d1\u9001".equals(getIntent().getStringExtra(returnTitleExtra))
				&& message.getFrom()[0].getAddress().equals(account.getEmail());
		CustomListDialog.newInstance(this, REPLY_OPTIONS_ID, R.string.choose_actions,
				recallable
						? getResources().getStringArray(R.array.reply_options_coremail)
						: getResources().getStringArray(R.array.reply_options))
				.show(getFragmentManager(), replyOptionsDialogTag);
	}

	/**
	 * A null message only shows a toast. OPTION_RECALL exists only in the recall array, so it can
	 * be picked only when showReplyOptions offered recall.
	 */
	private void handleReplyAction(int option, MailMessage message) {
		if (message == null) {
			ToastHelper.getInstance(this).showShortToast(getResources().getString(R.string.incomplete_mail_please_reopen));
		} else {
			switch (option) {
				case OPTION_REPLY:
					MessageCompose.actionReply(this, account, message, false, replyExtra);
					break;
				case OPTION_REPLY_ALL:
					MessageCompose.actionReply(this, account, message, true, replyExtra);
					break;
				case OPTION_FORWARD:
					MessageCompose.actionForward(this, account, message, replyExtra);
					break;
				case OPTION_RECALL:
					RecallRemindDialogFragment.newInstance(this).show(getFragmentManager(), "RecallRemaindDialog");
					break;
				default:
					break;
			}
		}
	}

	private static final String deleteInThreadDialogTag = "dialog_delete_in_thread";
	private static final int DELETE_IN_THREAD_ID = 0;

	/**
	 * The dialog reports back with DELETE_IN_THREAD_ID, which onPositive checks.
	 */
	final void showDeleteConfirm() {
        CustomConfirmDialog.newInstance(this, DELETE_IN_THREAD_ID, R.string.delete_current_message, R.string.delete_messages_positive, R.string.cancel).show(this.getFragmentManager(), deleteInThreadDialogTag);
	}

    /**
     * Only row 0 is read: column 16 is the folder name and column 1 is the uid. The cursor's
     * position is restored afterwards so that other readers see the row they expect.
     */
    private void deleteCurrentMessage() {
        deleting = true;
        try {
            LocalStore localStore = account.getLocalStore();
			List<MailMessage> messages = new ArrayList<MailMessage>();
			Cursor currentCursor = cursor;
			if (currentCursor != null) {
				int oldPosition = currentCursor.getPosition();
				for (int i = 0; i < 1; i++) {
					currentCursor.moveToPosition(i);
					LocalFolder localFolder2 = localStore.getFolder(currentCursor.getString(16));
					LocalMessage localMessage = localFolder2.getMessage(currentCursor.getString(1));
					messages.add(localMessage);
				}
				currentCursor.moveToPosition(oldPosition);
				messageController.deleteMessages(messages, null);
			}
        } catch (MessagingException messagingexception) {
            Logger.e("secmail", "批量删除失败：" + messagingexception);
        }
    }


	@Override
	public void onPositive(DialogFragment fragment, int action) {
		// The message is looked up by the uid the view shows, in the folder taken from cursor
		// column 16. The activity finishes after the delete request; an exception is only printed
		// and leaves the screen open.
		if(action == DELETE_IN_THREAD_ID) {
			try {
				LocalStore accountStore = account.getLocalStore();
				Cursor currentCursor = cursor;
				SingleMessageView  singleMessageView = getMessageView();
				if(singleMessageView != null) {
					String uid = singleMessageView.getMessageUid();
					LocalMessage localMessage = accountStore.getFolder(currentCursor.getString(16)).getMessage(uid);
					if(localMessage == null) {
						// the message may be stored in the paired folder instead
						if(currentCursor.getString(16).equals(account.getLanxinFolderName()) &&
								accountStore.getFolder(account.getOutboxFolderName()).getMessage(uid) != null) {
							localMessage = accountStore.getFolder(account.getOutboxFolderName()).getMessage(uid);
						} else if(currentCursor.getString(16).equals(account.getOutboxFolderName()) &&
								accountStore.getFolder(account.getLanxinFolderName()).getMessage(uid) != null) {
							localMessage = accountStore.getFolder(account.getLanxinFolderName()).getMessage(uid);
						}
					}
					deleteMessage(localMessage, false);
				}
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Exactly one of markRead and markUnread is set before the delete request.
	 */
	private void deleteMessage(MailMessage message, boolean read) {
		if(read) {
			markRead = true;
			markUnread = false;
		} else {
			markRead = false;
			markUnread = true;
		}
		messageController.deleteMessages(Collections.singletonList(message), null);
	}

	@Override
	public void onItemSelected(DialogFragment fragment, int item, int action) {
		switch (action) {
			case CHOOSE_FOLDER_ID: {
				// item indexes folderUids, which chooseFolderForMove filled when the dialog
				// opened.
				moveMessageToFolder(pendingMessage, item, folderUids[item]);
				break;
			}
			case REPLY_OPTIONS_ID: {
				handleReplyAction(item, selectedMessage);
				break;
			}
		}
	}


	@Override
	public void onAlertClick(DialogFragment fragment, int action) {
		fragment.dismiss();
	}

	@Override
	public void onNegative(DialogFragment fragment, int action) {
		fragment.dismiss();
	}

	@Override
	public void onNeutral(DialogFragment fragment, int action) {
	}

	/**
	 * Codes 1, 2, 3 and 9 are outcomes, and any other value is a progress state. Code 1 clears
	 * ibcLoginPending, dismisses the fetching dialog, clears and saves the account's IBC login and
	 * certificate flags, and shows the success alert. Codes 2 and 3 show an error dialog, 3 with
	 * the exception's message, so e must be non-null there. Code 9 shows the registration success
	 * alert.
	 */
	void handleTaskStatus(int errorCode, Exception e) {
		FragmentManager fm = getFragmentManager();
		switch (errorCode) {
			case 1: {
				ibcLoginPending = false;
				dismissFetchingDialog();
				fm.popBackStack();
				account.setIbcLoginRequired(false);
				account.setCertificateRequired(false);
				account.save(accountManager);
				CustomAlertDialog.newInstance(
						this,
						3,
						R.string.fetching_certificate_ok_message,
						R.string.finish_action).show(getFragmentManager(),
								 FetchingOkDialog);
				break;
			}
			case 2: {
				dismissFetchingDialog();
				fm.popBackStack();
				// Looking the error dialog up by tag first keeps a second one from stacking on top
				// of it.
				if (fm.findFragmentByTag(MessageListBySubject$ErrorDialog.dialogTag) == null) {
					MessageListBySubject$ErrorDialog errorDialog = MessageListBySubject$ErrorDialog.newInstance(errorCode, "发生未知错误");
					fm.beginTransaction().add(errorDialog, MessageListBySubject$ErrorDialog.dialogTag).commit();
				}
				break;
			}
			case 3: {
				dismissFetchingDialog();
				fm.popBackStack();
				if (fm.findFragmentByTag(MessageListBySubject$ErrorDialog.dialogTag) == null) {
					MessageListBySubject$ErrorDialog errorDialog = MessageListBySubject$ErrorDialog.newInstance(errorCode, e.getMessage());
					fm.beginTransaction().add(errorDialog, MessageListBySubject$ErrorDialog.dialogTag).commit();
				}
				break;
			}
			case 9: {
				CustomAlertDialog.newInstance(
						3,
						getResources().getString(R.string.ibc_register_success_title),
						getResources().getString(R.string.ibc_register_success_detail),
						getResources().getString(R.string.ibc_register_ok_title)
                ).show(getFragmentManager(),
								 FetchingOkDialog);
				break;
			}

			// Progress states either create the fetching dialog or update it. Code 0 shows the
			// fetching-certificate text, and code 4 shows the error_unsettled text.
			// commitAllowingStateLoss lets this run after state was saved.
			default: {
				fetchingDialog = (MessageListBySubject$FetchingDialog)fm.findFragmentByTag(MessageListBySubject$FetchingDialog.dialogTag);

				if (fetchingDialog == null) {
					fetchingDialog = MessageListBySubject$FetchingDialog.newInstance(errorCode);
					fm.beginTransaction().add(fetchingDialog, MessageListBySubject$FetchingDialog.dialogTag).commitAllowingStateLoss();
				} else {
					fetchingDialog.updateMessage(errorCode);
				}
				break;

			}
		}

	}

	/**
	 * showActionDialog shows this one under the tag "dialog6".
	 */
	private static final int DIALOG_IBC_REGISTER = 6;
	public static final String FetchingOkDialog = "FetchingOkDialog";

	private void startIbcRegisterJudge() {
		FragmentManager fragmentManager = getFragmentManager();
		// This tag must match the lookup in onProgressDialogDismissed, which cancels the judge
		// task.
		ibcRegisterJudgeFragment = (IBCRegisterJudgeFragment) fragmentManager.findFragmentByTag("ibc_judeg_task_fragment");
		if(ibcRegisterJudgeFragment == null) {
			ibcRegisterJudgeFragment = new IBCRegisterJudgeFragment();
			Bundle args = new Bundle();
			args.putString("userId", account.getUuid());
			ibcRegisterJudgeFragment.setArguments(args);
			fragmentManager.beginTransaction().add(ibcRegisterJudgeFragment, "ibc_judeg_task_fragment").commit();
		} else {
			ibcRegisterJudgeFragment.startJudgeTask();
		}
	}

	@Override
	public void onRegisterJudged(int result) {
		// 1 opens IBC login, 2 the registration request and 3 two-factor; any other result does
		// nothing.
		switch(result) {
			case 1:
				showDialogById(DIALOG_IBC_LOGIN);
				break;
			case 2:
				showDialogById(DIALOG_REGISTER_REQUEST);
				break;
			case 3:
				showDialogById(DIALOG_TWO_FACTOR);
				break;
		}
	}

	/**
	 * startIbcLogin and startIbcLoginTask share the "ibc_task_fragment" tag. Whichever runs first
	 * creates the fragment, and later calls reuse it; this one calls startDecryptLogin.
	 */
	private void startIbcLogin(String user, String password, Decryptor certDecryptor) {
		FragmentManager fragmentManager = getFragmentManager();
		ibcLoginFragment = (IbcLoginTaskFragment) fragmentManager.findFragmentByTag("ibc_task_fragment");
		if(ibcLoginFragment == null) {
			ibcLoginFragment = new IbcLoginTaskFragment();
			Bundle args = new Bundle();
			args.putString("userId", user);
			args.putString("password", password);
			// The decryptor travels as a Serializable in the arguments.
			args.putSerializable("decryptor", certDecryptor);
			ibcLoginFragment.setArguments(args);
			fragmentManager.beginTransaction().add(ibcLoginFragment, "ibc_task_fragment").commit();
		} else {
			ibcLoginFragment.startDecryptLogin(user, password, certDecryptor);
		}
	}

	/**
	 * Same fragment as startIbcLogin, but without a decryptor; a reused fragment gets startLogin.
	 */
	private void startIbcLoginTask(String user, String password) {
		FragmentManager fragmentManager = getFragmentManager();
		ibcLoginFragment = (IbcLoginTaskFragment) fragmentManager.findFragmentByTag("ibc_task_fragment");
		if(ibcLoginFragment == null) {
			ibcLoginFragment = new IbcLoginTaskFragment();
			Bundle args = new Bundle();
			args.putString("userId", user);
			args.putString("password", password);
			ibcLoginFragment.setArguments(args);
			fragmentManager.beginTransaction().add(ibcLoginFragment, "ibc_task_fragment").commit();
		} else {
			ibcLoginFragment.startLogin(user, password);
		}
	}

	private MessageListBySubject$FetchingDialog fetchingDialog;
	/**
	 * Falls back to the tag lookup when the field is empty, for example after recreation, and
	 * clears the field after dismissing.
	 */
	private void dismissFetchingDialog() {
		if (fetchingDialog == null) {
			FragmentManager fm = getFragmentManager();
			fetchingDialog = (MessageListBySubject$FetchingDialog)fm.findFragmentByTag(MessageListBySubject$FetchingDialog.dialogTag);
		}

		if (fetchingDialog != null) {
			fetchingDialog.dismissAllowingStateLoss();
			fetchingDialog = null;
		}
	}

	@Override
	public void onLoginResult(int loginResult, String message) {
		Logger.debug("secmail", "IBC login result: result = " + loginResult
				+ " errMessage = " + message, new Object[0]);
		NetworkHelper.dismissProgress(this);
		// On success the pending view restarts its download only when its content is expanded. The
		// login flag is cleared in memory, without account.save.
		if(loginResult == 1) {
			ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_download_success);
			if(ibcPendingView != null && ibcPendingView.isContentExpanded()) {
				ibcPendingView.requestDownload(true);
			}
			if(account != null) {
				account.setIbcLoginRequired(false);
			}
		} else {
			// 20 opens registration, and 22 reports a wrong password and reopens login. 33 starts
			// validation only while a validate-code request is pending. Any other code shows the
			// server message as a toast.
			switch (loginResult) {
				case 20:
					showDialogById(DIALOG_IBC_REGISTER);
					break;
				case 22:
					ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_password_error);
					showDialogById(DIALOG_IBC_LOGIN);
					break;
				case 33:
					if(ibcLoginPending) {
						startIbcValidateTask();
					} else {
						ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_user_not_validate);
					}
					break;
				default :
					ToastHelper.getInstance(this).showShortToast(message);
					break;

			}
		}
	}

	/**
	 * Set by requestValidateCode and cleared only by handleTaskStatus code 1. While it is set,
	 * login callbacks keep the password and result 33 starts validation.
	 */
	private boolean ibcLoginPending = false;

	@Override
	public void onIbcResult(int ibcResult, String email, String password, String validateCode) {
		// Only result 4 starts the certificate task; other results are ignored here.
		if(ibcResult == 4) {
			startTaskFragment(email, password, validateCode);
		}
	}

	@Override
	public void onMessageOpened(String messageUid, SingleMessageView messageView) {}

	@Override
	public void onMessageClosed(String messageUid) {}

	/**
	 * Runs only while the field is null, so within one instance later calls do nothing once a
	 * fragment is known. The email comes from the account, and the password and code from earlier
	 * callbacks.
	 */
	private void startIbcValidateTask() {
		if(ibcValidateFragment == null) {

			FragmentManager fm = getFragmentManager();
			ibcValidateFragment = (MessageListBySubject$IbcValidateTaskFragment) fm.findFragmentByTag(ibcValidateTaskTag);
			if (ibcValidateFragment == null) {
				ibcValidateFragment = new MessageListBySubject$IbcValidateTaskFragment();
				Bundle args = new Bundle();
				args.putString("email", account.getEmail());
				args.putString("password", password);
				args.putString("validateCode", validateCode);
				ibcValidateFragment.setArguments(args);
				fm.beginTransaction().add(ibcValidateFragment, ibcValidateTaskTag).commit();
			} else {
				ibcValidateFragment.startValidation(account.getEmail(),
				                                           password,
				                                           validateCode);
			}
		}
	}

    /**
     * Only the first request takes effect until ibcLoginPending is cleared in handleTaskStatus.
     */
    public void requestValidateCode(String email, String validateCode) {
        if(!ibcLoginPending) {
            ibcLoginPending = true;
            this.validateCode = validateCode;
            showDialogById(DIALOG_IBC_LOGIN);
        }
    }


	/**
	 * Cancels the task matching the dismissed progress dialog's tag. The task is found by its
	 * fragment's tag, so a recreated screen cancels it too.
	 */
	@Override
	public void onProgressDialogDismissed(ProgressDialogFragment dialog) {
		String tag = dialog.getTag();
		if(tag.equals("ibc_login_process_dialog")) {
			ibcLoginFragment = (IbcLoginTaskFragment) getFragmentManager().findFragmentByTag("ibc_task_fragment");
			if (ibcLoginFragment != null)
				ibcLoginFragment.cancelLoginTasks();
		} else if(tag.equals("register_ibc_process_dialog")) {
			ibcRegisterFragment = (IbcRegisterTaskFragment) getFragmentManager().findFragmentByTag("ibc_register_fragment");
			if (ibcRegisterFragment != null)
				ibcRegisterFragment.cancelRegister();
		} else if(tag.equals("ibc_register_judge")) {
			ibcRegisterJudgeFragment = (IBCRegisterJudgeFragment) getFragmentManager().findFragmentByTag("ibc_judeg_task_fragment");
			if (ibcRegisterJudgeFragment != null)
				ibcRegisterJudgeFragment.cancelJudgeTask();
		}else if(tag.equals("ibc_start_two_factor_dialog")) {
			twoFactorFragment = (StartTwoFactorTaskFragment) getFragmentManager().findFragmentByTag("start_two_factor_task_fragment");
			if (twoFactorFragment != null)
				twoFactorFragment.cancelVerifyTask();
		}
	}

	@Override
	public void onLoginWithKey(String user, String password, Decryptor certDecryptor) {
		// The password is kept only for a pending validate-code request; the login itself starts
		// either way.
		if(ibcLoginPending) {
			this.password = password;
		}
		startIbcLogin(user, password, certDecryptor);
	}

	@Override
	public void onLogin(String user, String password) {
		if(ibcLoginPending) {
			this.password = password;
		}
		startIbcLoginTask(user, password);
	}

	@Override
	public void onLoginWithCode(String user, String password, String loginCode) {
		FragmentManager fragmentManager = getFragmentManager();
		// Same find-or-create pattern: a new fragment gets the login code under "guid", and an
		// existing one gets startRegister.
		ibcRegisterFragment = (IbcRegisterTaskFragment) fragmentManager.findFragmentByTag("ibc_register_fragment");
		if(ibcRegisterFragment == null) {
			ibcRegisterFragment = new IbcRegisterTaskFragment();
			Bundle args = new Bundle();
			args.putString("userId", user);
			args.putString("password", password);
			args.putString("guid", loginCode);
			ibcRegisterFragment.setArguments(args);
			fragmentManager.beginTransaction().add(ibcRegisterFragment, "ibc_register_fragment").commit();
		} else {
			ibcRegisterFragment.startRegister(user, password, loginCode);
		}
	}

	@Override
	public void onIbcInfo(String email, String password, String phone, String code) {
		FragmentManager fragmentManager = getFragmentManager();
		// A new fragment takes all five values from its arguments; an existing one restarts its
		// verify task with the new values.
		twoFactorFragment = (StartTwoFactorTaskFragment) fragmentManager.findFragmentByTag("start_two_factor_task_fragment");
		if(twoFactorFragment == null) {
			twoFactorFragment = new StartTwoFactorTaskFragment();
			Bundle args = new Bundle();
			args.putString("account_uuid", account.getUuid());
			args.putString("user", email);
			args.putString("password", password);
			args.putString("phone", phone);
			args.putString("code", code);
			twoFactorFragment.setArguments(args);
			fragmentManager.beginTransaction().add(twoFactorFragment, "start_two_factor_task_fragment").commit();
		} else {
			twoFactorFragment.startVerifyTask(email, password, phone, code);
		}

	}


    /**
     * The progress dialog is dismissed first in every case. Result 1 adds the success alert with
     * commitAllowingStateLoss, 2 reports a timeout, 3 opens two-factor with the message, and any
     * other result shows the message as a toast.
     */
    @Override
    public void onIbcRegisterResult(int registerResult, String message) {
        NetworkHelper.dismissProgress(this);
        switch (registerResult) {
            case 1:
                getFragmentManager().beginTransaction().add(CustomAlertDialog.newInstance(
                        3,
                        getResources().getString(R.string.ibc_register_success_title),
                        getResources().getString(R.string.ibc_register_success_detail),
                        getResources().getString(R.string.ibc_register_ok_title)
                ), FetchingOkDialog).commitAllowingStateLoss();
                break;
            case 2:
                ToastHelper.getInstance(this).showLongLocalizedToastResId(R.string.ibc_register_check_time_out);
                break;
			case 3:
				showActionDialog(DIALOG_TWO_FACTOR, null, 0L, message);
				break;
			default:
                ToastHelper.getInstance(this).showShortToast(message);
                break;
        }

    }

	@Override
	public void onTwoFactorResult(int twoFactorResult, String message) {
		NetworkHelper.dismissProgress(this);
		switch (twoFactorResult) {
			case 1:
				// Removes the two-factor dialog through its "dialog8" tag before the success alert
				// appears.
				dismissDialogById(DIALOG_TWO_FACTOR);
				getFragmentManager().beginTransaction().add(CustomAlertDialog.newInstance(
						3,
						getResources().getString(R.string.ibc_register_success_title),
						getResources().getString(R.string.ibc_register_success_detail),
						getResources().getString(R.string.ibc_register_ok_title)
				), FetchingOkDialog).commitAllowingStateLoss();
				break;
			default:
				ToastHelper.getInstance(this).showShortToast(message);
				break;
		}

	}

	/**
	 * Any error reopens the registration request dialog.
	 */
	@Override
	public void onError(String msg) {
		showDialogById(DIALOG_REGISTER_REQUEST);
	}

	public void onAccountSelected(String email) {

	}

	private SingleMessageView ibcPendingView;

	/**
	 * The view is kept so that onLoginResult can resume its download. Outside the "ibc" security
	 * type nothing else happens. A stored IBC password with no logged-in session logs in directly;
	 * otherwise a registered account opens the login dialog, and an unregistered one runs the
	 * registration check.
	 */
	public void setMessageView(SingleMessageView singleMessageView) {
		ibcPendingView = singleMessageView;
		if (!Secmail.getSecurityType().equals("ibc")) {
			return;
		}
		IbcUtil iu =
				IbcUtil.getInstance();
		if (account.getIbcPassword() != null && (iu == null || !iu
				.isLoggedIn(account.getEmail()))) {

			startIbcLoginTask(account.getEmail(), account.getIbcPassword());
		} else if(account.isIbcRegistered()) {
			onRegisterJudged(1);
		} else {
			startIbcRegisterJudge();
        }

	}

	/**
	 * Acts only when both the menu and the view exist, switching the first menu item's icon
	 * according to the view's flagged state.
	 */
	public void updateStarIcon(SingleMessageView view) {
		if (optionsMenu != null && view != null) {
			if (view.flagged) {
				optionsMenu.getItem(0).setIcon(R.drawable.newui_ic_action_addstar);
			} else {
				optionsMenu.getItem(0).setIcon(R.drawable.icon_email_detail_star);
			}
		}
	}

	public void onAttachmentCountChanged(int count) {}

	@Override
	protected void onDestroy() {
		if (cursor != null) {
			cursor.close();
		}
		// The static previewCursor outlives the instance, so it is reset here.
		previewCursor = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		messageController.removeListener(messageListener);
		paused = true;
		// Unregistering pairs with the registration made in each onResume.
		unregisterReceiver(cursorUpdateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		messageController.addListener(messageListener);
		paused = false;
		// paused is cleared first; otherwise showActionDialog would defer the replayed dialog
		// again.
		if (pendingDialogId != -1) {
			showDialogById(pendingDialogId);
			pendingDialogId = -1;
		}
		cursorUpdateReceiver = new SubjectRefreshReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(cursorUpdateAction);
		registerReceiver(cursorUpdateReceiver, filter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void startActivity(Intent intent) {
		// Any intent whose toString() contains "mailto" opens the compose screen for the current
		// account instead of being started.
		if (intent.toString().indexOf("mailto") != -1) {
			MessageCompose.actionMailto(this, account, intent);
		} else {
			super.startActivity(intent);
		}
	}

}
