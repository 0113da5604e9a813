/*
 * Lets the user walk the directory tree and pick or type a file name, starting from the
 * "foldername" and "filename" extras. Each listing shows subfolders first, then files ending in
 * ext1, ext2 or ext3, each group sorted without regard to case, with ".." on top except at the
 * root. Tapping a folder updates folderName, which keeps a trailing "/", and rebuilds the list;
 * tapping a file copies its name into the text field, without the extension unless the title is
 * the picture-from-file title. OK returns the folder and the typed name; any other exit returns
 * the canceled result preset in onCreate. An options-menu item creates a subfolder through a
 * dialog.
 */
package com.calsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileBrowser extends Activity implements View.OnClickListener {
	
	/**
	 * Lets the anonymous listeners call back into this activity.
	 */
	private FileBrowser thisActivity = null;
	
	private static final int NEWFOLDER_MENU_ID = Menu.FIRST;
	private static final int IDD_NEWFOLDERNAME = 101;
	private static final int IDD_FOLDEREXISTS = 102;
	private static final int IDD_NEWFOLDERERROR = 103;

	private TextView activityTitle = null;
	private TextView folderNameText = null;
	private LinearLayout folderViewsContainer = null;
	private ListView foldersListView = null;
	private EditText fileNameText = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private TextView fileNamePromt = null;

	private String folderName = null;
	private String fileName = null;

	private String ext1 = null;
	private String ext2 = null;
	private String ext3 = null;

	/**
	 * Set in onCreate before any tap can unbox it in onClick.
	 */
	private  Boolean fileWithExt = null;

	private Intent answer = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		thisActivity = this;
		
		setContentView(R.layout.filebrowser_layout);

		Bundle extras = getIntent().getExtras();
		folderName = extras.getString("foldername");
		fileName = extras.getString("filename");
		ext1 = extras.getString("ext1");
		ext2 = extras.getString("ext2");
		ext3 = extras.getString("ext3");
		
		
		activityTitle = (TextView) findViewById(R.id.filebrowseractivitytitle);
		
		activityTitle.setText(extras.getString("title"));
	
		
		fileNamePromt = (TextView) findViewById(R.id.filenamepromt_text);
		// The title extra also selects the mode: it is compared against the picture-from-file
		// title resource.
		if(extras.getString("title").equals(getString(R.string.picturefromfile_title))) {
			fileWithExt = true;
			fileNamePromt.setText(R.string.filename_jpgbmp_text);
		}
		else {
			fileWithExt = false;
			fileNamePromt.setText(R.string.filename_withoutextension_text);
		}

		folderNameText = (TextView) findViewById(R.id.foldername);
		folderNameText.setText(getString(R.string.folder_text)+" "+folderName);
		folderNameText.setPadding(5, 0, 0, 0);

		
		folderViewsContainer = (LinearLayout) findViewById(R.id.folderviewscontainer);

		fileNameText = (EditText) findViewById(R.id.savefilename);
		fileNameText.setText(fileName);

		okButton = (Button) findViewById(R.id.fbrowser_ok_btn);
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.fbrowser_cancel_btn);
		cancelButton.setOnClickListener(this);
		
		// Presetting RESULT_CANCELED with the incoming values means a back press returns the
		// original folder and file name.
		answer = new Intent();
		answer.putExtra("foldername", folderName);
		answer.putExtra("filename", fileName);
		setResult(RESULT_CANCELED, answer);

		ShowFoldersContent(folderName);
		
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	
	/**
	 * Builds a fresh ListView for the given path on every call and replaces whatever the container
	 * held.
	 */
	private void ShowFoldersContent(String folderpath) {

		int foldersNum = 0;

		folderViewsContainer.removeAllViews();

		foldersListView = new ListView(this);
		
		// get files
		File f = new File(folderpath);

		// listFiles returns null when the path is not a readable directory; the else branch still
		// offers "..".
		File files[] = f.listFiles();

		// fill string lists with sorted file and folder names
		ArrayList<String> fileStrings = new ArrayList<String>();
		ArrayList<String> fileStrings_uc = new ArrayList<String>();
		ArrayList<String> folderStrings = new ArrayList<String>();
		ArrayList<String> folderStrings_uc = new ArrayList<String>();
		
		if(files != null) {
			for (int i = 0; i < files.length; i++) {
				// distributing content through folders set and files set
				if (files[i].isDirectory()) {
					folderStrings.add(files[i].getName());
				} else {
					// filtering files by extensions
					if (IsFileExtValid(files[i].getName(), ext1))
						fileStrings.add(files[i].getName());
					else if (IsFileExtValid(files[i].getName(), ext2))
						fileStrings.add(files[i].getName());
					else if (IsFileExtValid(files[i].getName(), ext3))
						fileStrings.add(files[i].getName());
				}
			}

			for(String s : fileStrings) {
				fileStrings_uc.add(s.toUpperCase());
			}
			
			for(String s : folderStrings) {
				folderStrings_uc.add(s.toUpperCase());
			}
			
			Collections.sort(fileStrings_uc);
			Collections.sort(folderStrings_uc);
			
			// Sorting works on upper-case copies; each original name then replaces its upper-case
			// copy at the same index. For example, "b.jpg" and "A.jpg" sort to ["A.JPG", "B.JPG"],
			// and the replacements give ["A.jpg", "b.jpg"].
			int s_index;
			for (String s : folderStrings) {
				if ((s_index = folderStrings_uc.indexOf(s.toUpperCase()))>=0) {
					folderStrings_uc.remove(s_index);
					folderStrings_uc.add(s_index, s);
				}
			}

			for (String s : fileStrings) {
				if ((s_index = fileStrings_uc.indexOf(s.toUpperCase()))>=0) {
					fileStrings_uc.remove(s_index);
					fileStrings_uc.add(s_index, s);
				}
			}
			
			folderStrings.clear();
			fileStrings.clear();

			folderStrings.addAll(folderStrings_uc);
			fileStrings.addAll(fileStrings_uc);

			folderStrings_uc.clear();
			fileStrings_uc.clear();

			// foldersNum tells the adapter how many leading entries of the combined list are
			// folders.
			foldersNum = folderStrings.size();
			
			// folder representing directory goes up if it is present(not root)
			if (!(folderpath.equals("/"))) {
				folderStrings.add(0, "..");
				foldersNum++;
			}
			
			// union folders and files string lists to a single folder strings list
			folderStrings.addAll(fileStrings);
		}
		else {
			// handle failure of reading folder strings
			if (!(folderpath.equals("/"))) {
				folderStrings.add(0, "..");
				foldersNum++;
			}
		}

		// The adapter receives folders followed by files, plus the folder count computed above.
		FolderAdapter folderadapter = new FolderAdapter(this,
						folderStrings, foldersNum);
		foldersListView.setAdapter(folderadapter);
		foldersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row taps go through onClick, which tells rows apart from buttons by their exact
				// class.
				thisActivity.onClick(view);
			}
		});
		folderViewsContainer.addView(foldersListView);

	}
	
	private boolean IsFileExtValid(String filename, String ext) {

		boolean result = false;
		
		// An empty extension matches nothing. The name must be strictly longer than the extension
		// and end in a dot and the extension, and the suffix test ignores case, so "photo.JPG"
		// matches "jpg" and "photojpg" does not.
		if(!ext.equals("") && filename.length() > ext.length() 
				&& filename.toLowerCase().substring(filename.length()-ext.length()-1)
				.equals("."+ext.toLowerCase())) {
			result = true;
		}
		
		return result;
	}


	@Override
	public void onClick(View view) {

		// The exact class comparison means only FolderView instances, not subclasses, take this
		// branch.
		if (view.getClass() == FolderView.class) {

			String subFolderName;
			if (((FolderView) view).isFolder()) {
				subFolderName = ((FolderView) view).getFolderName();
				if (subFolderName.equals("..")) {
					File curFolder = new File(folderName);
					// File normalises the trailing slash, so "/sdcard/dcim/" has parent "/sdcard",
					// which becomes "/sdcard/"; for "/sdcard/" the parent "/" is left as is.
					folderName = curFolder.getParent();
					if(!folderName.equals("/")) {
						folderName += "/";
					}
				} else {
					try {
						// If listing the target throws, the method returns and the current folder
						// stays in place.
						new File(folderName + subFolderName + "/").listFiles();
					}
					catch(Exception e) {
						return;
					}

					// Appending "/" keeps the rule that folderName ends in a separator, which the
					// ".." and new-folder paths rely on.
					folderName += subFolderName + "/";

				}

				folderNameText.setText(getString(R.string.folder_text)+" "+folderName);
				ShowFoldersContent(folderName);
				
			}
			else {
				fileName = ((FolderView) view).getFolderName();
				
				if(fileWithExt) {
					fileNameText.setText(fileName);
				}
				else {
					String fileNameMinusExt="";
					if (IsFileExtValid(fileName, ext1))
						{
						// The extension and its dot are cut off; with ext1 "png", "scan.png" has
						// length 8, and 8 - 3 - 1 = 4 gives "scan". A name matching no extension
						// leaves the field empty.
						fileNameMinusExt = fileName.substring(0, fileName
								.length() - ext1.length() - 1);
						}
					else if (IsFileExtValid(fileName, ext2))
						{
						fileNameMinusExt = fileName.substring(0, fileName
								.length() - ext2.length() - 1);
						}
					else if (IsFileExtValid(fileName, ext3))
						{
						fileNameMinusExt = fileName.substring(0, fileName
								.length() - ext3.length() - 1);
						}
					
					fileNameText.setText(fileNameMinusExt);

				}
				
			}
			
			
		}
		
		if (view.getClass() == Button.class) {
			if (okButton == view) {
				answer.putExtra("foldername", folderName);
				// Returns the field's current text, which the user may have edited after tapping a
				// file.
				answer.putExtra("filename", fileNameText.getText().toString());
				setResult(RESULT_OK, answer);
				finish();
			}

			else if (cancelButton == view) {
				setResult(RESULT_CANCELED, answer);
				finish();
			}
			
		}
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, NEWFOLDER_MENU_ID, 0, R.string.newfolder_menutext);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case NEWFOLDER_MENU_ID:
			// Activity caches a created dialog per id; removing it first makes onCreateDialog
			// build a new one with an empty name field.
			removeDialog(IDD_NEWFOLDERNAME);
			showDialog(IDD_NEWFOLDERNAME);
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	

	@Override
	protected Dialog onCreateDialog(final int id) {

		AlertDialog alertDialog = null;
		LayoutInflater inflater = null;
		View layout = null;

		switch (id) 
		{
		case IDD_NEWFOLDERNAME:
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.newfolder_dialog_layout,
					(ViewGroup) findViewById(R.id.newfolder_dialog_layout));
			final EditText newFolderName = (EditText) layout
					.findViewById(R.id.newfodlername_value);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setTitle(R.string.newfolder_menutext);

			builder.setPositiveButton(R.string.okbutton_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								// Because folderName ends in "/", plain concatenation forms the
								// child path.
								File direct = new File(folderName
										+ newFolderName.getText().toString());

								if (!direct.exists()) {
									if (direct.mkdir()) {
										// The list is rebuilt so the new folder appears, then
										// scrolled so its row sits 50 pixels below the top when
										// the adapter finds it.
										ShowFoldersContent(folderName);
										int pos = ((FolderAdapter) foldersListView
												.getAdapter())
												.getItemPosition(newFolderName
														.getText().toString());
										if (pos >= 0)
											foldersListView
													.setSelectionFromTop(pos,
															50);

										Toast
												.makeText(
														thisActivity,
														getString(R.string.newfoldercomplete_text),
														Toast.LENGTH_SHORT)
												.show();
									} else {
										// Routes a failed mkdir to the same error dialog as any
										// exception thrown while creating the folder.
										throw (new Exception());
									}
								} else {
									showDialog(IDD_FOLDEREXISTS);
								}
							} catch (Exception e) {
								showDialog(IDD_NEWFOLDERERROR);
							}
						}
					});

			builder.setNegativeButton(R.string.cancelbutton_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.setCancelable(true);
			alertDialog = builder.create();

			break;
		case IDD_FOLDEREXISTS:
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.errormessage_dialog_layout,
					(ViewGroup) findViewById(R.id.errormessage_dialog_layout));
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setView(layout);
			builder1.setTitle(R.string.newfolder_menutext);
			builder1.setMessage(getString(R.string.newfolderexists_text));
			builder1.setIcon(R.drawable.alert_dialog_icon);

			builder1.setPositiveButton(R.string.okbutton_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Discards the cached dialog so the next showDialog builds it again.
							removeDialog(IDD_FOLDEREXISTS);
						}
					});

			builder1.setCancelable(true);
			alertDialog = builder1.create();

			break;
		case IDD_NEWFOLDERERROR:
			inflater = getLayoutInflater();
			layout = inflater.inflate(R.layout.errormessage_dialog_layout,
					(ViewGroup) findViewById(R.id.errormessage_dialog_layout));
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setView(layout);
			builder2.setTitle(R.string.newfolder_menutext);
			builder2.setMessage(getString(R.string.newfolderfailed_text));
			builder2.setIcon(R.drawable.alert_dialog_icon);

			builder2.setPositiveButton(R.string.okbutton_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(IDD_NEWFOLDERERROR);
						}
					});

			builder2.setCancelable(true);
			alertDialog = builder2.create();

			break;
		}

		return alertDialog;
	}

}
