/*
 * Presents the file menu of a picture editor as a preference screen and turns the user's choice
 * into a result Intent for the activity that launched it. onCreate reads the save state, file name
 * and size limits from the launching Intent, fills the result with every command flag set to "no",
 * and gives each menu entry a click handler. Handlers record the chosen action in outputCmd, then
 * finish at once, open a dialog, or launch FileBrowser through startFileBrowserActivity.
 * onActivityResult checks the returned name with checkFileName and then finishes with a flag set
 * to "yes", shows the overwrite or error dialog, or moves on to another browser step. The dialogs
 * built in onCreateDialog read and write the same fields, so outputCmd and errorMessageType must
 * be set before a dialog is shown.
 */
package com.calsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;

/**
 * Holds the whole multi-step flow (save prompt, name choice, overwrite prompt, size entry) in
 * instance fields, because each step runs in a separate callback: click listener, dialog button or
 * onActivityResult.
 */
public class FilePreferences extends PreferenceActivity {
	
	/**
	 * True when the launching Intent's "Saved" extra equals "yes". New picture, Open and Load from
	 * file ask about unsaved changes only when this is false.
	 */
	private boolean Saved;
	/**
	 * True when the "SavedFirstTime" extra equals "yes", meaning the picture already has a file
	 * name. Save then returns the current path at once instead of opening a browser.
	 */
	private boolean SavedFirstTime;
	/**
	 * The path and name passed in at launch. Each cancel copies them back into the save and open
	 * fields, so the next browser starts from the original file.
	 */
	private String prevFileName = null;
	private String prevFilePath = null;
	/**
	 * Working values: the save pair is set by save-type browser results, and the open pair by
	 * open-type results. startFileBrowserActivity seeds every browser from the save pair,
	 * including browsers opened for Open.
	 */
	private String saveFilePath = null;
	private String saveFileName = null;
	private String openFilePath = null;
	private String openFileName = null;
	/**
	 * Used as the Context when building the FileBrowser Intent, so that code inside anonymous
	 * listeners does not need an outer-class qualifier.
	 */
	private PreferenceActivity thisPreference;
	
	/**
	 * Limits for the New blank picture dialog: each side is compared with its maximum, and width
	 * times height with maxPixelsAmount.
	 */
	private int maxPixelsAmount;
	private int maxPictureWidth;
	private int maxPictureHeight;
	/**
	 * Current display size, used to prefill the new-picture dialog and as the default newPicWidth
	 * and newPicHeight in the result.
	 */
	private int displayWidth;
	private int displayHeight;
	
	/**
	 * The single result Intent. Every step adds extras to it, and putExtra with an existing key
	 * replaces the earlier value, so the last write decides what the caller receives.
	 */
	private Intent answer = null;
	private Bundle inputExtras = null;
	
	// коды запросов к вложенным активити
	private static final int FILEBROWSER_ACT_SAVEFILEAS_ID=501;
	/**
	 * Each request code serves both as the StartType given to startFileBrowserActivity and as the
	 * requestCode that onActivityResult switches on, so both switches must use the same set.
	 */
	private static final int FILEBROWSER_ACT_OPENFILE_ID=502;
	private static final int FILEBROWSER_ACT_FILETOPICTURE_ID=503;
	private static final int FILEBROWSER_ACT_CONVERTVISIBLE_ID=504;
	private static final int FILEBROWSER_ACT_CONVERTALL_ID=505;
	private static final int FILEBROWSER_ACT_CONVERTALLFRAMES_ID=506;
	private static final int FILEBROWSER_ACT_CONVERTTOGIF_ID=507;

	// идентификаторы (id) диалогов
	private static final int IDD_NOTSAVED=101;
	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog builds a dialog per id, and each
	 * flow removes its dialog so that the next showDialog builds it again with current field
	 * values.
	 */
	private static final int IDD_NEWBLANKPICTURE=102;
	private static final int IDD_OVERWRITE=105;
	private static final int IDD_ERRORMESSAGE=109;
	
	// команды, передаваемые родительской activity
	private static final int IDCMD_NONE=200;
	/**
	 * outputCmd holds the menu action that started the current flow. The not-saved dialog, the
	 * overwrite dialog, the error dialog and onActivityResult all branch on it to choose the next
	 * step. The values only need to be distinct; 209 is not in sequence.
	 */
	private static final int IDCMD_NEWBLANKPICTURE=201;
	private static final int IDCMD_SAVEPICTUREAS=203;
	private static final int IDCMD_OPENPICTURE=204;
	private static final int IDCMD_FILETOPICTURE=205;
	private static final int IDCMD_CONVERTVISIBLE=206;
	private static final int IDCMD_CONVERTALL=207;
	private static final int IDCMD_CONVERTALLFRAMES=210;
	private static final int IDCMD_CONVERTTOGIF=211;
	private static final int IDCMD_PICTUREINFO=209;
	/**
	 * Reset to IDCMD_NONE by every cancel path, so a later dialog button does not continue an
	 * abandoned action.
	 */
	private int outputCmd = IDCMD_NONE;
	
	// коды ошибок при вводе имени файла
	private static final int IDFILEERR_NOERROR=300;
	/**
	 * Return values of checkFileName. For save-type flows FILEEXISTS means "ask before
	 * overwriting"; for open-type flows it means success.
	 */
	private static final int IDFILEERR_FILEEXISTS=301;
	private static final int IDFILEERR_WRONGPATHNAME=302;
	
	// код сообщения об ошибке, найденной при обработке имени файла
	private static final int IDMSG_NOERROR=400;
	/**
	 * errorMessageType is set before showDialog(IDD_ERRORMESSAGE). It selects the dialog text when
	 * the dialog is built, and the action taken by its OK button.
	 */
	private static final int IDMSG_WRONGWIDTHHEIGHT=401;
	private static final int IDMSG_SAVEWRONGFILENAME=402;
	private static final int IDMSG_OPENWRONGFILENAME=403;
	private static final int IDMSG_FILENOTEXISTS=404;
	private static final int IDMSG_CALLWRONGFILENAME=405;
	private static final int IDMSG_CVISWRONGFILENAME=406;
	private static final int IDMSG_WRONGPIXELSAMOUNT=407;
	private static final int IDMSG_CGIFWRONGFILENAME=408;
	private static final int IDMSG_CFRAMESWRONGFILENAME=409;
	/**
	 * Cleared back to IDMSG_NOERROR by each OK case of the error dialog.
	 */
	private int errorMessageType=IDMSG_NOERROR;
	
   /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Each click handler below must set outputCmd before it shows a dialog or starts a
    	// browser, because those later steps read it to decide how to continue.
    	super.onCreate(savedInstanceState);

        // заполнение preference activity из ресурсного файла
        addPreferencesFromResource(R.layout.file_preferences); 
    	// Kept so that startFileBrowserActivity can pass this activity as the Context when it is
    	// called from inside the anonymous listener classes.
    	thisPreference = this;
    	
