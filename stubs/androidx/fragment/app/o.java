// Stand-in for a fragment transaction: collects operations and applies them at once.
package androidx.fragment.app;

import androidx.lifecycle.e;

import java.util.ArrayList;
import java.util.List;

public class o {
   private final j manager;
   private final List<Runnable> ops = new ArrayList<>();

   o(j manager) {
      this.manager = manager;
   }

   public o add(final d fragment) {
      ops.add(new Runnable() {
         public void run() {
            fragment.added = true;
            fragment.B = manager.host;
         }
      });
      return this;
   }

   /** Caps the fragment's lifecycle at the state. */
   public o a(final d fragment, final e.b state) {
      ops.add(new Runnable() {
         public void run() {
            fragment.maxState = state;
         }
      });
      return this;
   }

   /** Whether it holds no operation. */
   public boolean f() {
      return ops.isEmpty();
   }

   /** Applies the operations now. */
   public void d() {
      for (Runnable op : ops) {
         op.run();
      }
      ops.clear();
      manager.commits++;
   }
}
