/*
 * Copies the start screen checkbox state into the global user-experience setting on each toggle:
 * checked enables it and unchecked disables it.
 */
package net.renrira.smail.activity;

import android.widget.CompoundButton;

import net.renrira.smail.Secmail;

class AppStartCheckListener implements CompoundButton.OnCheckedChangeListener {
  final AppStart activity;

  AppStartCheckListener(AppStart activity) {
    this.activity = activity;
  }

  @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    Secmail.setUserExperienceEnabled(isChecked);
  }
}
