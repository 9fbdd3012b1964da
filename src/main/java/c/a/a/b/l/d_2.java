package c.a.a.b.l;

import android.graphics.drawable.Drawable;

public interface d_2 {
   void a();

   void b();

   int getCircularRevealScrimColor();

   e_2 getRevealInfo();

   void setCircularRevealOverlayDrawable(Drawable drawable);

   void setCircularRevealScrimColor(int color);

   void setRevealInfo(e_2 revealInfo);

   class e_2 {
   }
}
