// Stand-in for the ad service's ad listener.
package com.google.android.gms.ads;

public abstract class b_2 {
   /** The ad was closed. */
   public void a() {
   }

   /** The user left the app through the ad. */
   public void b() {
   }
}
