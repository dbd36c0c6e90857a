package com.seldevan.sendmate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.seldevan.sendmate.paid.R;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app under Robolectric as Android's launcher would, on a device whose storage is the
 * folder given on the command line and whose Wi-Fi is up with address 127.0.0.1. It taps the
 * share button, prints the info text as it grows, and on Enter or end of input taps it again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Mounts the storage on the folder and brings Wi-Fi up with address 127.0.0.1. */
	static void setUpDevice(File folder) {
		ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
	}

	/** Starts MainActivity from the launcher's intent. */
	static ActivityController<MainActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	@Test
	public void run() throws Exception {
		setUpDevice(new File(System.getProperty("start.folder")));
		MainActivity activity = launch().get();
		TextView info = activity.findViewById(R.id.txtInfo);
		final AtomicBoolean done = new AtomicBoolean();
		Thread input = new Thread(() -> {
			try {
				int c;
				while ((c = System.in.read()) != -1 && c != '\n') {
				}
			} catch (Exception ignored) {
			}
			done.set(true);
		});
		input.setDaemon(true);
		input.start();
		activity.findViewById(R.id.fab).performClick();
		int shown = 0;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String text = info.getText().toString();
			System.out.print(text.substring(shown));
			System.out.flush();
			shown = text.length();
			if (done.get()) {
				break;
			}
			Thread.sleep(100);
		}
		activity.findViewById(R.id.fab).performClick();
		System.out.println("Stopped sharing.");
		System.exit(0);
	}

	public static void main(String[] args) {
		System.setProperty("start.folder", new File(args.length > 0 ? args[0] : ".").getAbsolutePath());
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(1);
	}
}
