package net.renrira.smail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list that loads more rows on request: a click on its footer (XListViewClickListener) calls
 * startLoadMore, which runs the load-more listener. HeaderLayoutListener keeps the height of the
 * header's content once it has been laid out.
 */
public class XListView extends ListView {
    View headerViewContent;
    int headerViewHeight;
    Runnable loadMoreListener;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void startLoadMore() {
        if (loadMoreListener != null) {
            loadMoreListener.run();
        }
    }
}
