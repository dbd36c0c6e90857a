// Stand-in for the pager: its current item and scroll state (0 idle, 1 dragging).
package androidx.viewpager2.a;

public class f {
   private int currentItem;
   private int scrollState;

   public int getCurrentItem() {
      return currentItem;
   }

   public void setCurrentItem(int item) {
      currentItem = item;
   }

   public int getScrollState() {
      return scrollState;
   }

   public void beginFakeDrag() {
      scrollState = 1;
   }

   public void endFakeDrag() {
      scrollState = 0;
   }
}
