// Stand-in for the long-keyed sparse array: the platform's LongSparseArray does the work.
package androidx.c;

import android.util.LongSparseArray;

public class d<E> {
   private final LongSparseArray<E> array = new LongSparseArray<>();

   /** The size. */
   public int b() {
      return array.size();
   }

   /** The value for the key, else the fallback. */
   public E a(long key, E fallback) {
      return array.get(key, fallback);
   }

   /** The key at the index. */
   public long b(int index) {
      return array.keyAt(index);
   }

   /** The value at the index. */
   public E c(int index) {
      return array.valueAt(index);
   }

   /** Puts the value under the key. */
   public void b(long key, E value) {
      array.put(key, value);
   }
}
