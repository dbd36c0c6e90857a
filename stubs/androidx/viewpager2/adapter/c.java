// Stand-in for the interface that the pager adapter's subclasses implement.
package androidx.viewpager2.adapter;

public interface c {
}
