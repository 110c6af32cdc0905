/*
 * ActionListener whose perform simply calls onDialogAction on the compose screen it was built
 * with.
 */
package net.renrira.smail.activity;

class ComposeDialogCallback implements net.renrira.smail.fragment.ActionListener{
    final MessageCompose compose;

    ComposeDialogCallback(MessageCompose messagecompose) {
        this.compose = messagecompose;
    }

    public void perform() {
        this.compose.onDialogAction();
    }
}
