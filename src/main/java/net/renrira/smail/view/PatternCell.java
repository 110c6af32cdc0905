package net.renrira.smail.view;

/**
 * One dot of the 3 x 3 lock pattern grid.
 */
public class PatternCell {
	private final int row;
	private final int column;

	PatternCell(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
