package net.renrira.smail.activity.setup;

import android.widget.Spinner;

/**
 * A way to have labels in a Spinner that are different than their values.
 */
public class SpinnerItem {
    public Object value;
    public String label;
    public SpinnerItem(Object value, String label) {
        this.value = value;
        this.label = label;
    }
    @Override
    public String toString() {
        return label;
    }
    /** 
     * a static method used to select an item on a spinner by value
     */
    public static void selectItem(Spinner spinner, Object value) {
        int length = spinner.getCount();
        for (int index = 0; index < length; ++index) {
            // Every item in the adapter must be a SpinnerItem with a non-null value.
            SpinnerItem item = (SpinnerItem)spinner.getItemAtPosition(index);
            // When nothing matches, the selection stays as it was.
            if (item.value.equals(value)) {
                spinner.setSelection(index, true);
                break;
            }
        }
    }
}
