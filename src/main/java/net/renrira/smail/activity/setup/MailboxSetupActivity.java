/*
 * Shows an account's settings menu. Its rows open the nickname, server, signature, security and
 * auto-reply screens, and a confirmed logout removes the account. The auto-reply status is looked
 * up in the background: with a stored server URL, an AutoConfigTask logs in and reports through
 * SidLoginCallback; for some hosts without one, a ServerQueryTask looks up the server first. The
 * autoReplyChecking flag keeps status checks from overlapping, and onResume repeats the check and
 * hands a StatusCheckRunnable to NetworkHelper.
 */
package net.renrira.smail.activity.setup;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.AccountListActivity;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.api.AutoConfigTask;
import net.renrira.smail.api.ServerQueryTask;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.fragment.CustomConfirmCallback;
import net.renrira.smail.fragment.CustomConfirmDialog;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.view.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MailboxSetupActivity extends K9Activity
        implements View.OnClickListener, CustomConfirmCallback {

    /**
     * Request code for the auto-reply editor; onActivityResult reloads the status only for this
     * code.
     */
    public static final int REQUEST_CODE_AUTO_REPLY = 100;
    private static final String EXTRA_ACCOUNT = "uuid";
    private static final String LOGOUT_CONFIRM_TAG = "LogoutConfirmTag";
    private RelativeLayout nicknameRow;
    private RelativeLayout serverConfigRow;
    private RelativeLayout signatureRow;
    private RelativeLayout securityConfigRow;
    RelativeLayout autoReplyRow;
    private Button logoutButton;
    TextView nicknameText;
    Account account;
    ImageView nicknameImage;
    TextView autoReplyStatusText;
    /**
     * Guards against overlapping status checks; it is set when a check starts and cleared by
     * onAutoReplyCheckFailed.
     */
    boolean autoReplyChecking;
    /**
     * Decides whether tapping the auto-reply row opens the editor or runs the status check again.
     */
    boolean autoReplyEnabled = false;
    
    public static void launch(Context context, String accountUuid) {
        Intent intent = new Intent();
        intent.setClass(context, MailboxSetupActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, accountUuid);
        context.startActivity(intent);
    }

    /**
     * Shows the in-progress text and asks ServerQueryTask about the host, with a callback that
     * holds this activity.
     */
    private void startSecmailQuery(String host) {
        autoReplyStatusText.setText("查询中……");
        new ServerQueryTask(this, host, new ServerQueryCallback2(this)).execute();
    }
    
    /**
     * A call made while a check is still running does nothing, so the checks from onCreate and
     * onResume do not overlap.
     */
    final void checkAutoReplyStatus() {
        if (!autoReplyChecking) {
            autoReplyChecking = true;
            autoReplyStatusText.setText("查询中……");
            autoReplyStatusText.setTextColor(Color.GRAY);
            new AutoConfigTask(this, account.getServerUrl(), account.getEmail(), account.getPassword(),
                    new SidLoginCallback(this)).execute();
        }
    }

    /**
     * Logs in with the account's stored URL and credentials; the serverUrl from the query goes to
     * ServerLoginTask, not to the login itself.
     */
    private void queryRemoteStatus(String serverUrl) {
        new AutoConfigTask(this, account.getServerUrl(), account.getEmail(), account.getPassword(),
                new ServerLoginTask(this, serverUrl)).execute();
    }

    /**
     * The domain query found the webmail server: read the account's functions from it.
     */
    final void handleServerInfo(String serverUrl) {
        queryRemoteStatus(serverUrl);
    }

    /**
     * The account's functions are stored: show the auto-reply row and read its state.
     */
    final void onAccountReady() {
        autoReplyRow.setVisibility(View.VISIBLE);
        checkAutoReplyStatus();
    }

    /**
     * Clears the guard so a later tap on the row can start a new check.
     */
    final void onAutoReplyCheckFailed() {
        autoReplyEnabled = false;
        autoReplyStatusText.setText("查询失败");
        autoReplyStatusText.setTextColor(Color.BLACK);
        autoReplyChecking = false; 
    }
    
    /**
     * The remaining accounts are counted after the removal, and when none are left the login
     * screen is launched before this screen finishes. Services are updated in every case.
     */
    private void logout() {
        TaskCanceller.removeAccount(this, account.getUuid(), true);
        Account[] accounts = AccountManager.getInstance(this).getAccounts();
        Log.i("accountnum","当然登陆用户数量为" + accounts.length);
        Secmail.updateServices(this);
        if (accounts.length == 0) {
            AccountListActivity.launchLogin(this);
            
        }
        ToastHelper.getInstance(this).showLongLocalizedToastResId(R.string.setup_mailbox_logout_success);
        finish();
    }

    @Override
    public void onPositive(DialogFragment dialog, int which) {
        logout();
    }

    @Override
    public void onNegative(DialogFragment dialog, int which) {
    }

    @Override
    public void onNeutral(DialogFragment dialog, int which) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_AUTO_REPLY:
                String autoReplyInfo = account.getAutoReplySettings();
                if (!StringUtils.isEmpty(autoReplyInfo)) {
                    try {
                        JSONObject json = new JSONObject(autoReplyInfo);
                        String value = json.getJSONObject("var").getString("autorepmode");
                        if ("1".equals(value)) {
                            autoReplyStatusText.setText("已开启");
                            autoReplyStatusText.setTextColor(Color.BLACK);
                            account.setAutoReplyEnabled(true);
                        } else {
                            autoReplyStatusText.setText("未开启");
                            autoReplyStatusText.setTextColor(Color.BLACK);
                            account.setAutoReplyEnabled(false);
                        }
                        account.save(AccountManager.getInstance(this));
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.settings_mail_nickname:
            NicknameSetupActivity.launch(this, account.getUuid());
            break;
        case R.id.settings_server_config:
            // Store URIs starting with "eas" open the Exchange screen, and all others open the
            // POP3/IMAP server screen.
            if (account.getStoreUri().startsWith("eas")) {
                // call the exchange setup activity
                MailboxExchangeSetupActivity.launch(this, account.getUuid());
            } else {
                MailboxServerSetupActivity.launch(this, account.getUuid());
            }
            break;
        case R.id.settings_signature:
            PersonalSignatureSetupActivity.launch(this, account.getUuid());
            break;
        case R.id.settings_security_config:
            MailboxSecuritySetupActivity.start(this, account.getUuid());
            break;
        case R.id.setting_vocation_auto_reply:
            // While the status is unknown or off, a tap runs the check again instead of opening
            // the editor.
            if (autoReplyEnabled) {
                AccountSetupAutorelpyActivity.launchForResult(this, account.getUuid(), REQUEST_CODE_AUTO_REPLY);
            } else {
                checkAutoReplyStatus();
            }
            break;
        case R.id.logout_button:
            FragmentManager fm = getFragmentManager();
            // The tag lookup keeps a second confirm dialog from opening on a quick double tap.
            if (fm.findFragmentByTag(LOGOUT_CONFIRM_TAG) == null) {
                CustomConfirmDialog dialog = CustomConfirmDialog.newInstance(0, 
                        getResources().getString(R.string.mailbox_setup_logout_confirm), getResources().getString(R.string.confirm_yes), getResources().getString(R.string.confirm_no));
                dialog.show(fm, LOGOUT_CONFIRM_TAG);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_mailbox);
        nicknameRow = (RelativeLayout) findViewById(R.id.settings_mail_nickname);
        serverConfigRow = (RelativeLayout) findViewById(R.id.settings_server_config);
        signatureRow = (RelativeLayout) findViewById(R.id.settings_signature);
        logoutButton = (Button) findViewById(R.id.logout_button);
        securityConfigRow = (RelativeLayout) findViewById(R.id.settings_security_config);
        nicknameText = (TextView) findViewById(R.id.settings_nickname);
        nicknameImage = (ImageView) findViewById(R.id.img_nickname);
        autoReplyRow = (RelativeLayout) findViewById(R.id.setting_vocation_auto_reply);
        autoReplyStatusText = (TextView) findViewById(R.id.tv_vocaiton_atuoreply);
        
        Intent intent = getIntent();
        String accountUuid = intent.getStringExtra(EXTRA_ACCOUNT);

        AccountManager userManager = AccountManager.getInstance(this);
        account = userManager.getAccount(accountUuid);
        setTitle(account.getEmail());

        nicknameRow.setOnClickListener(this);
        serverConfigRow.setOnClickListener(this);
        signatureRow.setOnClickListener(this);
        securityConfigRow.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        autoReplyRow.setOnClickListener(this);
        if (account.isServerConfigLocked()) {
        }
        // check auto reply status
        if (TextUtils.isEmpty(account.getServerUrl())) {
            // Takes the text after the '@' of the account email, so the email must contain '@'.
            String host = account.getEmail().split("@")[1].trim();
            // without a server URL the auto reply row is shown only for secmail hosts
            if (host.contains("secmail")) {
                autoReplyRow.setVisibility(View.VISIBLE);
                startSecmailQuery(host);
            } else {
                autoReplyRow.setVisibility(View.INVISIBLE);
            }
        } else {
            autoReplyRow.setVisibility(View.VISIBLE);
            checkAutoReplyStatus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean ret = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // onResume always runs after onCreate, so without a server URL the row ends up GONE, even
        // for hosts that onCreate made visible.
        if (TextUtils.isEmpty(account.getServerUrl())) {
            autoReplyRow.setVisibility(View.GONE);
        } else {
            autoReplyRow.setVisibility(View.VISIBLE);
            checkAutoReplyStatus();
        }
        // The status runnable is handed to NetworkHelper on every resume, not only the first.
        Runnable task = new StatusCheckRunnable(MailboxSetupActivity.this);
        NetworkHelper.execute(task);
    }

}
