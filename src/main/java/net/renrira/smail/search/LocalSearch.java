package net.renrira.smail.search;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A search over the local stores: a name (the folder or view it stands for), the accounts it
 * covers (none, or ALL_ACCOUNTS, means every account) and a tree of conditions.
 */
public class LocalSearch implements SearchSpecification {

    private String name;
    private boolean manualSearch;
    private final Set<String> accountUuids = new LinkedHashSet<String>();
    private ConditionsTreeNode conditions;

    public LocalSearch() {
    }

    public LocalSearch(String name) {
        this.name = name;
    }

    public void setManualSearch(boolean manualSearch) {
        this.manualSearch = manualSearch;
    }

    /** Adds an account to search; ALL_ACCOUNTS widens the search to every account. */
    public void addAccountUuid(String uuid) {
        if (ALL_ACCOUNTS.equals(uuid)) {
            accountUuids.clear();
        }
        accountUuids.add(uuid);
    }

    public boolean searchAllAccounts() {
        return accountUuids.isEmpty() || accountUuids.contains(ALL_ACCOUNTS);
    }

    @Override
    public String[] getAccountUuids() {
        if (searchAllAccounts()) {
            return new String[] { ALL_ACCOUNTS };
        }
        return accountUuids.toArray(new String[0]);
    }

    /** Joins a condition to the search with AND. */
    public void and(SearchField field, String value, SearchOperator operator) {
        and(new SearchCondition(field, operator, value));
    }

    public void and(SearchCondition condition) {
        ConditionsTreeNode leaf = new ConditionsTreeNode(condition);
        conditions = conditions == null ? leaf : conditions.and(leaf);
    }

    /** Joins a condition to the search with OR. */
    public void or(SearchCondition condition) {
        ConditionsTreeNode leaf = new ConditionsTreeNode(condition);
        conditions = conditions == null ? leaf : conditions.or(leaf);
    }

    /** Limits the search to the folder of that name. */
    public void addAllowedFolder(String folderName) {
        and(SearchField.FOLDER, folderName, SearchOperator.EQUALS);
    }

    /** The folders the search is limited to. */
    public List<String> getFolderNames() {
        List<String> folderNames = new ArrayList<String>();
        for (ConditionsTreeNode node : getLeafSet()) {
            if (node.condition.field == SearchField.FOLDER
                    && node.condition.operator == SearchOperator.EQUALS) {
                folderNames.add(node.condition.value);
            }
        }
        return folderNames;
    }

    /** The folder or view name the search was created for. */
    public String getMainFolderName() {
        return name;
    }

    @Override
    public ConditionsTreeNode getConditions() {
        return conditions;
    }

    public Set<ConditionsTreeNode> getLeafSet() {
        if (conditions == null) {
            return new LinkedHashSet<ConditionsTreeNode>();
        }
        return conditions.getLeafSet();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(manualSearch ? 1 : 0);
        dest.writeStringList(new ArrayList<String>(accountUuids));
        dest.writeInt(conditions == null ? 0 : 1);
        if (conditions != null) {
            conditions.writeToParcel(dest, flags);
        }
    }

    public static final Creator<LocalSearch> CREATOR = new Creator<LocalSearch>() {
        @Override
        public LocalSearch createFromParcel(Parcel in) {
            LocalSearch search = new LocalSearch(in.readString());
            search.manualSearch = in.readInt() == 1;
            List<String> uuids = new ArrayList<String>();
            in.readStringList(uuids);
            search.accountUuids.addAll(uuids);
            if (in.readInt() == 1) {
                search.conditions = ConditionsTreeNode.readFromParcel(in);
            }
            return search;
        }

        @Override
        public LocalSearch[] newArray(int size) {
            return new LocalSearch[size];
        }
    };
}
