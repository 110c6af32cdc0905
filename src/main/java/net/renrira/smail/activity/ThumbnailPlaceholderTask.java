/*
 * doInBackground only forwards its two Integer arguments, a start row and a row count, to
 * onProgressUpdate, so all the resetting happens on the UI thread. There it walks the rows before
 * the start, then the rows from start plus count to the end of gridRows. For each cell it sets the
 * loading drawable and sets loadedFlags to false, so ImagePreloadTask will bind that cell again
 * the next time its row is preloaded.
 */
package net.renrira.smail.activity;

import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.renrira.smail.R;

/**
 * Puts the loading placeholder on every row outside the visible window. Positions in
 * recentPositions are left alone.
 */
public class ThumbnailPlaceholderTask extends AsyncTask<Object, Object, Object> {
    final ImageBroswerActivityWithoutOOMWithCache activity;

    public ThumbnailPlaceholderTask(ImageBroswerActivityWithoutOOMWithCache _activity) {
        this.activity = _activity;
    }

    protected Object doInBackground(Object... params) {
        if (!isCancelled()) {
            // The two Integer arguments pass straight through, and a task cancelled before this
            // point publishes nothing.
            publishProgress(new Object[]{(Integer) params[0], (Integer) params[1]});
        }
        return null;
    }

    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (!isCancelled()) {
            // An index past gridRows or loadedFlags throws IndexOutOfBoundsException, which
            // quietly ends the pass and leaves any later rows unchanged.
            try {
                int preInitMin = ((Integer) values[0]).intValue();
                int size = ((Integer) values[1]).intValue();
                int i = 0;
                // Rows 0 to preInitMin-1 lie before the window; for example preInitMin 4 resets
                // rows 0 to 3, which are cells 0 to 11.
                while (i < preInitMin) {
                    LinearLayout layout = (LinearLayout) this.activity.gridRows.get(i);
                    ImageView image1 = (ImageView) layout.getChildAt(0);
                    ImageView image2 = (ImageView) layout.getChildAt(1);
                    ImageView image3 = (ImageView) layout.getChildAt(2);
                    // A cell whose index is in recentPositions keeps both its image and its loaded
                    // flag.
                    if (!this.activity.recentPositions.contains(Integer.valueOf(i * 3))) {
                        image1.setImageResource(R.drawable.picture_background_photo_loading);
                        this.activity.loadedFlags.set(i * 3, Boolean.valueOf(false));
                    }
                    if (!this.activity.recentPositions.contains(Integer.valueOf((i * 3) + 1))) {
                        image2.setImageResource(R.drawable.picture_background_photo_loading);
                        this.activity.loadedFlags.set((i * 3) + 1, Boolean.valueOf(false));
                    }
                    if (!this.activity.recentPositions.contains(Integer.valueOf((i * 3) + 2))) {
                        image3.setImageResource(R.drawable.picture_background_photo_loading);
                        this.activity.loadedFlags.set((i * 3) + 2, Boolean.valueOf(false));
                    }
                    i++;
                }
                // preInitMin is reused as the row counter and starts at preInitMin plus size; for
                // example 4 and 5 skip rows 4 to 8 and reset rows 9 to the last row in gridRows.
                for (preInitMin += size; preInitMin < this.activity.gridRows.size(); preInitMin++) {
                    LinearLayout layout = (LinearLayout) this.activity.gridRows.get(preInitMin);
                    ImageView image1 = (ImageView) layout.getChildAt(0);
                    ImageView image2 = (ImageView) layout.getChildAt(1);
                    ImageView image3 = (ImageView) layout.getChildAt(2);
                    if (!this.activity.recentPositions.contains(Integer.valueOf(preInitMin * 3))) {
                        image1.setImageResource(R.drawable.picture_background_photo_loading);
                        this.activity.loadedFlags.set(preInitMin * 3, Boolean.valueOf(false));
                    }
                    if (!this.activity.recentPositions.contains(Integer.valueOf((preInitMin * 3) + 1))) {
                        // getChildAt returns null for a row with fewer children, so the second and
                        // third views are null-checked, and their flags are still cleared.
                        if (image2 != null) {
                            image2.setImageResource(R.drawable.picture_background_photo_loading);
                        }
                        this.activity.loadedFlags.set((preInitMin * 3) + 1, Boolean.valueOf(false));
                    }
                    if (!this.activity.recentPositions.contains(Integer.valueOf((preInitMin * 3) + 2))) {
                        if (image3 != null) {
                            image3.setImageResource(R.drawable.picture_background_photo_loading);
                        }
                        this.activity.loadedFlags.set((preInitMin * 3) + 2, Boolean.valueOf(false));
                    }
                }
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }
}
