// Stand-in for the material Snackbar: its text shows as a Toast.
package com.google.android.material.snackbar;

import android.view.View;
import android.widget.Toast;

public final class Snackbar {
   private final View view;
   private final CharSequence text;

   private Snackbar(View view, CharSequence text) {
      this.view = view;
      this.text = text;
   }

   public static Snackbar a(View view, CharSequence text) {
      return new Snackbar(view, text);
   }

   /** The action's label; the Toast has no action. */
   public Snackbar a(CharSequence label) {
      return this;
   }

   public void b() {
      Toast.makeText(view.getContext(), text, Toast.LENGTH_LONG).show();
   }
}
