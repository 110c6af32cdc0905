/*
 * Dialog showing one email address with a friendly name, plus a button that starts composing to
 * it. newInstance stores the account uuid and the serialized address, falling back to the default
 * account when none is given. onCreateDialog looks the account up again and resolves the name from
 * those arguments, so both survive fragment re-creation.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.helper.AddressBookHelper;
import net.renrira.smail.mail.EmailAddress;

public class ViewEmailAddressDialogFragment extends DialogFragment {

    public static final String TAG = "ViewEmailAddressDialogFragment";

    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ACCOUNT = "account";

    Account account;

    private TextView nameText, addressText;
    private Button sendButton;

    public static ViewEmailAddressDialogFragment newInstance(Context context,
            Account account, EmailAddress address) {
        ViewEmailAddressDialogFragment rt = new ViewEmailAddressDialogFragment();
        // A null account is replaced by the default one, which must be non-null because its uuid
        // is read next.
        if (account == null) {
            account = AccountManager.getInstance(context).getDefaultAccount();
        }
        Bundle args = new Bundle();
        args.putString(KEY_ACCOUNT, account.getUuid());
        args.putSerializable(KEY_ADDRESS, address);
        rt.setArguments(args);
        return rt;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String accountUuid = args.getString(KEY_ACCOUNT);
        // The address is read back as Serializable, so EmailAddress must stay serializable for
        // this to work.
        EmailAddress emailAddress = (EmailAddress) args.getSerializable(KEY_ADDRESS);
        account = AccountManager.getInstance(getActivity()).getAccount(accountUuid);
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_view_email_address, null);
        nameText = (TextView) view.findViewById(R.id.emailNameText);
        addressText = (TextView) view.findViewById(R.id.emailAddressText);
        sendButton = (Button) view.findViewById(R.id.sendToAddress);
        //根据是否收集联系人，获取联系人数据
        AddressBookHelper contactHelper =
                Secmail.showContactName() ? AddressBookHelper.create(getActivity()) : null;
        //获取用户信息
        CharSequence displayName = EmailAddress.toFriendly(
                new EmailAddress[]{ emailAddress }, contactHelper);
        // The contact helper is created only when Secmail.showContactName() is true; otherwise
        // toFriendly receives null in its place.
        nameText.setText(displayName);
        addressText.setText(emailAddress.getAddress());
        //发送邮件
        sendButton.setOnClickListener(new ComposeAddressClickListener(this, emailAddress));

        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Touches outside close the dialog, so no button press is needed to leave it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
