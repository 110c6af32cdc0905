/*
 * Callback pair for the nickname dialog: one receives the input field, confirm button and dialog;
 * the other reports dismissal.
 */
package net.renrira.smail.fragment;

import android.widget.EditText;
import android.widget.TextView;

/**
 * 输入昵称弹框回调函数
 * 
 */
public interface NicknameDialogListener {

	public void onNicknameInput(EditText nicknameEditText, TextView confirmButtonView, NicknameFragmentDialog dialog);

	public void onNicknameDismissed(NicknameFragmentDialog dialog);

	
}
