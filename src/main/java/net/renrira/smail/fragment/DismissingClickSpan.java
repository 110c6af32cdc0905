/*
 * A link-coloured text span that closes the login server dialog and reports an error to the
 * hosting activity.
 */
package net.renrira.smail.fragment;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class DismissingClickSpan extends ClickableSpan {
    final IbcLoginServerDialogFragment fragment;

    DismissingClickSpan(IbcLoginServerDialogFragment fragment0) {
        this.fragment = fragment0;
    }

    @Override
    public void onClick(View widget) {
        // Does nothing when the fragment has no activity. Otherwise the dialog is dismissed before
        // onError receives the fragment's userId field as its message.
        IbcLoginCallback callback = (IbcLoginCallback)fragment.getActivity();
        if(callback != null){
            fragment.dismiss();
            callback.onError(fragment.userId);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Uses the theme's link colour but drops the underline.
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
