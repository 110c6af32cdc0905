/*
 * A Handler tied to a SingleMessageView that turns download and decrypt outcomes into toasts. Each
 * public method returns if the view has no context. Otherwise it picks a message, mostly from the
 * context's string resources, and posts a ShowToastRunnable. That runnable cancels the toast kept
 * in the toast field before showing the new one. Built with the no-argument Handler constructor,
 * it runs posted work on the looper of the thread that created it.
 */
package net.renrira.smail.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import net.renrira.smail.R;
import net.renrira.smail.helper.NetworkHelper;

@SuppressLint("HandlerLeak")
class MessageToastHandler extends Handler {
	/**
	 * The toast shown last, kept so ShowToastRunnable can cancel it before showing the next.
	 */
	Toast toast;

	final SingleMessageView messageView;

	MessageToastHandler(SingleMessageView messageView) {
		this.messageView = messageView;
	}

	private void showToast(String message, int toastLength) {
		post(new ShowToastRunnable(this, message));
	}

	public void showFetchingToast() {
		Context context = messageView.getContext();
		if (context != null) {
			showToast(context.getString(R.string.message_view_fetching_attachment_toast),
					Toast.LENGTH_SHORT);
		}
	}

	public void showDecryptError(Throwable t) {
		Context context = messageView.getContext();
		if (context != null) {
			// An error message of exactly "DownLoadStoped" marks a stopped download and gets its
			// own toast. Any other message, or a missing one, gets the decrypt-failed toast.
			if (t != null && !TextUtils.isEmpty(t.getMessage()) && t.getMessage().equals("DownLoadStoped")) {
				showToast(context.getResources().getString(R.string.file_download_stoped),
						Toast.LENGTH_SHORT);
			} else {
				showToast(context.getResources().getString(R.string.email_decrypt_failed),
					Toast.LENGTH_SHORT);
			}
		}
	}
	public void showDownloadError(Throwable t) {
		Context context = messageView.getContext();
		if (context != null) {
			// A stopped download gets its own toast. Otherwise the toast depends on the network:
			// if it is reachable, a fixed message says the mail is still downloading and to check
			// later; if not, a network-error toast is shown.
			if (t != null && !TextUtils.isEmpty(t.getMessage()) && t.getMessage().equals("DownLoadStoped")) {
				showToast(context.getResources().getString(R.string.file_download_stoped),
						Toast.LENGTH_SHORT);
			} else if (NetworkHelper.isNetworkAvailable(messageView.getActivity())) {
				showToast("邮件正在下载！请稍后查看", Toast.LENGTH_SHORT);
			} else {
				showToast(context.getResources().getString(R.string.network_error_and_mail_download_failed),
					Toast.LENGTH_SHORT);
			}
		}
	}

	public void showErrorToast(Throwable error) {
		Context context = messageView.getContext();
		if (context != null) {
			// error must not be null, since its message is shown as is.
			showToast(error.getMessage(), Toast.LENGTH_SHORT);
		}
	}

	public void showInvalidIdToast(Throwable t) {
		Context context = messageView.getContext();
		if (context != null) {
			showToast(context.getString(R.string.status_invalid_id_error),
					Toast.LENGTH_LONG);
		}
	}
}
