// Stand-in for the support library's AlertDialog: shows a platform AlertDialog.
package androidx.appcompat.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

/**
 * Unlike the library's AlertDialog, which is itself a Dialog, this class only wraps a platform
 * AlertDialog and exposes nothing but show().
 */
public final class b {
   private final AlertDialog dialog;
   private final Drawable positiveIcon;

   b(AlertParams params) {
      dialog = new AlertDialog.Builder(params.context)
         .setMessage(params.h)
         .setCancelable(params.r)
         .setPositiveButton(params.i, params.k)
         .create();
      positiveIcon = params.j;
   }

   public void show() {
      dialog.show();
      if (positiveIcon != null) {
         // The platform hides a button without text; its icon is its label here.
         Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
         positive.setCompoundDrawablesWithIntrinsicBounds(positiveIcon, null, null, null);
         positive.setVisibility(View.VISIBLE);
      }
   }

   /** What the builder collects. */
   public static final class AlertParams {
      final Context context;
      public CharSequence h;
      public boolean r;
      public CharSequence i;
      public Drawable j;
      public DialogInterface.OnClickListener k;

      AlertParams(Context context) {
         this.context = context;
      }
   }

   public static class a {
      public final AlertParams a;

      public a(Context context) {
         a = new AlertParams(context);
      }

      public b a() {
         return new b(a);
      }
   }
}
