/*
 * Sixteen named int constants for menus, numbered without gaps from 0x7f0f0000 to 0x7f0f000f in
 * the alphabetical order of their names.
 */
package net.renrira.smail;

public final class MenuIds {
  /**
   * As compile-time constants, these are copied into each class that reads them, so a changed
   * value takes effect there only after recompiling.
   */
  public static final int cancel_menu = 0x7f0f0000;
  public static final int contact_list_combined = 0x7f0f0001;
  public static final int mail_subject_menu = 0x7f0f0002;
  public static final int mail_verify = 0x7f0f0003;
  public static final int menu_account_list = 0x7f0f0004;
  public static final int menu_account_setup_help = 0x7f0f0005;
  public static final int menu_add_attachments = 0x7f0f0006;
  public static final int menu_delete = 0x7f0f0007;
  public static final int menu_mail_detail = 0x7f0f0008;
  public static final int menu_save = 0x7f0f0009;
  public static final int menu_send = 0x7f0f000a;
  public static final int menu_send_encrypt = 0x7f0f000b;
  public static final int menu_setting = 0x7f0f000c;
  public static final int newui_conversation_list_action_mode = 0x7f0f000d;
  public static final int newui_conversation_list_options_menu = 0x7f0f000e;
  public static final int protocol = 0x7f0f000f;
}
