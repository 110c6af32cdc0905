package net.renrira.smail.activity.misc;

import android.view.MotionEvent;

/**
 * Listener for swipe actions
 */
public interface SwipeListener {
    /**
     * 向左滑动动作
     */
    void onSwipeLeft(MotionEvent e1, MotionEvent e2);

    /**
     * 向右滑动动作
     */
    void onSwipeRight(MotionEvent e1, MotionEvent e2);
}
