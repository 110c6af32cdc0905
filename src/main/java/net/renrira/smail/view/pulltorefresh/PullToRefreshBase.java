package net.renrira.smail.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.renrira.smail.R;
import net.renrira.smail.helper.DisplayUtils;

/**
 * Holds a scrolling view and turns a pull past its start (or end) into a refresh request for the
 * listener. While refreshing, the header shows a progress bar until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    /** The content follows the finger at half speed. */
    private static final float FRICTION = 2.0f;

    /** The indicator; the subclass puts it at the start of its view. */
    protected final View headerLayout;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    private final T refreshableView;
    private final int touchSlop;
    private final int pullThreshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnPullRefreshListener<T> refreshListener;
    private boolean refreshing;
    private boolean beingDragged;
    private float initialX;
    private float initialY;
    private float pulled;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerLayout = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this, false);
        headerProgress = (ProgressBar) headerLayout.findViewById(R.id.pull_to_refresh_progress);
        headerText = (TextView) headerLayout.findViewById(R.id.pull_to_refresh_text);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = DisplayUtils.dpToPx(context, 60);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the content shows its very start, so a pull down can begin. */
    protected abstract boolean isReadyForPullStart();

    /** True when the content shows its very end, so a pull up can begin. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnPullRefreshListener<T> listener) {
        refreshListener = listener;
    }

    /**
     * Starts a refresh in the current mode, as if the user had pulled: shows the indicator and
     * calls the listener. Does nothing while disabled or already refreshing.
     */
    public final void setRefreshing() {
        if (mode != Mode.DISABLED && !refreshing) {
            startRefreshing(mode);
        }
    }

    public final void onRefreshComplete() {
        refreshing = false;
        showHeader(0, false);
    }

    private void startRefreshing(Mode pull) {
        refreshing = true;
        if (pull == Mode.PULL_FROM_START) {
            showHeader(R.string.pull_to_refresh_refreshing_label, true);
        }
        if (refreshListener != null) {
            if (pull == Mode.PULL_FROM_START) {
                refreshListener.onPullDownToRefresh(this);
            } else {
                refreshListener.onPullUpToRefresh(this);
            }
        }
    }

    /** A label of 0 hides the indicator. */
    private void showHeader(int label, boolean progress) {
        if (label == 0) {
            headerText.setVisibility(View.GONE);
        } else {
            headerText.setText(label);
            headerText.setVisibility(View.VISIBLE);
        }
        headerProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                if (!beingDragged && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(event.getX() - initialX)) {
                    beingDragged = mode == Mode.PULL_FROM_START ? dy > 0 && isReadyForPullStart()
                            : dy < 0 && isReadyForPullEnd();
                }
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!beingDragged) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                pulled = Math.abs(event.getY() - initialY) / FRICTION;
                if (mode == Mode.PULL_FROM_START) {
                    showHeader(pulled >= pullThreshold ? R.string.pull_to_refresh_release_label
                            : R.string.pull_to_refresh_pull_label, false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                if (event.getAction() == MotionEvent.ACTION_UP && pulled >= pullThreshold) {
                    startRefreshing(mode);
                } else {
                    showHeader(0, false);
                }
                pulled = 0;
                break;
        }
        return true;
    }
}
