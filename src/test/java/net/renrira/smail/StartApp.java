package net.renrira.smail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, `mvn test -Dtest=StartApp` (left out of the plain test run). It
 * does the host's part only: puts a mail server with one account on loopback, starts the
 * manifest's launcher activity, then the screen that one starts, and for each screen prints the
 * text shown and writes a PNG of its window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	private static final String ADDRESS = "user@localhost";
	private static final String PASSWORD = "password";

	@Test
	public void start() throws Exception {
		GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		greenMail.start();
		try {
			greenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
			System.out.println("Mail server on " + greenMail.getImap().getServerSetup().getBindAddress()
					+ ": IMAP port " + greenMail.getImap().getPort() + ", POP3 port " + greenMail.getPop3().getPort()
					+ ", SMTP port " + greenMail.getSmtp().getPort());
			System.out.println("Account: " + ADDRESS + ", password: " + PASSWORD);

			Context context = RuntimeEnvironment.getApplication();
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity launcher = show(intent, "start.png");
			Intent next = shadowOf(launcher).getNextStartedActivity();
			if (next != null) {
				show(next, "start-next.png");
			}
		} finally {
			greenMail.stop();
		}
	}

	private static Activity show(Intent intent, String pngName) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		View window = activity.getWindow().getDecorView();
		System.out.println("== " + screen.getSimpleName());
		printTexts(window);
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target", pngName);
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(window: " + png.getPath() + ")");
		return activity;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
