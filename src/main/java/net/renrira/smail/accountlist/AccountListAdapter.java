/*
 * Backs the account list screen: a flat ListView in which each account has one header row followed
 * by one row for each entry of its folder list. Folder lists arrive through setFolders, which also
 * inserts the account in AccountManager order. Unread and star counts arrive through their
 * setters, and these setters and setFolders all call notifyDataSetChanged. getAccountAt,
 * getPositionInAccount and getItemViewType walk the same account order to map a flat position to
 * an account, a folder index and a row type. A click turns the row into an account uuid, a folder
 * key and a title, and opens ConversationListActivity with the LocalSearch from buildSearch.
 */
package net.renrira.smail.accountlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.ConversationItem;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.AccountListActivity;
import net.renrira.smail.activity.ConversationListActivity;
import net.renrira.smail.search.LocalSearch;
import net.renrira.smail.search.SearchField;
import net.renrira.smail.search.SearchOperator;

public class AccountListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
    /**
     * Folder key of the cross-account inbox; buildSearch only matches it under UNIFIED_ACCOUNT.
     */
    public static final String UNIFIED_INBOX = "unified_inbox";
    /**
     * Pseudo account uuid standing for all accounts. buildSearch and getFolder check for it before
     * touching a real account, and onItemClick uses it for rows reported with INVALID_ROW_ID.
     */
    private static final String UNIFIED_ACCOUNT = "unified_account";
    private static final String SENT_FOLDER_NAME = "Sent";
    /**
     * Filled through setUnreadCount and read back in bindFolderView, both by account uuid.
     */
    private Map<String, Integer> unreadCounts = new HashMap<>();
    /**
     * Filled by setStarCount, keyed by account uuid.
     */
    private Map<String, Integer> starCounts = new HashMap<>();
    /**
     * Accounts in display order, one header row each. insertAccount, removeMissingAccounts,
     * getAccountAt, getPositionInAccount and getItemViewType synchronize on the list itself.
     */
    private final List<Account> accounts = new ArrayList<Account>();
    /**
     * Folder rows per account uuid. The size of a list is the number of rows drawn under that
     * account's header, and a missing list counts as zero rows.
     */
    private Map<String, List<ConversationItem>> folders = new HashMap<>();
    /**
     * Folder keys for the unread and starred views; buildSearch handles both for a single account
     * and for UNIFIED_ACCOUNT.
     */
    public static final String UNREAD_FOLDER = "unread_folder";
    public static final String STAR_FOLDER = "star_folder";
    /**
     * Set through setActivity. insertAccount, row inflation, string lookups and onItemClick all
     * use it, so it must be set before folders arrive or rows are drawn.
     */
    private AccountListActivity activity;

    /**
     * Row types; their values equal the view ids set in newHeaderView (0) and newAccountView (1).
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private static final String SENT_FOLDER_LABEL = "已发送";

    private String getDomain(String email) {
        String[] arr = email.split("@");
        return arr[1].trim();
    }

    /**
     * Builds the LocalSearch for a folder key. Under UNIFIED_ACCOUNT, UNIFIED_INBOX filters on
     * INTEGRATE = 1, STAR_FOLDER on FLAGGED = 1, and any other key on READ != 1; the last two
     * first limit the search to every account's displayable folders. For a real account,
     * STAR_FOLDER and UNREAD_FOLDER also exclude special folders, and any other key is treated as
     * one folder name. Both arguments must be non-null, because equals and the string switch
     * dereference them.
     */
    public static LocalSearch buildSearch(String accountUuid, String folderName) {
        Secmail mailApplication = Secmail.getInstance();
        AccountManager accountManager = AccountManager.getInstance(mailApplication);
        LocalSearch search;
        if(accountUuid.equals(UNIFIED_ACCOUNT)) {
            switch (folderName) {
                case UNIFIED_INBOX:
                    search = new LocalSearch("shoujianxiang");
                    search.and(SearchField.INTEGRATE, "1", SearchOperator.EQUALS);
                    break;
                case STAR_FOLDER:
                    search = new LocalSearch(folderName);
                    // Each account adds its displayable-folder limits to the same shared search.
                    for (Account account : accountManager.getAccounts()) {
                        account.limitToDisplayableFolders(search);
                    }
                    search.and(SearchField.FLAGGED, "1", SearchOperator.EQUALS);
                    break;
                default:
                    search = new LocalSearch(folderName);
                    for (Account account : accountManager.getAccounts()) {
                        account.limitToDisplayableFolders(search);
                    }
                    // Reached for UNREAD_FOLDER and for any other key under the unified account.
                    search.and(SearchField.READ, "1", SearchOperator.NOT_EQUALS);
                    break;
            }
        }else{
            switch (folderName) {
                case STAR_FOLDER:
                    search = new LocalSearch(folderName);
                    search.addAccountUuid(accountUuid);
                    // The account returned is used directly, so the uuid must belong to an account
                    // the manager knows.
                    Account account = accountManager.getAccount(accountUuid);
                    account.limitToDisplayableFolders(search);
                    account.excludeSpecialFolders(search);
                    search.and(SearchField.FLAGGED, "1", SearchOperator.EQUALS);
                    break;
                case UNREAD_FOLDER:
                    search = new LocalSearch(folderName);
                    search.addAccountUuid(accountUuid);
                    Account account1 = accountManager.getAccount(accountUuid);
                    account1.limitToDisplayableFolders(search);
                    account1.excludeSpecialFolders(search);
                    search.and(SearchField.READ, "1", SearchOperator.NOT_EQUALS);
                    break;
                default:
                    search = new LocalSearch(folderName);
                    search.addAccountUuid(accountUuid);
                    // Here folderName is a real folder name, as onItemClick passes folder.name for
                    // ordinary folder rows.
                    search.addAllowedFolder(folderName);
            }

        }
        return search;
    }

    public static LocalSearch getUnifiedInboxSearch() {
        return buildSearch(UNIFIED_ACCOUNT, UNIFIED_INBOX);
    }

    public static LocalSearch getUnreadSearch() {
        return buildSearch(UNIFIED_ACCOUNT, UNREAD_FOLDER);
    }

    /**
     * Adds an account once, keyed by e-mail, at the index it has in AccountManager's array, so
     * rows follow the manager's order. Example: manager order A, B, C and an adapter list of [A].
     * C finds index 2, which is not below size 1, so it is appended; B then finds index 1 and goes
     * before C, giving [A, B, C]. An account not found in the array keeps index 0 and goes first.
     */
    private void insertAccount(Account account) {
        synchronized (accounts) {
            boolean exist = false;
            for (Account e : accounts) {
                // |= keeps scanning after a match; any equal e-mail marks the account as present.
                exist |= e.getEmail().equals(account.getEmail());
            }
            if(!exist) {
                final Account[] accounts = AccountManager.getInstance(activity).getAccounts();
                int index = 0;
                for (int i = 0; i < accounts.length; ++i) {
                    // Compares references, not equals, so the account must be the very object the
                    // manager holds.
                    if (accounts[i] == account) {
                        index = i;
                        break;
                    }
                }

                if (index < this.accounts.size()) {
                    this.accounts.add(index, account);
                } else {
                    this.accounts.add(account);
                }
            }
        }
    }

    /**
     * Fills a folder row. A row backed by a folder item gets its display name, an icon picked by
     * the first matching folder name, and an unread badge that is hidden when the count is below
     * 1. When getFolder returns null, index 1 shows the unread label with the count from
     * unreadCounts, and index 2 shows the starred label with no badge.
     */
    private void bindFolderView(AccountViewHolder holder, int position) {
        Account account = getAccountAt(position);
        int indexInAccount = getPositionInAccount(position);

        ConversationItem folder = getFolder(position, account.getUuid());
        if (folder != null) {
            holder.nameView.setText(folder.displayName);

            //设置文件夹对应的图标
            if(folder.name.equals(account.getInboxFolderName())) {
                holder.iconView.setImageResource(R.drawable.newui_ic_folder_inbox_selected);
            }else if(folder.name.equals(account.getDraftsFolderName())){
                holder.iconView.setImageResource(R.drawable.newui_ic_folder_drafts_selected);
            }else if(folder.name.equals(account.getOutboxFolderName())) {
                holder.iconView.setImageResource(R.drawable.newui_ic_folder_outbox_selected);
            }else if(folder.name.equals(account.getSentFolderName())) {
                holder.iconView.setImageResource(R.drawable.newui_ic_folder_sent_selected);
            }else if(folder.name.equals(account.getTrashFolderName())){
                holder.iconView.setImageResource(R.drawable.newui_ic_folder_deleted);
            }else if(folder.name.equals(this.activity.getString(R.string.conversation_list_folder_trash))){
                holder.iconView.setImageResource(R.drawable.newui_ic_folder_trash_selected);
            }else if(folder.name.equals(this.activity.getString(R.string.conversation_list_folder_subscribe))){
                holder.iconView.setImageResource(R.drawable.newui_ic_folder_subscribe_selected);
            }else if(folder.name.equals(this.activity.getString(R.string.conversation_list_folder_advertise))){
                holder.iconView.setImageResource(R.drawable.newui_ic_folder_advertise_selected);
            }else{
                holder.iconView.setImageResource(R.drawable.newui_ic_folder_default_selected);
            }


            int unreadCount = folder.unreadCount;
            if (unreadCount < 1) {
                holder.unreadView.setVisibility(View.GONE);
            } else {
                holder.unreadView.setVisibility(View.VISIBLE);
                holder.unreadView.setText(String.valueOf(unreadCount));
            }
        } else if (indexInAccount == 1) {
            holder.nameView.setText(R.string.conversation_list_unread_label);
            holder.iconView.setImageResource(R.drawable.newui_ic_folder_unread);

            // Unboxing throws if no count is stored under this uuid.
            int unreadCount = unreadCounts.get(account.getUuid());
            if (unreadCount > 0) {
                holder.unreadView.setVisibility(View.VISIBLE);
                holder.unreadView.setText(String.valueOf(unreadCount));
            } else {
                holder.unreadView.setVisibility(View.GONE);
            }
        } else if(indexInAccount == 2){
            holder.nameView.setText(R.string.conversation_list_starred_label);
            holder.iconView.setImageResource(R.drawable.newui_ic_folder_star);
            holder.unreadView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates a folder row and stores an AccountViewHolder as its tag, so a recycled row is
     * rebound without findViewById.
     */
    private View newAccountView() {
        View view = View.inflate(activity, R.layout.account_list_item_layout, null);

        AccountViewHolder viewHolder = new AccountViewHolder(this);
        viewHolder.rootView = view;
        viewHolder.iconView = (ImageView) view.findViewById(R.id.icon_view);
        viewHolder.nameView = (TextView) view.findViewById(R.id.name_view);
        viewHolder.unreadView = (TextView) view.findViewById(R.id.unread_view);

        // the view id marks the view type so that getView can tell reusable views apart
        view.setId(1);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Header rows get id 0, which getView checks to refuse them when a folder row needs a view.
     */
    private View newHeaderView() {
        View view = View.inflate(activity, R.layout.account_list_name_item_layout, null);
        view.setId(0);
        return view;
    }

    /**
     * An account without a stored list adds only its header row.
     */
    private int countFolders(Account account) {
        List<ConversationItem> folders2 = folders.get(account.getUuid());
        if (folders2 == null) {
            return 0;
        }
        return folders2.size();
    }

    /**
     * Walks the accounts, adding one for the header and then the folder count, and returns the
     * first account whose running total passes position. Example with A (2 folders) and B (1):
     * positions 0 to 2 are A and 3 to 4 are B. For position 3, A reaches 1 and then 3, neither
     * above 3; B's header raises the total to 4, so B is returned. Positions past the end return
     * null.
     */
    public Account getAccountAt(int position) {
        synchronized (accounts) {
            int count = 0;
            for (Account account : accounts) {
                if(++count > position)
                    return account;
                count += countFolders(account);
                if(count > position)
                    return account;
            }
            return null;
        }
    }

    /**
     * Returns null for a null or unified uuid. Otherwise it indexes the account's folder list with
     * the zero-based position under the header, so the uuid must have a stored list and position
     * must be one of that account's folder rows.
     */
    public ConversationItem getFolder(int position, String accountUuid) {
        ConversationItem result = null;

        if(accountUuid != null && !UNIFIED_ACCOUNT.equals(accountUuid)) {
            int indexInAccount = getPositionInAccount(position);
            List<ConversationItem> folders2 = folders.get(accountUuid);
            result = folders2.get(indexInAccount);
        }

        return result;
    }

    /**
     * Drops accounts the manager no longer knows. After each removal i and count step back, so the
     * element shifted into slot i is checked too. The list is redrawn only when something was
     * removed.
     */
    public void removeMissingAccounts() {
        boolean changed = false;
        final AccountManager accountManager = AccountManager.getInstance(activity);

        synchronized (accounts) {
            for (int i = 0, count = accounts.size(); i < count; ++i) {
                if (accountManager.getAccount(accounts.get(i).getUuid()) == null) {

                    accounts.remove(i);
                    --i;
                    --count;
                    changed = true;
                }
            }
        }

        if (changed) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Replaces any earlier count for the uuid; bindFolderView shows it on the account's unread
     * row.
     */
    public void setUnreadCount(String accountUuid, int unreadCount) {
        unreadCounts.put(accountUuid, unreadCount);
        this.notifyDataSetChanged();
    }

    /**
     * Stores the folder list before inserting the account, so the new rows exist when the list
     * redraws. For an account already listed, only the list is swapped.
     */
    public void setFolders(Account account, List<ConversationItem> folderList) {
        folders.put(account.getUuid(), folderList);
        insertAccount(account);
        this.notifyDataSetChanged();
    }

    public void setActivity(AccountListActivity activity) {
        this.activity = activity;
    }

    /**
     * Sums unread counts over every folder of every listed account, skipping the folder named as
     * that account's trash. Each listed account needs a stored folder list.
     */
    public int getTotalUnreadCount() {
        int unreadCount = 0;

        for (Account account : accounts) {
            List<ConversationItem> folderList = folders.get(account.getUuid());
            String trashFolderName = account.getTrashFolderName();
            for (ConversationItem folder : folderList) {
                if(!folder.name.equals(trashFolderName))
                    unreadCount += folder.unreadCount;
            }
        }

        return unreadCount;
    }

    public void setStarCount(String accountUuid, int starCount) {
        starCounts.put(accountUuid, starCount);
        this.notifyDataSetChanged();
    }

    /**
     * Same walk as getTotalUnreadCount, counting only folders named as the account's inbox.
     */
    public int getInboxUnreadCount() {
        int inboxUnreadCount = 0;

        for (Account account : accounts) {
            List<ConversationItem> folderList = folders.get(account.getUuid());
            for (ConversationItem folder : folderList) {
                if (folder.name.equals(account.getInboxFolderName()))
                    inboxUnreadCount += folder.unreadCount;
            }
        }
        return inboxUnreadCount;
    }

    /**
     * Same walk as getTotalUnreadCount, summing flagged counts and skipping trash.
     */
    public int getTotalFlaggedCount() {
        int flaggedCount = 0;

        for (Account account : accounts) {
            List<ConversationItem> folderList = folders.get(account.getUuid());
            String trashFolderName = account.getTrashFolderName();
            for (ConversationItem folder : folderList) {
                if(!folder.name.equals(trashFolderName))
                    flaggedCount += folder.flaggedCount;
            }
        }

        return flaggedCount;
    }

    /**
     * Returns a row's zero-based index among its account's folder rows, and -1 for a header row or
     * a position past the end. Example with A (2 folders) and B (1), position 4: A gives 1 + 2 =
     * 3, not above 4, so the total becomes 3. B raises it to 4, and 4 + 1 > 4, so it returns 4 - 4
     * = 0. Position 3, B's header, gives 3 - 4 = -1.
     */
    public int getPositionInAccount(int position) {
        synchronized (accounts) {
            int count = 0;
            for (Account account : accounts) {
                ++count;
                int folderCount = countFolders(account);
                if(count + folderCount > position)
                    return position - count;
                count += folderCount;
            }
            return -1;
        }
    }

    /**
     * One row for each account header plus one for each stored folder item.
     */
    @Override
    public int getCount() {
        int count = 0;

        for (Account account : accounts) {
            ++count;
            count += countFolders(account);
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        // Header rows and folder rows both yield their account.
        return getAccountAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every adapter row has id 0; onItemClick only tests the id against INVALID_ROW_ID.
        return 0;
    }

    /**
     * A row is a header when the running total equals the position at the start of an account.
     * Positions past the end count as items.
     */
    @Override
    public int getItemViewType(int position) {
        synchronized (accounts) {
            int count = 0;
            for (Account account : accounts) {
                if(count == position) {
                    return TYPE_HEADER;
                }

                ++count;
                count += countFolders(account);
                if(count > position)
                    return TYPE_ITEM;
            }
            return TYPE_ITEM;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        AccountViewHolder viewHolder;

        if(type == TYPE_HEADER) {
            convertView = newHeaderView();
        }else{
            if (convertView == null || convertView.getId() == 0){
                convertView = newAccountView();
            }
        }

        if(type == TYPE_ITEM) {
            viewHolder = (AccountViewHolder) convertView.getTag();
            bindFolderView(viewHolder, position);
            return convertView;
        }else {
            Account account = getAccountAt(position);
            String accountDescription = account.getEmail();
            if(account.isInvalid()){
                accountDescription +=  this.activity.getResources().getString(R.string.setup_account_invalid);
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.name_view);
            nameView.setText(accountDescription);

            ImageView iconView = (ImageView)convertView.findViewById(R.id.icon_view);
            final String domain = getDomain(account.getEmail());
            switch (domain){
                case "qq.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_qq);
                    break;
                case "126.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_126);
                    break;
                case "163.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_163);
                    break;
                case "sina.com" :
                case "vip.sina.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_sina);
                    break;
                case  "hotmail.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_hotmail);
                    break;
                case  "gmail.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_gmail);
                    break;
                case  "189.cn" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_189);
                    break;
                case  "139.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_139);
                    break;
                case  "yeah.net" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_yeah);
                    break;
                case  "sohu.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_sohu);
                    break;
                case  "21cn.com" :
                case "21cn.net" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_21cn);
                    break;
                case "tom.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_tom);
                    break;
                case  "outlook.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_outlook);
                    break;
                case  "yahoo.com" :
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_yahoo);
                    break;
                default:
                    iconView.setImageResource(R.drawable.img_mail_folder_account_list_item_type_other);
            }

            //未获取帐户下的文件夹列表的时候显示加载进度条，else 不显示
            List<ConversationItem> folderList = folders.get(account.getUuid());
            if(folderList == null || folderList.size() == 0){
                convertView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            }else{
                convertView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String accountUuid;
        if(id == AdapterView.INVALID_ROW_ID)
            accountUuid = UNIFIED_ACCOUNT;
        else {
            // list positions are offset by one against the adapter positions
            position -= 1;
            int type = getItemViewType(position);
            if (type == TYPE_HEADER)
                return;
            accountUuid = getAccountAt(position).getUuid();
            AccountManager.getInstance(activity).setDefaultAccount(getAccountAt(position));
        }
        final String folderUuid;
        final boolean isInbox;
        final String title;



        // For the unified account getFolder returns null, which sends the tap to the position
        // switch below.
        ConversationItem folder = getFolder(position, accountUuid);
        if (folder == null) {
            if(id != AdapterView.INVALID_ROW_ID) {
                int indexInAccount = getPositionInAccount(position);

                switch (indexInAccount) {
                    case 1:
                        folderUuid = UNREAD_FOLDER;
                        title = activity.getResources().getString(R.string.special_mailbox_name_unread);
                        isInbox = false;
                        break;
                    case 2:
                        folderUuid = STAR_FOLDER;
                        title = activity.getResources().getString(R.string.special_mailbox_name_star);
                        isInbox = false;
                        break;
                    default:
                        folderUuid = null;
                        title = null;
                        isInbox = false;
                        break;
                }
            }else{// 所有收件箱
                switch (position) {
                    case 0:
                        folderUuid = UNIFIED_INBOX;
                        title = activity.getResources().getString(R.string.special_mailbox_name_all_inbox);
                        isInbox = false;
                        break;
                    case 1:
                        folderUuid = UNREAD_FOLDER;
                        title = activity.getResources().getString(R.string.conversation_list_all_unread_label);
                        isInbox = false;
                        break;
                    case 2:
                        folderUuid = STAR_FOLDER;
                        title = activity.getResources().getString(R.string.conversation_list_all_starred_label);
                        isInbox = false;
                        break;
                    default:
                        folderUuid = null;
                        title = null;
                        isInbox = false;
                        break;
                }
            }
        } else {
            title = folder.displayName;
            // 这里实际上folder.name是文件夹的名字，不是uuid
            folderUuid = folder.name;
            // Compares the raw folder name with "inbox", ignoring case, rather than with the
            // account's inbox folder name.
            isInbox = folder.name.equalsIgnoreCase("inbox");
        }

        // buildSearch gets the same key: a folder name selects that folder only, while
        // UNREAD_FOLDER and STAR_FOLDER select the cross-folder views.
        ConversationListActivity.start(activity, accountUuid, isInbox, folderUuid, title, buildSearch(accountUuid, folderUuid));
    }
}
