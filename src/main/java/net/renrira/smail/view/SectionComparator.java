/*
 * Orders side bar section letters for ContactListView. compare casts both arguments to String, so
 * any other type throws ClassCastException.
 */
package net.renrira.smail.view;

import java.util.Comparator;

public class SectionComparator implements Comparator {

    final ContactListView view;

    public SectionComparator(ContactListView view) {
        this.view = view;
    }

    /**
     * "@" sorts first and "#" sorts last, and the rest sort as strings. Equal values give 0.
     */
    public int compareSections(String lvalue, String rvalue) {
        if (lvalue.equals(rvalue)) {
            return 0;
        } else if (lvalue.equals("@") || rvalue.equals("#")) {
            return -1;
        } else if (lvalue.equals("#") || rvalue.equals("@")) {
            return 1;
        } else {
            // Example: {"#", "B", "A"} sorts to A, B, #.
            return lvalue.compareTo(rvalue);
        }
    }

    @Override
    public int compare(Object lvalue, Object rvalue) {
        return compareSections((String) lvalue, (String) rvalue);
    }
}
