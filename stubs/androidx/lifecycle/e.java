// Stand-in for the lifecycle type and its states.
package androidx.lifecycle;

public class e {
   public enum b {
      DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
   }
}
