/*
 * Gesture-pattern screen on a 3×3 grid that verifies, clears or sets the app-lock pattern, chosen
 * by the intent extras that launch writes. onCreate picks the starting stage: OldPass when a
 * pattern exists, otherwise NewPass. Each finished gesture reaches onPatternDetected, which checks
 * the old pattern through AppLock.setPassword. It then takes a new pattern of at least four cells
 * and asks for it a second time before starting SetPatternTask. Wrong old patterns count down an
 * attempt budget stored through Secmail; at zero, input is disabled and the user is sent toward
 * MailVerifyActivity. refreshUi and updatePreview redraw the hint, forget button and preview grid
 * from the current stage and mode.
 */
package net.renrira.smail.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.MailVerifyActivity;
import net.renrira.smail.crypto.AppLock;
import net.renrira.smail.fragment.CustomAlertCallback;
import net.renrira.smail.fragment.CustomAlertDialog;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.view.DisplayMode;
import net.renrira.smail.view.LockPatternView;
import net.renrira.smail.view.PatternCell;
import net.renrira.smail.view.PatternListener;
import net.renrira.smail.view.ToastHelper;

public class LockActivity extends Activity implements View.OnClickListener, CustomAlertCallback, PatternListener {

	public final static int GRID_SIZE = 3;
	public final static String DIALOG_TAG = "FetchingOkDialog";
	/**
	 * Used by launch for verify mode; K9Activity and K9ListActivity finish themselves when a
	 * result with this code is not RESULT_OK.
	 */
	public final static int VERIFY_REQUEST_CODE = 2222;

	private static final String LOG_TAG = "secmail.LockActivity";
	private static final String EXTRA_VERIFY_GESTURE = "verify_gusture";
	private static final String EXTRA_CLEAR_GESTURE = "clear_gusture";

	/**
	 * Current step: OldPass checks the existing pattern, NewPass takes a new one, TwicePass
	 * confirms it.
	 */
	private PassStep passStage;
	private boolean clearMode;
	private boolean verifyMode;
	/**
	 * Replaced in onCreate by the count stored through Secmail, so failures carry over between
	 * launches.
	 */
	private int remainingAttempts = 5;

	/**
	 * Old pattern, kept after a successful check in setup mode.
	 */
	String setupPattern = null;
	/**
	 * firstDraft and draftCells hold the first new pattern; the second entry must equal
	 * firstDraft, and the preview draws draftCells.
	 */
	String firstDraft;

	private TextView hintView;
	private View previewView;
	private View[][] previewCells = new View[GRID_SIZE][GRID_SIZE];
	private List<PatternCell> draftCells;
	private Button forgetButton;
	LockPatternView lockPatternView;
	Handler handler;

	private Animation createShakeAnimation(int shakesPerSecond) {
		// Moves 10 px right and back; CycleInterpolator repeats this shakesPerSecond times over
		// 500 ms, so 5 gives five fast shakes and 1 a single nudge.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
		translateAnimation.setInterpolator(new CycleInterpolator(shakesPerSecond));
		translateAnimation.setDuration(500);
		return translateAnimation;
	}

	public static void launch(Activity activity, LockMode lockmode) {
		Intent intent = new Intent(activity, LockActivity.class);
		// Verify mode uses startActivityForResult so the caller learns the outcome; clear and
		// setup modes start without a result. Any other mode sets no extra and so opens setup.
		if (lockmode == LockMode.VerifyPass) {
			intent.putExtra(EXTRA_VERIFY_GESTURE, true);
		}
		if (lockmode == LockMode.ClearPass) {
			intent.putExtra(EXTRA_CLEAR_GESTURE, true);
		}
		if (lockmode == LockMode.VerifyPass) {
			activity.startActivityForResult(intent, VERIFY_REQUEST_CODE);
		} else {
			activity.startActivity(intent);
		}
	}

