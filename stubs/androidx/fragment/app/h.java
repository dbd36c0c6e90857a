// Stand-in for a fragment's host: the activity whose options menu it invalidates.
package androidx.fragment.app;

import android.app.Activity;

public class h {
   private final Activity activity;

   public h(Activity activity) {
      this.activity = activity;
   }

   /** Invalidates the host's options menu. */
   public void f() {
      activity.invalidateOptionsMenu();
   }
}
