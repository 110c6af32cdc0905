/*
 * Shows a titled list of strings in a dialog and reports which row the user tapped. A factory
 * packs an id, a title resolved from a string resource and the item array into the fragment
 * arguments. onCreateDialog reads them back, fills the list and looks up the callback, and
 * onItemClick passes the position plus the id to that callback before dismissing.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.renrira.smail.R;

public class CustomListDialog extends DialogFragment implements AdapterView.OnItemClickListener{

    /**
     * Resolved in onCreateDialog by findListener; stays null when neither the target fragment nor
     * the activity implements ItemSelectCallback.
     */
    private ItemSelectCallback listener;
    /*
     * 传入CustomListDialog的初始化参数：dialog的id、title
     */
    private String dialogItems[];
    private String dialogTitle;
    /**
     * Handed back to the callback with each selection, so one listener can tell several list
     * dialogs apart.
     */
    private int dialogId;

    private static final String ARG_DIALOG_ID = "dialogId";
    private static final String ARG_DIALOG_TITLE = "dialogTitle";
    private static final String ARG_DIALOG_ITEMS = "argDialogItems";

    /*
     * Factory method
     * 
     */

    public static CustomListDialog newInstance(Context context, int dialogId, int titleResId, String[] values) {
    	CustomListDialog fragment = new CustomListDialog();
        Resources res = context.getResources();

        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_ID, dialogId);
        // The title is resolved here, so the arguments carry its text rather than the resource id;
        // the item array is stored as passed.
        args.putString(ARG_DIALOG_TITLE, res.getString(titleResId));
        args.putStringArray(ARG_DIALOG_ITEMS, values);
        fragment.setArguments(args);
    	
    	return fragment;
    }

    /**
     * The target fragment takes priority over the hosting activity; if neither implements
     * ItemSelectCallback the result is null.
     */
    private ItemSelectCallback findListener() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ItemSelectCallback) {
        	return (ItemSelectCallback) targetFragment;
        } else if (getActivity() instanceof ItemSelectCallback) {
            return (ItemSelectCallback) getActivity();
        }

        return null;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        dialogId = args.getInt(ARG_DIALOG_ID);
        dialogTitle = args.getString(ARG_DIALOG_TITLE);
        dialogItems = args.getStringArray(ARG_DIALOG_ITEMS);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_list_dialog, null);
        builder.setView(view);
        // A negative button with a null listener only closes the dialog, without any callback.
        builder.setNegativeButton("取消", null);
      
        TextView tv = (TextView)view.findViewById(R.id.message_content);
        tv.setText(dialogTitle);
        ListView listView = (ListView)view.findViewById(R.id.itemList);
        ArrayAdapter adatper = new ArrayAdapter(this.getActivity(), android.R.layout.simple_list_item_1, dialogItems);
        listView.setAdapter(adatper);
        listView.setOnItemClickListener(this);
        
        listener = findListener();
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
		return dialog;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        listener.onItemSelected(this, position, dialogId);
        this.dismiss();
	}

}
