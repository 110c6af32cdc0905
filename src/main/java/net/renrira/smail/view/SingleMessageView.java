/*
 * Shows one message of a subject thread as a reusable list item, either collapsed (sender, date,
 * preview, badges) or expanded (subject, recipients, attachments and the HTML body in
 * messageWebView). initViews must run first: it looks up the child views and creates
 * messageController, messageReference, accountManager and securityHelper, which every bind uses. A
 * message is bound from a cursor row with setMessageFromCursor or from a MailMessage with
 * setMessage. Both fill the header fields, call updateSmimeStatus, bindHeader and bindRecipients,
 * and end in applyDisplayMode. When expanded and not yet loaded, the body comes from the
 * activity's cache through loadLocalMessage or loadRemoteMessage, or is requested from
 * MessagingController. Button clicks go through onClick to downloads, flagging, replying and the
 * recipient detail panel.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.MessageReference;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.MessageListBySubject;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.messaging.MessageCallback;
import net.renrira.smail.crypto.IbcServerAddress;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.fragment.ViewEmailAddressDialogFragment;
import net.renrira.smail.helper.AddressFormatter;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.mail.RecipientType;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.store.AttachmentPart;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;
import net.renrira.smail.photo.ContactAvatarCache;
import net.renrira.smail.provider.AttachmentProvider;
import net.renrira.smail.api.AutoConfigTask;
import net.renrira.smail.api.RequestCallback;
import net.renrira.smail.accountlist.SubjectMessageListAdapter;
import net.renrira.smail.util.TaskCanceller;

/**
 * View for a single message. It displays the subject, date, to, cc and everything else associated with the
 * message.
 */
