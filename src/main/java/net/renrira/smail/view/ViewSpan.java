/*
 * Draws a View in place of a span of text inside a TokenCompleteTextView. getSize and draw both
 * lay the view out first, no wider than the token view's maximum text width. getSize reports the
 * view's width and grows the line metrics to fit its height. draw paints the view centred between
 * the line's top and bottom.
 */
package net.renrira.smail.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;

/**
 * The replacement span called to put the attached view into the SpannableStringBuilder.
 */
class ViewSpan extends ReplacementSpan {
    final TokenCompleteTextView tokenView;
    protected View attachedView;

    public ViewSpan(TokenCompleteTextView tokenView, View attachedView) {
        super();
        this.tokenView = tokenView;
        this.attachedView = attachedView;
    }

    private void layoutAttachedView() {
        //how wide can we be?
        int widthSpec = View.MeasureSpec.makeMeasureSpec((int) tokenView.maxTextWidth(), View.MeasureSpec.AT_MOST);
        // Height is unconstrained, so the view takes its natural height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        attachedView.measure(widthSpec, heightSpec);
        attachedView.layout(0, 0, attachedView.getMeasuredWidth(), attachedView.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        layoutAttachedView();
        canvas.save();
        //Offset for the height so we're bottom aligned with the line
        int heightOffset = (bottom - top - attachedView.getBottom()) / 2;
        // Example: a line from 0 to 40 and a 30-pixel view give an offset of 5, so the view
        // occupies 5 to 35.
        canvas.translate(x, bottom - attachedView.getBottom() - heightOffset);
        attachedView.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        layoutAttachedView();

        if (fm != null) {
            int height = attachedView.getMeasuredHeight();
            int lineHeight = fm.descent - fm.ascent;
            // Example: a 50-pixel view on a 35-pixel line gives 15, so descent and bottom grow by
            // 8 and ascent and top by 7, the odd pixel going below the baseline.
            int difference = height - lineHeight;

            if (difference > 0) {
                fm.descent = fm.descent + (difference - (difference / 2));
                fm.ascent = fm.ascent - difference / 2;
                fm.bottom = fm.bottom + (difference - (difference / 2));
                fm.top = fm.top - difference / 2;
            }
        }

        // Layout starts at x 0, so the right edge equals the measured width.
        return attachedView.getRight();
    }
}
