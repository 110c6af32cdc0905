/*
 * Mirrors the network-warning check box into the account setting: each change calls
 * setNetworkWarning on the static account held by NetwokWarningFragment.
 */
package net.renrira.smail.fragment;

import android.widget.CompoundButton;

/**
 * 网络提醒勾选框Listener
 * 
 */
class NetworkWarningCheckListener implements CompoundButton.OnCheckedChangeListener {

	final NetwokWarningFragment fragment;

	NetworkWarningCheckListener(NetwokWarningFragment inFragment) {
		this.fragment = inFragment;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		NetwokWarningFragment.account.setNetworkWarning(isChecked);
	}
}
