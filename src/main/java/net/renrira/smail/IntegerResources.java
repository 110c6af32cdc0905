/*
 * Gives nine names fixed public int constants holding the distinct values 2131361792 to
 * 2131361800. abc_max_action_buttons takes the lowest although declared third; the rest rise by
 * one in listing order.
 */
package net.renrira.smail;

public final class IntegerResources {
    public static final int abc_config_activityDefaultDur = 2131361793;
    public static final int abc_config_activityShortDur = 2131361794;
    public static final int abc_max_action_buttons = 2131361792;
    public static final int cancel_button_image_alpha = 2131361795;
    public static final int feedback_contact_max_length = 2131361796;
    public static final int feedback_info_max_length = 2131361797;
    public static final int quickly_reply_max_length = 2131361798;
    public static final int setup_signature_max_length = 2131361799;
    public static final int status_bar_notification_info_maxnum = 2131361800;
}
