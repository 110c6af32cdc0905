package net.renrira.smail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;

import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.AccountSetupLogin;
import net.renrira.smail.mail.ProviderRegistry;

/**
 * The launcher: a splash whose animation leads to the account set-up when there is no account,
 * else to the account list. Before the first account exists it also offers the user-experience
 * check box and the disclaimer and help-improve pages.
 */
public class AppStart extends Activity {
	/** How long the splash animation runs, in ms. */
	private static final long ANIMATION_DURATION = 2000;

	private boolean animationEnded = false;
	private boolean resumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		if (AccountManager.getInstance(this).getAccounts().length == 0) {
			CheckBox agreeBox = (CheckBox)findViewById(R.id.cb_agree);
			agreeBox.setChecked(Secmail.isUserExperienceEnabled());
			agreeBox.setOnCheckedChangeListener(new AppStartCheckListener(this));
			findViewById(R.id.btn_protocol).setOnClickListener(new DisclaimerClickListener(this));
			findViewById(R.id.btn_protocol_user).setOnClickListener(new HelpImproveClickListener(this));
		} else {
			findViewById(R.id.checkContainer).setVisibility(View.GONE);
		}
		Animation animation = new AlphaAnimation(0.2f, 1.0f);
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(new AppStartAnimationListener(this));
		findViewById(R.id.app_start_view).startAnimation(animation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (animationEnded) {
			startNextScreen();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * While the disclaimer or help-improve page covers the splash, the next screen waits until
	 * the user comes back.
	 */
	void onStartAnimationEnd() {
		animationEnded = true;
		if (resumed) {
			startNextScreen();
		}
	}

	private void startNextScreen() {
		new Thread(new SavePrefsRunnable(this)).start();
		if (AccountManager.getInstance(this).getAccounts().length == 0) {
			if (!AccountSetupLogin.launchTianjiIfNeeded(this, "")) {
				AccountSetupLogin.startNewAccount(this);
			}
		} else {
			ProviderRegistry.applyChangedConfigs(AccountManager.getInstance(this));
			Intent home = new Intent(this, AccountListActivity.class);
			if (!UpgradeDatabases.actionUpgradeDatabases(this, home)) {
				startActivity(home);
			}
		}
		finish();
	}
}
