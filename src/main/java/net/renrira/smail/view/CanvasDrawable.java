/*
 * Declares one drawing hook that paints onto a supplied Canvas.
 */
package net.renrira.smail.view;

import android.graphics.Canvas;

public interface CanvasDrawable {
    void onDraw(Canvas canvas);
}
