/*
 * Callback reporting which choice a dialog fragment ended with, optionally with entered text.
 */
package net.renrira.smail.fragment;

import android.app.DialogFragment;

/**
 * 模仿系统监听事件
 */
public interface DialogResultListener {
    void onDialogResult(DialogFragment fragment, int which);

    void onDialogResult(DialogFragment fragment, int which, String content);
}
