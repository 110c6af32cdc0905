/*
 * Shows a radio-style single-choice list whose items come from a string-array resource, with one
 * position preselected. The factory resolves the array and stores it with the dialog id and the
 * selected position in the arguments. onCreateDialog restores them, resolves the
 * ItemChoiceCallback and hands this fragment and the preselected position to a RadioListAdapter
 * that fills the list.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import net.renrira.smail.R;

public class CustomListRadioDailog extends DialogFragment{

    /**
     * Package-private like dialogId and listener; all three are set in onCreateDialog before the
     * adapter is created from this fragment.
     */
    String dialogItems[];
    int dialogId;
    private static final String ARG_DIALOG_ID = "dialogId";
    private static final String ARG_DIALOG_ITEMS = "dialogItems";
    private static final String ARG_SELECTED_POS = "dialogSelectedPos";
    ItemChoiceCallback listener;
    private ListView listView;
    
    /*
     * Factory method
     * 
     */

    public static CustomListRadioDailog newInstance(Context context, int dialogId, int arrayId, int selectedPos) {
    	CustomListRadioDailog fragment = new CustomListRadioDailog();
        Resources res = context.getResources();
        // The string array is resolved at creation time, so the arguments hold the strings
        // themselves rather than the resource id.
        String[] dialogItems = res.getStringArray(arrayId);
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_ID, dialogId);
        args.putStringArray(ARG_DIALOG_ITEMS, dialogItems);
        args.putInt(ARG_SELECTED_POS, selectedPos);
        fragment.setArguments(args);
    	
    	return fragment;
    }

    /**
     * Checks the target fragment first, then the activity; returns null when neither implements
     * ItemChoiceCallback.
     */
    private ItemChoiceCallback findListener() {
    	
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ItemChoiceCallback) {
        	return (ItemChoiceCallback) targetFragment;
        } else if (getActivity() instanceof ItemChoiceCallback) {
            return (ItemChoiceCallback) getActivity();
        }

        return null;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        dialogId = args.getInt(ARG_DIALOG_ID);
        dialogItems = args.getStringArray(ARG_DIALOG_ITEMS);
        int selectedPos = args.getInt(ARG_SELECTED_POS);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        //设置布局，只要用LayoutInflater类去解析layout目录下的一个xml文件，就可以获得一个view
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_list_radio_dialog, null);
        builder.setView(view);
        
        listener = findListener();
        listView = (ListView) view.findViewById(R.id.radioListView);
        RadioListAdapter adapter = new RadioListAdapter(this, selectedPos);
		listView.setAdapter(adapter);
	
        // The dialog has no buttons of its own; touching outside it closes it.
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
		return dialog;
    }

}
