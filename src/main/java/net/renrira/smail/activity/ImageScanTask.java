package net.renrira.smail.activity;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

/**
 * Fills the folder rows in the background: for each folder, the thumbnail of its first image,
 * its name with the image count, and a tap that opens its grid. The MediaStore cursor is closed
 * at the end.
 */
class ImageScanTask extends AsyncTask<Cursor, Object, Void> {
	final ImageBroswerActivityWithoutOOMWithCache activity;

	ImageScanTask(ImageBroswerActivityWithoutOOMWithCache activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Cursor... cursors) {
		ArrayList<File> dirs = new ArrayList<File>(activity.imagesByDir.keySet());
		for (int i = 0; i < dirs.size() && !isCancelled(); i++) {
			ArrayList<ImageItem> images = activity.imagesByDir.get(dirs.get(i));
			Bitmap preview = activity.getThumbnail(images.get(0).getPosition());
			publishProgress(i, dirs.get(i), images, preview);
		}
		if (cursors.length > 0 && cursors[0] != null) {
			cursors[0].close();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onProgressUpdate(Object... values) {
		int index = (Integer) values[0];
		final File dir = (File) values[1];
		final ArrayList<ImageItem> images = (ArrayList<ImageItem>) values[2];
		if (index >= activity.dirIcons.size() || index >= activity.dirNames.size()) {
			return;
		}
		if (values[3] != null) {
			activity.dirIcons.get(index).setImageBitmap((Bitmap) values[3]);
		}
		activity.dirNames.get(index).setText(dir.getName() + "(" + images.size() + ")");
		activity.dirIcons.get(index).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showImagesForDir(dir, images);
			}
		});
	}
}
