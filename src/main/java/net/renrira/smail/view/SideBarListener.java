/*
 * Scrolls the contact list to the first entry under the touched side bar letter; a letter with no
 * entry (-1) leaves the list where it is.
 */
package net.renrira.smail.view;

class SideBarListener implements OnSectionChangedListener {
    final ContactListView view;

    SideBarListener(ContactListView view) {
        this.view = view;
    }

    @Override
    public void onLetterChanged(String section) {
        int position = view.adapter.getPositionForSection(section.charAt(0));
        if (position != -1) {
            // list positions count the pull-to-refresh header
            view.listView.getRefreshableView().setSelection(position + 1);
        }
    }
}
