/*
 * Places children left to right with 10-pixel gaps and wraps to a new row when the next child
 * would pass the right edge. onMeasure runs the same wrap to count rows and sets the height to
 * rows times the last child's height plus spacing. onLayout repeats the placement using each
 * child's own measured size, so the rows line up only when children share one height.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AutoExtViewGroup extends ViewGroup {
    private static final int SPACING = 10;

    public AutoExtViewGroup(Context context) {
        super(context);
    }

    public AutoExtViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoExtViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int row = 1;
        int x = 0;
        int y;
        final int N = getChildCount();
        for (int i = 0; i < N; i++) {
            final View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // x is the child's right edge. For example, with 100x40 children in a group 250 wide:
            // the first child spans 10 to 110 horizontally and 10 to 50 vertically, and the second
            // spans 120 to 220.
            x += (width + SPACING);
            y = (height+SPACING) * (row-1) + SPACING + height;

            // The third child would end at 330, past 250, so it starts row 2 at 10 to 110
            // horizontally and 60 to 100 vertically.
            if (x > r - l) {
                row++;
                x = width + SPACING;
                y = (height+SPACING) * (row-1) + SPACING + height;
            }

            y += t;
            child.layout(x - width, y - height, x , y);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        int x = 0;
        int row = 1;
        int mHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            x += (child.getMeasuredWidth() + SPACING);
            // The same wrap test as onLayout, which agrees when the resolved width equals the
            // spec's size.
            if (x > sizeWidth) {
                row++;
                x = child.getMeasuredWidth() + SPACING;
                mHeight = child.getMeasuredHeight();
            } else {
                mHeight = child.getMeasuredHeight();
            }
        }

        final int w = resolveSize(sizeWidth, widthMeasureSpec);
        // For the example in onLayout, two rows of 40-high children give (40+10)*2 = 100, the
        // bottom of the last row.
        final int h = resolveSize((mHeight+SPACING)*row, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }
}
