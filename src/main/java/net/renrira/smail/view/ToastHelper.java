/*
 * Shows toasts built from R.layout.toast, whose textViewInfo TextView holds the message. Every
 * show method follows the same steps. It inflates the layout, cancels the toast it showed last,
 * and builds a new Toast with the chosen duration and that view. It then sets the text, shows the
 * toast and returns it so callers can cancel it. Because each show cancels the previous one, at
 * most one toast from this helper is on screen at a time.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;

/**
 * 显示加双语功能Toast
 *
 */
public class ToastHelper extends Toast {

	/**
	 * There is one shared instance. It is built with the first application context, but every
	 * toast uses the application context from the latest getInstance call.
	 */
	private static ToastHelper instance;
	/**
	 * Static, so shared by all callers. It is used to inflate layouts, build toasts and read
	 * strings.
	 */
	private static Context context;
	/**
	 * The last toast shown, cancelled before any new one so toasts do not queue up behind each
	 * other.
	 */
	private Toast currentToast;

	private ToastHelper(Context context) {
		super(context);
	}

	public static ToastHelper getInstance(Context context) {
		// Keeping the application context means no Activity is held in the static fields. context
		// must not be null.
		ToastHelper.context = context.getApplicationContext();
		if (instance == null) {
			instance = new ToastHelper(ToastHelper.context);
		}
		return instance;
	}


	/**
	 * stringId is looked up in the current context's resources. An unknown id throws
	 * Resources.NotFoundException.
	 */
	public Toast showShortToastResId(int stringId) {
		LinearLayout toastLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.toast, null);
		TextView toastTextInfo = (TextView) toastLayout.findViewById(R.id.textViewInfo);
		
		if(currentToast != null) {
			currentToast.cancel();
		}
		
		currentToast = new Toast(context);
		currentToast.setDuration(Toast.LENGTH_SHORT);
		currentToast.setView(toastLayout);
		toastTextInfo.setText(context.getResources().getString(stringId));

		currentToast.show();
		
		return currentToast;
	}
	
	public Toast showShortToast(String message) {
		LinearLayout toastLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.toast, null);
		TextView toastTextInfo = (TextView) toastLayout.findViewById(R.id.textViewInfo);
		
		if(currentToast != null) {
			currentToast.cancel();
		}
		
		currentToast = new Toast(context);
		currentToast.setDuration(Toast.LENGTH_SHORT);
		currentToast.setView(toastLayout);
		toastTextInfo.setText(message);
		currentToast.show();
		
		return currentToast;
	}

	/**
	 * Like showShortToastResId but long, and the string is passed through Secmail.translate before
	 * it is shown.
	 */
	public Toast showLongLocalizedToastResId(int stringId) {
		LinearLayout toastLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.toast, null);
		TextView toastTextInfo = (TextView) toastLayout.findViewById(R.id.textViewInfo);

		if(currentToast != null) {
			currentToast.cancel();
		}
		
		currentToast = new Toast(context);
		currentToast.setDuration(Toast.LENGTH_LONG);
		currentToast.setView(toastLayout);

		toastTextInfo.setText(Secmail.translate(context.getResources().getString(stringId)));
		currentToast.show();
		
		return currentToast;
	}
	
	public Toast showLongToast(String message) {
		LinearLayout toastLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.toast, null);
		TextView toastTextInfo = (TextView) toastLayout.findViewById(R.id.textViewInfo);
		
		if(currentToast != null) {
			currentToast.cancel();
		}
		
		currentToast = new Toast(context);
		currentToast.setDuration(Toast.LENGTH_LONG);
		currentToast.setView(toastLayout);
		toastTextInfo.setText(message);
		currentToast.show();
		
		return currentToast;
	}
}
