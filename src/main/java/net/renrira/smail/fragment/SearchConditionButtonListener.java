package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import net.renrira.smail.R;

/**
 * Lets the user pick which fields the search looks at (all, sender, subject, content); the choice
 * is shown on the button and the search runs again.
 */
class SearchConditionButtonListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    SearchConditionButtonListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        // labels in the order of Search_Condition
        final String[] labels = fragment.getResources().getStringArray(R.array.search_conditions);
        new AlertDialog.Builder(fragment.getActivity())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.searchCondition = ConversationListFragment.Search_Condition.values()[which];
                        ((Button) view).setText(labels[which]);
                        fragment.updateSearchQuery(fragment.searchEdit.getText().toString());
                    }
                })
                .show();
    }
}
