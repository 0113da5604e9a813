/*
 * Runs the drawing screen: at start it sizes the default picture and the pixel limit from the heap
 * limit and the display, builds the toolbars and the PencilBoxView, and routes every button click
 * to that view and its Layers object. File, color and layer screens are started for a result, and
 * onActivityResult feeds their answers back into Layers and the shared paint. Dialogs are built
 * lazily in onCreateDialog from IDD ids. Long file operations set Layers.threadRunningState, then
 * show a progress dialog that removeFileOperationDialog later removes. Small marker and counter
 * files under pencilbox/settings on external storage decide whether the feature notice and the
 * rating prompt appear.
 */
package com.calsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Implements both listener interfaces so that every toolbar button, the pen width and fps +/-
 * buttons, and the pen width seek bar all report to this one activity.
 */
public class CalsaNo extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Option menu item ids, matched in onOptionsItemSelected; the two values only need to differ
	 * from each other.
	 */
	private static final int FILE_MENU_ID = Menu.FIRST + 0;
	private static final int ABOUT_MENU_ID = Menu.FIRST + 4;
	
	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult to tell
	 * which screen answered.
	 */
	private static final int FILEPREFERENCES_ACT_ID = 101;
	private static final int LAYERSSETTINGS_ACT_ID = 102;
	private static final int PENCOLORPICKER_ACT_ID = 105;
	private static final int BGCOLORPICKER_ACT_ID = 106;
	
	/**
	 * Dialog ids for showDialog. onCreateDialog builds each one the first time it is shown and the
	 * platform caches it; the ids later passed to removeDialog are built afresh on their next
	 * show, so they pick up current values.
	 */
	private static final int IDD_ABOUT = 201;
	private static final int IDD_PICTUREINFO = 202;
	private static final int IDD_FILEOPERATION = 203;	
	private static final int IDD_APPQUIT = 204;
	private static final int IDD_PENWIDTH = 205;
	private static final int IDD_ERRORMESSAGE = 206;
	private static final int IDD_NEWFEATURES = 207;
	private static final int IDD_RATING = 208;
	private static final int IDD_NEWFRAME = 209;
	private static final int IDD_EDITFRAME = 210;
	private static final int IDD_DELETEFRAME = 211;
	private static final int IDD_DELETEALLFRAMESANDRUNANIMATIONWIZARD = 212;
	private static final int IDD_SETFPS = 213;
	private static final int IDD_OUTOFFRAMES = 214;
	private static final int IDD_RUNANIMATIONWIZARD = 215;
	private static final int IDD_PLAYANIMATION = 216;
	
	/**
	 * Set to this at the end of onCreate so that anonymous listener classes can reach the
	 * activity, where a bare this would mean the listener itself.
	 */
	private CalsaNo mainObject;
	/**
	 * Current pen color; replaced by the color picker result and copied into mPaint whenever it
	 * changes.
	 */
	public int penColor = Color.BLUE;
	/**
	 * Background color chosen in the color picker; onActivityResult only stores it and marks the
	 * picture unsaved.
	 */
	public int backgroundColor = Color.WHITE;
	
	/**
	 * Drawing view placed in mainviewframe; most actions go through its Layers field, which holds
	 * the picture, frames and save state.
	 */
	private PencilBoxView MainView;
	/**
	 * Shared stroke paint: round joins and caps, stroke style, width from penWidth, color from
	 * penColor.
	 */
	public Paint mPaint;
	
	/**
	 * Container of the drawing view; its measured height, not the display height, is used by the
	 * zoom-out test in onClick.
	 */
	public FrameLayout mainviewframe;
	
	private ImageButton undoButton, redoButton, fileButton, animationWizardButton;
	private ImageButton drawButton, moveButton, eraseButton, pencolorButton, backgroundcolorButton;
	private ImageButton penwidthButton, layersButton, zoomToolsButton, aboutButton;
	private ImageButton exitZoomToolsButton;
	private ImageButton zoomOutButton, zoom1Button, zoom2Button, zoom4Button, zoom8Button, layerMovingToolButton;
	private ImageButton firstFrameButton, prevFrameButton, playPauseButton, nextFrameButton, lastFrameButton;
	private ImageButton newFrameButton, editFrameButton, deleteFrameButton, setTimeButton, createGifButton, exitLayerMovingToolsButton; 
	private ImageButton resetLayerMovingButton;
	private ImageButton animationToolsButton;
	private ImageButton exitAnimationToolsButton;
	public TextView frameNumberText;
	/**
	 * The four toolbars; every switch in this class leaves only one of them visible.
	 */
	private HorizontalScrollView mainToolBar, zoomToolBar, animationToolBar;
	private HorizontalScrollView layerMovingToolBar;
	
	/**
	 * One Intent object reused for every launched screen, so extras put for one screen stay on it
	 * in later launches.
	 */
	private Intent settingsActivity = null;
	/**
	 * These pen width dialog views stay null until IDD_PENWIDTH is first built; onClick compares
	 * them by identity, so a null field simply never matches.
	 */
	private TextView penwidthValue;
	private TextView fpsValueTextView;
	private SeekBar penwidthSeekBar;
	/**
	 * Pen stroke width, kept in the range 1 to 100 by the pen width dialog.
	 */
	public int penWidth = 2;
	private Button penwidthincButton, penwidthdecButton, fpsDecButton, fpsIncButton;
	private ImageView penWidthImage;
	/**
	 * 200 by 150 preview image of the pen width, created with the pen width dialog and recycled in
	 * onDestroy.
	 */
	private Bitmap penWidthImageBmp;
	private Canvas penWidthImageCanvas;
	/**
	 * Last toast shown; each new toast cancels it first so messages do not queue up.
	 */
	public Toast toastText;
	/**
	 * Progress dialog for file operations; built in onCreateDialog under IDD_FILEOPERATION.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Raw display size in pixels, read once in onCreate.
	 */
	public int displayWidth,
			   displayHeight;
	/**
	 * Largest pixel count offered for a new picture; onCreate replaces the starting 1,000,000 by
	 * the heap-based limit or raises it to one full display.
	 */
	public int maxPixelsAmount = 1000000;
	/**
	 * Largest width and height, passed on to FilePreferences together with maxPixelsAmount.
	 */
	public final int maxPictureWidth = 10000;
	public final int maxPictureHeight = 10000;
	
	private AdView adView;
	private ContentResolver resolver;
	
	/**
	 * Heap limit in bytes from Runtime.maxMemory.
	 */
	public long deviceHeapLimit;
	/**
	 * Bytes of heap to keep free, read from the settings file as millions of bytes.
	 */
	public int minHeapRemain = 0;
	/**
	 * Default size for a new picture, derived in onCreate from the display and the heap.
	 */
	public int defaultPicWidth, defaultPicHeight;
	
	/**
	 * Set when the heap cannot hold two full ARGB display bitmaps after minHeapRemain is reserved.
	 */
	public boolean poorHardware = false;
	
	/**
	 * Restart counter: zero on a fresh start, otherwise the value saved in onSaveInstanceState.
	 */
	private int startCounter;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // A null bundle means a fresh start; a bundle without the key counts as one too.
	    if (null == savedInstanceState) {
	    	// first start of appliaction
		    startCounter = 0;
	    } else {
	    	// restart of application
	    	if (savedInstanceState.containsKey("StartCounter")) {
		    	startCounter = savedInstanceState.getInt("StartCounter");
	    	} else {
	    		// first start of appliaction
	    		startCounter = 0;
	    	}
	    }
	    
	    
	    //Query for the display resolution (height and width in pixels) 
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    
	    //Set the width and height variables 
	    displayWidth = display.getWidth(); 
	    displayHeight = display.getHeight();
	    
	    resolver = getContentResolver();
	    // Upper bound in bytes that this process may use for its heap.
	    deviceHeapLimit = Runtime.getRuntime().maxMemory();
	    // 12,000,000 bytes are kept free unless the settings file gives another amount.
	    minHeapRemain = getMinHeapRemainFromFile(12000000);

	    // setup parameters of application to current values of platform
	    if (((deviceHeapLimit - minHeapRemain)/(displayWidth * 4 * displayHeight) - 1) < 1) {
	    	poorHardware = true;
	    	// In landscape the picture keeps the display height and gets the width that the heap
	    	// left after one display bitmap allows. Example above: (2,777,216 - 1,536,000) / (480
	    	// * 4) = 646, so the default picture is 646x480.
	    	if (displayWidth > displayHeight) {
		    	defaultPicHeight = displayHeight;
	    		defaultPicWidth = (int)((deviceHeapLimit - minHeapRemain - displayWidth * 4 * displayHeight) / (defaultPicHeight * 4));
	    	} else {
	    		defaultPicWidth = displayWidth;
	    		defaultPicHeight = (int)((deviceHeapLimit - minHeapRemain - displayWidth * 4 * displayHeight) / (defaultPicWidth * 4));
	    	}
	    	// On a poor device the pixel limit shrinks to the default picture, 646 * 480 = 310,080
	    	// in the example.
	    	maxPixelsAmount = defaultPicWidth * defaultPicHeight;
	    } else {
	    	defaultPicWidth = displayWidth;
	    	defaultPicHeight = displayHeight;
	    	// Otherwise the limit is raised to at least one full display, so 1280x800 lifts it to
	    	// 1,024,000.
	    	if (maxPixelsAmount < displayWidth * displayHeight) {
		    	maxPixelsAmount = displayWidth * displayHeight;
	    	}
	    }
	    // The content view must be set before any findViewById below can find the frame and
	    // buttons.
	    setContentView(R.layout.main);
	    mainviewframe = (FrameLayout) findViewById(R.id.mainframe);
	    
        // Stroke style with round joins and caps, so lines are drawn as outlines with rounded ends
        // and corners.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(penColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(penWidth);
		mainToolBar = (HorizontalScrollView) findViewById(R.id.mainToolBar);
		zoomToolBar = (HorizontalScrollView) findViewById(R.id.zoomToolBar);
		animationToolBar = (HorizontalScrollView) findViewById(R.id.animationToolBar);
		layerMovingToolBar = (HorizontalScrollView) findViewById(R.id.layerMovingToolBar);
		// Start with only the main toolbar showing.
		mainToolBar.setVisibility(View.VISIBLE);
		zoomToolBar.setVisibility(View.GONE);
		animationToolBar.setVisibility(View.GONE);
		layerMovingToolBar.setVisibility(View.GONE);
        // The drawing view is created here and added to the frame; Layers is reached through it
        // from now on.
        MainView = new PencilBoxView(this);
        mainviewframe.addView(MainView);
        
        settingsActivity = new Intent();
        
        fileButton = (ImageButton) findViewById(R.id.file_button);
		undoButton = (ImageButton) findViewById(R.id.undo_button);
		redoButton = (ImageButton) findViewById(R.id.redo_button);
		drawButton = (ImageButton) findViewById(R.id.draw_button);
		moveButton = (ImageButton) findViewById(R.id.move_button);
		eraseButton = (ImageButton) findViewById(R.id.erase_button);
		pencolorButton = (ImageButton) findViewById(R.id.pencolor_button);
		backgroundcolorButton = (ImageButton) findViewById(R.id.background_button);
		penwidthButton = (ImageButton) findViewById(R.id.penwidth_button);
		layersButton = (ImageButton) findViewById(R.id.layers_button);
		layerMovingToolButton = (ImageButton) findViewById(R.id.layermovingtools_button);
		zoomToolsButton = (ImageButton) findViewById(R.id.zoomtools_button);
		animationToolsButton = (ImageButton) findViewById(R.id.animationtools_button);
		aboutButton = (ImageButton) findViewById(R.id.about_button);
		exitZoomToolsButton = (ImageButton) findViewById(R.id.exitzoomtools_button);
		zoomOutButton = (ImageButton) findViewById(R.id.zoomout_button);
		zoom1Button = (ImageButton) findViewById(R.id.scale1_button);
		zoom2Button = (ImageButton) findViewById(R.id.scale2_button);
		zoom4Button = (ImageButton) findViewById(R.id.scale4_button);
		zoom8Button = (ImageButton) findViewById(R.id.scale8_button);
		exitAnimationToolsButton = (ImageButton) findViewById(R.id.exitanimationtools_button);
		firstFrameButton = (ImageButton) findViewById(R.id.firstframe_button);
		prevFrameButton = (ImageButton) findViewById(R.id.prevframe_button);
		playPauseButton = (ImageButton) findViewById(R.id.playpause_button);
		nextFrameButton = (ImageButton) findViewById(R.id.nextframe_button);
		lastFrameButton = (ImageButton) findViewById(R.id.lastframe_button);
		newFrameButton = (ImageButton) findViewById(R.id.newframe_button);
		editFrameButton = (ImageButton) findViewById(R.id.editframe_button);
		deleteFrameButton = (ImageButton) findViewById(R.id.deleteframe_button);
		setTimeButton = (ImageButton) findViewById(R.id.settime_button);
		animationWizardButton = (ImageButton) findViewById(R.id.animationwizard_button);
		createGifButton = (ImageButton) findViewById(R.id.creategif_button);
		exitLayerMovingToolsButton = (ImageButton) findViewById(R.id.exitlayermovingtools_button);
		resetLayerMovingButton = (ImageButton) findViewById(R.id.resetlayermoving_button);
		frameNumberText = (TextView) findViewById(R.id.framenumber_text);

		// Every toolbar button reports to onClick, which tells them apart by identity.
		fileButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
		drawButton.setOnClickListener(this);
		moveButton.setOnClickListener(this);
		eraseButton.setOnClickListener(this);	
		pencolorButton.setOnClickListener(this);
		backgroundcolorButton.setOnClickListener(this);
		penwidthButton.setOnClickListener(this);
		layersButton.setOnClickListener(this);
		layerMovingToolButton.setOnClickListener(this);
		zoomToolsButton.setOnClickListener(this);
		animationToolsButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		exitZoomToolsButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);
		zoom1Button.setOnClickListener(this);
		zoom2Button.setOnClickListener(this);
		zoom4Button.setOnClickListener(this);
		zoom8Button.setOnClickListener(this);
        exitAnimationToolsButton.setOnClickListener(this);
        firstFrameButton.setOnClickListener(this);
        prevFrameButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        nextFrameButton.setOnClickListener(this);
        lastFrameButton.setOnClickListener(this);
        newFrameButton.setOnClickListener(this);
        editFrameButton.setOnClickListener(this);
        deleteFrameButton.setOnClickListener(this);
        setTimeButton.setOnClickListener(this);
        animationWizardButton.setOnClickListener(this);
        createGifButton.setOnClickListener(this);
		exitLayerMovingToolsButton.setOnClickListener(this);
		resetLayerMovingButton.setOnClickListener(this);
		
		// No toast yet, so the first toast has nothing to cancel.
		toastText = null;

		fileButton.setImageResource(R.drawable.disketa);
		undoButton.setImageResource(R.drawable.undo);
		redoButton.setImageResource(R.drawable.redo);
		drawButton.setImageResource(R.drawable.drawing);
		moveButton.setImageResource(R.drawable.shift);
		eraseButton.setImageResource(R.drawable.erasing);
		pencolorButton.setImageResource(R.drawable.pen_color);
		backgroundcolorButton.setImageResource(R.drawable.background_color);
		penwidthButton.setImageResource(R.drawable.pen_width);
		layersButton.setImageResource(R.drawable.layers);
		zoomToolsButton.setImageResource(R.drawable.zoom_tools);
		aboutButton.setImageResource(R.drawable.about);
		exitZoomToolsButton.setImageResource(R.drawable.exit);
		zoomOutButton.setImageResource(R.drawable.zoom_all);
		zoom1Button.setImageResource(R.drawable.zoom_x1);
		zoom2Button.setImageResource(R.drawable.zoom_x2);
		zoom4Button.setImageResource(R.drawable.zoom_x4);
		zoom8Button.setImageResource(R.drawable.zoom_x8);
        exitAnimationToolsButton.setImageResource(R.drawable.exit);
        exitLayerMovingToolsButton.setImageResource(R.drawable.exit);
		newFrameButton.setImageResource(R.drawable.add);
		deleteFrameButton.setImageResource(R.drawable.delete);
		createGifButton.setImageResource(R.drawable.disketa_gif);
		editFrameButton.setImageResource(R.drawable.drawing);
		layerMovingToolButton.setImageResource(R.drawable.layer_shift);
		resetLayerMovingButton.setImageResource(R.drawable.no_sign);
		firstFrameButton.setImageResource(R.drawable.first_frame);
		prevFrameButton.setImageResource(R.drawable.prev_frame);
		nextFrameButton.setImageResource(R.drawable.next_frame);
		lastFrameButton.setImageResource(R.drawable.last_frame);
		setTimeButton.setImageResource(R.drawable.set_fps);
		animationToolsButton.setImageResource(R.drawable.animation_mode);
		playPauseButton.setImageResource(R.drawable.play);
		animationWizardButton.setImageResource(R.drawable.animation_wizard);
		
		// Set before any dialog can be shown, because the dialog listeners use mainObject.
		mainObject = this;
		
		// Shows the feature notice unless its marker file exists; the check also creates the
		// settings folder the first time.
		if (!getDoNotShowFeaturesValue()) {
			showDialog(IDD_NEWFEATURES);
		}
		
        // Create the adView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        // Add the adView to it
        LinearLayout layout = (LinearLayout)findViewById(R.id.mainlayout);
        // Index 0 puts the ad banner before every other child of the main layout.
        layout.addView(adView, 0);
        
        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest();
        // Registers test devices for the ad request before it is loaded.
        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
        adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
        adView.loadAd(adRequest);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Only the back key is handled here; every other key goes to the platform.
	    boolean retVal;
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	// A saved picture needs no save prompt, so the app may close at once or first show the
	    	// rating dialog.
	    	if (MainView.Layers.isSaved()) {
	    		// no need to show dialog with question to save picture
		    	if (isTimeToRate()) {
		    		showDialog(IDD_RATING);
		    	} else {
	    			this.finish();
		    	}
	    	} else {
	    		// ask user if he wants to save picture before exit
	    		showDialog(IDD_APPQUIT);
	    	}
	        // Returning true keeps the platform from also running its own back handling and
	        // closing the activity.
	        retVal = true;
	        break;
	    default:
	        retVal = super.onKeyDown(keyCode, event);
	        break;
	    }
	    return retVal;
	}
	
	@Override
    public synchronized void onResume() {
        // Nothing beyond the platform behaviour is added on resume or pause.
        super.onResume();
	}
	
	@Override
	public synchronized void onPause() {
        super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Stores the counter plus one, so each restart through a saved state increases
	    // startCounter by one.
	    outState.putInt("StartCounter", startCounter + 1);
	}
	
	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		// Layers are flushed and finalized, and the preview bitmap is recycled, before the process
		// is ended.
		MainView.Layers.flushLayers();
		MainView.Layers.finalize();
		if (penWidthImageBmp != null) {
			penWidthImageBmp.recycle();
			penWidthImageBmp = null;
		}
		// Ends this app's own process, so the next launch starts from a fresh process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Two option menu entries: file screen and about dialog.
		menu.add(Menu.NONE, FILE_MENU_ID, Menu.NONE, R.string.file_menu);
	    menu.add(Menu.NONE, ABOUT_MENU_ID, Menu.NONE, R.string.about_menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem opt) {
		boolean returnValue = true;
		// Clears any transfer mode and restores full alpha on the shared paint before any menu
		// action runs.
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xFF);
		switch (opt.getItemId()) {
		case FILE_MENU_ID:
			callFilePreferences(false);
			break;
		case ABOUT_MENU_ID:
			showDialog(IDD_ABOUT);
			break;
		default:
			returnValue = super.onOptionsItemSelected(opt);
			break;
		}
		return returnValue;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        // Only RESULT_OK carries extras; a cancelled screen changes nothing.
        switch (resultCode) {
        	case Activity.RESULT_OK:
		        Bundle extra = data.getExtras();
		        switch (requestCode) {
		        	case FILEPREFERENCES_ACT_ID:
		        		// FilePreferences answers with a set of yes/no strings checked in a fixed
		        		// order: new blank, open, new from file, save, convert all layers, convert
		        		// visible layers, info, animated file, frames. The first yes wins, and the
		        		// result must carry every key up to that one, because each is compared
		        		// with equals on the returned string.
		        		if (extra.getString("CmdNewBlankPicture").equals("yes")) {
		        			// create new blank picture
		        			exitAnimationModeBeforeNewPicture();
		        			// Marks a background file operation as running; the progress dialog
		        			// shown next stays up until removeFileOperationDialog is called.
		        			MainView.Layers.threadRunningState = true;
		        			MainView.Layers.setSaveFilePath(extra.getString("saveFilePath"));
		        			MainView.Layers.setSaveFileName(extra.getString("saveFileName"));
		        			// CmdSave set to yes means the current picture is saved as part of
		        			// creating the new one.
		        			MainView.Layers.newPicture(extra.getInt("newPicWidth"), extra.getInt("newPicHeight"), (extra.getString("CmdSave").equals("yes")), true);
		        			showDialog(IDD_FILEOPERATION);
		        		} else {
		        			if (extra.getString("CmdOpen").equals("yes")) {
		        				// open image
			        			exitAnimationModeBeforeNewPicture();
			        			MainView.Layers.threadRunningState = true;
			        			MainView.Layers.setSaveFilePath(extra.getString("saveFilePath"));
			        			MainView.Layers.setSaveFileName(extra.getString("saveFileName"));
			        			MainView.Layers.setOpenFilePath(extra.getString("openFilePath"));
			        			MainView.Layers.setOpenFileName(extra.getString("openFileName"));
			        			// The open path needs both the target save location and the source
			        			// file location.
			        			MainView.Layers.openPicture(extra.getString("CmdSave").equals("yes"));
			        			showDialog(IDD_FILEOPERATION);
		        			} else {
			        			if (extra.getString("CmdPictureFromFile").equals("yes")) {
			        				// create new picture of file
			        				exitAnimationModeBeforeNewPicture();
				        			MainView.Layers.threadRunningState = true;
			        				MainView.Layers.setSaveFilePath(extra.getString("saveFilePath"));
				        			MainView.Layers.setSaveFileName(extra.getString("saveFileName"));
				        			MainView.Layers.setOpenFilePath(extra.getString("openFilePath"));
				        			MainView.Layers.setOpenFileName(extra.getString("openFileName"));
				        			MainView.Layers.newPictureFromFile(extra.getString("CmdSave").equals("yes"));
				        			showDialog(IDD_FILEOPERATION);
			        			} else {
				        			// A plain save only reaches here when none of the three
				        			// picture-replacing commands was chosen.
				        			if (extra.getString("CmdSave").equals("yes")) {
				        				// save image
				        				MainView.Layers.threadRunningState = true;
				        				MainView.Layers.setSaveFilePath(extra.getString("saveFilePath"));
					        			MainView.Layers.setSaveFileName(extra.getString("saveFileName"));
				        				MainView.Layers.savePicture();
				        				showDialog(IDD_FILEOPERATION);	
				        			} else {
					        			// Conversions use their own convert path and name, so the
					        			// picture's save location is left as it was.
					        			if (extra.getString("CmdConvertAll").equals("yes")) {
					        				// convert picture with all layers into file
					        				MainView.Layers.threadRunningState = true;
					        				MainView.Layers.setConvertFilePath(extra.getString("saveFilePath"));
						        			MainView.Layers.setConvertFileName(extra.getString("saveFileName"));
					        				MainView.Layers.convertAllLayers();
					        				showDialog(IDD_FILEOPERATION);
					        			} else {
						        			if (extra.getString("CmdConvertVisible").equals("yes")) {
						        				// convert picture with only visible layers into file
						        				MainView.Layers.threadRunningState = true;
						        				MainView.Layers.setConvertFilePath(extra.getString("saveFilePath"));
							        			MainView.Layers.setConvertFileName(extra.getString("saveFileName"));
						        				MainView.Layers.convertVisibleLayers();
						        				showDialog(IDD_FILEOPERATION);	
						        			} else {
						        				// Picture info needs no background work, so no
						        				// progress dialog is shown.
						        				if (extra.getString("CmdPictureInfo").equals("yes")) {
						        					showDialog(IDD_PICTUREINFO);
						        				} else {
						        					if (extra.getString("CmdConvertToGif").equals("yes")) {
						        						// convert all frames to animated file
						        						if (MainView.Layers.getFramesNumber() == 0) {
						        							showDialog(IDD_OUTOFFRAMES);
						        						} else {
							        						MainView.Layers.threadRunningState = true;
							        						MainView.Layers.setConvertFilePath(extra.getString("saveFilePath"));
								        					MainView.Layers.setConvertFileName(extra.getString("saveFileName"));
							        						MainView.Layers.convertToGif();
							        						showDialog(IDD_FILEOPERATION);
						        						}
						        					} else {
						        						if (extra.getString("CmdConvertFrames").equals("yes")) {
						        							// convert all frames to standalone pictures
						        							if (MainView.Layers.getFramesNumber() == 0) {
							        							showDialog(IDD_OUTOFFRAMES);
							        						} else {
								        						MainView.Layers.threadRunningState = true;
								        						MainView.Layers.setConvertFilePath(extra.getString("saveFilePath"));
									        					MainView.Layers.setConvertFileName(extra.getString("saveFileName"));
								        						MainView.Layers.convertAllFrames();
								        						showDialog(IDD_FILEOPERATION);
							        						}
						        						}
						        					}
						        				}
						        			}
						        		}
				        			}
			        			}
		        			}
		        		}
		        		break;
		        	case LAYERSSETTINGS_ACT_ID:
		        		// Layers change only when SettingsChanged is IDE_SETTINGSCHANGED. The canvas
		        		// is then pointed at the active layer's bitmap so that drawing goes to the
		        		// layer now active.
		        		if (LayersSettings.IDE_SETTINGSCHANGED == extra.getInt("SettingsChanged")) {
		        			MainView.Layers.applySettings(extra, true);
		        			MainView.mCanvas.setBitmap(MainView.Layers.getActiveLayer());
		        		}
		        		break;
		            case PENCOLORPICKER_ACT_ID:
		            	// The picker returns both the chosen color and its possibly edited
		            	// palette; the palette replaces the one kept in Layers.
		            	penColor = extra.getInt("PickedColor");
		            	MainView.Layers.paletteColors = extra.getIntArray("ColorPalette");
		                mPaint.setColor(penColor);
		                MainView.Layers.setSavedFalse();
		                break;
		            case BGCOLORPICKER_ACT_ID:
		            	// Changing the background also marks the picture unsaved, but mPaint is
		            	// left unchanged.
		            	backgroundColor = extra.getInt("PickedColor");
		                MainView.Layers.paletteColors = extra.getIntArray("ColorPalette");
		                MainView.Layers.setSavedFalse();
		                break;
		        }
        	break;
	        case Activity.RESULT_CANCELED:
	            break;
        }

	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Builds the dialog for an id; null for an unknown id.
        Dialog dialog = null;
        View layout = null;
        LayoutInflater inflater;
        switch(id) {
        case IDD_ABOUT:
        	inflater = getLayoutInflater();
        	// The about text comes from resources and gets a 5 pixel padding on each side.
        	layout = inflater.inflate(R.layout.about_dialog_layout, (ViewGroup) findViewById(R.id.about_dialog_layout));
        	TextView text = (TextView) layout.findViewById(R.id.about_text);
        	text.setText(R.string.about_text);
        	text.setPadding(5, 5, 5, 5);
        	Button otherappsButton = (Button) layout.findViewById(R.id.other_apps);
        	// Opens the OtherApps screen through the shared Intent, using mainObject as the
        	// context because this is the click listener here.
        	otherappsButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				settingsActivity.setClass(mainObject, OtherApps.class);
    				startActivity(settingsActivity);
    			}
    		});
        	AlertDialog.Builder builderAbout = new AlertDialog.Builder(this);
        	builderAbout.setView(layout);
        	builderAbout.setIcon(R.drawable.icon);
        	builderAbout.setTitle(R.string.about_title);
        	builderAbout.setPositiveButton(R.string.closebutton_text,
         			new DialogInterface.OnClickListener() {
         		         public void onClick(DialogInterface dialog, int id) {
         		        }
        	});
        	// The about dialog closes only through its button.
        	builderAbout.setCancelable(false);
        	dialog = builderAbout.create();
        	break;
        case IDD_PICTUREINFO:
        	inflater = getLayoutInflater();
        	layout = inflater.inflate(R.layout.pictureinfo_dialog_layout, (ViewGroup) findViewById(R.id.pictureinfo_dialog_layout));
        	
        	TextView textFileName = (TextView) layout.findViewById(R.id.filename_info);
        	// File name and folder are shown only after the picture has been saved at least once;
        	// before that they stay empty.
        	textFileName.setText(getString(R.string.filename_info) + " " + ((MainView.Layers.isSavedFirstTime()) ? MainView.Layers.getSaveFileName() : ""));
        	TextView textFilePath = (TextView) layout.findViewById(R.id.filepath_info);
        	textFilePath.setText(getString(R.string.folder_info) + " " + ((MainView.Layers.isSavedFirstTime()) ? MainView.Layers.getSaveFilePath() : ""));
        	TextView textWidth = (TextView) layout.findViewById(R.id.width_info);
        	textWidth.setText(getString(R.string.picturewidth_info) + " " + MainView.Layers.getBitmapWidth());
        	TextView textHeight = (TextView) layout.findViewById(R.id.height_info);
        	textHeight.setText(getString(R.string.pictureheight_info) + " " + MainView.Layers.getBitmapHeight());
        	TextView textLayersNumber = (TextView) layout.findViewById(R.id.layersnumber_info);
        	textLayersNumber.setText(getString(R.string.layersamount_info) + " " + MainView.Layers.getLayersNumber());
        	TextView textMaxLayersNumber = (TextView) layout.findViewById(R.id.maxlayersnumber_info);
        	textMaxLayersNumber.setText(getString(R.string.layerslimit_info) + "  " + MainView.Layers.getMaxLayersAmount());

        	AlertDialog.Builder builderPicInfo = new AlertDialog.Builder(this);
            builderPicInfo.setView(layout);
            builderPicInfo.setTitle(R.string.info_title);
            builderPicInfo.setPositiveButton(R.string.okbutton_text,
        			new DialogInterface.OnClickListener() {
        		         public void onClick(DialogInterface dialog, int id) {
        		             // Removing rather than dismissing makes the next picture info dialog
        		             // show current values.
        		             removeDialog(IDD_PICTUREINFO); 
        		        }
           	});
            builderPicInfo.setCancelable(false);
        	dialog = builderPicInfo.create();
        	break;
        case IDD_FILEOPERATION:
        	// The same object is kept in progressDialog; it has no progress value and cannot be
        	// cancelled by the user.
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.pleasewait_text));    	
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            dialog = progressDialog;
        	break;
        case IDD_APPQUIT:
        	AlertDialog.Builder builderAppQuit = new AlertDialog.Builder(this);
        	builderAppQuit.setTitle(R.string.unsavedonquit_title);
        	builderAppQuit.setMessage(R.string.unsavedonquit_message);

        	builderAppQuit.setPositiveButton(R.string.okbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 // Leaving layer moving mode first calls resetLayerShift instead of
                        	 // shiftActiveLayer, then returns to the main toolbar before the file
                        	 // screen opens for saving.
                        	 if (MainView.layerMovingMode) {
                        		 MainView.resetLayerShift();
                        		 mainToolBar.setVisibility(View.VISIBLE);
                        		 zoomToolBar.setVisibility(View.GONE);
                        		 animationToolBar.setVisibility(View.GONE);
                        		 layerMovingToolBar.setVisibility(View.GONE);
                        		 MainView.setLayerMovingModeOff();
                        	 }
                        	 // Opens the file screen so the user can save; the app is not closed
                        	 // on this path.
                        	 callFilePreferences(false);
                         }
                     });

        	builderAppQuit.setNegativeButton(R.string.cancelbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             // do nothing
                         }
                     });

        	// The neutral button quits without saving, going through the rating check the same way
        	// as the back key.
        	builderAppQuit.setNeutralButton(R.string.nobutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 if (isTimeToRate()) {
                        		 showDialog(IDD_RATING);
                        	 } else {
                        		 finish();
                        	 }
                         }
                     });
            // The quit dialog can be cancelled with back, which keeps the app open.
            builderAppQuit.setCancelable(true);
        	dialog = builderAppQuit.create();
        	break;
        case IDD_PENWIDTH:
        	inflater = getLayoutInflater();
        	layout = inflater.inflate(R.layout.penwidth_dialog_layout, (ViewGroup) findViewById(R.id.penwidth_dialog_layout));
        	penwidthValue = (TextView) layout.findViewById(R.id.penwidth_textview);
        	penwidthSeekBar = (SeekBar) layout.findViewById(R.id.penwidth_seekbar);
        	penwidthincButton = (Button) layout.findViewById(R.id.penwidthinc_button);
        	penwidthdecButton = (Button) layout.findViewById(R.id.penwidthdec_button);
        	penWidthImage = (ImageView) layout.findViewById(R.id.penwidthimage);
        	
        	// The text view holds the working width; the seek bar runs 0 to 99 and stands for
        	// widths 1 to 100, so width 2 is progress 1.
        	penwidthValue.setText(Integer.toString(penWidth));

        	penwidthSeekBar.setMax(99); // Maximum of 99
        	penwidthSeekBar.setProgress(penWidth - 1); // seek bar
        	penwidthSeekBar.setOnSeekBarChangeListener(this);
        	penwidthSeekBar.setPadding(5, 5, 5, 5);
            
            penwidthincButton.setOnClickListener(this);
            penwidthdecButton.setOnClickListener(this);

            AlertDialog.Builder builderPenWidth = new AlertDialog.Builder(this);
        	builderPenWidth.setView(layout);
            builderPenWidth.setTitle(R.string.penwidth_msgtitle);
            builderPenWidth.setPositiveButton(R.string.okbutton_text,
        			new DialogInterface.OnClickListener() {
        		         public void onClick(DialogInterface dialog, int id) {
        		        	 // The width is taken back from the text view, which the seek bar and
        		        	 // +/- buttons keep between 1 and 100.
        		        	 penWidth = Integer.parseInt(penwidthValue.getText().toString());
        		        	 mPaint.setStrokeWidth(penWidth);
        		        	 removeDialog(IDD_PENWIDTH); 
        		        }
           	});
            builderPenWidth.setNegativeButton(R.string.cancelbutton_text,
        			new DialogInterface.OnClickListener() {
        		         public void onClick(DialogInterface dialog, int id) {
        		        	 removeDialog(IDD_PENWIDTH); 
        		        }
           	});
        	builderPenWidth.setCancelable(true);
        	
        	// A new preview bitmap and canvas are made each time the dialog is built;
        	// drawPenWidthSample needs both to be set.
        	penWidthImageBmp = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        	penWidthImageCanvas = new Canvas(penWidthImageBmp);
        	drawPenWidthSample(penWidth);

        	dialog = builderPenWidth.create();
        	break;
        // Error notice whose OK button shows the pen width dialog again.
        case IDD_ERRORMESSAGE:
            AlertDialog.Builder builderErrorMessage = new AlertDialog.Builder(this);
        	builderErrorMessage.setView(layout);
            builderErrorMessage.setIcon(R.drawable.alert_dialog_icon);
        	builderErrorMessage.setTitle(R.string.wrongpenwidth_title);
        	builderErrorMessage.setMessage(R.string.wrongpenwidth_message);

            builderErrorMessage.setPositiveButton(R.string.okbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 showDialog(IDD_PENWIDTH);
                         }
                     });
            builderErrorMessage.setCancelable(true);
        	dialog = builderErrorMessage.create();
        	break;
        case IDD_NEWFEATURES:
        	inflater = getLayoutInflater();
        	layout = inflater.inflate(R.layout.features_dialog_layout, (ViewGroup) findViewById(R.id.features_dialog_layout));
        	// Declared final so the button listener can read the checkbox when the dialog closes.
        	final CheckBox cb = (CheckBox) layout.findViewById(R.id.donotshow_box);
            AlertDialog.Builder builderNewFeatures = new AlertDialog.Builder(this);
        	builderNewFeatures.setView(layout);
            builderNewFeatures.setPositiveButton(R.string.closebutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
	                    	 // Ticking the box creates the marker file, which stops the notice at
	                    	 // later starts.
	                    	 if (cb.isChecked()) {
	                    		 setDoNotShowFeaturesOn();
	                    	 }
                         }
                     });
            builderNewFeatures.setCancelable(true);
        	dialog = builderNewFeatures.create();
        	break;
        case IDD_RATING:
        	inflater = getLayoutInflater();
        	layout = inflater.inflate(R.layout.rating_dialog_layout, (ViewGroup) findViewById(R.id.rating_dialog_layout));
        	final CheckBox cb_rd = (CheckBox) layout.findViewById(R.id.donotshowratingdialog_box);
            AlertDialog.Builder builderRate = new AlertDialog.Builder(this);
        	builderRate.setView(layout);
            builderRate.setIcon(R.drawable.icon);
        	builderRate.setTitle(R.string.rateapplication_title);
        	builderRate.setPositiveButton(R.string.launchgoogleplay_buttontext,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
	                    	if (cb_rd.isChecked()) {
	                    		// Writing the sentinel value stops the rating check from ever
	                    		// answering true again.
	                    		setDoNotShowRateDialog();
	                    	}
	                    	// launch using intent to Google Play
	                    	Intent launchGooglePlay = new Intent(Intent.ACTION_VIEW, 
	                                   Uri.parse("market://details?id=com.calsano"));
	                    	startActivity(launchGooglePlay);
                         }
                     });
        	builderRate.setNegativeButton(R.string.justquit_buttontext,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
	                   	   if (cb_rd.isChecked()) {
	                   		   setDoNotShowRateDialog();
	                   	   }
	                   	   // Either button ends the activity; the rating dialog cannot be
	                   	   // cancelled another way.
	                   	   finish();
                        }
                    });
            builderRate.setCancelable(false);
        	dialog = builderRate.create();
        	break;
        case IDD_NEWFRAME:
        	// Item positions 0 to 3 map to the cases in the click listener below.
        	final String[] newFrameDialogItems = {
        			getString(R.string.newframetolastposition_text),
        			getString(R.string.newframereplacecurrent_text),
        			getString(R.string.newframebeforecurrent_text),
        			getString(R.string.newframeaftercurrent_text)
        	};
            AlertDialog.Builder builderNewFrame = new AlertDialog.Builder(this);
            builderNewFrame.setTitle(getString(R.string.newframe_title));
            builderNewFrame.setItems(newFrameDialogItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int itemnum) {
                    switch (itemnum) {
                    case 0:
                    	// new frame to the last position
                        MainView.Layers.addNewFrameToTheLastPosition();
                        break;
                    case 1:
                    	// replace current frame by new blank frame
                        MainView.Layers.addNewFrameReplaceCurrent();
                        break;
                    case 2:
                    	// make a copy of current frame and insert to the position before current
                        MainView.Layers.addNewFrameBeforeCurrent();
                        break;
                    case 3:
                    	// make a copy of current frame and insert to the position after current
                        MainView.Layers.addNewFrameAfterCurrent();
                        break;
                    default:
                        break;

                    }
                    // Removed after each choice so the list is built again next time.
                    removeDialog(IDD_NEWFRAME);
                }
            });
            dialog = builderNewFrame.create();
        	break;
        case IDD_EDITFRAME:
        	AlertDialog.Builder builderEditFrame = new AlertDialog.Builder(this);
        	builderEditFrame.setTitle(R.string.editframe_title);
        	builderEditFrame.setMessage(getString(R.string.editframe_message));

        	builderEditFrame.setPositiveButton(R.string.okbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 // The current frame is prepared for editing, then the screen goes
                        	 // back to the main toolbar with animation mode off.
                        	 MainView.Layers.prepareFrameForEdition();
                        	 // go to the main tool bar
                        	 mainToolBar.setVisibility(View.VISIBLE);
                        	 zoomToolBar.setVisibility(View.GONE);
                        	 animationToolBar.setVisibility(View.GONE);
                    		 layerMovingToolBar.setVisibility(View.GONE);
                    		 MainView.setAnimationModeOff();
                         }
                     });

        	builderEditFrame.setNegativeButton(R.string.cancelbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             // do nothing
                         }
                     });

            builderEditFrame.setCancelable(true);
        	dialog = builderEditFrame.create();
        	break;
        case IDD_DELETEFRAME:
        	AlertDialog.Builder builderDeleteFrame = new AlertDialog.Builder(this);
        	builderDeleteFrame.setTitle(R.string.deleteframe_title);

        	builderDeleteFrame.setPositiveButton(R.string.okbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 MainView.Layers.deleteCurrentFrame();
                         }
                     });

        	builderDeleteFrame.setNegativeButton(R.string.cancelbutton_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });

            builderDeleteFrame.setCancelable(true);
        	dialog = builderDeleteFrame.create();
        	break;
        case IDD_DELETEALLFRAMESANDRUNANIMATIONWIZARD:
        	AlertDialog.Builder builderDeleteFramesAndRunWizard = new AlertDialog.Builder(this);
        	builderDeleteFramesAndRunWizard.setTitle(R.string.deleteallframes_title);
        	builderDeleteFramesAndRunWizard.setMessage(R.string.deleteallframes_message);

        	builderDeleteFramesAndRunWizard.setPositiveButton(R.string.okbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 // All frames are deleted before the wizard runs, then the user is
                        	 // asked whether to play the result.
                        	 MainView.Layers.deleteAllFrames();
                        	 MainView.Layers.animationWizardAction();
                        	 showDialog(IDD_PLAYANIMATION);
                         }
                     });

        	builderDeleteFramesAndRunWizard.setNegativeButton(R.string.cancelbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             // do nothing
                         }
                     });

            builderDeleteFramesAndRunWizard.setCancelable(true);
        	dialog = builderDeleteFramesAndRunWizard.create();
        	break;
        case IDD_SETFPS:
        	inflater = getLayoutInflater();
    		layout = inflater.inflate(R.layout.setfps_dialog_layout, (ViewGroup) findViewById(R.id.setfps_dialog_layout));
        	AlertDialog.Builder builderSetFps = new AlertDialog.Builder(this);
        	builderSetFps.setView(layout);
        	builderSetFps.setTitle(R.string.setfps_title);
        	builderSetFps.setMessage(R.string.setfps_message);
        	fpsValueTextView = (TextView) layout.findViewById(R.id.setfps_textview);
        	fpsDecButton = (Button) layout.findViewById(R.id.fpsdec_button);
        	fpsIncButton = (Button) layout.findViewById(R.id.fpsinc_button);
        	fpsDecButton.setOnClickListener(this);
            fpsIncButton.setOnClickListener(this);
            // The counter starts from the fps value currently stored in Layers.
            fpsValueTextView.setText(String.valueOf(MainView.Layers.getFpsValue()));

        	builderSetFps.setPositiveButton(R.string.okbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 // The fps text is parsed back; the +/- buttons keep it between 1 and
                        	 // 24.
                        	 MainView.Layers.setFpsValue(Integer.parseInt(fpsValueTextView.getText().toString()));
                        	 removeDialog(IDD_SETFPS);
                         }
                     });

        	builderSetFps.setNegativeButton(R.string.cancelbutton_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	removeDialog(IDD_SETFPS);
                        }
                    });

            builderSetFps.setCancelable(true);
        	dialog = builderSetFps.create();
        	break;
        case IDD_OUTOFFRAMES:
        	AlertDialog.Builder builderOutOfFrames = new AlertDialog.Builder(this);
        	builderOutOfFrames.setTitle(R.string.outofframes_title);
        	builderOutOfFrames.setMessage(R.string.outofframes_message);

        	builderOutOfFrames.setPositiveButton(R.string.okbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             // do nothing
                         }
                     });

            builderOutOfFrames.setCancelable(true);
        	dialog = builderOutOfFrames.create();
        	break;
        case IDD_RUNANIMATIONWIZARD:
        	AlertDialog.Builder builderRunAnimationWizard = new AlertDialog.Builder(this);
        	builderRunAnimationWizard.setTitle(R.string.runanimationwizard_title);
        	builderRunAnimationWizard.setMessage(R.string.runanimationwizard_message);

        	builderRunAnimationWizard.setPositiveButton(R.string.okbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 MainView.Layers.animationWizardAction();
                        	 showDialog(IDD_PLAYANIMATION);
                         }
                     });

            builderRunAnimationWizard.setNegativeButton(R.string.cancelbutton_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });

            builderRunAnimationWizard.setCancelable(true);
        	dialog = builderRunAnimationWizard.create();
        	break;
        case IDD_PLAYANIMATION:
        	AlertDialog.Builder builderPlayAnimation = new AlertDialog.Builder(this);
        	builderPlayAnimation.setTitle(R.string.playanimation_title);

        	builderPlayAnimation.setPositiveButton(R.string.okbutton_text,
                     new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	 // Reuses the play/pause branch of onClick so button states, icon and
                        	 // play mode change the same way as a tap.
                        	 mainObject.onClick(playPauseButton);
                         }
                     });

            builderPlayAnimation.setNegativeButton(R.string.cancelbutton_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });
            
            builderPlayAnimation.setCancelable(true);
        	dialog = builderPlayAnimation.create();
        	break;
        }

        return dialog;
    }
	
	/**
	 * Draws a blue horizontal line of the given width across a white preview image and shows it;
	 * does nothing until the pen width dialog has made the bitmap and canvas.
	 */
	private void drawPenWidthSample(int penwidth) {
		if (penWidthImageBmp != null && penWidthImageCanvas != null) {
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(penwidth);
	        mPaint.setColor(Color.BLUE);
	        penWidthImageCanvas.drawColor(Color.WHITE);
	        // The line sits at mid height and is inset by 10 plus width/8 at each end. Example:
	        // width 40 on the 200x150 bitmap draws from x 15 to x 185 at y 75.
	        penWidthImageCanvas.drawLine(10 + (penwidth/8), penWidthImageBmp.getHeight()/2, penWidthImageBmp.getWidth() - 10 - (penwidth/8), penWidthImageBmp.getHeight()/2, mPaint);
	        penWidthImage.setImageBitmap(penWidthImageBmp);
		}
	}

	/**
	 * Public so the progress dialog can be cleared from outside this class; removeDialog makes the
	 * next file operation build a new one.
	 */
	public void removeFileOperationDialog() {
		removeDialog(IDD_FILEOPERATION);
	}
	
	/**
	 * Opens FilePreferences for a result with the save state, the save location and the size
	 * limits; the flag tells that screen whether it was opened from animation mode.
	 */
	private void callFilePreferences(boolean fromAnimationMode) {
		settingsActivity.setClass(this, FilePreferences.class);
		settingsActivity.putExtra("Saved", (MainView.Layers.isSaved()) ? "yes" : "no");
		settingsActivity.putExtra("SavedFirstTime", (MainView.Layers.isSavedFirstTime()) ? "yes" : "no");
		settingsActivity.putExtra("FilePath", MainView.Layers.getSaveFilePath());
		settingsActivity.putExtra("FileName", MainView.Layers.getSaveFileName());
		// The extras named displayWidth and displayHeight carry the computed default picture size,
		// not the raw display size.
		settingsActivity.putExtra("displayWidth", defaultPicWidth);
		settingsActivity.putExtra("displayHeight", defaultPicHeight);
		settingsActivity.putExtra("MaxPixelsAmount", maxPixelsAmount);
		settingsActivity.putExtra("MaxPictureWidth", maxPictureWidth);
		settingsActivity.putExtra("MaxPictureHeight", maxPictureHeight);
		settingsActivity.putExtra("FromAnimationMode", fromAnimationMode);
		startActivityForResult(settingsActivity, FILEPREFERENCES_ACT_ID);
	}
	
	/**
	 * Returns true only when the settings folder and the marker file both exist. A missing folder
	 * is created here, which is also what lets the rating counter file be written later.
	 */
	public boolean getDoNotShowFeaturesValue() {
		boolean value = true;
		
		String pbxConfigFileSettingFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pencilbox/" + "settings/";
		File foldersettings = null;
		
		foldersettings = new File(pbxConfigFileSettingFolder);
		File pbxsettingfl = new File(pbxConfigFileSettingFolder + "_pbx_dnsf_2_0.cfg");

		if (!foldersettings.exists()) {
    		foldersettings.mkdirs();
    		value = false;
    	} else {
    		if (!pbxsettingfl.exists()) {
    			value = false;
		    }		
	    }
		return value;
	}
	
	/**
	 * Creates the empty marker file that getDoNotShowFeaturesValue looks for; an existing file is
	 * left alone and a failure is ignored.
	 */
	public void setDoNotShowFeaturesOn() {
		
		String pbxConfigFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pencilbox/" + "settings/" + "_pbx_dnsf_2_0.cfg";
		File dnsfpbxfl = new File(pbxConfigFileName);
		
		if (!dnsfpbxfl.exists()) {
			try {
				dnsfpbxfl.createNewFile();
			} catch (IOException ex) {
			}
		}
	}
	
	/**
	 * Counts exits in a text file and answers whether the rating dialog should show. A missing
	 * file is created with 0 and gives false; 0, 1 and 2 are raised by one and give false; 3 to
	 * 1000 give true without changing the file; above 1000 the prompt is switched off.
	 */
	private boolean isTimeToRate() {
		boolean value = false;
		int finishNum = 0;
		BufferedReader in = null;
		BufferedWriter out = null;
		String str;
		
		String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pencilbox/" + "settings/" + "_pbx_stc.cf_";
		File counterFile = new File(fileName);
		
		// First call: start the counter at 0.
		if (!counterFile.exists()) {
			try {
				out = new BufferedWriter(
				          new OutputStreamWriter(
				        		  new FileOutputStream(fileName)
				          )
				);
				out.write("0\n");
			} catch (final Exception ex) {
			} finally {
				try {
					out.close();
				} catch (final Exception ex) {
				}
			}
		} else {
			try {
				in = new BufferedReader(
				          new InputStreamReader(
				        		  new FileInputStream(fileName)
				          )
				);
				// Only the last line is kept; the file normally holds one number.
				while ((str = in.readLine()) != null) {
					finishNum = Integer.parseInt(str); 
				}
			} catch (final Exception ex) {
			} finally {
				try {
					in.close();
				} catch (final Exception ex) {
				}
			}
			
			// 1001 is written by setDoNotShowRateDialog to stop the prompt for good.
			if (finishNum > 1000) {
				// user asked not to show the rate dialog again
			} else {
				// Example: starting from 0, three calls write 1, 2 and 3, and every later call
				// sees 3 and answers true until the sentinel is written.
				if (finishNum < 3) {
					try {
						counterFile.delete();
						out = new BufferedWriter(
						          new OutputStreamWriter(
						        		  new FileOutputStream(fileName)
						          )
						);
						out.write((finishNum + 1) + "\n");
					} catch (final Exception ex) {
					} finally {
						try {
							out.close();
						} catch (final Exception ex) {
						}
					}
				} else {
					value = true;
				}
			}
		}
		return value;
	}

	/**
	 * Overwrites the counter file with 1001, which isTimeToRate treats as never show again; errors
	 * are ignored.
	 */
	private void setDoNotShowRateDialog() {
		BufferedWriter out = null;

		String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pencilbox/" + "settings/" + "_pbx_stc.cf_";
		File counterFile = new File(fileName);
		
		try {
			counterFile.delete();
			out = new BufferedWriter(
			          new OutputStreamWriter(
			        		  new FileOutputStream(fileName)
			          )
			);
			out.write("1001\n");
		} catch (final Exception ex) {
		} finally {
			try {
				out.close();
			} catch (final Exception ex) {
			}
		}
	}
	
	/**
	 * Reads the key minheapremain= from the settings file one byte at a time, letters matched in
	 * either case, and returns the number after it in millions of bytes. Example: MinHeapRemain= 8
	 * gives 8,000,000. A missing file, no match or no digits returns defaultValue.
	 */
	public int getMinHeapRemainFromFile(int defaultValue) {
		int digits = -1, letterDiff;
		byte[] buffer = new byte[1];
		final File pbxConfigFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pencilbox/" + "settings/" + "_pbx.cf_");
		String valKey;
		
		if (!pbxConfigFile.exists()) {
			return defaultValue;
		}
		
		FileInputStream fis;
		try {
			fis = new FileInputStream (pbxConfigFile);
		} catch (FileNotFoundException e) {
			return defaultValue;
		}
	
		valKey = "minheapremain=";
		letterDiff = 0;
		// A read that returns anything but one byte ends the scan at end of file.
		while (true) {
			try {
				if (1 != fis.read(buffer, 0, 1)) {
					break;
				}
			} catch (IOException e) {
				try {
					fis.close();
				} catch (IOException ex) {
				}
				digits = -1;
				break;
			}
			// Until the whole key has been seen, each byte is checked against the next key letter.
			if ( valKey.length() > letterDiff) {
				if ((valKey.charAt(letterDiff) == buffer[0]) || (valKey.toUpperCase().charAt(letterDiff) == buffer[0])) {
					letterDiff++;
				} else {
					// Bytes before the first matching letter are skipped, but a mismatch after a
					// partial match ends the scan. Example: maxheap stops at the a, so the default
					// is used.
					if (letterDiff > 0) {
						// key does not match
						break;
					}
				}
			} else {
				// After the key, spaces and digits are accepted; spaces before the first digit are
				// skipped.
				if ((' ' == buffer[0]) || ((buffer[0] >= '0') && (buffer[0] <= '9'))) {
					if ((buffer[0] >= '0') && (buffer[0] <= '9')) {
						if (-1 == digits) {
							digits = 0;
						}
						digits *= 10;
						digits += (buffer[0] - '0');
					}
					// A space after at least one digit ends the number; any other character ends
					// the scan at once.
					if ( (' ' == buffer[0]) && (-1 != digits)) {
						break;
					}
				} else {
					break;
				}
			}
		}
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// -1 means no digits were read; otherwise the value in millions becomes bytes, 12 becomes
		// 12,000,000.
		if (-1 == digits) {
			digits = defaultValue;
		} else {
			digits *= 1000000; 
		}
		return digits;
	}
	
	/**
	 * Tests the clicked view against each known button in turn; buttons are distinct objects, so
	 * one branch acts per click.
	 */
	@Override
	public void onClick(View button) {
		int fpsValue;
		
		if (fileButton == button) {
			callFilePreferences(false);
		}
		if (undoButton == button) {
			MainView.undo();
		}
		if (redoButton == button) {
			MainView.redo();
		}
		if (drawButton == button) {
			MainView.setDrawModeOn(true);
		}
		if (moveButton == button) {
			// Move mode is only attempted; PencilBoxView decides whether it turns on.
			MainView.tryToTurnMoveModeOn(true);
		}
		if (eraseButton == button) {
	    	MainView.setEraseModeOn(true);
		}
		// Pen and background share the ColorPicker screen; ColorOwner and the request code tell
		// the two uses apart.
		if (pencolorButton == button) {
			settingsActivity.setClass(this, ColorPicker.class);
			settingsActivity.putExtra("DisplayWidth", displayWidth);
			settingsActivity.putExtra("DisplayHeight", displayHeight);
			settingsActivity.putExtra("Color", penColor);
			settingsActivity.putExtra("ColorOwner", "pen");
	        settingsActivity.putExtra("ColorPalette", MainView.Layers.paletteColors);
			startActivityForResult(settingsActivity, PENCOLORPICKER_ACT_ID);
		}
		if (backgroundcolorButton == button) {
			settingsActivity.setClass(this, ColorPicker.class);
			settingsActivity.putExtra("DisplayWidth", displayWidth);
			settingsActivity.putExtra("DisplayHeight", displayHeight);
			settingsActivity.putExtra("Color", backgroundColor);
		    settingsActivity.putExtra("ColorOwner", "background");
		    settingsActivity.putExtra("ColorPalette", MainView.Layers.paletteColors);
		    startActivityForResult(settingsActivity, BGCOLORPICKER_ACT_ID);
		}
		if (penwidthButton == button) {
			showDialog(IDD_PENWIDTH);
		}
		if (layersButton == button) {
			settingsActivity.setClass(this, LayersSettings.class);
			// Layer count and active index are sent as strings, the limit, visibility and draw
			// order in their own types.
			settingsActivity.putExtra("LayersNumber", Integer.toString(MainView.Layers.getLayersNumber()));
			settingsActivity.putExtra("MaxLayersAmount", MainView.Layers.getMaxLayersAmount());
			settingsActivity.putExtra("ActiveLayer", Integer.toString(MainView.Layers.getActiveLayerIndex()));
			settingsActivity.putExtra("Visibility", MainView.Layers.getLayersVisibility());
			settingsActivity.putExtra("DrawOrder", MainView.Layers.getLayersDrawOrder());
			startActivityForResult(settingsActivity, LAYERSSETTINGS_ACT_ID);
		}
		// Layer moving mode gets its own toolbar, and MainView is switched into that mode.
		if (layerMovingToolButton == button) {
			mainToolBar.setVisibility(View.GONE);
			zoomToolBar.setVisibility(View.GONE);
			animationToolBar.setVisibility(View.GONE);
			layerMovingToolBar.setVisibility(View.VISIBLE);
			MainView.setLayerMovingModeOn();
		}
		// The zoom toolbar only changes which bar shows; each zoom button applies a scale.
		if (zoomToolsButton == button) {
			mainToolBar.setVisibility(View.GONE);
			zoomToolBar.setVisibility(View.VISIBLE);
			animationToolBar.setVisibility(View.GONE);
			layerMovingToolBar.setVisibility(View.GONE);
		}
		// Entering the animation toolbar also turns animation mode on in the view.
		if (animationToolsButton == button) {
			mainToolBar.setVisibility(View.GONE);
			zoomToolBar.setVisibility(View.GONE);
			animationToolBar.setVisibility(View.VISIBLE);
			layerMovingToolBar.setVisibility(View.GONE);
			MainView.setAnimationModeOn();
		}
		if (aboutButton == button) {
			showDialog(IDD_ABOUT);
		}
		// Raises the working width by one up to 100, then syncs the seek bar (progress = width -
		// 1) and the preview.
		if (penwidthincButton == button) {
			if (100 > Integer.parseInt(penwidthValue.getText().toString())) {
				penwidthValue.setText(String.valueOf((Integer.parseInt(penwidthValue.getText().toString())) + 1));
				penwidthSeekBar.setProgress(Integer.parseInt(penwidthValue.getText().toString()) - 1);
				drawPenWidthSample(Integer.parseInt(penwidthValue.getText().toString()));
			}
		}
		if (penwidthdecButton == button) {
			// Lowers the working width by one down to 1, keeping the same sync.
			if (1 < Integer.parseInt(penwidthValue.getText().toString())) {
				penwidthValue.setText(String.valueOf((Integer.parseInt(penwidthValue.getText().toString())) - 1));
				penwidthSeekBar.setProgress(Integer.parseInt(penwidthValue.getText().toString()) - 1);
				drawPenWidthSample(Integer.parseInt(penwidthValue.getText().toString()));
			}
		}
		if (exitZoomToolsButton == button) {
			mainToolBar.setVisibility(View.VISIBLE);
			zoomToolBar.setVisibility(View.GONE);
			animationToolBar.setVisibility(View.GONE);
			layerMovingToolBar.setVisibility(View.GONE);
		}
		// Leaving animation mode enables every frame button again and resets the play icon, in
		// case playback had disabled them.
		if (exitAnimationToolsButton == button) {
			mainToolBar.setVisibility(View.VISIBLE);
			zoomToolBar.setVisibility(View.GONE);
			animationToolBar.setVisibility(View.GONE);
			layerMovingToolBar.setVisibility(View.GONE);
			animationWizardButton.setEnabled(true);
    		newFrameButton.setEnabled(true);
    		editFrameButton.setEnabled(true);
    		deleteFrameButton.setEnabled(true);
    		firstFrameButton.setEnabled(true);
    		prevFrameButton.setEnabled(true);
    		nextFrameButton.setEnabled(true);
    		lastFrameButton.setEnabled(true);
    		setTimeButton.setEnabled(true);
    		createGifButton.setEnabled(true);
   	 		playPauseButton.setImageResource(R.drawable.play);
   	 		MainView.setAnimationModeOff();
		}
		if (exitLayerMovingToolsButton == button) {
			mainToolBar.setVisibility(View.VISIBLE);
			zoomToolBar.setVisibility(View.GONE);
			animationToolBar.setVisibility(View.GONE);
			layerMovingToolBar.setVisibility(View.GONE);
			// shiftActiveLayer is called while layer moving mode is still on, and only then is the
			// mode switched off.
			MainView.shiftActiveLayer();
			MainView.setLayerMovingModeOff();
		}
		if (resetLayerMovingButton == button) {
			MainView.resetLayerShift();
		}
		// If the whole picture fits in the display width and the frame height, zoom-out falls back
		// to normal drawing on the active layer; otherwise zoom-all mode is set and the view's
		// canvas is cleared.
		if (zoomOutButton == button) {
			if ( (MainView.Layers.getBitmapWidth() <= displayWidth) && (MainView.Layers.getBitmapHeight() <= mainviewframe.getHeight()) ) {
				MainView.shiftMode = false;
				MainView.zoomAllMode = false;
				MainView.mCanvas = new Canvas(MainView.Layers.getActiveLayer());
				mPaint.setColor(penColor);
				MainView.invalidate();
				if (null != toastText) {
					toastText.cancel();
				}
				toastText = Toast.makeText(this, getString(R.string.drawmode_toast), Toast.LENGTH_SHORT);
				toastText.show();
			} else {
				MainView.shiftMode = false;
				MainView.zoomAllMode = true;
				MainView.mCanvas = null;
				mPaint.setColor(penColor);
				MainView.invalidate();
				if (null != toastText) {
					toastText.cancel();
				}
				toastText = Toast.makeText(this, getString(R.string.zoomoutmode_toast), Toast.LENGTH_SHORT);
				toastText.show();
			}
		}
		// Each zoom button sets a scale of 1, 2, 4 or 8, returns to the main toolbar and shows a
		// matching toast.
		if (zoom1Button == button) {
			MainView.setScaleFactor(1.0f);
			mainToolBar.setVisibility(View.VISIBLE);
			zoomToolBar.setVisibility(View.GONE);
			if (null != toastText) {
				toastText.cancel();
			}
			toastText = Toast.makeText(this, getString(R.string.zoom_x1_toast), Toast.LENGTH_SHORT);
			toastText.show();
		}
		if (zoom2Button == button) {
			MainView.setScaleFactor(2.0f);
			mainToolBar.setVisibility(View.VISIBLE);
			zoomToolBar.setVisibility(View.GONE);
			if (null != toastText) {
				toastText.cancel();
			}
			toastText = Toast.makeText(this, getString(R.string.zoom_x2_toast), Toast.LENGTH_SHORT);
			toastText.show();
		}
		if (zoom4Button == button) {
			MainView.setScaleFactor(4.0f);
			mainToolBar.setVisibility(View.VISIBLE);
			zoomToolBar.setVisibility(View.GONE);
			if (null != toastText) {
				toastText.cancel();
			}
			toastText = Toast.makeText(this, getString(R.string.zoom_x4_toast), Toast.LENGTH_SHORT);
			toastText.show();
		}
		if (zoom8Button == button) {
			MainView.setScaleFactor(8.0f);
			mainToolBar.setVisibility(View.VISIBLE);
			zoomToolBar.setVisibility(View.GONE);
			if (null != toastText) {
				toastText.cancel();
			}
			toastText = Toast.makeText(this, getString(R.string.zoom_x8_toast), Toast.LENGTH_SHORT);
			toastText.show();
		}
		// The first frame needs no position choice, so it is added directly; later frames ask
		// where to go.
		if (newFrameButton == button) {
	    	if (MainView.Layers.getFramesNumber() == 0) {
	    		// first frame will be added to the last position
	    		MainView.Layers.addNewFrameToTheLastPosition();
	    	} else {
	    		// if there are frames in the list
	    		// show menu for selecting the position for new frame
	    		showDialog(IDD_NEWFRAME);
	    	}
		}
		// Frame edit, delete and navigation do nothing while the list is empty.
		if (editFrameButton == button) {
			if (MainView.Layers.getFramesNumber() != 0) {
				showDialog(IDD_EDITFRAME);
			}
		}
		if (deleteFrameButton == button) {
			if (MainView.Layers.getFramesNumber() != 0) {
				showDialog(IDD_DELETEFRAME);
			}
		}
		if (firstFrameButton == button) {
			if (MainView.Layers.getFramesNumber() != 0) {
				MainView.Layers.displayFirstFrame();
			}
		}
		if (prevFrameButton == button) {
			if (MainView.Layers.getFramesNumber() != 0) {
				MainView.Layers.displayPreviousFrame();
			}
		}
		if (nextFrameButton == button) {
			if (MainView.Layers.getFramesNumber() != 0) {
				MainView.Layers.displayNextFrame();
			}
		}
		if (lastFrameButton == button) {
			if (MainView.Layers.getFramesNumber() != 0) {
				MainView.Layers.displayLastFrame();
			}
		}
		// Play/pause is ignored with no frames.
		if (playPauseButton == button) {
			if (MainView.Layers.getFramesNumber() != 0) {

		    	// The current mode is read before it is flipped: while playing (true) the frame
		    	// buttons are enabled again as playback stops, while stopped (false) they are
		    	// disabled as it starts.
		    	animationWizardButton.setEnabled(MainView.Layers.getPlayMode());
		    	newFrameButton.setEnabled(MainView.Layers.getPlayMode());
		    	editFrameButton.setEnabled(MainView.Layers.getPlayMode());
		    	deleteFrameButton.setEnabled(MainView.Layers.getPlayMode());
		    	firstFrameButton.setEnabled(MainView.Layers.getPlayMode());
		    	prevFrameButton.setEnabled(MainView.Layers.getPlayMode());
		    	nextFrameButton.setEnabled(MainView.Layers.getPlayMode());
		    	lastFrameButton.setEnabled(MainView.Layers.getPlayMode());
		    	setTimeButton.setEnabled(MainView.Layers.getPlayMode());
		    	createGifButton.setEnabled(MainView.Layers.getPlayMode());
		    	
				// change icon
				if (MainView.Layers.getPlayMode()) {
					playPauseButton.setImageResource(R.drawable.play);
				} else {
					playPauseButton.setImageResource(R.drawable.pause);
				}
				// Flipped last, after the buttons and icon were set from the old mode.
				MainView.Layers.setPlayMode(!MainView.Layers.getPlayMode());
			}
		}
		if (setTimeButton == button) {
			showDialog(IDD_SETFPS);
		}
		// With frames present the user must first agree to delete them before the wizard runs.
		if (animationWizardButton == button) {
	    	if (MainView.Layers.getFramesNumber() != 0) {
	    		showDialog(IDD_DELETEALLFRAMESANDRUNANIMATIONWIZARD);
	    	} else {
	    		showDialog(IDD_RUNANIMATIONWIZARD);
	    	}
		}
		// Opens the file screen in animation mode, where the frame export commands are handled on
		// return.
		if (createGifButton == button) {
			callFilePreferences(true);
		}
		// The fps buttons clamp the shown value to 1..24; it is only stored when the fps dialog's
		// OK is pressed.
		if (fpsDecButton == button) {
			fpsValue = Integer.parseInt(fpsValueTextView.getText().toString());
			if (fpsValue > 1) {
				fpsValue--;
			}
			fpsValueTextView.setText(String.valueOf(fpsValue));
		}
		if (fpsIncButton == button) {
			fpsValue = Integer.parseInt(fpsValueTextView.getText().toString());
			if (fpsValue < 24) {
				fpsValue++;
			}
			fpsValueTextView.setText(String.valueOf(fpsValue));
		}
	}

	/**
	 * Only user drags update the text and preview; setProgress calls from the +/- buttons report
	 * fromUser false and are ignored.
	 */
	@Override
	public void onProgressChanged(SeekBar penwidthSeekBar, int progress, boolean fromUser) {
		if (penwidthSeekBar == this.penwidthSeekBar) {
			if (fromUser) {
				this.penwidthValue.setText(Integer.toString(progress + 1));
				drawPenWidthSample(progress + 1);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar penwidthSeekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar penwidthSeekBar) {
	}

	/**
	 * The activity handles configuration changes itself, so the view is told to adjust to the new
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// call MainView to display correct picture mode 
		MainView.onOrientationChange();
	}
	
	/**
	 * Puts the toolbars and frame buttons back into their normal state, as leaving the animation
	 * toolbar does, then calls the view's own reset used before a new picture is loaded.
	 */
	private void exitAnimationModeBeforeNewPicture() {
		// go to the main tool bar
    	mainToolBar.setVisibility(View.VISIBLE);
    	zoomToolBar.setVisibility(View.GONE);
    	animationToolBar.setVisibility(View.GONE);
		layerMovingToolBar.setVisibility(View.GONE);
		animationWizardButton.setEnabled(true);
		newFrameButton.setEnabled(true);
		editFrameButton.setEnabled(true);
		deleteFrameButton.setEnabled(true);
		firstFrameButton.setEnabled(true);
		prevFrameButton.setEnabled(true);
		nextFrameButton.setEnabled(true);
		lastFrameButton.setEnabled(true);
		setTimeButton.setEnabled(true);
		createGifButton.setEnabled(true);
		playPauseButton.setImageResource(R.drawable.play);
		MainView.setAnimationModeOffBeforeNewPicture();
	}
}
