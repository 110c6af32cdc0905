/*
 * Warns before an encrypted message is loaded on a mobile data connection and shows how much data
 * it needs. newInstance keeps the account, size text and callback in static fields rather than in
 * arguments, so every instance shares the values from the latest call. Both buttons dismiss the
 * dialog and save the account; only confirm then runs the callback's onDone.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;

public class NetwokWarningFragment extends DialogFragment implements View.OnClickListener {
	private CheckBox dontShowCheckBox;
	private static String dataSize;
	private Button confirmButton;
	private Button cancelButton;
	/**
	 * Static, so each newInstance call replaces the callback for any instance still showing.
	 */
	private static SimpleCallback warningCallback;
	private TextView infoText;
	static Account account;
	private View infoContainer;

    public static NetwokWarningFragment newInstance(Account account, String dataSize, SimpleCallback warningCallback) {
		NetwokWarningFragment.dataSize = dataSize;
		NetwokWarningFragment.account = account;
		NetwokWarningFragment.warningCallback = warningCallback;
		return new NetwokWarningFragment();
	}

	/**
	 * Only valid after onCreateDialog has set infoContainer.
	 */
	public void hideInfoContainer() {
		infoContainer.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish:
			dismiss();
			account.save(AccountManager.getInstance(Secmail.getInstance()));
			// The callback may be null; then confirming only saves the account.
			if (warningCallback != null) {
				warningCallback.onDone();
			}
			break;
		case R.id.cancle:
			dismiss();
			account.save(AccountManager.getInstance(Secmail.getInstance()));
			break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored after the process ended, this instance has none of newInstance's values.
		if (account == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.network_warning, null);
		confirmButton = (Button) view
				.findViewById(R.id.finish);
		cancelButton = (Button) view
				.findViewById(R.id.cancle);
		infoText = (TextView) view.findViewById(R.id.register_info);
		// dataSize is inserted exactly as given, with no formatting.
		infoText.setText("您当前是2G/3G网络，查看此邮件需要数据流量" + dataSize + "，是否继续查看加密邮件内容?");
		infoContainer = view.findViewById(R.id.register_info_container);
		dontShowCheckBox = (CheckBox) view.findViewById(R.id.cb_netwrok_warning);
		dontShowCheckBox.setOnCheckedChangeListener(new NetworkWarningCheckListener(this));
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
		// Touching outside closes the dialog without either button, so neither the save nor the
		// callback runs.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

}
