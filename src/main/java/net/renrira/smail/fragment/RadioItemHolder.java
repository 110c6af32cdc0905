/*
 * Caches a row's radio button so that recycled rows skip findViewById.
 */
package net.renrira.smail.fragment;

import android.widget.RadioButton;

class RadioItemHolder {
    RadioButton radioButton;
}
