package net.renrira.smail.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height always equals its width.
 */
public class ImageBroswerCubeImageView extends ImageView
{
	public ImageBroswerCubeImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ImageBroswerCubeImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageBroswerCubeImageView(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Both dimensions take the measured width, so each cell is as tall as it is wide, whatever the
		// bitmap's proportions.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth()); // Force square
	}
}
