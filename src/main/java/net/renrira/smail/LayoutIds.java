/*
 * Holds 171 named int constants, one per layout name, with values running without gaps from
 * 0x7f030000 to 0x7f0300aa in the alphabetical order of the names.
 */
package net.renrira.smail;

/**
 * Static final ints set from literals are compile-time constants. The compiler copies each value
 * into the classes that use it, so changing one here reaches those classes only once they are
 * recompiled, and the constants can serve as switch case labels.
 */
public final class LayoutIds {
  /**
   * Each value is 0x7f030000 plus the entry's zero-based position. For example,
   * account_list_footer_layout is the 26th name and therefore holds 0x7f030019 (0x19 = 25).
   */
  public static final int abc_action_bar_title_item = 0x7f030000;
  public static final int abc_action_bar_up_container = 0x7f030001;
  public static final int abc_action_bar_view_list_nav_layout = 0x7f030002;
  public static final int abc_action_menu_item_layout = 0x7f030003;
  public static final int abc_action_menu_layout = 0x7f030004;
  public static final int abc_action_mode_bar = 0x7f030005;
  public static final int abc_action_mode_close_item_material = 0x7f030006;
  public static final int abc_activity_chooser_view = 0x7f030007;
  public static final int abc_activity_chooser_view_list_item = 0x7f030008;
  public static final int abc_alert_dialog_material = 0x7f030009;
  public static final int abc_dialog_title_material = 0x7f03000a;
  public static final int abc_expanded_menu_layout = 0x7f03000b;
  public static final int abc_list_menu_item_checkbox = 0x7f03000c;
  public static final int abc_list_menu_item_icon = 0x7f03000d;
  public static final int abc_list_menu_item_layout = 0x7f03000e;
  public static final int abc_list_menu_item_radio = 0x7f03000f;
  public static final int abc_popup_menu_item_layout = 0x7f030010;
  public static final int abc_screen_content_include = 0x7f030011;
  public static final int abc_screen_simple = 0x7f030012;
  public static final int abc_screen_simple_overlay_action_mode = 0x7f030013;
  public static final int abc_screen_toolbar = 0x7f030014;
  public static final int abc_search_dropdown_item_icons_2line = 0x7f030015;
  public static final int abc_search_view = 0x7f030016;
  public static final int abc_select_dialog_material = 0x7f030017;
  public static final int abc_simple_dropdown_hint = 0x7f030018;
  /**
   * The 25 abc_ entries above take offsets 0x00 through 0x18, and numbering continues at 0x19 with
   * no gap.
   */
  public static final int account_list_footer_layout = 0x7f030019;
  public static final int account_list_item_layout = 0x7f03001a;
  public static final int account_list_name_item_layout = 0x7f03001b;
  /**
   * The 22 activity_ entries occupy offsets 0x1c through 0x31.
   */
  public static final int activity_account_autoreply = 0x7f03001c;
  public static final int activity_account_autoreply_content = 0x7f03001d;
  public static final int activity_account_list = 0x7f03001e;
  public static final int activity_account_list_item_header_layout = 0x7f03001f;
  public static final int activity_account_setup_help = 0x7f030020;
  public static final int activity_app_acount = 0x7f030021;
  public static final int activity_contact_list = 0x7f030022;
  public static final int activity_contact_list_combined = 0x7f030023;
  public static final int activity_conversation_layout = 0x7f030024;
  public static final int activity_disclaimer = 0x7f030025;
  public static final int activity_email_subject_layout = 0x7f030026;
  public static final int activity_help_improve = 0x7f030027;
  public static final int activity_imageshow_layout = 0x7f030028;
  public static final int activity_lock_setup = 0x7f030029;
  public static final int activity_mail_verify = 0x7f03002a;
  public static final int activity_mailbox_exchange_setup = 0x7f03002b;
  public static final int activity_mailbox_gesturelock_setup = 0x7f03002c;
  public static final int activity_mailbox_server_setup = 0x7f03002d;
  public static final int activity_message_compose = 0x7f03002e;
  public static final int activity_personal_signature_setup = 0x7f03002f;
  public static final int activity_protocol = 0x7f030030;
  public static final int activity_setup_folders_alarm = 0x7f030031;
  public static final int attachment_size_warning = 0x7f030032;
  public static final int change_ibc_password_dialog = 0x7f030033;
  public static final int common_datetime = 0x7f030034;
  public static final int compose_attachment_view = 0x7f030035;
  public static final int contact_list_item = 0x7f030036;
  public static final int contact_token = 0x7f030037;
  /**
   * The 12 custom_ entries occupy offsets 0x38 through 0x43.
   */
  public static final int custom_actionbar = 0x7f030038;
  public static final int custom_actionbar_layout = 0x7f030039;
  public static final int custom_actionbar_mail_detail = 0x7f03003a;
  public static final int custom_actionbar_save = 0x7f03003b;
  public static final int custom_actionbar_sendmail = 0x7f03003c;
  public static final int custom_alert_dialog = 0x7f03003d;
  public static final int custom_confirm_dialog = 0x7f03003e;
  public static final int custom_inputphone_dialog = 0x7f03003f;
  public static final int custom_list_dialog = 0x7f030040;
  public static final int custom_list_radio_dialog = 0x7f030041;
  public static final int custom_list_radio_dialog_item = 0x7f030042;
  public static final int custom_unbound_dialog = 0x7f030043;
  public static final int default_accunt_item = 0x7f030044;
  /**
   * The 11 dialog_ entries occupy offsets 0x45 through 0x4f.
   */
  public static final int dialog_datetimepick = 0x7f030045;
  public static final int dialog_download_update = 0x7f030046;
  public static final int dialog_fetch_wosign_certificat = 0x7f030047;
  public static final int dialog_ibc_reset_password = 0x7f030048;
  public static final int dialog_login_ibc_server = 0x7f030049;
  public static final int dialog_password_changed = 0x7f03004a;
  public static final int dialog_recall_remind = 0x7f03004b;
  public static final int dialog_savefile = 0x7f03004c;
  public static final int dialog_start_two_factor = 0x7f03004d;
  public static final int dialog_tianjilogin = 0x7f03004e;
  public static final int dialog_view_email_address = 0x7f03004f;
  public static final int download_attachemnt = 0x7f030050;
  public static final int email_address_list = 0x7f030051;
  public static final int email_address_list_item = 0x7f030052;
  public static final int file_broswer = 0x7f030053;
  public static final int file_broswer_dir_item = 0x7f030054;
  public static final int file_broswer_file_item = 0x7f030055;
  public static final int file_broswer_return_item = 0x7f030056;
  public static final int frament_retry_layout = 0x7f030057;
  public static final int image_broswer_activity = 0x7f030058;
  public static final int image_broswer_activity_no_oom = 0x7f030059;
  public static final int image_broswer_dir_name_row = 0x7f03005a;
  public static final int image_broswer_dir_row = 0x7f03005b;
  public static final int image_broswer_image_row = 0x7f03005c;
  public static final int image_broswer_image_row_with_one_imageview = 0x7f03005d;
  public static final int image_broswer_image_row_with_two_imageview = 0x7f03005e;
  public static final int item_list_checkbox = 0x7f03005f;
  public static final int layout_login = 0x7f030060;
  public static final int layout_main = 0x7f030061;
  public static final int mail_head_divider = 0x7f030062;
  public static final int mail_subject_item_layout = 0x7f030063;
  public static final int mailbox_security_setup = 0x7f030064;
  public static final int menu_item_layout = 0x7f030065;
  public static final int network_warning = 0x7f030066;
  /**
   * The six newui_ entries occupy offsets 0x67 through 0x6c.
   */
  public static final int newui_activity_conversation_list = 0x7f030067;
  public static final int newui_conversation_list_item = 0x7f030068;
  public static final int newui_conversation_list_item_header = 0x7f030069;
  public static final int newui_custom_actionbar = 0x7f03006a;
  public static final int newui_drawer_list_item = 0x7f03006b;
  public static final int newui_fragment_conversation_list = 0x7f03006c;
  public static final int nickname_dialog = 0x7f03006d;
  /**
   * The eight notification_ entries occupy offsets 0x6e through 0x75.
   */
  public static final int notification_media_action = 0x7f03006e;
  public static final int notification_media_cancel_action = 0x7f03006f;
  public static final int notification_template_big_media = 0x7f030070;
  public static final int notification_template_big_media_narrow = 0x7f030071;
  public static final int notification_template_lines = 0x7f030072;
  public static final int notification_template_media = 0x7f030073;
  public static final int notification_template_part_chronometer = 0x7f030074;
  public static final int notification_template_part_time = 0x7f030075;
  public static final int notify_update_progress = 0x7f030076;
  public static final int ptr_listview_footer = 0x7f030077;
  public static final int pull_to_refresh_header_horizontal = 0x7f030078;
  public static final int pull_to_refresh_header_vertical = 0x7f030079;
  public static final int qihoo_accounts_dialog_doing = 0x7f03007a;
  public static final int qihoo_accounts_webview_activity = 0x7f03007b;
  public static final int qihoo_accounts_webview_top_title = 0x7f03007c;
  public static final int recipient_dropdown_item = 0x7f03007d;
  /**
   * The 18 secmail_ entries occupy offsets 0x7e through 0x8f.
   */
  public static final int secmail_account_setup_account_type = 0x7f03007e;
  public static final int secmail_account_setup_applying_certificate = 0x7f03007f;
  public static final int secmail_account_setup_applying_ibc = 0x7f030080;
  public static final int secmail_account_setup_buttons = 0x7f030081;
  public static final int secmail_account_setup_exchange = 0x7f030082;
  public static final int secmail_account_setup_incoming = 0x7f030083;
  public static final int secmail_account_setup_login = 0x7f030084;
  public static final int secmail_account_setup_names = 0x7f030085;
  public static final int secmail_account_setup_outgoing = 0x7f030086;
  public static final int secmail_auto_complete_item = 0x7f030087;
  public static final int secmail_fetch_certificate_dialog = 0x7f030088;
  public static final int secmail_message_attachment_view = 0x7f030089;
  public static final int secmail_message_content = 0x7f03008a;
  public static final int secmail_message_header_view = 0x7f03008b;
  public static final int secmail_message_list_by_subject = 0x7f03008c;
  public static final int secmail_message_list_by_subject_footer = 0x7f03008d;
  public static final int secmail_message_list_item = 0x7f03008e;
  public static final int secmail_message_receivertime_view = 0x7f03008f;
  public static final int select_dialog_item_material = 0x7f030090;
  public static final int select_dialog_multichoice_material = 0x7f030091;
  public static final int select_dialog_singlechoice_material = 0x7f030092;
  public static final int sender_dropdown_menu = 0x7f030093;
  public static final int sender_list_item = 0x7f030094;
  /**
   * The ten setting_ and settings_ entries occupy offsets 0x95 through 0x9e.
   */
  public static final int setting_gesture_item = 0x7f030095;
  public static final int setting_line = 0x7f030096;
  public static final int settings_alarm = 0x7f030097;
  public static final int settings_default_account = 0x7f030098;
  public static final int settings_feedback = 0x7f030099;
  public static final int settings_ibc = 0x7f03009a;
  public static final int settings_item = 0x7f03009b;
  public static final int settings_mailbox = 0x7f03009c;
  public static final int settings_main = 0x7f03009d;
  public static final int settings_nickname = 0x7f03009e;
  public static final int start = 0x7f03009f;
  public static final int start_layout1 = 0x7f0300a0;
  public static final int start_layout2 = 0x7f0300a1;
  public static final int start_layout3 = 0x7f0300a2;
  public static final int start_view_pager = 0x7f0300a3;
  public static final int support_simple_spinner_dropdown_item = 0x7f0300a4;
  public static final int toast = 0x7f0300a5;
  public static final int upgrade_databases = 0x7f0300a6;
  public static final int view_contact_list = 0x7f0300a7;
  public static final int wizard_cancel = 0x7f0300a8;
  public static final int xlistview_footer = 0x7f0300a9;
  /**
   * Last entry, at offset 0xaa = 170, which matches 171 constants in all. Every value here begins
   * with 0x7f03, while MenuIds, StringIds and XmlIds use 0x7f0f, 0x7f0e and 0x7f05, so no int here
   * equals one there.
   */
  public static final int xlistview_header = 0x7f0300aa;
}
