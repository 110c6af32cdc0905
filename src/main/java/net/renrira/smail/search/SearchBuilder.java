package net.renrira.smail.search;

import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.search.SearchSpecification.SearchCondition;

/**
 * Turns a condition tree into an SQL WHERE clause over the columns EmailProvider offers; every
 * value goes into the argument list, never into the clause.
 */
public class SearchBuilder {

    /**
     * Appends the clause for the tree (nothing for a null tree) to query and its values to args.
     * The account decides what INTEGRATE means: its inbox is the folder taken into the unified
     * inbox.
     */
    public static void buildWhereClause(Account account, ConditionsTreeNode node, StringBuilder query,
            List<String> args) {
        if (node == null) {
            return;
        }
        if (node.value == ConditionsTreeNode.Operator.CONDITION) {
            appendCondition(account, node.condition, query, args);
            return;
        }
        query.append('(');
        buildWhereClause(account, node.left, query, args);
        query.append(node.value == ConditionsTreeNode.Operator.AND ? ") AND (" : ") OR (");
        buildWhereClause(account, node.right, query, args);
        query.append(')');
    }

    private static void appendCondition(Account account, SearchCondition condition, StringBuilder query,
            List<String> args) {
        if (condition.field == SearchField.INTEGRATE) {
            boolean integrated = "1".equals(condition.value) == (condition.operator != SearchOperator.NOT_EQUALS);
            query.append(integrated ? "name = ?" : "name != ?");
            args.add(account.getInboxFolderName());
            return;
        }
        query.append(getColumn(condition.field));
        switch (condition.operator) {
            case CONTAINS:
                query.append(" LIKE ?");
                args.add("%" + condition.value + "%");
                break;
            case NOT_EQUALS:
                query.append(" != ?");
                args.add(condition.value);
                break;
            case EQUALS:
            default:
                query.append(" = ?");
                args.add(condition.value);
                break;
        }
    }

    private static String getColumn(SearchField field) {
        switch (field) {
            case UID:
                return "uid";
            case SUBJECT:
                return "subject";
            case SENDER:
                return "sender_list";
            case MESSAGE_CONTENTS:
                return "text_content";
            case READ:
                return "read";
            case FLAGGED:
                return "flagged";
            case THREAD_ID:
                return "thread_root";
            case FOLDER:
                return "name";
            default:
                throw new IllegalArgumentException("No column for " + field);
        }
    }
}
