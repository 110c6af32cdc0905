package net.renrira.smail.view;

/**
 * How {@link LockPatternView} colours the drawn pattern.
 */
public enum DisplayMode {
	Correct,
	Wrong
}
