/*
 * Starts a contact reload when the user pulls the list down. The server source first needs a
 * network connection, and the local source syncs device contacts. Any other mode just ends the
 * animation. The view's loading flag blocks overlapping reloads until setCursor delivers the
 * result.
 */
package net.renrira.smail.view;

import android.os.Handler;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.ContactListCombinedActivity;
import net.renrira.smail.swipemenulistview.SwipeMenuListView;
import net.renrira.smail.view.pulltorefresh.OnPullRefreshListener;
import net.renrira.smail.view.pulltorefresh.PullToRefreshBase;

class PullRefreshListener implements OnPullRefreshListener<SwipeMenuListView> {

    final ContactListView view;

    PullRefreshListener(ContactListView view) {
        this.view = view;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // A reload already in flight ignores this pull; its setCursor call will end the animation.
        if (view.loading) {
            return;
        }
        if (view.mode == ContactListView.SOURCE_SERVER) {
            if (!net.renrira.smail.helper.NetworkHelper.isNetworkAvailable(Secmail.getInstance())) {
                ToastHelper.getInstance(Secmail.getInstance())
                        .showShortToast(net.renrira.smail.Secmail.getInstance().getString(
                                R.string.account_setup_failed_dlg_server_network_error_short));
                // Ends the animation 100 ms later through RefreshRunnable; loading stays false, so
                // a later pull can retry.
                new Handler().postDelayed(new RefreshRunnable(this), 100);
                return;
            }
            // Set before the request so further pulls are ignored until setCursor resets it.
            view.loading = true;
            ContactListCombinedActivity.loadAccountContacts(view.activity.getAccount(), true);
            view.emptyView.setText(R.string.pager_nocontacts_loading);
        } else if (view.mode == ContactListView.SOURCE_LOCAL) {
            view.loading = true;
            ContactListCombinedActivity.syncLocalContacts();
            view.emptyView.setText(R.string.pager_nocontacts_loading);
        } else {
            view.listView.onRefreshComplete();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
    }

}
