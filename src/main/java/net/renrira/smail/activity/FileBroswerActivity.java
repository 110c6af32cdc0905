/*
 * Lets the user walk the folders below a root directory, tick files, and return the chosen paths
 * to the calling activity as its result. Subdirectories come from a SimpleAdapter over dirItems.
 * Regular files are added below them as footer rows, each with a checkbox. A "go back" header row
 * is attached whenever the current directory is below the root. onItemClick moves down a level and
 * goToParentDirectory moves up; each rebuilds currentFiles, dirItems and the footer rows in the
 * same order. selectedFiles is kept across moves, so a ticked file shows as ticked again when its
 * folder is revisited.
 */
package net.renrira.smail.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.view.ToastHelper;

public class FileBroswerActivity extends K9ListActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Upper limit of navigation: going up and pressing back stop here instead of leaving the tree.
	 */
	private File rootDir;
	/**
	 * Only the most recent click is kept; goToParentDirectory scrolls back to this position after
	 * moving up.
	 */
	private int selectedPosition;
	private ListView listView;
	private RelativeLayout returnRow;
	/**
	 * Backing list of dirAdapter, changed in place. Each map has "type" (a drawable id) and
	 * "fileName".
	 */
	private List<Map<String, Object>> dirItems;
	/**
	 * Footer rows currently attached, kept so they can be detached before a rebuild and unticked
	 * by clearSelection.
	 */
	private ArrayList<LinearLayout> fileRows;
    private File currentDir;
    /**
     * Sorted listing of currentDir, or an empty array when the directory could not be listed.
     */
    private File[] currentFiles;
    private  SimpleAdapter dirAdapter;
    
	/**
	 * Holds File objects, so contains compares by path; it survives directory changes.
	 */
	ArrayList<File> selectedFiles;
	public static HashSet<String> audioExtensions = new AudioExtensionSet();
	public static HashSet<String> videoExtensions = new VideoExtensionSet();
	public static HashSet<String> imageExtensions = new ImageExtensionSet();
	public static HashSet<String> compressExtensions = new CompressExtensionSet();
	public static HashSet<String> textExtensions = new TextExtensionSet();
	public static HashSet<String> wordExtensions = new WordExtensionSet();
	public static HashSet<String> pptExtensions = new PptExtensionSet();
	public static HashSet<String> xlsExtensions = new XlsExtensionSet();
	public static HashSet<String> htmlExtensions = new HtmlExtensionSet();
	public static HashSet<String> pdfExtensions = new PdfExtensionSet();
	public static HashSet<String> psExtensions = new PsExtensionSet();
	public static HashSet<String> aiExtensions = new AiExtensionSet();
	public static HashSet<String> apkExtensions = new ApkExtensionSet();

	/**
	 * Picks an icon from the text after the last dot, checking the sets in the order below; the
	 * first set that holds it wins. For "backup.tar.gz" the extension is "gz". The extension is
	 * looked up exactly as written, with no change of case. With no match, the layout's default
	 * icon stays.
	 */
	private void setFileIcon(ImageView fileIcon, File file)
	{
		int dotPostion = file.getName().lastIndexOf('.');

		// -1 means no dot at all; length-1 means the name ends in a dot, as in "notes.", which
		// leaves an empty extension. Both keep the default icon.
		if (dotPostion == -1 || dotPostion == file.getName().length() - 1)
			return;

		String extension = file.getName().substring(dotPostion + 1);

		if (audioExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_audio);
		else if (videoExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_video);
		else if (imageExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_image);
		else if (compressExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_compress);
		else if (textExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_txt);
		else if (wordExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_word);
		else if (pptExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_ppt);
		else if (xlsExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_xls);
		else if (htmlExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_html);
		else if (pdfExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_pdf);
		else if (psExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_ps);
		else if (aiExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_ai);
		else if (apkExtensions.contains(extension))
			fileIcon.setImageResource(R.drawable.attach_apk);
	}

	/**
	 * Must run before addReturnHeader, which attaches this row.
	 */
	private void createReturnRow()
	{
		returnRow = (RelativeLayout)View.inflate(this, R.layout.file_broswer_return_item, null);
		returnRow.setOnClickListener(new ReturnRowClickListener(this));
	}

	private void addReturnHeader()
	{
		// Removing first keeps the row from being attached twice; a failed removal is only logged,
		// and the row is still added.
		try {
			listView.removeHeaderView(returnRow);
		} catch (Exception e) {
			e.printStackTrace();
		}
		listView.addHeaderView(returnRow);
	}

	/**
	 * Does nothing at the root. Otherwise it moves up one level and rebuilds the listing, the
	 * header, the directory rows and the file footers.
	 */
	final void goToParentDirectory()
	{
		if (currentDir.equals(rootDir))
			return;

		currentDir = currentDir.getParentFile();

		// listFiles returns null for a directory that can't be read; an empty array keeps the
		// loops below working.
		currentFiles = currentDir.listFiles();
		if (currentFiles == null)
			currentFiles = new File[0];
		// File sorts by pathname, so directory rows and file rows each come out in name order
		// within this folder.
		Arrays.sort(currentFiles);

		// The header is only useful below the root, since there is nothing above the root to
		// return to.
		if (currentDir.equals(rootDir)) 
			listView.removeHeaderView(returnRow);
	    else {
	   	 	addReturnHeader();
			((TextView)returnRow.findViewById(R.id.file_broswer_return_name)).setText(getResources().getString(R.string.goback) + currentDir.getName());
		}

		// Cleared and refilled rather than replaced, because dirAdapter holds this same list
		// object.
		dirItems.clear();
		
		for (File file : currentFiles) {
			if (file.isDirectory()) {
				Map<String, Object> dirItem = new HashMap<String, Object>();
				dirItem.put("type", R.drawable.mail_compose_attach_file_btn_selected);
				dirItem.put("fileName", file.getName());
				dirItems.add(dirItem);
			}
		}

		dirAdapter.notifyDataSetChanged();

		// Old footers must be detached before addFileFooters adds the new folder's rows, or both
		// sets would show.
		for (LinearLayout row : fileRows) 
			listView.removeFooterView(row);

		fileRows.clear();
		addFileFooters();
		listView.setSelection(selectedPosition);
	}

	/**
	 * Adds one footer row for each regular file in currentFiles, in sorted order. Each row's
	 * checkbox reflects selectedFiles.
	 */
	private void addFileFooters()
	{
		for (File file : currentFiles) {
			if (file.isFile()) {
 			    final LinearLayout row = (LinearLayout)View.inflate(this, R.layout.file_broswer_file_item, null);
			    ImageView image = (ImageView)row.findViewById(R.id.file_broswer_file_item_type);
			    setFileIcon(image, file);
			    TextView fileName = (TextView)row.findViewById(R.id.file_broswer_file_item_name);
			    fileName.setText(file.getName());
				final CheckBox checkbox = (CheckBox)row.findViewById(R.id.file_broswer_file_item_checkbox);

				// The checked state is set before the listener is attached, so restoring it
				// doesn't fire FileCheckChangeListener.
				if (selectedFiles.contains(file))
					checkbox.setChecked(true);
				else
					checkbox.setChecked(false);

				checkbox.setOnCheckedChangeListener(new FileCheckChangeListener(this, file));
				// Lets a tap anywhere on the row act on this row's checkbox.
				row.setOnClickListener(new FileRowClickListener(this, checkbox));

				listView.addFooterView(row);
				fileRows.add(row);
			}
		}
	}

	/**
	 * Only rows of the folder on screen need unticking; rows for other folders are rebuilt from
	 * the now empty selectedFiles.
	 */
	private void clearSelection()
	{
		selectedFiles.clear();
    	setTitle(getResources().getString(R.string.has_been_selected_zero_item));

		for (LinearLayout row : fileRows) {
			CheckBox checkbox = (CheckBox)row.findViewById(R.id.file_broswer_file_item_checkbox);
			checkbox.setChecked(false);
		}
	}

	private String getExternalStoragePath() 
	{
		return Environment.getExternalStorageDirectory().toString();
	}
	
	protected void returnSelectedFiles()
	{
		Intent resultIntent = new Intent();
		
		ArrayList<String> selectedFilePaths = new ArrayList<String>();
		
		for (File file : selectedFiles) 
			selectedFilePaths.add("file://" + file.getAbsolutePath());
		
		resultIntent.putStringArrayListExtra("selectedFiles", selectedFilePaths);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

    @Override
    public void onBackPressed()
    {
    	// Back leaves the activity only from the root; below it, back moves up one folder.
    	if (currentDir.equals(rootDir))
    		super.onBackPressed();
    	else
    		goToParentDirectory();
    }
  
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.file_broswer);
         listView = (ListView) findViewById(android.R.id.list);
         dirItems = new ArrayList<Map<String, Object>>();
         fileRows = new ArrayList<LinearLayout>();
         selectedFiles = new ArrayList<File>();

        // Title is the has_been_selected text, the count (0 here), then the item text.
        setTitle(getResources().getString(R.string.has_been_selected) + 
        		selectedFiles.size() +
        		getResources().getString(R.string.item));

        if (Secmail.isSecureMode())
            rootDir = new File(Secmail.storageRootPath);
        else
		    rootDir = new File(getExternalStoragePath());

		// If the root doesn't exist, a no-SD-card toast is shown and the activity closes.
		if (rootDir.exists()) {
			currentDir = rootDir;
			currentFiles = currentDir.listFiles();
			if (currentFiles == null)
				currentFiles = new File[0];
			// Before KitKat a header can only be added before an adapter is set. Adding it here,
			// before setListAdapter, lets later addReturnHeader calls work. The start folder is
			// the root, so the header is taken off again once the adapter is set.
			createReturnRow();
			addReturnHeader();
			Arrays.sort(currentFiles);

			for (File file : currentFiles) {
				if (file.isDirectory()) {
					Map<String, Object> dirItem = new HashMap<String, Object>();
					dirItem.put("type", R.drawable.mail_compose_attach_file_btn_selected);
					dirItem.put("fileName", file.getName());
					dirItems.add(dirItem);
				}
			}

			// Binds "type" to the icon view and "fileName" to the name view of each directory row.
			dirAdapter = new SimpleAdapter(this, dirItems, R.layout.file_broswer_dir_item,
				new String[] { "type", "fileName" }, new int[] { R.id.file_broswer_dir_type, R.id.file_broswer_dir_name });
			setListAdapter(dirAdapter);
			listView.removeHeaderView(returnRow);
			addFileFooters();
         	// Header and footer rows were added without data, so clicks on them reach onItemClick
         	// with a null item.
         	listView.setOnItemClickListener(this);
		} else {
			ToastHelper.getInstance(getApplicationContext()).showLongLocalizedToastResId(R.string.no_SDCard);
			finish();
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// When nothing is selected, the method returns false and no menu is shown;
		// invalidateOptionsMenu makes this check run again.
		boolean result = false;

		if (selectedFiles.size() > 0) {
			getMenuInflater().inflate(R.menu.menu_add_attachments, menu);
			result = super.onCreateOptionsMenu(menu);
		}

		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		TextView returnName = (TextView)returnRow.findViewById(R.id.file_broswer_return_name);
		selectedPosition = position;
		// getItemAtPosition allows for the header, so a directory row yields its dirItems map and
		// the header or a footer yields null.
		HashMap<String,Object> dirMap = (HashMap)listView.getItemAtPosition(position);
		
		if (dirMap == null)
			return;

		File newDir = new File(currentDir.toString() + "/" + dirMap.get("fileName"));
		currentFiles = newDir.listFiles();

		// When the chosen folder can't be listed, the current folder's listing is taken again and
		// a no-permissions toast is shown; the view stays as it was.
		if (currentFiles == null) {
			currentFiles = currentDir.listFiles();
			ToastHelper.getInstance(getApplicationContext()).showLongLocalizedToastResId(R.string.no_permissions);
			return;
		}

		// currentDir changes only after the listing has succeeded.
		currentDir = newDir;
		returnName.setText(getResources().getString(R.string.goback) + currentDir.getName());
		Arrays.sort(currentFiles);
		dirItems.clear();
		// Clicking a directory always moves below the root, so the header is always needed here.
		addReturnHeader();

		for (File file : currentFiles) {
			if (file.isDirectory()) {
				Map<String, Object> dirItem = new HashMap<String, Object>();
				dirItem.put("type", R.drawable.mail_compose_attach_file_btn_selected);
				dirItem.put("fileName", file.getName());
				dirItems.add(dirItem);
			}
	 	}

		dirAdapter.notifyDataSetChanged();

		for (LinearLayout row : fileRows)
            listView.removeFooterView(row);

		fileRows.clear();
		addFileFooters();
	}

	/**
	 * The back key behaves like onBackPressed. Every key returns true, so no key press goes on to
	 * the default handling.
	 */
	@Override 
	public boolean onKeyDown(int keycode, KeyEvent e)
	{
		switch(keycode) {
			case KeyEvent.KEYCODE_BACK:
				if (currentDir.equals(rootDir))
					onBackPressed();
				else
					goToParentDirectory();

			break;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Done returns the selection; cancel clears it and invalidates the menu so the now-false
		// onCreateOptionsMenu hides it.
		switch (item.getItemId()) {
			case R.id.action_done:
				returnSelectedFiles();
				return true;
			case R.id.action_cancel:
				clearSelection();
				invalidateOptionsMenu();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
