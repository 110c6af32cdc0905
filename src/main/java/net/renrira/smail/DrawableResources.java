/*
 * Holds Android drawable resource IDs as integer constants, one public static final int per
 * drawable name, in the form Android uses for R.drawable. The class has no state and no methods,
 * so there is no call order to keep: code reads a field and passes the number to an Android API
 * that takes a drawable resource ID, for example Resources.getDrawable(int) or
 * ImageView.setImageResource(int). The values run without gaps from 2130837504 to 2130837995,
 * rising by one per field in declaration order. Because each field is a compile-time constant, any
 * class that reads it embeds the number itself, so a changed value reaches callers only when they
 * are rebuilt.
 */
package net.renrira.smail;

/**
 * R.drawable 资源常量
 */
public final class DrawableResources {
	/**
	 * The first ID, 2130837504, is 0x7F020000 in hex. In Android's resource ID layout the top byte
	 * (0x7F) is the package, the next byte (0x02) is the resource type, and the low 16 bits are
	 * the entry index, here 0. Every later field adds one to the entry index, so a field's value
	 * is 2130837504 plus its zero-based position in this list. The entries prefixed abc_ run from
	 * here down to abc_textfield_search_material.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 2130837504;
	/**
	 * No two fields share a value, because the numbering never repeats or skips. That lets callers
	 * use these constants as case labels in a switch, since Java requires those to be distinct
	 * constant expressions. If a value here were changed to equal another, any such switch would
	 * stop building.
	 */
	public static final int abc_btn_borderless_material = 2130837505;
	public static final int abc_btn_check_material = 2130837506;
	/**
	 * This name and the next differ only in their numeric suffix (000 and 015), and their IDs are
	 * adjacent: 2130837507 and 2130837508. Nothing in the code ties the suffix to the ID, so the
	 * suffix is part of the name and carries no offset.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 2130837507;
	public static final int abc_btn_check_to_on_mtrl_015 = 2130837508;
	public static final int abc_btn_default_mtrl_shape = 2130837509;
	public static final int abc_btn_radio_material = 2130837510;
	public static final int abc_btn_radio_to_on_mtrl_000 = 2130837511;
	public static final int abc_btn_radio_to_on_mtrl_015 = 2130837512;
	public static final int abc_btn_rating_star_off_mtrl_alpha = 2130837513;
	public static final int abc_btn_rating_star_on_mtrl_alpha = 2130837514;
	/**
	 * The same suffix pattern appears here with five digits (00001, 00012), and again the two IDs
	 * sit next to each other: 2130837515 and 2130837516.
	 */
	public static final int abc_btn_switch_to_on_mtrl_00001 = 2130837515;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 2130837516;
	public static final int abc_cab_background_internal_bg = 2130837517;
	public static final int abc_cab_background_top_material = 2130837518;
	public static final int abc_cab_background_top_mtrl_alpha = 2130837519;
	public static final int abc_dialog_material_background_dark = 2130837520;
	public static final int abc_dialog_material_background_light = 2130837521;
	public static final int abc_edit_text_material = 2130837522;
	public static final int abc_ic_ab_back_mtrl_am_alpha = 2130837523;
	public static final int abc_ic_clear_mtrl_alpha = 2130837524;
	public static final int abc_ic_commit_search_api_mtrl_alpha = 2130837525;
	public static final int abc_ic_go_search_api_mtrl_alpha = 2130837526;
	public static final int abc_ic_menu_copy_mtrl_am_alpha = 2130837527;
	public static final int abc_ic_menu_cut_mtrl_alpha = 2130837528;
	public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 2130837529;
	public static final int abc_ic_menu_paste_mtrl_am_alpha = 2130837530;
	public static final int abc_ic_menu_selectall_mtrl_alpha = 2130837531;
	public static final int abc_ic_menu_share_mtrl_alpha = 2130837532;
	public static final int abc_ic_search_api_mtrl_alpha = 2130837533;
	public static final int abc_ic_voice_search_api_mtrl_alpha = 2130837534;
	public static final int abc_item_background_holo_dark = 2130837535;
	public static final int abc_item_background_holo_light = 2130837536;
	public static final int abc_list_divider_mtrl_alpha = 2130837537;
	public static final int abc_list_focused_holo = 2130837538;
	public static final int abc_list_longpressed_holo = 2130837539;
	public static final int abc_list_pressed_holo_dark = 2130837540;
	public static final int abc_list_pressed_holo_light = 2130837541;
	public static final int abc_list_selector_background_transition_holo_dark = 2130837542;
	public static final int abc_list_selector_background_transition_holo_light = 2130837543;
	public static final int abc_list_selector_disabled_holo_dark = 2130837544;
	public static final int abc_list_selector_disabled_holo_light = 2130837545;
	public static final int abc_list_selector_holo_dark = 2130837546;
	public static final int abc_list_selector_holo_light = 2130837547;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 2130837548;
	public static final int abc_popup_background_mtrl_mult = 2130837549;
	public static final int abc_ratingbar_full_material = 2130837550;
	public static final int abc_spinner_mtrl_am_alpha = 2130837551;
	public static final int abc_spinner_textfield_background_material = 2130837552;
	public static final int abc_switch_thumb_material = 2130837553;
	public static final int abc_switch_track_mtrl_alpha = 2130837554;
	public static final int abc_tab_indicator_material = 2130837555;
	public static final int abc_tab_indicator_mtrl_alpha = 2130837556;
	public static final int abc_text_cursor_mtrl_alpha = 2130837557;
	public static final int abc_textfield_activated_mtrl_alpha = 2130837558;
	public static final int abc_textfield_default_mtrl_alpha = 2130837559;
	public static final int abc_textfield_search_activated_mtrl_alpha = 2130837560;
	public static final int abc_textfield_search_default_mtrl_alpha = 2130837561;
	public static final int abc_textfield_search_material = 2130837562;
	/**
	 * This is the first name without the abc_ prefix. It takes entry 59 (2130837563), and the
	 * alphabetical order continues unbroken from the abc_ run.
	 */
	public static final int action_mode_close_drawable = 2130837563;
	public static final int actionbar_layout_selecter = 2130837564;
	public static final int actionbar_text_selecter = 2130837565;
	/**
	 * Three add_attachment_from_ constants follow in a row, with the IDs 2130837566, 2130837567
	 * and 2130837568.
	 */
	public static final int add_attachment_from_camera = 2130837566;
	public static final int add_attachment_from_file = 2130837567;
	public static final int add_attachment_from_image = 2130837568;
	public static final int alpha_view_background = 2130837569;
	/**
	 * The attach_ entries come in pairs: a base name and then the same name with _add, so the _add
	 * ID is always the base ID plus one. For example, attach_ai is 2130837570 (entry 66) and
	 * attach_ai_add is 2130837571 (entry 67). Within this run, from attach_ai through
	 * attach_xls_add, every base ID is even and every _add ID is odd. Any code that derives one
	 * from the other by adding 1 depends on this ordering staying intact.
	 */
	public static final int attach_ai = 2130837570;
	public static final int attach_ai_add = 2130837571;
	public static final int attach_apk = 2130837572;
	public static final int attach_apk_add = 2130837573;
	public static final int attach_audio = 2130837574;
	public static final int attach_audio_add = 2130837575;
	public static final int attach_compress = 2130837576;
	public static final int attach_compress_add = 2130837577;
	public static final int attach_default = 2130837578;
	public static final int attach_default_add = 2130837579;
	public static final int attach_html = 2130837580;
	public static final int attach_html_add = 2130837581;
	public static final int attach_image = 2130837582;
	public static final int attach_image_add = 2130837583;
	public static final int attach_pdf = 2130837584;
	public static final int attach_pdf_add = 2130837585;
	public static final int attach_ppt = 2130837586;
	public static final int attach_ppt_add = 2130837587;
	public static final int attach_ps = 2130837588;
	public static final int attach_ps_add = 2130837589;
	public static final int attach_txt = 2130837590;
	public static final int attach_txt_add = 2130837591;
	public static final int attach_video = 2130837592;
	public static final int attach_video_add = 2130837593;
	public static final int attach_word = 2130837594;
	public static final int attach_word_add = 2130837595;
	public static final int attach_xls = 2130837596;
	public static final int attach_xls_add = 2130837597;
	/**
	 * The attach_ pairs end just above this line. attachment_bar_arrow sorts after all of them
	 * because "attachment" extends "attach" and the order is alphabetical.
	 */
	public static final int attachment_bar_arrow = 2130837598;
	public static final int attachment_subtitle_corners = 2130837599;
	/**
	 * The bg_ entries start here at 2130837600 and continue through bg_unbound_360_account at
	 * 2130837641, 42 constants in all.
	 */
	public static final int bg_actionbar_encrypt = 2130837600;
	public static final int bg_actionbar_normal = 2130837601;
	public static final int bg_attachment_view = 2130837602;
	public static final int bg_btn_search_cancel = 2130837603;
	public static final int bg_dialog_edit_text = 2130837604;
	public static final int bg_drawerlist_folders = 2130837605;
	public static final int bg_drawerlist_item_lanxin_normal = 2130837606;
	public static final int bg_drawerlist_item_lanxin_pressed = 2130837607;
	public static final int bg_drawerlist_item_normal = 2130837608;
	public static final int bg_drawerlist_item_pressed = 2130837609;
	public static final int bg_drawerlist_lanxin_folders = 2130837610;
	public static final int bg_login_normal = 2130837611;
	public static final int bg_message_detail_item = 2130837612;
	public static final int bg_message_list_item = 2130837613;
	public static final int bg_searchview_condition = 2130837614;
	public static final int bg_send_code = 2130837615;
	/**
	 * The bg_setting_group_ family has four positions: bottom, mid, top and whole. Each plain name
	 * is followed by its _normal and _pressed variants. The mid position carries extra suffixed
	 * variants, and these are inserted in alphabetical order. As a result, the offset between a
	 * plain name and its _pressed variant is not the same for every position: for bottom it is 2
	 * (2130837616 to 2130837618), while for mid it is 4 (2130837619 to 2130837623).
	 */
	public static final int bg_setting_group_bottom = 2130837616;
	public static final int bg_setting_group_bottom_normal = 2130837617;
	public static final int bg_setting_group_bottom_pressed = 2130837618;
	public static final int bg_setting_group_mid = 2130837619;
	public static final int bg_setting_group_mid_lanxin = 2130837620;
	public static final int bg_setting_group_mid_normal = 2130837621;
	public static final int bg_setting_group_mid_normal_lanxin = 2130837622;
	public static final int bg_setting_group_mid_pressed = 2130837623;
	public static final int bg_setting_group_mid_pressed_lanxin = 2130837624;
	public static final int bg_setting_group_top = 2130837625;
	public static final int bg_setting_group_top_normal = 2130837626;
	public static final int bg_setting_group_top_pressed = 2130837627;
	public static final int bg_setting_group_whole = 2130837628;
	public static final int bg_setting_group_whole_normal = 2130837629;
	public static final int bg_setting_group_whole_pressed = 2130837630;
	public static final int bg_setting_switch_close = 2130837631;
	public static final int bg_setting_switch_open = 2130837632;
	public static final int bg_setting_unbound_dialog = 2130837633;
	public static final int bg_setup_help_content = 2130837634;
	public static final int bg_setup_help_title = 2130837635;
	/**
	 * bg_start1, bg_start2 and bg_start3 take consecutive IDs, 2130837636 to 2130837638. The digit
	 * in the name therefore matches the offset from bg_start1 plus one.
	 */
	public static final int bg_start1 = 2130837636;
	public static final int bg_start2 = 2130837637;
	public static final int bg_start3 = 2130837638;
	public static final int bg_turn_security_off = 2130837639;
	public static final int bg_txv_update_install = 2130837640;
	public static final int bg_unbound_360_account = 2130837641;
	/**
	 * The btn_ entries begin here at entry 138. They keep the alphabetical order down to
	 * btn_waitting_checkcode.
	 */
	public static final int btn_code_lock_default_holo = 2130837642;
	public static final int btn_code_lock_touched_holo = 2130837643;
	public static final int btn_delete_mail_account = 2130837644;
	public static final int btn_drawerlist_config = 2130837645;
	public static final int btn_logout_style = 2130837646;
	public static final int btn_mail_compose_add_contact = 2130837647;
	public static final int btn_mail_compose_delete_attachment = 2130837648;
	public static final int btn_mail_folder_list_top_config_normal = 2130837649;
	public static final int btn_mail_folder_list_top_config_normal_selected = 2130837650;
	public static final int btn_messageview_reply = 2130837651;
	public static final int btn_navi_actionmode_add_star = 2130837652;
	public static final int btn_navi_actionmode_delete = 2130837653;
	public static final int btn_navi_actionmode_forward = 2130837654;
	public static final int btn_navi_actionmode_read = 2130837655;
	public static final int btn_navi_actionmode_remove_star = 2130837656;
	public static final int btn_navi_actionmode_unread = 2130837657;
	public static final int btn_navi_backward = 2130837658;
	public static final int btn_navi_delete_attachment = 2130837659;
	public static final int btn_navi_save = 2130837660;
	public static final int btn_navi_send = 2130837661;
	public static final int btn_navi_send_encrypt = 2130837662;
	public static final int btn_register_next_style = 2130837663;
	public static final int btn_reply_quick = 2130837664;
	/**
	 * btn_return_nor, btn_return_pre and btn_return_selector form a triple with the IDs
	 * 2130837665, 2130837666 and 2130837667. The same _nor/_pre/_selector naming is used again in
	 * the mail_navbar_btn_ and newmail_add_ groups further down.
	 */
	public static final int btn_return_nor = 2130837665;
	public static final int btn_return_pre = 2130837666;
	public static final int btn_return_selector = 2130837667;
	public static final int btn_see_encript_bg = 2130837668;
	/**
	 * The btn_sel_ entries use the suffixes dis, sel and unsel. These sort alphabetically, not by
	 * any state order, which gives 2130837669, 2130837670 and 2130837671.
	 */
	public static final int btn_sel_dis = 2130837669;
	public static final int btn_sel_sel = 2130837670;
	public static final int btn_sel_unsel = 2130837671;
	public static final int btn_setting_selector = 2130837672;
	public static final int btn_setup_login = 2130837673;
	public static final int btn_setup_login_enabled = 2130837674;
	public static final int btn_setup_login_pressed = 2130837675;
	public static final int btn_setup_login_selector = 2130837676;
	public static final int btn_setup_next_style = 2130837677;
	public static final int btn_toolbar_search_email = 2130837678;
	public static final int btn_toolbar_setting_email = 2130837679;
	public static final int btn_toolbar_write_email = 2130837680;
	/**
	 * Names are used exactly as they are spelled, including btn_waitting_checkcode here and
	 * file_broswer_ below. A caller must use the same spelling, because a field name that does not
	 * exist in this class does not build.
	 */
	public static final int btn_waitting_checkcode = 2130837681;
	public static final int cb_agree_bg = 2130837682;
	public static final int checkbox_folder_reminder_selector = 2130837683;
	public static final int checkbox_onoff_selector = 2130837684;
	public static final int checkbox_regist_selector = 2130837685;
	public static final int checkbox_selector = 2130837686;
	public static final int checkbox_style = 2130837687;
	public static final int circle_progressbar_style = 2130837688;
	public static final int compose_attach_image_mask = 2130837689;
	public static final int default_ptr_flip = 2130837690;
	public static final int default_ptr_rotate = 2130837691;
	public static final int download_all_email_selector = 2130837692;
	public static final int download_image_selector = 2130837693;
	public static final int encrypt_box_light = 2130837694;
	public static final int file_broswer_back = 2130837695;
	public static final int file_broswer_checkbox_style = 2130837696;
	public static final int file_broswer_item = 2130837697;
	public static final int footer_bg_selector = 2130837698;
	public static final int gesture_create_grid_bg = 2130837699;
	public static final int gesture_create_grid_selected = 2130837700;
	public static final int home_page_bg = 2130837701;
	public static final int horizontal_progressbar_bg_normal = 2130837702;
	public static final int horizontal_progressbar_bg_pressed = 2130837703;
	/**
	 * The ic_ entries start here at 2130837704. Where a _selected variant exists, it directly
	 * follows its base name, for example ic_action_save 2130837716 and ic_action_save_selected
	 * 2130837717. This does not hold for every ic_action_ name: ic_action_forward_selected has no
	 * ic_action_forward field before it.
	 */
	public static final int ic_about = 2130837704;
	public static final int ic_action_add_light = 2130837705;
	public static final int ic_action_archive_light = 2130837706;
	public static final int ic_action_archive_light_selected = 2130837707;
	public static final int ic_action_backward = 2130837708;
	public static final int ic_action_backward_selected = 2130837709;
	public static final int ic_action_download = 2130837710;
	public static final int ic_action_download_selected = 2130837711;
	public static final int ic_action_forward_selected = 2130837712;
	public static final int ic_action_mark_read_white = 2130837713;
	public static final int ic_action_next_message_light = 2130837714;
	public static final int ic_action_press_bg = 2130837715;
	public static final int ic_action_save = 2130837716;
	public static final int ic_action_save_selected = 2130837717;
	public static final int ic_action_search_light = 2130837718;
	public static final int ic_action_send_light = 2130837719;
	public static final int ic_action_send_light_encrypt = 2130837720;
	public static final int ic_action_send_light_selected = 2130837721;
	public static final int ic_action_send_quick = 2130837722;
	public static final int ic_action_send_quick_selected = 2130837723;
	public static final int ic_action_single_message_options_dark = 2130837724;
	public static final int ic_add_white_24dp = 2130837725;
	public static final int ic_attachment_delete = 2130837726;
	public static final int ic_attachment_delete_selected = 2130837727;
	/**
	 * Between here and ic_checkbox_selected_white, several checkbox names carry suffixes such as
	 * _2 and _white. Each is its own constant with its own ID, with no arithmetic link between
	 * them.
	 */
	public static final int ic_avatar_check = 2130837728;
	public static final int ic_bg_login = 2130837729;
	public static final int ic_checkbox_agree = 2130837730;
	public static final int ic_checkbox_disagree = 2130837731;
	public static final int ic_checkbox_normal = 2130837732;
	public static final int ic_checkbox_normal_white = 2130837733;
	public static final int ic_checkbox_selected = 2130837734;
	public static final int ic_checkbox_selected_2 = 2130837735;
	public static final int ic_checkbox_selected_white = 2130837736;
	public static final int ic_delete = 2130837737;
	public static final int ic_delete_white_36dp = 2130837738;
	public static final int ic_expand_less_white_24dp = 2130837739;
	public static final int ic_expand_more_white_24dp = 2130837740;
	public static final int ic_help_expand = 2130837741;
	public static final int ic_help_point = 2130837742;
	public static final int ic_list_replyed = 2130837743;
	public static final int ic_login_show_password = 2130837744;
	public static final int ic_login_show_password_checked = 2130837745;
	public static final int ic_message_detail_icon = 2130837746;
	public static final int ic_message_receive_expand = 2130837747;
	public static final int ic_message_receive_expand2 = 2130837748;
	public static final int ic_messagelist_thread_count = 2130837749;
	public static final int ic_messageview_head_attachment = 2130837750;
	public static final int ic_messageview_head_attachment_small = 2130837751;
	public static final int ic_messageview_head_removestar = 2130837752;
	public static final int ic_messageview_head_reply = 2130837753;
	public static final int ic_messageview_head_reply_selected = 2130837754;
	public static final int ic_messageview_head_star = 2130837755;
	/**
	 * ic_notify_check_mail is 2130837756. The six frames ic_notify_check_mail_anim_0 through
	 * _anim_5 follow as 2130837757 through 2130837762.
	 */
	public static final int ic_notify_check_mail = 2130837756;
	/**
	 * Because the frames are consecutive, the frame k ID equals ic_notify_check_mail_anim_0 plus k
	 * for k from 0 to 5. For example, frame 3 is 2130837757 + 3 = 2130837760. Arithmetic like this
	 * stays correct only while no constant is inserted among the six frames.
	 */
	public static final int ic_notify_check_mail_anim_0 = 2130837757;
	public static final int ic_notify_check_mail_anim_1 = 2130837758;
	public static final int ic_notify_check_mail_anim_2 = 2130837759;
	public static final int ic_notify_check_mail_anim_3 = 2130837760;
	public static final int ic_notify_check_mail_anim_4 = 2130837761;
	public static final int ic_notify_check_mail_anim_5 = 2130837762;
	public static final int ic_sender_list_expand = 2130837763;
	public static final int ic_unread_mail_tag = 2130837764;
	/**
	 * The bare name icon takes entry 261, which is 2130837504 + 261 = 2130837765. It sorts after
	 * the ic_ run because the letter "o" follows "_".
	 */
	public static final int icon = 2130837765;
	public static final int icon_attach_download = 2130837766;
	public static final int icon_attach_download_cancel = 2130837767;
	public static final int icon_attach_download_cancel_gray = 2130837768;
	public static final int icon_attachment_title_pressed = 2130837769;
	public static final int icon_close = 2130837770;
	public static final int icon_email_detail_delete = 2130837771;
	public static final int icon_email_detail_reply = 2130837772;
	public static final int icon_email_detail_star = 2130837773;
	public static final int icon_email_detail_star_selected = 2130837774;
	public static final int icon_list_expand_down = 2130837775;
	public static final int icon_list_expand_up = 2130837776;
	public static final int icon_lock = 2130837777;
	public static final int icon_login = 2130837778;
	public static final int icon_login_background = 2130837779;
	public static final int icon_search_small = 2130837780;
	/**
	 * There are 17 img_mail_folder_account_list_item_type_ constants here, with consecutive IDs
	 * from 2130837781 to 2130837797. Their suffixes sort alphabetically, digits first. A lookup
	 * that maps a suffix to an ID has to name each field, because the ID order follows spelling
	 * and not any numbering in the suffix.
	 */
	public static final int img_mail_folder_account_list_item_type_126 = 2130837781;
	public static final int img_mail_folder_account_list_item_type_139 = 2130837782;
	public static final int img_mail_folder_account_list_item_type_163 = 2130837783;
	public static final int img_mail_folder_account_list_item_type_188 = 2130837784;
	public static final int img_mail_folder_account_list_item_type_189 = 2130837785;
	public static final int img_mail_folder_account_list_item_type_21cn = 2130837786;
	public static final int img_mail_folder_account_list_item_type_gmail = 2130837787;
	public static final int img_mail_folder_account_list_item_type_hotmail = 2130837788;
	public static final int img_mail_folder_account_list_item_type_other = 2130837789;
	public static final int img_mail_folder_account_list_item_type_outlook = 2130837790;
	public static final int img_mail_folder_account_list_item_type_qq = 2130837791;
	public static final int img_mail_folder_account_list_item_type_sina = 2130837792;
	public static final int img_mail_folder_account_list_item_type_sohu = 2130837793;
	public static final int img_mail_folder_account_list_item_type_tom = 2130837794;
	public static final int img_mail_folder_account_list_item_type_vip = 2130837795;
	public static final int img_mail_folder_account_list_item_type_yahoo = 2130837796;
	public static final int img_mail_folder_account_list_item_type_yeah = 2130837797;
	public static final int img_mail_read_head_divider = 2130837798;
	public static final int important_mail_tag = 2130837799;
	public static final int indicator_arrow = 2130837800;
	public static final int indicator_bg_bottom = 2130837801;
	public static final int indicator_bg_top = 2130837802;
	/**
	 * The indicator_code_lock_ entries take 2130837803 through 2130837807. They come in two
	 * groups, drag_direction with two colours and point_area with three variants.
	 */
	public static final int indicator_code_lock_drag_direction_green_up = 2130837803;
	public static final int indicator_code_lock_drag_direction_red_up = 2130837804;
	public static final int indicator_code_lock_point_area_default_holo = 2130837805;
	public static final int indicator_code_lock_point_area_green_holo = 2130837806;
	public static final int indicator_code_lock_point_area_red_holo = 2130837807;
	/**
	 * input_bottom, input_button and input_top are ordered by spelling, which gives 2130837808,
	 * 2130837809 and 2130837810.
	 */
	public static final int input_bottom = 2130837808;
	public static final int input_button = 2130837809;
	public static final int input_top = 2130837810;
	public static final int item_focused = 2130837811;
	public static final int item_pressed = 2130837812;
	public static final int item_selector = 2130837813;
	public static final int jiamiyou_rounded_corners = 2130837814;
	public static final int list_arrow = 2130837815;
	public static final int listview_divider = 2130837816;
	public static final int listview_divider2 = 2130837817;
	/**
	 * lock_mail_btn, lock_mail_btn_pressed and lock_mail_btn_selector follow the
	 * base/_pressed/_selector pattern with IDs 2130837818 to 2130837820.
	 */
	public static final int lock_mail_btn = 2130837818;
	public static final int lock_mail_btn_pressed = 2130837819;
	public static final int lock_mail_btn_selector = 2130837820;
	public static final int lock_mail_download_bg = 2130837821;
	public static final int mail_address_invalid_item_bg = 2130837822;
	public static final int mail_address_item_bg = 2130837823;
	public static final int mail_address_item_encrypt_bg = 2130837824;
	/**
	 * The mail_compose_ entries mostly come in base and _selected or _pressed pairs, where the
	 * variant is the base plus one. For example, mail_compose_attach_camera_btn is 2130837829 and
	 * its _selected variant is 2130837830.
	 */
	public static final int mail_compose_add_attachment_btn = 2130837825;
	public static final int mail_compose_add_attachment_btn_has = 2130837826;
	public static final int mail_compose_add_contact_btn = 2130837827;
	public static final int mail_compose_add_contact_btn_pressed = 2130837828;
	public static final int mail_compose_attach_camera_btn = 2130837829;
	public static final int mail_compose_attach_camera_btn_selected = 2130837830;
	public static final int mail_compose_attach_file_btn = 2130837831;
	public static final int mail_compose_attach_file_btn_selected = 2130837832;
	public static final int mail_compose_attach_image_btn = 2130837833;
	public static final int mail_compose_attach_image_btn_selected = 2130837834;
	public static final int mail_compose_delete_attachment_btn = 2130837835;
	public static final int mail_compose_delete_attachment_btn_pressed = 2130837836;
	public static final int mail_detaillist_item_bg = 2130837837;
	public static final int mail_list_ic_new = 2130837838;
	/**
	 * The mail_morelist_ entries pair an _nor name with an _sel name. The _sel name is always one
	 * higher: mail_morelist_ic_collect_nor is 2130837841 and mail_morelist_ic_collect_sel is
	 * 2130837842. mail_morelist_btn_ breaks the pattern because "sel" sorts before "unsel".
	 */
	public static final int mail_morelist_btn_sel = 2130837839;
	public static final int mail_morelist_btn_unsel = 2130837840;
	public static final int mail_morelist_ic_collect_nor = 2130837841;
	public static final int mail_morelist_ic_collect_sel = 2130837842;
	public static final int mail_morelist_ic_deleted_nor = 2130837843;
	public static final int mail_morelist_ic_deleted_sel = 2130837844;
	public static final int mail_morelist_ic_draft_nor = 2130837845;
	public static final int mail_morelist_ic_draft_sel = 2130837846;
	public static final int mail_morelist_ic_file_nor = 2130837847;
	public static final int mail_morelist_ic_file_sel = 2130837848;
	public static final int mail_morelist_ic_inbox_nor = 2130837849;
	public static final int mail_morelist_ic_inbox_sel = 2130837850;
	public static final int mail_morelist_ic_newmail_nor = 2130837851;
	public static final int mail_morelist_ic_newmail_sel = 2130837852;
	public static final int mail_morelist_ic_outbox_nor = 2130837853;
	public static final int mail_morelist_ic_outbox_sel = 2130837854;
	public static final int mail_morelist_ic_unread_nor = 2130837855;
	public static final int mail_morelist_ic_unread_sel = 2130837856;
	public static final int mail_morelist_newbg = 2130837857;
	/**
	 * The mail_navbar_btn_ entries use _nor and _pre, and three of them add a _selector. So the
	 * stride between groups is 2 or 3, not a fixed number: collect takes 2130837858 and
	 * 2130837859, while delete takes 2130837860 through 2130837862.
	 */
	public static final int mail_navbar_btn_collect_nor = 2130837858;
	public static final int mail_navbar_btn_collect_pre = 2130837859;
	public static final int mail_navbar_btn_delete_nor = 2130837860;
	public static final int mail_navbar_btn_delete_pre = 2130837861;
	public static final int mail_navbar_btn_delete_selector = 2130837862;
	public static final int mail_navbar_btn_more_nor = 2130837863;
	public static final int mail_navbar_btn_more_pre = 2130837864;
	public static final int mail_navbar_btn_share_nor = 2130837865;
	public static final int mail_navbar_btn_share_pre = 2130837866;
	public static final int mail_navbar_btn_share_selector = 2130837867;
	public static final int mail_navbar_btn_uncollect_nor = 2130837868;
	public static final int mail_navbar_btn_uncollect_pre = 2130837869;
	public static final int mail_navbar_btn_uncollect_selector = 2130837870;
	public static final int mail_navbar_more_selector = 2130837871;
	/**
	 * The mail_security_logo_ constants are ordered left, mid, mid1 to mid4, right by spelling,
	 * giving 2130837872 through 2130837878. The mid1 to mid4 IDs are mid plus 1 to 4.
	 */
	public static final int mail_security_logo_left = 2130837872;
	public static final int mail_security_logo_mid = 2130837873;
	public static final int mail_security_logo_mid1 = 2130837874;
	public static final int mail_security_logo_mid2 = 2130837875;
	public static final int mail_security_logo_mid3 = 2130837876;
	public static final int mail_security_logo_mid4 = 2130837877;
	public static final int mail_security_logo_right = 2130837878;
	public static final int mail_switch_off = 2130837879;
	public static final int mail_switch_on = 2130837880;
	/**
	 * The mail_toolbar_btn_ entries pair _nor and _pre for new, search and setup, taking six
	 * consecutive IDs from 2130837881 to 2130837886.
	 */
	public static final int mail_toolbar_btn_new_nor = 2130837881;
	public static final int mail_toolbar_btn_new_pre = 2130837882;
	public static final int mail_toolbar_btn_search_nor = 2130837883;
	public static final int mail_toolbar_btn_search_pre = 2130837884;
	public static final int mail_toolbar_btn_setup_nor = 2130837885;
	public static final int mail_toolbar_btn_setup_pre = 2130837886;
	public static final int message_editoriginal_btn = 2130837887;
	public static final int mobile_black = 2130837888;
	public static final int more_over_flow = 2130837889;
	public static final int newmail_add_nor = 2130837890;
	public static final int newmail_add_pre = 2130837891;
	public static final int newmail_add_selector = 2130837892;
	public static final int newmail_attachment_nor = 2130837893;
	public static final int newmail_attachment_pre = 2130837894;
	public static final int newmail_attachment_v = 2130837895;
	/**
	 * The newui_ entries run from entry 392 (2130837896) to newui_ic_nav_action_delete_selected at
	 * entry 435 (2130837939).
	 */
	public static final int newui_default_contact_photo = 2130837896;
	public static final int newui_ic_account_checked = 2130837897;
	public static final int newui_ic_account_not_checked = 2130837898;
	public static final int newui_ic_action_add_star = 2130837899;
	public static final int newui_ic_action_add_star_selected = 2130837900;
	public static final int newui_ic_action_addstar = 2130837901;
	public static final int newui_ic_action_delete = 2130837902;
	public static final int newui_ic_action_delete_selected = 2130837903;
	public static final int newui_ic_action_forward = 2130837904;
	public static final int newui_ic_action_forward_selected = 2130837905;
	public static final int newui_ic_action_mark_read = 2130837906;
	public static final int newui_ic_action_mark_read_selected = 2130837907;
	public static final int newui_ic_action_mark_unread = 2130837908;
	public static final int newui_ic_action_mark_unread_selected = 2130837909;
	public static final int newui_ic_action_new_mail = 2130837910;
	public static final int newui_ic_action_new_mail_selected = 2130837911;
	public static final int newui_ic_action_ok = 2130837912;
	public static final int newui_ic_action_removestar = 2130837913;
	public static final int newui_ic_btn_star_off = 2130837914;
	public static final int newui_ic_btn_star_on = 2130837915;
	/**
	 * Eleven newui_ic_folder_ names each have a _selected variant right after them, filling 22 IDs
	 * from 2130837916 to 2130837937. Within this run the base ID is always even and the _selected
	 * ID is the base plus one.
	 */
	public static final int newui_ic_folder_advertise = 2130837916;
	public static final int newui_ic_folder_advertise_selected = 2130837917;
	public static final int newui_ic_folder_default = 2130837918;
	public static final int newui_ic_folder_default_selected = 2130837919;
	public static final int newui_ic_folder_deleted = 2130837920;
	public static final int newui_ic_folder_deleted_selected = 2130837921;
	public static final int newui_ic_folder_drafts = 2130837922;
	public static final int newui_ic_folder_drafts_selected = 2130837923;
	public static final int newui_ic_folder_inbox = 2130837924;
	public static final int newui_ic_folder_inbox_selected = 2130837925;
	public static final int newui_ic_folder_outbox = 2130837926;
	public static final int newui_ic_folder_outbox_selected = 2130837927;
	public static final int newui_ic_folder_sent = 2130837928;
	public static final int newui_ic_folder_sent_selected = 2130837929;
	public static final int newui_ic_folder_star = 2130837930;
	public static final int newui_ic_folder_star_selected = 2130837931;
	public static final int newui_ic_folder_subscribe = 2130837932;
	public static final int newui_ic_folder_subscribe_selected = 2130837933;
	public static final int newui_ic_folder_trash = 2130837934;
	public static final int newui_ic_folder_trash_selected = 2130837935;
	public static final int newui_ic_folder_unread = 2130837936;
	public static final int newui_ic_folder_unread_selected = 2130837937;
	public static final int newui_ic_nav_action_delete = 2130837938;
	public static final int newui_ic_nav_action_delete_selected = 2130837939;
	/**
	 * notification_icon is 2130837940. A second notification_ name, notification_template_icon_bg,
	 * does not appear next to it; it sits near the end of the class.
	 */
	public static final int notification_icon = 2130837940;
	public static final int on_off_lanxin_selector = 2130837941;
	public static final int on_off_selector = 2130837942;
	public static final int panel_separator = 2130837943;
	public static final int picture_background_dir_border = 2130837944;
	public static final int picture_background_photo = 2130837945;
	public static final int picture_background_photo_loading = 2130837946;
	public static final int popup_background = 2130837947;
	/**
	 * The progress_horizontal variants sort by suffix, giving 2130837948, 2130837949 and
	 * 2130837950. progressbar_bg_color follows at 2130837951.
	 */
	public static final int progress_horizontal = 2130837948;
	public static final int progress_horizontal_not_start = 2130837949;
	public static final int progress_horizontal_pause = 2130837950;
	public static final int progressbar_bg_color = 2130837951;
	public static final int pulltorefresh_divider = 2130837952;
	public static final int qihoo_accounts_btn_delete = 2130837953;
	public static final int qihoo_accounts_btn_main_normal = 2130837954;
	public static final int qihoo_accounts_btn_main_pressed = 2130837955;
	public static final int qihoo_accounts_btn_main_selector = 2130837956;
	public static final int qihoo_accounts_btn_second_normal = 2130837957;
	public static final int qihoo_accounts_btn_second_pressed = 2130837958;
	public static final int qihoo_accounts_btn_second_selector = 2130837959;
	public static final int qihoo_accounts_btn_top_action_selector = 2130837960;
	public static final int qihoo_accounts_btn_top_back_normal = 2130837961;
	public static final int qihoo_accounts_btn_top_back_pressed = 2130837962;
	public static final int qihoo_accounts_btn_top_back_selector = 2130837963;
	public static final int qihoo_accounts_checkbox_checked = 2130837964;
	public static final int qihoo_accounts_checkbox_unchecked = 2130837965;
	public static final int qihoo_accounts_dialog_background = 2130837966;
	public static final int qihoo_accounts_dialog_exit = 2130837967;
	public static final int qihoo_accounts_dialog_exit_normal = 2130837968;
	public static final int qihoo_accounts_dialog_exit_pressed = 2130837969;
	public static final int qihoo_accounts_dialog_logining = 2130837970;
	public static final int qihoo_accounts_doing_dialog_background = 2130837971;
	public static final int qihoo_accounts_input_border = 2130837972;
	public static final int qihoo_accounts_qaet_item_bg = 2130837973;
	public static final int qihoo_accounts_qaet_piece = 2130837974;
	public static final int qihoo_accounts_select_item_normal = 2130837975;
	public static final int qihoo_accounts_select_item_pressed = 2130837976;
	public static final int qihoo_accounts_top_background = 2130837977;
	public static final int qihoo_accounts_webview_loading = 2130837978;
	/**
	 * The rounded_corners name reappears as a suffix elsewhere in the class. Each occurrence is a
	 * separate constant with its own ID, so the two cannot be swapped for one another.
	 */
	public static final int rounded_corners = 2130837979;
	public static final int secemail_detail_progressbar_bg_color = 2130837980;
	public static final int secmail_attachment_bg = 2130837981;
	public static final int selectable_item_background = 2130837982;
	public static final int send_code_normal = 2130837983;
	public static final int send_code_selected = 2130837984;
	/**
	 * From shape_bg onward the alphabetical run continues through s, t and u to xlistview_arrow,
	 * with one ID per name.
	 */
	public static final int shape_bg = 2130837985;
	public static final int sidebar_background = 2130837986;
	public static final int start_background = 2130837987;
	public static final int textview_unread_style = 2130837988;
	public static final int thread_count_box_light = 2130837989;
	public static final int toast = 2130837990;
	public static final int toast_bg = 2130837991;
	public static final int unread_widget_background = 2130837992;
	/**
	 * xlistview_arrow at 2130837993 is the last name in alphabetical order.
	 */
	public static final int xlistview_arrow = 2130837993;
	/**
	 * This name breaks the alphabetical order but still takes the next ID, 2130837994. That shows
	 * the fields are ordered by value, not by name. A new constant inserted here in alphabetical
	 * order would throw the numbering out of step with the resource table unless every later value
	 * were updated to match.
	 */
	public static final int notification_template_icon_bg = 2130837994;
	/**
	 * trans is the last field, at 2130837995, which is 0x7F0201EB in hex: entry index 491. That
	 * makes 492 constants in all. The next free entry in this type would be 2130837996.
	 */
	public static final int trans = 2130837995;

}
