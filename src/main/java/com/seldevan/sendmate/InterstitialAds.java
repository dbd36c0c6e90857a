/*
 * Keeps one static ad object, a handler bound to the thread that calls initialize(), and a
 * runnable that shows the ad if a.a() allows it. initialize() must run first, or scheduleNextAd()
 * does nothing, and later calls to initialize() return at once. Each a() callback builds a new
 * request and schedules again, unless b() has fired.
 */
package com.seldevan.sendmate;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.i;

public final class InterstitialAds {
	private static Handler handler;
	private static Runnable showAdRunnable;
	private static i interstitialAd;

	// 50 seconds
	private static long baseIntervalMs = 50000L;

	public static void initialize(Context context) {
		if (interstitialAd != null) {
			return;
		} else {
			interstitialAd = new i(context);
			interstitialAd.a("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			interstitialAd.a(new d_2.a().a());

			interstitialAd.a(new b_2() {
				boolean leftApplication = false;

				@Override
				public final void a() {
					if (!leftApplication){
						interstitialAd.a(new d_2.a().a());
						scheduleNextAd();
					}

				}

				@Override
				public final void b() {
					leftApplication = true;
				}
			});
			handler = new Handler();

			showAdRunnable = new Runnable() {
				@Override
				public void run() {
					InterstitialAds.showAdIfLoaded();
				}
			};
		}
	}

	public static void scheduleNextAd(){
		if (handler != null && showAdRunnable != null){
			handler.removeCallbacksAndMessages(null);
			// Pending posts are cleared first, so only one show waits. The delay runs from 50 to
			// 80 seconds: a random 0.5 gives 50000 + 15000 = 65000 ms.
			handler.postDelayed(showAdRunnable, (long) (baseIntervalMs + (Math.random() * 30*1000)) );
		}
	}

	public static void cancelScheduledAd(){
		if (handler == null){
			return;
		}
		handler.removeCallbacksAndMessages(null);
	}

	public static boolean showAdIfLoaded() {
		if (interstitialAd != null && interstitialAd.a.a()) {
			interstitialAd.a.c();
			return true;
		} else {
			return false;
		}
	}
}
