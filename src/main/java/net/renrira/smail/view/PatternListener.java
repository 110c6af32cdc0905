package net.renrira.smail.view;

import java.util.List;

/**
 * Told by {@link LockPatternView} as the user draws a pattern.
 */
public interface PatternListener {
	void onPatternStart();

	void onPatternCleared();

	void onPatternCellAdded(List<PatternCell> pattern);

	/** The finger was lifted; the pattern holds the cells in the order they were drawn. */
	void onPatternDetected(List<PatternCell> pattern);
}
