/*
 * Opens the help-improve screen when the clicked view is tapped, using the start activity as the
 * launching context.
 */
package net.renrira.smail.activity;

import android.content.Context;
import android.view.View;

import net.renrira.smail.activity.setup.HelpImproveActivity;

class HelpImproveClickListener implements View.OnClickListener {
  final AppStart activity;

  HelpImproveClickListener(AppStart activity) {
    this.activity = activity;
  }

  @Override public void onClick(View view) {
    HelpImproveActivity.start((Context) activity);
  }
}
