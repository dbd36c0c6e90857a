// Stand-in for the fragment manager: lifecycle callbacks, saved state and transactions.
package androidx.fragment.app;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class j {
   final h host;
   private final List<a> callbacks = new ArrayList<>();
   private boolean stateSaved;
   int commits;

   public j(h host) {
      this.host = host;
   }

   /** Registers lifecycle callbacks. */
   public void a(a callback) {
      callbacks.add(callback);
   }

   /** Unregisters lifecycle callbacks. */
   public void b(a callback) {
      callbacks.remove(callback);
   }

   /** Reports to each registered callback that the fragment's view was created. */
   public void a(d fragment, View view) {
      for (a callback : new ArrayList<>(callbacks)) {
         callback.a(this, fragment, view);
      }
   }

   /** Whether the state is saved. */
   public boolean f() {
      return stateSaved;
   }

   public void setStateSaved(boolean saved) {
      stateSaved = saved;
   }

   /** Begins a transaction. */
   public o a() {
      return new o(this);
   }

   /** How many transactions were applied. */
   public int getCommitCount() {
      return commits;
   }

   public abstract static class a {
      public void a(j manager, d fragment, View view) {
      }
   }
}
