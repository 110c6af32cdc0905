/*
 * Builds a plain-text MIME message from the typed feedback, the optional contact text and the
 * device model and Android release, and passes it to MessagingController to send from the default
 * account. FeedbackSendListener is registered with the controller only while the activity is
 * resumed; onMessagesSent, which shows a toast and closes the screen, exists for that listener. A
 * MessagingException while building or handing over the message shows a failure toast and leaves
 * the screen open.
 */
package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.RecipientType;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.mime.TextBody;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.view.ToastHelper;

/**
 * Sends the user's feedback as a mail from the default account to the feedback address; the screen
 * closes once the account's outbox has been sent.
 */
public class FeedbackSetupActivity extends K9Activity {
    /**
     * Fixed recipient of every feedback message.
     */
    static final String FEEDBACK_ADDRESS = "feedback@company.example";

    /** The account the feedback is sent from. */
    Account feedbackAccount;
    private EditText feedbackInput;
    private EditText contactInput;
    /**
     * One instance for the activity's whole life, so the object that onResume adds is the same one
     * onPause removes.
     */
    private final FeedbackSendListener listener = new FeedbackSendListener(this);

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackSetupActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_feedback);
        setTitle(R.string.setup_title_feedback);
        // Read once, and dereferenced right below, so a default account must exist when this
        // screen opens.
        feedbackAccount = AccountManager.getInstance(this).getDefaultAccount();
        feedbackInput = (EditText) findViewById(R.id.setting_feedback_edit);
        contactInput = (EditText) findViewById(R.id.setting_feedack_from);
        ((TextView) findViewById(R.id.tv_account)).setText(feedbackAccount.getEmail());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground; once onPause removes it, this listener gets no
        // further notifications from the controller.
        MessagingController.getInstance(getApplication()).addListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessagingController.getInstance(getApplication()).removeListener(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_send) {
            return super.onOptionsItemSelected(item);
        }
        // Trimmed, so input made only of whitespace counts as empty and shows the hint instead of
        // sending.
        String feedback = feedbackInput.getText().toString().trim();
        if (TextUtils.isEmpty(feedback)) {
            ToastHelper.getInstance(this).showShortToastResId(R.string.setting_feedback_hint);
            // Returns true to mark the item handled, even though nothing was sent.
            return true;
        }
        try {
            MimeMessage message = new MimeMessage();
            message.setSentDate(new Date());
            message.setFrom(new EmailAddress(feedbackAccount.getEmail(), feedbackAccount.getName()));
            message.setRecipients(RecipientType.TO, new EmailAddress[] { new EmailAddress(FEEDBACK_ADDRESS, null) });
            // Subject is the feedback screen title, a space, then the app version name.
            message.setSubject(getString(R.string.setup_title_feedback) + " " + NetworkHelper.getVersionName(this));
            message.setHeader("Content-Type", "text/plain");
            // Body layout: the feedback, a blank line, "<contact label>: <contact>", then a line
            // such as "<model>, Android <release>"; an empty contact still produces the label
            // line.
            message.setBody(new TextBody(feedback + "\n\n" + getString(R.string.setting_feedback_contact) + ": "
                    + contactInput.getText().toString().trim() + "\n" + Build.MODEL + ", Android " + Build.VERSION.RELEASE));
            // No success toast here; the screen only closes when onMessagesSent is called.
            MessagingController.getInstance(getApplication()).sendMessage(feedbackAccount, message, null);
        } catch (MessagingException e) {
            // The screen stays open with the typed text, so the user can try again.
            ToastHelper.getInstance(this).showShortToastResId(R.string.setting_feedback_failed);
        }
        return true;
    }

    /** The feedback account's outbox went out, the feedback with it. */
    void onMessagesSent() {
        ToastHelper.getInstance(this).showShortToastResId(R.string.setting_feedback_sent);
        // Closing here also triggers onPause, which removes the listener.
        finish();
    }
}
