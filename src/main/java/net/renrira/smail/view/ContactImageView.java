/*
 * A plain View that hands its drawing to a CanvasDrawable. The listener can be set only once, a
 * second call throws RuntimeException, and onDraw draws nothing until one is set.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class ContactImageView extends View {

    public ContactImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private CanvasDrawable drawListener;

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawListener != null) {
            drawListener.onDraw(canvas);
        }
    }

    public void setOnContactDrawListener(CanvasDrawable drawListener) {
        if (this.drawListener == null) {
            this.drawListener = drawListener;
        } else {
            throw new RuntimeException("already have an OnContactDrawListener");
        }
    }
}
