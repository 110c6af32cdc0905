/*
 * Lets the user pick photos from the MediaStore, grouped by folder, and returns their file paths.
 * onCreate reads every image row that has a data path and groups them in imagesByDir by parent
 * directory. It lays out folder previews two per row, then hands the cursor to ImageScanTask on
 * the thread pool. showImagesForDir replaces the folder list with one folder's grid, three cells
 * per row, and sizes the per-position lists that the adapter and scroll listener fill. Bitmaps are
 * held through SoftReferences and reloaded by getThumbnail when cleared. recentPositions keeps
 * recently used positions within a limit taken from the heap size.
 */
package net.renrira.smail.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.renrira.smail.R;

public class ImageBroswerActivityWithoutOOMWithCache extends K9Activity
{
	private int dataColumnIndex;
	private int idColumnIndex;
	/**
	 * Largest heap the runtime allows, in KiB.
	 */
	private long maxMemory;
	boolean isBusy = false;

	private LinearLayout dirContainer;
	/**
	 * Root of the folder-list layout, kept so returnToDirList can reattach it without inflating it
	 * again.
	 */
	private View contentView;

	private ImageGridAdapter imageAdapter;
	private ArrayList<ImageItem> allImages;
	/**
	 * Images of the folder on screen. Its indexes line up with imageViews, bitmapCache,
	 * drawableCache and loadedFlags.
	 */
	ArrayList<ImageItem> displayedImages;

	/**
	 * Per-position lists indexed by grid position; entries stay null until filled, and
	 * returnToDirList empties them.
	 */
	ArrayList<ImageView> imageViews;
	ArrayList<LinearLayout> gridRows;
	ArrayList<SoftReference<Bitmap>> bitmapCache;
	ArrayList<SoftReference<LayerDrawable>> drawableCache;
	ArrayList<Boolean> loadedFlags;

	ArrayList<ImageView> dirIcons;
	ArrayList<TextView> dirNames;
	HashMap<File, ArrayList<ImageItem>> imagesByDir;

	ArrayList<ImageItem> selectedImages;
	private ListView listView;
	/**
	 * Divides one eighth of the heap budget to give initialCacheSize.
	 */
	private static int cacheDivisor = 50;
	private int initialCacheSize;
	/**
	 * Longest recentPositions may grow before rememberPosition trims it.
	 */
	private int maxCachedEntries;
	/**
	 * Read by clearSelection, which turns these row numbers into cell indexes at three cells per
	 * row.
	 */
	int firstVisibleRow;
	int visibleRows;

	/**
	 * Recent grid positions, oldest at the head, tail most recent.
	 */
	Queue<Integer> recentPositions;
	ArrayList<ImagePreloadTask> thumbnailTasks;
	ArrayList<ThumbnailPlaceholderTask> dirPreviewTasks;
	/**
	 * True while the folder list is shown, false while a folder's grid is shown.
	 */
	boolean atRoot = true;

