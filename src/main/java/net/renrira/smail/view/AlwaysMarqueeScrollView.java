/*
 * A TextView that always reports itself as focused and ignores focus changes, so TextView
 * behaviour that depends on focus, such as marquee scrolling, stays active whether or not the view
 * really holds focus.
 */
package net.renrira.smail.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeScrollView extends TextView {

  public AlwaysMarqueeScrollView(Context context) {
    super(context);
  }

  public AlwaysMarqueeScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AlwaysMarqueeScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isFocused() { return true; }

  /**
   * The super call is skipped, so a real focus change never reaches TextView's own handling.
   */
  @SuppressLint("MissingSuperCall")
  @Override
  protected void onFocusChanged(boolean focused, int direction,
      Rect previouslyFocusedRect) {
  }
}
