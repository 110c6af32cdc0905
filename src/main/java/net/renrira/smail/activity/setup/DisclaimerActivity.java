/*
 * Shows one of two disclaimer texts, chosen by the security type the app reports: "ibc" gets the
 * IBC text, and any other value gets the second text.
 */
package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.K9Activity;

/**
 * Shows the disclaimer for the kind of mail security the app is set up for.
 */
public class DisclaimerActivity extends K9Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, DisclaimerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        setTitle(R.string.title_activity_disclaimer);
        TextView disclaimerText = (TextView) findViewById(R.id.disclaimer_tv);
        // Calling equals on the literal means a null security type does not throw; it falls
        // through to the else branch.
        if ("ibc".equals(Secmail.getSecurityType())) {
            disclaimerText.setText(R.string.disclaimer_content_ibc);
        } else {
            disclaimerText.setText(R.string.disclaimer_content_wosign);
        }
    }
}
