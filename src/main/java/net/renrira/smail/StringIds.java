/*
 * Holds a single named int constant, value 0x7f0e0000.
 */
package net.renrira.smail;

public final class StringIds {
  public static final int dialog_confirm_delete_message = 0x7f0e0000;
}
