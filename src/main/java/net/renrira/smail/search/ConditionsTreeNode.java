/*
 * Nodes are immutable: and and or build a new parent over two existing trees without changing
 * either, so subtrees may be shared. A tree is parcelled in pre-order: each node as its operator's
 * ordinal, followed by either its condition or its left and then its right subtree. readFromParcel
 * rebuilds the tree by reading that same sequence recursively.
 */
package net.renrira.smail.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashSet;
import java.util.Set;

import net.renrira.smail.search.SearchSpecification.SearchCondition;

/**
 * A node of a search's condition tree: either a leaf holding one condition, or an AND/OR of two
 * subtrees.
 */
public class ConditionsTreeNode implements Parcelable {

    /**
     * CONDITION marks a leaf; AND and OR nodes built here have both children and no condition.
     */
    public enum Operator {
        AND, OR, CONDITION
    }

    public final Operator value;
    public final SearchCondition condition;
    public final ConditionsTreeNode left;
    public final ConditionsTreeNode right;

    public ConditionsTreeNode(SearchCondition condition) {
        this(Operator.CONDITION, condition, null, null);
    }

    ConditionsTreeNode(Operator value, SearchCondition condition, ConditionsTreeNode left,
            ConditionsTreeNode right) {
        this.value = value;
        this.condition = condition;
        this.left = left;
        this.right = right;
    }

    /** Returns a new node that joins this tree and the given one with AND. */
    public ConditionsTreeNode and(ConditionsTreeNode other) {
        return new ConditionsTreeNode(Operator.AND, null, this, other);
    }

    /** Returns a new node that joins this tree and the given one with OR. */
    public ConditionsTreeNode or(ConditionsTreeNode other) {
        return new ConditionsTreeNode(Operator.OR, null, this, other);
    }

    /** The leaves of this tree, left to right. */
    public Set<ConditionsTreeNode> getLeafSet() {
        // Insertion order is kept. Nodes compare by identity, so a leaf reached twice through a
        // shared subtree is listed once.
        Set<ConditionsTreeNode> leaves = new LinkedHashSet<ConditionsTreeNode>();
        collectLeaves(leaves);
        return leaves;
    }

    private void collectLeaves(Set<ConditionsTreeNode> leaves) {
        if (value == Operator.CONDITION) {
            leaves.add(this);
        } else {
            // Inner nodes always get both children from and/or and readFromParcel, so no null
            // check is made.
            left.collectLeaves(leaves);
            right.collectLeaves(leaves);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is read back through Operator.values(), so both sides must use the same enum
        // order.
        dest.writeInt(value.ordinal());
        if (value == Operator.CONDITION) {
            condition.writeToParcel(dest, flags);
        } else {
            left.writeToParcel(dest, flags);
            right.writeToParcel(dest, flags);
        }
    }

    static ConditionsTreeNode readFromParcel(Parcel in) {
        Operator value = Operator.values()[in.readInt()];
        if (value == Operator.CONDITION) {
            // SearchCondition reads its own fields, consuming exactly what its writeToParcel
            // wrote.
            return new ConditionsTreeNode(new SearchCondition(in));
        }
        // Left must be read before right, the order in which writeToParcel wrote them.
        ConditionsTreeNode left = readFromParcel(in);
        ConditionsTreeNode right = readFromParcel(in);
        return new ConditionsTreeNode(value, null, left, right);
    }

    public static final Creator<ConditionsTreeNode> CREATOR = new Creator<ConditionsTreeNode>() {
        @Override
        public ConditionsTreeNode createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public ConditionsTreeNode[] newArray(int size) {
            return new ConditionsTreeNode[size];
        }
    };
}
