/*
 * Tests the main screen under Robolectric. Each test sets up the device through Start.setUpDevice
 * and may then change Wi-Fi, connectivity, permissions or preferences through shadows. It then
 * launches MainActivity from the launcher intent. tap() idles the main looper after each click, so
 * work posted to the main thread has run before the asserts. InterstitialAds keeps its ad in
 * static fields, so setUp clears it for each test, and tearDown destroys the activity unless a
 * test already did.
 */
package com.seldevan.sendmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.i;
import com.seldevan.sendmate.paid.R;
import com.seldevan.sendmate.settings.SettingsActivity;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, started as the launcher starts it, with the device's state set through shadows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// A new process: the ads start again.
		ReflectionHelpers.setStaticField(InterstitialAds.class, "interstitialAd", null);
		Start.setUpDevice(new java.io.File(app.getCacheDir(), "phone"));
	}

	private void launch() {
		controller = Start.launch();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// Skipped when the test has already destroyed the activity itself.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private void tap() {
		activity.findViewById(R.id.fab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String info() {
		return ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString();
	}

	private void assertShows(String text) {
		assertTrue(info(), info().contains(text));
	}

	/**
	 * Reads the resource id the fab's drawable was created from: play while idle and stop while
	 * sharing, as the tests expect.
	 */
	private int icon() {
		return shadowOf(((ImageButton) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Sets the SSID and address on the connection info the WifiManager returns, after setUpDevice
	 * gave it the loopback address.
	 */
	private void wifiAddress(String ssid, String address) throws Exception {
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		shadowOf(wifiInfo).setSSID(ssid);
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(address));
	}

	/**
	 * Replaces the Wi-Fi network from setUpDevice with a connected mobile one.
	 */
	private void noWifiNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Clicks the menu item and returns the activity intent it started, or null if it started none.
	 */
	private Intent menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static final String STORE = "https://play.google.com/store/apps/details?id=com.seldevan.sendmate.paid";

	@Test
	public void opensWithToolbarFontPlayIconMenuAndAsksForStorage() {
		launch();
		assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
		TextView info = activity.findViewById(R.id.txtInfo);
		assertEquals("fonts/Orkney Regular.ttf", shadowOf(info.getTypeface()).getFontDescription().getFamilyName());
		assertEquals(R.drawable.play, icon());
		assertEquals(4, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
		// Without the grant, launching asks for WRITE_EXTERNAL_STORAGE; the next test shows no
		// request once it is granted.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void doesNotAskForStorageWhenGranted() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void sharesOnWifiWithItsNameAndAddress() throws Exception {
		wifiAddress("Home", "192.168.1.5");
		launch();
		tap();
		assertTrue(MainActivity.server.isAlive());
		// Starting plays exactly one tone, shows the network name and URL, copies the URL to the
		// clipboard and switches the icon to stop.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertShows(("Connected to:\n\"Home\"\n\nType in your browser:\nhttp://192.168.1.5:8888\n"));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://192.168.1.5:8888", clipboard.getPrimaryClip().getItemAt(0).getText());
		assertEquals(R.drawable.stop, icon());
	}

	@Test
	public void unknownNetworkNameIsNotShownAndSoundsCanBeOff() throws Exception {
		// The "<unknown ssid>" name is left out of the text, and with sounds_switch false no tone
		// plays.
		wifiAddress("<unknown ssid>", "10.0.0.1");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sounds_switch", false).commit();
		launch();
		tap();
		assertTrue(MainActivity.server.isAlive());
		assertFalse(info(), info().contains("Connected to:"));
		assertShows(("http://10.0.0.1:8888"));
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void sharesOnTheHotspot() throws Exception {
		noWifiNetwork();
		Class<?> service = Class.forName("android.net.wifi.IWifiManager");
		// The proxy reports the access point as enabled and returns null for every other call.
		// With mobile data active, the app then shares on the hotspot address 192.168.43.1.
		ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
				(proxy, method, args) -> method.getName().equals("getWifiApEnabledState") ? WifiManager.class.getField("WIFI_AP_STATE_ENABLED").get(null) : null));
		launch();
		tap();
		assertTrue(MainActivity.server.isAlive());
		assertShows(("Sharing on this phone's hotspot\nType in your browser:\nhttp://192.168.43.1:8888"));
		assertEquals(R.drawable.stop, icon());
	}

	@Test
	public void asksToConnectFirstWithoutWifiOrHotspot() {
		noWifiNetwork();
		launch();
		tap();
		assertFalse(MainActivity.server.isAlive());
		// Without Wi-Fi or hotspot, sharing does not start, a toast asks to connect, and the icon
		// stays play.
		assertEquals(activity.getString(R.string.pleaseConnectToWiFiFirst), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.play, icon());
	}

	@Test
	public void stopsAndSometimesAsksForARatingUntilItIsGiven() {
		launch();
		AlertDialog prompt = null;
		// Each round starts and stops sharing, and the prompt must appear within 60 rounds. After
		// the positive button opens the store, 40 more rounds show no prompt.
		for (int n = 0; n < 60 && prompt == null; n++) {
			tap();
			tap();
			assertFalse(MainActivity.server.isAlive());
			assertEquals(R.drawable.play, icon());
			prompt = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(prompt.isShowing());
		assertEquals(activity.getString(R.string.pedirCalificacion), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
		ShadowAlertDialog.reset();
		for (int n = 0; n < 40; n++) {
			tap();
			tap();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void helpShowsAPopupThatATapDismisses() {
		launch();
		menu(R.id.help);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(activity.getString(R.string.helpText), ((TextView) popup.getContentView()).getText().toString());
		// A tap on the popup's content view dismisses it.
		popup.getContentView().performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void rateOpensTheStorePageAndEndsThePrompt() {
		launch();
		Intent intent = menu(R.id.rate_app);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(STORE, intent.getDataString());
		// Rating from the menu stores pedirCalificacion as false, ending the rating prompt.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pedirCalificacion", true));
	}

	@Test
	public void settingsOpensTheSettingsScreenWithSixPreferences() {
		launch();
		Intent intent = menu(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void shareSendsTheTextWithTheStoreUrl() {
		launch();
		Intent intent = menu(R.id.share_app);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		// The shared text is the string resource, a space, then the store URL.
		assertEquals(activity.getString(R.string.shareItText) + " " + STORE, intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * True while showAdRunnable is still queued on the handler in InterstitialAds.
	 */
	private boolean adPending() {
		Handler handler = ReflectionHelpers.getStaticField(InterstitialAds.class, "handler");
		return handler.hasCallbacks(ReflectionHelpers.getStaticField(InterstitialAds.class, "showAdRunnable"));
	}

	private i ad() {
		return ReflectionHelpers.getStaticField(InterstitialAds.class, "interstitialAd");
	}

	@Test
	public void adsShowEvery50To80SecondsUntilStoppedOrTheUserLeft() {
		launch();
		long start = SystemClock.uptimeMillis();
		// After 49 s nothing is due before 50 s from launch. After 80 s in all, an ad has been
		// shown and the next is scheduled at least 100 s from launch, that is at least 50 s later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() >= start + 50000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// Shown, closed, reloaded and scheduled again.
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() >= start + 100000);
		assertTrue(ad().a.a());
		// Pausing and stopping removes the queued ad.
		controller.pause().stop();
		assertFalse(adPending());
		controller.start().resume();
		// After the listener's b() is called and 80 s pass, the longest delay, nothing is queued
		// and ad().a.a() is false, where it was true before.
		ReflectionHelpers.<b_2>getField(ad(), "listener").b();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
		assertFalse(adPending());
		assertFalse(ad().a.a());
	}

	@Test
	public void closingStopsTheServerAndUnregistersTheReceiver() {
		launch();
		tap();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// Sharing registers connectivityReceiver for CONNECTIVITY_ACTION; destroying the activity
		// unregisters it and stops the server.
		assertTrue(shadowOf(app).getReceiversForIntent(change).contains(activity.connectivityReceiver));
		controller.pause().stop().destroy();
		assertFalse(MainActivity.server.isAlive());
		assertFalse(shadowOf(app).getReceiversForIntent(change).contains(activity.connectivityReceiver));
	}
}
