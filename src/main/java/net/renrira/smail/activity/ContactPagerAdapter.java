package net.renrira.smail.activity;

import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.view.ContactListView;

/**
 * The pages of ContactListCombinedActivity: one contact list per source, with its title and its
 * fixed source index (0 frequent, 1 device management, 2 server).
 */
class ContactPagerAdapter extends PagerAdapter {
    final ContactListCombinedActivity activity;
    final List<ContactListView> mListViews;
    List<String> mPageTitles = new ArrayList<String>();
    List<Integer> mPageIndexes = new ArrayList<Integer>();

    ContactPagerAdapter(ContactListCombinedActivity activity, List<ContactListView> listViews) {
        this.activity = activity;
        this.mListViews = listViews;
    }

    /**
     * Shows the contacts of a source on its page, with the addresses the caller passed in ticked.
     * The source index is the list's mode. A source without a page is ignored.
     */
    void setItemData(int index, Cursor cursor) {
        int position = mPageIndexes.indexOf(index);
        if (position == -1) {
            return;
        }
        ContactListView listView = mListViews.get(position);
        listView.setCursor(cursor, index);
        if (activity.selectedEmails != null) {
            listView.selectContacts(activity.selectedEmails);
        }
    }

    @Override
    public int getCount() {
        return mListViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mListViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPageTitles.get(position);
    }
}
