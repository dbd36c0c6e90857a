// Stand-in for the support library's base activity: a plain android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;
import android.widget.Toolbar;

public class c extends Activity {
   /** The delegate; here the activity itself. */
   public final c g() {
      return this;
   }

   /** Makes the toolbar the action bar. */
   public final void a(Toolbar toolbar) {
      setActionBar(toolbar);
   }
}
