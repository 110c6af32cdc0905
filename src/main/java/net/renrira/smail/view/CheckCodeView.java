package net.renrira.smail.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

/**
 * Shows a check code, four letters or digits drawn with noise lines and dots, that the user has to
 * type in after repeated failed logins.
 */
public class CheckCodeView extends ImageView {
	private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final int LENGTH = 4;
	private static final int WIDTH = 160;
	private static final int HEIGHT = 60;

	private final Random random = new Random();
	private String validata;

	public CheckCodeView(Context context) {
		super(context);
	}

	public CheckCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The code on show, or null before the first one. */
	public String getValidata() {
		return validata;
	}

	/** Makes a new code and shows its image. */
	public void getValidataAndSetImage() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			code.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		validata = code.toString();

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(HEIGHT * 0.6f);
		paint.setFakeBoldText(true);
		for (int i = 0; i < LENGTH; i++) {
			paint.setColor(randomColor());
			canvas.drawText(validata.substring(i, i + 1), 12 + i * (WIDTH - 24) / LENGTH,
					HEIGHT * 0.7f + random.nextInt(HEIGHT / 6), paint);
		}
		paint.setStrokeWidth(2);
		for (int i = 0; i < 3; i++) {
			paint.setColor(randomColor());
			int[] line = RandomPoints.randomPoint((float) WIDTH, (float) HEIGHT);
			canvas.drawLine(line[1], line[0], line[3], line[2], paint);
		}
		for (int i = 0; i < 60; i++) {
			paint.setColor(randomColor());
			int[] point = RandomPoints.randomPoint(WIDTH, HEIGHT);
			canvas.drawPoint(point[1], point[0], paint);
		}
		setImageBitmap(bitmap);
	}

	private int randomColor() {
		return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
	}
}
