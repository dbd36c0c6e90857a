// Stand-in for the support library's ContextCompat: hands on to the platform.
package androidx.core.a;

import android.content.Context;
import android.os.Process;

import java.io.File;

public final class a_2 {
   /** Whether this process holds the permission. */
   public static int a(Context context, String permission) {
      return context.checkPermission(permission, Process.myPid(), Process.myUid());
   }

   /** The app's folders on each external storage volume. */
   public static File[] a(Context context) {
      return context.getExternalFilesDirs(null);
   }
}
