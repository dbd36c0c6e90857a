/*
 * Abstract base over RecyclerView.a<b> that stores fragments in e_3 by a long id, beside the j and
 * e passed to the constructor. The static a(View, FrameLayout) places a view in a container that
 * never holds more than one child. a(fragment, container) waits through a one-shot callback on d
 * for that fragment's view, then places it. The inner a_2, created by a(f), reads the pager's
 * current item and builds one batch from d.a() that holds the current fragment at RESUMED and
 * every other stored fragment for which r() is true at STARTED.
 */
package androidx.viewpager2.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.c.d;
import androidx.fragment.app.j;
import androidx.fragment.app.o;
import androidx.lifecycle.e;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.a.f;

public abstract class a extends RecyclerView.a<b> implements c {
   j d;
   d<androidx.fragment.app.d> e_3;
   e c;
   a_2 f;

   public a(j fragmentManager, e lifecycle) {
      d = fragmentManager;
      c = lifecycle;
      e_3 = new d<>();
   }

   // Registers the lifecycle enforcer with the pager, which calls f.a() when paging settles
   public final void a(f pager) {
      f = new a_2();
      f.a = this;
      f.b_3 = pager;
   }

   // Moves the view into the container, detaching it from any previous parent first
   static void a(View view, FrameLayout container) {
      // More than one child breaks the rule this method keeps, so it fails at once; afterwards the
      // container holds only the given view.
      if (container.getChildCount() > 1) {
         throw new IllegalStateException("Design assumption violated.");
      } else if (view.getParent() != container) {
         if (container.getChildCount() > 0) {
            container.removeAllViews();
         }

         // Android will not add a view that still has a parent, so the view is detached from its
         // old one first.
         if (view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
         }

         container.addView(view);
      }
   }

   final void a(final androidx.fragment.app.d fragment, final FrameLayout container) {
      // The callback removes itself when it sees the matching fragment, so it runs at most once;
      // events for other fragments pass through it.
      d.a(new j.a() {
            @Override
            public final void a(j manager, androidx.fragment.app.d created, View view) {
               if (created == fragment) {
                  manager.b(this);
                  androidx.viewpager2.adapter.a.a(view, container);
               }

            }
         });
   }

   final class a_2 {
      a a;
      private f b_3;
      private long c = -1L;

      // Caps every added fragment at STARTED except the current item, which is resumed
      final void a() {
         if (!a.d.f()) {
            // Work goes on only while the pager reports scroll state 0; during a swipe the call
            // leaves every fragment as it is.
            if (b_3.getScrollState() == 0) {
               boolean isEmpty = a.e_3.b() == 0;

               if (!isEmpty) {
                  if (a.a() == 0) {
                     return;
                  }

                  int currentItem = b_3.getCurrentItem();
                  if (currentItem < a.a()) {
                     long currentId = currentItem;
                     // c holds the last position handled (-1 before any), so an unchanged position
                     // builds no transaction.
                     if (currentId == c) {
                        return;
                     }

                     androidx.fragment.app.d currentFragment = a.e_3.a(currentId, null);
                     if (currentFragment == null || !currentFragment.r()) {
                        return;
                     }

                     // c is set only after the current fragment passes both checks, so a call that
                     // returned early is tried again on the next call. Example: ids 0, 1 and 2 are
                     // stored and the current item is 1, so 0 and 2 get STARTED and 1 gets
                     // RESUMED; a repeat call at item 1 then stops at the equality check.
                     c = currentId;
                     o transaction = a.d.a();
                     androidx.fragment.app.d toResume = null;

                     for(int i = 0; i < a.e_3.b(); ++i) {
                        long id = a.e_3.b(i);
                        androidx.fragment.app.d fragment = a.e_3.c(i);
                        if (fragment.r()) {
                           if (id != c) {
                              transaction.a(fragment, e.b.STARTED);
                           } else {
                              toResume = fragment;
                           }

                           boolean isCurrent = id == c;

                           if (fragment.M != isCurrent) {
                              fragment.M = isCurrent;
                              if (fragment.L && fragment.r()) {
                                 if (!fragment.H) {
                                    fragment.B.f();
                                 }
                              }
                           }
                        }
                     }

                     // The current fragment is set to RESUMED after the loop, in the same batch
                     // that caps the others.
                     if (toResume != null) {
                        transaction.a(toResume, e.b.RESUMED);
                     }

                     if (!transaction.f()) {
                        transaction.d();
                     }
                  }
               }
            }
         }
      }
   }
}
