/*
 * Reminder dialog shown during account setup with two choices. The finish button resets
 * AccountSetupLogin.lastCheckTime to 0 and then calls launchTianjiIfNeeded. The cancel button
 * starts new-account setup through AccountSetupLogin.startNewAccount. Either choice dismisses the
 * dialog afterwards, and touches outside do not close it.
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

import net.renrira.smail.R;
import net.renrira.smail.activity.setup.AccountSetupLogin;

public class TianJiLoginRemindDialogFragment extends DialogFragment implements
        View.OnClickListener {

    private Button                      finishButton, cancelButton;

    /**
     * Static, so it is shared by all instances; it is set by newInstance and cleared when the
     * fragment is detached. Launches use the attached activity.
     */
    private static Context                     context;

    public static TianJiLoginRemindDialogFragment newInstance(Context mcontext) {
        TianJiLoginRemindDialogFragment fragment = new TianJiLoginRemindDialogFragment();
        context = mcontext;
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tianjilogin_finish:
                // lastCheckTime is reset before the launch call, so that call sees 0 rather than
                // the time stored by an earlier check.
                AccountSetupLogin.lastCheckTime = 0;
                AccountSetupLogin.launchTianjiIfNeeded(getActivity(), "");
                break;

            case R.id.tianjilogin_cancle:
                AccountSetupLogin.startNewAccount(getActivity());
                break;

            default:
                break;
        }
        // Runs for every click, so the dialog closes after either action has been started.
        dismiss();   //退出对话框
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_tianjilogin, null, false);

        finishButton = (Button) view.findViewById(R.id.tianjilogin_finish);
        cancelButton = (Button) view.findViewById(R.id.tianjilogin_cancle);

        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Touching outside is ignored, so the user must pick one of the two buttons; Back can
        // still cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
