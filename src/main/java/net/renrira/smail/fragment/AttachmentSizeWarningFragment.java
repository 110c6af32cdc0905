/*
 * Warns that the total attachment size is over 20MB (or will be once encrypted) and asks whether
 * to send anyway. newInstance stores the size text, the encryption flag and the callback in static
 * fields, which onCreateDialog and onClick read later. Every instance therefore shares them, and
 * the last call wins. Finish dismisses the dialog and then runs the callback, while cancel only
 * dismisses.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.renrira.smail.R;

public class AttachmentSizeWarningFragment extends DialogFragment implements View.OnClickListener{

	private Button finishButton, cancelButton;
	private TextView infoView;
	/**
	 * Static rather than in fragment arguments, so the framework does not save or restore these
	 * values when it recreates the fragment.
	 */
	private static String totalSize;
	private static ActionListener listener;
	private static boolean isEncrypted;
	public static AttachmentSizeWarningFragment newInstance(boolean encrypted,String totalSizedes,ActionListener action){
		totalSize = totalSizedes;
		listener = action;
		isEncrypted = encrypted;
		return new AttachmentSizeWarningFragment();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancle:
			dismiss();
			break;
		case R.id.finish:
			dismiss();
			// A null listener makes finish behave exactly like cancel.
			if(listener != null){
				listener.perform();
			}
			break;
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getActivity()).inflate(
                R.layout.attachment_size_warning, null);
        finishButton = (Button) layout.findViewById(R.id.finish);
        cancelButton = (Button) layout.findViewById(R.id.cancle);
        infoView = (TextView) layout.findViewById(R.id.register_info);
        
        if(isEncrypted){
        	infoView.setText("附件总大小为:"+totalSize+",加密后超过20MB,选择继续可能会发送失败,是否继续？");
        }else{
        	infoView.setText("附件总大小为:"+totalSize+",已超过20MB,选择继续可能会发送失败,是否继续？");
        }
        
        
        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
