package net.renrira.smail.fragment;

import android.database.DataSetObserver;

/**
 * Keeps the toolbar in step with the list, e.g. "mark all" is off for an empty list.
 */
class AdapterObserver extends DataSetObserver {
    final ConversationListFragment fragment;

    AdapterObserver(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        fragment.updateToolbar();
    }
}