	/**
	 * Rounds to the nearest pixel: 10dp at density 1.75 gives 17.5 + 0.5 = 18.
	 */
	private int dpToPx(float dp)
	{
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	final android.graphics.Bitmap getThumbnail(int imageId)
	{
		// imageId is a MediaStore image _ID. The micro thumbnail is tried first; the method
		// returns null if both kinds fail.
		Bitmap result = MediaStore.Images.Thumbnails.getThumbnail(
				getContentResolver(),
				imageId,
				MediaStore.Images.Thumbnails.MICRO_KIND,
				null);

		if (result == null) {
			// fall back to a sampled-down mini thumbnail
			BitmapFactory.Options opts = new BitmapFactory.Options();
			int sampleSize = 2;
			// A sample size of 2 decodes the mini thumbnail at half its width and height.
			opts.inSampleSize = sampleSize;

			result = MediaStore.Images.Thumbnails.getThumbnail(
					getContentResolver(),
					imageId,
					MediaStore.Images.Thumbnails.MINI_KIND,
					opts);

			// scale down to 96x96
			if (result != null)
				result = Bitmap.createScaledBitmap(result, 96, 96, false);
		}

		return result;
	}

	/**
	 * Switches to one folder's grid. The per-position lists are appended to, so they must be empty
	 * on entry, as returnToDirList leaves them.
	 */
	final void showImagesForDir(File dir, ArrayList<ImageItem> imageList)
	{
		atRoot = false;
		displayedImages = imageList;
		setContentView(R.layout.image_broswer_activity_no_oom);
		listView = (ListView)findViewById(R.id.image_broswer_list_view);
		imageAdapter = new ImageGridAdapter(this, this, imageList);

		// pre-create nulls
		for (int i = 0; i < imageList.size(); i++) {
			imageViews.add(null);
			bitmapCache.add(null);
			loadedFlags.add(false);
			drawableCache.add(null);
		}

		// loadedFlags and drawableCache get two entries more than the image count: 10 images give
		// 10 imageViews and bitmapCache entries but 12 of these.
		loadedFlags.add(false);
		drawableCache.add(null);
		loadedFlags.add(false);
		drawableCache.add(null);
		listView.setAdapter(imageAdapter);
		listView.setOnScrollListener(new ImageScrollListener(this, imageList));
	}



	// thumbnail with the photo background drawn over it
	final LayerDrawable createDirPreview(int imageId)
	{
		Bitmap thumbBitmap = getThumbnail(imageId);
		Bitmap perspectiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.picture_background_photo, null);
		Drawable[] perspectiveAndThumbnail = new Drawable[2];
		perspectiveAndThumbnail[0] = new BitmapDrawable(getResources(), thumbBitmap);
		perspectiveAndThumbnail[1] = new BitmapDrawable(getResources(), perspectiveBitmap);
		// Layers draw in array order, so the background (index 1) lies over the thumbnail. Zero
		// insets make both fill the same bounds.
		LayerDrawable result = new LayerDrawable(perspectiveAndThumbnail);
		result.setLayerInset(0, 0, 0, 0, 0);
		result.setLayerInset(1, 0, 0, 0, 0);
		return result;
	}

	private void returnToDirList()
	{
		// At the folder list, back leaves through the default handling; from a grid, the lines
		// below restore the folder list.
		if (atRoot) super.onBackPressed();

		setContentView(contentView);
		atRoot = true;

		// cancel(true) may also interrupt tasks that are already running.
		for (ImagePreloadTask task : thumbnailTasks)
			if (!task.isCancelled()) task.cancel(true);

		for (ThumbnailPlaceholderTask task : dirPreviewTasks)
			if (!task.isCancelled()) task.cancel(true);

		// Looked up again from the reattached content view.
		dirContainer = (LinearLayout)findViewById(R.id.image_broswer_list);

		bitmapCache.clear();
		loadedFlags.clear();

		for (ImageView icon : imageViews)
			if (icon != null) icon.setSelected(false);

		imageViews.clear();
		gridRows.clear();
		drawableCache.clear();
		recentPositions.clear();
	}

