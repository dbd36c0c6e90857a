// Stand-in for the ad service's interstitial ad, which is not rebuilt: no network, no ad
// content. Loading makes an ad ready; showing uses it up and reports it closed.
package com.google.android.gms.ads;

import android.content.Context;

public final class i {
   public final Ad a = new Ad();
   private b_2 listener;

   public i(Context context) {
   }

   /** The ad unit. */
   public void a(String adUnitId) {
   }

   /** Loads an ad. */
   public void a(d_2 request) {
      a.loaded = true;
   }

   public void a(b_2 listener) {
      this.listener = listener;
   }

   public final class Ad {
      boolean loaded;

      /** Whether an ad is ready. */
      public boolean a() {
         return loaded;
      }

      /** Shows the ready ad; the user closes it at once. */
      public void c() {
         loaded = false;
         if (listener != null) {
            listener.a();
         }
      }
   }
}
