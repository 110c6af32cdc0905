/*
 * Draws the section strings as evenly spaced, horizontally centred rows filling the view's height,
 * and turns touches into row indexes. setSections replaces the list and clears the highlight.
 * onTouchEvent highlights the row under the finger, tells the listener and fills the pop-up text
 * view, then clears both when the finger lifts or the gesture is cancelled.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A column of section letters beside a list. Touching or sliding over it reports each letter the
 * finger reaches and shows it large in the given text view until the finger lifts.
 */
public class SideBar extends View {
    private static final int TEXT_SIZE_SP = 12;
    private static final int COLOR_NORMAL = Color.GRAY;
    private static final int COLOR_TOUCHED = 0xFF3399FF;

    private final Paint paint = new Paint();
    private String[] sections = new String[0];
    private OnSectionChangedListener listener;
    private TextView textView;
    /**
     * -1 means no row is highlighted; onDraw colours only the row at this index.
     */
    private int touchedIndex = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
    }

    /** The pop-up that shows the touched letter. */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnSectionChangedListener listener) {
        this.listener = listener;
    }

    public void setSections(String[] sections) {
        this.sections = sections;
        // The old index may not exist in the new list, so the highlight is cleared.
        touchedIndex = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sections.length == 0) {
            return;
        }
        float cellHeight = getHeight() / (float) sections.length;
        for (int i = 0; i < sections.length; i++) {
            paint.setColor(i == touchedIndex ? COLOR_TOUCHED : COLOR_NORMAL);
            float x = (getWidth() - paint.measureText(sections[i])) / 2;
            // y is the text baseline: the cell's top plus half of the cell height and text size
            // together, e.g. 10 px cells with 12 px text put row 0's baseline at 11.
            float y = cellHeight * i + (cellHeight + paint.getTextSize()) / 2;
            canvas.drawText(sections[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchedIndex = -1;
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        // Scales y to a row, e.g. y 55 in a 260 px view with 26 sections gives 5.5, truncated to
        // 5; an index past the end is skipped below.
        int index = (int) (event.getY() / getHeight() * sections.length);
        if (index != touchedIndex && index >= 0 && index < sections.length) {
            touchedIndex = index;
            if (listener != null) {
                listener.onLetterChanged(sections[index]);
            }
            if (textView != null) {
                textView.setText(sections[index]);
                textView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        // Returning true, also for ACTION_DOWN, keeps the later move events of the gesture coming
        // to this view.
        return true;
    }
}
