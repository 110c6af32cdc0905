/*
 * Hosts a conversation-list fragment for one folder, configured from the intent extras that
 * createIntent packs, and routes that fragment's callbacks. Opening a conversation leads to one of
 * three screens: a message pager built from the visible list, a thread screen, or the draft
 * editor. Moving messages goes through a folder-choice dialog whose row index maps back through
 * the folderNames field. The activity is also the callback target for login, registration,
 * two-factor and progress-dialog fragments, which it finds or creates by fixed tags. The
 * savedState and destroyed flags, set by lifecycle methods, decide whether an update dialog is
 * shown at once, kept for onResume, or dropped.
 */
package net.renrira.smail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.ConversationItem;
import net.renrira.smail.MessageReference;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.AccountSetupLogin;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.crypto.Decryptor;
import net.renrira.smail.fragment.ConversationListFragment;
import net.renrira.smail.fragment.ConversationListFragment.NewuiConversationListFragmentListener;
import net.renrira.smail.fragment.CustomAlertDialog;
import net.renrira.smail.fragment.CustomListDialog;
import net.renrira.smail.fragment.IbcLoginTaskFragment;
import net.renrira.smail.fragment.IbcRegisterTaskFragment;
import net.renrira.smail.fragment.ProgressDialogFragment;
import net.renrira.smail.fragment.StartTwoFactorTaskFragment;
import net.renrira.smail.fragment.UpdateDownloadDialogFragment;
import net.renrira.smail.fragment.RegisterJudgeListener;
import net.renrira.smail.fragment.IbcLoginCallback;
import net.renrira.smail.fragment.LoginResultListener;
import net.renrira.smail.fragment.IbcRegisterCallback;
import net.renrira.smail.fragment.ProgressDialogListener;
import net.renrira.smail.fragment.IbcCredentialsCallback;
import net.renrira.smail.fragment.IbcInfoCallback;
import net.renrira.smail.fragment.TwoFactorResultListener;
import net.renrira.smail.fragment.CustomConfirmCallback;
import net.renrira.smail.fragment.ItemSelectCallback;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.store.LocalStore;
import net.renrira.smail.provider.EmailProvider;
import net.renrira.smail.search.ConditionsTreeNode;
import net.renrira.smail.search.LocalSearch;
import net.renrira.smail.search.SearchField;
import net.renrira.smail.search.SearchOperator;
import net.renrira.smail.search.SearchSpecification.SearchCondition;
import net.renrira.smail.update.RequestFileInfo;
import net.renrira.smail.update.UpdateChecker;
import net.renrira.smail.update.UpdateListener;
import net.renrira.smail.view.ToastHelper;

/**
 * Implements every listener that its hosted fragments and the update checker call back into, so
 * all of their results come back to this one activity.
 */
