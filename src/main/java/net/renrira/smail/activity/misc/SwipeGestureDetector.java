/*
 * Turns fling gestures into left or right swipe callbacks on a SwipeListener. Distance and speed
 * limits are set in dp and converted to pixels once, at construction. onDown keeps the latest down
 * event so that onFling can use it when the framework passes no start event.
 */
package net.renrira.smail.activity.misc;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    public final static int DEFAULT_RATIO = 20;

    private static final float MAX_VERTICAL_DP = 250;
    private static final float MIN_VELOCITY_DP = 325;

    private final SwipeListener listener;

    private MotionEvent downEvent = null;

    private int maxVerticalPx;
    private int minVelocityPx;

    public SwipeGestureDetector(Context context, SwipeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("'listener' may not be null");
        }

        this.listener = listener;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel; at density 2.0 this gives a
        // 650 px/s minimum speed and a 500 px vertical limit.
        minVelocityPx = (int) ((MIN_VELOCITY_DP * displayMetrics.density) + 0.5f);
        maxVerticalPx = (int) ((MAX_VERTICAL_DP * displayMetrics.density) + 0.5f);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        this.downEvent = event;
        return super.onDown(event);
    }

    /**
     * 触发fling
     *
     * @param e1         移动操作开始运动
     * @param e2         移动操作结束运动
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            e1 = downEvent;
        }

        if (e1 == null || e2 == null) {
            return false;
        }

        // Calculate the delta
        float totalDy = e2.getY() - e1.getY();
        float totalDx = e2.getX() - e1.getX();

        // 水平位移须超过垂直位移的4倍
        int minDx = (int) (Math.abs(4.0F * totalDy));
        // 移动坐标大于从Y轴最大值,滑动太大
        if (Math.abs(totalDy) > maxVerticalPx) {
            return false;
        }
        // 移动的速度小于最小速度
        if (Math.abs(velocityX) < minVelocityPx) {
            return false;
        }
        try {
            if (totalDx < minDx * -1) {
                listener.onSwipeLeft(e1, e2);
            } else if (totalDx > minDx) {
                listener.onSwipeRight(e1, e2);
            } else {
                return false;
            }
            // After a swipe the end event is marked cancelled, and false is returned in every
            // case, so the fling is never reported as consumed; any exception from the listener is
            // dropped.
            e2.setAction(MotionEvent.ACTION_CANCEL);
        } catch (Exception e) {
        }
        return false;
    }
}
