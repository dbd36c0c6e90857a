// Stand-in for the support library's ActivityCompat: hands on to the platform.
package androidx.core.app;

import android.app.Activity;

public final class a {
   /** Asks the user for the permissions. */
   public static void a(Activity activity, String[] permissions) {
      activity.requestPermissions(permissions, 0);
   }
}
