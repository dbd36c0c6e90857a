// Stand-in for a fragment: added state, menu flags, host and its lifecycle cap.
package androidx.fragment.app;

import androidx.lifecycle.e;

public class d {
   /** Menu visible. */
   public boolean M = true;
   /** Has an options menu. */
   public boolean L;
   /** Hidden. */
   public boolean H;
   /** The host. */
   public h B;
   boolean added;
   e.b maxState = e.b.RESUMED;

   /** Whether it is added. */
   public final boolean r() {
      return added;
   }

   public final e.b getMaxLifecycle() {
      return maxState;
   }
}
