/*
 * Base activity that replaces the system action bar with an inflated custom layout and adds
 * swipe-back and app-lock handling. onCreate builds that bar and caches its child views, which the
 * setters and onPrepareOptionsMenu use later. onPrepareOptionsMenu redraws each visible menu item
 * inside the bar instead of the system menu. Every touch goes to a TouchTracker, and a right swipe
 * acts as back once a subclass calls attachTouchTracker. startActivityForResult, onStop and
 * onStart share waitingForResult and lastLeaveTime, so leaving for a child screen skips the
 * background lock in onStop. A return after more than five minutes calls AppLock.disable before
 * the verification check.
 */
package net.renrira.smail.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.TouchTracker;
import net.renrira.smail.activity.misc.SwipeListener;
import net.renrira.smail.crypto.AppLock;
import net.renrira.smail.helper.DisplayUtils;

public abstract class K9Activity extends Activity implements SwipeListener {
	/**
	 * Set by startActivityForResult for positive request codes and cleared at the end of each
	 * onStart; while true, onStop skips the background lock.
	 */
	private boolean waitingForResult = false;
	private long lastLeaveTime;
	/**
	 * Five minutes in milliseconds (5 * 60 * 1000 = 300000), compared in onStart against the time
	 * since lastLeaveTime.
	 */
	private final long lockTimeout = 5 * 60 * 1000;

	//////////////////////////////action bar
	protected Secmail app;
	private ActionBar actionBar;
	private View actionBarView;
	private View returnView; //left view
	private ImageView returnIcon; // left icon
	private TextView returnTitle; // left title
	private TextView actionTitle; //actionbar center title
	private LinearLayout menuLayout;
	private FrameLayout titleLayout;
	private TouchTracker touchTracker;

	///////////////////////////////actionbar  method
	/***
	 * 传入一个的控制左侧可点击区域的监听器
	 */
	public void setReturnClickListener(View.OnClickListener listener) {
		// returnView is only assigned in onCreate when an action bar exists, so this and the other
		// bar setters need one.
		returnView.setOnClickListener(listener);
	}

	/***
	 * 设置左侧点击的区域的标题
	 */
	public void setReturnTitle(@android.support.annotation.x CharSequence title) {
		returnTitle.setText(title);
	}

	/***
	 * 设置左侧点击区域是否可见， 一般用于判断左滑是否有效
	 */
	public void setReturnVisibility( int visibility ) {
		returnView.setVisibility( visibility );
	}

	public void attachTouchTracker() {
		// K9Activity never calls this itself; until a subclass does, the tracker has not been
		// given this activity as its swipe listener.
		touchTracker.setSwipeListener((SwipeListener)this);
	}

	@Override
	public void onSwipeRight(MotionEvent e1, MotionEvent e2) {
		// A right swipe only counts as back when the custom bar is shown and its return area is
		// visible, which is how setReturnVisibility turns swipe-back off.
		if( actionBar != null && actionBar.isShowing() ) {
			if( returnView != null && returnView.getVisibility() == View.VISIBLE ) {
				onBackPressed();
			}
		}
	}

