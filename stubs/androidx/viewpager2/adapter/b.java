// Stand-in for the pager adapter's view holder type.
package androidx.viewpager2.adapter;

public final class b {
}