	private void initViews() {
		previewView = findViewById(R.id.gesturepwd_setting_preview);
		previewCells[0][0] = findViewById(R.id.gesturepwd_setting_preview_0);
		previewCells[0][1] = findViewById(R.id.gesturepwd_setting_preview_1);
		previewCells[0][2] = findViewById(R.id.gesturepwd_setting_preview_2);
		previewCells[1][0] = findViewById(R.id.gesturepwd_setting_preview_3);
		previewCells[1][1] = findViewById(R.id.gesturepwd_setting_preview_4);
		previewCells[1][2] = findViewById(R.id.gesturepwd_setting_preview_5);
		previewCells[2][0] = findViewById(R.id.gesturepwd_setting_preview_6);
		previewCells[2][1] = findViewById(R.id.gesturepwd_setting_preview_7);
		previewCells[2][2] = findViewById(R.id.gesturepwd_setting_preview_8);
		hintView = (TextView)findViewById(R.id.textHint);
		lockPatternView = (LockPatternView)findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		TextView textView = (TextView)findViewById(R.id.textHeader);
		if (verifyMode) {
			textView.setText(R.string.lock_pattern_verify);
		} else if (clearMode) {
			textView.setText(R.string.lock_pattern_clear);
		} else {
			textView.setText(R.string.lock_pattern_setup);
		}
		forgetButton = (Button)findViewById(R.id.btn_forget_password);
		forgetButton.setOnClickListener(this);
	}

	private void refreshUi() {
		// message header
		if (verifyMode) {
			// Verify mode shows the forget button and a red hint; refreshUi leaves the hint text
			// itself alone in verify and clear modes.
			forgetButton.setVisibility(View.VISIBLE);
			hintView.setTextColor(getResources().getColor(R.color.red));
		} else if (clearMode) {
			forgetButton.setVisibility(View.INVISIBLE);
		} else {
			// message
			if (passStage == PassStep.OldPass) {
				hintView.setText("请输入旧密码");
			} else if (passStage == PassStep.NewPass) {
				hintView.setText("请输入新密码");
			} else if (passStage == PassStep.TwicePass) {
				hintView.setText("请再次输入新密码");
			}
			forgetButton.setVisibility(View.INVISIBLE);
		}
		// preview
		updatePreview();
	}

	private void updatePreview() {
		if (passStage == PassStep.OldPass ) {
			previewView.setVisibility(View.INVISIBLE);
		} else if (passStage == PassStep.NewPass) {
			previewView.setVisibility(View.INVISIBLE);
		} else if (passStage == PassStep.TwicePass) {
			previewView.setVisibility(View.VISIBLE);
			for (int i = 0; i < GRID_SIZE * GRID_SIZE; i++) {
				// Maps the flat index to row and column: i = 5 gives row 1, column 2.
				previewCells[i / GRID_SIZE][i % GRID_SIZE]
					.setBackgroundResource(R.drawable.gesture_create_grid_bg);
			}
			// Every cell is reset first so only the cells of the current draft stay highlighted.
			if (draftCells != null) {
				for (PatternCell cell : draftCells) {
					previewCells[cell.getRow()][cell.getColumn()]
						.setBackgroundResource(R.drawable.gesture_create_grid_selected);
				}
			}
		}
	}

	private void disablePatternInput() {
		lockPatternView.setEnabled(false);
	}

	@Override
	public void onPatternStart() {
	}

	@Override
	public void onPatternCellAdded(List<PatternCell> pattern) {
	}

