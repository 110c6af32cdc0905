/*
 * List-screen base with the same custom action bar, swipe-back and app-lock flow as K9Activity,
 * plus optional moving of the list selection with the volume keys. onCreate builds the bar and,
 * unlike K9Activity, attaches the touch tracker itself, so right swipes act as back in every
 * subclass. startActivityForResult marks a pending child screen with a timestamp. onStop then
 * skips the background lock, and onStart decides whether to open LockActivity for verification.
 * When Secmail enables volume-key navigation, onKeyDown moves the selection and onKeyUp swallows
 * the matching release.
 */
package net.renrira.smail.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.TouchTracker;
import net.renrira.smail.activity.misc.SwipeListener;
import net.renrira.smail.crypto.AppLock;
import net.renrira.smail.helper.DisplayUtils;

public class K9ListActivity extends ListActivity implements SwipeListener {

	/**
	 * True from a startActivityForResult call with a positive code until the next onStart.
	 */
	private boolean waitingForResult = false;
	private long lastLeaveTime;
	/**
	 * 300000 ms, the longest absence for a result before onStart calls AppLock.disable.
	 */
	private final long lockTimeout = 5 * 60 * 1000;

	///////////////////////////////////////////////actionbar
	private ActionBar actionBar;
	private View actionBarView;
	private View returnView; //left view
	private ImageView returnIcon; // left icon
	private TextView returnTitle; // left title
	private TextView actionTitle; //actionbar center title
	private LinearLayout menuLayout;
	private FrameLayout titleLayout;
	private TouchTracker touchTracker;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A lock screen closed without RESULT_OK also finishes this list screen.
		if (requestCode == LockActivity.VERIFY_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/***
	 * 传入一个的控制左侧可点击区域的监听器
	 */
	public void setReturnClickListener(View.OnClickListener listener) {
		// Depends on onCreate having found an action bar; otherwise returnView is null.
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
		touchTracker.setSwipeListener((SwipeListener)this);
	}
	
	@Override
	public void onSwipeRight(MotionEvent e1, MotionEvent e2) {
		// Back fires only when the bar is showing and the return area is visible; hiding that area
		// through setReturnVisibility disables swipe-back.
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
		// Every event passes through the tracker before normal dispatch.
		touchTracker.onTouchEvent( ev );
		return super.dispatchTouchEvent( ev );
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		touchTracker = TouchTracker.create( this );
		super.onCreate(savedInstanceState);
		actionBar = super.getActionBar();
		if (actionBar != null) {
			actionBar.setIcon(null);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBarView = View.inflate(this, R.layout.custom_actionbar_layout, null);
			actionBarView.setMinimumWidth(DisplayUtils.getDisplayWidth(this));
			actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(DisplayUtils.getDisplayWidth(this),
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.START));
			returnView = actionBarView.findViewById(R.id.return_view);
			returnIcon = (ImageView)actionBarView.findViewById(R.id.return_icon);
			returnTitle = (TextView)actionBarView.findViewById(R.id.return_title);
			actionTitle = (TextView)actionBarView.findViewById(R.id.action_title);
			menuLayout = (LinearLayout)actionBarView.findViewById(R.id.menu_layout);
			titleLayout = (FrameLayout)actionBarView.findViewById(R.id.title_layout);
			// Tapping the return area acts as back by default; setReturnClickListener can replace
			// this.
			returnView.setOnClickListener(new K9ListActivityBackListener(this));
		}
		// Attached here, so subclasses get swipe-back without calling attachTouchTracker.
		attachTouchTracker();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Secmail.useVolumeKeysForListNavigation()) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				ListView lv = getListView();
				int currentPosition = lv.getSelectedItemPosition();
				// In touch mode or with no selection, counting starts from the first visible row.
				// Example: rows 3 to 10 on screen and no selection, so volume up selects row 2 and
				// volume down selects row 4.
				if (currentPosition == AdapterView.INVALID_POSITION || lv.isInTouchMode()) {
					// The selection is not currently visible aka it's off the
					// screen, so start from the first item visible on screen
					currentPosition = lv.getFirstVisiblePosition();
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					// Volume up stops at row 0.
					if (currentPosition > 0) {
						int newPosition = currentPosition - 1;
						lv.setSelection(newPosition);
					}
				} else {
					if (currentPosition < lv.getCount()) {
						int newPosition = currentPosition + 1;
						lv.setSelection(newPosition);
					}
				}
				// Consumed even when the position did not move, so the volume never changes while
				// the preference is on.
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releases of the same keys are consumed too, so key-up matches the consumed key-down.
		if (Secmail.useVolumeKeysForListNavigation() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			//if the preference is set, consume  this keys events
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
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
			// Cleared first so repeated calls do not duplicate items.
			menuLayout.removeAllViews();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (!item.isVisible())
					continue;
				View view = View.inflate(this, R.layout.menu_item_layout, null);
				view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, actionBarHeight));
				// Icon items show only the icon, others their title.
				if (item.getIcon() == null) {
					((TextView)view.findViewById(R.id.menu_title)).setText(item.getTitle());
				} else {
					((ImageView)view.findViewById(R.id.menu_icon)).setImageDrawable(item.getIcon());
				}
				menuLayout.addView(view);
				view.setOnClickListener(new K9ListActivityMenuClickListener(K9ListActivity.this, item));
			}
		}
		// False keeps the system menu hidden; the items exist only in the custom bar.
		return false;
	}

	/**
	 * 锁屏处理
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// With a password set, a return for a result after more than five minutes calls
		// AppLock.disable. Then, if any account exists and AppLock is not enabled, the lock screen
		// opens in verify mode.
		if (AppLock.isPasswordSet()) {
			if (waitingForResult) {
				if (System.currentTimeMillis() - lastLeaveTime > lockTimeout) {
					AppLock.disable();
				}
			}
			if (AccountManager.getInstance(this).getAccounts().length > 0) {
				if (!AppLock.isEnabled()) {
					LockActivity.launch(this, LockMode.VerifyPass);
				}
			}
		}
		// Cleared on every start, so the exemption lasts for one child screen only.
		waitingForResult = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving for a result also stops this screen, so the background lock is skipped then.
		if (!waitingForResult) {
			if (AppLock.isPasswordSet()) {
				AppLock.lockIfAppBackground();
			}
		}
	}

	public void setCustomTitleView(View mView) {
		if (mView != null) {
			// Added views accumulate, and the text title stays hidden after the first call.
			titleLayout.addView(mView);
			actionTitle.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle(int title_id) {
		// Goes through the CharSequence overload so the custom title is updated too.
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
		// Only positive codes start the exemption; LockActivity.launch in verify mode passes
		// through here with its request code.
		if (requestCode > 0) {
			waitingForResult = true;
			lastLeaveTime = System.currentTimeMillis();
		}
	}
}
