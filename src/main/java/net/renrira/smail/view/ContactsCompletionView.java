/*
 * A token-style recipient field in which every completed entry becomes an EmailAddress, drawn as a
 * chip from the contact_token layout. Items picked from the suggestions arrive as Cursor rows and
 * are turned into addresses through the AddressBookHelper, while free text is turned into an
 * address by defaultObject. The chip's background shows whether the address passes EmailValidator.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.renrira.smail.EmailValidator;
import net.renrira.smail.R;
import net.renrira.smail.helper.AddressBookHelper;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.EmailAddress;

public class ContactsCompletionView extends TokenCompleteTextView {

    private AddressBookHelper contactHelper;

    public ContactsCompletionView(Context context) {
        super(context);
        initHelper(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper(context);
    }

    /**
     * Reads the address and display name from the cursor's current row, so the cursor must already
     * be positioned.
     */
    private EmailAddress toContact(Cursor cursor) {
        String email = contactHelper.getEmailAddress(cursor);
        String name = contactHelper.getDisplayName(cursor);
        return new EmailAddress(email, name, false);
    }

    private void initHelper(Context context) {
        contactHelper = AddressBookHelper.create((context.getApplicationContext()));
    }

    @Override
    protected View getViewForObject(Object completionText) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is used only for layout parameters; the chip is not attached to it.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        TextView textView = (TextView) view.findViewById(R.id.contact_name);
        EmailAddress contact = (EmailAddress) completionText;

        if (StringUtils.isEmpty(contact.getPersonal())) {
            textView.setText(contact.getAddress());
        } else {
            textView.setText(contact.getPersonal());
        }
        if (new EmailValidator().isValidAddressOnly(contact.getAddress())) {
            textView.setBackgroundResource(R.drawable.mail_address_item_bg);
        } else {
            textView.setBackgroundResource(R.drawable.mail_address_invalid_item_bg);
        }
        return view;
    }

    @Override
    protected Object defaultObject(String text) {
        String emailName;
        int atPos = text.indexOf('@');
        if (atPos == -1) {
            text = text.replace(" ", "");
            emailName =text;
        } else {
            emailName = text.substring(0, atPos);
        }        
        return new EmailAddress(text, emailName, false);
    }

    @Override
    protected Object convertSelectionToObject(Object obj) {
        return obj instanceof Cursor ? toContact((Cursor) obj) : obj;
    }

    @Override
    public void performCompletion() {
        super.performCompletion();
    }

    @Override
    public void clear() {
        super.clear();
    }

}