    	// создание интента для возврата результата работы preference в родительскую activity
    	answer = new Intent(); 

    	
    	//********* обработка нажатия на кнопку Blank picture *************************************
        PreferenceScreen blankPictPref = (PreferenceScreen)findPreference("blank_picture");
        // New picture: when the current picture is saved, go straight to the size dialog;
        // otherwise ask first whether to save. The not-saved dialog then resumes the flow through
        // outputCmd.
        blankPictPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		outputCmd=IDCMD_NEWBLANKPICTURE;
        		if (Saved) showDialog(IDD_NEWBLANKPICTURE);
        		else showDialog(IDD_NOTSAVED);
        		return true;
        	}
        });
    	//*****************************************************************************************
        

    	//********* обработка нажатия на кнопку Save picture as... **********************************
        PreferenceScreen saveAsPictPref = (PreferenceScreen)findPreference("saveas_picture");
        // Save as always opens the save browser; the name check and any overwrite prompt happen in
        // onActivityResult.
        saveAsPictPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		outputCmd=IDCMD_SAVEPICTUREAS;
        		startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
        		return true;
        	}
        });
    	//*****************************************************************************************
        
    	//********* обработка нажатия на кнопку Save picture **********************************
        PreferenceScreen savePictPref = (PreferenceScreen)findPreference("save_picture");
        // Save reuses the known path when the picture already has a file name, and finishes
        // without a name check or overwrite prompt. Without a name, it falls back to the Save as
        // flow.
        savePictPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		if (SavedFirstTime) {
        			answer.putExtra("CmdSave","yes");
            		answer.putExtra("saveFilePath",saveFilePath);
            		answer.putExtra("saveFileName",saveFileName);
            		setResult(Activity.RESULT_OK,answer);
            		finish();
        		}
        		else {
        			outputCmd=IDCMD_SAVEPICTUREAS;
        			startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
        		}
        		return true;
        	}
        });
    	//*****************************************************************************************

    	//********* обработка нажатия на кнопку Open picture **************************************
        PreferenceScreen openPictPref = (PreferenceScreen)findPreference("open_picture");
        // Open is guarded by the unsaved-changes prompt. When Saved is true, the browser opens
        // directly.
        openPictPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		outputCmd=IDCMD_OPENPICTURE;
        		if (Saved) {
        			startFileBrowserActivity(FILEBROWSER_ACT_OPENFILE_ID);
        		}
        		else {
        			showDialog(IDD_NOTSAVED);
        		}
        		return true;
        	}
        });
    	//*****************************************************************************************
    	
    	//********* обработка нажатия на кнопку Picture info *************************************
        PreferenceScreen pictureInfoPref = (PreferenceScreen)findPreference("picture_info");
        // Picture info needs no further input: it sets its flag and finishes at once.
        pictureInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		outputCmd=IDCMD_PICTUREINFO;
        		answer.putExtra("CmdPictureInfo","yes");
    		    setResult(Activity.RESULT_OK,answer);
        		finish();
        		return true;
        	}
        });
    	//*****************************************************************************************
    	
    	//********* обработка нажатия на кнопку Convert visible layers *****************************
        PreferenceScreen convertVisiblePref = (PreferenceScreen)findPreference("convert_visiblelayers");
        // Convert visible layers asks for a target name; onActivityResult checks it with a .jpg
        // extension.
        convertVisiblePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		outputCmd=IDCMD_CONVERTVISIBLE;
    			startFileBrowserActivity(FILEBROWSER_ACT_CONVERTVISIBLE_ID);
        		return true;
        	}
        });
    	//*****************************************************************************************
    	
    	//********* обработка нажатия на кнопку Convert all layers ********************************
        PreferenceScreen convertAllPref = (PreferenceScreen)findPreference("convert_alllayers");
        // Convert all layers does not open a browser. startFileBrowserActivity checks the current
        // name and finishes or shows a dialog directly.
        convertAllPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		outputCmd=IDCMD_CONVERTALL;
    			startFileBrowserActivity(FILEBROWSER_ACT_CONVERTALL_ID);
        		return true;
        	}
        });
    	//*****************************************************************************************

    	//********* обработка нажатия на кнопку Convert all frames ********************************
        PreferenceScreen convertAllFramesPref = (PreferenceScreen)findPreference("convert_allframes");
        // Convert all frames works like Convert all layers: the current name is checked with a
        // frame suffix instead of opening a browser.
        convertAllFramesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		outputCmd=IDCMD_CONVERTALLFRAMES;
    			startFileBrowserActivity(FILEBROWSER_ACT_CONVERTALLFRAMES_ID);
        		return true;
        	}
        });
    	//*****************************************************************************************
    	
    	//********* обработка нажатия на кнопку Convert to animated GIF ***************************
        PreferenceScreen convertToGifPref = (PreferenceScreen)findPreference("convert_togif");
        // Convert to GIF asks for a target name, which onActivityResult checks with a .gif
        // extension.
        convertToGifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		outputCmd=IDCMD_CONVERTTOGIF;
    			startFileBrowserActivity(FILEBROWSER_ACT_CONVERTTOGIF_ID);
        		return true;
        	}
        });
    	//*****************************************************************************************
    	

    	//********* обработка нажатия на кнопку Load picture from file... **************************
        PreferenceScreen filepicVisiblePref = (PreferenceScreen)findPreference("file_picture");
        // Load picture from file uses the same unsaved-changes guard as Open, with its own request
        // code, so the result is not treated as a .pbx open.
        filepicVisiblePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	public boolean onPreferenceClick (Preference preference){
        		outputCmd=IDCMD_FILETOPICTURE;
        		if (Saved) {
        			startFileBrowserActivity(FILEBROWSER_ACT_FILETOPICTURE_ID);
        		}
        		else {
        			showDialog(IDD_NOTSAVED);
        		}        		
        		return true;
        	}
        });
    	//*****************************************************************************************

    	inputExtras = getIntent().getExtras();
    	// The "Saved" and "SavedFirstTime" extras are compared with the string "yes"; any other
    	// value counts as false.
    	Saved = inputExtras.getString("Saved").equals("yes");
    	SavedFirstTime = inputExtras.getString("SavedFirstTime").equals("yes");
    	prevFilePath = inputExtras.getString("FilePath");
    	prevFileName = inputExtras.getString("FileName");
    	
    	// The save and open pairs both start as the launch path and name, so the first browser of
    	// either kind opens on the current file.
    	saveFilePath = prevFilePath;
		saveFileName = prevFileName;
		openFilePath = prevFilePath;
		openFileName = prevFileName;
		
		// Plain getInt calls, so a missing key gives 0.
		displayWidth = inputExtras.getInt("displayWidth");
		displayHeight = inputExtras.getInt("displayHeight");
		
		maxPixelsAmount = inputExtras.getInt("MaxPixelsAmount");
		maxPictureWidth = inputExtras.getInt("MaxPictureWidth");
		maxPictureHeight = inputExtras.getInt("MaxPictureHeight");
		
		// Every flag is set to "no" first, so the caller sees "yes" only for the command actually
		// chosen. The paths and size are filled with the defaults read above.
		answer.putExtra("CmdNewBlankPicture","no");
		answer.putExtra("CmdSave","no");
		answer.putExtra("CmdOpen","no");
		answer.putExtra("CmdConvertVisible","no");
		answer.putExtra("CmdConvertAll","no");
		answer.putExtra("CmdPictureFromFile", "no");
		answer.putExtra("CmdPictureInfo","no");
		answer.putExtra("CmdConvertToGif", "no");
		answer.putExtra("CmdConvertFrames", "no");
		answer.putExtra("CmdSelectLanguage","no");
		answer.putExtra("saveFilePath",saveFilePath);
		answer.putExtra("saveFileName",saveFileName);
		answer.putExtra("openFilePath",openFilePath);
		answer.putExtra("openFileName",openFileName);
		answer.putExtra("newPicWidth",displayWidth);	
		answer.putExtra("newPicHeight",displayHeight);
    	
	    // The result is set right away, so leaving the screen with Back returns RESULT_OK with
	    // every flag still "no".
	    setResult(Activity.RESULT_OK,answer);
	    
    	// When launched from animation mode, this simulates a click on the list item at position 7
    	// of the screen inflated from file_preferences, opening that entry at once. Reordering the
    	// resource changes which entry this selects.
    	if (inputExtras.containsKey("FromAnimationMode"))
    		if (inputExtras.getBoolean("FromAnimationMode")) {
    			getPreferenceScreen().onItemClick(null, null, 7, 0);
    		}
    	
	}
	
    //диалоги. onCreateDialog вызывается при первом вызове метода showDialog
        protected Dialog onCreateDialog(int id) {
          // Stays null for an id that no case handles, and is then returned as null.
          Dialog adb = null;
          
          View layout;
          LayoutInflater inflater;
          AlertDialog.Builder builder;
          
          EditText spPictureWidth;
          EditText spPictureHeight;
     
    	  // Called by showDialog only when no dialog for the id is cached. Because the flows call
    	  // removeDialog, each display rebuilds the dialog, which is what lets the error dialog
    	  // show text chosen by the current errorMessageType.
    	  switch(id) {
    	  
    	  	// Диалог "New Blank Picture"
              case IDD_NEWBLANKPICTURE:
      		// Inflates the size-entry layout with the display size as the starting width and
      		// height.
      		inflater = getLayoutInflater();
      		
      	  	// сделать прямоугольник, в который встраивается диалог
      		layout = inflater.inflate(R.layout.newblankpic_dialog_layout,
      		                               (ViewGroup) findViewById(R.id.newblankpic_dialog_layout));
      		
      		// задание. что делать после того, как диалог откроется и изображение появится на экране
      		spPictureWidth = (EditText) layout.findViewById(R.id.newblankpic_width);
      	    // Prefilled with the display size: for a 480 by 800 display the fields show 480 and
      	    // 800.
      	    spPictureWidth.setText(Integer.toString(displayWidth));
      	    spPictureHeight = (EditText) layout.findViewById(R.id.newblankpic_height);
      	    spPictureHeight.setText(Integer.toString(displayHeight));
      		
        	  // The two EditTexts are read later from the button listener, so their values are
        	  // taken when Create is pressed, not when the dialog is built.
        	  builder = new AlertDialog.Builder(this); // создание диалога
        	  builder.setView(layout);
            	  
              // до вызова this.builder.create() диалог является непроявленным
        	  builder.setTitle(R.string.newpicture_msgtitle);
        	  	// далее задать обработчики нажатий на кнопки. они показываются только
           	  	// если задан соответствующий параметр
        	  builder.setPositiveButton(R.string.createbutton_text, new DialogInterface.OnClickListener() {
        		  // Create validates in order: empty text, more than 6 characters, a zero side,
        		  // then each side against its maximum. The || operators stop at the first true
        		  // test, so the empty and length tests run before parseInt. For example, width
        		  // "1200" with maxPictureWidth 1024 gives IDMSG_WRONGWIDTHHEIGHT.
        		  public void onClick(DialogInterface dialog, int id) {
        			  	// The length limit keeps each parsed side at most 999999, and the width
        			  	// and height limits are tested before the product below is formed.
        			  	if (spPictureWidth.getText().toString().equals("") || spPictureHeight.getText().toString().equals("") 
        			  		|| spPictureWidth.getText().toString().length()>6 || spPictureHeight.getText().toString().length()>6
        			  		|| Integer.parseInt(spPictureWidth.getText().toString())==0 || Integer.parseInt(spPictureHeight.getText().toString())==0
        			  		|| maxPictureWidth < Integer.parseInt(spPictureWidth.getText().toString())
        			  		|| maxPictureHeight < Integer.parseInt(spPictureHeight.getText().toString())) {
    					  	errorMessageType=IDMSG_WRONGWIDTHHEIGHT;
    					  	showDialog(IDD_ERRORMESSAGE);    				  		
        			  	}
        			  	else {
        			  		// Area check after both sides pass: with a limit of 1000000, 1024 by
        			  		// 1024 gives 1048576 and is rejected, while 1000 by 1000 passes
        			  		// exactly.
        			  		if ((maxPixelsAmount < Integer.parseInt(spPictureWidth.getText().toString())*
        			  				Integer.parseInt(spPictureHeight.getText().toString()))) {
        			  			// The error dialog's OK button reopens this size dialog, so the
        			  			// user can correct the size without restarting the flow.
        			  			errorMessageType=IDMSG_WRONGPIXELSAMOUNT;
        					  	showDialog(IDD_ERRORMESSAGE);
        			  		}
        			  		else {
		    					// Success writes the chosen size and the new-picture flag into the
		    					// result. A "CmdSave" of "yes" left by an earlier save step stays
		    					// in place, so the caller saves first and then creates the new
		    					// picture.
		    					answer.putExtra("newPicWidth",Integer.parseInt(spPictureWidth.getText().toString()));
		        		        answer.putExtra("newPicHeight",Integer.parseInt(spPictureHeight.getText().toString()));
								answer.putExtra("CmdNewBlankPicture","yes");
			    			    setResult(Activity.RESULT_OK,answer);
			    			    // The dialog is removed before finishing, so any later opening
			    			    // rebuilds it with fresh fields.
			    			    removeDialog(IDD_NEWBLANKPICTURE);
			    			    finish();
        			  		}
        			  	}
        		  }
        	  });
       	  
        	  // Cancel drops the whole new-picture flow: the queued save flag goes back to "no"
        	  // and the paths return to their launch values, so a later Back returns nothing from
        	  // this attempt.
        	  builder.setNegativeButton(R.string.cancelbutton_text, new DialogInterface.OnClickListener() {
        		  public void onClick(DialogInterface dialog, int id) {
        			  outputCmd=IDCMD_NONE;
        			  answer.putExtra("CmdSave","no");
        			  //удалить диалог из памяти. сделать родительскую activity просто активной
        			  saveFilePath = prevFilePath;
            		  saveFileName = prevFileName;
            		  openFilePath = prevFilePath;
            		  openFileName = prevFileName;
        			  removeDialog(IDD_NEWBLANKPICTURE);
        		  }
        	  });
        	  
        	  // Back dismisses the dialog without running either button handler, so outputCmd and
        	  // the paths are left as they were.
        	  builder.setCancelable(true); // возможность убрать окно диалога нажатием на кнопку "Back"
        	  adb=builder.create(); // создание диалога
              break;
              
          // диалог "Not Saved"
              case IDD_NOTSAVED:
          	    
            	// Unsaved-changes prompt shared by New picture, Open and Load from file. Yes saves
            	// first, No continues without saving, and Cancel ends the flow.
            	inflater = getLayoutInflater();
            		
            	  	// сделать прямоугольник, в который встраивается диалог
            		layout = inflater.inflate(R.layout.notsaved_dialog_layout,
            		                               (ViewGroup) findViewById(R.id.notsaved_dialog_layout));
      		
      			  // далее задать обработчики нажатий на кнопки. они показываются только
       	  			// если задан соответствующий параметр
            	  builder = new AlertDialog.Builder(this);
            	  builder.setView(layout);
            	  
                  // до вызова this.builder.create() диалог является непроявленным
            	  builder.setTitle(R.string.notsaved_title);
            	  builder.setMessage(R.string.notsaved_message);
            	  builder.setPositiveButton(R.string.yesbutton_text, new DialogInterface.OnClickListener() {
            		  // Yes with a known file name queues a save to the launch path and moves on
            		  // to the next step. Without a known name, it first opens the save browser;
            		  // onActivityResult then continues the original action using outputCmd.
            		  public void onClick(DialogInterface dialog, int id) {
            			  switch (outputCmd) {
            			  	// For a new picture, the next step is the size dialog rather than a
            			  	// browser.
            			  	case IDCMD_NEWBLANKPICTURE:
	            			  	if (SavedFirstTime) {
	                    			answer.putExtra("CmdSave","yes");
	                        		answer.putExtra("saveFilePath",prevFilePath);
	                        		answer.putExtra("saveFileName",prevFileName);
	                        		removeDialog(IDD_NOTSAVED);
		            			  	showDialog(IDD_NEWBLANKPICTURE);
	            			  	}
	            			  	else {
	            			  		removeDialog(IDD_NOTSAVED);
		            			  	startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
	            			  	}
	            			  	break;
            			  	case IDCMD_OPENPICTURE:
	            			  	if (SavedFirstTime) {
	                    			answer.putExtra("CmdSave","yes");
	                        		answer.putExtra("saveFilePath",prevFilePath);
	                        		answer.putExtra("saveFileName",prevFileName);
	                        		removeDialog(IDD_NOTSAVED);
		            			  	startFileBrowserActivity(FILEBROWSER_ACT_OPENFILE_ID);
	            			  	}
	            			  	else {
	            			  		removeDialog(IDD_NOTSAVED);
		            			  	startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
	            			  	}
	            			  	break;
            			  	// For Load from file, both branches open a browser, in the same way as
            			  	// the Open case.
            			  	case IDCMD_FILETOPICTURE:
	            			  	if (SavedFirstTime) {
	                    			answer.putExtra("CmdSave","yes");
	                        		answer.putExtra("saveFilePath",prevFilePath);
	                        		answer.putExtra("saveFileName",prevFileName);
	                        		removeDialog(IDD_NOTSAVED);
		            			  	startFileBrowserActivity(FILEBROWSER_ACT_FILETOPICTURE_ID);
	            			  	}
	            			  	else {
	        			  			startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
	            			  	}
	            			  	break;
            			  }
        			  	// Removes the prompt even when outputCmd matched no case above, so the
        			  	// dialog is always rebuilt the next time.
        			  	removeDialog(IDD_NOTSAVED);
            		  }
            	  });
           	  
            	  // Cancel clears outputCmd, so no later step continues the chosen action.
            	  builder.setNegativeButton(R.string.cancelbutton_text, new DialogInterface.OnClickListener() {
            		  public void onClick(DialogInterface dialog, int id) {
            			  outputCmd=IDCMD_NONE;
            			  removeDialog(IDD_NOTSAVED);
            		  }
            	  });

           	  builder.setNeutralButton(R.string.nobutton_text, new DialogInterface.OnClickListener() {
        		  // No skips saving and goes straight to the step the user chose; "CmdSave" stays
        		  // as it was.
        		  public void onClick(DialogInterface dialog, int id) {
        			  switch (outputCmd) {
        			  		case IDCMD_NEWBLANKPICTURE:
        			  			removeDialog(IDD_NOTSAVED);
        			  			showDialog(IDD_NEWBLANKPICTURE);
        			  			break;
        			  		case IDCMD_OPENPICTURE:
        			  			removeDialog(IDD_NOTSAVED);
        			  			startFileBrowserActivity(FILEBROWSER_ACT_OPENFILE_ID);
        			  			break;
        			  		case IDCMD_FILETOPICTURE:
        			  			removeDialog(IDD_NOTSAVED);
        			  			startFileBrowserActivity(FILEBROWSER_ACT_FILETOPICTURE_ID);
        			  			break;
        			  }
        			  
        			  removeDialog(IDD_NOTSAVED);
           		  	}
        		  });

            	  // Back here dismisses the dialog without changing outputCmd.
            	  builder.setCancelable(true); // возможность убрать окно диалога нажатием на кнопку "Back"
            	  adb=builder.create(); // создание диалога
                  break;
                  
              // Диалог "выбрано неправильное имя файла"
                  case IDD_ERRORMESSAGE:
              	    
                	// Error dialog shared by the file-name and size checks. Its text is fixed when
                	// it is built from errorMessageType, which is why every caller sets that field
                	// before showDialog.
                	inflater = getLayoutInflater();
                	
                	  	// сделать прямоугольник, в который встраивается диалог
                		layout = inflater.inflate(R.layout.errormessage_dialog_layout,
                		                               (ViewGroup) findViewById(R.id.errormessage_dialog_layout));
                  	  // далее задать обработчики нажатий на кнопки. они показываются только
            		  // если задан соответствующий параметр
                	  builder = new AlertDialog.Builder(this);
                	  builder.setView(layout);
                	  
           	        	 // Every file-name error uses the same title and message. Only the size
           	        	 // errors differ, and the width/height message appends maxPictureWidth.
           	        	 switch (errorMessageType) {
           	        		case IDMSG_SAVEWRONGFILENAME:
	           	        		builder.setTitle(R.string.wrongfilename_title);
		            			builder.setMessage(R.string.wrongfilename_message);
		            		case IDMSG_CALLWRONGFILENAME:
	           	        		builder.setTitle(R.string.wrongfilename_title);
		            			builder.setMessage(R.string.wrongfilename_message);
		            			break;
           	        		case IDMSG_CVISWRONGFILENAME:
	           	        		builder.setTitle(R.string.wrongfilename_title);
		            			builder.setMessage(R.string.wrongfilename_message);
		            			break;
           	        		case IDMSG_CGIFWRONGFILENAME:
	           	        		builder.setTitle(R.string.wrongfilename_title);
		            			builder.setMessage(R.string.wrongfilename_message);
		            			break;
           	        			
           	        		case IDMSG_CFRAMESWRONGFILENAME:
	           	        		builder.setTitle(R.string.wrongfilename_title);
		            			builder.setMessage(R.string.wrongfilename_message);
		            			break;
		            			
    	           	       	case IDMSG_OPENWRONGFILENAME:
    	           	       		builder.setTitle(R.string.wrongfilename_title);
    		            		builder.setMessage(R.string.wrongfilename_message);
    		            		break;
    	           	        case IDMSG_FILENOTEXISTS:
	           	        	  	builder.setTitle(R.string.wrongfilename_title);
		            			builder.setMessage(R.string.wrongfilename_message);
		            			break;
           	        		case IDMSG_WRONGWIDTHHEIGHT:
           	        			builder.setTitle(R.string.wrongwidthheight_title);
           	        			// With maxPictureWidth 2048, the message text ends with " 2048.".
           	        			builder.setMessage(getString(R.string.wrongwidthheight_message)+" "+maxPictureWidth+".");
		            			break;
           	        		case IDMSG_WRONGPIXELSAMOUNT:
           	        			builder.setTitle(R.string.wrongpixelsamount_title);
		            			builder.setMessage(R.string.wrongpixelsamount_message);
		            			break;
           	        	}
          	        
                	  builder.setIcon(R.drawable.alert_dialog_icon);
                	  // OK returns the user to the step that failed: the matching browser for name
                	  // errors, or the size dialog for size errors. Each case resets
                	  // errorMessageType first.
                	  builder.setPositiveButton(R.string.okbutton_text, new DialogInterface.OnClickListener() {
                		  public void onClick(DialogInterface dialog, int id) {
                			  switch (errorMessageType) {
                			  	case IDMSG_SAVEWRONGFILENAME:
    	            			  	errorMessageType=IDMSG_NOERROR;
    	            			  	removeDialog(IDD_ERRORMESSAGE);
    	            			  	startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
    	            			  	break;
                			  	// An invalid open-type name reopens the browser that produced it,
                			  	// chosen by outputCmd, so Open and Load from file each return to
                			  	// their own file filter.
                			  	case IDMSG_OPENWRONGFILENAME:
                			  		errorMessageType=IDMSG_NOERROR;
                			  		switch (outputCmd) {
    	            			  		case IDCMD_OPENPICTURE:
    	            				  		removeDialog(IDD_ERRORMESSAGE);
    	            				  		startFileBrowserActivity(FILEBROWSER_ACT_OPENFILE_ID);
    	            				  		break;
    	            			  		case IDCMD_FILETOPICTURE:
    	            				  		removeDialog(IDD_ERRORMESSAGE);
    	            				  		startFileBrowserActivity(FILEBROWSER_ACT_FILETOPICTURE_ID);
    	            				  		break;
    	            			  	}
    	            			  	break;
                			  	// The name was valid but no file exists, so the browser is shown
                			  	// again for another choice.
                			  	case IDMSG_FILENOTEXISTS:
    	            			  	errorMessageType=IDMSG_NOERROR;
    	            			  	switch (outputCmd) {
    		            			  		case IDCMD_OPENPICTURE:
    		            			  			removeDialog(IDD_ERRORMESSAGE);
    		            				  		startFileBrowserActivity(FILEBROWSER_ACT_OPENFILE_ID);
    		            				  		break;
    		            			  		case IDCMD_FILETOPICTURE:
    		            				  		removeDialog(IDD_ERRORMESSAGE);
    		            				  		startFileBrowserActivity(FILEBROWSER_ACT_FILETOPICTURE_ID);
    		            				  		break;
    		            			  	}
    	            			  	break;
                			  	// Convert all layers uses the current name without a browser, so
                			  	// OK only closes the dialog.
                			  	case IDMSG_CALLWRONGFILENAME:
                			  		errorMessageType=IDMSG_NOERROR;
                			  		removeDialog(IDD_ERRORMESSAGE);
                			  		break;
                			  	case IDMSG_CVISWRONGFILENAME:
                			  		errorMessageType=IDMSG_NOERROR;
                			  		removeDialog(IDD_ERRORMESSAGE);
                			  		startFileBrowserActivity(FILEBROWSER_ACT_CONVERTVISIBLE_ID);
                			  		break;
                			  	case IDMSG_CGIFWRONGFILENAME:
                			  		errorMessageType=IDMSG_NOERROR;
                			  		removeDialog(IDD_ERRORMESSAGE);
                			  		startFileBrowserActivity(FILEBROWSER_ACT_CONVERTTOGIF_ID);
                			  		break;
                			  	case IDMSG_CFRAMESWRONGFILENAME:
                			  		errorMessageType=IDMSG_NOERROR;
                			  		removeDialog(IDD_ERRORMESSAGE);
                			  		break;
                			  	// Both size errors go back to the size dialog, which is rebuilt
                			  	// with the display-size defaults.
                			  	case IDMSG_WRONGWIDTHHEIGHT:
               			  			errorMessageType=IDMSG_NOERROR;
               			  			removeDialog(IDD_ERRORMESSAGE);
               			  			showDialog(IDD_NEWBLANKPICTURE);
               			  			break;
	            			  	case IDMSG_WRONGPIXELSAMOUNT:
	            			  		errorMessageType=IDMSG_NOERROR;
	            			  		removeDialog(IDD_ERRORMESSAGE);
	            			  		showDialog(IDD_NEWBLANKPICTURE);
	            			  		break;		
                			  }
                			  // Removes the dialog even for message types not listed above.
                			  removeDialog(IDD_ERRORMESSAGE);
                		  }
                	  });
           	  
               	    builder.setCancelable(true); // возможность убрать окно диалога нажатием на кнопку "Back"
               	    adb=builder.create(); // создание диалога
               	    // Returns directly instead of using the break and shared return used by the
               	    // cases above.
               	    return adb;
              case IDD_OVERWRITE:
            	  // Shown when the chosen save or export target already exists. OK accepts the
            	  // overwrite and continues the action in outputCmd; Cancel reopens a browser so
            	  // the user can pick another name.
            	  adb = new AlertDialog.Builder(this)
            	  	.setTitle(R.string.overwrite_title)
            	  	.setMessage(R.string.overwrite_message)
            	  	.setPositiveButton(R.string.okbutton_text, new DialogInterface.OnClickListener() {
            	  		public void onClick(DialogInterface dialog, int whichButton) {
            	  			// The save-first flows (new, open, load) queue the save and then move
            	  			// on to their next step. Save as and the convert flows set their flag,
            	  			// publish the result and finish.
            	  			switch (outputCmd) {
            	  				case IDCMD_NEWBLANKPICTURE:
	            	  				answer.putExtra("CmdSave","yes");
			                		answer.putExtra("saveFilePath",saveFilePath);
			                		answer.putExtra("saveFileName",saveFileName);
			                		removeDialog(IDD_OVERWRITE);
			                		showDialog(IDD_NEWBLANKPICTURE);
			                		break;
            	  				case IDCMD_SAVEPICTUREAS:
	                     			answer.putExtra("CmdSave","yes");
	                        		answer.putExtra("saveFilePath",saveFilePath);
	                        		answer.putExtra("saveFileName",saveFileName);
	                	    		setResult(Activity.RESULT_OK,answer);
	                        		removeDialog(IDD_OVERWRITE);
	    	            			finish();
	                	    		break;
            	  				case IDCMD_OPENPICTURE:
	                     			answer.putExtra("CmdSave","yes");
	                        		answer.putExtra("saveFilePath",saveFilePath);
	                        		answer.putExtra("saveFileName",saveFileName);
	                	    		removeDialog(IDD_OVERWRITE);
	    	            			startFileBrowserActivity(FILEBROWSER_ACT_OPENFILE_ID);
	                	    		break;
            	  				case IDCMD_FILETOPICTURE:
	                     			answer.putExtra("CmdSave","yes");
	                        		answer.putExtra("saveFilePath",saveFilePath);
	                        		answer.putExtra("saveFileName",saveFileName);
	                	    		removeDialog(IDD_OVERWRITE);
	    	            			startFileBrowserActivity(FILEBROWSER_ACT_FILETOPICTURE_ID);
	                	    		break;
            	  				case IDCMD_CONVERTVISIBLE:
	                     			answer.putExtra("CmdConvertVisible","yes");
	                        		answer.putExtra("saveFilePath",saveFilePath);
	                        		answer.putExtra("saveFileName",saveFileName);
	                	    		setResult(Activity.RESULT_OK,answer);
	                        		removeDialog(IDD_OVERWRITE);
	    	            			finish();
	                	    		break;
            	  				case IDCMD_CONVERTTOGIF:
	                     			answer.putExtra("CmdConvertToGif","yes");
	                        		answer.putExtra("saveFilePath",saveFilePath);
	                        		answer.putExtra("saveFileName",saveFileName);
	                	    		setResult(Activity.RESULT_OK,answer);
	                        		removeDialog(IDD_OVERWRITE);
	    	            			finish();
	                	    		break;
            	  				// Convert all frames reaches this dialog from
            	  				// startFileBrowserActivity, using the current save name and a
            	  				// frame suffix.
            	  				case IDCMD_CONVERTALLFRAMES:
	                     			answer.putExtra("CmdConvertFrames","yes");
	                        		answer.putExtra("saveFilePath",saveFilePath);
	                        		answer.putExtra("saveFileName",saveFileName);
	                	    		setResult(Activity.RESULT_OK,answer);
	                        		removeDialog(IDD_OVERWRITE);
	    	            			finish();
	                	    		break;
            	  				case IDCMD_CONVERTALL:
	                     			answer.putExtra("CmdConvertAll","yes");
	                        		answer.putExtra("saveFilePath",saveFilePath);
	                        		answer.putExtra("saveFileName",saveFileName);
	                	    		setResult(Activity.RESULT_OK,answer);
	                        		removeDialog(IDD_OVERWRITE);
	    	            			finish();
	                	    		break;
            	  			}
        		    		removeDialog(IDD_OVERWRITE);
        	            }
            	  	})
            	  	.setNegativeButton(R.string.cancelbutton_text, new DialogInterface.OnClickListener() {
            	  		public void onClick(DialogInterface dialog, int whichButton) {
            	  			// For New picture, Open and Load from file, the overwrite prompt came
            	  			// from the save step, so Cancel reopens the save browser rather than
            	  			// the browser for the final action.
            	  			switch (outputCmd) {
            	  				case IDCMD_NEWBLANKPICTURE:
            	        		    removeDialog(IDD_OVERWRITE);
        	  			  			startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
        	  			  			break;
            	  				case IDCMD_SAVEPICTUREAS:
            	                	removeDialog(IDD_OVERWRITE);
        	    		    		startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
        	                		break;
            	  				case IDCMD_OPENPICTURE:
            	                	removeDialog(IDD_OVERWRITE);
        	    		    		startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
                			  		break;
            	  				case IDCMD_FILETOPICTURE:
            	                	removeDialog(IDD_OVERWRITE);
        	    		    		startFileBrowserActivity(FILEBROWSER_ACT_SAVEFILEAS_ID);
        	                		break;
            	  				case IDCMD_CONVERTVISIBLE:
            	                	removeDialog(IDD_OVERWRITE);
        	    		    		startFileBrowserActivity(FILEBROWSER_ACT_CONVERTVISIBLE_ID);
        	                		break;
            	  				case IDCMD_CONVERTALL:
            	                	removeDialog(IDD_OVERWRITE);
        	    		    		startFileBrowserActivity(FILEBROWSER_ACT_CONVERTALL_ID);
        	                		break;
            	  			}
            	    		// Covers any outputCmd value without its own case above.
            	    		removeDialog(IDD_OVERWRITE);
            	  		}
            	  	})
            	  	.setCancelable(true)
            	  	.create();
                    return adb;
          }
          // Reached after the New picture and Not saved cases, and for unknown ids, which return
          // null.
          return adb;
        }

        /**
         * Returns WRONGPATHNAME when any character falls outside the allowed set, FILEEXISTS when
         * the joined path names an existing file, and NOERROR otherwise. The path may hold '/' but
         * not '.', and the name may hold '.' but not '/'. For example, "/sdcard/my pics/" fails
         * because of the space. Empty strings pass both loops and go straight to the existence
         * test.
         */
        private int checkFileName(String fpath, String fname) {
        	int i;
        	int errorCode=IDFILEERR_WRONGPATHNAME;
        	String filenameValidSymbols= "._-01234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        	String pathValidSymbols;
        	pathValidSymbols= "/_-01234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        	// Each character is tested as a one-character substring against the allowed list; the
        	// first character that is not found ends the check.
        	for (i=0; i<fpath.length(); i++) if (pathValidSymbols.contains(fpath.substring(i,i+1))==false) return errorCode;
        	for (i=0; i<fname.length(); i++) if (filenameValidSymbols.contains(fname.substring(i,i+1))==false) return errorCode;
        	errorCode=IDFILEERR_NOERROR;
        	// fpath and fname are joined with no separator, so fpath must already end with '/'.
        	// For example, "/sdcard/pics/" and "sketch.pbx" give "/sdcard/pics/sketch.pbx".
        	File file = new File(fpath+fname);
        	if (file.exists()) return IDFILEERR_FILEEXISTS;
        	else return errorCode;
        }

      
    /**
     * Only delegates to the superclass.
     */
    public synchronized void onPause() {
    	super.onPause();
    }
    
	public synchronized void onResume() {
		super.onResume();
	}

	/**
	 * Only passes the change to the superclass.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

    /**
     * Handles the browser's answer with the "foldername" and "filename" extras. The name is
     * checked with the extension each flow saves under, and the flow then continues by outputCmd.
     * RESULT_CANCELED from a save or open browser restores the launch paths and clears outputCmd.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Read before the requestCode switch.
    	Bundle extra = data.getExtras();
  	
    	switch (requestCode) {
    		case FILEBROWSER_ACT_SAVEFILEAS_ID:
    		    if (Activity.RESULT_OK == resultCode) {
    				saveFilePath = extra.getString("foldername");
    				saveFileName = extra.getString("filename");
    				// The browser returns the name without the .pbx extension, so it is added
    				// before the existence test: "sketch" is tested as "sketch.pbx".
    				switch (checkFileName(saveFilePath, saveFileName+".pbx")) {
    	            	case IDFILEERR_FILEEXISTS:
    	            		showDialog(IDD_OVERWRITE);
    		            	break;
    	            	case IDFILEERR_NOERROR:
    	            		// A new, free name: each save-first flow queues the save and
    	            		// continues. New picture moves to the size dialog, Open and Load from
    	            		// file move to their browser, and Save as finishes.
    	            		switch (outputCmd) {
    	            			case IDCMD_NEWBLANKPICTURE:
    	            				answer.putExtra("CmdSave","yes");
    			                	answer.putExtra("saveFilePath",saveFilePath);
    			                	answer.putExtra("saveFileName",saveFileName);
    			                	showDialog(IDD_NEWBLANKPICTURE);
    			                	break;
    	            			case IDCMD_SAVEPICTUREAS:
    	            			    answer.putExtra("CmdSave","yes");
    			                	answer.putExtra("saveFilePath",saveFilePath);
    			                	answer.putExtra("saveFileName",saveFileName);
    			                	setResult(Activity.RESULT_OK,answer);
    			                	finish();
    			                	break;
    	            			case IDCMD_OPENPICTURE:
    	            			    answer.putExtra("CmdSave","yes");
    			                	answer.putExtra("saveFilePath",saveFilePath);
    			                	answer.putExtra("saveFileName",saveFileName);
    			                	startFileBrowserActivity(FILEBROWSER_ACT_OPENFILE_ID);
    			                	break;
    	            			case IDCMD_FILETOPICTURE:
    	            			    answer.putExtra("CmdSave","yes");
    			                	answer.putExtra("saveFilePath",saveFilePath);
    			                	answer.putExtra("saveFileName",saveFileName);
    			                	startFileBrowserActivity(FILEBROWSER_ACT_FILETOPICTURE_ID);
    			                	break;
    	            		}
    	            		break;
    	            	case IDFILEERR_WRONGPATHNAME:
			                errorMessageType=IDMSG_SAVEWRONGFILENAME;
			                showDialog(IDD_ERRORMESSAGE);
		                	break;
    	            }
    		    }
        		// Cancel returns the paths to the launch values, so a later Back does not carry a
        		// name that was never confirmed.
        		if (resultCode == Activity.RESULT_CANCELED) {
        			outputCmd=IDCMD_NONE;
        			saveFilePath = prevFilePath;
            		saveFileName = prevFileName;
            		openFilePath = prevFilePath;
            		openFileName = prevFileName;
        		}
                break;
    		case FILEBROWSER_ACT_OPENFILE_ID:
    		    if (Activity.RESULT_OK == resultCode) {
    				openFilePath = extra.getString("foldername");
    				openFileName = extra.getString("filename");
    				// For opening, the meanings are reversed: FILEEXISTS is success, and NOERROR
    				// means the name is valid but no such file exists.
    				switch (checkFileName(openFilePath, openFileName+".pbx")) {
    					case IDFILEERR_WRONGPATHNAME:
    		                errorMessageType=IDMSG_OPENWRONGFILENAME;
    		                showDialog(IDD_ERRORMESSAGE);
    	                	break;
    	            	case IDFILEERR_FILEEXISTS:
    	             		answer.putExtra("CmdOpen","yes");
    	                	answer.putExtra("openFilePath",openFilePath);
    	                	answer.putExtra("openFileName",openFileName);
    	                	setResult(Activity.RESULT_OK,answer);
    	                	finish();
    		            	break;
    	            	case IDFILEERR_NOERROR:
		                	errorMessageType=IDMSG_FILENOTEXISTS;
		                	showDialog(IDD_ERRORMESSAGE);
		                	break;
    					
    	            }
    		    }
        		if (resultCode == Activity.RESULT_CANCELED) {
        			outputCmd=IDCMD_NONE;
        			// Also drops a save queued by the not-saved prompt before this browser was
        			// opened.
        			answer.putExtra("CmdSave","no");
                	saveFilePath = prevFilePath;
            		saveFileName = prevFileName;
            		openFilePath = prevFilePath;
            		openFileName = prevFileName;
        		}
                break;
    		case FILEBROWSER_ACT_FILETOPICTURE_ID:
    		    if (Activity.RESULT_OK == resultCode) {
    				openFilePath = extra.getString("foldername");
    				openFileName = extra.getString("filename");
    				Log.d("filebrowser",openFilePath+" "+openFileName);
    				// No extension is appended, because this browser lists several image types;
    				// the name is checked as returned.
    				switch (checkFileName(openFilePath, openFileName)) {
    					case IDFILEERR_WRONGPATHNAME:
    		                errorMessageType=IDMSG_OPENWRONGFILENAME;
    		                showDialog(IDD_ERRORMESSAGE);
    	                	break;
    	            	case IDFILEERR_FILEEXISTS:
    	             		answer.putExtra("CmdPictureFromFile","yes");
    	                	answer.putExtra("openFilePath",openFilePath);
    	                	answer.putExtra("openFileName",openFileName);
    	                	setResult(Activity.RESULT_OK,answer);
    	                	finish();
    		            	break;
    	            	case IDFILEERR_NOERROR:
		                	errorMessageType=IDMSG_FILENOTEXISTS;
		                	showDialog(IDD_ERRORMESSAGE);
		                	break;
    					
    	            }
    		    }
        		if (resultCode == Activity.RESULT_CANCELED) {
        			outputCmd=IDCMD_NONE;
        			answer.putExtra("CmdSave","no");
                	saveFilePath = prevFilePath;
            		saveFileName = prevFileName;
            		openFilePath = prevFilePath;
            		openFileName = prevFileName;
        		}
                break;
    		case FILEBROWSER_ACT_CONVERTVISIBLE_ID:
    		    if (Activity.RESULT_OK == resultCode) {
    				saveFilePath = extra.getString("foldername");
    				saveFileName = extra.getString("filename");
    				// Exports check the name with the export extension, so "scene" is tested as
    				// "scene.jpg" here and as "scene.gif" in the GIF case below.
    				switch (checkFileName(saveFilePath, saveFileName+".jpg")) {
    		           	case IDFILEERR_WRONGPATHNAME:
    		           		errorMessageType=IDMSG_CVISWRONGFILENAME;
    		           		showDialog(IDD_ERRORMESSAGE);
    		            	break;
    		           	case IDFILEERR_FILEEXISTS:
    		           		showDialog(IDD_OVERWRITE);
   		            	break;
    		           	case IDFILEERR_NOERROR:
    		            	answer.putExtra("CmdConvertVisible","yes");
    	                	answer.putExtra("saveFilePath",saveFilePath);
    	                	answer.putExtra("saveFileName",saveFileName);
    	                	setResult(Activity.RESULT_OK,answer);
    	                	finish();
    	            	break;
    		    	}
    		    }
        		break;		
    		case FILEBROWSER_ACT_CONVERTTOGIF_ID:
    		    if (Activity.RESULT_OK == resultCode) {
    				saveFilePath = extra.getString("foldername");
    				saveFileName = extra.getString("filename");
    				switch (checkFileName(saveFilePath, saveFileName+".gif")) {
    		           	case IDFILEERR_WRONGPATHNAME:
    		           		errorMessageType=IDMSG_CGIFWRONGFILENAME;
    		           		showDialog(IDD_ERRORMESSAGE);
    		            	break;
    		           	case IDFILEERR_FILEEXISTS:
    		           		showDialog(IDD_OVERWRITE);
   		            	break;
    		           	case IDFILEERR_NOERROR:
    		            	answer.putExtra("CmdConvertToGif","yes");
    	                	answer.putExtra("saveFilePath",saveFilePath);
    	                	answer.putExtra("saveFileName",saveFileName);
    	                	setResult(Activity.RESULT_OK,answer);
    	                	finish();
    	            	break;
    		    	}
    		    }
        		break;
    		case FILEBROWSER_ACT_CONVERTALL_ID:
    		    if (Activity.RESULT_OK == resultCode) {
    				saveFilePath = extra.getString("foldername");
    				saveFileName = extra.getString("filename");
    				// The whole layer set is judged by its first file: if "name_layer01.jpg"
    				// exists, the overwrite prompt is shown.
    				switch (checkFileName(saveFilePath, saveFileName+"_layer01.jpg")) {
    		           	case IDFILEERR_WRONGPATHNAME:
    		           		errorMessageType=IDMSG_CALLWRONGFILENAME;
    		           		showDialog(IDD_ERRORMESSAGE);
    		            	break;
    		           	case IDFILEERR_FILEEXISTS:
    		           		showDialog(IDD_OVERWRITE);
   		            	break;
    		           	case IDFILEERR_NOERROR:
    		            	answer.putExtra("CmdConvertAll","yes");
    	                	answer.putExtra("saveFilePath",saveFilePath);
    	                	answer.putExtra("saveFileName",saveFileName);
    	                	setResult(Activity.RESULT_OK,answer);
    	                	finish();
    	            	break;
    		    	}
    		    }
        		break;
        	}
    	
    }
	
	/**
	 * Builds the FileBrowser Intent with the current save folder and name as the starting point, a
	 * title, and up to three extension filters, with empty strings for unused slots. The two
	 * "convert all" types never open a browser: they check the current name themselves and return
	 * before startActivityForResult.
	 */
	private void startFileBrowserActivity(int StartType) {
		Intent filebrowserActivity = new Intent();
	    filebrowserActivity.setClass(thisPreference, FileBrowser.class);
	      
		// Every browser type, Open included, starts from the save pair; the open pair is only
		// written by results.
		filebrowserActivity.putExtra("foldername",saveFilePath);
	    filebrowserActivity.putExtra("filename",saveFileName);
    	switch (StartType) {
    		case FILEBROWSER_ACT_SAVEFILEAS_ID:
		    	filebrowserActivity.putExtra("title",getString(R.string.savepicture_summary));
	        	filebrowserActivity.putExtra("ext1","pbx");
	        	filebrowserActivity.putExtra("ext2","");
    			filebrowserActivity.putExtra("ext3","");
	            break;
    		case FILEBROWSER_ACT_OPENFILE_ID:
		    	filebrowserActivity.putExtra("title",getString(R.string.openpicture_title));
		    	filebrowserActivity.putExtra("ext1","pbx");
				filebrowserActivity.putExtra("ext2","");
				filebrowserActivity.putExtra("ext3","");
				break;
    		case FILEBROWSER_ACT_CONVERTTOGIF_ID:
		    	filebrowserActivity.putExtra("title",getString(R.string.converttogif_activitytitle));
		    	filebrowserActivity.putExtra("ext1","gif");
				filebrowserActivity.putExtra("ext2","");
				filebrowserActivity.putExtra("ext3","");
				break;
    		case FILEBROWSER_ACT_CONVERTALLFRAMES_ID:
    			// кадры сохраняются под текущим именем без выбора файла
	    		switch (checkFileName(saveFilePath, saveFileName+"_frame01.jpg")) {
           			case IDFILEERR_WRONGPATHNAME:
           				errorMessageType=IDMSG_CFRAMESWRONGFILENAME;
           				showDialog(IDD_ERRORMESSAGE);
           				break;
           			case IDFILEERR_FILEEXISTS:
           				showDialog(IDD_OVERWRITE);
           				break;
           			case IDFILEERR_NOERROR:
           				answer.putExtra("CmdConvertFrames","yes");
           				answer.putExtra("saveFilePath",saveFilePath);
           				answer.putExtra("saveFileName",saveFileName);
           				setResult(Activity.RESULT_OK,answer);
           				finish();
           				break;
	    		}
	    		// Returns before startActivityForResult, so no browser opens for this type.
	    		return;
    		case FILEBROWSER_ACT_CONVERTALL_ID:
    			// слои сохраняются под текущим именем без выбора файла
	    		switch (checkFileName(saveFilePath, saveFileName+"_layer01.jpg")) {
           			case IDFILEERR_WRONGPATHNAME:
           				errorMessageType=IDMSG_CALLWRONGFILENAME;
           				showDialog(IDD_ERRORMESSAGE);
           				break;
           			case IDFILEERR_FILEEXISTS:
           				showDialog(IDD_OVERWRITE);
           				break;
           			case IDFILEERR_NOERROR:
           				answer.putExtra("CmdConvertAll","yes");
           				answer.putExtra("saveFilePath",saveFilePath);
           				answer.putExtra("saveFileName",saveFileName);
           				setResult(Activity.RESULT_OK,answer);
           				finish();
           				break;
	    		}
	    		return;
    		case FILEBROWSER_ACT_CONVERTVISIBLE_ID:
		    	filebrowserActivity.putExtra("title",getString(R.string.convertvisible_activitytitle));
		    	filebrowserActivity.putExtra("ext1","jpg");
				filebrowserActivity.putExtra("ext2","");
				filebrowserActivity.putExtra("ext3","");
				break;
    		// Load from file lists three image extensions, which is why its result is checked
    		// without an extension added.
    		case FILEBROWSER_ACT_FILETOPICTURE_ID:
		    	filebrowserActivity.putExtra("title",getString(R.string.picturefromfile_title));
		    	filebrowserActivity.putExtra("ext1","jpg");
				filebrowserActivity.putExtra("ext2","jpeg");
				filebrowserActivity.putExtra("ext3","bmp");
				break;
		}
	    // The StartType doubles as the request code, which onActivityResult uses to route the
	    // answer.
	    startActivityForResult(filebrowserActivity,StartType);
    }
}
