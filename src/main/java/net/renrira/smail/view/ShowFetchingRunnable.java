/*
 * Switches an attachment view into its downloading layout on the handler thread. The progress
 * layout is shown and the name layout is hidden, but still takes up its space. A fetching toast
 * appears only when the load needs a download and toasts are enabled.
 */
package net.renrira.smail.view;

import android.view.View;
import android.widget.Toast;

import net.renrira.smail.R;

class ShowFetchingRunnable implements Runnable {
    final AttachmentLoadListener listener;
    final boolean showFetching;

    ShowFetchingRunnable(AttachmentLoadListener listener, boolean showFetching) {
        this.listener = listener;
        this.showFetching = showFetching;
    }

    @Override
    public void run() {
        this.listener.attachmentView.findViewById(R.id.downloadProgressBarlayout).setVisibility(View.VISIBLE);
        this.listener.attachmentView.findViewById(R.id.attachmentNameViewlayout).setVisibility(View.INVISIBLE);
        if (showFetching && this.listener.toastEnabled) {
            this.listener.attachmentView.toaster.showToastRes(R.string.message_view_fetching_attachment_toast, Toast.LENGTH_SHORT);
        }
    }
}
