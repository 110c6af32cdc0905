/*
 * Adds a hook that receives a ready view to list scroll listening.
 */
package net.renrira.smail.view;

import android.view.View;
import android.widget.AbsListView;

public interface ScrollCallback extends AbsListView.OnScrollListener {
    void onViewReady(View view);
}
