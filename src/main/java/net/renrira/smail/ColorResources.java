/*
 * Gives each color name a fixed public int constant, with no methods, no state and no order of
 * calls, so callers read the values straight off the class. The 184 constants hold 184 distinct
 * values that together fill the run 2131492864 to 2131493047 with no gaps, so each number picks
 * out exactly one name. Names are listed in character-code order while the values are not. A few
 * names hold the lowest and highest numbers, and the rest count up by one in listing order.
 */
package net.renrira.smail;

/**
 * Declared final so no subclass can be declared from it. Every member is static, so the class is
 * always used by its name and never needs an instance.
 */
public final class ColorResources {
    /**
     * Each initializer is a constant expression, so the Java compiler copies the value into every
     * class that reads it. Changing a number here does not reach already-compiled callers until
     * they are rebuilt too.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131493037;
    public static final int abc_background_cache_hint_selector_material_light = 2131493038;
    /**
     * abc_input_method_navigation_guard holds 2131492864, the lowest value here. The three
     * suffixed abc_search_url_text_ names take the next three values, 2131492865 to 2131492867,
     * even though other names sort between them.
     */
    public static final int abc_input_method_navigation_guard = 2131492864;
    /**
     * The abc_ names holding 2131493037 through 2131493045 and the two switch_thumb_material names
     * at 2131493046 and 2131493047 form the top eleven values of the block. They start one past
     * white_presssed at 2131493036, so names that sort early can still hold the largest numbers.
     */
    public static final int abc_primary_text_disable_only_material_dark = 2131493039;
    public static final int abc_primary_text_disable_only_material_light = 2131493040;
    public static final int abc_primary_text_material_dark = 2131493041;
    public static final int abc_primary_text_material_light = 2131493042;
    /**
     * abc_search_url_text and its three suffixed variants below are separate constants with
     * unrelated values, 2131493043 against 2131492865 to 2131492867. No variant can be worked out
     * from the base value by arithmetic.
     */
    public static final int abc_search_url_text = 2131493043;
    public static final int abc_search_url_text_normal = 2131492865;
    public static final int abc_search_url_text_pressed = 2131492866;
    public static final int abc_search_url_text_selected = 2131492867;
    public static final int abc_secondary_text_material_dark = 2131493044;
    public static final int abc_secondary_text_material_light = 2131493045;
    /**
     * From accent_material_dark at 2131492868 the values rise by one per constant in declaration
     * order. For example colorPrimary, 47 constants further down, is 2131492868 + 47 = 2131492915.
     */
    public static final int accent_material_dark = 2131492868;
    public static final int accent_material_light = 2131492869;
    public static final int actionbar_bg = 2131492870;
    public static final int actionbar_botton_line_color = 2131492871;
    public static final int actionbar_normal = 2131492872;
    public static final int add_account_hint = 2131492873;
    public static final int arrow_color = 2131492874;
    public static final int attachment_bg_color = 2131492875;
    public static final int attachment_tile_shadow_box_color = 2131492876;
    public static final int background_color = 2131492877;
    public static final int background_color_compose = 2131492878;
    public static final int background_color_stroke_lanxin = 2131492879;
    public static final int background_floating_material_dark = 2131492880;
    public static final int background_floating_material_light = 2131492881;
    public static final int background_material_dark = 2131492882;
    public static final int background_material_light = 2131492883;
    public static final int background_navi_color = 2131492884;
    public static final int background_selected_color = 2131492885;
    public static final int bg_btn_logout = 2131492886;
    public static final int bg_btn_logout_pressed = 2131492887;
    public static final int bg_btn_logout_pressed_lanxin = 2131492888;
    public static final int bg_btn_search_cancel = 2131492889;
    public static final int bg_lockview = 2131492890;
    public static final int bg_lockview_forgetpwd_tips = 2131492891;
    public static final int bg_lockview_newpwd_tips = 2131492892;
    public static final int bg_login = 2131492893;
    public static final int bg_mask = 2131492894;
    public static final int bg_message_compose_addattachment_files = 2131492895;
    public static final int bg_message_compose_addattachment_folder = 2131492896;
    public static final int bg_messagelist_subject_quick_reply = 2131492897;
    public static final int bg_unread_message = 2131492898;
    public static final int black = 2131492899;
    public static final int blue = 2131492900;
    public static final int border_attachment_view = 2131492901;
    public static final int bright_foreground_disabled_material_dark = 2131492902;
    public static final int bright_foreground_disabled_material_light = 2131492903;
    public static final int bright_foreground_inverse_material_dark = 2131492904;
    public static final int bright_foreground_inverse_material_light = 2131492905;
    public static final int bright_foreground_material_dark = 2131492906;
    public static final int bright_foreground_material_light = 2131492907;
    public static final int btn_color_dark = 2131492908;
    public static final int btn_login_color = 2131492909;
    public static final int btn_next_color = 2131492910;
    public static final int btn_next_color_pressed = 2131492911;
    public static final int btn_register_color = 2131492912;
    public static final int button_material_dark = 2131492913;
    public static final int button_material_light = 2131492914;
    /**
     * Names appear in character-code order, in which uppercase P sorts before the underscore. That
     * is why colorPrimary and its three variants come ahead of color_black; the order of
     * declarations has no effect on any value.
     */
    public static final int colorPrimary = 2131492915;
    public static final int colorPrimaryDark = 2131492916;
    public static final int colorPrimaryDarkEncrypt = 2131492917;
    public static final int colorPrimaryEncrypt = 2131492918;
    /**
     * color_black is 2131492919 and black is 2131492899: the names are alike but the values
     * differ, so an equality check between the two constants is false.
     */
    public static final int color_black = 2131492919;
    public static final int color_hei_8 = 2131492920;
    public static final int color_item_name = 2131492921;
    public static final int color_message_content_description = 2131492922;
    public static final int color_protocol = 2131492923;
    public static final int darkgray = 2131492924;
    public static final int dialog_divider = 2131492925;
    public static final int dim_foreground_disabled_material_dark = 2131492926;
    public static final int dim_foreground_disabled_material_light = 2131492927;
    public static final int dim_foreground_material_dark = 2131492928;
    public static final int dim_foreground_material_light = 2131492929;
    public static final int divide_line_color = 2131492930;
    public static final int download_all_email = 2131492931;
    public static final int download_all_email_pressed = 2131492932;
    public static final int download_image_pressed = 2131492933;
    public static final int drawable_color_unread_normal = 2131492934;
    public static final int drawable_divider_color = 2131492935;
    public static final int drawable_divider_color_normal = 2131492936;
    public static final int drawable_item_color_lanxin = 2131492937;
    public static final int drawable_item_color_normal = 2131492938;
    public static final int drawable_item_color_selected = 2131492939;
    public static final int drawable_item_color_selected_lanxin = 2131492940;
    public static final int file_broswer_item_touch = 2131492941;
    public static final int green = 2131492942;
    public static final int grey = 2131492943;
    public static final int halftransparent = 2131492944;
    public static final int head_icon_background = 2131492945;
    public static final int highlighted_text_material_dark = 2131492946;
    public static final int highlighted_text_material_light = 2131492947;
    public static final int hint_foreground_material_dark = 2131492948;
    public static final int hint_foreground_material_light = 2131492949;
    public static final int hintcolor = 2131492950;
    public static final int lightgrey = 2131492951;
    public static final int link_text_material_dark = 2131492952;
    public static final int link_text_material_light = 2131492953;
    public static final int login_color_normal = 2131492954;
    public static final int login_textview_black = 2131492955;
    public static final int lowtransparent = 2131492956;
    public static final int mail_head_divider_message_compose = 2131492957;
    public static final int mail_security_default_textcolor = 2131492958;
    public static final int mail_security_logo_bg = 2131492959;
    public static final int mail_security_main_header_bg = 2131492960;
    public static final int mail_security_main_header_textcolor = 2131492961;
    /**
     * The numeric suffixes in material_blue_grey_800, _900 and _950 are only part of the names.
     * The values are the consecutive 2131492962, 2131492963 and 2131492964, not anything derived
     * from the suffix.
     */
    public static final int material_blue_grey_800 = 2131492962;
    public static final int material_blue_grey_900 = 2131492963;
    public static final int material_blue_grey_950 = 2131492964;
    public static final int material_deep_teal_200 = 2131492965;
    public static final int material_deep_teal_500 = 2131492966;
    public static final int message_compose_divider = 2131492967;
    public static final int message_list_background = 2131492968;
    public static final int message_list_footer_background = 2131492969;
    public static final int message_list_footer_text_blue = 2131492970;
    public static final int message_list_item_background = 2131492971;
    public static final int message_list_item_footer_background = 2131492972;
    public static final int message_list_subject = 2131492973;
    public static final int my_head_icon_background = 2131492974;
    public static final int newui_conversation_list_divider_color = 2131492975;
    public static final int newui_conversation_list_divider_line_color = 2131492976;
    public static final int newui_conversation_list_pressed_item_background_color = 2131492977;
    public static final int newui_conversation_list_read_item_background_color = 2131492978;
    public static final int newui_conversation_list_selected_item_background_color = 2131492979;
    public static final int newui_conversation_list_toolbar_button_color = 2131492980;
    public static final int newui_conversation_list_toolbar_color = 2131492981;
    public static final int newui_conversation_list_unread_item_background_color = 2131492982;
    public static final int primary_dark_material_dark = 2131492983;
    public static final int primary_dark_material_light = 2131492984;
    public static final int primary_material_dark = 2131492985;
    public static final int primary_material_light = 2131492986;
    public static final int primary_text_default_material_dark = 2131492987;
    public static final int primary_text_default_material_light = 2131492988;
    public static final int primary_text_disabled_material_dark = 2131492989;
    public static final int primary_text_disabled_material_light = 2131492990;
    public static final int progress_text_gray = 2131492991;
    /**
     * The five qihoo_accounts_ constants hold the consecutive values 2131492992 to 2131492996.
     * This is because the run keeps rising by one and their names sort next to each other.
     */
    public static final int qihoo_accounts_bg = 2131492992;
    public static final int qihoo_accounts_black = 2131492993;
    public static final int qihoo_accounts_green = 2131492994;
    public static final int qihoo_accounts_grey = 2131492995;
    public static final int qihoo_accounts_white = 2131492996;
    public static final int read_agree_color = 2131492997;
    public static final int red = 2131492998;
    public static final int ripple_material_dark = 2131492999;
    public static final int ripple_material_light = 2131493000;
    public static final int secondary_text_default_material_dark = 2131493001;
    public static final int secondary_text_default_material_light = 2131493002;
    public static final int secondary_text_disabled_material_dark = 2131493003;
    public static final int secondary_text_disabled_material_light = 2131493004;
    public static final int service_terms_360_color = 2131493005;
    public static final int signhintcolor = 2131493006;
    public static final int signhintcolor_signed = 2131493007;
    public static final int single_line_color = 2131493008;
    public static final int start_color = 2131493009;
    public static final int switch_thumb_disabled_material_dark = 2131493010;
    /**
     * switch_thumb_disabled_material_light at 2131493011 ends the one-per-name run that began at
     * accent_material_dark. The next two names jump to 2131493046 and 2131493047, and the count
     * then resumes at 2131493012 with switch_thumb_normal_material_dark.
     */
    public static final int switch_thumb_disabled_material_light = 2131493011;
    public static final int switch_thumb_material_dark = 2131493046;
    public static final int switch_thumb_material_light = 2131493047;
    /**
     * From 2131493012 the values again rise by one per constant, reaching white_presssed at
     * 2131493012 + 24 = 2131493036. That leaves no gap before the top run that starts at
     * 2131493037.
     */
    public static final int switch_thumb_normal_material_dark = 2131493012;
    public static final int switch_thumb_normal_material_light = 2131493013;
    public static final int text_black = 2131493014;
    public static final int text_btn_logout_color = 2131493015;
    public static final int text_color_actionMode = 2131493016;
    public static final int text_color_click_to_help = 2131493017;
    public static final int text_color_gray = 2131493018;
    public static final int text_color_messagelist_date = 2131493019;
    public static final int text_color_messagelist_encrypt = 2131493020;
    public static final int text_gray = 2131493021;
    public static final int textview_blue = 2131493022;
    public static final int textview_color_black = 2131493023;
    public static final int textview_color_elephant = 2131493024;
    public static final int textview_color_grey = 2131493025;
    public static final int textview_color_normal = 2131493026;
    public static final int textview_navi = 2131493027;
    public static final int textview_navi_color_dark = 2131493028;
    public static final int textview_navi_color_light = 2131493029;
    public static final int textview_search_button = 2131493030;
    public static final int textview_search_button_selected = 2131493031;
    public static final int textview_yellow = 2131493032;
    public static final int transparent = 2131493033;
    public static final int txt_sidebar_alpha = 2131493034;
    public static final int white = 2131493035;
    /**
     * white_presssed holds 2131493036, the last value of the rising run. A new constant given a
     * number already used here would make any switch listing both as case labels fail to compile
     * with a duplicate label.
     */
    public static final int white_presssed = 2131493036;
}
