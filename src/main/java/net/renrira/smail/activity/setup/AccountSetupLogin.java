package net.renrira.smail.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.EmailValidator;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.AccountListActivity;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.api.AutoConfigTask;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.ProviderConfig;
import net.renrira.smail.mail.ProviderRegistry;
import net.renrira.smail.view.CheckCodeView;
import net.renrira.smail.view.ToastHelper;

/**
 * Adds an account from its address and password: finds the servers (the device-management
 * configuration, the provider list by the domain's MX hosts or the domain, else the usual host
 * names), checks them and opens the home screen. "Manual setup" leads through the server type,
 * incoming and outgoing screens instead.
 */
public class AccountSetupLogin extends K9Activity implements SetupDataProvider, ProgressListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String EXTRA_TIANJI_ACCOUNT = "tianjiAccount";
    static final String ACTION_AUTH_FAILED_COUNT = "net.renrira.secmail.Action.authFailedCountReceiver";
    /** The device-management configuration is looked at once in this time. */
    private static final long TIANJI_CHECK_INTERVAL = 5 * 60 * 1000;

    /** When launchTianjiIfNeeded last looked for a device-management configuration. */
    public static long lastCheckTime;
    /** The device-management configuration of the address picked in the spinner. */
    public static ProviderConfig autoConfig;

    /** The account being set up; saved once its settings pass the check. */
    Account account;
    ProviderInfo provider;
    /** Hands the account being set up to the check fragment and the manual screens. */
    SetupData pendingAccount = new SetupData();
    /** Set while a webmail session query runs for the new account. */
    boolean needsRefresh;
    /** After the servers failed the check, Next leads to the manual setup. */
    boolean manualSetup;
    boolean checkCodeRequired;
    View checkCodeLayout;
    CheckCodeView checkView;
    EditText passwordInput;
    AutoCompleteTextView emailAddressInput;
    /** The addresses of the device-management configuration, in spinner order. */
    List<String> tianjiAccountNames = new ArrayList<String>();

    private final EmailValidator emailValidator = new EmailValidator();
    private EditText checkCodeInput;
    private Button nextButton;
    private AuthFailedCountReceiver authFailedCountReceiver;

    public static void startNewAccount(Context context) {
        context.startActivity(new Intent(context, AccountSetupLogin.class));
    }

    /**
     * Opens the login with the addresses the device-management app configures, when it has any;
     * email preselects one of them. Looks at most once in five minutes (a lastCheckTime of 0 looks
     * now).
     *
     * @return true when the login was opened.
     */
    public static boolean launchTianjiIfNeeded(Context context, String email) {
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < TIANJI_CHECK_INTERVAL) {
            return false;
        }
        lastCheckTime = now;
        if (!ProviderRegistry.loadConfigs()) {
            return false;
        }
        Intent intent = new Intent(context, AccountSetupLogin.class);
        intent.putExtra(EXTRA_TIANJI_ACCOUNT, email);
        context.startActivity(intent);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secmail_account_setup_login);
        setTitle(R.string.setup_add_account);

        emailAddressInput = (AutoCompleteTextView) findViewById(R.id.emailAddress);
        passwordInput = (EditText) findViewById(R.id.emailPassword);
        checkCodeLayout = findViewById(R.id.ll_checkcode);
        checkCodeInput = (EditText) findViewById(R.id.et_checkcode);
        checkView = (CheckCodeView) findViewById(R.id.checkView);
        nextButton = (Button) findViewById(R.id.add_account);

        emailAddressInput.setOnItemClickListener(new LoginItemClickListener(this));
        passwordInput.setOnEditorActionListener(new LoginEditorActionListener(this));
        ((CheckBox) findViewById(R.id.view_password)).setOnCheckedChangeListener(this);
        checkView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        findViewById(R.id.manual_setup).setOnClickListener(this);

        String tianjiAccount = getIntent().getStringExtra(EXTRA_TIANJI_ACCOUNT);
        if (tianjiAccount != null) {
            for (ProviderConfig config : ProviderRegistry.getConfigs()) {
                tianjiAccountNames.add(config.email);
            }
            Spinner spinner = (Spinner) findViewById(R.id.tianjiemailAddress);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    tianjiAccountNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new ProviderSelectListener(this));
            if (tianjiAccountNames.contains(tianjiAccount)) {
                spinner.setSelection(tianjiAccountNames.indexOf(tianjiAccount));
            }
            spinner.setVisibility(View.VISIBLE);
            emailAddressInput.setVisibility(View.GONE);
            findViewById(R.id.addAccountHint).setVisibility(View.GONE);
            findViewById(R.id.addAccountHint_tianjiPush).setVisibility(View.VISIBLE);
        }

        authFailedCountReceiver = new AuthFailedCountReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(authFailedCountReceiver,
                new IntentFilter(ACTION_AUTH_FAILED_COUNT));
        // Shows the check code when earlier attempts already failed often enough.
        authFailedCountReceiver.onReceive(this, new Intent(ACTION_AUTH_FAILED_COUNT));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authFailedCountReceiver);
        // An account whose setup did not finish is dropped with the screen.
        if (isFinishing() && account != null && !account.isAvailable()) {
            AccountManager.getInstance(this).deleteAccount(account);
        }
        super.onDestroy();
    }

    @Override
    public SetupData getData() {
        return pendingAccount;
    }

    @Override
    public void setData(SetupData setupData) {
        pendingAccount = setupData;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_account:
                if (manualSetup) {
                    startManualSetupFlow();
                } else {
                    onNextClicked();
                }
                break;
            case R.id.manual_setup:
                startManualSetupFlow();
                break;
            case R.id.checkView:
                checkView.getValidataAndSetImage();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        passwordInput.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        passwordInput.setSelection(passwordInput.getText().length());
    }

    private String getEmail() {
        return emailAddressInput.getText().toString().trim();
    }

    private String getDomain() {
        return getEmail().split("@")[1].trim();
    }

    /**
     * Checks the typed address, password and check code; shows what is wrong and returns false.
     */
    private boolean validateFields() {
        String email = getEmail();
        if (StringUtils.isEmpty(email)) {
            ToastHelper.getInstance(this).showShortToastResId(R.string.email_address_empty_error);
            return false;
        }
        if (!emailValidator.isValidAddressOnly(email)) {
            ToastHelper.getInstance(this).showShortToastResId(R.string.email_address_validate_error);
            return false;
        }
        if (StringUtils.isEmpty(passwordInput.getText())) {
            ToastHelper.getInstance(this).showShortToastResId(R.string.password_empty_error);
            return false;
        }
        if (checkCodeRequired) {
            String code = checkCodeInput.getText().toString();
            if (StringUtils.isEmpty(code)) {
                ToastHelper.getInstance(this).showShortToastResId(R.string.setup_account_login_checkcode_cannotbe_null);
                return false;
            }
            if (!code.trim().equalsIgnoreCase(checkView.getValidata())) {
                ToastHelper.getInstance(this).showShortToastResId(R.string.setup_account_login_checkcode_input_error);
                checkView.getValidataAndSetImage();
                checkCodeInput.setText("");
                return false;
            }
        }
        return true;
    }

    /**
     * Next: the device-management configuration of the address when there is one, else the
     * domain's MX look-up picks the provider.
     */
    void onNextClicked() {
        if (!validateFields()) {
            return;
        }
        if (autoConfig != null && getEmail().equals(autoConfig.email)) {
            provider = new ProviderInfo();
            autoConfig.applyToAccountSetup(provider);
            startProviderSetup();
            return;
        }
        new MxLookupTask(this, getDomain()).execute();
    }

    /**
     * Shows the provider's note first, when it has one.
     */
    void showProviderNote() {
        if (StringUtils.isEmpty(provider.note)) {
            startProviderSetup();
        } else {
            NoteDialogFragment.newInstance(provider.note).show(getFragmentManager(), NoteDialogFragment.TAG);
        }
    }

    /**
     * No known provider: the usual host names of the domain are checked.
     */
    void startManualCheck() {
        provider = AccountConfigLookup.createDefaultProvider(getDomain());
        startProviderSetup();
    }

    /**
     * Makes the account from the provider's settings and checks them.
     */
    void startProviderSetup() {
        if (createAccount()) {
            new DuplicateAccountCheckTask(this, this, getEmail(), true, account).execute();
        }
    }

    /**
     * The server type, incoming and outgoing screens, prefilled from the provider or the usual
     * host names.
     */
    void startManualSetupFlow() {
        if (!validateFields()) {
            return;
        }
        if (provider == null || !getDomain().equalsIgnoreCase(provider.domain)) {
            provider = AccountConfigLookup.createDefaultProvider(getDomain());
        }
        if (createAccount()) {
            new DuplicateAccountCheckTask(this, this, getEmail(), false, account).execute();
        }
    }

    /**
     * Puts the address and the provider's server URIs with the credentials into the account being
     * set up, a new one unless an earlier attempt left one.
     */
    private boolean createAccount() {
        String email = getEmail();
        try {
            provider.setCredentials(email, passwordInput.getText().toString());
        } catch (URISyntaxException e) {
            Logger.e("secmail", "Invalid server URI", e);
            ToastHelper.getInstance(this).showShortToast(getString(R.string.account_setup_bad_uri, e.getMessage()));
            return false;
        }
        AccountManager manager = AccountManager.getInstance(this);
        if (account == null || manager.getAccount(account.getUuid()) == null) {
            account = manager.newAccount();
        }
        account.setEmail(email);
        account.setPassword(passwordInput.getText().toString());
        account.setStoreUri(provider.incomingUriWithCredentials.toString());
        account.setTransportUri(provider.outgoingUriWithCredentials.toString());
        if (autoConfig != null && email.equals(autoConfig.email)) {
            account.setConfigJson(autoConfig.json);
        }
        pendingAccount.setAccountUuid(account.getUuid());
        pendingAccount.setDomain(getDomain());
        return true;
    }

    /**
     * Logs in to the webmail server found for the domain and reads the account's features.
     */
    void checkServerSettings(String serverUrl) {
        new AutoConfigTask(this, serverUrl, account.getEmail(), passwordInput.getText().toString(),
                new LoginServerCallback(this, serverUrl)).execute();
    }

    /**
     * The outcome of the check (see {@link AccountCheckSettingsFragment}).
     */
    @Override
    public void onProgress(int result, int checkedMask) {
        switch (result) {
            case AccountCheckSettingsFragment.RESULT_OK:
                account.setSetupComplete(true);
                account.save(AccountManager.getInstance(this));
                Secmail.updateServices(this);
                AccountListActivity.launchAddAccount(this);
                finish();
                break;
            case AccountCheckSettingsFragment.RESULT_RETRY:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(AccountCheckSettingsFragment.newInstance(3, null), "AccountCheckStgFrag");
                transaction.addToBackStack("back");
                transaction.commit();
                break;
            case AccountCheckSettingsFragment.RESULT_FAILED:
                manualSetup = true;
                nextButton.setText(R.string.manual_setup);
                break;
        }
    }

    /**
     * Shows the provider's note; OK goes on with the provider's settings.
     */
    public static class NoteDialogFragment extends DialogFragment {
        static final String TAG = "NoteDialogFragment";
        private static final String ARG_NOTE = "note";

        static NoteDialogFragment newInstance(String note) {
            NoteDialogFragment fragment = new NoteDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_NOTE, note);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(getArguments().getString(ARG_NOTE))
                    .setPositiveButton(R.string.confirm, new NoteDialogClickListener(this))
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
    }
}
