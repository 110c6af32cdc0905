/*
 * Holds the look of one swipe-menu button; the creator fills it through the public setters, and
 * SwipeMenuListView reads it back through the package-private getters while building a row's menu.
 */
package net.renrira.smail.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: its background, width in pixels and icon.
 */
public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    /**
     * Width in pixels, used as is for the button's layout width; 0 until set.
     */
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }

    Drawable getIcon() {
        // An icon id of 0 means no icon; any other id is looked up through the constructor's
        // context on every call.
        return icon == 0 ? null : context.getResources().getDrawable(icon);
    }
}