	@Override
	public void onAlertClick(DialogFragment dialog, int which) {
		// Any button of the lockout dialog leads to mail verification.
		MailVerifyActivity.launch(this);
	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternDetected(List<PatternCell> pattern) {
		boolean shake = false;
		// All three stages compare or store the pattern in this string form.
		String gesture = LockPatternView.patternToString(pattern);
		if (passStage == PassStep.OldPass) {
			try {
				// A throw from AppLock.setPassword is what marks the gesture as wrong; the catch
				// below counts the failure.
				AppLock.setPassword(gesture);
				if (verifyMode) {
					Logger.info(LOG_TAG, "verify result ok");
					// Success restores the full budget of five attempts.
					Secmail.setGestureAttemptsLeft(5);
					setResult(RESULT_OK);
					finish();
					return;
				} else if (clearMode) {
					// Clearing runs as a background task; this screen closes without waiting for
					// it.
					NetworkHelper.execute(new ClearPatternTask(this, gesture));
					finish();
					return;
				} else {
					setupPattern = gesture;
					passStage = PassStep.NewPass;
				}
			} catch (Exception e) {
				e.printStackTrace();
				lockPatternView.setDisplayMode(DisplayMode.Wrong);
				ToastHelper.getInstance(this).showShortToast("密码输入错误");
				shake = true;
				// The lowered count is stored right away, so closing the screen does not reset it.
				// Example: from 5, the first failure leaves 4 and turns the hint red; the fifth
				// leaves 0.
				remainingAttempts--;
				Secmail.setGestureAttemptsLeft(remainingAttempts);
				if (remainingAttempts == 0) {
					hintView.setText("手势密码输入次数超过限制");
					CustomAlertDialog dialog = CustomAlertDialog.newInstance(3, null, "你已经连续5次输错手势，手势密码已经锁定，只能通过邮箱密码打开应用", "确认", false);
					dialog.show(getFragmentManager(), LockActivity.DIALOG_TAG);
					// At zero the grid is disabled and only the dialog's button remains, which
					// opens MailVerifyActivity.
					disablePatternInput();
				} else {
					if (remainingAttempts == 4) {
						hintView.setTextColor(getResources().getColor(R.color.red));
					}
					hintView.setText("密码错误，还可以再输入" + remainingAttempts + "次");
				}
			}
		} else if (passStage == PassStep.NewPass) {
			// Patterns with fewer than four cells are refused, and the stage stays NewPass.
			if (pattern.size() < 4) {
				ToastHelper.getInstance(this).showShortToast("请连接至少4个点");
				shake = true;
				lockPatternView.setDisplayMode(DisplayMode.Wrong);
			} else {
				firstDraft = gesture;
				draftCells = pattern;
				passStage = PassStep.TwicePass;
			}
		} else if (passStage == PassStep.TwicePass) {
			// A match hands off to SetPatternTask and returns early, skipping the refresh and
			// delay below; a mismatch returns to NewPass for a fresh first entry.
			if (gesture.equals(firstDraft)) {
				NetworkHelper.execute(new SetPatternTask(this));
				return;
			} else {
				ToastHelper.getInstance(this).showShortToast("输入不一致，请重新输入");
				lockPatternView.setDisplayMode(DisplayMode.Wrong);
				shake = true;
				passStage = PassStep.NewPass;
			}
		}
		// Reached after every outcome that does not finish the screen; error cases shake the hint
		// five times, others once.
		refreshUi();
		if (shake) {
			hintView.startAnimation(createShakeAnimation(5));
		} else {
			hintView.startAnimation(createShakeAnimation(1));
		}
		new Thread(new LockDelayRunnable(this)).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An OK result for request code 1111 is passed on as this screen's own OK result.
		if (resultCode == Activity.RESULT_OK && requestCode == 1111) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// The forget button is the only view with this listener.
		MailVerifyActivity.launch(this);
	}

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = this.getActionBar();
		// The lock screen hides the action bar.
		if (bar != null) bar.hide();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().setStatusBarColor( getResources().getColor( R.color.bg_lockview ) );
		}
		setContentView(R.layout.activity_lock_setup);

		clearMode = getIntent().getBooleanExtra(EXTRA_CLEAR_GESTURE, false);
		verifyMode = getIntent().getBooleanExtra(EXTRA_VERIFY_GESTURE, false);
		boolean isSetup = AppLock.isPasswordSet();
		// Clearing or verifying without a stored pattern is refused, and the screen closes at
		// once.
		if (!isSetup && clearMode) {
			Logger.e(LOG_TAG, "wrong logic");
			finish();
		} else if (!isSetup && verifyMode) {
			Logger.e(LOG_TAG, "wrong logic");
			finish();
		} else {
			if (isSetup) {
				passStage = PassStep.OldPass;
			} else {
				passStage = PassStep.NewPass;
			}
			handler = new LockHandler(this);
			initViews();
			refreshUi();
			// Loaded after refreshUi; a stored zero means the lockout from an earlier launch still
			// holds, so input stays disabled and mail verification opens directly.
			remainingAttempts = Secmail.getGestureAttemptsLeft();
			if (remainingAttempts == 0) {
				hintView.setTextColor(getResources().getColor(R.color.red));
				hintView.setText("手势密码输入次数超过限制");
				lockPatternView.setEnabled(false);
				MailVerifyActivity.launch(this);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (AppLock.isPasswordSet()) {
			// If AppLock already reports enabled when a verify screen starts, it returns OK
			// without asking for the pattern.
			if (AppLock.isEnabled()) {
				if (verifyMode) {
					Logger.info(LOG_TAG, "lockpassed, verify result ok");
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (AppLock.isPasswordSet()) {
			// Going to the background with a pattern set calls the lock check even from this
			// screen.
			AppLock.lockIfAppBackground();
		}
	}
}