public class SingleMessageView extends LinearLayout
        implements View.OnClickListener, AttachmentActions {
    /** This view's attachment section, looked up by initViews. */
    public LinearLayout attachmentPartLayout;
    MessageToastHandler webListener = new MessageToastHandler(this);
    /**
     * Size passed to the progress reporter and to the activity's network warning; it starts at 0
     * and is not assigned elsewhere in this class.
     */
    long messageSize = 0L;
    /** Set when the user cancels the download. */
    boolean cancelRequested = false;
    /**
     * Reset to false by initViews and by each bind. Set by the download_all button,
     * requestDownload(true) and hide(). It is passed as the last argument of loadMessageForView,
     * and startEncryptedDownload reads it.
     */
    public boolean fullDownloadRequested = false;
    Context context;
    /**
     * Activity used for cached messages, cache eviction and AttachmentView construction. It is set
     * by the three-argument constructor or setMessageListBySubject, unlike getActivity(), which
     * casts context.
     */
    MessageListBySubject messageListBySubject;

    /**
     * Registered with messageController in initViews and removed in onDetachedFromWindow.
     * loadCachedDecryptedMessage also calls it directly to replay a body that is still decrypting.
     */
    MessageLoadCallback loadListener = new MessageLoadCallback(this);
    /**
     * Passed to every controller load or download started from this view, and to the EAS
     * attachment download toggles.
     */
    private MessageProgressCallback progressReporter = new MessageProgressCallback(this);
    MessagingController messageController;
    /**
     * Created in initViews. Every bind overwrites uid, but only setMessageFromCursor fills
     * accountUuid and folderName, which later loads, the decrypt cache check and vadiateVerifyCode
     * read.
     */
    MessageReference messageReference;

    /**
     * Uid of the bound message, available in cursor mode before any MailMessage exists. It keys
     * the activity cache, the decryptingMessages map (after the account uuid) and the open/close
     * callbacks.
     */
    String messageUid;
    /**
     * A non-null cursor marks cursor mode: applyDisplayMode then takes the body from the activity
     * cache and loads it as a LocalMessage, while setMessage clears it to select the MimeMessage
     * path.
     */
    private Cursor cursor;

    /**
     * Set to true when the view leaves the window and back to false by each bind.
     */
    boolean detached;
    /**
     * The loaded message. It is null in cursor mode until the body is loaded, and hide() clears it
     * again before reloading.
     */
    MailMessage message;
    private MessageViewCallback selectionListener;
    /**
     * Cleared by each bind and set at the end of loadLocalMessage or loadRemoteMessage, so
     * applyDisplayMode loads the body at most once per binding.
     */
    private boolean bodyLoaded;
    private int position;

    Account account;
    String fromAddressList;
    EmailAddress[] from;
    EmailAddress[] to;
    EmailAddress[] cc;
    /**
     * These three contact tests are computed only in cursor mode.
     */
    boolean fromIsContact;
    boolean toIsContact;
    boolean ccIsContact;
    CharSequence senderDisplayName;
    CharSequence relativeTime;
    String longDate;
    String shortDate;
    /**
     * Comma-joined flag names, taken from the message flags or from the cursor flags column. When
     * message is null, substring tests on it take the place of isSet checks.
     */
    String flagsString;
    boolean seen;
    public boolean flagged;
    boolean answered;
    boolean forwarded;
    /**
     * Sent time from the cursor, assigned only in cursor mode. vadiateVerifyCode compares it with
     * the current time.
     */
    long sentTime;
    boolean smimeSigned;
    boolean smimeEncrypted;
    boolean downloadingFull;
    boolean hasAttachments;
    String previewSummary;


    String toAddressList;
    String ccAddressList;
    /**
     * Regular and inline attachment views. addAttachmentView and addInlineAttachmentView create
     * the lists lazily, and each body load clears the existing lists before walking the parts
     * again.
     */
    List<AttachmentView> attachments;
    List<AttachmentView> inlineAttachments;
    /**
     * Body HTML of the loaded message. addAttachmentViews rewrites its cid: references, and
     * updateDownloadAllVisibility and setVisible write it into messageWebView.
     */
    String messageHtml;
    private AccountManager accountManager;
    /**
     * Provides the sender display name, the contact tests, the signature and encryption states,
     * and the verification-mail tests.
     */
    private AddressFormatter securityHelper;
    private ContactAvatarCache fetchOptions;

    /**
     * Header names read from the local copy of an IBC verification mail in vadiateVerifyCode.
     */
    private static final String HEADER_VERICODE = "X-IBC-VeriCode";
    private static final String HEADER_REGGUID = "X-IBC-REGGUID";


    private TextView receiverOnExpandView;
    private LinearLayout receiverOnExpandLayout;
    private ContactPhotoCommonView contactPhoto;
    private TextView senderNameView;
    private TextView sendDateView;
    private ImageView flagView;
    private ImageView attachmentView;
    private ImageView attachmentIconView;
    private TextView messageSummaryView;
    private LinearLayout clickableLayout;
    private ImageView replyButton;
    private ImageView flagButton;


    private LinearLayout signEncryptFlagLayout;
    private TextView encryptedFlagView;


    public TextView attachmentShownTag;
    private ImageView unreadTagView;
    private TextView timeView;
    private LinearLayout attachmentDescribeLayout;


    private LinearLayout attachmentContainer;
    private RelativeLayout receiverTimeLayout;
    private RelativeLayout expandSenderLayout;
    private TextView showReceiverTimeView;
    private LinearLayout showReceiverTimeTable;
    private RelativeLayout downloadAllImageLayout;
    RelativeLayout downloadAllButton;
    RelativeLayout downloadAllEmailButton;
    private TextView attachmentDescribeView;
    private LinearLayout messageContentLayout;
    private RelativeLayout emailFromToLayout;
    private TextView emailFromToView;
    private RelativeLayout senderNameLayout;
    private LinearLayout itemContainer;
    private TextView subjectView;
    private FrameLayout subjectFrame;
    private TextView jiamiyouLogo;

    public MessageWebView messageWebView;
    /**
     * Download progress row. Each bind hides it, and it is hidden again when the web view finishes
     * a page.
     */
    RelativeLayout downloadProgressLayout;
    ProgressBar downloadProgressBar;
    TextView encryptHintView;
    TextView cancelButton;
    private View copyToReceiverRow;
    private TextView sendTimeView;
    private AutoExtViewGroup toReceiversGroup;
    private AutoExtViewGroup ccReceiversGroup;
    /**
     * Receives the EmailAddress stored as the tag of a recipient chip. While it is null, clicks on
     * chips do nothing.
     */
    private EmailAddressClickListener onClickReceiverListener;


    /**
     * The one- and two-argument constructors leave the activity and the address listener unset;
     * the setters fill them later. In every case initViews must run before a bind.
     */
    public SingleMessageView(Context context) {
        super(context);
        this.context = context;
    }

    public SingleMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SingleMessageView(Context context, EmailAddressClickListener onClickReceiverListener, MessageListBySubject mainActivity) {
        super(context);
        this.context = context;
        this.onClickReceiverListener = onClickReceiverListener;
        messageListBySubject = mainActivity;
    }

    /**
     * Used on the MimeMessage path: the download-all button is hidden and the message HTML is
     * returned as it is.
     */
    private String extractBodyText(MimeMessage message) {
        downloadAllButton.setVisibility(View.GONE);
        return message.getHtml();
    }

    /**
     * Returns a red, centered download notice instead of the body when an IBC-flagged signed or
     * encrypted message is partial, or is full but has no successful decryption check. For
     * example, flags X_IBC_OLYM, X_SMIME_ENCRYPTED and X_DOWNLOADED_FULL without
     * X_SMIME_ENCRYPTED_CHECK_SUCCESS give the notice and show the button. smimeEncrypted and
     * smimeSigned still hold the values from the last updateSmimeStatus call here.
     */
    private String buildBodyHtml(LocalMessage message) {
        String ret = null;
        if (message.isSet(Flag.X_IBC_OLYM)
                && (smimeEncrypted || smimeSigned)
                && (message.isSet(Flag.X_DOWNLOADED_PARTIAL) || (message
                .isSet(Flag.X_DOWNLOADED_FULL) && !message
                .isSet(Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS)))) {
            ret = "<div style=\"text-align:center; color: red;\">"
                    + getContext().getString(R.string.ibc_download_all_content) + "</div>";
            downloadAllButton.setVisibility(View.VISIBLE);
            downloadAllButton.setEnabled(true);
        } else {
            downloadAllButton.setVisibility(View.GONE);
            ret = message.getDisplayHtml();
        }

        return ret;
    }

    /**
     * Loads a MimeMessage body in the following order: clear the old views, build the HTML and the
     * preview, clear the lists, walk the parts, summarize the attachments and set their
     * visibility, and finally render through updateDownloadAllVisibility.
     */
    private void loadRemoteMessage(Account account, MimeMessage message, MessagingController controller,
                                   MessageLoadCallback listener) {
        clearAttachmentViews();
        // messageHtml must be set before addAttachmentViews, because the walk rewrites cid:
        // references inside it.
        messageHtml = extractBodyText(message);
        previewSummary = MailMessage.extractPreview(messageHtml);
        // The lists are emptied here, because clearAttachmentViews removes only the child views
        // from the container.
        if (attachments != null && attachments.size() > 0) {
            attachments.clear();
        }
        if (inlineAttachments != null && inlineAttachments.size() > 0) {
            inlineAttachments.clear();
        }
        addAttachmentViews(message, 0, message, account, controller, listener);
        if (attachments != null) {
            int count = attachments.size();
            long totalSize = 0L;
            // Adds up the size field of every regular attachment. For example, 1024 and 2048 bytes
            // give a count of 2 and a total of 3072, formatted by TaskCanceller.formatFileSize for
            // the description text.
            for (int i = 0; i < attachments.size(); i++) {
                totalSize += attachments.get(i).size;
            }
            attachmentDescribeView.setText("这封邮件含有" + count + "个附件（"
                    + TaskCanceller.formatFileSize(totalSize) + "）");
            if (count <= 0) {
                attachmentPartLayout.setVisibility(View.GONE);
            } else {
                // Encryption is re-read from the message or, without one, from flagsString. An
                // encrypted message shows its attachments only after a successful decryption
                // check.
                smimeEncrypted = this.message == null ? flagsString.contains("X_SMIME_ENCRYPTED")
                        : this.message.isSet(Flag.X_SMIME_ENCRYPTED);
                if (smimeEncrypted) {
                    if (this.message != null && this.message.isSet(Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS)) {
                        attachmentPartLayout.setVisibility(View.VISIBLE);
                    } else {
                        attachmentPartLayout.setVisibility(View.GONE);
                    }
                } else {
                    attachmentPartLayout.setVisibility(View.VISIBLE);
                    // Only in direct-message mode are the icon, the description and the container
                    // also made visible here. In cursor mode applyDisplayMode sets them from
                    // hasAttachments.
                    if (cursor == null) {
                        attachmentIconView.setVisibility(View.VISIBLE);
                        attachmentDescribeLayout.setVisibility(View.VISIBLE);
                        attachmentContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            attachmentPartLayout.setVisibility(View.GONE);
        }
        // The inline-attachment flag lets the show-images bar appear even when the HTML itself has
        // no images. This call is also what writes the HTML into the web view.
        updateDownloadAllVisibility(inlineAttachments != null && inlineAttachments.size() > 0);
        bodyLoaded = true;
    }

    /**
     * Loads a LocalMessage in the same order as loadRemoteMessage, but builds the HTML with
     * buildBodyHtml and refreshes hasAttachments and the preview from the message.
     * applyDisplayMode catches and logs its MessagingException.
     */
    void loadLocalMessage(Account account, LocalMessage message, MessagingController controller,
                                  MessageLoadCallback listener) throws MessagingException {
        clearAttachmentViews();
        messageHtml = buildBodyHtml(message);
        hasAttachments = message.hasAttachments();
        previewSummary = message.getPreview();
        if (attachments != null && attachments.size() > 0) {
            attachments.clear();
        }
        if (inlineAttachments != null && inlineAttachments.size() > 0) {
            inlineAttachments.clear();
        }
        addAttachmentViews(message, 0, message, account, controller, listener);
        if (attachments != null) {
            int count = attachments.size();
            long totalSize = 0L;
            for (int i = 0; i < attachments.size(); i++) {
                totalSize += attachments.get(i).size;
            }
            attachmentDescribeView.setText("这封邮件含有" + count + "个附件（"
                    + TaskCanceller.formatFileSize(totalSize) + "）");
            if (count <= 0) {
                attachmentPartLayout.setVisibility(View.GONE);
            } else {
                smimeEncrypted = this.message == null ? flagsString.contains("X_SMIME_ENCRYPTED")
                        : this.message.isSet(Flag.X_SMIME_ENCRYPTED);
                if (smimeEncrypted) {
                    if (this.message != null && this.message.isSet(Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS)) {
                        attachmentPartLayout.setVisibility(View.VISIBLE);
                    } else {
                        attachmentPartLayout.setVisibility(View.GONE);
                    }
                } else {
                    attachmentPartLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            attachmentPartLayout.setVisibility(View.GONE);
        }
        updateDownloadAllVisibility(inlineAttachments != null && inlineAttachments.size() > 0);
        bodyLoaded = true;
        // The loaded message may now carry decryption outcome flags, so the S/MIME badge is
        // refreshed. The verification-mail check then reads headers from the local store.
        updateSmimeStatus();
        vadiateVerifyCode();
    }

    /**
     * Walks the part tree and adds a view for every attachment; inline images get their
     * "cid:" references replaced by provider URIs.
     */
    private void addAttachmentViews(MailPart part, int depth, MailMessage message, Account account,
                                    MessagingController controller, MessageCallback listener) {
        // Multipart bodies are walked depth-first in part order, so attachment views appear in the
        // order their parts occur.
        if (part.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getBody();
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                addAttachmentViews(multipart.getBodyPart(i), depth + 1, message, account, controller, listener);
            }
        } else if (part instanceof AttachmentPart) {
            // When populateFromPart returns true, the view is a regular attachment and goes into
            // the list and the container; when it returns false, it is kept only in the inline
            // list and not added to the layout.
            AttachmentView view = new AttachmentView(messageListBySubject, this);
            try {
                if (view.populateFromPart(part, message, account, controller, this)) {
                    addAttachmentView(view);
                } else {
                    addInlineAttachmentView(view);
                }
                // When the part has a Content-ID and a stored attachment id (anything but -1),
                // every literal "cid:<id>" in the HTML is replaced by the provider URI. For
                // example, id "img1@x" with attachment id 42 becomes the URI from
                // getAttachmentUri(account, 42). Pattern.quote keeps characters such as '.' or '$'
                // in the id from acting as regex syntax.
                long attachmentId = ((AttachmentPart) part).getAttachmentId();
                if (!StringUtils.isEmpty(part.getContentId()) && attachmentId != -1L && messageHtml != null) {
                    Uri uri = AttachmentProvider.getAttachmentUri(this.account, attachmentId);
                    messageHtml = messageHtml.replaceAll(Pattern.quote("cid:" + part.getContentId()), uri.toString());
                }
            } catch (Exception e) {
                // A failing part is logged and the walk goes on with the next part.
                Logger.e("secmail", "Error adding attachment view", e);
            }
        } else if (part.getBody() == null) {
            AttachmentView view = new AttachmentView(getContext(), this);
            try {
                if (view.populateFromPart(part, message, account, controller, this)) {
                    addAttachmentView(view);
                } else {
                    addInlineAttachmentView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a list of the form "a:b:n;a:b:n;..." into server entries.
     */
    private List<IbcServerAddress> parseIbcServers(String value) {
        // Entries are split on ';' and fields on ':', and only entries with exactly three fields
        // are kept. The input must contain at least one ';': "h:p:1;" yields one entry, while
        // "h:p:1" yields none. A non-numeric third field throws NumberFormatException from
        // Integer.parseInt.
        List<IbcServerAddress> list = new ArrayList<>();
        if (value != null && value.contains(";") && value.length() > 0) {
            String[] entries = value.split("\\;");
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].length() > 0 && entries[i].contains(":")) {
                    String[] fields = entries[i].split("\\:");
                    if (fields.length == 3) {
                        list.add(new IbcServerAddress(fields[0], fields[1], Integer.parseInt(fields[2])));
                    }
                }
            }
        }
        return list;
    }


    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; each case updates the UI first and then starts the
        // matching action.
        switch (view.getId()) {
            // 下载邮件按钮
            case R.id.download_all:
                // Re-enables the cancel button and marks the full download as requested before
                // startEncryptedDownload, which reads that flag.
                cancelButton.setEnabled(true);
                cancelButton.setBackgroundResource(R.drawable.icon_attach_download_cancel);
                encryptHintView.setText(R.string.downloading_encrypted_email);
                fullDownloadRequested = true;
                startEncryptedDownload();
                break;
            //取消下载
            case R.id.btn_cancel:
                // Records the cancel and greys out the button so it cannot be pressed twice. For
                // EAS accounts it also toggles the download of the first attachment named
                // "osmail.html"; other store types do nothing more here.
                cancelRequested = true;
                cancelButton.setEnabled(false);
                cancelButton.setBackgroundResource(R.drawable.icon_attach_download_cancel_gray);
                encryptHintView.setText(R.string.cancel_download_email);

                if ("EAS".equals(AccountInfoReader.decodeStoreUri(account.getStoreUri()).type)) {
                    if (attachments != null && !attachments.isEmpty()) {
                        for (int i = 0; i < attachments.size(); i++) {
                            AttachmentView av = attachments.get(i);
                            if (av != null && "osmail.html".equals(av.fileName)) {
                                av.toggleDownload(true, messageReference, progressReporter);
                                break;
                            }
                        }
                    }
                }
                break;
            // Opens the address dialog for the first From address, passing a new EmailAddress
            // built from its address and personal name. Nothing happens when there is no sender.
            case R.id.tv_receiver_on_expand:
                if (from != null && from.length > 0) {
                    EmailAddress ad = new EmailAddress(from[0].getAddress(), from[0].getPersonal());
                    ViewEmailAddressDialogFragment.newInstance(getContext(), account, ad)
                            .show(getActivity().getFragmentManager(), "ViewEmailAddressDialogFragment");
                }
                break;
            case R.id.flagBtnView:
                toggleFlagged();
                break;
            case R.id.showRevicerTimeView:
                // 显示收信人、发信时间
                toggleReceiverTime();
                break;
            case R.id.replyBtnView:
                // 回复邮件
                replyToMessage();
                break;
            // 下载邮件按钮
            case R.id.download_all_email:
                // Same button reset as for download_all, but with the POP hint. downloadPopEmail
                // does nothing when the message is already fully downloaded.
                cancelButton.setEnabled(true);
                cancelButton.setBackgroundResource(R.drawable.icon_attach_download_cancel);
                encryptHintView.setText(R.string.downloading_all_pop_email);
                // 开始下载原文邮件
                downloadPopEmail();
                break;
            case R.id.download_all_image:
                // 显示图片
                hideDownloadAll();
                if (inlineAttachments != null && inlineAttachments.size() > 0) {
                    // Inline images are parts of the message: each one is loaded quietly, and the
                    // body is shown again (setVisible) once its content is there.
                    for (int i = 0; i < inlineAttachments.size(); i++) {
                        inlineAttachments.get(i).toggleDownload(false);
                    }
                }
                break;
            // Any other id, including the other views initViews registers with this listener, is
            // ignored.
            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters loadListener so the controller stops calling back into a view that has left
        // the window. The controller is fetched here if initViews never ran.
        detached = true;

        if (messageController == null)
            messageController = MessagingController.getInstance(getActivity().getApplication());
        messageController.removeListener(loadListener);
        super.onDetachedFromWindow();
    }

    public void setMessageListBySubject(MessageListBySubject mainActivity) {
        this.messageListBySubject = mainActivity;
    }

    /**
     * Display a message object.
     *
     * @param message     the message to show
     * @param pos         position of the message in the list
     * @param listener    callback for expanding and collapsing
     * @param fetchOption options for loading the contact picture
     * @param expanded    whether the message is shown expanded
     * @param subject     the subject to show
     */
    public void setMessage(MailMessage message,
                           int pos,
                           SubjectMessageListAdapter listener,
                           ContactAvatarCache fetchOption,
                           boolean expanded,
                           String subject) {

        // The previous message's attachment views and HTML are cleared before any state is
        // replaced, because this view is reused.
        clearAttachmentViews();

        // A null cursor selects direct-message mode, which applyDisplayMode later loads as a
        // MimeMessage.
        this.cursor = null;
        this.fullDownloadRequested = false;
        this.message = message;
        this.messageUid = this.message.getUid();
        this.detached = false;
        this.selectionListener = listener;
        this.bodyLoaded = false;
        this.position = pos;
        this.fetchOptions = fetchOption;

        // The flags are joined with ',' so flagsString has the same form as the cursor flags
        // column, and the substring checks elsewhere work in both modes.
        this.flagsString = NetworkHelper.join(this.message.getFlags(), ',');

        this.seen = this.message.isSet(Flag.SEEN);
        this.flagged = this.message.isSet(Flag.FLAGGED);
        this.answered = this.message.isSet(Flag.ANSWERED);
        this.forwarded = this.message.isSet(Flag.FORWARDED);

        // The relative time, short date and long date all come from getSentDate(), so the message
        // must have a sent date.
        this.relativeTime = DateUtils.getRelativeTimeSpanString(getContext(), this.message.getSentDate().getTime());
        this.hasAttachments = this.message.hasAttachments();
        this.previewSummary = this.message.getPreview();

        // Only the uid of messageReference changes; its folderName and accountUuid keep the values
        // from the last cursor bind.
        this.messageReference.uid = this.message.getUid();


        this.shortDate = DateUtils.formatDateTime(getContext(), this.message.getSentDate().getTime(),
                DateUtils.FORMAT_SHOW_TIME);
        this.longDate = DateUtils.formatDateTime(getContext(), this.message.getSentDate().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

        this.from = this.message.getFrom();

        // If reading the recipients fails, the error is printed and to and cc keep their previous
        // values, which bindHeader and bindRecipients then read.
        try {
            this.to = this.message.getRecipients(RecipientType.TO);
            this.cc = this.message.getRecipients(RecipientType.CC);
        } catch (MessagingException e) {
            e.printStackTrace();
        }


        this.senderDisplayName = this.securityHelper.getSenderDisplayName(this.account, this.from, this.to);

        // S/MIME state is computed before bindHeader, because the header chooses the logo and the
        // subject prefix from smimeEncrypted.
        updateSmimeStatus();

        bindHeader(subject);
        bindRecipients();
        // Resets the detail panel, the image bar, the download button and the progress row,
        // because the view is reused between messages.
        this.receiverTimeLayout.setVisibility(View.GONE);
        this.showReceiverTimeView.setText("详情");
        this.downloadAllImageLayout.setVisibility(View.GONE);
        this.downloadAllButton.setVisibility(View.GONE);
        this.downloadProgressLayout.setVisibility(View.GONE);

        applyDisplayMode(expanded);
    }

    private void bindHeader(String subject) {
        // The avatar gets the first From address, or null when the list is empty.
        this.contactPhoto.setContact(this.from.length > 0 ? this.from[0] : null, this.fetchOptions);
        this.senderNameView.setText(senderDisplayName);
        this.receiverOnExpandView.setText(senderDisplayName);

        // The same logic is in setSubject; keep the two in step.
        if (this.smimeEncrypted) {
            this.jiamiyouLogo.setVisibility(View.VISIBLE);
            this.subjectView.setText("\u3000\u3000  " + subject);
        } else {
            this.jiamiyouLogo.setVisibility(View.GONE);
            this.subjectView.setText(subject);
        }

        this.sendDateView.setText(this.relativeTime);
        this.timeView.setText(this.relativeTime);

        String receiver = "";
        if (this.to.length > 0) {
            for (EmailAddress e : this.to) {
                String contactName = e.getPersonal();
                String contactEmail = e.getAddress();
                if (contactName != null && !contactName.equals("") && !contactName.equals(contactEmail) && (contactEmail == null || !contactEmail.contains(contactName))) {
                    receiver += contactName + "，";
                } else {
                    receiver += contactEmail + "，";
                }
            }
        }

        // Removes the trailing full-width comma, so "A，B，" becomes "A，B".
        if (receiver.length() > 0 && receiver.contains("，")) {
            if (receiver.charAt(receiver.length() - 1) == '，') {
                receiver = receiver.substring(0, receiver.length() - 1);
            }
        }

        CharSequence from = this.senderDisplayName;
        // Both sides are cut to their first 10 characters plus "..." when longer than 10, so a
        // 12-character "abcdefghijkl" becomes "abcdefghij...".
        CharSequence f = (from.length() > 10) ? from.subSequence(0, 10) + "..." : from;
        CharSequence t = (receiver.length() > 10) ? receiver.substring(0, 10) + "..." : receiver;

        this.emailFromToView.setText(f + " 发至 " + t);
    }


    private void hideDownloadAll() {
        // Only unblocks images and hides the bar. The page is redrawn by a later setText from
        // setVisible or updateDownloadAllVisibility.
        messageWebView.setBlockNetworkImages(false);
        downloadAllImageLayout.setVisibility(View.GONE);
    }

    private void bindRecipients() {
        // Rebuilds one chip per To address on every bind. The label rule parses as null, empty,
        // equal to the address, or (address non-null and containing the name), because && binds
        // tighter than ||.
        if (this.to.length > 0) {
            toReceiversGroup.removeAllViews();

            for (EmailAddress e : this.to) {
                String address = e.getPersonal();
                if (address == null || address.equals("") || address.equals(e.getAddress()) || e.getAddress() != null && e.getAddress().contains(address)) {
                    address = e.getAddress();
                }

                TextView mail = new TextView(context);
                mail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mail.setBackgroundResource(R.drawable.mail_address_item_bg);
                mail.setGravity(Gravity.CENTER);
                mail.setTextColor(context.getResources().getColor(R.color.text_color_gray));
                mail.setTextAppearance(context, android.R.style.TextAppearance_Small);
                mail.setText(address);
                mail.setTextSize(15.0F);
                // The EmailAddress is stored as the tag, so the shared click handler can pass it
                // to onClickReceiverListener.
                mail.setTag(e);
                mail.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                mail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onClickReceiverListener != null) {
                            onClickReceiverListener.onEmailAddressClicked((EmailAddress) v.getTag());
                        }
                    }
                });
                toReceiversGroup.addView(mail);
            }
        } else {
            toReceiversGroup.removeAllViews();
        }

        // With no CC addresses the whole CC row is hidden, not just emptied.
        if (this.cc.length > 0) {
            ccReceiversGroup.removeAllViews();
            copyToReceiverRow.setVisibility(View.VISIBLE);

            for (EmailAddress e : this.cc) {
                String address = e.getPersonal();
                if (address == null || address.equals("") || address.equals(e.getAddress()) || e.getAddress() != null && e.getAddress().contains(address)) {
                    address = e.getAddress();
                }

                TextView mail = new TextView(context);
                mail.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mail.setBackgroundResource(R.drawable.mail_address_item_bg);
                mail.setGravity(Gravity.CENTER);
                mail.setTextColor(context.getResources().getColor(R.color.text_color_gray));
                mail.setTextAppearance(context, android.R.style.TextAppearance_Small);
                mail.setText(address);
                mail.setTextSize(15.0F);
                mail.setTag(e);
                mail.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                mail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onClickReceiverListener != null) {
                            onClickReceiverListener.onEmailAddressClicked((EmailAddress) v.getTag());
                        }
                    }
                });
                ccReceiversGroup.addView(mail);
            }
        } else {
            ccReceiversGroup.removeAllViews();
            copyToReceiverRow.setVisibility(View.GONE);
        }

        sendTimeView.setText(this.longDate);
    }

    final MessageListBySubject getActivity() {
        // The context must be a MessageListBySubject; any other context makes every getActivity()
        // caller throw ClassCastException.
        return (MessageListBySubject) this.context;
    }


    /**
     * Set message display mode
     *
     * @param expanded true for expand the message
     */
    public void applyDisplayMode(boolean expanded) {

        // Read state is refreshed on each call, from the message or else from the cursor read
        // column (1 means read).
        this.seen = (this.message == null ? this.cursor.getInt(ACCOUNT_READ_COLUMN) == 1 : this.message.isSet(Flag.SEEN));

        // The expanded branch shows the subject, the content, the details toggle and the reply
        // button, and hides the collapsed date, flag, attachment and summary views.
        if (expanded) {
            timeView.setVisibility(View.VISIBLE);

            this.unreadTagView.setVisibility(View.GONE);
            signEncryptFlagLayout.setVisibility(View.GONE);
            emailFromToLayout.setVisibility(View.VISIBLE);
            senderNameLayout.setVisibility(View.GONE);
            itemContainer.setBackgroundResource(R.color.transparent);
            setBackgroundResource(R.color.white);
            subjectFrame.setVisibility(View.VISIBLE);

            messageContentLayout.setVisibility(View.VISIBLE);
            this.showReceiverTimeView.setVisibility(View.VISIBLE);
            this.replyButton.setVisibility(View.VISIBLE);

            this.sendDateView.setVisibility(View.GONE);
            this.flagView.setVisibility(View.GONE);
            this.attachmentView.setVisibility(View.GONE);
            this.messageSummaryView.setVisibility(View.GONE);
            this.messageSummaryView.setBackgroundResource(R.drawable.mail_address_item_bg);

            // The hidden summary view is given the first sender address, or empty text when there
            // is none.
            if (this.from.length != 0 && this.from[0].getAddress() != null) {
                this.messageSummaryView.setText(this.from[0].getAddress());
            } else {
                this.messageSummaryView.setText("");
            }
            if (this.hasAttachments) {
                attachmentIconView.setVisibility(View.VISIBLE);
                attachmentDescribeLayout.setVisibility(View.VISIBLE);
                attachmentContainer.setVisibility(View.VISIBLE);
                // notifyAttachmentPosition runs 1000 ms later through a Handler on the calling
                // thread's looper, and reports only if the attachment tag is shown by then. Any
                // body still decrypting in the background is then replayed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        notifyAttachmentPosition();
                    }
                }, 1000L);
                loadCachedDecryptedMessage();
            } else {
                // With no attachments, the activity is told there is nothing to overview, with
                // count 0, y 0, no view and position -1.
                getActivity().updateAttachmentOverview(0, 0, null, -1);
                attachmentIconView.setVisibility(View.GONE);
                attachmentDescribeLayout.setVisibility(View.GONE);
                attachmentContainer.setVisibility(View.GONE);
            }
            if (flagged) {
                flagButton.setVisibility(View.VISIBLE);
                flagButton.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.newui_ic_action_addstar));
            } else {
                flagButton.setVisibility(View.GONE);
                flagButton.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_messageview_head_removestar));
            }

            // The body is loaded once per binding. In cursor mode the activity cache is checked by
            // uid; if no message is available, a controller load starts and the return skips the
            // onMessageOpened callback below.
            if (!this.bodyLoaded) {
                if (this.cursor != null) {
                    this.message = this.messageListBySubject.getCachedMessage(this.messageUid);
                }
                if (this.message == null) {
                    requestFullBody();
                    return;
                }
                try {
                    // The cast depends on the binding mode: cursor-bound messages are LocalMessage
                    // instances, and directly set messages are MimeMessage instances. Any
                    // exception thrown while loading is logged.
                    if (this.cursor != null) {
                        loadLocalMessage(this.account, (LocalMessage) this.message, messageController, null);
                    } else {
                        loadRemoteMessage(this.account, (MimeMessage) this.message, messageController, null);
                    }
                } catch (Exception e) {
                    Logger.e("secmail", "Error loading message body", e);
                }
            }
        } else {
            // The collapsed branch clears the activity's attachment overview, shows the unread dot
            // only for unread mail, and shows the sender line, date and preview.
            getActivity().updateAttachmentOverview(0, 0, null, -1);
            timeView.setVisibility(View.GONE);

            if (seen) {
                this.unreadTagView.setVisibility(View.GONE);
            } else {
                this.unreadTagView.setVisibility(View.VISIBLE);
            }

            signEncryptFlagLayout.setVisibility(View.VISIBLE);
            emailFromToLayout.setVisibility(View.GONE);
            senderNameLayout.setVisibility(View.VISIBLE);
            itemContainer.setBackgroundResource(R.drawable.mail_detaillist_item_bg);
            setBackgroundResource(R.color.transparent);
            subjectFrame.setVisibility(View.GONE);
            messageContentLayout.setVisibility(View.GONE);
            this.showReceiverTimeView.setVisibility(View.GONE);
            this.replyButton.setVisibility(View.GONE);
            this.flagButton.setVisibility(View.GONE);

            this.sendDateView.setVisibility(View.VISIBLE);
            this.messageSummaryView.setVisibility(View.VISIBLE);
            this.messageSummaryView.setBackgroundResource(R.color.transparent);
            this.attachmentIconView.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(this.previewSummary)) {
                String tip1 = getContext().getString(R.string.ibc_download_all_content);
                messageSummaryView.setText(previewSummary);

                // For encrypted mail whose preview contains a fixed Chinese phrase, the preview is
                // replaced by the download-all notice string.
                if (smimeEncrypted && previewSummary.contains("来自网易邮箱的超大附件")) {
                    messageSummaryView.setText(tip1);
                }
            } else {
                messageSummaryView.setText(getContext().getString(R.string.no_preview));
            }


            if (this.hasAttachments) {
                this.attachmentView.setVisibility(View.VISIBLE);
            } else {
                this.attachmentView.setVisibility(View.GONE);
            }

            if (flagged) {
                flagView.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_message_detail_icon));
                flagView.setVisibility(View.VISIBLE);
            } else {
                flagView.setVisibility(View.GONE);
            }
        }

        // Tells selectionListener, when set, that this uid was opened or closed. This is reached
        // only when the early return above did not happen.
        if (expanded) {
            if (this.selectionListener != null) {
                this.selectionListener.onMessageOpened(this.messageUid, this);
            }
        } else {
            if (this.selectionListener != null) {
                this.selectionListener.onMessageClosed(this.messageUid);
            }
        }
    }


    @Override
    public boolean isVisible() {
        // Counts as visible while the activity is not finishing.
        return !getActivity().isFinishing();
    }

    @Override
    public void setVisible(boolean visible) {
        // Redraws the body with network images allowed. It does nothing for false or when no HTML
        // has been built yet.
        if (visible && messageHtml != null) {
            this.messageWebView.setBlockNetworkImages(false);
            this.messageWebView.setText(this.messageHtml);
        }
    }

    /**
     * Set called to display a message for a Cursor. Only message headers are loaded from the Cursor.
     * When the detailed view is needed the message is loaded through MessagingController.
     *
     * @param cursor  contain the data for this view
     * @param posit   message pos in cursor
     * @param listen  callback
     * @param options options for loading the contact picture
     */
    public void setMessageFromCursor(Cursor cursor,
                                     int posit,
                                     MessageViewCallback listen,
                                     ContactAvatarCache options,
                                     boolean expanded,
                                     String subject) {

        clearAttachmentViews();
        this.fullDownloadRequested = false;

        // set cursor info
        this.cursor = cursor;
        // The cursor must already be positioned on the row, with the column order of the
        // ACCOUNT_*_COLUMN constants.
        this.messageUid = cursor.getString(ACCOUNT_UID_COLUMN);
        this.detached = false;
        this.selectionListener = listen;
        // message was just set to null, so each ternary below reads its cursor column.
        this.message = null;
        this.bodyLoaded = false;
        this.position = posit;

        // The account is looked up by the uuid column; later calls such as isContact and
        // getSenderDisplayName use it.
        this.account = this.accountManager.getAccount(cursor.getString(ACCOUNT_UUID_COLUMN));

        this.fetchOptions = options;

        this.flagsString = (this.message == null ? cursor.getString(ACCOUNT_FLAGS_COLUMN)
                : NetworkHelper.join(this.message.getFlags(), ','));

        // The flag columns are ints where 1 means set; the attachment column counts as set for any
        // value above 0.
        this.seen = (this.message == null ? cursor.getInt(ACCOUNT_READ_COLUMN) == 1 : this.message.isSet(Flag.SEEN));
        this.flagged = (this.message == null ? cursor.getInt(ACCOUNT_FLAG_COLUMN) == 1 : this.message.isSet(Flag.FLAGGED));
        this.answered = (this.message == null ? cursor.getInt(ACCOUNT_ANSWERED_COLUMN) == 1 : this.message.isSet(Flag.ANSWERED));
        this.forwarded = (this.message == null ? cursor.getInt(ACCOUNT_FORWARDED_COLUMN) == 1 : this.message.isSet(Flag.FORWARDED));
        this.fromAddressList = cursor.getString(ACCOUNT_SENDER_LIST_COLUMN);
        this.toAddressList = cursor.getString(ACCOUNT_TO_LIST_COLUMN);
        this.ccAddressList = cursor.getString(ACCOUNT_CC_LIST_COLUMN);

        this.relativeTime = DateUtils.getRelativeTimeSpanString(getContext(), cursor.getLong(ACCOUNT_DATE_COLUMN));
        this.hasAttachments = (this.message == null ? cursor.getInt(ACCOUNT_HAS_ATTACHMENT_COLUMN) > 0 : this.message.hasAttachments());
        this.previewSummary = (this.message == null ? cursor.getString(ACCOUNT_PREVIEW_COLUMN) : this.message.getPreview());


        // Unlike setMessage, this fills all three fields of messageReference, which later
        // controller loads and folder lookups rely on.
        this.messageReference.accountUuid = cursor.getString(ACCOUNT_UUID_COLUMN);
        this.messageReference.folderName = cursor.getString(ACCOUNT_FOLDER_COLUMN);
        this.messageReference.uid = cursor.getString(ACCOUNT_UID_COLUMN);

        this.shortDate = DateUtils.formatDateTime(getContext(), cursor.getLong(ACCOUNT_DATE_COLUMN), DateUtils.FORMAT_SHOW_TIME);
        this.longDate = DateUtils.formatDateTime(getContext(), cursor.getLong(ACCOUNT_DATE_COLUMN),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

        this.sentTime = cursor.getLong(ACCOUNT_SEND_TIME_COLUMN);
        // The From, To and CC arrays are parsed from the stored address list strings.
        this.from = EmailAddress.parse(this.fromAddressList);
        this.to = EmailAddress.parse(this.toAddressList);
        this.cc = EmailAddress.parse(this.ccAddressList);

        this.fromIsContact = this.securityHelper.isContact(this.account, this.from);
        this.toIsContact = this.securityHelper.isContact(this.account, this.to);
        this.ccIsContact = this.securityHelper.isContact(this.account, this.cc);

        this.senderDisplayName = this.securityHelper.getSenderDisplayName(this.account, this.from, this.to);

        updateSmimeStatus();

        bindHeader(subject);
        bindRecipients();

        //默认收件人时间是不显示的所以隐藏详情展开layout
        this.receiverTimeLayout.setVisibility(View.GONE);
        this.showReceiverTimeView.setText("详情");
        this.downloadAllImageLayout.setVisibility(View.GONE);
        this.downloadAllButton.setVisibility(View.GONE);
        this.downloadProgressLayout.setVisibility(View.GONE);
        // timeView starts hidden; applyDisplayMode shows it again when the item is expanded.
        timeView.setVisibility(View.GONE);
        applyDisplayMode(expanded);
    }

    /**
     * Update flag for hide and show
     */
    public void updateSmimeStatus() {
        // With a message the flags are read directly; otherwise these are substring tests on
        // flagsString.
        this.smimeSigned = (this.message == null ? this.flagsString.contains("X_SMIME_SIGNED") : this.message
                .isSet(Flag.X_SMIME_SIGNED));
        this.smimeEncrypted = (this.message == null ? this.flagsString.contains("X_SMIME_ENCRYPTED") : this.message
                .isSet(Flag.X_SMIME_ENCRYPTED));
        Flag type;

        if (this.smimeSigned) {
            type = this.securityHelper.getSignatureState(this.flagsString, this.message);

            switch (type) {
                default:
                    break;
            }
        }

        // The encrypted badge stays visible unless getEncryptionState reports
        // X_SMIME_ENCRYPTED_CHECK_FAIL.
        if (this.smimeEncrypted) {
            this.encryptedFlagView.setVisibility(View.VISIBLE);
            type = this.securityHelper.getEncryptionState(this.flagsString, this.message);
            switch (type) {
                case X_SMIME_ENCRYPTED_CHECK_FAIL:
                    this.encryptedFlagView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        } else {
            this.encryptedFlagView.setVisibility(View.GONE);
        }
    }

    public void redecryptMessage() {
        // Acts only on a fully downloaded message. It then checks the network, the IBC engine and
        // the account's private key, in that order. With a key it reloads the message with the
        // full flag set to true; without one it hands this view to the activity's setMessageView.
        if (this.message != null && this.message.isSet(Flag.X_DOWNLOADED_FULL)) {
            if (!NetworkHelper.isNetworkAvailable(getActivity())) {
                ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.network_is_not_available);
            } else {
                IbcUtil ibcUtil = IbcUtil.getInstance();
                if (ibcUtil == null) {
                    ToastHelper.getInstance(getContext()).showShortToastResId(R.string.ibc_engine_error);
                } else {
                    if (ibcUtil.hasPrivateKey(this.account.getEmail())) {
                        messageController.loadMessageForView(
                                this.account,
                                this.messageReference.folderName,
                                this.messageReference.uid,
                                progressReporter, true);
                    } else {
                        getActivity().setMessageView(this);
                    }
                }
            }
        }
    }

    private void clearAttachmentViews() {
        // Empties the container and the web view. The attachment lists are cleared by the callers.
        this.attachmentContainer.removeAllViews();
        this.messageWebView.setText("");
    }


    /**
     * Shows a message that is still being decrypted in the background.
     */
    private void loadCachedDecryptedMessage() {

        // The key is the account uuid followed directly by the uid, so uuid "u1" and uid "42" give
        // "u142".
        MailMessage cachedMessage = Secmail.decryptingMessages.get(account.getUuid() + messageUid);

        // A body is replayed only while its decryption has neither succeeded nor failed, and only
        // if it belongs to the same folder. It is fed to loadListener as started and
        // body-available, and then messageSize progress is reported. messageReference.folderName
        // must not be null here.
        if (cachedMessage != null
                && !cachedMessage.isSet(Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS)
                && !cachedMessage.isSet(Flag.X_SMIME_ENCRYPTED_CHECK_FAIL)
                && messageReference.folderName.equals(cachedMessage.getFolder().getName())) {
            this.loadListener.loadMessageForViewStarted(this.account, this.messageReference.folderName,
                    this.messageReference.uid);
            this.loadListener.loadMessageForViewBodyAvailable(this.account, this.messageReference.folderName,
                    this.messageReference.uid, cachedMessage);
            this.progressReporter.reportProgress(messageSize);
        }
    }

    /** Under S/MIME encrypted mail is decrypted as it is shown. */
    private void requestFullBody() {

        // The last argument is true when a full download was requested or when Secmail's security
        // type is not "ibc". For example, type "ibc" with no request gives false.
        messageController.loadMessageForView(this.account,
                this.messageReference.folderName,
                this.messageReference.uid,
                this.progressReporter, this.fullDownloadRequested || !"ibc".equals(Secmail.getSecurityType()));
    }


    public void toggleFlagged() {
        // Does nothing until a message object is bound, so a cursor-mode item cannot be flagged
        // before its body is loaded. The button is shown only while the message is flagged.
        if (this.message != null) {
            boolean newState = !this.message.isSet(Flag.FLAGGED);
            messageController.setFlag(this.account, this.message.getFolder().getName(), new MailMessage[]{this.message}, Flag.FLAGGED, newState);
            this.flagged = newState;
            flagButton.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_messageview_head_star));
            if (flagged) {
                flagButton.setVisibility(View.VISIBLE);
            } else {
                flagButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports the on-screen position of attachmentShownTag to the activity.
     */
    final void notifyAttachmentPosition() {
        if (attachmentShownTag.isShown()) {
            int[] locations = new int[2];
            // locations[1] is the tag's on-screen y coordinate. It is sent with the regular
            // attachment count (0 when the list was never created), this view and the list
            // position.
            attachmentShownTag.getLocationOnScreen(locations);
            int num = 0;
            if (attachments != null) {
                num = attachments.size();
            }
            getActivity().updateAttachmentOverview(num, locations[1], this, position);
        }
    }

    public void replyToMessage() {
        // Passes the currently loaded message and this item's list position to the activity's
        // reply options.
        getActivity().showReplyOptions(this.message, null, this.position);
    }

    private void downloadPopEmail() {
        // Runs only for messages that are not fully downloaded. It clears any earlier cancel and
        // disables and hides the button so a second download cannot start.
        if (!message.isSet(Flag.X_DOWNLOADED_FULL)) {
            this.downloadingFull = true;
            this.cancelRequested = false;
            this.downloadAllEmailButton.setEnabled(false);
            this.downloadAllEmailButton.setVisibility(View.GONE);
            this.messageController.downloadFullMessage(this.account, this.messageReference.folderName, this.messageReference.uid, this.progressReporter);
        }
    }

    private void toggleMessageContent() {
        // Switches between the two modes based on whether the content layout is currently gone.
        if (messageContentLayout.getVisibility() == View.GONE) {
            applyDisplayMode(true);
        } else {
            applyDisplayMode(false);
        }
    }

    private void startEncryptedDownload() {
        // Checks in order: a full download requested while any background decryption is pending
        // shows a toast; then the network; then the IBC engine; then the private key, whose
        // absence hands the view to setMessageView. Over Wi-Fi, or on mobile data when the account
        // allows it, requestDownload(false) runs; otherwise the activity shows a size warning.
        if (fullDownloadRequested
                && Secmail.decryptingMessages != null
                && Secmail.decryptingMessages.size() > 0) {
            ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.background_decrypting_not_stoped);
        } else {
            if (!NetworkHelper.isNetworkAvailable(getActivity())) {
                ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.network_is_not_available);
            } else {
                IbcUtil ibcUtil = IbcUtil.getInstance();
                if (ibcUtil == null) {
                    ToastHelper.getInstance(getContext()).showShortToastResId(R.string.ibc_engine_error);
                } else {
                    if (ibcUtil.hasPrivateKey(this.account.getEmail())) {
                        if (NetworkHelper.isWifiConnected(getActivity())) {
                            requestDownload(false);
                        } else if (this.account.isDownloadOnMobileAllowed()) {
                            requestDownload(false);
                        } else {
                            getActivity().showNetworkWarning(this, this.messageSize);
                        }
                    } else {
                        getActivity().setMessageView(this);
                    }
                }
            }
        }
    }

    private void toggleReceiverTime() {
        // When the detail panel is gone, it is opened and the compact time and from/to line are
        // hidden; otherwise the panel is closed and they are shown again.
        if (receiverTimeLayout.getVisibility() == View.GONE) {
            timeView.setVisibility(View.GONE);
            showReceiverTimeView.setText("隐藏");

            receiverTimeLayout.setVisibility(View.VISIBLE);
            receiverOnExpandLayout.setVisibility(View.VISIBLE);

            emailFromToView.setVisibility(View.GONE);

            // Re-add every receiver view so the groups lay them out again
            for (int i = 0, n = toReceiversGroup.getChildCount(); i < n; i++) {
                TextView v = (TextView) toReceiversGroup.getChildAt(0);
                toReceiversGroup.removeView(v);
                toReceiversGroup.addView(v);
            }
            for (int i = 0, n = ccReceiversGroup.getChildCount(); i < n; i++) {
                TextView v = (TextView) ccReceiversGroup.getChildAt(0);
                ccReceiversGroup.removeView(v);
                ccReceiversGroup.addView(v);
            }
        } else {
            timeView.setVisibility(View.VISIBLE);
            emailFromToView.setVisibility(View.VISIBLE);

            receiverOnExpandLayout.setVisibility(View.GONE);
            showReceiverTimeView.setText("详情");
            receiverTimeLayout.setVisibility(View.GONE);
        }
    }

    private void checkIbcKey() {
        // Reports a missing IBC engine with a toast, and hands the view to the activity when the
        // account has no private key.
        IbcUtil ibcUtil = IbcUtil.getInstance();
        if (ibcUtil == null) {
            ToastHelper.getInstance(getContext()).showShortToastResId(R.string.ibc_engine_error);
        } else if (!ibcUtil.hasPrivateKey(this.account.getEmail())) {
            getActivity().setMessageView(this);
        }
    }

    public void vadiateVerifyCode() {
        // Handles two kinds of verification mail found by securityHelper. WoSign mail opens the
        // certificate dialog with its code header. IBC mail requests validation only when its
        // registration GUID header matches the account's GUID.
        if (this.securityHelper.isWoSignVerificationMail(this.account, this.flagsString)) {
            // 验证码邮件只在12小时内有效
            if (System.currentTimeMillis() - this.sentTime <= 12 * 60 * 60 * 1000L) {
                try {
                    String veriCode = this.account.getLocalStore()
                            .getFolder(this.messageReference.folderName)
                            .getMessage(this.messageUid)
                            .getHeader("X-WoSign-validateEmailCode")[0];
                    getActivity().startCertificateDialog(this.account.getEmail(), veriCode);
                } catch (MessagingException e) {
                    Logger.e("secmail", "获取LocalStore错误：" + e);
                }
            }
        } else if (this.securityHelper.isIbcVerificationMail(this.account, this.flagsString)) {
            try {
                LocalFolder folderDb = this.account.getLocalStore()
                        .getFolder(this.messageReference.folderName);
                LocalMessage localMessage = folderDb
                        .getMessage(this.messageUid);
                String[] headers = localMessage.getHeader(HEADER_REGGUID);
                // When the local copy has no GUID header, its body and envelope are fetched first
                // and the two headers are read from the fetched copy.
                if (headers == null) {
                    try {
                        FetchProfile fp = new FetchProfile();
                        fp.add(FetchItem.BODY);
                        fp.add(FetchItem.ENVELOPE);
                        folderDb.fetch(new MailMessage[]{localMessage}, fp, null);
                        String veriCode = localMessage.getFirstHeader(HEADER_VERICODE);
                        String regGuid = localMessage.getFirstHeader(HEADER_REGGUID);
                        if (regGuid != null && regGuid.equals(this.account.getIbcRegGuid())) {
                            getActivity().requestValidateCode(this.account.getEmail(), veriCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (headers[0] != null
                        && headers[0].equals(this.account.getIbcRegGuid())) {
                    String[] codes = localMessage.getHeader(HEADER_VERICODE);
                    if (codes != null) {
                        getActivity().requestValidateCode(this.account.getEmail(), codes[0]);
                    }
                }
            } catch (MessagingException e) {
                e.printStackTrace();
                Logger.e("secmail", "获取LocalStore错误：" + e);
            }
        }
    }

    public Account getAccount() {
        return account;
    }

    public MailMessage getMessage() {
        return message;
    }

    public String getMessageUid() {
        // Returns the loaded message's uid, so it is null in cursor mode before loading, unlike
        // the messageUid field.
        return message != null ? message.getUid() : null;
    }


    public MessageWebView getMessageWebView() {
        // Looks up and configures the web view only on first use; later calls return the same
        // instance.
        if (this.messageWebView == null) {
            this.messageWebView = (MessageWebView) findViewById(R.id.messageContentView);
            this.messageWebView.configure();
        }

        return this.messageWebView;
    }

    /**
     * Column indexes into the cursor given to setMessageFromCursor; they must match that query's
     * column order.
     */
    private static final int ACCOUNT_UID_COLUMN = 1;
    private static final int ACCOUNT_SEND_TIME_COLUMN = 2;
    private static final int ACCOUNT_DATE_COLUMN = 4;
    private static final int ACCOUNT_SENDER_LIST_COLUMN = 5;
    private static final int ACCOUNT_TO_LIST_COLUMN = 6;
    private static final int ACCOUNT_CC_LIST_COLUMN = 7;
    private static final int ACCOUNT_READ_COLUMN = 8;
    private static final int ACCOUNT_FLAG_COLUMN = 9;
    private static final int ACCOUNT_ANSWERED_COLUMN = 10;
    private static final int ACCOUNT_FORWARDED_COLUMN = 11;
    private static final int ACCOUNT_HAS_ATTACHMENT_COLUMN = 12;
    private static final int ACCOUNT_PREVIEW_COLUMN = 14;
    private static final int ACCOUNT_UUID_COLUMN = 15;
    private static final int ACCOUNT_FOLDER_COLUMN = 16;
    private static final int ACCOUNT_FLAGS_COLUMN = 17;


    public EmailAddressClickListener getEmailAddressClickListener() {
        return onClickReceiverListener;
    }

    public void setEmailAddressClickListener(EmailAddressClickListener onClickReceiverListener) {
        this.onClickReceiverListener = onClickReceiverListener;
    }

    public void updatePopDownloadButton(MailMessage message, boolean downloaded) {

        // The button is shown only for POP3 accounts whose message is not fully downloaded and
        // which the caller reports as not downloaded.
        AccountInfo accountInfo = AccountInfoReader.decodeStoreUri(this.account.getStoreUri());

        boolean downloadedPartialPopEmail = !message.isSet(Flag.X_DOWNLOADED_FULL)
                && "POP3".equals(accountInfo.type) && !downloaded;
        if (downloadedPartialPopEmail) {
            downloadAllEmailButton.setEnabled(true);
            downloadAllEmailButton.setVisibility(View.VISIBLE);
        } else {
            downloadAllEmailButton.setVisibility(View.GONE);
        }
    }

    public void addAttachmentView(View av) {
        // The list is created on first use. Casting to AttachmentView makes any other View type
        // throw ClassCastException. Regular views also go into the container, while inline ones
        // are only listed.
        if (attachments == null)
            attachments = new ArrayList<AttachmentView>();

        attachments.add((AttachmentView) av);
        attachmentContainer.addView(av);
    }

    public void addInlineAttachmentView(View av) {
        if (inlineAttachments == null)
            inlineAttachments = new ArrayList<AttachmentView>();

        inlineAttachments.add((AttachmentView) av);
    }

    public void requestDownload(final boolean download) {
        // Passing true marks the full download; passing false leaves fullDownloadRequested as it
        // was. It then disables the button and clears any earlier cancel. A fully downloaded
        // message is reloaded; for EAS the first "osmail.html" attachment download is toggled;
        // otherwise the full message is downloaded.
        if (download)
            fullDownloadRequested = true;

        downloadAllButton.setEnabled(false);
        this.cancelRequested = false;
        if (message != null && message.isSet(Flag.X_DOWNLOADED_FULL)) {
            messageController.loadMessageForView(this.account,
                    this.messageReference.folderName,
                    this.messageReference.uid,
                    this.progressReporter, fullDownloadRequested);
        } else if ("EAS".equals(AccountInfoReader.decodeStoreUri(this.account.getStoreUri()).type)) {
            if (attachments != null && !attachments.isEmpty()) {
                for (int i = 0; i < attachments.size(); i++) {
                    AttachmentView av = attachments.get(i);
                    if (av != null && "osmail.html".equals(av.fileName)) {
                        av.toggleDownload(true, this.messageReference, this.progressReporter);
                        break;
                    }
                }
            }
        } else {
            messageController.downloadFullMessage(this.account, this.messageReference.folderName, this.messageReference.uid, this.progressReporter);
        }
    }

    public boolean isContentExpanded() {
        return messageContentLayout.getVisibility() == View.VISIBLE;
    }

    private void updateDownloadAllVisibility(boolean hasInlineAttachments) {
        // Does nothing while no HTML exists. When images should be blocked, network images are
        // blocked and the bar shows if the HTML has images or inline parts. Otherwise images are
        // allowed and the bar hidden. In both cases the HTML is then written into the web view.
        if (messageHtml != null) {
            boolean showDownloadAll = NetworkHelper.shouldBlockImages((Context) getActivity()) ? true : false;
            if (showDownloadAll) {
                this.messageWebView.setBlockNetworkImages(true);
                if (NetworkHelper.hasImages(messageHtml) || hasInlineAttachments) {
                    downloadAllImageLayout.setVisibility(View.VISIBLE);
                } else {
                    downloadAllImageLayout.setVisibility(View.GONE);
                }
            } else {
                this.hideDownloadAll();
            }
            this.messageWebView.setText(messageHtml);
        }
    }

    public void initViews() {
        // Must be called once after the layout is inflated and before any bind. It caches the
        // child views, wires the click listeners and registers loadListener with the controller.
        fullDownloadRequested = false;
        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar_encript);
        encryptHintView = (TextView) findViewById(R.id.encryptHint);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        downloadProgressLayout = (RelativeLayout) findViewById(R.id.rl_downloadProgressBar_encript);
        attachmentShownTag = (TextView) findViewById(R.id.tv_isattachment_shown_tag);
        timeView = (TextView) findViewById(R.id.tv_time);
        attachmentIconView = (ImageView) findViewById(R.id.attachmentView2);
        attachmentPartLayout = (LinearLayout) findViewById(R.id.ll_attachment_part);
        unreadTagView = (ImageView) findViewById(R.id.iv_unread_tag);
        receiverOnExpandView = (TextView) findViewById(R.id.tv_receiver_on_expand);
        receiverOnExpandView.setOnClickListener(this);
        receiverOnExpandLayout = (LinearLayout) findViewById(R.id.ll_receiver_on_expand);
        emailFromToView = (TextView) findViewById(R.id.tv_email_from_and_to);
        emailFromToView.setOnClickListener(null);
        emailFromToLayout = (RelativeLayout) findViewById(R.id.rl_email_from_and_to);
        senderNameLayout = (RelativeLayout) findViewById(R.id.rl_sender_name);
        itemContainer = (LinearLayout) findViewById(R.id.ll_item_container);
        subjectView = (TextView) findViewById(R.id.subjectView);
        subjectFrame = (FrameLayout) findViewById(R.id.fl_subjectView);
        jiamiyouLogo = (TextView) findViewById(R.id.tv_jiamiyou_logo);
        contactPhoto = (ContactPhotoCommonView) findViewById(R.id.headIconView);
        senderNameView = (TextView) findViewById(R.id.senderNameView);
        sendDateView = (TextView) findViewById(R.id.sendDateView);
        flagView = (ImageView) findViewById(R.id.flagView);
        attachmentView = (ImageView) findViewById(R.id.attachmentView);
        messageSummaryView = (TextView) findViewById(R.id.messageSummaryView);
        clickableLayout = (LinearLayout) findViewById(R.id.clickableLayout);
        replyButton = (ImageView) findViewById(R.id.replyBtnView);
        flagButton = (ImageView) findViewById(R.id.flagBtnView);
        signEncryptFlagLayout = (LinearLayout) findViewById(R.id.sign_encrypt_flag);
        encryptedFlagView = (TextView) findViewById(R.id.flag_encrypted);
        receiverTimeLayout = (RelativeLayout) findViewById(R.id.receiverTimeView);
        downloadAllImageLayout = (RelativeLayout) findViewById(R.id.download_all_image);
        expandSenderLayout = (RelativeLayout) findViewById(R.id.Layout_expand_sender);
        showReceiverTimeView = (TextView) findViewById(R.id.showRevicerTimeView);
        showReceiverTimeTable = (LinearLayout) findViewById(R.id.showRevicerTimeTable);
        messageWebView = (MessageWebView) findViewById(R.id.messageContentView);
        messageWebView.configure();
        messageWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // While a page loads, the attachment section is hidden if a message is bound, the
                // section is visible and the message is not fully downloaded.
                if (!(message == null || attachmentPartLayout.getVisibility() != View.VISIBLE || message.isSet(Flag.X_DOWNLOADED_FULL))) {
                    attachmentPartLayout.setVisibility(View.GONE);
                }
            }
        });
        messageWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                downloadProgressLayout.setVisibility(View.GONE);
            }
        });
        downloadAllEmailButton = (RelativeLayout) findViewById(R.id.download_all_email);
        downloadAllEmailButton.setOnClickListener(this);
        downloadAllButton = (RelativeLayout) findViewById(R.id.download_all);
        downloadAllButton.setOnClickListener(this);
        attachmentContainer = (LinearLayout) findViewById(R.id.attachmentContainer);
        attachmentDescribeView = (TextView) findViewById(R.id.tv_attachment_describe);
        attachmentDescribeLayout = (LinearLayout) findViewById(R.id.ll_attachment_describe);
        // These views are searched inside receiverTimeLayout, so that layout must be looked up
        // first, as it is above.
        toReceiversGroup = (AutoExtViewGroup) this.receiverTimeLayout.findViewById(R.id.alf_viewgroup);
        ccReceiversGroup = (AutoExtViewGroup) this.receiverTimeLayout.findViewById(R.id.alf_copyReceiver);
        sendTimeView = (TextView) this.receiverTimeLayout.findViewById(R.id.sendTime);
        copyToReceiverRow = findViewById(R.id.copyToReceiverRow);
        messageContentLayout = (LinearLayout) findViewById(R.id.message_content);

        replyButton.setOnClickListener(this);
        clickableLayout.setOnClickListener(this);
        showReceiverTimeView.setOnClickListener(this);
        showReceiverTimeTable.setOnClickListener(this);
        downloadAllImageLayout.setOnClickListener(this);
        expandSenderLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        this.accountManager = AccountManager.getInstance(getContext());
        this.securityHelper = AddressFormatter.getInstance(getContext());
        this.messageController = MessagingController.getInstance(getActivity().getApplication());
        this.messageController.addListener(loadListener);
        // A fresh reference per view; binds fill it, so binding before initViews fails on it.
        this.messageReference = new MessageReference();
    }

    public boolean isSecmailSender() {
        boolean isSecmail = true;
        // The sender is treated as Secmail if the server URL, the address's domain part, or the sent
        // folder points to it.
        if (account.getServerUrl() == null || !account.getServerUrl().contains("secmail")) {
            String accountAddr = account.getEmail();
            if (!accountAddr.substring(accountAddr.indexOf("@")).contains("secmail")
                    && (!account.hasSentFolder() || !this.messageReference.folderName.equals(account.getSentFolderName()))) {
                isSecmail = false;
            }
        }

        return isSecmail;
    }

    public void startSecmailSync() {
        final Context context = getContext();
        // Runs an auto-configuration request with the account's server URL, address and password.
        // Only failure is reported, with a network-error toast.
        new AutoConfigTask(context, this.account.getServerUrl(), this.account.getEmail(), this.account.getPassword(),
                new RequestCallback() {
                    @Override
                    public void success(String result) {
                    }

                    @Override
                    public void falied() {
                        ToastHelper.getInstance(context).showShortToastResId(R.string.account_setup_failed_dlg_server_network_error_short);
                    }

                    @Override
                    public void finish() {
                    }
                }).execute();
    }

    @Override
    public void hide() {
        // The full flag is set first. A fully downloaded message is evicted from the activity
        // cache, cleared, and reloaded with full decryption. Otherwise startEncryptedDownload
        // runs, which now shows a toast if background decryptions are pending.
        fullDownloadRequested = true;
        if (message != null && message.isSet(Flag.X_DOWNLOADED_FULL)) {
            messageListBySubject.removeFromCache(message);
            message = null;
            requestFullBody();
        } else {
            startEncryptedDownload();
        }
    }

    public void setSubject(String subject) {
        // Same subject and logo logic as bindHeader, for changing the subject without a full
        // rebind.
        if (this.smimeEncrypted) {
            this.jiamiyouLogo.setVisibility(View.VISIBLE);
            this.subjectView.setText("\u3000\u3000  " + subject);
        } else {
            this.jiamiyouLogo.setVisibility(View.GONE);
            this.subjectView.setText(subject);
        }
    }

}
