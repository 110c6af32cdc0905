/*
 * Used by TokenSpan.handleSelection. None moves the cursor past the token, and Delete removes it.
 * Select marks the token, and a second time removes it.
 */
package net.renrira.smail.view;

public enum TokenSelectionAction {
	None, Delete, Select
}
