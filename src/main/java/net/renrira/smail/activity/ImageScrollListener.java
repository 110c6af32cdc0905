package net.renrira.smail.activity;

import android.os.AsyncTask;
import android.widget.AbsListView;

import java.util.ArrayList;

/**
 * Loads the thumbnails of the visible rows once the grid stands still (not while it flings), and
 * puts the loading picture back on the rows out of sight.
 */
class ImageScrollListener implements AbsListView.OnScrollListener {
	final ImageBroswerActivityWithoutOOMWithCache activity;
	final ArrayList<ImageItem> images;
	private int loadedFirst = -1;
	private int loadedCount = -1;

	ImageScrollListener(ImageBroswerActivityWithoutOOMWithCache activity, ArrayList<ImageItem> images) {
		this.activity = activity;
		this.images = images;
	}

	private void loadVisibleRows() {
		if (activity.visibleRows <= 0
				|| (activity.firstVisibleRow == loadedFirst && activity.visibleRows == loadedCount)) {
			return;
		}
		loadedFirst = activity.firstVisibleRow;
		loadedCount = activity.visibleRows;
		ImagePreloadTask preload = new ImagePreloadTask(activity);
		activity.thumbnailTasks.add(preload);
		preload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadedFirst, loadedCount, images);
		ThumbnailPlaceholderTask placeholders = new ThumbnailPlaceholderTask(activity);
		activity.dirPreviewTasks.add(placeholders);
		placeholders.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadedFirst, loadedCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		activity.isBusy = scrollState == SCROLL_STATE_FLING;
		if (scrollState == SCROLL_STATE_IDLE) {
			loadVisibleRows();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		activity.firstVisibleRow = firstVisibleItem;
		activity.visibleRows = visibleItemCount;
		if (!activity.isBusy) {
			loadVisibleRows();
		}
	}
}