public class ConversationListActivity extends K9Activity implements
        NewuiConversationListFragmentListener,RegisterJudgeListener,IbcLoginCallback,LoginResultListener,
        IbcRegisterCallback,ProgressDialogListener,IbcCredentialsCallback,IbcInfoCallback,TwoFactorResultListener,
        CustomConfirmCallback,ItemSelectCallback,UpdateListener {
    public static final String EXTRA_THREAD_MODE = "thread_mode";
    public static final String EXTRA_ACCOUNT_UUID = "account_uuid";
    public static final String EXTRA_FOLDER_NAME = "folder_name";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_SEARCH = "search";
    public static final int REQUEST_CODE_CONVERSATION = 0;
    public static final String DIALOG_DELETE_MESSAGES_TAG = "dialog_delete_messages";
    public static final int DIALOG_CHOOSE_FOLDER_ID = 1;
    public static final String DIALOG_CHOOSE_FOLDER_TAG = "dialog_choose_folder";
    public static final String OUTBOX_FOLDER_NAME = "outbox";
    public static final String DEFAULT_ACCOUNT_KEY = "defaultAccount";
    public static final String STARTUP_MODE_KEY = "startup";
    private static final String CURRENT_FOLDER_NAME_KEY = "current_folder_name";
    /**
     * Set only in onCreate when the intent carries a folder name. onPrepareOptionsMenu finishes
     * the activity while it is null.
     */
    ConversationListFragment listFragment;
    private static final String UNIFIED_ACCOUNT_UUID = "unified_account";
    private static final String UNIFIED_INBOX_NAME = "unified_inbox";
    private static final String SENT_FOLDER_NAME = "Sent";
    private static final String SENT_FOLDER_LOCALIZED = "已发送";
    public static final int DIALOG_FETCHING_ID = 3;
    public static final String FETCHING_OK_DIALOG_TAG = "FetchingOkDialog";
    public static final int ACTION_MOVE_TO = 11;
    public static final int ACTION_DELETE = 12;
    public static final int ACTION_MARK_READ = 13;
    public static final int ACTION_MARK_SPAM = 14;
    public static final String STAR_FOLDER_NAME = "star_folder";
    public static final String UNREAD_FOLDER_NAME = "unread_folder";
    public static final String EXTRA_SEARCH_ACCOUNT = "net.renrira.leidianmail.search_account";
    public static final String EXTRA_SEARCH_FOLDER = "net.renrira.leidianmail.search_folder";
    public static final String EXTRA_SEARCH_QUERY = "net.renrira.leidianmail.search_query";

    private AccountManager preferences;
    private Account account;
    private AsyncTask<String, Void, LocalSearch> searchTask;
    private String currentFolderName;
    /**
     * Real folder names, index-aligned with the labels last returned by buildFolderChoices. Each
     * call replaces it, so the most recent build decides what a chosen dialog index maps to.
     */
    private String[] folderNames;
    private PasswordChangedReceiver passwordChangeReceiver;
    public static final String ACTION_PASSWORD_CHANGED = "net.renrira.leidianmail.ACTION_PASSWORD_CHANGED";
    public static final String ACTION_FINISH_ACTIVITY = "net.renrira.secmail.ACTION_FINISH_CURRENT_ACTIVITY";
    /*Login*/
    Dialog passwordDialog;
    private static final String NEWUI_PREF_KEY = "k9.newui";
    private static final int DIALOG_LOGIN_PROMPT = 5;
    private static final int DIALOG_LOGIN_RETRY = 6;
    private static final int DIALOG_REGISTER_PROMPT = 7;
    private static final int DIALOG_TWO_FACTOR = 8;
    private IbcRegisterTaskFragment registerTaskFragment;
    private IbcLoginTaskFragment ibcLoginTaskFragment;
    private StartTwoFactorTaskFragment twoFactorTaskFragment ;
    /**
     * An update dialog that arrived after onSaveInstanceState, held with its tag until onResume
     * shows it when resumeShowDialog is set.
     */
    private DialogFragment updateDialog;
    private String updateDialogTag;
    private boolean resumeShowDialog=false;
    /**
     * True from onSaveInstanceState until the next onResume. While it is set, onUpdateAvailable
     * parks the dialog instead of showing it.
     */
    private boolean savedState=false;
    /**
     * A dialog id that onResume shows once and then resets to -1, which means nothing is pending.
     */
    private int pendingDialogId=-1;
    /**
     * Set in onDestroy so that a late update result no longer tries to show a dialog.
     */
    private boolean destroyed=false;


    /**
     * onCreate reads these extras back. A null folderName makes onCreate add no list fragment, and
     * the account extra must then be present because onCreate calls equals on it.
     */
    public static Intent createIntent(Context context, String accountUuid, boolean threadMode,
            String folderName, String displayName, LocalSearch searchCriteria) {
        Intent conversationIntent = new Intent(context, ConversationListActivity.class);
        conversationIntent.putExtra(EXTRA_THREAD_MODE, threadMode);
        conversationIntent.putExtra(EXTRA_ACCOUNT_UUID, accountUuid);
        conversationIntent.putExtra(EXTRA_FOLDER_NAME, folderName);
        conversationIntent.putExtra(EXTRA_DISPLAY_NAME, displayName);
        conversationIntent.putExtra(EXTRA_SEARCH, searchCriteria);
        return  conversationIntent;
    }
    /**
     * Scans only the leaf conditions and compares fields by identity. It returns the value of the
     * first leaf that matches, or null if none does.
     */
    private String getConditionValue(LocalSearch search, SearchField conditionName)
    {
        for(ConditionsTreeNode node : search.getLeafSet()){
            SearchCondition condition=node.condition;
            if(condition.field==conditionName){

                return condition.value;
            }
        }
        return null;
    }

    /**
     * Starts the screen for a result under REQUEST_CODE_CONVERSATION so the caller can tell this
     * result apart from others.
     */
    public static void start(Activity activity, String accountUuid, boolean threadMode,
            String folderName, String displayName, LocalSearch searchCriteria ) {
        Intent conversationIntent = createIntent(activity, accountUuid, threadMode, folderName, displayName, searchCriteria);
        activity.startActivityForResult(conversationIntent, REQUEST_CODE_CONVERSATION);
    }
    private void showFolderMoveDialog(Account account) {

        // The DIALOG_CHOOSE_FOLDER_ID id makes onItemSelected treat the chosen row as an index
        // into folderNames. Building the choices also refreshes that array.
        CustomListDialog moveDialog = CustomListDialog.newInstance(this, DIALOG_CHOOSE_FOLDER_ID, R.string.choose_target_folder,
                buildFolderChoices(account, currentFolderName));
        moveDialog.show(getFragmentManager(), DIALOG_CHOOSE_FOLDER_TAG);
    }

    private void startMoveTask(Account account, List<? extends Conversation> arrayList) {
        // execute runs the task in the background, and this method returns without waiting for it.
        LoadConversationsTask task = new LoadConversationsTask(this, arrayList, account);
        task.execute((Void[]) null);

    }

    // 构建可移动到的目标文件夹列表（排除当前文件夹及特殊文件夹），并记录对应的文件夹名
    private String[] buildFolderChoices(Account account, String currentfoldername) {
        // Both zero-length arrays serve only as type templates for toArray. The empty choices
        // array is also what the method returns if reading the folders fails.
        Conversation[] emptyFolders = new Conversation[0];
        String[] choices = new String[0];
        try {
            Conversation[] temarray = this.account.getLocalStore().getFolders(false).toArray(emptyFolders);
            List<String> displayNames = new ArrayList<String>();
            List<String> newfolder = new ArrayList<String>();
            // For an EAS-type store, a folder must also have a non-empty path prefix to be
            // offered. Other stores apply only the name exclusions.
            if("EAS".equals(AccountInfoReader.decodeStoreUri(this.account.getStoreUri()).type)) {
                for(int i = 0;i < temarray.length;i++) {
                    // A folder is skipped if its name equals the current folder or the account's
                    // outbox, sent or drafts folder. All comparisons are exact and case-sensitive.
                    if(!currentfoldername.equals(temarray[i].getDisplayName())
                            && !temarray[i].getDisplayName().equals(this.account.getOutboxFolderName())
                            && !temarray[i].getDisplayName().equals(this.account.getSentFolderName())
                            && !temarray[i].getDisplayName().equals(this.account.getDraftsFolderName())
                            && !StringUtils.isEmpty(temarray[i].getPathPrefix())) {
                        newfolder.add(ConversationItem.getFolderDisplayName(this, this.account,temarray[i].getDisplayName()));
                        displayNames.add(temarray[i].getDisplayName());
                    }


                }
            }else {
                for(int i = 0;i < temarray.length;i++) {

                    if(!currentfoldername.equals(temarray[i].getDisplayName())
                            && !temarray[i].getDisplayName().equals(this.account.getOutboxFolderName())
                            && !temarray[i].getDisplayName().equals(this.account.getSentFolderName())
                            && !temarray[i].getDisplayName().equals(this.account.getDraftsFolderName())) {
                        newfolder.add(ConversationItem.getFolderDisplayName(this, this.account,temarray[i].getDisplayName()));
                        displayNames.add(temarray[i].getDisplayName());
                    }

                }
                }

                // Both lists are filled in the same loop, so position i in the labels matches
                // position i in folderNames. For example, with folders INBOX, Sent and Work,
                // current INBOX and Sent as the sent folder, the labels are [label of Work] and
                // folderNames is ["Work"].
                folderNames = displayNames.toArray(choices);
                choices = newfolder.toArray(choices);

        } catch (MessagingException e) {
            e.printStackTrace();
            // On failure folderNames becomes the same empty array that is returned, so the labels
            // and names stay aligned at length zero.
            folderNames = choices;
        }
        return choices;
    }

    /**
     * Stable reorder. Entries equal to SENT_FOLDER_LOCALIZED come first, then those equal to each
     * of the next two fixed names, then all others in input order. Every element lands in exactly
     * one pass, so [A, sent, B] becomes [sent, A, B] with the length kept.
     */
    private String[] sortFolders(String[] originFolders){
        int length = originFolders.length;
        String[] sortFolderList = new String[length];
        int index = 0;
        for(int i = 0; i< originFolders.length; i++){
            if(originFolders[i].equals(SENT_FOLDER_LOCALIZED)){
                sortFolderList[index++] = SENT_FOLDER_LOCALIZED;
            }
        }
        for(int i = 0; i< originFolders.length; i++){
            if(originFolders[i].equals("已删除")){
                sortFolderList[index++] = "已删除";
            }
        }
        for(int i = 0; i< originFolders.length; i++){
            if(originFolders[i].equals("垃圾邮件")){
                sortFolderList[index++] = "垃圾邮件";
            }
        }
        for(int i = 0; i< originFolders.length;i++){
            if(!(originFolders[i].equals(SENT_FOLDER_LOCALIZED)||originFolders[i].equals("已删除")
                    ||originFolders[i].equals("垃圾邮件"))){
                sortFolderList[index++] = originFolders[i];
            }
        }
        return sortFolderList;
    }

    private void registerPasswordReceiver(String passwordChange) {
        // Registers with the process-local broadcast manager for the given action only. onDestroy
        // unregisters the same receiver instance.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.passwordChangeReceiver = new PasswordChangedReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(passwordChange);
        localBroadcastManager.registerReceiver(this.passwordChangeReceiver, filter);
    }
    private Boolean isFirstLoad = true;
    private Stack<String> folderStack = new Stack<String>();
    List<ConversationItem> folderItems;
    /**
     * Set by the fragment through actionSearchMode. It gates the touch strip in dispatchTouchEvent
     * and the first branch of onBackPressed.
     */
    private boolean searchMode = false;


    /**
     * The "ibc_task_fragment" tag is shared with onProgressDialogDismissed, which looks the
     * fragment up by it to cancel the login. A fragment that already exists is reused and
     * restarted with the new credentials rather than added twice.
     */
    private void startIbcLogin(String userId, String password) {
        FragmentManager fm =  getFragmentManager();
        ibcLoginTaskFragment = (IbcLoginTaskFragment) fm.findFragmentByTag("ibc_task_fragment");
        // If the login task fragment has not been created, instantiate it and
        // pass in the credentials.
        if (ibcLoginTaskFragment == null) {
            ibcLoginTaskFragment = new IbcLoginTaskFragment();
            Bundle args = new Bundle();
            args.putString("userId", userId);
            args.putString("password", password);
            ibcLoginTaskFragment.setArguments(args);
            // commit is asynchronous, so the fragment starts from its arguments once it is
            // attached, not inside this call.
            fm.beginTransaction().add(ibcLoginTaskFragment, "ibc_task_fragment").commit();
        } else {
            ibcLoginTaskFragment.startLogin(userId,password);
        }

    }

    //密码已更改时提示重新输入密码的对话框
    Dialog createPasswordChangedDialog(final String email) {
        View dialogView = View.inflate(this, R.layout.dialog_password_changed, null);
        TextView tvEmail = (TextView) dialogView.findViewById(R.id.tv_email);
        tvEmail.setText(email);
        final EditText etPassword = (EditText) dialogView.findViewById(R.id.et_password);

        // The dialog is only built here, and the caller must show it. The cancel button's listener
        // and the finish button's listener get the activity, and the finish listener also gets the
        // password field and the email.
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        dialog.setCanceledOnTouchOutside(true);

        dialogView.findViewById(R.id.cancle).setOnClickListener(new DismissDialogListener(this));

        dialogView.findViewById(R.id.finish).setOnClickListener(
                new PasswordConfirmListener(this,etPassword,email));
        return dialog;
    }

    private void showDialogFragment(int dialogId) {
        // Passes no extra string. Callers that have one, such as onIbcRegisterResult, call
        // onDialogAction directly.
        onDialogAction(dialogId,null);
    }

    private void dismissDialogFragment(int dialogId) {
        // Dialog fragments are looked up by the tag "dialog" followed by the id, for example
        // "dialog8" for DIALOG_TWO_FACTOR. dismissAllowingStateLoss lets this run even after state
        // has been saved.
        String tag = "dialog" + dialogId;
        DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    private void onDialogAction(int dialogId,String extra) {
    }
    //添加标题
    private void initUi()
    {
        setReturnTitle("邮箱");
        // Sets the title of the return bar and the listener that handles a tap on it.
        setReturnClickListener(new ConversationBackListener(this));
    }

    private void resetAccountState()
    {
        // Runs the reset only when the pending flag is set, then clears the flag so the reset
        // happens once per request.
        if(Secmail.isAccountResetPending()) {
            preferences.resetAccounts();
            Secmail.setAccountResetPending(false);
        }
    }

    @Override
    public void onRegisterJudged(int action) {
        // 1 opens the login prompt, 2 opens the register prompt and 3 opens the two-factor dialog.
        // Any other value does nothing.
        switch (action){
            case 1:
                showDialogFragment(DIALOG_LOGIN_PROMPT);
                break;
            case 2:
                showDialogFragment(DIALOG_REGISTER_PROMPT);
                break;
            case 3:
                showDialogFragment(DIALOG_TWO_FACTOR);
                break;
        }

    }

    @Override
    public void onLoginResult(int errorCode,String message) {
        // The progress indicator is dismissed first so that the result is never shown under it.
        // Code 20 offers a retry, 22 reports a wrong password and prompts again, and 1 and 33 only
        // show a toast. Any other code shows the message as given.
        NetworkHelper.dismissProgress(this);
        switch (errorCode) {
            case 1:
                ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_download_success);
                break;
            case 20:
                showDialogFragment(DIALOG_LOGIN_RETRY);
                break;
            case 33:
                ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_user_not_validate);
                break;
            case 22:
                ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_password_error);
                showDialogFragment(DIALOG_LOGIN_PROMPT);
                break;
            default:
                ToastHelper.getInstance(this).showShortToast(message);
        }
    }

    @Override
    public void onPositive(DialogFragment dialog, int id) {
        switch (id) {
            // Id 0 is the delete confirmation. Every id, handled or not, ends with the dialog
            // being dismissed.
            case 0:

                // Delete messages
                if (listFragment != null) {
                    listFragment.deleteSelected();
                }
                break;

        }
        dialog.dismiss();
    }

    @Override
    public void onNegative(DialogFragment dialog, int id) {
        dialog.dismiss();
    }

    @Override
    public void onNeutral(DialogFragment dialog, int id) {
    }
    @Override
    public void onItemSelected(DialogFragment dialog, int item, int id) {
        switch (id) {
            // The item index is only valid against the folderNames array that was built together
            // with the labels this dialog shows.
            case DIALOG_CHOOSE_FOLDER_ID:
                if (listFragment != null) {
                    listFragment.moveToFolder(folderNames[item]);
                }
                break;
            // The four action ids are forwarded unchanged with the chosen row, and the fragment
            // interprets which action and which option were picked.
            case ACTION_MOVE_TO:
            case ACTION_DELETE:
            case ACTION_MARK_READ:
            case ACTION_MARK_SPAM:
                if (listFragment != null) {
                    listFragment.onMenuAction(id, item);
                }
                break;
        }
        dialog.dismiss();
    }


    @Override
    public void onError(String errorMessage) {
        // Any registration error message is dropped, and the register prompt is offered again.
        showDialogFragment(DIALOG_REGISTER_PROMPT);
    }

    @Override
    public void onLogin(String userId, String password) {
        startIbcLogin(userId, password);
    }

    @Override
    public void onLoginWithKey(String userId, String password, Decryptor decryptor) {
    }

    @Override
    public void onLoginWithCode(String username, String password, String code) {
        FragmentManager fm =  getFragmentManager();
        // Same find-or-create pattern as startIbcLogin, under the "ibc_register_fragment" tag. The
        // verification code is passed under the "guid" key.
        registerTaskFragment = (IbcRegisterTaskFragment) fm.findFragmentByTag("ibc_register_fragment");
        // If the fragment has not been created, instantiate it and
        // pass in the credentials.
        if (registerTaskFragment == null) {
            registerTaskFragment = new IbcRegisterTaskFragment();
            Bundle args = new Bundle();
            args.putString("userId", username);
            args.putString("password", password);
            args.putString("guid", code);
            registerTaskFragment.setArguments(args);
            fm.beginTransaction().add(registerTaskFragment, "ibc_register_fragment").commit();
        } else {
            registerTaskFragment.startRegister(username,password,code);
        }
    }

    @Override
    public void onIbcInfo(String userId, String code, String codeKey, String phone) {

        twoFactorTaskFragment = (StartTwoFactorTaskFragment) getFragmentManager().findFragmentByTag("start_two_factor_task_fragment");
    }

    /**
     * The dismissed dialog's tag decides which task is cancelled. Each task is found by its
     * fragment's tag, so a recreated screen cancels it too.
     */
    @Override
    public void onProgressDialogDismissed(ProgressDialogFragment dialog) {
        // A string switch throws NullPointerException on a null tag, so these progress dialogs
        // must be added with a tag. Tags not listed here do nothing.
        switch (dialog.getTag()) {
            case "ibc_login_process_dialog":
                ibcLoginTaskFragment = (IbcLoginTaskFragment) getFragmentManager().findFragmentByTag("ibc_task_fragment");
                if (ibcLoginTaskFragment != null)
                    ibcLoginTaskFragment.cancelLoginTasks();
                break;
            case "register_ibc_process_dialog":
                registerTaskFragment = (IbcRegisterTaskFragment) getFragmentManager().findFragmentByTag("ibc_register_fragment");
                if (registerTaskFragment != null)
                    registerTaskFragment.cancelRegister();
                break;
            case "ibc_start_two_factor_dialog":
                twoFactorTaskFragment = (StartTwoFactorTaskFragment) getFragmentManager().findFragmentByTag("start_two_factor_task_fragment");
                if (twoFactorTaskFragment != null)
                    twoFactorTaskFragment.cancelVerifyTask();
                break;
        }
    }

    @Override
    public void onUpdateAvailable(RequestFileInfo fileInfo) {
        // A dialog is offered only for a valid result whose versionCode is above the installed
        // one. A result at or below the installed version clears the update flag instead.
        if (fileInfo != null && fileInfo.valid) {
            if (fileInfo.versionCode > NetworkHelper.getVersionCode(this)) {
                UpdateDownloadDialogFragment fragment=UpdateDownloadDialogFragment.newInstance(getApplication(), fileInfo, false);

                // After onSaveInstanceState the fragment is kept for onResume. After onDestroy it
                // is dropped, and otherwise it is shown immediately.
                if(savedState){

                    updateDialog=fragment;
                    updateDialogTag="UpdateDownloadDialogFragment";
                    resumeShowDialog=true;
                }else if(!destroyed) {
                    fragment.show(getFragmentManager(), "UpdateDownloadDialogFragment");
                }

            } else {
                Secmail.clearUpdateFlag();
            }
        }

    }
    @Override
    public void onUpdateUnavailable() {

    }
    @Override
    public void fragmentDataloadStarted() {

    }

    @Override
    public void fragmentDataloadfinished() {

    }
    @Override
    public void actionEnterEditMode() {
        // Makes onPrepareOptionsMenu run again so that the edit and finished items swap
        // visibility.
        this.invalidateOptionsMenu();
    }
    @Override
    public void actionNewMail() {
        MessageCompose.actionCompose(this,account);
    }
    @Override
    public void actionSearchMode(boolean search_mode) {
        this.searchMode=search_mode;
    }

       @Override
    public void actionShowFolderMoveDialog(Account account) {
        showFolderMoveDialog(account);
    }

    @Override
    public void setMessageListTitle(String title) {

}

    @Override
    public void onActionShowConversation(Account account,String folderName, long threadId,
                                         int lineCount, String uid, int threadCount) {
        // Drafts and outbox folders, compared case-insensitively, open the draft editor instead of
        // a reader.
        if(!folderName.equalsIgnoreCase(account.getDraftsFolderName())
                &&!folderName.equalsIgnoreCase(account.getOutboxFolderName())) {
            LocalSearch tmpSearch = new LocalSearch();

            tmpSearch.addAccountUuid(account.getUuid());

            tmpSearch.and(SearchField.THREAD_ID, String.valueOf(threadId),
                    SearchOperator.EQUALS);
            if (uid != null && !uid.equals("")) {
                tmpSearch.and(SearchField.UID, String.valueOf(uid), SearchOperator.EQUALS);
            }
            // accounts[0] is the uuid added just above. threadId1 reads the thread id back from
            // the search as its string value.
            String accounts[] = tmpSearch.getAccountUuids();
            String accountUuid = accounts[0];
            String threadId1 = getConditionValue(tmpSearch, SearchField.THREAD_ID);
            // A line count of 0 or 1 opens a pager over the whole visible list, while larger
            // counts open the thread screen.
            if (lineCount <= 1) {
                // A fragment tagged with the folder name takes priority. Otherwise the fragment
                // added in onCreate, which has no tag, is used.
                Fragment fg = getFragmentManager().findFragmentByTag(folderName);
                ConversationListFragment listFg = fg == null ? listFragment : (ConversationListFragment)fg;
                Cursor cursor = listFg.getCursor();
                ArrayList<String> accontsArray = new ArrayList<String>();
                ArrayList<String> uidsArray = new ArrayList<String>();
                ArrayList<String> folderNamesArray = new ArrayList<String>();
                int index = 0;
                int position = 0;
                // Flattens the visible list into parallel lists with one account, folder and uid
                // per message. A row whose thread count is above 1 is expanded into every message
                // of its thread, newest first. Any other row adds just its own uid. position counts
                // the messages before the tapped row.
                for (cursor.moveToFirst();
                     !cursor.isAfterLast(); cursor.moveToNext(), index++) {
                    // Column 16 is used as the account uuid, 1 as the uid and 15 as the folder
                    // name, both here and in the expanded thread rows. Column 0 is the thread's
                    // row id.
                    String subuuid = cursor.getString(16);
                    // Expansion needs a thread_count column to exist and the value at index 18 to
                    // be above 1. Otherwise the row counts as a single message.
                    if (cursor.getColumnIndex("thread_count")>=0&&cursor.getInt(18) > 1) {
                        int cursorId = cursor.getInt(0);
                        String path = "account" + "/" + subuuid
                                + "/thread/" + String.valueOf(cursorId);
                        Uri uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI, path);
                        // Each thread is fetched from the provider's per-thread URI, newest first
                        // with id breaking ties, and its cursor is closed once it has been read.
                        Cursor cursoradd = this.getContentResolver().query(uri, ConversationListFragment.PROJECTION_WITHOUT_THREAD_COUNT, null,
                                null, "date DESC, id DESC");
                        while (cursoradd.moveToNext()) {
                            accontsArray.add(subuuid);
                            uidsArray.add(cursoradd.getString(1));
                            folderNamesArray.add(cursoradd.getString(15));
                            // Here threadCount works as the tapped row's index plus one. With
                            // threadCount 3, a four-message thread at row 0 and a single message
                            // at row 1 give position 5, so the pager opens on the tapped row's
                            // first message.
                            if(threadCount -1 > index){
                                position++;
                            }
                        }
                        cursoradd.close();
                    } else {
                        accontsArray.add(subuuid);
                        uidsArray.add(cursor.getString(1));
                        folderNamesArray.add(cursor.getString(15));
                        if(threadCount -1 > index){
                            position++;
                        }
                    }
                }
                MessageListBySubject.startWithPosition(this, getTitle().toString(), accontsArray, folderNamesArray,
                        uidsArray, position);
            } else {
                // Java evaluates arguments left to right, so buildFolderChoices refreshes
                // folderNames before that field is read. The labels and names passed are therefore
                // aligned.
                EmailSubjectActivity.start(this, folderName,buildFolderChoices(account,currentFolderName),folderNames,accountUuid,uid,threadId1);

            }
        }else{
            // Drafts and outbox messages are addressed by account, folder and uid so the editor
            // can load the stored message.
            MessageReference messageReference = new MessageReference();
            messageReference.accountUuid = account.getUuid();
            messageReference.folderName = folderName;
            messageReference.uid = uid;
            MessageCompose.actionEditDraft(this, messageReference);
        }
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    public void checkSession(){
        if(IbcUtil.getInstance() != null){
        }

    }

    @Override
    public void onIbcRegisterResult(int errorCode,String message) {
        NetworkHelper.dismissProgress(this);
        switch (errorCode) {
            case 1:
                // The success dialog is added with commitAllowingStateLoss, so a result that
                // arrives after the state is saved does not throw.
                final DialogFragment fetchDialog = CustomAlertDialog.newInstance(DIALOG_FETCHING_ID,getResources().getString(R.string.ibc_register_success_title),
                        getResources().getString(R.string.ibc_register_success_detail),
                        getResources().getString(R.string.ibc_register_ok_title));
                getFragmentManager().beginTransaction().add(fetchDialog, FETCHING_OK_DIALOG_TAG).commitAllowingStateLoss();
                break;
            case 2:
                ToastHelper.getInstance(this).showLongLocalizedToastResId(R.string.ibc_register_check_time_out);
                break;
            case 3:
                // Code 3 opens the two-factor dialog and passes the server message on as its
                // extra.
                onDialogAction(DIALOG_TWO_FACTOR,message);
                break;
            default:
                ToastHelper.getInstance(this).showShortToast(message);

        }
    }

    @Override
    public void onTwoFactorResult(int errorCode,String message) {
        NetworkHelper.dismissProgress(this);
        switch (errorCode) {
            case 1:
                // The two-factor input dialog, tagged "dialog8", is closed before the success
                // dialog is added.
                dismissDialogFragment(DIALOG_TWO_FACTOR);
                final DialogFragment fetchDialog = CustomAlertDialog.newInstance(DIALOG_FETCHING_ID,getResources().getString(R.string.ibc_register_success_title),
                        getResources().getString(R.string.ibc_register_success_detail),
                        getResources().getString(R.string.ibc_register_ok_title));
                getFragmentManager().beginTransaction().add(fetchDialog, FETCHING_OK_DIALOG_TAG).commitAllowingStateLoss();
                break;
            default:
                ToastHelper.getInstance(this).showShortToast(message);

        }
    }


    @Override
    public boolean onSearchRequested() {
        return listFragment.startSearch(null);
    }

    @Override
    public boolean startSearch(Account account, String folderName) {
        // With neither argument, the search starts with no app data. Otherwise folderName only
        // selects this branch, and the bundle carries the account uuid when there is one.
        if(account == null && folderName == null) {
            startSearch(null,false, null,false);
        } else {
            Bundle appData = new Bundle();
            if(account != null) {
                appData.putString(EXTRA_SEARCH_ACCOUNT, account.getUuid());
            }
            startSearch(null,false, appData,false);
        }
        return true;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Resources r = getResources();
        // The strip is 20dp plus one pixel wide. For example, at density 2.0 it is 41 pixels. In
        // search mode, touches in it return false and reach no view.
        float right = 20 * r.getDisplayMetrics().density + 1f;
        if(searchMode == true && ev.getX() < right) {
            return false;
        }
        else {
           return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent that getIntent returns. onCreate does not run again, so the existing
        // fragment keeps the extras it was built from.
        setIntent(intent);
    }
    @Override
    protected void onStart() {
        super.onStart();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newui_activity_conversation_list);
        preferences = AccountManager.getInstance(this);
        // With no accounts, a setup flow starts and this screen finishes at once, without building
        // a list.
        if(preferences.getAccounts().length==0)
        {
            if(!AccountSetupLogin.launchTianjiIfNeeded(this,""))
            {
                AccountSetupLogin.startNewAccount(this);
            }
            finish();
        }
        else
        {
            resetAccountState();
            initUi();
            registerPasswordReceiver(ACTION_PASSWORD_CHANGED);
            // checkingInProgress is static, so a check already running from another instance
            // prevents a second one. The thread-pool executor lets the check run alongside other
            // AsyncTasks.
            if(!Secmail.isUpdateCheckDisabled() && (!UpdateChecker.checkingInProgress)) {
                UpdateChecker updateChecker = new UpdateChecker(getApplication(), this);
                updateChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            Intent i = getIntent();
            String folderName = i.getStringExtra(EXTRA_FOLDER_NAME);
            if (folderName != null) {

                currentFolderName = folderName;
                String account = i.getStringExtra(EXTRA_ACCOUNT_UUID);
                // The unified account uuid turns off single-account mode. INBOX is matched
                // case-insensitively to choose inbox behaviour.
                boolean singleAccount = !account.equals(UNIFIED_ACCOUNT_UUID);
                boolean isInbox = currentFolderName.equalsIgnoreCase("INBOX");
                LocalSearch searchCriteria = i.getParcelableExtra(EXTRA_SEARCH);
                boolean addAccount = i.getBooleanExtra("add_account", false);
                ConversationListFragment newFragment = ConversationListFragment.newSearchInstance(singleAccount, isInbox, i.getBooleanExtra(EXTRA_THREAD_MODE, false), currentFolderName,searchCriteria,addAccount);
                this.listFragment=newFragment;
                getFragmentManager().beginTransaction().add(R.id.conversation_list_container, newFragment).commit();
                this.account = preferences.getAccount(account);
                // An uuid with no matching account, such as the unified one, falls back to the
                // default account. The folder load below needs a non-null account.
                if (this.account == null) {
                    this.account = preferences.getDefaultAccount();
                }
                try {
                    LocalStore mk = this.account.getLocalStore();
                    startMoveTask(this.account, mk.getFolders(false));
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                setTitle(i.getStringExtra(EXTRA_DISPLAY_NAME));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (searchTask != null) {
            // cancel(false) lets a running search finish its current work without being
            // interrupted. Clearing the field drops the reference.
            searchTask.cancel(false);
            searchTask = null;
            }
        if (passwordChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordChangeReceiver);
        }
        destroyed=true;
            }

    @Override
    public void onBackPressed() {
        // Search mode is left first, then edit mode. Only when neither is active does back perform
        // the default action.
        if (searchMode == true) {
            listFragment.setSearchMode(false);
        } else if (listFragment.isEditMode() == true) {
            listFragment.setEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // In edit mode the back key-down only leaves edit mode and is not passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && listFragment != null && listFragment.isEditMode()) {
            listFragment.setEditMode(false);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(resumeShowDialog) {

          // Shows the dialog parked by onUpdateAvailable unless it is already visible, then clears
          // the flag so it is shown only once.
          if(updateDialog!=null &&  !updateDialog.isVisible()) {
              updateDialog.show(getFragmentManager(), updateDialogTag);
          }
            resumeShowDialog=false;
        }
        // savedState is cleared before the pending dialog is shown, so later update results are
        // shown directly again.
        savedState=false;
        if(pendingDialogId!=-1){
            showDialogFragment(pendingDialogId);
            pendingDialogId=-1;
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stays true until the next onResume and tells onUpdateAvailable to defer its dialog.
        savedState=true;


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_finished:
                listFragment.setEditMode(false);
                break;
            case R.id.action_edit:
                listFragment.setEditMode(true);
                break;
            default:
                break;
        }
        // Returns true for every item, including ids that are not handled here.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on each call, so visibility never carries over.
        // Edit mode shows only the finished item, and otherwise only the edit item is shown.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.newui_conversation_list_options_menu, menu);
        boolean ret = false;
        if (listFragment == null) {
            // With no list fragment the activity finishes and returns false, so no menu is shown.
            finish();
        } else {
            if (listFragment.isEditMode()) {
                menu.findItem(R.id.action_edit).setVisible(false);
            } else {
                menu.findItem(R.id.action_finished).setVisible(false);
            }
            ret = super.onPrepareOptionsMenu(menu);
        }
        return ret;
    }
}
