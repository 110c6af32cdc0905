/*
 * Turns touches into a pattern over a square grid of dots. Down, move, up and cancel events go
 * through onTouchEvent into addCellAt, which finds the dot under the finger and, via addCell,
 * appends it and any dot passed over to the shared pattern list and drawn array. onDraw reads the
 * same state along with the display mode. On a drawn pattern the listener hears onPatternStart
 * before the first dot, onPatternCellAdded after each dot and onPatternDetected on release;
 * onPatternCleared comes on cancel or when a stroke starts off every dot.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of dots; the user joins dots with one stroke and the listener gets the cells in
 * the order they were drawn. A stroke straight across a dot between two drawn ones takes that dot
 * in too.
 */
public class LockPatternView extends View {
	private static final int SIZE = 3;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<PatternCell> pattern = new ArrayList<PatternCell>();
	/**
	 * Mirrors pattern cell by cell, so a repeated dot is caught without searching the list.
	 */
	private final boolean[][] drawn = new boolean[SIZE][SIZE];
	private PatternListener listener;
	private DisplayMode displayMode = DisplayMode.Correct;
	/**
	 * True between down and up or cancel; while it holds, onDraw also draws a line from the last
	 * dot to the finger.
	 */
	private boolean inProgress;
	private float touchX;
	private float touchY;

	public LockPatternView(Context context) {
		super(context);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(PatternListener listener) {
		this.listener = listener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		for (int row = 0; row < SIZE; row++) {
			for (int column = 0; column < SIZE; column++) {
				drawn[row][column] = false;
			}
		}
		displayMode = DisplayMode.Correct;
		invalidate();
	}

	/**
	 * The pattern as digits 1 to 9, a dot being numbered row by row, e.g. "1478" for the left
	 * column downwards and then the bottom middle dot.
	 */
	public static String patternToString(List<PatternCell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (PatternCell cell : pattern) {
			sb.append(cell.getRow() * SIZE + cell.getColumn() + 1);
		}
		return sb.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// The view is always square, sized by its smaller measured side.
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each new touch starts from an empty pattern and the Correct colours.
				clearPattern();
				inProgress = true;
				if (!addCellAt(touchX, touchY) && listener != null) {
					listener.onPatternCleared();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				addCellAt(touchX, touchY);
				break;
			case MotionEvent.ACTION_UP:
				inProgress = false;
				// The listener gets a copy, so it can keep the list after the next touch clears
				// this one.
				if (!pattern.isEmpty() && listener != null) {
					listener.onPatternDetected(new ArrayList<PatternCell>(pattern));
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				inProgress = false;
				clearPattern();
				if (listener != null) {
					listener.onPatternCleared();
				}
				break;
			default:
				// Other actions are not consumed and cause no redraw.
				return false;
		}
		invalidate();
		return true;
	}

	/** Adds the dot under the point, if any and not drawn yet; true if one was added. */
	private boolean addCellAt(float x, float y) {
		float cellWidth = getWidth() / (float) SIZE;
		float cellHeight = getHeight() / (float) SIZE;
		// On a 300-pixel view each cell is 100 wide, so x = 250 falls in column 2; a point past
		// the edges gives an index outside 0..2 and is rejected.
		int column = (int) (x / cellWidth);
		int row = (int) (y / cellHeight);
		if (row < 0 || row >= SIZE || column < 0 || column >= SIZE || drawn[row][column]) {
			return false;
		}
		// Only the middle part of a cell counts, so a stroke can pass between two dots.
		float dx = x - (column + 0.5f) * cellWidth;
		float dy = y - (row + 0.5f) * cellHeight;
		// With 100-pixel cells the hit radius is about 33, so a point 30 pixels left of a dot's
		// centre counts and one 40 pixels away does not.
		float hitRadius = Math.min(cellWidth, cellHeight) / 3;
		if (dx * dx + dy * dy > hitRadius * hitRadius) {
			return false;
		}
		if (pattern.isEmpty()) {
			if (listener != null) {
				listener.onPatternStart();
			}
		} else {
			PatternCell last = pattern.get(pattern.size() - 1);
			// Both sums even means a dot lies exactly halfway: from (0,0) to (2,2) it adds (1,1),
			// from (0,0) to (0,2) it adds (0,1), but (0,0) to (1,2) has an odd row sum and adds
			// nothing.
			if ((last.getRow() + row) % 2 == 0 && (last.getColumn() + column) % 2 == 0) {
				addCell((last.getRow() + row) / 2, (last.getColumn() + column) / 2);
			}
		}
		addCell(row, column);
		return true;
	}

	private void addCell(int row, int column) {
		// A middle dot that is already in the pattern is not added twice.
		if (drawn[row][column]) {
			return;
		}
		drawn[row][column] = true;
		pattern.add(new PatternCell(row, column));
		if (listener != null) {
			listener.onPatternCellAdded(new ArrayList<PatternCell>(pattern));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / (float) SIZE;
		float cellHeight = getHeight() / (float) SIZE;
		// Dots take a sixth of the smaller cell side as their radius, half the size of the hit
		// circle.
		float radius = Math.min(cellWidth, cellHeight) / 6;
		int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.WHITE;

		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 2);
		// Joins each pair of consecutive dots in the order they were drawn.
		for (int i = 1; i < pattern.size(); i++) {
			PatternCell from = pattern.get(i - 1);
			PatternCell to = pattern.get(i);
			canvas.drawLine((from.getColumn() + 0.5f) * cellWidth, (from.getRow() + 0.5f) * cellHeight,
					(to.getColumn() + 0.5f) * cellWidth, (to.getRow() + 0.5f) * cellHeight, paint);
		}
		if (inProgress && !pattern.isEmpty()) {
			PatternCell last = pattern.get(pattern.size() - 1);
			canvas.drawLine((last.getColumn() + 0.5f) * cellWidth, (last.getRow() + 0.5f) * cellHeight,
					touchX, touchY, paint);
		}

		paint.setStrokeWidth(radius / 4);
		for (int row = 0; row < SIZE; row++) {
			for (int column = 0; column < SIZE; column++) {
				// Dots in the pattern are filled in the pattern colour; the others stay white
				// outlines.
				paint.setStyle(drawn[row][column] ? Paint.Style.FILL : Paint.Style.STROKE);
				paint.setColor(drawn[row][column] ? color : Color.WHITE);
				canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, radius, paint);
			}
		}
	}
}
