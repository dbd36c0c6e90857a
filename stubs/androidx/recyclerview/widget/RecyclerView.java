// Stand-in for the list widget, as far as the pager adapter uses it: the adapter base.
package androidx.recyclerview.widget;

public class RecyclerView {
   public abstract static class a<VH> {
      /** The item count. */
      public abstract int a();
   }
}
