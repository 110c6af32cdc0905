/*
 * Toggles the selection of one grid cell in the image browser. A selected cell goes back to its
 * thumbnail bitmap and leaves selectedImages. An unselected cell shows its preview drawable, joins
 * selectedImages and is passed to rememberPosition. In both cases the title is rebuilt from two
 * string resources around the selection count, and the options menu is invalidated only when the
 * count moves between zero and one.
 */
package net.renrira.smail.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

import net.renrira.smail.R;

class ThumbnailClickListener implements View.OnClickListener {
    final ImagePreloadTask task;
    final int position;

    ThumbnailClickListener(ImagePreloadTask imagepreloadtask, int i) {
        this.task = imagepreloadtask;
        this.position = i;
    }

    public void onClick(View view) {
        if (view.isSelected()) {
            // The soft reference may have been cleared by the collector, so the thumbnail is
            // rebuilt from the item's position before it is shown.
            if (((SoftReference) this.task.activity.bitmapCache.get(this.position)).get() == null) {
                this.task.activity.bitmapCache.set(this.position, new SoftReference(this.task.activity.getThumbnail(((ImageItem) this.task.imageItems.get(this.position)).getPosition())));
            }
            ((ImageView) view).setImageBitmap((Bitmap) ((SoftReference) this.task.activity.bitmapCache.get(this.position)).get());
            view.setSelected(false);
            this.task.activity.selectedImages.remove(this.task.imageItems.get(this.position));
            // Only removing the last selection rebuilds the menu; going from 1 to 0 invalidates
            // it, while going from 3 to 2 does not.
            if (this.task.activity.selectedImages.size() <= 0) {
                this.task.activity.invalidateOptionsMenu();
            }
        } else {
            // A cleared preview drawable is rebuilt before it is shown.
            if (((SoftReference) this.task.activity.drawableCache.get(this.position)).get() == null) {
                this.task.activity.drawableCache.set(this.position, new SoftReference(this.task.activity.createDirPreview(((ImageItem) this.task.imageItems.get(this.position)).getPosition())));
            }
            ((ImageView) view).setImageDrawable((Drawable) ((SoftReference) this.task.activity.drawableCache.get(this.position)).get());
            view.setSelected(true);
            this.task.activity.selectedImages.add(this.task.imageItems.get(this.position));
            // Only the first selection rebuilds the menu, when the count goes from 0 to 1.
            if (this.task.activity.selectedImages.size() == 1) {
                this.task.activity.invalidateOptionsMenu();
            }
            this.task.activity.rememberPosition(this.position);
        }
        // With 2 items selected, the title is the has_been_selected text, then "2", then the item
        // text.
        this.task.activity.setTitle(this.task.activity.getResources().getString(R.string.has_been_selected) + this.task.activity.selectedImages.size() + this.task.activity.getResources().getString(R.string.item));
    }
}
