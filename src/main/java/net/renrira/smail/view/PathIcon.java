/*
 * Builds ShapeDrawable icons from a few shared paths built once in static blocks. PathShape scales
 * each path's square coordinate space to the drawable's bounds: 280 units for the star and 320 for
 * every other path. The constructor picks that size and a stroke width by comparing the given path
 * with the static ones, then applies the style and color.
 */
package net.renrira.smail.view;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

public class PathIcon {
    // circle
    public static final Path circlePath = new Path();

    static {
        // Circle centred at (160,160) with radius 70 in the 320-unit space.
        circlePath.addCircle(160, 160, 70, Path.Direction.CW);
        circlePath.close();
    }

    public static final Path heartPath = new Path();

    static {
        // The left half of a radius-80 circle runs from (160,240) up to (160,80); two inward
        // quarter arcs meeting at (240,160) lead back down before close.
        heartPath.addArc(new RectF(80, 80, 240, 240), 90, 180);
        heartPath.arcTo(new RectF(160, 0, 320, 160), 180, -90);
        heartPath.arcTo(new RectF(160, 160, 320, 320), 270, -90);
        heartPath.close();
    }

    public static final Path heartOutlinePath = new Path();

    static {
        // Same outline as heartPath; the stroke or fill style set in the constructor decides how
        // it renders.
        heartOutlinePath.addArc(new RectF(80, 80, 240, 240), 90, 180);
        heartOutlinePath.arcTo(new RectF(160, 0, 320, 160), 180, -90);
        heartOutlinePath.arcTo(new RectF(160, 160, 320, 320), 270, -90);
        heartOutlinePath.close();
    }

    public static final Path halfHeartPath = new Path();

    static {
        // Mirror of heartPath: the right half of the circle from (160,240) to (160,80), then two
        // quarter arcs meeting at (80,160).
        halfHeartPath.addArc(new RectF(80, 80, 240, 240), 90, -180);
        halfHeartPath.arcTo(new RectF(0, 0, 160, 160), 0, 90);
        halfHeartPath.arcTo(new RectF(0, 160, 160, 320), 270, 90);
        halfHeartPath.close();
    }

    // star
    public static final Path starPath = new Path();

    static {
        // Ten points, five tips and five inner corners, starting and ending at the top tip
        // (140,60); it is scaled in the 280-unit space.
        starPath.moveTo(140, 60);
        starPath.lineTo(170, 110);
        starPath.lineTo(220, 120);
        starPath.lineTo(180, 160);
        starPath.lineTo(200, 220);
        starPath.lineTo(140, 190);
        starPath.lineTo(80, 220);
        starPath.lineTo(100, 160);
        starPath.lineTo(60, 120);
        starPath.lineTo(110, 110);
        starPath.lineTo(140, 60);
        starPath.close();
    }

    public static final Path checkPath = new Path();

    static {
        // Left open with no close, so it renders as a check line rather than a triangle.
        checkPath.moveTo(10, 160);
        checkPath.lineTo(120, 280);
        checkPath.lineTo(300, 40);
    }

    private ShapeDrawable drawable = null;

    /**
     * create path icon
     *
     * @param useStroke whether to use stroke,if true use stroke only,if false use both stroke and fill
     */
    public PathIcon(int color, boolean useStroke, Path path) {

        // Matching the static starPath picks the smaller 280-unit space, so the star is scaled up
        // more to fill the same bounds.
        if (path.equals(starPath)) {
            drawable = new ShapeDrawable(new PathShape(path, 280, 280));
        } else {
            drawable = new ShapeDrawable(new PathShape(path, 320, 320));
        }
        if (path.equals(checkPath)) {
            // The open check line gets a 50 stroke; every other path gets 20.
            drawable.getPaint().setStrokeWidth(50);
        } else {
            drawable.getPaint().setStrokeWidth(20);
        }
        if (useStroke) {
            drawable.getPaint().setStyle(Paint.Style.STROKE);
        } else {
            drawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        }
        drawable.getPaint().setColor(color);
    }

    public ShapeDrawable getDrawable() {
        return drawable;
    }
}
