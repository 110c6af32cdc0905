package net.renrira.smail;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import net.renrira.smail.activity.misc.SwipeGestureDetector;
import net.renrira.smail.activity.misc.SwipeListener;

/**
 * Feeds an activity's touch events to a SwipeGestureDetector. The detector needs a listener, so
 * it is made when one is set; until then touches are ignored.
 */
public class TouchTracker {
	private final Activity activity;
	private GestureDetector gestureDetector;

	private TouchTracker(Activity activity) {
		this.activity = activity;
	}

	public static TouchTracker create(Activity activity) {
		return new TouchTracker(activity);
	}

	public void setSwipeListener(SwipeListener listener) {
		gestureDetector = new GestureDetector(activity, new SwipeGestureDetector(activity, listener));
	}

	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector != null && gestureDetector.onTouchEvent(event);
	}
}