	@Override
	public void onSwipeLeft(MotionEvent e1, MotionEvent e2) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The tracker sees every event first; the event is still dispatched normally and that
		// result is returned.
		touchTracker.onTouchEvent( ev );
		return super.dispatchTouchEvent( ev );
	}

	///////////////////////////////////////////////////////////////activity  common method
	protected void toggleKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected int getScreenWidth() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.widthPixels;
	}

	protected int getScreenHeight() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.heightPixels;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the lock screen launched with VERIFY_REQUEST_CODE ends without RESULT_OK, for example
		// through the back key, this activity closes too.
		if (requestCode == LockActivity.VERIFY_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ActionBar bar = this.getActionBar();
		if (bar != null) {
			// Keeps the custom bar as wide as the display after rotation, since onCreate fixed its
			// width in pixels.
			ViewGroup.LayoutParams param = bar.getCustomView().getLayoutParams();
			param.width = DisplayUtils.getDisplayWidth(this);
			bar.getCustomView().setLayoutParams(param);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		touchTracker = TouchTracker.create( this );
		super.onCreate(savedInstanceState);
		app = (Secmail)getApplicationContext();
		actionBar = super.getActionBar();
		if (actionBar != null) {
			// The icon is cleared and only the custom view is shown, so title and menu come
			// entirely from custom_actionbar_layout.
			actionBar.setIcon(null);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBarView = View.inflate(this, R.layout.custom_actionbar_layout, null);
			actionBarView.setMinimumWidth(DisplayUtils.getDisplayWidth(this));
			// Width is the display width at creation time; onConfigurationChanged updates it
			// later.
			actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(DisplayUtils.getDisplayWidth(this),
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.START));
			returnView = actionBarView.findViewById(R.id.return_view);
			returnIcon = (ImageView)actionBarView.findViewById(R.id.return_icon);
			returnTitle = (TextView)actionBarView.findViewById(R.id.return_title);
			actionTitle = (TextView)actionBarView.findViewById(R.id.action_title);
			menuLayout = (LinearLayout)actionBarView.findViewById(R.id.menu_layout);
			titleLayout = (FrameLayout)actionBarView.findViewById(R.id.title_layout);
			// Default action for the return area; setReturnClickListener replaces it.
			returnView.setOnClickListener(new K9ActivityBackListener(this));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The home button behaves like the back key.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ActionBar bar = this.getActionBar();
		if (bar != null) {
			int actionBarHeight = bar.getHeight();
			// Old item views are dropped so repeated calls, such as the one triggered from
			// onResume, do not duplicate buttons.
			menuLayout.removeAllViews();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (!item.isVisible())
					continue;
				View view = View.inflate(this, R.layout.menu_item_layout, null);
				// Before the bar is laid out getHeight() returns 0, so items fill the parent
				// height instead of getting a zero height.
				if (actionBarHeight == 0) {
					view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
				} else {
					view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, actionBarHeight));
				}
				// Items with an icon show only the icon; items without one show their title.
				if (item.getIcon() == null) {
					((TextView)view.findViewById(R.id.menu_title)).setText(item.getTitle());
				} else {
					((ImageView)view.findViewById(R.id.menu_icon)).setImageDrawable(item.getIcon());
				}
				menuLayout.addView(view);
				view.setOnClickListener(new K9ActivityMenuClickListener(K9Activity.this, item));
			}
		}
		// Returning false keeps the system from showing its own menu, so items appear only as the
		// views added above.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forces onPrepareOptionsMenu to run again so the custom bar reflects menu changes made
		// while paused.
		this.invalidateOptionsMenu();
	}

	/**
	 * 锁屏处理部分
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Only runs when a lock password exists. Example: a child screen opened for a result
		// 360000 ms ago is above the 300000 limit, so AppLock.disable is called before the check
		// below.
		if (AppLock.isPasswordSet()) {
			if (waitingForResult) {
				if (System.currentTimeMillis() - lastLeaveTime > lockTimeout) {
					AppLock.disable();
				}
			}
			// Verification is only requested when at least one account exists and AppLock does not
			// report itself enabled.
			if (AccountManager.getInstance(this).getAccounts().length > 0) {
				if (!AppLock.isEnabled()) {
					LockActivity.launch(this, LockMode.VerifyPass);
				}
			}
		}
		// Reset on each start so the exemption covers one trip to a child screen only.
		waitingForResult = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// No background lock while a result is awaited, since leaving for a child screen also
		// stops this activity.
		if (!waitingForResult) {
			if (AppLock.isPasswordSet()) {
				AppLock.lockIfAppBackground();
			}
		}
	}

	///////////////////////////////////////////////////////actionbar control method
	public void setCustomTitleView(View mView) {
		if (mView != null) {
			// Views are only added, never removed, so each call stacks another view in the title
			// area, and the text title stays hidden.
			titleLayout.addView(mView);
			actionTitle.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle(int title_id) {
		// Routed through the CharSequence overload so the custom bar's title changes too.
		this.setTitle(this.getString(title_id));
	}

	@Override
	public void setTitle(@android.support.annotation.x CharSequence mTitle) {
		actionTitle.setText(mTitle);
		super.setTitle(mTitle);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		// Non-positive request codes do not set the exemption. LockActivity.launch uses this path
		// with a positive code, so opening the lock screen itself does not trigger the background
		// lock.
		if (requestCode > 0) {
			waitingForResult = true;
			lastLeaveTime = System.currentTimeMillis();
		}
	}
}
