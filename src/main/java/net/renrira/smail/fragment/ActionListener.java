/*
 * Callback with one no-argument action, run through perform().
 */
package net.renrira.smail.fragment;

public interface ActionListener {
    void perform();
}
