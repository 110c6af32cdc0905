package net.renrira.smail.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.renrira.smail.R;

/**
 * The image grid of one folder, three images a row. Every row is made once, up front, and kept in
 * the activity's gridRows, where the preload and placeholder tasks find it by row number; the
 * last row has only as many image views as images are left.
 */
class ImageGridAdapter extends BaseAdapter {
	final ImageBroswerActivityWithoutOOMWithCache activity;
	final ArrayList<ImageItem> images;

	ImageGridAdapter(ImageBroswerActivityWithoutOOMWithCache activity, Context context, ArrayList<ImageItem> images) {
		this.activity = activity;
		this.images = images;
		int rows = (images.size() + 2) / 3;
		for (int i = 0; i < rows; i++) {
			int left = images.size() - i * 3;
			int layout = left >= 3 ? R.layout.image_broswer_image_row
					: left == 2 ? R.layout.image_broswer_image_row_with_two_imageview
					: R.layout.image_broswer_image_row_with_one_imageview;
			activity.gridRows.add((LinearLayout) View.inflate(context, layout, null));
		}
	}

	@Override
	public int getCount() {
		return activity.gridRows.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.gridRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return activity.gridRows.get(position);
	}
}
