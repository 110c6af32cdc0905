/*
 * ActionListener that forwards perform to the compose screen's onDialogAction, the same call
 * ComposeDialogCallback makes.
 */
package net.renrira.smail.activity;

class ComposeDismissCallback implements net.renrira.smail.fragment.ActionListener {

    final MessageCompose compose;

    ComposeDismissCallback(MessageCompose messagecompose) {
        compose = messagecompose;
    }

    public void perform() {
        compose.onDialogAction();
    }
}
