package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;

/**
 * Explains the user-experience improvement plan that the start screen and the about page let the
 * user join.
 */
public class HelpImproveActivity extends K9Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, HelpImproveActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_improve);
        setTitle(R.string.title_activity_help_improve);
    }
}
