/*
 * Just before a draw, gives the email hint label the measured width of the password hint so the
 * two line up. The aligned flag makes this happen once and later passes do nothing. Returning true
 * lets each draw go ahead.
 */
package net.renrira.smail.fragment;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import net.renrira.smail.R;

class ViewWidthAligner implements ViewTreeObserver.OnPreDrawListener {
    final IbcLoginServerDialogFragment fragment;
    boolean aligned;
    final View view;

    ViewWidthAligner(IbcLoginServerDialogFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        if (!aligned) {
            ((TextView) view.findViewById(R.id.email_hint_tv)).setWidth(view.findViewById(R.id.password_hint_tv).getWidth());
            aligned = true;
        }
        return true;
    }
}