	// add two directory preview icons with text per row
	private void addDirRows(int numDirs)
	{
		// Rounds up: 5 folders need 3 rows.
		int dirCount = numDirs % 2 == 0 ? numDirs / 2 : numDirs / 2 + 1;

		for (int i = 0; i < dirCount; i++) {
			LinearLayout dirRow = (LinearLayout)View.inflate(this, R.layout.image_broswer_dir_row, null);
			LinearLayout nameRow = (LinearLayout) View.inflate(this, R.layout.image_broswer_dir_name_row, null);
			dirContainer.addView(dirRow);
			ImageView dirIconLeft = (ImageView)dirRow.findViewById(R.id.image_broswer_dir_list_row_iv1);
			ImageView dirIconRight = (ImageView)dirRow.findViewById(R.id.image_broswer_dir_list_row_iv2);
			dirIcons.add(dirIconLeft);

			// Once the left icon brings the count to numDirs, the right slot is hidden. With 5
			// folders this happens on row 3. The right icon is still added so the icons stay in
			// pairs.
			if (dirIcons.size() >= numDirs) dirIconRight.setVisibility(View.INVISIBLE);
			dirIcons.add(dirIconRight);
			dirContainer.addView(nameRow);
			TextView leftDirName = (TextView)nameRow.findViewById(R.id.image_broswer_dir_list_row_name1);
			TextView rightDirName = (TextView)nameRow.findViewById(R.id.image_broswer_dir_list_row_name2);
			dirNames.add(leftDirName);
			dirNames.add(rightDirName);

			// Both names are added first. With 5 folders, row 3 makes 6 names, which is more than
			// 5, so the right name is hidden; this can only happen on the last row.
			if (dirNames.size() > numDirs)  {
				rightDirName.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	// clear selection on visible grid elements
	private void clearSelection()
	{
		// With firstVisibleRow 4 and visibleRows 3, cells 12 to 20 are restored and deselected.
		int endRow = firstVisibleRow + visibleRows;

		// visible grid cells
		for (int i = firstVisibleRow*  3; i < endRow*3; i++) {
			// The visible range can reach past the last image, so each index is checked against
			// the list sizes.
			if (i < bitmapCache.size() && bitmapCache.get(i) != null) {
				if (bitmapCache.get(i).get() == null) {
					// soft reference cleared, reload the thumbnail

					if (imageViews.get(i) != null && displayedImages.get(i) != null)
					imageViews.get(i).setImageBitmap(getThumbnail(displayedImages.get(i).getPosition()));

				} else if (imageViews.get(i) != null) imageViews.get(i).setImageBitmap(bitmapCache.get(i).get());
			}

			if (i < imageViews.size() && imageViews.get(i) != null) imageViews.get(i).setSelected(false);
		}

		// recently used positions
		for (int i : recentPositions) {
			// image not in cache, create again
			if (bitmapCache.size() > i && imageViews.size() > i && bitmapCache.get(i) != null && bitmapCache.get(i).get() == null)
				imageViews.get(i).setImageBitmap(getThumbnail(displayedImages.get(i).getPosition()));
			else if (bitmapCache.size() > i && imageViews.size() > i && imageViews.get(i) != null && bitmapCache.get(i) != null)
				imageViews.get(i).setImageBitmap(bitmapCache.get(i).get());

			if (imageViews.size() > i && imageViews.get(i) != null) imageViews.get(i).setSelected(false);
		}

		setTitle(getResources().getString(R.string.has_been_selected_zero_item));
		selectedImages.clear();
	}

	/**
	 * Each position appears at most once in the queue.
	 */
	final void rememberPosition(int position)
	{
		// move the position to the tail of the queue
		if (recentPositions.contains(position)) recentPositions.remove(position);

		recentPositions.add(position);

		// drop the oldest half when over the limit
		if (recentPositions.size() > maxCachedEntries) {
			// Drops the oldest half at once: with a limit of 40, reaching 41 entries polls 20,
			// leaving 21.
			for (int i = 0; i < maxCachedEntries / 2; i++) recentPositions.poll();
		}
	}

	private long getMemoryBudget()
	{
		Runtime runtime = Runtime.getRuntime();
		// Shifting right by 10 gives KiB: a 64 MiB heap gives 65536.
		long result = runtime.maxMemory() >> 10;

		return result;
	}
	
	protected void returnSelectedImages()
	{
		Intent resultIntent = new Intent();
		
		ArrayList<String> selectedImagePaths = new ArrayList<String>();
		
		for (ImageItem image : selectedImages) 
			selectedImagePaths.add("file://" + image.getFile().getAbsolutePath());

		resultIntent.putStringArrayListExtra("selectedImages", selectedImagePaths);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Back first clears a selection; only with nothing selected does it leave the grid.
	 */
	protected void handleBackAction()
	{
		if (selectedImages.size() == 0) {
			returnToDirList();
		} else {
			clearSelection();
		}
	}
	
    @Override
    public void onBackPressed()
    {
    	handleBackAction();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.image_broswer_activity);
         contentView = findViewById(R.id.image_broswer_content_view);
         imageAdapter = null;
    	 dirContainer = (LinearLayout)findViewById(R.id.image_broswer_list);
    	 allImages = new ArrayList<ImageItem>();
    	 displayedImages = new ArrayList<ImageItem>();
    	 imageViews = new ArrayList<ImageView>();
    	 gridRows = new ArrayList<LinearLayout>();
    	 bitmapCache = new ArrayList<SoftReference<Bitmap>>();
    	 drawableCache = new ArrayList<SoftReference<LayerDrawable>>();
    	 dirIcons = new ArrayList<ImageView>();
    	 dirNames = new ArrayList<TextView>();
    	 imagesByDir = new HashMap<File, ArrayList<ImageItem>>();
    	 selectedImages = new ArrayList<ImageItem>();
    	 loadedFlags = new ArrayList<Boolean>();
    	 maxMemory = getMemoryBudget();
    	 recentPositions = new ConcurrentLinkedQueue<Integer>();
    	 // With 65536 KiB: 65536 >> 3 = 8192, and 8192 / 50 = 163 entries.
    	 initialCacheSize = (int)((maxMemory >> 3) / cacheDivisor);
    	 maxCachedEntries = initialCacheSize;
    	 thumbnailTasks = new ArrayList<ImagePreloadTask>();
    	 dirPreviewTasks = new ArrayList<ThumbnailPlaceholderTask>();
    	 setTitle(getResources().getString(R.string.has_been_selected) +
        		 selectedImages.size() +
        		 getResources().getString(R.string.item));

         String[] projection = new String[] {MediaStore.Images.Media.DATA, 
        		 			  MediaStore.Images.Media._ID,
        		 			  MediaStore.Images.Media.TITLE,
        		 			  MediaStore.Images.Media.DISPLAY_NAME};

         // No selection and no sort order, so every image row comes back in the provider's default
         // order.
         Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
        		 			projection,
                     		null, 
                     		null, 
                     		null);

         if (cursor != null) {
        	 dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	 idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

             if (cursor.moveToFirst()) {
            	 // The loop stops before the last row, which is handled after it; rows with a null
            	 // DATA path are skipped. An empty cursor fails moveToFirst and adds nothing.
            	 while (!cursor.isLast()) {
            		 if (cursor.getString(dataColumnIndex) != null)
            			 allImages.add(new ImageItem(new File(cursor.getString(dataColumnIndex)), cursor.getInt(idColumnIndex)));

            		 cursor.moveToNext();
            	 }

            	 // last one
            	 if (cursor.getString(dataColumnIndex) != null)
            		 allImages.add(new ImageItem(new File(cursor.getString(dataColumnIndex)), cursor.getInt(idColumnIndex)));
             }
         }

         // Folders are keyed by parent File. HashMap order is not defined, so folders are not in
         // any fixed order.
         for (ImageItem image : allImages) {
        	 if (!imagesByDir.containsKey(image.getFile().getParentFile())) {
        		 ArrayList<ImageItem> files = new ArrayList<ImageItem>();
        		 files.add(image);
        		 imagesByDir.put(image.getFile().getParentFile(), files);
        	 } else {
        		 ArrayList<ImageItem> files = imagesByDir.get(image.getFile().getParentFile());
        		 files.add(image);
        		 imagesByDir.put(image.getFile().getParentFile(), files);
        	 }
         }
         // One preview slot for each folder found.
         addDirRows(imagesByDir.size());

        // The same cursor is handed on, on the last row once the loop has run. The shared thread
        // pool lets this task run alongside other AsyncTasks instead of queuing behind them.
        new ImageScanTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cursor);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean result = false;

		if (selectedImages.size() > 0) {
			getMenuInflater().inflate(R.menu.menu_add_attachments, menu);
			result = super.onCreateOptionsMenu(menu);
		}

		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
			case R.id.action_done:
				returnSelectedImages();
				return true;
			case R.id.action_cancel:
				clearSelection();
				invalidateOptionsMenu();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Only the default state is saved, so the selection and the open folder are rebuilt from
		// onCreate after the activity is recreated.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

}
