/*
 * Starts the list's load-more action when the view this listener is attached to is clicked.
 */
package net.renrira.smail.view;

import android.view.View;

class XListViewClickListener implements View.OnClickListener {
    final XListView listView;

    XListViewClickListener(XListView listView) {
        this.listView = listView;
    }

    @Override
    public void onClick(View v) {
        listView.startLoadMore();
    }
}
