/*
 * An address field that suggests mail domains. The adapter holds the provider domains from
 * AccountConfigLookup, filtering runs on the text from the '@' onward, and a chosen suggestion
 * replaces whatever followed the '@' while keeping the local part.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import net.renrira.smail.R;
import net.renrira.smail.activity.setup.AccountConfigLookup;

public class EmailAutoCompleteTextView extends AutoCompleteTextView {

    private String[] emailAddresses;

    public EmailAutoCompleteTextView(Context context) {
        super(context);
        initialize(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        emailAddresses = AccountConfigLookup.getProviderDomains(context);
        setAdapter(new EmailDomainAdapter(this, context,
                R.layout.secmail_auto_complete_item, emailAddresses));
        // A threshold of 1 lets a single typed character start filtering.
        setThreshold(1);
        setOnFocusChangeListener(new EmailFocusChangeListener(this));
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {

        String filterText = text.toString();
        int atIndex = filterText.indexOf("@");
        if (atIndex == -1) {
            if (filterText.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}")) {
                super.performFiltering("@", keyCode);
            } else {
                dismissDropDown();
            }
        } else {
            super.performFiltering(filterText.substring(atIndex), keyCode);
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        String inputText = getText().toString();
        int atIndex = inputText.indexOf("@");
        if (atIndex != -1) {
            inputText = inputText.substring(0, atIndex);
        }
        super.replaceText(inputText + text);
    }

    /**
     * Replaces the suggestion list by installing a new adapter over the given strings.
     */
    public void setAdapterString(String[] strings) {
        // Null or empty arrays are ignored; the current adapter is not replaced.
        if (strings != null && strings.length > 0) {
            this.emailAddresses = strings;
            setAdapter(new EmailDomainAdapter(this, getContext(),
                    R.layout.secmail_auto_complete_item, emailAddresses));
        }
    }
}
