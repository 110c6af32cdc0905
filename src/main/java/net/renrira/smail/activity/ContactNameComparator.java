package net.renrira.smail.activity;

import java.util.Comparator;

/**
 * Orders sort keys so that "@" comes first and "#" comes last, otherwise in natural string order.
 */
public class ContactNameComparator implements Comparator {
  final ContactListActivity activity;

  public ContactNameComparator(ContactListActivity activity) {
    this.activity = activity;
  }

  // "@" sorts before every other key, "#" after every other key
  public int compareNames(String name1, String name2) {
    // Comparing a key with itself returns 0, including "@" and "#".
    if (name1.equals(name2)) {
      return 0;
    }
    if (!name1.equals("@") && !name2.equals("#")) {
      if (!name1.equals("#") && !name2.equals("@")) {
        return name1.compareTo(name2);
      } else {
        return 1;
      }
    } else {
      return -1;
    }
  }

  @Override
  public int compare(Object object1, Object object2) {
    String la = (String) object1;
    String lb = (String) object2;
    return this.compareNames(la, lb);
  }
}
