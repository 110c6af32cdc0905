/*
 * Enum of four token completion actions. Only their names are defined here.
 */
package net.renrira.smail.view;

public enum TokenCompletionAction {
	_Parent, Clear, PartialCompletion, ToString
}
