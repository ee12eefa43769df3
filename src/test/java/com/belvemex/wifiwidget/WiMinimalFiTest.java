/*
 * Robolectric tests that drive the configuration activity and the provider together through the
 * shadow widget manager. The helpers chain: configure opens the activity for an id, chooseColor
 * sets orange in the dialog, and saveOrange also presses save. Results are checked three ways: in
 * files named by widget id plus a suffix in the app's files directory, in the SSID preference, and
 * in the views the shadow manager last rendered for the widget.
 */
package com.belvemex.wifiwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WiMinimalFiTest {
	/**
	 * Opaque, red 255, green 128, blue 0.
	 */
	private static final int ORANGE = 0xFFFF8000;
	private final Context context = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
	private final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	/**
	 * JUnit builds a new instance per test, so each test gets a newly created widget id.
	 */
	private final int id = shadowOf(manager).createWidget(WiMinimalFi.class, R.layout.wiminimalfi);

	private Activity configure(int appWidgetId) {
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		return Robolectric.buildActivity(WiMinimalFiConfig.class, intent).setup().get();
	}

	private void chooseColor(Activity activity) {
		activity.findViewById(R.id.choose_new_color_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Child 0 of the content frame is the dialog's LinearLayout, whose children are the swatch
		// (0), the red, green and blue bars (1 to 3) and OK (4).
		ViewGroup layout = (ViewGroup)((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0);
		for(int i = 0; i < 3; i++) {
			SeekBar bar = (SeekBar)layout.getChildAt(i + 1);
			// Each bar starting at 255 means the activity opens the dialog with white as its
			// initial colour.
			assertEquals(255, bar.getProgress());
			// Uses the same byte extraction as the dialog: i = 0 gives 255, 1 gives 0x80, 2 gives
			// 0.
			bar.setProgress(ORANGE >>> (16 - 8 * i) & 0xFF);
		}
		layout.getChildAt(4).performClick();
		assertFalse(dialog.isShowing());
	}

	private Activity click(Activity activity, int button) {
		activity.findViewById(button).performClick();
		return activity;
	}

	private Activity saveOrange(int appWidgetId) {
		Activity activity = configure(appWidgetId);
		chooseColor(activity);
		return click(activity, R.id.save_new_color_button);
	}

	private static int centre(ImageView view) {
		// Pixel (24, 24) is taken as the centre of the button art, so the bitmap must be at least
		// 25 pixels on each side.
		return ((BitmapDrawable)view.getDrawable()).getBitmap().getPixel(24, 24);
	}

	private int widgetImage() {
		return centre(shadowOf(manager).getViewFor(id).findViewById(R.id.wifi_button));
	}

	private TextView widgetSsid() {
		return shadowOf(manager).getViewFor(id).findViewById(R.id.ssid_text);
	}

	private boolean exists(String name) {
		return context.getFileStreamPath(name).exists();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(context.getFileStreamPath(name).toPath()));
	}

	private void assertFinishedOk(Activity activity, int appWidgetId) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(appWidgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void opensForWidgetAndStaysCanceledUntilSaved() {
		Activity activity = configure(id);
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.on_ssid_text).getVisibility());
		assertTrue(((CheckBox)activity.findViewById(R.id.checkbox_ssid)).isChecked());
		assertFalse(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void withoutWidgetIdFinishesCanceled() {
		Activity activity = Robolectric.buildActivity(WiMinimalFiConfig.class, new Intent()).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void chosenColorTintsPreviewsAndSsid() {
		Activity activity = configure(id);
		chooseColor(activity);
		int[][] previews = {{R.id.new_on_preview, 0xFF}, {R.id.new_off_preview, 0x60}, {R.id.new_mid_preview, 0xC0}};
		for(int[] preview : previews) {
			ImageView view = activity.findViewById(preview[0]);
			// Each preview's grey level is expected to be scaled by orange. Red keeps the level
			// and green becomes level * 0x80 / 255, so on gives 0xFFFF8000, off 0xFF603000 (96 *
			// 128 / 255 = 48) and mid 0xFFC06000.
			assertEquals(0xFF000000 | preview[1] << 16 | preview[1] * 0x80 / 255 << 8, centre(view));
			// The corner stays fully transparent, so tinting leaves alpha alone.
			assertEquals(0, ((BitmapDrawable)view.getDrawable()).getBitmap().getPixel(0, 0));
		}
		assertEquals(ORANGE, ((TextView)activity.findViewById(R.id.on_ssid_text)).getCurrentTextColor());
	}

	@Test
	public void ssidBoxHidesAndShowsSsidInLastColor() {
		Activity activity = click(configure(id), R.id.checkbox_ssid);
		TextView ssid = activity.findViewById(R.id.on_ssid_text);
		assertEquals(View.GONE, ssid.getVisibility());
		chooseColor(activity);
		click(activity, R.id.checkbox_ssid);
		assertEquals(View.VISIBLE, ssid.getVisibility());
		assertEquals(ORANGE, ssid.getCurrentTextColor());
	}

	@Test
	public void saveStoresColorImagesAndPreference() throws Exception {
		assertFinishedOk(saveOrange(id), id);
		assertTrue(WiMinimalFiConfig.showSsidFor(context, id));
		// The colour file holds the int in decimal, so orange is stored as "-32768".
		assertEquals(Integer.toString(ORANGE), read(id + "_color"));
		assertEquals(ORANGE, BitmapFactory.decodeFile(context.getFileStreamPath(id + "_on").getPath()).getPixel(24, 24));
		assertTrue(exists(id + "_off") && exists(id + "_mid"));

		int other = shadowOf(manager).createWidget(WiMinimalFi.class, R.layout.wiminimalfi);
		click(configure(other), R.id.save_new_color_button);
		// Saving with no colour chosen stores white (-1) and writes no image files.
		assertEquals("-1", read(other + "_color"));
		assertFalse(exists(other + "_on"));
	}

	@Test
	public void defaultColorKeepsEarlierFilesAndShowsDefaultArt() throws Exception {
		wifi.setWifiEnabled(true);
		assertFinishedOk(click(configure(id), R.id.use_default_color_button), id);
		// White at the centre means the untinted "on" art is shown rather than a saved bitmap.
		assertEquals(0xFFFFFFFF, widgetImage());
		assertEquals(0xFFFFFFFF, widgetSsid().getCurrentTextColor());

		saveOrange(id);
		click(configure(id), R.id.use_default_color_button);
		// The default button leaves the earlier orange files in place.
		assertEquals(Integer.toString(ORANGE), read(id + "_color"));
		assertTrue(exists(id + "_on"));
	}

	@Test
	public void widgetShowsSavedImageAndSsidInSavedColor() {
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		saveOrange(id);
		assertEquals(ORANGE, widgetImage());
		assertEquals(View.VISIBLE, widgetSsid().getVisibility());
		assertEquals("Home", widgetSsid().getText().toString());
		assertEquals(ORANGE, widgetSsid().getCurrentTextColor());

		// Unticking the SSID box and saving redraws the widget with the name hidden.
		click(click(configure(id), R.id.checkbox_ssid), R.id.save_new_color_button);
		assertEquals(View.GONE, widgetSsid().getVisibility());
	}

	@Test
	public void deletingWidgetRemovesOnlyItsFiles() {
		int other = shadowOf(manager).createWidget(WiMinimalFi.class, R.layout.wiminimalfi);
		saveOrange(id);
		saveOrange(other);
		// The base provider reads the single id extra and passes it to onDeleted.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(context, WiMinimalFi.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Runs the queued broadcast so the receiver has executed before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		for(String postfix : new String[] {"_on", "_off", "_mid", "_color"}) {
			assertFalse(exists(id + postfix));
			assertTrue(exists(other + postfix));
		}
		assertFalse(WiMinimalFiConfig.showSsidFor(context, id));
		assertTrue(WiMinimalFiConfig.showSsidFor(context, other));
	}

	@Test
	public void clickTogglesWifiAndStateBroadcastRedraws() {
		wifi.setWifiEnabled(true);
		WiMinimalFi.updateAppWidget(context, manager, id);
		// Wi-Fi starts on, so the first tap turns it off (0x606060 off art) and the second turns
		// it back on (white on art).
		int[] shown = {0xFF606060, 0xFFFFFFFF};
		for(int image : shown) {
			shadowOf(manager).getViewFor(id).findViewById(R.id.wifi_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(image == 0xFFFFFFFF, wifi.isWifiEnabled());
			assertEquals(image, widgetImage());
		}

		// A transitional state with no saved bitmaps selects the default middle art, grey 0xC0.
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLING);
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xFFC0C0C0, widgetImage());
	}
}
