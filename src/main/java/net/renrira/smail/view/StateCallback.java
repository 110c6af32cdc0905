/*
 * Declares start and stop notifications for a component.
 */
package net.renrira.smail.view;

public interface StateCallback {

  void onStart();

  void onStop();
}
