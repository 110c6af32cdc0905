package net.renrira.smail.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search over the local store: the accounts it covers and a tree of conditions.
 */
public interface SearchSpecification extends Parcelable {

    /** Marker uuid that stands for every account. */
    String ALL_ACCOUNTS = "allAccounts";

    String[] getAccountUuids();

    ConditionsTreeNode getConditions();

    /**
     * One test of a field against a value, e.g. SUBJECT CONTAINS "report".
     */
    class SearchCondition implements Parcelable {
        public final SearchField field;
        public final SearchOperator operator;
        public final String value;

        public SearchCondition(SearchField field, SearchOperator operator, String value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }

        SearchCondition(Parcel in) {
            field = SearchField.values()[in.readInt()];
            operator = SearchOperator.values()[in.readInt()];
            value = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(field.ordinal());
            dest.writeInt(operator.ordinal());
            dest.writeString(value);
        }

        public static final Creator<SearchCondition> CREATOR = new Creator<SearchCondition>() {
            @Override
            public SearchCondition createFromParcel(Parcel in) {
                return new SearchCondition(in);
            }

            @Override
            public SearchCondition[] newArray(int size) {
                return new SearchCondition[size];
            }
        };
    }
}
