package net.renrira.smail.fragment;

/**
 * Listener.
 */
public interface ConfirmationCallback {
    /**
     * Confirm action.
     */
    void onConfirm(ConfirmationDialogFragment dialog);

    /**
     * Cancel action.
     */
    void onCancel(ConfirmationDialogFragment dialog);

}
