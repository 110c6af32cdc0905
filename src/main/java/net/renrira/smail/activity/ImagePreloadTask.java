/*
 * Fills the three-column thumbnail grid of ImageBroswerActivityWithoutOOMWithCache for a range of
 * rows. doInBackground takes a start row, a row count and the image item list. For each cell it
 * stores the ImageView and soft-referenced thumbnail bitmap and preview drawable at index
 * row*3+column, then publishes that index. onProgressUpdate then binds the cell on the UI thread,
 * showing the preview for a selected item and the bitmap otherwise, and attaches a
 * ThumbnailClickListener. The activity lists are shared with ThumbnailClickListener and
 * ThumbnailPlaceholderTask, and loadedFlags keeps a cell from being bound twice until it is reset.
 */
package net.renrira.smail.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ImagePreloadTask extends AsyncTask<Object, Object, Object> {
    final ImageBroswerActivityWithoutOOMWithCache activity;
    /**
     * Assigned in doInBackground before the first publishProgress, then read by onProgressUpdate
     * and by every ThumbnailClickListener this task creates.
     */
    ArrayList<ImageItem> imageItems;

    public ImagePreloadTask(ImageBroswerActivityWithoutOOMWithCache _activity) {
        this.activity = _activity;
    }

    protected Object doInBackground(Object... params) {
        // Arguments are start row, row count and item list; for example start 2 with count 3
        // covers rows 2 to 4, which are cells 6 to 14.
        int index = ((Integer) params[0]).intValue();
        int size = ((Integer) params[1]).intValue();
        this.imageItems = (ArrayList) params[2];
        try {
            // The isCancelled check lets a cancelled task stop between rows. A row past gridRows
            // or an index past any list throws IndexOutOfBoundsException, which silently ends the
            // whole loop.
            for (int j = index; j < index + size && !isCancelled(); j++) {
                LinearLayout layout = (LinearLayout) this.activity.gridRows.get(j);
                ImageView image1 = (ImageView) layout.getChildAt(0);
                ImageView image2 = (ImageView) layout.getChildAt(1);
                ImageView image3 = (ImageView) layout.getChildAt(2);
                // The first cell of a row is filled without a size check; an item index past the
                // list throws and ends the loop as above.
                this.activity.imageViews.set(j * 3, image1);
                this.activity.bitmapCache.set(j * 3, new SoftReference(this.activity.getThumbnail(((ImageItem) this.imageItems.get(j * 3)).getPosition())));
                this.activity.drawableCache.set(j * 3, new SoftReference(this.activity.createDirPreview(((ImageItem) this.imageItems.get(j * 3)).getPosition())));
                publishProgress(new Object[]{Integer.valueOf(j * 3)});
                // The second and third cells are filled only when the item list reaches them,
                // which covers a short last row; with 7 items, row 2 fills only cell 6.
                if (j * 3 + 1 < this.imageItems.size()) {
                    this.activity.imageViews.set((j * 3) + 1, image2);
                    this.activity.bitmapCache.set((j * 3) + 1, new SoftReference(this.activity.getThumbnail(((ImageItem) this.imageItems.get((j * 3) + 1)).getPosition())));
                    this.activity.drawableCache.set((j * 3) + 1, new SoftReference(this.activity.createDirPreview(((ImageItem) this.imageItems.get((j * 3) + 1)).getPosition())));
                    publishProgress(new Object[]{Integer.valueOf((j * 3) + 1)});
                    // Each filled index is also passed to rememberPosition, and the first cell's
                    // index is passed last, after the other two.
                    this.activity.rememberPosition((j * 3) + 1);
                    if (j * 3 + 2 < this.imageItems.size()) {
                        this.activity.imageViews.set((j * 3) + 2, image3);
                        this.activity.bitmapCache.set((j * 3) + 2, new SoftReference(this.activity.getThumbnail(((ImageItem) this.imageItems.get((j * 3) + 2)).getPosition())));
                        this.activity.drawableCache.set((j * 3) + 2, new SoftReference(this.activity.createDirPreview(((ImageItem) this.imageItems.get((j * 3) + 2)).getPosition())));
                        publishProgress(new Object[]{Integer.valueOf((j * 3) + 2)});
                        this.activity.rememberPosition((j * 3) + 2);
                    }
                }
                this.activity.rememberPosition(j * 3);
            }
        } catch (IndexOutOfBoundsException e) {
        }
        return null;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    @SuppressLint({"NewApi"})
    protected void onCancelled(Object result) {
        super.onCancelled(result);
    }

    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Runs on the UI thread once per published cell index.
     */
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (!isCancelled()) {
            try {
                int position = ((Integer) values[0]).intValue();
                ImageView item = (ImageView) this.activity.imageViews.get(position);
                // With more than one progress value, the cell is only made invisible and nothing
                // is bound.
                if (values.length > 1) {
                    item.setVisibility(View.INVISIBLE);
                    return;
                }
                item.setVisibility(View.VISIBLE);
                // A cell whose loadedFlags entry is already true is left as it is; a cell is bound
                // only after its flag is false.
                if (!((Boolean) this.activity.loadedFlags.get(position)).booleanValue()) {
                    // Selected items show the preview drawable and the selected state, and the
                    // drawable is rebuilt first if the collector cleared its soft reference.
                    if (this.activity.selectedImages.contains(this.imageItems.get(position))) {
                        if (((SoftReference) this.activity.drawableCache.get(position)).get() == null) {
                            this.activity.drawableCache.set(position, new SoftReference(this.activity.createDirPreview(((ImageItem) this.imageItems.get(position)).getPosition())));
                        }
                        item.setImageDrawable((Drawable) ((SoftReference) this.activity.drawableCache.get(position)).get());
                        item.setSelected(true);
                    } else if (((SoftReference) this.activity.bitmapCache.get(position)).get() == null) {
                        this.activity.bitmapCache.set(position, new SoftReference(this.activity.getThumbnail(((ImageItem) this.imageItems.get(position)).getPosition())));
                        item.setImageBitmap((Bitmap) ((SoftReference) this.activity.bitmapCache.get(position)).get());
                    } else {
                        item.setImageBitmap((Bitmap) ((SoftReference) this.activity.bitmapCache.get(position)).get());
                    }
                    // The listener holds this task so it reaches the same imageItems and the
                    // activity caches.
                    item.setOnClickListener(new ThumbnailClickListener(this, position));
                    this.activity.loadedFlags.set(position, Boolean.valueOf(true));
                }
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }
}
