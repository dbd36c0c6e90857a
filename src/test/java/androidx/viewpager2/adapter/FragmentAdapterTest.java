/*
 * Drives the pager adapter through the calls its user, the pager and the fragment manager make,
 * and checks what each test asserts. A fragment's view must land in the container registered for
 * it, but only once the manager reports that view. The static a.a keeps a container at one child.
 * Settling on an item caps every added fragment's lifecycle and sets M. Each test gets a fresh
 * adapter from PagerExample.pages, whose three fragments are stored under items 0 to 2 and added
 * in one commit, plus a fresh container. Calls to the host's f are counted for the menu test.
 */
package androidx.viewpager2.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.d;
import androidx.fragment.app.h;
import androidx.fragment.app.j;
import androidx.lifecycle.e;
import androidx.viewpager2.a.f;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pager adapter, driven as its caller, the pager and the fragment manager drive it. */
@RunWith(RobolectricTestRunner.class)
public class FragmentAdapterTest {
   /**
    * Counts calls to the overriding f of the host handed to the manager; it starts at 0 for every
    * test because JUnit makes a new instance per test.
    */
   private int menuInvalidations;
   private final j manager = new j(new h(null) {
      @Override
      public void f() {
         menuInvalidations++;
      }
   });
   private final f pager = new f();
   private a pages;
   private FrameLayout container;

   @Before
   public void setUp() {
      // PagerExample.pages has already committed the three fragments, so getCommitCount starts
      // each test at 1.
      pages = PagerExample.pages(manager, pager);
      container = new FrameLayout(RuntimeEnvironment.getApplication());
   }

   /**
    * Looks up the fragment stored for an item; items 0 to 2 come from PagerExample.pages, and a
    * test may store more, as item 3 below.
    */
   private d fragment(int item) {
      return pages.e_3.c(item);
   }

   private View view() {
      return new View(RuntimeEnvironment.getApplication());
   }

   /**
    * Sets the item and then calls pages.f.a(); the tests expect caps and M to change only on that
    * call, not on setCurrentItem alone.
    */
   private void settleOn(int item) {
      pager.setCurrentItem(item);
      pages.f.a();
   }

   @Test
   public void putsAFragmentsViewIntoItsContainerOnceCreated() {
      View view = view();
      // Registering alone leaves the container empty; the view is moved in only when manager.a
      // reports the fragment's view.
      pages.a(fragment(0), container);
      assertEquals(0, container.getChildCount());
      manager.a(fragment(0), view);
      assertSame(view, container.getChildAt(0));
      // The callback is gone: a later view of the fragment is not moved.
      manager.a(fragment(0), view());
      assertEquals(1, container.getChildCount());
      assertSame(view, container.getChildAt(0));
   }

   @Test
   public void aCallbackForAnotherFragmentChangesNothing() {
      pages.a(fragment(0), container);
      // The view is reported for fragment 1 while only fragment 0 is registered, so the container
      // stays empty.
      manager.a(fragment(1), view());
      assertEquals(0, container.getChildCount());
   }

   @Test
   public void aViewLeavesItsOldParentAndAnOldChildIsCleared() {
      View view = view();
      FrameLayout old = new FrameLayout(RuntimeEnvironment.getApplication());
      old.addView(view);
      container.addView(view());
      // The static call must take the view out of old and replace the child already in container,
      // leaving exactly one child.
      a.a(view, container);
      assertEquals(0, old.getChildCount());
      assertEquals(1, container.getChildCount());
      assertSame(view, container.getChildAt(0));
   }

   /**
    * With two children there is no single child to replace, so a.a throws IllegalStateException
    * instead of picking one.
    */
   @Test(expected = IllegalStateException.class)
   public void aContainerWithMoreThanOneChildThrows() {
      container.addView(view());
      container.addView(view());
      a.a(view(), container);
   }

   @Test
   public void settlingCapsEveryAddedFragmentAtStartedAndResumesTheCurrent() {
      // With item 0 current, only fragment 0 is RESUMED with M true, and items 1 and 2 are capped
      // at STARTED with M false; settling on 2 swaps the roles of 0 and 2.
      settleOn(0);
      assertEquals(e.b.RESUMED, fragment(0).getMaxLifecycle());
      assertEquals(e.b.STARTED, fragment(1).getMaxLifecycle());
      assertEquals(e.b.STARTED, fragment(2).getMaxLifecycle());
      assertTrue(fragment(0).M);
      assertFalse(fragment(1).M);
      settleOn(2);
      assertEquals(e.b.STARTED, fragment(0).getMaxLifecycle());
      assertEquals(e.b.RESUMED, fragment(2).getMaxLifecycle());
      assertFalse(fragment(0).M);
      assertTrue(fragment(2).M);
   }

   @Test
   public void nothingChangesWhileStateIsSavedOrWhileScrollingOrForTheSameItem() {
      // The commit counted as 1 below is the one from setUp. The settle while state was saved and
      // the one during the drag add none. After the drag ends, settling on 1 makes it 2, and a
      // repeat for the same item keeps it at 2.
      manager.setStateSaved(true);
      settleOn(1);
      manager.setStateSaved(false);
      pager.beginFakeDrag();
      pages.f.a();
      assertEquals(1, manager.getCommitCount());
      assertEquals(e.b.RESUMED, fragment(0).getMaxLifecycle());
      pager.endFakeDrag();
      pages.f.a();
      assertEquals(2, manager.getCommitCount());
      pages.f.a();
      assertEquals(2, manager.getCommitCount());
      assertEquals(e.b.RESUMED, fragment(1).getMaxLifecycle());
   }

   @Test
   public void aFragmentThatIsNotAddedIsSkipped() {
      // Stored under item 3 but never added through the manager. After settling on 1 it still has
      // the RESUMED cap and true M that the test expects, so settling does not touch it.
      d loose = new d();
      pages.e_3.b(3, loose);
      settleOn(1);
      assertEquals(e.b.RESUMED, loose.getMaxLifecycle());
      assertTrue(loose.M);
   }

   @Test
   public void theHostsMenuIsInvalidatedOnlyForAVisibleAddedFragmentWithAMenu() {
      // Fragments 0 and 1 get L, and 1 also gets H; settling on 0 leaves the count at 0.
      fragment(0).L = true;
      fragment(1).L = true;
      fragment(1).H = true;
      settleOn(0);
      // Fragment 1's visibility changed, but it is hidden; 0 has a menu, yet stayed visible.
      assertEquals(0, menuInvalidations);
      // Here fragment 0's M goes from true to false; it has L and not H, and the count becomes 1.
      settleOn(1);
      assertEquals(1, menuInvalidations);
   }
}
