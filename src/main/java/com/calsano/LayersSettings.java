/*
 * Lets the user edit a set of layers passed in through the launching Intent (count, active layer,
 * a hex visibility string and a per-layer draw-order byte array), shown as one table row per layer
 * with a checkbox for choosing rows. Toolbar buttons and two menu items act on the checked rows.
 * Each edit updates the fields, the rows and the reply Intent `answer`, then calls setResult at
 * once, so finishing at any point returns the latest state. RowPack reads the outer fields, so
 * VisibilityString and drawOrderBytes must already cover a layer before its row is built.
 * Structural edits are also logged as codes in NewLayers for the caller.
 */
package com.calsano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class LayersSettings extends Activity implements
		View.OnClickListener {
	private final int textSize=14;
	private TableLayout tablelayout=null;
	/**
	 * Thin grey separator rows; line3 must stay last in the table, so adding a layer removes it
	 * and adds it back after the new row.
	 */
	private TableRow line1=null,line2=null,line3=null;
	
	private Button okButton; private Button cancelButton;
	private ImageButton addButton;private ImageButton deleteButton;
	private ImageButton visibilityButton;private ImageButton activityButton;
	private ImageButton drawOrderUpButton;private ImageButton drawOrderDownButton;
	private Intent answer;
	/**
	 * One RowPack per layer in layer-index order; every edit keeps its size equal to LayersNumber.
	 */
	private ArrayList<RowPack> rows=null;
	private int LayersNumber=0;
	private int ActiveLayerNumber=0;
	private int maxLayersAmount = 0;
	/**
	 * One hex digit per four layers, the last character covering layers 0 to 3 (bit 1 for layer 0,
	 * up to bit 8 for layer 3). For example, "1D" with five layers means layers 0, 2, 3 and 4 are
	 * visible.
	 */
	private String VisibilityString="";
	/**
	 * Log of structural edits in order: "a" add, "d" plus index for a delete, "v" for the menu
	 * add, "c" plus the source index for a copy.
	 */
	private String NewLayers="";
	private String HexCodes="0123456789ABCDEF";
	/**
	 * Bit of a layer inside its hex digit, indexed by layer % 4.
	 */
	private int HexMask[]={1,2,4,8};
	/**
	 * One byte per layer holding its 0-based draw position, shown to the user plus one.
	 */
	private byte[] drawOrderBytes;
		
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layersettings);
        tablelayout=(TableLayout)findViewById(R.id.layerssettingslayout);
		rows=new ArrayList<RowPack>();
		TextView tv=new TextView(this);
		tv.setText(R.string.layerssettings_text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(textSize);
		tablelayout.addView(tv);
		
		line1=new TableRow(this);
		line1.setBackgroundColor(Color.GRAY);
		line1.setMinimumHeight(2);
		tablelayout.addView(line1);
		
		TableRow header=new TableRow(this);
		TextView headertext1=new TextView(this);
		TextView headertext2=new TextView(this);
		TextView headertext3=new TextView(this);
		TextView headertext4=new TextView(this);
		TextView headertext5=new TextView(this);
		headertext1.setText("");
		headertext2.setText(R.string.layernumber_text);
		headertext3.setText(R.string.visible_text);
		headertext4.setText(R.string.active_text);
		headertext5.setText(R.string.draworder_text);
		headertext1.setTextSize(textSize);
		headertext2.setTextSize(textSize);
		headertext3.setTextSize(textSize);
		headertext4.setTextSize(textSize);
		headertext5.setTextSize(textSize);
		headertext1.setGravity(Gravity.CENTER);
		headertext2.setGravity(Gravity.CENTER);
		headertext3.setGravity(Gravity.CENTER);
		headertext4.setGravity(Gravity.CENTER);
		headertext5.setGravity(Gravity.CENTER);
		header.addView(headertext1);
		header.addView(headertext2);
		header.addView(headertext3);
		header.addView(headertext4);
		header.addView(headertext5);
		tablelayout.addView(header);
		
		line2=new TableRow(this);
		line2.setBackgroundColor(Color.GRAY);
		line2.setMinimumHeight(2);
		tablelayout.addView(line2);
		
		Bundle extras=getIntent().getExtras();
		answer=new Intent();
		
		// These two extras arrive as strings; a missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		LayersNumber=Integer.parseInt(extras.getString("LayersNumber"));
		ActiveLayerNumber=Integer.parseInt(extras.getString("ActiveLayer"));
		maxLayersAmount = extras.getInt("MaxLayersAmount");
		VisibilityString=extras.getString("Visibility");
		drawOrderBytes=extras.getByteArray("DrawOrder");
		// Rows are built only after every extra is read, because each RowPack reads
		// VisibilityString, drawOrderBytes and ActiveLayerNumber.
		for(int i=0;i<LayersNumber;i++){
			rows.add(new RowPack(tablelayout, LayersSettings.this, i));
		}
		
		line3=new TableRow(this);
		line3.setBackgroundColor(Color.GRAY);
		line3.setMinimumHeight(2);
		tablelayout.addView(line3);
					
		// The reply is set before any edit, so leaving right away returns the input values with
		// the not-changed code.
		answer.putExtra("SettingsChanged", IDE_SETTINGSNOTCHANGED);
		answer.putExtra("LayersNumber", Integer.toString(LayersNumber));
		answer.putExtra("ActiveLayer", Integer.toString(ActiveLayerNumber));
		answer.putExtra("Visibility", VisibilityString);
		answer.putExtra("NewLayers", NewLayers);
		answer.putExtra("DrawOrder", drawOrderBytes);
		LayersSettings.this.setResult(RESULT_OK, answer);
		
		okButton=(Button)findViewById(R.id.ls_btn1);
		cancelButton=(Button)findViewById(R.id.ls_btn5);
		addButton=(ImageButton)findViewById(R.id.ls_btn2);
		deleteButton=(ImageButton)findViewById(R.id.ls_btn6);
		visibilityButton=(ImageButton)findViewById(R.id.ls_btn3);
		activityButton=(ImageButton)findViewById(R.id.ls_btn7);
		drawOrderUpButton=(ImageButton)findViewById(R.id.ls_btn4);
		drawOrderDownButton=(ImageButton)findViewById(R.id.ls_btn8);		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		visibilityButton.setOnClickListener(this);
		activityButton.setOnClickListener(this);
		drawOrderUpButton.setOnClickListener(this);
		drawOrderDownButton.setOnClickListener(this);	      
	}
	private void ParseVisibilityString(String data){
		int HexMask=1;
		for(int i=0;i<LayersNumber;i++){
			char HalfByte = data.charAt(data.length()-i/4-1);
			int Quadro = HexCodes.indexOf(HalfByte);
			if (-1 == Quadro) {
				Quadro = 0;
			}
			if((Quadro&HexMask)==0){
				rows.get(i).visibilityImage.setImageResource(R.drawable.no_sign);
			}else{
				rows.get(i).visibilityImage.setImageResource(R.drawable.yes_sign);
			}
			if(ActiveLayerNumber!=i){
				rows.get(i).visibilityImage.setImageResource(R.drawable.no_sign);
			}else{
				rows.get(i).visibilityImage.setImageResource(R.drawable.yes_sign);
			}
			HexMask+=HexMask;
			if(HexMask>8){HexMask=1;}
		}
	}
	
	/**
	 * Packs the rows' Visibility flags four at a time into hex digits, prepending each digit so
	 * later layers sit on the left. For example, flags true, false, true, true, true give 1+4+8=13
	 * → "D", then the leftover true gives "1", so the result is "1D". An empty list gives "".
	 */
	private String getVisibilityString(ArrayList<RowPack> pRows){
		String result="";
		int BitCounter=0;
		// MaskOn sets this row's bit and MaskOff clears it; MaskOff is shifted with its low bit
		// refilled so only the current bit is ever zero.
		short TempData=0,MaskOn=1,MaskOff=0xFE;
		for(int i=0;i<pRows.size();i++){
			if(pRows.get(i).Visibility){
				TempData|=MaskOn;
			}else{
				TempData&=MaskOff;
			}
			BitCounter++;
			MaskOn<<=1;
			MaskOff<<=1;
			MaskOff=(short)(MaskOff|0x001);
			if(4<=BitCounter){
				BitCounter=0;
				// TempData never exceeds 15 here, so the substring index stays inside HexCodes.
				result=HexCodes.substring(TempData, TempData+1)+result;
				TempData=0;
				MaskOn=1;
				MaskOff=0xFE;
			}
		}
		// A final group with fewer than four rows still yields one digit.
		if(BitCounter!=0){
			result=HexCodes.substring(TempData, TempData+1)+result;
		}
		return result;
	}
	
	/**
	 * Set by edits that keep the activity open; it picks OK's result code and decides whether Back
	 * asks before leaving.
	 */
	private boolean settingsChanged=false;
	private static final int IDD_DELETEACTIVELAYER = 101;
	private static final int IDD_MAXLAYERSAMOUNTREACHED = 102;
	private static final int IDD_SUREONDELETE = 103;
	private static final int IDD_APPLYCHANGES = 104;
	private static final int IDD_CHOOSEONELAYER = 105;
	private static final int IDD_VISIBLETOLAYER = 106;
	private static final int IDD_COPYLAYER = 107;
	private static final int IDD_NOLAYERSARECHOOSED = 108;
	private static final int VISIBLETOLAYER_MENU_ID = 301;
	private static final int COPYLAYER_MENU_ID = 302;
	/**
	 * Public result codes the caller reads from the "SettingsChanged" extra.
	 */
	public static final int IDE_SETTINGSNOTCHANGED=201;
	public static final int IDE_SETTINGSCHANGED=202;
	
	/**
	 * Android keeps each dialog after its first creation, so the builders run once per id. The
	 * listeners read the fields only when clicked, so they always see the current layers. The
	 * limit message captures maxLayersAmount once, which nothing changes after onCreate.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {		
		AlertDialog alert;
		AlertDialog.Builder builder;
		switch (id) {
		// Shown after a delete that included the active layer, which is never removed.
		case IDD_DELETEACTIVELAYER:		
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning_title);
			builder.setMessage(R.string.deleteactivelayer_message);
			builder.setPositiveButton(R.string.okbutton_text, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   return;
		           }
			});
			builder.setCancelable(true);
			alert=builder.create();
		break;
		case IDD_MAXLAYERSAMOUNTREACHED:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning_title);
			builder.setMessage(getString(R.string.layerslimit_message)+" "+maxLayersAmount);
			builder.setPositiveButton(R.string.okbutton_text, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   return;
		           }
			});
			builder.setCancelable(true);
			alert=builder.create();
		break;
		case IDD_SUREONDELETE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sureondelete_title);
			builder.setMessage(R.string.sureondelete_message);
			builder.setPositiveButton(R.string.okbutton_text, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		       		boolean MessageNeeded=false;
		       		// Going from the last row down keeps the indices of rows not yet visited valid
		       		// after rows.remove(i), so each logged "d" index is correct at the moment it
		       		// is applied.
		       		for(int i=rows.size()-1;i>=0;i--){
						// The active layer is only unchecked, never removed.
						if(ActiveLayerNumber==i){
							if(rows.get(i).checkbox.isChecked()){
								MessageNeeded=true;
							}
							rows.get(i).checkbox.setChecked(false);
						}else{
							if(rows.get(i).checkbox.isChecked()){
								rows.get(i).tablerow.removeView(rows.get(i).checkbox);
								rows.get(i).tablerow.removeView(rows.get(i).layerName);
								rows.get(i).tablerow.removeView(rows.get(i).visibilityImage);
								rows.get(i).tablerow.removeView(rows.get(i).activityImage);
								rows.get(i).tablerow.removeView(rows.get(i).drawOrderText);
								tablelayout.removeView(rows.get(i).tablerow);
								rows.remove(i);
								LayersNumber--;
								// Keeps ActiveLayerNumber pointing at the same layer once earlier
								// rows shift down by one.
								if(i<ActiveLayerNumber){
									ActiveLayerNumber--;
								}
								NewLayers+="d"+Integer.toString(i);
								settingsChanged=true;						
								// rebuild the draw order without the removed layer and renumber the rows after it
								byte[] tempbytes=new byte[rows.size()];
								int k=0;
								// m walks the old indices. Rows after i are relabelled to their
								// new 1-based number, and every order above the removed one drops
								// by one to close the gap. For example, orders [2,0,1] with i=1
								// removed give [1,0].
								for(int m=0;m<rows.size()+1;m++){
									if(m>i){
										rows.get(m-1).layerName.setText(getString(R.string.layer_text)+" "+m);
									}
									if(m!=i){
										if(drawOrderBytes[m]<drawOrderBytes[i]){
											tempbytes[k]=drawOrderBytes[m];
										}else{
											tempbytes[k]=(byte) (drawOrderBytes[m]-1);
											rows.get(k).drawOrderText.setText(String.valueOf(byteToInt(tempbytes[k])+1));	
										}
										k++;
									}									
								}
								drawOrderBytes=tempbytes;								
							}
						}					
					}
					// The reply is rebuilt from the rows once after all removals;
					// "SettingsChanged" is left for OK or Back to set.
					VisibilityString=getVisibilityString(rows);
					answer.putExtra("Visibility", VisibilityString);
					answer.putExtra("NewLayers", NewLayers);
					answer.putExtra("LayersNumber", Integer.toString(rows.size()));
					answer.putExtra("ActiveLayer", Integer.toString(ActiveLayerNumber));
					answer.putExtra("DrawOrder", drawOrderBytes);
					LayersSettings.this.setResult(RESULT_OK, answer);
					// The warning waits until every other checked row has been removed.
					if(MessageNeeded){
		        		showDialog(IDD_DELETEACTIVELAYER);
		        	}					
		           return;
		           }
			});
			builder.setNegativeButton(R.string.nobutton_text, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   return;
			           }
				});
			builder.setCancelable(true);
			alert=builder.create();
		break;
		// Shown by Back when settingsChanged is set. Yes and No both finish with the matching
		// code, and Cancel keeps the activity open.
		case IDD_APPLYCHANGES:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.applysettings_title));
	    	builder.setMessage(getString(R.string.applysettings_message));
	    	builder.setPositiveButton(R.string.okbutton_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					answer.putExtra("SettingsChanged", IDE_SETTINGSCHANGED);
					LayersSettings.this.setResult(RESULT_OK, answer);
					LayersSettings.this.finish();
				}
			});
	    	builder.setNeutralButton(R.string.nobutton_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					answer.putExtra("SettingsChanged", IDE_SETTINGSNOTCHANGED);
					LayersSettings.this.setResult(RESULT_OK, answer);
					LayersSettings.this.finish();
				}
			});
	    	builder.setNegativeButton(R.string.cancelbutton_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
	    	builder.setCancelable(true);
	    	alert = builder.create();
		break;		
		case IDD_CHOOSEONELAYER:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.wronglayerschoise_title));
	    	builder.setMessage(getString(R.string.wronglayerschoise_message));
	    	builder.setPositiveButton(R.string.okbutton_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
	    	builder.setCancelable(true);
	    	alert = builder.create();
		break;
		case IDD_VISIBLETOLAYER:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.visibletolayer_title);
	    	builder.setMessage(getString(R.string.visibletolayer_message));
	    	builder.setPositiveButton(R.string.okbutton_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Adds a layer without a row and finishes at once. Its visibility bit is set
					// in the leading digit, or in a new digit "1" when the count is a multiple of
					// four. For example, five layers with "1F": 5%4=1 → mask 2 → '1'|2=3 → "3F".
					if(LayersNumber!=maxLayersAmount){
						if(LayersNumber%4==0){
							VisibilityString="1"+VisibilityString;
						}else{
							char HalfByte = VisibilityString.charAt(0);
							int Quadro = HexCodes.indexOf(HalfByte);
							if (-1 == Quadro) {
								Quadro = 0;
							}
							Quadro|=HexMask[LayersNumber%4];
							VisibilityString=HexCodes.substring(Quadro, Quadro+1)+VisibilityString.substring(1);
						}
						// The new layer takes the old layer count as its draw position, placing it
						// after every existing layer.
						byte[] tempbyte=new byte[rows.size()+1];
						for(int k=0;k<rows.size();k++){
							tempbyte[k]=drawOrderBytes[k];
						}
						tempbyte[rows.size()]=(byte) rows.size();
						drawOrderBytes=tempbyte;
						tempbyte=null;
						LayersNumber++;
						NewLayers+="v";
						answer.putExtra("SettingsChanged", IDE_SETTINGSCHANGED);
						answer.putExtra("Visibility", VisibilityString);
						answer.putExtra("NewLayers", NewLayers);
						answer.putExtra("LayersNumber", Integer.toString(LayersNumber));
						answer.putExtra("DrawOrder", drawOrderBytes);
						LayersSettings.this.setResult(RESULT_OK, answer);
						LayersSettings.this.finish();
					}else{
						showDialog(IDD_MAXLAYERSAMOUNTREACHED);
					}
				}
			});
	    	builder.setNegativeButton(R.string.cancelbutton_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
	    	builder.setCancelable(true);
	    	alert = builder.create();
		break;
		case IDD_COPYLAYER:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.copylayer_title);
	    	builder.setMessage(getString(R.string.copylayer_message));
	    	builder.setPositiveButton(R.string.okbutton_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(LayersNumber!=maxLayersAmount){
						// Exactly one checked row is required. None checked does nothing, and more
						// than one shows the choose-one warning.
						int ChooseCounter=0;
						for(int i=0;i<LayersNumber;i++){
							if(rows.get(i).checkbox.isChecked()){
								ChooseCounter++;
							}
						}
						if(0!=ChooseCounter){
							if(ChooseCounter>1){
								showDialog(IDD_CHOOSEONELAYER);
								return;
							}else{
								for(int i=0;i<LayersNumber;i++){
									if(rows.get(i).checkbox.isChecked()){
										if(LayersNumber%4==0){
											VisibilityString="1"+VisibilityString;
										}else{
											char HalfByte = VisibilityString.charAt(0);
											int Quadro = HexCodes.indexOf(HalfByte);
											if (-1 == Quadro) {
												Quadro = 0;
											}
											Quadro|=HexMask[LayersNumber%4];
											VisibilityString=HexCodes.substring(Quadro, Quadro+1)+VisibilityString.substring(1);
										}
										byte[] tempbyte=new byte[rows.size()+1];
										for(int k=0;k<rows.size();k++){
											tempbyte[k]=drawOrderBytes[k];
										}
										tempbyte[rows.size()]=(byte) rows.size();
										drawOrderBytes=tempbyte;
										tempbyte=null;
										LayersNumber++;
										// The same append as the menu add, logged with the index
										// of the checked source layer.
										NewLayers+="c"+Integer.toString(i);
										answer.putExtra("SettingsChanged", IDE_SETTINGSCHANGED);
										answer.putExtra("Visibility", VisibilityString);
										answer.putExtra("NewLayers", NewLayers);
										answer.putExtra("LayersNumber", Integer.toString(LayersNumber));
										answer.putExtra("DrawOrder", drawOrderBytes);
										LayersSettings.this.setResult(RESULT_OK, answer);
										LayersSettings.this.finish();
										return;
									}
								}
							}
						}						
					}else{
						showDialog(IDD_MAXLAYERSAMOUNTREACHED);
					}
				}
			});
	    	builder.setNegativeButton(R.string.cancelbutton_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
	    	builder.setCancelable(true);
	    	alert = builder.create();
		break;
		default:
			alert = null;
		}
		return alert;
	}
	
	@Override
	public synchronized void onPause(){
		super.onPause();
	}
	
	@Override
	public synchronized void onResume(){		
		super.onResume();
	}

	/**
	 * Widgets for one layer row plus its Visibility flag. The constructor decodes the layer's bit
	 * from VisibilityString and appends the row at the end of the table.
	 */
	public class RowPack{
		public TableRow tablerow=null;
		public CheckBox checkbox=null;
		public TextView layerName=null;
		public TextView drawOrderText=null;
		public ImageView visibilityImage=null;
		public ImageView activityImage=null;
		public boolean Visibility=false;
		public RowPack(TableLayout layout,LayersSettings container,int LayerNumber){
			int Quadro=0;
			// Digit holding this layer: layers 0 to 3 use the last character, 4 to 7 the one
			// before it, and so on.
			char HalfByte = VisibilityString.charAt(VisibilityString.length()-LayerNumber/4-1);
			Quadro = HexCodes.indexOf(HalfByte);
			if (-1 == Quadro) {
				Quadro = 0;
			}
			
			tablerow=new TableRow(container);
			checkbox=new CheckBox(container);
			checkbox.setGravity(Gravity.CENTER);
			layerName=new TextView(container);
			layerName.setText(getString(R.string.layer_text)+" "+(LayerNumber+1));
			layerName.setTextSize(textSize);
			layerName.setGravity(Gravity.CENTER);
			visibilityImage=new ImageView(container);
			if((HexMask[LayerNumber%4]&Quadro)==0){
				visibilityImage.setImageResource(R.drawable.no_sign);
				Visibility=false;
			}else{
				visibilityImage.setImageResource(R.drawable.yes_sign);
				Visibility=true;
			}
			activityImage=new ImageView(container);
			if(ActiveLayerNumber!=LayerNumber){
				activityImage.setImageResource(R.drawable.no_sign);
			}else{
				activityImage.setImageResource(R.drawable.yes_sign);
			}
			drawOrderText=new TextView(container);
			// Draw position read as unsigned and shown 1-based.
			drawOrderText.setText(String.valueOf(byteToInt(drawOrderBytes[LayerNumber])+1));
			drawOrderText.setTextSize(textSize);
			drawOrderText.setGravity(Gravity.CENTER);
									
			tablerow.addView(checkbox);
			tablerow.addView(layerName);
			tablerow.addView(visibilityImage);			
			tablerow.addView(activityImage);
			tablerow.addView(drawOrderText);			
			
			layout.addView(tablerow);
		}
	}
	
	/**
	 * Reads a byte as unsigned, so -1 becomes 255 and 127 stays 127.
	 */
	private int byteToInt(byte b){
		int i;
		i=b;		
		if(i<0){
			i=i+256;
		}
		return i;
	}
		
	/**
	 * The branches are separate ifs, but a click matches only one button.
	 */
	public void onClick(View clickedBtn) {
		int Quadro;
		char HalfByte;
		if(okButton==clickedBtn){
			// OK reports changed only if an in-place edit set settingsChanged.
			if(settingsChanged){
				answer.putExtra("SettingsChanged", IDE_SETTINGSCHANGED);
			}else{
				answer.putExtra("SettingsChanged", IDE_SETTINGSNOTCHANGED);
			}
			LayersSettings.this.setResult(RESULT_OK, answer);
			LayersSettings.this.finish();
		}
		if(cancelButton==clickedBtn){
			// Cancel reports not-changed; the other extras keep whatever was last put into answer.
			answer.putExtra("SettingsChanged", IDE_SETTINGSNOTCHANGED);
			LayersSettings.this.setResult(RESULT_OK, answer);
			LayersSettings.this.finish();
		}
		if(addButton==clickedBtn){
			// At the limit, the limit dialog is shown and nothing is added.
			if(LayersNumber==maxLayersAmount){
				showDialog(IDD_MAXLAYERSAMOUNTREACHED);
				return;
			}else{
				// Sets the new layer's visibility bit in the same way as the menu add, so new
				// layers start visible.
				if(LayersNumber%4==0){
					VisibilityString="1"+VisibilityString;
				}else{
					HalfByte = VisibilityString.charAt(0);
					Quadro = HexCodes.indexOf(HalfByte);
					if (-1 == Quadro) {
						Quadro = 0;
					}
					Quadro|=HexMask[LayersNumber%4];
					VisibilityString=HexCodes.substring(Quadro, Quadro+1)+VisibilityString.substring(1);
				}
				byte[] tempbyte=new byte[rows.size()+1];
				for(int k=0;k<rows.size();k++){
					tempbyte[k]=drawOrderBytes[k];
				}
				tempbyte[rows.size()]=(byte) rows.size();
				drawOrderBytes=tempbyte;
				tempbyte=null;
				// line3 is taken out and put back so the separator stays below the new row.
				tablelayout.removeView(line3);
				// The new index is rows.size(); LayersNumber is raised only after the row exists.
				rows.add(new RowPack(tablelayout, LayersSettings.this, rows.size()));
				tablelayout.addView(line3);
				LayersNumber++;
				NewLayers+="a";
				settingsChanged=true;
				answer.putExtra("Visibility", VisibilityString);
				answer.putExtra("NewLayers", NewLayers);
				answer.putExtra("LayersNumber", Integer.toString(LayersNumber));
				answer.putExtra("DrawOrder", drawOrderBytes);
				LayersSettings.this.setResult(RESULT_OK, answer);			
			}
		}
		if(deleteButton==clickedBtn){
			showDialog(IDD_SUREONDELETE);
		}
		if(visibilityButton==clickedBtn){									
			// Flips visibility for each checked row, unchecks it, then repacks the string from all
			// rows.
			for(int i=0;i<LayersNumber;i++){
				if(rows.get(i).checkbox.isChecked()){
					if(rows.get(i).Visibility){
						rows.get(i).visibilityImage.setImageResource(R.drawable.no_sign);
						rows.get(i).Visibility=false;
					}else{
						rows.get(i).visibilityImage.setImageResource(R.drawable.yes_sign);
						rows.get(i).Visibility=true;
					}
					rows.get(i).checkbox.setChecked(false);
					settingsChanged=true;					
				}
			}
			VisibilityString=getVisibilityString(rows);
			answer.putExtra("Visibility", VisibilityString);
			LayersSettings.this.setResult(RESULT_OK, answer);
		}
		if(activityButton==clickedBtn){
			// Every checked row overwrites ActiveLayerNumber, so the last checked row in list
			// order becomes active; all checked rows are unchecked.
			for(int i=0;i<LayersNumber;i++){
				boolean NewActiveLayer=false;
				if(rows.get(i).checkbox.isChecked()){
					rows.get(i).checkbox.setChecked(false);
					if(!NewActiveLayer){
						if(i!=ActiveLayerNumber){
							settingsChanged=true;								
						}
						ActiveLayerNumber=i;
					}
				}
			}
			// Marks are redrawn for all rows, so the old active layer loses its mark.
			for(int i=0;i<LayersNumber;i++){
				if(i==ActiveLayerNumber){
					rows.get(i).activityImage.setImageResource(R.drawable.yes_sign);
				}else{
					rows.get(i).activityImage.setImageResource(R.drawable.no_sign);
				}
			}
			answer.putExtra("ActiveLayer", Integer.toString(ActiveLayerNumber));
			LayersSettings.this.setResult(RESULT_OK, answer);
		}
		if(drawOrderUpButton==clickedBtn){
			// Needs exactly one checked row. It swaps draw positions with the layer one step
			// lower. For example, orders [0,1,2] with row 2 chosen become [0,2,1].
			int ChosenNumber=-1;
			for(int i=0;i<LayersNumber;i++){
				if(rows.get(i).checkbox.isChecked()){
					if(-1!=ChosenNumber){
						showDialog(IDD_CHOOSEONELAYER);
						return;
					}
					ChosenNumber=i;
				}
			}			
			// Position 0 cannot move lower, and no checked row means no change.
			if((-1!=ChosenNumber)&&(drawOrderBytes[ChosenNumber]>0)){
				for(int i=0;i<LayersNumber;i++){
					if(drawOrderBytes[ChosenNumber]-1==drawOrderBytes[i]){
						drawOrderBytes[ChosenNumber]--;
						drawOrderBytes[i]++;
						rows.get(ChosenNumber).drawOrderText.setText(String.valueOf(drawOrderBytes[ChosenNumber]+1));
						rows.get(i).drawOrderText.setText(String.valueOf(drawOrderBytes[i]+1));
						settingsChanged=true;
						break;
					}
				}
			}
		}
		if(drawOrderDownButton==clickedBtn){
			int ChosenNumber=-1;
			for(int i=0;i<LayersNumber;i++){
				if(rows.get(i).checkbox.isChecked()){
					if(-1!=ChosenNumber){
						showDialog(IDD_CHOOSEONELAYER);
						return;
					}
					ChosenNumber=i;
				}
			}			
			// The mirror of moving up: the top position (LayersNumber-1) cannot move higher.
			if((-1!=ChosenNumber)&&(drawOrderBytes[ChosenNumber]<LayersNumber-1)){
				for(int i=0;i<LayersNumber;i++){
					if(drawOrderBytes[ChosenNumber]+1==drawOrderBytes[i]){
						drawOrderBytes[ChosenNumber]++;
						drawOrderBytes[i]--;
						rows.get(ChosenNumber).drawOrderText.setText(String.valueOf(drawOrderBytes[ChosenNumber]+1));
						rows.get(i).drawOrderText.setText(String.valueOf(drawOrderBytes[i]+1));
						settingsChanged=true;
						break;
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Intercept the Back button
		boolean result=true;
		// Back asks before leaving only if settingsChanged is set. Otherwise it finishes with the
		// last result, whose "SettingsChanged" is still not-changed, because every path that
		// writes the changed code also finishes.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(settingsChanged){
				showDialog(IDD_APPLYCHANGES);
			}else{
				LayersSettings.this.finish();
			}
		}else{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**Отображение меню при нажатии на кнопку меню*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		super.onCreateOptionsMenu(menu);
		// The two menu entries open the add-visible-layer and copy-layer dialogs.
		menu.add(0, VISIBLETOLAYER_MENU_ID, 0, R.string.visibletolayer_menu);
		menu.add(0, COPYLAYER_MENU_ID, 0, R.string.copylayer_menu);
		return true;
	}
	
	 @Override
	  	public boolean onPrepareOptionsMenu(Menu menu) {
		    super.onPrepareOptionsMenu(menu);
		    return true;
		}
	 
	  /**Обработчик нажатий элементов меню */
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;

	    // Unknown items are passed to the base class, which returns its own result.
	    switch (item.getItemId()) {
	    case VISIBLETOLAYER_MENU_ID:
	      showDialog(IDD_VISIBLETOLAYER);
	      break;	      
	    
	    case COPYLAYER_MENU_ID:
	      showDialog(IDD_COPYLAYER);
	      break;	      
	    default:
	    	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	  }	
}
