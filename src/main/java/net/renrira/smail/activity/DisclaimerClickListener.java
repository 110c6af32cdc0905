/*
 * Opens the disclaimer screen when the clicked view is tapped, using the start activity as the
 * launching context.
 */
package net.renrira.smail.activity;

import android.content.Context;
import android.view.View;

import net.renrira.smail.activity.setup.DisclaimerActivity;

class DisclaimerClickListener implements View.OnClickListener {
  final AppStart activity;

  DisclaimerClickListener(AppStart activity) {
    this.activity = activity;
  }

  @Override public void onClick(View view) {
    DisclaimerActivity.start((Context) activity);
  }
}
