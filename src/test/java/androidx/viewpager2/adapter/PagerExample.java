/*
 * Builds the three-page adapter that FragmentAdapterTest also uses, then runs it once as an
 * example. Each fragment's container is registered before its TextView is reported through the
 * manager. The pager is then dragged to item 1 and settled, and each container's child, each
 * fragment's cap and its M are printed. pages() stores every fragment under its item and adds all
 * of them in a single commit, which is the first commit FragmentAdapterTest counts.
 */
package androidx.viewpager2.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.d;
import androidx.fragment.app.h;
import androidx.fragment.app.j;
import androidx.fragment.app.o;
import androidx.lifecycle.e;
import androidx.viewpager2.a.f;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An example of the pager adapter: three fragments, their views put into their page containers,
 * then the pager moves to item 1 and settles. Run under Robolectric like the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PagerExample {
   /** Three pages. */
   static class Pages extends a {
      Pages(j manager, e lifecycle) {
         super(manager, lifecycle);
      }

      /**
       * The item count is fixed at 3, matching the three fragments pages() stores.
       */
      @Override
      public int a() {
         return 3;
      }
   }

   /** The adapter, its pager and three added fragments, each in the item of its index. */
   static Pages pages(j manager, f pager) {
      // Each call makes a new e and a new adapter, so calls share no state except the manager and
      // pager passed in.
      Pages pages = new Pages(manager, new e());
      pages.a(pager);
      // All three fragments go into one transaction, committed once by d() after the loop.
      o adding = manager.a();
      for (int item = 0; item < 3; item++) {
         d fragment = new d();
         pages.e_3.b(item, fragment);
         adding.add(fragment);
      }
      adding.d();
      return pages;
   }

   @Test
   public void run() {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      j manager = new j(new h(activity));
      f pager = new f();
      Pages pages = pages(manager, pager);
      FrameLayout[] containers = new FrameLayout[3];
      for (int item = 0; item < 3; item++) {
         containers[item] = new FrameLayout(activity);
         d fragment = pages.e_3.c(item);
         // Registration comes first, so the view reported on the next lines is moved into this
         // container.
         pages.a(fragment, containers[item]);
         TextView view = new TextView(activity);
         view.setText("view of fragment " + item);
         manager.a(fragment, view);
      }
      // The item is set during a fake drag and settled only after it ends, since
      // FragmentAdapterTest shows a settle during a drag changes nothing.
      pager.beginFakeDrag();
      pager.setCurrentItem(1);
      pager.endFakeDrag();
      pages.f.a();
      for (int item = 0; item < 3; item++) {
         View child = containers[item].getChildAt(0);
         System.out.println("container " + item + " holds " + ((TextView) child).getText() + "; fragment " + item
               + " capped at " + pages.e_3.c(item).getMaxLifecycle() + ", menu visible " + pages.e_3.c(item).M);
      }
   }

   /**
    * Runs the example through JUnit so the Robolectric runner applies; the exit code is 0 only if
    * it passed.
    */
   public static void main(String[] args) {
      boolean ok = new JUnitCore().run(PagerExample.class).wasSuccessful();
      System.exit(ok ? 0 : 1);
   }
}
