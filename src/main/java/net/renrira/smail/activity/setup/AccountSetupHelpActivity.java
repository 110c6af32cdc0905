package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;

/**
 * What to do when an account cannot connect, log in or reach its server; the last answer links to
 * the help web page.
 */
public class AccountSetupHelpActivity extends K9Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AccountSetupHelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setup_help);
        setTitle(R.string.title_activity_account_setup_help);
        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.help_email_server_error_2));
        int start = text.length();
        text.append(getString(R.string.help_web_page));
        text.setSpan(new HelpLinkSpan(this), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(getString(R.string.help_email_server_error_2_end));
        TextView linkView = (TextView) findViewById(R.id.helpContent32);
        linkView.setText(text);
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Opens the help web page in the app. */
    void openHelp() {
        WebViewActivity.start(this, getString(R.string.help_url));
    }
}
