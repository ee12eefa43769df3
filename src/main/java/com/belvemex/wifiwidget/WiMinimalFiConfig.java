/*
 * Runs the setup screen for one home-screen widget and stores its per-widget settings. Picking a
 * color in ColorPickerDialog calls colorChanged, which tints three stock icons by multiplying
 * every pixel by that color and shows the results as previews. The save button writes the SSID
 * flag to shared preferences and writes the color and tinted PNGs to private files named after the
 * widget id. The static load and delete helpers read and remove those same names, so the suffix
 * constants and PREFS_NAME link writing, reading and cleanup.
 */
package com.belvemex.wifiwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class WiMinimalFiConfig extends Activity implements ColorPickerDialog.OnColorChangedListener {
	public static final String POSTFIX_ON = "_on";
	public static final String POSTFIX_OFF = "_off";
	public static final String POSTFIX_MID = "_mid";
	public static final String POSTFIX_COLOR = "_color";
	public static final String SHOW_SSID_KEY = "show_ssid_for_";
	/**
	 * One preferences file holds the SSID flag for every widget, with the widget id appended to
	 * SHOW_SSID_KEY to keep entries apart.
	 */
	private static final String PREFS_NAME = "com.belvemex.wifiwidgetpro.WiMinimalFiProPref";
	/**
	 * Every saved file name and preference key is built from this id, so it must hold the host's
	 * id before either save button runs.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Starts as white, the same value LoadColor returns when no color file exists.
	 */
	private int mChoosenColor = Color.WHITE;
	/**
	 * The three tinted bitmaps stay null until colorChanged runs, and saveColoredImages writes
	 * nothing while any of them is null.
	 */
	private Bitmap mNewOn;
	private Bitmap mNewOff;
	private Bitmap mNewMid;
	private TextView mSsid;
	/**
	 * Starts true and is changed only by the checkbox listener; saveSsidPref stores whatever value
	 * it holds when a button is pressed.
	 */
	private boolean mShowSsid = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// The canceled result is set first, so leaving the screen any way other than the two save
		// buttons reports a cancel to the widget host.
		setResult(RESULT_CANCELED);
		
		setContentView(R.layout.wiminimalfi_configure);
		
		AdView adView = findViewById(R.id.adView);
		AdRequest request = new AdRequest();		
		adView.loadAd(request);			
		
		findViewById(R.id.choose_new_color_button).setOnClickListener(mOnClickChooseNewColorListener);
        findViewById(R.id.save_new_color_button).setOnClickListener(mOnClickSaveNewColorListener);
        findViewById(R.id.use_default_color_button).setOnClickListener(mOnClickUseDefaultColorListener);
		
        mSsid = findViewById(R.id.on_ssid_text);
         
        // Showing the SSID preview first applies the chosen color, so the text matches a color
        // that was picked while it was hidden.
        findViewById(R.id.checkbox_ssid).setOnClickListener(
        		new OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				if(((CheckBox)v).isChecked()) {
        					updateSsidColor();
        					mSsid.setVisibility(View.VISIBLE);
        					mShowSsid = true;
        				} else {
        					mSsid.setVisibility(View.GONE);
        					mShowSsid = false;
        				}
        			}
        		});
        
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
		    // If the extra is missing, the id stays INVALID_APPWIDGET_ID and the check below
		    // closes the activity.
		    mAppWidgetId = extras.getInt(
		            AppWidgetManager.EXTRA_APPWIDGET_ID, 
		            AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    finish();
		}
	}
	
	@Override
	public void colorChanged(int color) {	
		// The old bitmaps are dropped before the rebuild, so a failure partway through leaves
		// nulls behind rather than icons tinted with the previous color.
		mChoosenColor = color;
		//Delete if already created
		mNewOn = null;
        mNewOff = null;
        mNewMid = null;
        createNewBitmaps();
        updateSsidColor();
	}
	
	private void updateSsidColor() {
		if(null != mSsid) {
			mSsid.setTextColor(mChoosenColor);
		}
	}
	
	private void createNewBitmaps() {
		// The untinted resources are decoded again on each call, so tinting always starts from the
		// originals and never from an earlier result.
		Bitmap origOn = BitmapFactory.decodeResource(getResources(), R.drawable.salvo_wifi_on);
	    Bitmap origOff = BitmapFactory.decodeResource(getResources(), R.drawable.salvo_wifi_off);
	    Bitmap origMid = BitmapFactory.decodeResource(getResources(), R.drawable.salvo_wifi_mid);
	    
	    mNewOn = MultiplyWithColor(origOn, mChoosenColor);
	    ImageView onPreview = findViewById(R.id.new_on_preview);
	    onPreview.setImageBitmap(mNewOn);
	    
	    mNewOff = MultiplyWithColor(origOff, mChoosenColor);
	    ImageView offPreview = findViewById(R.id.new_off_preview);
	    offPreview.setImageBitmap(mNewOff);
	    
	    mNewMid = MultiplyWithColor(origMid, mChoosenColor);
	    ImageView midPreview = findViewById(R.id.new_mid_preview);
	    midPreview.setImageBitmap(mNewMid);
	}
	
	OnClickListener mOnClickUseDefaultColorListener = new OnClickListener() {
		public void onClick(View v) {
			final Context context = WiMinimalFiConfig.this;
			
			// Only the SSID flag is written here; no color or image file is created by this
			// button.
			saveSsidPref(context, mAppWidgetId);
			
			// When the button is clicked, update widget's UI and return a successful result.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			WiMinimalFi.updateAppWidget(context, appWidgetManager, mAppWidgetId);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
	
	OnClickListener mOnClickSaveNewColorListener = new OnClickListener() {
		public void onClick(View v) {
			final Context context = WiMinimalFiConfig.this;
			
			// All three writes run before updateAppWidget and before the OK result, so they finish
			// before the widget refresh is requested.
			saveSsidPref(context, mAppWidgetId);
			saveColor(context, mAppWidgetId);
			saveColoredImages(context, mAppWidgetId);
			
			// When the button is clicked, update widget's UI and return a successful result.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			WiMinimalFi.updateAppWidget(context, appWidgetManager, mAppWidgetId);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
	
	private void saveSsidPref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
	    prefs.putBoolean(SHOW_SSID_KEY + appWidgetId, mShowSsid);
	    // commit writes synchronously, so the flag is stored before the caller goes on to refresh
	    // the widget.
	    prefs.commit();
	}
	
	private void saveColor(Context context, int appWidgetId) {
		// For widget id 12 the file name is "12_color", the same name LoadColor and
		// deleteSavedColor build.
		String colorFilePath = appWidgetId + POSTFIX_COLOR;
		FileOutputStream colorFos = null;
		try {
			colorFos = openFileOutput(colorFilePath, MODE_PRIVATE);
			// The color is stored as decimal text, so opaque white (0xFFFFFFFF) is written as "-1"
			// and read back with Integer.parseInt.
			colorFos.write(Integer.toString(mChoosenColor).getBytes());
			colorFos.flush();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(colorFos != null) {
				try {
					colorFos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void saveColoredImages(Context context, int appWidgetId) {
		// All three bitmaps must exist, because a partial set would leave on, off and mid icons in
		// different colors.
		if(null != mNewOn && null != mNewOff && null != mNewMid) {
		    String newImgOnFileName = appWidgetId + POSTFIX_ON;
		    String newImgOffFileName = appWidgetId + POSTFIX_OFF;
		    String newImgMidFileName = appWidgetId + POSTFIX_MID;
		    try {
		    	FileOutputStream fos = openFileOutput(newImgOnFileName, Context.MODE_PRIVATE);
		    	mNewOn.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    	fos.close();
		    	fos = openFileOutput(newImgOffFileName, Context.MODE_PRIVATE);
		    	mNewOff.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    	fos.close();
		    	fos = openFileOutput(newImgMidFileName, Context.MODE_PRIVATE);
		    	mNewMid.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    	fos.close();	    	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Multiplies each color channel by the matching channel of color divided by 255, so white
	 * keeps the icon unchanged and black turns it black, while the source alpha is kept.
	 */
	private Bitmap MultiplyWithColor(Bitmap bmp, int color) {		
		int w = bmp.getWidth(), h = bmp.getHeight();		 
        int l = w * h;
        int[] pix = new int[l];
        int[] destPix = new int[l];
        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        for (int i = 0; i < l; i++) {
        	// Fully transparent pixels stay untouched
        	if(pix[i] != 0) {
        		int srcPixel = pix[i];
        		int srcR = srcPixel >>> 16 & 0xFF;
        		int srcG = srcPixel >>> 8 & 0xFF;
        		int srcB = srcPixel & 0xFF;
        		
        		// Integer division truncates, so a source channel of 128 with a color channel of
        		// 128 gives 128*128/255 = 64, and a color channel of 255 leaves 128 as is.
        		int newR = srcR * Color.red(color) / 255;
        		int newG = srcG * Color.green(color) / 255;
        		int newB = srcB * Color.blue(color) / 255;
        		
        		// The source alpha is copied as is, so semi-transparent edges keep their shape and
        		// only their hue changes.
        		destPix[i] = Color.argb(Color.alpha(pix[i]), newR, newG, newB);
        	}
        }
        
        // A new ARGB_8888 bitmap is returned and the source bitmap is not modified.
        return Bitmap.createBitmap(destPix, w, h, Bitmap.Config.ARGB_8888);
	}
	
	OnClickListener mOnClickChooseNewColorListener = new OnClickListener() {
		public void onClick(View v) {
			// The activity passes itself as the listener, which is how a picked color reaches
			// colorChanged; the dialog always opens at white.
			new ColorPickerDialog(WiMinimalFiConfig.this, WiMinimalFiConfig.this, Color.WHITE).show();
		}
    };
	
	public static Bitmap LoadButtonBitmap(Context context, boolean isOn, int appWidgetId) {
    	Bitmap bitmap = null;
    	FileInputStream fis = null;
    	
    	String imgPath;
    	if(isOn) {
    		imgPath = appWidgetId + WiMinimalFiConfig.POSTFIX_ON;
    	} else {
    		imgPath = appWidgetId + WiMinimalFiConfig.POSTFIX_OFF;
    	}
    	// Returns null when no file exists for this id, for example before any color has been
    	// saved.
    	File imgFile = context.getFileStreamPath(imgPath);
    	if(!imgFile.exists())
    		return null;
		try {			
			fis = context.openFileInput(imgPath);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Any read failure also yields null, so callers get the same result for a missing file
			// and an unreadable one.
			bitmap = null;
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
    }
	
	public static Bitmap LoadButtonBitmapIntermediate(Context context, int appWidgetId) {
    	Bitmap bitmap = null;
    	FileInputStream fis = null;
    	
    	// Same lookup as LoadButtonBitmap, using the "_mid" file written from mNewMid.
    	String imgPath = appWidgetId + WiMinimalFiConfig.POSTFIX_MID;
    	File imgFile = context.getFileStreamPath(imgPath);
    	if(!imgFile.exists())
    		return null;
		try {			
			fis = context.openFileInput(imgPath);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
    }
	
	public static int LoadColor(Context context, int appWidgetId) {
		int loadedColor = Color.WHITE;			
	    BufferedReader colorReader = null;
	    String colorFilePath = appWidgetId + WiMinimalFiConfig.POSTFIX_COLOR;
	    // The check looks at the file that openFileOutput wrote.
	    File colorFile = context.getFileStreamPath(colorFilePath);
    	// With no color file, white is returned, which matches the starting value of
    	// mChoosenColor.
    	if(!colorFile.exists())
    		return loadedColor;
	    try {
	    	colorReader = new BufferedReader(
	    			new InputStreamReader(context.openFileInput(colorFilePath)));
	    	String colorString = colorReader.readLine();
	    	// Only the first line is read, matching the single decimal value written by saveColor.
	    	loadedColor = Integer.parseInt(colorString);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(colorReader != null) {
				try {
					colorReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return loadedColor;
    }
	
	public static boolean showSsidFor(Context context, int id) {
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// If no flag was ever saved for this id, false is returned, so the SSID stays hidden.
		return prefs.getBoolean(SHOW_SSID_KEY + id, false);
	}
	
	public static void deleteWidgetBitmaps(Context context, int id) {
		String idAsString = Integer.toString(id);
    	// deleteFile returns false for a missing file and does not throw, so these calls are
    	// harmless for a widget that never saved images.
    	context.deleteFile(idAsString + POSTFIX_ON);
    	context.deleteFile(idAsString + POSTFIX_OFF);
    	context.deleteFile(idAsString + POSTFIX_MID);
	}
	
	public static void deleteSsidPrefs(Context context, int id) {
		SharedPreferences.Editor prefsDelete = 
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		// Only this widget's key is removed; entries for other widget ids in the shared file
		// remain.
		prefsDelete.remove(SHOW_SSID_KEY + id);
		prefsDelete.commit();
	}
	
	public static void deleteSavedColor(Context context, int id) {
		String idAsString = Integer.toString(id);
		// Removes the file LoadColor reads, so afterwards that widget loads the default white.
		context.deleteFile(idAsString + POSTFIX_COLOR);
	}
}
