/*
 * Keeps the Exchange screen's selectedValue in step with its spinner by reading the value of the
 * item at the chosen position.
 */
package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.AdapterView;

/**
 * AccountSetupExchange - created anonymously
 */
class ExchangeServerSelectListener implements AdapterView.OnItemSelectedListener {
    final AccountSetupExchange exchange;

    ExchangeServerSelectListener(AccountSetupExchange exchange) {
        this.exchange = exchange;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SpinnerItem spinnerItem = (SpinnerItem) exchange.spinner.getItemAtPosition(position);
        // Cast to String, so every spinner item must hold a String value or this throws
        // ClassCastException.
        exchange.selectedValue = (String) spinnerItem.value;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
