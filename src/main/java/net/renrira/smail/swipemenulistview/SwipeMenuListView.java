/*
 * Extends ListView so that each row can slide out a menu of buttons on a horizontal swipe.
 * setAdapter wraps the caller's adapter in MenuAdapter, which puts each row's content next to its
 * menu. onTouchEvent records the row under the finger, decides on a move whether the gesture is a
 * swipe, and on release stores the result in openPosition. invalidateViews then rebinds the rows,
 * and getView shows the menu only for that position. A button press closes the menu and reports
 * the row's position and the button index to the click listener.
 */
package net.renrira.smail.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows show a menu of buttons (made by the SwipeMenuCreator) when swiped to the
 * left; a swipe to the right closes it. At most one row's menu is open. Positions given to the
 * listeners are adapter positions, without header views.
 */
public class SwipeMenuListView extends ListView {

    /** Told when a horizontal swipe over a row starts and ends. */
    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private SwipeMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    /**
     * Adapter position whose menu is visible, or -1 for none; holding one index is what keeps at
     * most one menu open.
     */
    private int openPosition = -1;
    /**
     * Adapter position under the last down event, with headers subtracted; negative when the touch
     * began on a header or outside every row, since pointToPosition gives -1 there.
     */
    private int touchPosition;
    /**
     * Set from the move that starts a swipe until the next up or cancel; while set, the list's own
     * handling gets no further events.
     */
    private boolean swiping;
    private float downX;
    private float downY;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels a finger must travel before a move counts as a drag rather than a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(SwipeMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed through unwrapped, so the list can still be cleared.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Closes the menu of a row whose item is being removed. */
    public void removeItem(int position) {
        // Keeps the open menu on the same item once removal shifts the later rows up: with row 5
        // open, removing row 2 moves it to 4, and removing row 7 leaves it at 5.
        if (openPosition == position) {
            setOpenPosition(-1);
        } else if (position >= 0 && position < openPosition) {
            setOpenPosition(openPosition - 1);
        }
    }

    private void setOpenPosition(int position) {
        openPosition = position;
        // invalidateViews makes every visible row go through getView again, which is where the
        // menu's visibility is applied.
        invalidateViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                touchPosition = pointToPosition((int) downX, (int) downY) - getHeaderViewsCount();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // A swipe needs a menu creator, a content row (not a header or footer), and a move
                // past the slop that is more horizontal than vertical: with a slop of 16, dx 30
                // and dy 10 starts a swipe, but dx 30 and dy 40 is left to the list as a scroll.
                if (!swiping && menuCreator != null && touchPosition >= 0
                        && touchPosition < getCount() - getHeaderViewsCount() - getFooterViewsCount()
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    // Keeps parent views from taking over the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (swipeListener != null) {
                        swipeListener.onSwipeStart(touchPosition);
                    }
                    // the list must not treat the gesture as a press or a scroll
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // Moves of a swipe are consumed, so the list never scrolls under it.
                if (swiping) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Only the net direction from the down point counts: ending left of it opens
                    // this row, which also closes any other row; ending right of it closes every
                    // menu.
                    setOpenPosition(event.getX() < downX ? touchPosition : -1);
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd(touchPosition);
                    }
                    return true;
                }
                break;
        }
        // Everything that is not part of a swipe reaches ListView unchanged.
        return super.onTouchEvent(event);
    }

    /**
     * Puts each row of the wrapped adapter in a horizontal layout next to its menu; the menu is
     * shown only for the open row. Everything else is handed to the wrapped adapter.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is always a row built below; its first child is the wrapped
            // adapter's content, which is offered back to that adapter for reuse.
            LinearLayout row = (LinearLayout) convertView;
            View content = row == null ? null : row.getChildAt(0);
            View view = adapter.getView(position, content, parent);
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                // The content takes whatever width the menu leaves over (weight 1), and the menu
                // keeps its natural width.
                row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(createMenuView(row), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            } else if (view != content) {
                row.removeViewAt(0);
                row.addView(view, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            // Rows are recycled, so the current position is stored on the row for the buttons to
            // read when they are clicked.
            row.setTag(position);
            row.getChildAt(1).setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
            return row;
        }

        /**
         * Runs once per new row, so the creator is asked for a fresh SwipeMenu for each row view
         * it builds.
         */
        private View createMenuView(final LinearLayout row) {
            final SwipeMenu menu = new SwipeMenu();
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            LinearLayout menuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView button = new ImageView(getContext());
                button.setBackgroundDrawable(item.getBackground());
                button.setImageDrawable(item.getIcon());
                button.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is read at click time, since the row may have been reused for
                        // another position after the menu was built.
                        int position = (Integer) row.getTag();
                        // The menu is closed before the listener is told, so the listener sees the
                        // list with no menu open.
                        setOpenPosition(-1);
                        if (menuItemClickListener != null) {
                            menuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
            return menuView;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        /**
         * This method and the ones after it hand everything to the wrapped adapter, so counts, ids
         * and view types are its own; matching view types mean a recycled row holds content made
         * for the same type.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
