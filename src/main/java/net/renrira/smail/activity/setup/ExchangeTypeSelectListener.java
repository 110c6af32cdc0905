/*
 * Spinner listener that keeps the type selected on the Exchange setup screen in
 * activity.selectedType.
 */
package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.AdapterView;

class ExchangeTypeSelectListener implements AdapterView.OnItemSelectedListener {
	final MailboxExchangeSetupActivity activity;

	ExchangeTypeSelectListener(MailboxExchangeSetupActivity mailboxExchangeSetupActivity) {
		activity = mailboxExchangeSetupActivity;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
		// The item must be a SpinnerItem whose value is a String; any other item type throws
		// ClassCastException here.
		activity.selectedType = (String) ((SpinnerItem) activity.typeSpinner.getItemAtPosition(i)).value;
	}

	/**
	 * Clearing the selection leaves selectedType at its last value.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
}
