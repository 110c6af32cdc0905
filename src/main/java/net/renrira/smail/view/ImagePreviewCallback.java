package net.renrira.smail.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Main-thread hooks for the three states of a preview image.
 */
public interface ImagePreviewCallback {

    /**
     * Called when there is no preview icon to show
     */
    public void showDefaultIcon(ImageView previewImage);

    /**
     * Called when the preview icon has been loaded
     */
    public void showBitmap(ImageView previewImage, Bitmap previewIcon);

    /**
     * Called when the preview icon is being loaded
     */
    public void showLoadingIcon(ImageView previewImage);
}
