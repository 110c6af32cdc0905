/*
 * Loads the stored IbcSettings into the form. On Back, it copies the form into that object and
 * compares it field by field with a fresh load of the saved settings. If nothing changed, the
 * screen just finishes; otherwise a dialog opens whose buttons go to ExitOnConfirmListener or
 * CancelFinishListener. The overridden finish saves only when exitConfirmed is true, so that flag
 * alone decides whether leaving through finish writes anything.
 */
package net.renrira.smail.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.crypto.IbcSettings;

/**
 * IBC options: the key server (the engine's own or a custom one) and the activation server. Leaving
 * with changes asks whether to keep them; they apply after a restart.
 */
public class IBCSetupActivity extends K9Activity {
	/**
	 * These layouts are package-visible so the listeners created below can change them.
	 */
	View customLayout;
	View detailLayout;
	View toggleLayout;
	View extraLayout;
	/**
	 * Working copy edited through the form; onBackPressed reloads the stored copy separately to
	 * compare against it.
	 */
	IbcSettings ibcSettings;
	/**
	 * Read by finish: the settings are saved only while this is true.
	 */
	boolean exitConfirmed;

	private Spinner typeSpinner;
	private EditText serverUrlInput;
	private EditText extraUrlInput;
	private EditText sslPortInput;
	private EditText httpPortInput;

	public static void start(Context context) {
		context.startActivity(new Intent(context, IBCSetupActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_ibc);
		setTitle(R.string.ibcsetting_title);
		ibcSettings = IbcSettings.load(this);

		customLayout = findViewById(R.id.ibcsetting_serverurl_layout);
		detailLayout = findViewById(R.id.ibcsetting_csjh_layout);
		toggleLayout = findViewById(R.id.setting_ibc_csjh_open);
		extraLayout = findViewById(R.id.ibc_csjh_content_layout);
		typeSpinner = (Spinner) findViewById(R.id.settings_ibc_type);
		serverUrlInput = (EditText) findViewById(R.id.edit_ibc_serverurl);
		extraUrlInput = (EditText) findViewById(R.id.edit_ibc_csjhurl);
		sslPortInput = (EditText) findViewById(R.id.edit_ibc_ssl);
		httpPortInput = (EditText) findViewById(R.id.edit_ibc_http);

		serverUrlInput.setText(ibcSettings.getServerUrl());
		extraUrlInput.setText(ibcSettings.getExtraUrl());
		// Ports are held as text, the same strings the inputs show.
		sslPortInput.setText(ibcSettings.getExtraSslPort());
		httpPortInput.setText(ibcSettings.getExtraHttpPort());
		CompoundButton toggle = (CompoundButton) toggleLayout;
		toggle.setChecked(ibcSettings.isExtraEnabled());
		// Visibility is set directly because the listener is attached only on the next line, after
		// setChecked, so it does not see this initial state.
		extraLayout.setVisibility(ibcSettings.isExtraEnabled() ? View.VISIBLE : View.GONE);
		toggle.setOnCheckedChangeListener(new SwitchVisibilityListener(this));
		// The spinner position is the mode value itself, so the spinner items must be in mode
		// order.
		typeSpinner.setSelection(ibcSettings.getMode());
		typeSpinner.setOnItemSelectedListener(new ModeSelectListener(this));
	}

	/** Copies the screen into the settings. */
	private void readInputs() {
		// The mode is stored as the spinner position, matching how onCreate selects it.
		ibcSettings.setMode(typeSpinner.getSelectedItemPosition());
		// Trimmed, so a value that differs only by surrounding spaces compares as unchanged.
		ibcSettings.setServerUrl(serverUrlInput.getText().toString().trim());
		ibcSettings.setExtraUrl(extraUrlInput.getText().toString().trim());
		ibcSettings.setExtraSslPort(sslPortInput.getText().toString().trim());
		ibcSettings.setExtraHttpPort(httpPortInput.getText().toString().trim());
	}

	@Override
	public void onBackPressed() {
		// Runs first so the comparison below sees the typed values and not what onCreate loaded.
		readInputs();
		// A separate load, because ibcSettings has just been overwritten from the form.
		IbcSettings saved = IbcSettings.load(this);
		// Any one differing field counts as a change. readInputs does not set isExtraEnabled, so
		// that flag is compared as ibcSettings holds it.
		boolean changed = saved.getMode() != ibcSettings.getMode()
				|| !saved.getServerUrl().equals(ibcSettings.getServerUrl())
				|| saved.isExtraEnabled() != ibcSettings.isExtraEnabled()
				|| !saved.getExtraUrl().equals(ibcSettings.getExtraUrl())
				|| !saved.getExtraSslPort().equals(ibcSettings.getExtraSslPort())
				|| !saved.getExtraHttpPort().equals(ibcSettings.getExtraHttpPort());
		if (changed) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.ibcsetting_needrestart)
					.setPositiveButton(R.string.okay_action, new ExitOnConfirmListener(this))
					.setNegativeButton(R.string.cancel_action, new CancelFinishListener(this))
					.create().show();
		} else {
			// Nothing changed, so finish saves only if exitConfirmed was already set.
			finish();
		}
	}

	/** A confirmed exit keeps the settings; the engine takes them when it next starts. */
	@Override
	public void finish() {
		if (exitConfirmed) {
			// Written only on a confirmed exit; otherwise the edits in ibcSettings are dropped
			// with the activity.
			ibcSettings.save(this);
		}
		super.finish();
	}
}
