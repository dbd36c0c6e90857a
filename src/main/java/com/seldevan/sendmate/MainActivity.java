/*
 * Screen that starts and stops a FileServer from a floating button and prints the address to type
 * in a browser. Starting needs either the Wi-Fi radio on with Wi-Fi as the active network, or a
 * hotspot that reports enabled. The address goes into infoText through appendInfo and is copied to
 * the clipboard. Stopping may show a rating dialog until the pedirCalificacion preference is
 * cleared. onStart and onStop schedule and cancel interstitial ads, and the menu opens help, the
 * store page, settings or a share sheet.
 */
package com.seldevan.sendmate;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.c;
import androidx.appcompat.widget.Toolbar;

import com.seldevan.sendmate.paid.R;
import com.seldevan.sendmate.settings.SettingsActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;
import java.util.Locale;

public class MainActivity extends c {
	private TextView infoText;
	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;
	/**
	 * Static, so one server is reachable across activity instances; each onCreate replaces it with
	 * a new one built with the new activity.
	 */
	static FileServer server;

	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connectivity changes are currently ignored
		}
	};
	private FloatingActionButton fab;

	/**
	 * Once the flag is false, the stop branch, which reads it with a default of true, never shows
	 * the prompt again; rating from the menu clears it too.
	 */
	private void disableRatingPrompt() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		preferences.edit().putBoolean("pedirCalificacion", false).apply();
	}

	final void openPlayStorePage() {
		startActivity(
			new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(getApplicationContext().getString(R.string.gPlayUrlAppPaid))
			)
		);
	}

	/**
	 * isWifiApEnabled is looked up by reflection. Any failure, including a missing method or a
	 * null result that fails to unbox, is caught and treated as hotspot off.
	 */
	private boolean isHotspotEnabled() {
		try {
			Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
			return (Boolean)method.invoke(wifiManager);
		}
		catch (Throwable e) {
			return false;
		}
	}



	/**
	 * Needs at least one message. The first goes into the HTML in bold exactly as given; the rest
	 * are escaped with htmlEncode and set in italics, each on its own line. appendInfo("") gives
	 * an empty line used as spacing, and runOnUiThread lets callers on other threads use it.
	 */
	public final void appendInfo(final String... msgs) {
		runOnUiThread(new Runnable() {
			public final void run() {
				String htmlMsg = "<b>" + msgs[0] + "</b><br/>";
				infoText.append(Html.fromHtml(htmlMsg));
				for (int i = 1; i < msgs.length; ++i) {
					htmlMsg = "<i>" + TextUtils.htmlEncode(msgs[i]) + "</i><br/>";
					infoText.append(Html.fromHtml(htmlMsg));
				}

			}
		});
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		g().a(toolbar);
		this.fab = findViewById(R.id.fab);
		this.infoText = findViewById(R.id.txtInfo);
		infoText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Orkney Regular.ttf"));

		int permissionCheck = androidx.core.a.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Write-storage access is asked for only when not yet granted, and onCreate carries on
		// without waiting for the answer.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			androidx.core.app.a.a(this, permissions);
		}

		server = new FileServer(getApplicationContext(), this);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); //Gets system wide information about connectivity (if there is any connection)
		wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE); //Gets system wide information about wifi settings
		// Register for network status changes (wifi turning on or off)
		IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// unregistering a receiver that isn't registered throws.
		registerReceiver(connectivityReceiver, connectivityFilter);

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressWarnings("deprecation")
			public final void onClick(View view) {
				final FloatingActionButton fabLocal = (FloatingActionButton)view;
				boolean estaActivo = server.isAlive();

				if (estaActivo) {
					// Detener server
					server.stop();

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					boolean pedirCalificacion = preferences.getBoolean("pedirCalificacion", true);
					// A veces preguntar al usuario si quiere calificar la app
                    if (pedirCalificacion && Math.random() * 3 > 2) {
						androidx.appcompat.app.b.a builder = new androidx.appcompat.app.b.a(MainActivity.this);
						String msg = getApplicationContext().getString(R.string.pedirCalificacion);
						builder.a.h = msg;
						builder.a.r = true;
						builder.a.i = "";
						builder.a.k = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								openPlayStorePage();
							}
						};
						// getDrawable(int) is deprecated, which is why onClick carries the
						// deprecation suppression.
						Drawable okDrawable = getResources().getDrawable(R.drawable.ok);
						builder.a.j = okDrawable;
						androidx.appcompat.app.b alertDialog = builder.a();
						alertDialog.show();

						// Cancelar el prompt de calificación
						disableRatingPrompt();
					}

					// Change icon
					fabLocal.setImageResource(R.drawable.play);
				} else {
					// Checking if wifi is enabled
					boolean isWifi = wifiManager != null && wifiManager.isWifiEnabled();
					// Also check that it's a wifi connection
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					// Wi-Fi must be both switched on and the active network; if the radio is on
					// but mobile data carries traffic, control falls through to the hotspot check.
					boolean using_wifi = (networkInfo!=null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
					if (isWifi && using_wifi) {
						// Iniciar server
						server.start();

						// Newlines for just pleasing eyes
						appendInfo("");

						// Showing network stats on the screen
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						String ssid = wifiInfo.getSSID();
						// The network name is printed only when it is non-empty and doesn't
						// contain "unknown", which Android reports when it can't read the name.
						if (!ssid.isEmpty()){
							// If it doesn't contain unknown, we connected and can display stuff
							if (!ssid.contains("unknown")){
								appendInfo(
									getApplicationContext().getString(R.string.connectedTo),
									ssid,
									""
								);
							}
						}
						// getIpAddress holds the first octet in the lowest byte, so the shifts
						// read it from low to high: 0x0101A8C0 gives 192.168.1.1. Locale.ENGLISH
						// keeps the digits ASCII, and 8888 is the same literal used in the hotspot
						// branch.
						int ipIntBadOrder = wifiInfo.getIpAddress();
						String deviceIP = "http://" + String.format(
							Locale.ENGLISH,
							"%d.%d.%d.%d",
							(ipIntBadOrder & 0xff),
							(ipIntBadOrder>>8 & 0xff),
							(ipIntBadOrder>>16 & 0xff),
							(ipIntBadOrder>>24 & 0xff)
						) + ":8888";
						appendInfo(
							getApplicationContext().getString(R.string.typeInBrowser),
							deviceIP,
							""
						);

						// Auto copy ip to the clipboard
						ClipData clip = ClipData.newPlainText("url", deviceIP);
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setPrimaryClip(clip);

						appendInfo("");
						// Change icon
						fabLocal.setImageResource(R.drawable.stop);
					} else if (isHotspotEnabled()) {
						// Iniciar server
						server.start();

						// Newlines for just pleasing eyes
						appendInfo("");

						// Serving from the hotspot's own address
						appendInfo(getApplicationContext().getString(R.string.useHotspot));
						// Unlike the Wi-Fi branch, this address is a fixed literal and is not read
						// from wifiInfo.
						String deviceIP = "http://192.168.43.1:8888";
						appendInfo(
								getApplicationContext().getString(R.string.typeInBrowser),
								deviceIP,
								""
						);

						// Auto copy ip to the clipboard
						ClipData clip = ClipData.newPlainText("url", deviceIP);
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setPrimaryClip(clip);

						appendInfo("");
						// Change icon
						fabLocal.setImageResource(R.drawable.stop);
					} else {
						// With neither network available, the server stays stopped and the icon
						// unchanged; only the snackbar is shown.
						Snackbar.a(view, getApplicationContext().getString(R.string.pleaseConnectToWiFiFirst)).a("Action").b();
					}
				}
			}
		});

		// initialize() does nothing after its first call, and both this call and the one in
		// onStart clear any pending show first, so at most one is queued.
		InterstitialAds.initialize(getApplicationContext());
		InterstitialAds.scheduleNextAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(connectivityReceiver);
		// The server is stopped only here and not in onStop, so it keeps serving while the screen
		// is hidden.
		if (server != null) {
			server.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem option) {
		int id = option.getItemId();
		switch(id) {
			case R.id.help:
				// The popup is centred over infoText whatever anchor is passed, so a null action
				// view does no harm.
				showHelpPopup(option.getActionView());
				return true;
			case R.id.rate_app:
				openPlayStorePage();
				disableRatingPrompt();
				return true;
			case R.id.settings:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivity(settingsIntent);
				return true;
			case R.id.share_app:
				// Show sharing popup
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				// The shared text is shareItText, then a space, then the store URL.
				String promoText = getApplicationContext().getString(R.string.shareItText).concat(
					" ").concat(getApplicationContext().getString(R.string.gPlayUrlAppPaid)
				);
				shareIntent.putExtra(Intent.EXTRA_TEXT, promoText);
				shareIntent.setType("text/plain");
				this.startActivity(shareIntent);
				return true;
		}

		return super.onOptionsItemSelected(option);
	}

	@Override
	public void onStart() {
		super.onStart();
		InterstitialAds.scheduleNextAd();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling here means no ad shows while the activity is not visible; onStart queues a
		// new one.
		InterstitialAds.cancelScheduledAd();
	}

	public void showHelpPopup(View anchorView) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_help, null);

		int width = LinearLayout.LayoutParams.WRAP_CONTENT;
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		boolean focusable = true;
		// With focusable set to true, the popup takes focus, so the back key closes it as well as
		// the tap handler below.
		final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			popupWindow.setElevation(20);
		}

		popupWindow.showAtLocation(infoText, Gravity.CENTER, 0, 0);

		// Dismiss the popup window when touched
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}
}
