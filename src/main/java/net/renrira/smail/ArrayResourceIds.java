/*
 * Maps each array resource name to a fixed int id, exposed as public static final fields with no
 * methods or state. Because every field is a compile-time constant, Java inlines its value into
 * any class that reads it, so a change here only reaches code recompiled against this class. The
 * ids run in strict ascending order, each exactly one above the field before it, following the
 * alphabetical order of the names.
 */
package net.renrira.smail;

/**
 * Resource ids of the application's array resources.
 */
public final class ArrayResourceIds
{

  /**
   * Lowest id in the class; every later field adds one, so the field at index n holds 2131427328 +
   * n, e.g. index 3, account_settings_check_frequency_values, is 2131427331.
   */
  public static final int account_settings_autodownload_message_size_entries = 2131427328;
  /**
   * Most names come in _entries/_values pairs sharing a prefix, and for most prefixes the _entries
   * id sits directly before its _values id.
   */
  public static final int account_settings_autodownload_message_size_values = 2131427329;
  public static final int account_settings_check_frequency_entries = 2131427330;
  public static final int account_settings_check_frequency_values = 2131427331;
  public static final int account_settings_crypto_app_entries = 2131427332;
  public static final int account_settings_crypto_app_values = 2131427333;
  public static final int account_settings_display_count_entries = 2131427334;
  public static final int account_settings_display_count_values = 2131427335;
  public static final int account_settings_folder_display_mode_entries = 2131427336;
  public static final int account_settings_folder_display_mode_values = 2131427337;
  public static final int account_settings_folder_push_mode_entries = 2131427338;
  public static final int account_settings_folder_push_mode_values = 2131427339;
  public static final int account_settings_folder_sync_mode_entries = 2131427340;
  public static final int account_settings_folder_sync_mode_values = 2131427341;
  public static final int account_settings_folder_target_mode_entries = 2131427342;
  public static final int account_settings_folder_target_mode_values = 2131427343;
  public static final int account_settings_message_age_entries = 2131427344;
  public static final int account_settings_message_age_values = 2131427345;
  public static final int account_settings_message_format_entries = 2131427346;
  public static final int account_settings_message_format_values = 2131427347;
  public static final int account_settings_push_limit_entries = 2131427348;
  public static final int account_settings_push_limit_values = 2131427349;
  public static final int account_settings_quote_style_entries = 2131427350;
  public static final int account_settings_quote_style_values = 2131427351;
  public static final int account_settings_remote_search_num_results_entries = 2131427352;
  public static final int account_settings_remote_search_num_results_values = 2131427353;
  public static final int account_settings_searchable_entries = 2131427354;
  public static final int account_settings_searchable_values = 2131427355;
  public static final int account_settings_show_pictures_entries = 2131427356;
  public static final int account_settings_show_pictures_values = 2131427357;
  public static final int account_settings_vibrate_pattern_entries = 2131427358;
  public static final int account_settings_vibrate_pattern_values = 2131427359;
  /**
   * Breaks the _entries/_values pattern: this single id falls between the account_settings and
   * account_setup pairs, which keeps both the alphabetical order and the one-step spacing.
   */
  public static final int account_settings_vibrate_times_label = 2131427360;
  public static final int account_setup_delete_policy_entries = 2131427361;
  public static final int account_setup_delete_policy_values = 2131427362;
  public static final int account_setup_expunge_policy_entries = 2131427363;
  public static final int account_setup_expunge_policy_values = 2131427364;
  public static final int background_ops_entries = 2131427365;
  public static final int background_ops_values = 2131427366;
  public static final int folder_settings_folder_display_mode_entries = 2131427367;
  public static final int folder_settings_folder_display_mode_values = 2131427368;
  public static final int folder_settings_folder_push_mode_entries = 2131427369;
  public static final int folder_settings_folder_push_mode_values = 2131427370;
  public static final int folder_settings_folder_sync_mode_entries = 2131427371;
  public static final int folder_settings_folder_sync_mode_values = 2131427372;
  /**
   * The four font ids interleave because of alphabetical ordering (font_entries,
   * font_entries_webview, font_values, font_values_webview), so here font_entries and font_values
   * are two apart, 2131427373 and 2131427375.
   */
  public static final int font_entries = 2131427373;
  public static final int font_entries_webview = 2131427374;
  public static final int font_values = 2131427375;
  public static final int font_values_webview = 2131427376;
  public static final int global_settings_notification_hide_subject_entries = 2131427377;
  public static final int global_settings_notification_hide_subject_values = 2131427378;
  public static final int global_settings_notification_quick_delete_entries = 2131427379;
  public static final int global_settings_notification_quick_delete_values = 2131427380;
  public static final int global_settings_splitview_mode_entries = 2131427381;
  public static final int global_settings_splitview_mode_values = 2131427382;
    public static final int ibc_type = 2131427383;
  public static final int idle_refresh_period_entries = 2131427384;
  public static final int idle_refresh_period_values = 2131427385;
  /**
   * Four single ids, one for each mix of star or unstar with read or unread, listed alphabetically
   * rather than as _entries/_values pairs.
   */
  public static final int mark_options_star_read = 2131427386;
  public static final int mark_options_star_unread = 2131427387;
  public static final int mark_options_unstar_read = 2131427388;
  public static final int mark_options_unstar_unread = 2131427389;
  /**
   * These two, like reply_options and reply_options_coremail below, are standalone names outside
   * the _entries/_values pairing.
   */
  public static final int refresh_intervals = 2131427390;
  public static final int refresh_intervals_minutes = 2131427391;
  public static final int reply_options = 2131427392;
  public static final int reply_options_coremail = 2131427393;
  public static final int settings_language_entries = 2131427394;
  public static final int settings_language_values = 2131427395;
  public static final int settings_message_theme_entries = 2131427396;
  public static final int settings_message_theme_values = 2131427397;
  public static final int settings_preview_lines_entries = 2131427398;
  public static final int settings_preview_lines_values = 2131427399;
  public static final int settings_theme_entries = 2131427400;
  public static final int settings_theme_values = 2131427401;
  /**
   * Highest id, 2131427402, which is 74 above the first and so matches the 75 fields in the class.
   */
  public static final int supported_languages = 2131427402;
}
