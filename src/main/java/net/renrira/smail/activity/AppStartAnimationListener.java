/*
 * Tells the start screen that its animation has finished by calling onStartAnimationEnd. Start and
 * repeat events are ignored, so only the end of the animation triggers a call.
 */
package net.renrira.smail.activity;

import android.view.animation.Animation;

class AppStartAnimationListener implements Animation.AnimationListener {
  final AppStart activity;

  AppStartAnimationListener(AppStart activity) {
    this.activity = activity;
  }

  @Override public void onAnimationStart(Animation animation) {
    //do nothing
  }

  @Override public void onAnimationEnd(Animation animation) {
    activity.onStartAnimationEnd();
  }

  @Override public void onAnimationRepeat(Animation animation) {
    //do nothing
  }
}
