/*
 * Gives each dimension name a fixed public int constant, with no methods, no state and no order of
 * calls, so callers read the values directly. The 159 constants hold 159 distinct values filling
 * 2131165184 to 2131165342 without gaps. Nineteen names spread through the listing take the low
 * numbers 2131165184 to 2131165202. Every other name counts up by one in listing order from
 * 2131165203.
 */
package net.renrira.smail;

/**
 * final keeps any subclass from being declared, and all members are static compile-time constants,
 * so the class is used by name. Their values are copied into callers when those callers compile,
 * so an edited value reaches them only after they are rebuilt.
 */
public final class DimenResources {
    /**
     * abc_action_bar_content_inset_material holds 2131165196, part of the low block. That block is
     * spread over names across the whole listing, so a value cannot be predicted from a name's
     * position.
     */
    public static final int abc_action_bar_content_inset_material = 2131165196;
    public static final int abc_action_bar_default_height_material = 2131165185;
    public static final int abc_action_bar_default_padding_material = 2131165186;
    public static final int abc_action_bar_icon_vertical_padding_material = 2131165201;
    public static final int abc_action_bar_navigation_padding_start_material = 2131165197;
    public static final int abc_action_bar_overflow_padding_end_material = 2131165198;
    public static final int abc_action_bar_overflow_padding_start_material = 2131165202;
    public static final int abc_action_bar_progress_bar_size = 2131165187;
    /**
     * From abc_action_bar_stacked_max_height at 2131165203 the names outside the low block rise by
     * one each in listing order. Low-block names in between do not use up a number:
     * abc_button_inset_horizontal_material, just after abc_alert_dialog_button_bar_height, is
     * 2131165210, one above abc_action_button_min_width_overflow_material at 2131165209.
     */
    public static final int abc_action_bar_stacked_max_height = 2131165203;
    public static final int abc_action_bar_stacked_tab_max_width = 2131165204;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131165205;
    public static final int abc_action_bar_subtitle_top_margin_material = 2131165206;
    public static final int abc_action_button_min_height_material = 2131165207;
    public static final int abc_action_button_min_width_material = 2131165208;
    public static final int abc_action_button_min_width_overflow_material = 2131165209;
    /**
     * abc_alert_dialog_button_bar_height holds the lowest value in the class, 2131165184, although
     * it is declared sixteenth.
     */
    public static final int abc_alert_dialog_button_bar_height = 2131165184;
    public static final int abc_button_inset_horizontal_material = 2131165210;
    public static final int abc_button_inset_vertical_material = 2131165211;
    public static final int abc_button_padding_horizontal_material = 2131165212;
    public static final int abc_button_padding_vertical_material = 2131165213;
    /**
     * abc_config_prefDialogWidth holds 2131165190 from the low block. abc_control_corner_material
     * next therefore continues the rising run at 2131165214, directly after
     * abc_button_padding_vertical_material at 2131165213.
     */
    public static final int abc_config_prefDialogWidth = 2131165190;
    public static final int abc_control_corner_material = 2131165214;
    public static final int abc_control_inset_material = 2131165215;
    public static final int abc_control_padding_material = 2131165216;
    public static final int abc_dialog_list_padding_vertical_material = 2131165217;
    public static final int abc_dialog_min_width_major = 2131165218;
    public static final int abc_dialog_min_width_minor = 2131165219;
    public static final int abc_dialog_padding_material = 2131165220;
    public static final int abc_dialog_padding_top_material = 2131165221;
    public static final int abc_disabled_alpha_material_dark = 2131165222;
    public static final int abc_disabled_alpha_material_light = 2131165223;
    public static final int abc_dropdownitem_icon_width = 2131165224;
    public static final int abc_dropdownitem_text_padding_left = 2131165225;
    public static final int abc_dropdownitem_text_padding_right = 2131165226;
    public static final int abc_edit_text_inset_bottom_material = 2131165227;
    public static final int abc_edit_text_inset_horizontal_material = 2131165228;
    public static final int abc_edit_text_inset_top_material = 2131165229;
    public static final int abc_floating_window_z = 2131165230;
    public static final int abc_list_item_padding_horizontal_material = 2131165231;
    public static final int abc_panel_menu_list_width = 2131165232;
    public static final int abc_search_view_preferred_width = 2131165233;
    /**
     * abc_search_view_text_min_width (2131165191) and abc_switch_padding (2131165200) are two
     * low-block names side by side. abc_text_size_body_1_material therefore resumes the run at
     * 2131165234, one above abc_search_view_preferred_width.
     */
    public static final int abc_search_view_text_min_width = 2131165191;
    public static final int abc_switch_padding = 2131165200;
    public static final int abc_text_size_body_1_material = 2131165234;
    public static final int abc_text_size_body_2_material = 2131165235;
    public static final int abc_text_size_button_material = 2131165236;
    public static final int abc_text_size_caption_material = 2131165237;
    public static final int abc_text_size_display_1_material = 2131165238;
    public static final int abc_text_size_display_2_material = 2131165239;
    public static final int abc_text_size_display_3_material = 2131165240;
    public static final int abc_text_size_display_4_material = 2131165241;
    public static final int abc_text_size_headline_material = 2131165242;
    public static final int abc_text_size_large_material = 2131165243;
    public static final int abc_text_size_medium_material = 2131165244;
    public static final int abc_text_size_menu_material = 2131165245;
    public static final int abc_text_size_small_material = 2131165246;
    public static final int abc_text_size_subhead_material = 2131165247;
    /**
     * The two _toolbar text sizes hold the consecutive low values 2131165188 and 2131165189.
     * abc_text_size_title_material, between them, continues the main run at 2131165248, so similar
     * names do not imply neighbouring values.
     */
    public static final int abc_text_size_subtitle_material_toolbar = 2131165188;
    public static final int abc_text_size_title_material = 2131165248;
    public static final int abc_text_size_title_material_toolbar = 2131165189;
    public static final int actionbar_contentinsetstart = 2131165249;
    /**
     * activity_horizontal_margin is 2131165199 while activity_vertical_margin below is 2131165250,
     * so the two paired names sit in different parts of the numbering.
     */
    public static final int activity_horizontal_margin = 2131165199;
    public static final int activity_vertical_margin = 2131165250;
    public static final int attachment_tile_min_size = 2131165251;
    public static final int bottom_bar_buttom_text_size = 2131165252;
    public static final int bottom_bar_height = 2131165253;
    public static final int button_minWidth = 2131165254;
    public static final int colorpicker_onedp = 2131165255;
    public static final int compose_attach_footer_height = 2131165256;
    public static final int compose_attach_image_root_width = 2131165257;
    public static final int compose_attach_image_wrap_width = 2131165258;
    public static final int custom_dialog_padding_horizontal = 2131165259;
    /**
     * The four dialog_fixed_ constants take the consecutive low values 2131165192 to 2131165195,
     * in the order height_major, height_minor, width_major, width_minor.
     * disabled_alpha_material_dark after them resumes the main run at 2131165260.
     */
    public static final int dialog_fixed_height_major = 2131165192;
    public static final int dialog_fixed_height_minor = 2131165193;
    public static final int dialog_fixed_width_major = 2131165194;
    public static final int dialog_fixed_width_minor = 2131165195;
    public static final int disabled_alpha_material_dark = 2131165260;
    public static final int disabled_alpha_material_light = 2131165261;
    public static final int header_footer_left_right_padding = 2131165262;
    public static final int header_footer_top_bottom_padding = 2131165263;
    public static final int icon_size_default = 2131165264;
    public static final int indicator_corner_radius = 2131165265;
    public static final int indicator_internal_padding = 2131165266;
    public static final int indicator_right_padding = 2131165267;
    public static final int login_content_background_radius = 2131165268;
    public static final int message_compose_item_height = 2131165269;
    public static final int message_compose_item_textview_height = 2131165270;
    public static final int message_list_header_height = 2131165271;
    public static final int message_list_header_item_padding = 2131165272;
    public static final int message_list_item_avatar_width = 2131165273;
    public static final int message_list_item_btn_margin = 2131165274;
    public static final int message_list_item_btn_size = 2131165275;
    public static final int message_list_item_divider_height = 2131165276;
    public static final int message_list_item_horizontal_margin = 2131165277;
    public static final int message_list_item_horizontal_padding = 2131165278;
    public static final int message_list_item_margin_bottom = 2131165279;
    public static final int message_list_item_margin_top = 2131165280;
    public static final int message_list_item_vertical_margin = 2131165281;
    public static final int message_list_item_vertical_padding = 2131165282;
    public static final int message_list_reply_margin_vertical = 2131165283;
    public static final int message_view_header_star_small = 2131165284;
    public static final int notification_large_icon_height = 2131165285;
    public static final int notification_large_icon_width = 2131165286;
    public static final int notification_subtext_size = 2131165287;
    public static final int progressbar_font_size = 2131165288;
    /**
     * From here the main run continues unbroken to the end, so each value can be checked by
     * counting. qihoo_accounts_autocomplete_delete_right is 2131165289, and
     * setup_signature_margin_top, 53 constants later, is 2131165289 + 53 = 2131165342.
     */
    public static final int qihoo_accounts_autocomplete_delete_right = 2131165289;
    public static final int qihoo_accounts_autocomplete_dropdownheight = 2131165290;
    public static final int qihoo_accounts_autocomplete_item_top = 2131165291;
    public static final int qihoo_accounts_autocomplete_right = 2131165292;
    public static final int qihoo_accounts_autocompletetext_dropdown_height = 2131165293;
    public static final int qihoo_accounts_btns_height = 2131165294;
    public static final int qihoo_accounts_btns_size = 2131165295;
    public static final int qihoo_accounts_dialog_doing_icon_height = 2131165296;
    public static final int qihoo_accounts_dialog_doing_icon_right = 2131165297;
    public static final int qihoo_accounts_dialog_doing_icon_witdh = 2131165298;
    public static final int qihoo_accounts_dialog_doing_padding = 2131165299;
    public static final int qihoo_accounts_dialog_error_btns_margin = 2131165300;
    public static final int qihoo_accounts_dialog_error_icon_height = 2131165301;
    public static final int qihoo_accounts_dialog_error_icon_width = 2131165302;
    public static final int qihoo_accounts_dialog_error_msg_margin_top = 2131165303;
    public static final int qihoo_accounts_dialog_error_padding_bottom = 2131165304;
    public static final int qihoo_accounts_dialog_error_padding_left = 2131165305;
    public static final int qihoo_accounts_dialog_error_padding_top = 2131165306;
    public static final int qihoo_accounts_input_box_delete_left = 2131165307;
    public static final int qihoo_accounts_input_box_delete_width = 2131165308;
    public static final int qihoo_accounts_input_box_height = 2131165309;
    public static final int qihoo_accounts_input_box_show_width = 2131165310;
    public static final int qihoo_accounts_input_boxs_margin = 2131165311;
    public static final int qihoo_accounts_input_type_style_padding_left = 2131165312;
    public static final int qihoo_accounts_input_type_style_padding_right = 2131165313;
    public static final int qihoo_accounts_padding = 2131165314;
    public static final int qihoo_accounts_select_divider_height = 2131165315;
    public static final int qihoo_accounts_select_item_height = 2131165316;
    public static final int qihoo_accounts_select_item_padding = 2131165317;
    public static final int qihoo_accounts_select_list_height = 2131165318;
    public static final int qihoo_accounts_show_pwd_margin_left = 2131165319;
    public static final int qihoo_accounts_textsize_normal = 2131165320;
    public static final int qihoo_accounts_textsize_title = 2131165321;
    public static final int qihoo_accounts_title_back_width = 2131165322;
    public static final int qihoo_accounts_title_close_width = 2131165323;
    public static final int qihoo_accounts_title_height = 2131165324;
    public static final int search_condition_height = 2131165325;
    public static final int search_view_width = 2131165326;
    public static final int settings_buttons_padding_bottom = 2131165327;
    public static final int settings_buttons_padding_top = 2131165328;
    public static final int settings_view_vertical_margin_top = 2131165329;
    /**
     * settings_view_vertical_margin_top2 is a separate constant, 2131165330, one above
     * settings_view_vertical_margin_top at 2131165329. The trailing digit is part of the name, not
     * an offset.
     */
    public static final int settings_view_vertical_margin_top2 = 2131165330;
    public static final int setup_addaccount_margin_top = 2131165331;
    public static final int setup_feedback_textview_margin_top = 2131165332;
    public static final int setup_fragment_padding_left = 2131165333;
    public static final int setup_fragment_padding_right = 2131165334;
    public static final int setup_fragment_padding_top = 2131165335;
    public static final int setup_item_height = 2131165336;
    public static final int setup_item_margin_bottom = 2131165337;
    public static final int setup_item_margin_left = 2131165338;
    public static final int setup_item_margin_right = 2131165339;
    public static final int setup_item_margin_top = 2131165340;
    public static final int setup_signature_margin_left = 2131165341;
    /**
     * setup_signature_margin_top holds 2131165342, the highest value. A constant added with a
     * number already used here would make any switch naming both as case labels fail to compile
     * with a duplicate label.
     */
    public static final int setup_signature_margin_top = 2131165342;
}
