/*
 * Maps a point in a TextView's own coordinates to a character offset in a given Layout. y is
 * clamped into the padded content area, shifted by the scroll and turned into a line. x is then
 * clamped the same way and turned into an offset on that line.
 */
package net.renrira.smail.view;

import android.text.Layout;
import android.widget.TextView;

class TextLayoutHelper {
	private TextLayoutHelper() {
	}

	/**
	 * Before the view has a layout, compound padding is used; after that, total padding. For
	 * example, x of 5 with left padding 10 clamps to 0, and scrollX is then added.
	 */
	private static float clampXToView(float x, TextView view) {
		float x2 = Math.max(0.0F,
				view.getLayout() == null ? x - view.getCompoundPaddingLeft()
						: x - view.getTotalPaddingLeft());
		x2 = Math.min(view.getLayout() == null ? view.getWidth() - 1
				- view.getCompoundPaddingRight() : view.getWidth() - 1
				- view.getTotalPaddingRight(), x2);
		return x2 + view.getScrollX();
	}

	public static int getOffsetForPoint(float x, float y, TextView view, Layout layout) {
		// Callers must handle -1, which comes back for a null layout.
		return layout == null ? -1 : getOffsetForLine(getLineForY(y, view, layout), x, view, layout);
	}

	/**
	 * For example, with height 100, top and bottom padding 10 and no scroll, y of 200 becomes 190
	 * and then clamps to 89.
	 */
	private static int getLineForY(float y, TextView view, Layout layout) {
		float y2 = Math.max(0.0F,
				view.getLayout() == null ? y - view.getCompoundPaddingTop()
						: y - view.getTotalPaddingTop());
		y2 = Math.min(view.getLayout() == null ? view.getHeight() - 1
				- view.getCompoundPaddingBottom() : view.getHeight() - 1
				- view.getTotalPaddingBottom(), y2);
		y2 += view.getScrollY();
		return layout.getLineForVertical((int) y2);
	}

	private static int getOffsetForLine(int line, float x, TextView view, Layout layout) {
		return layout.getOffsetForHorizontal(line, clampXToView(x, view));
	}
}
