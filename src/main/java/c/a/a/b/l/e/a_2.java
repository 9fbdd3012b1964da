package c.a.a.b.l.e;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import c.a.a.b.l.c_2;
import c.a.a.b.l.d_2;

/**
 * Only draw and isOpaque check g for null and fall back to the superclass. Every other method
 * calls straight through g, so g must be set before they run.
 */
public class a_2 extends b.c.a.a_2 implements d_2 {
   private c_2 g;

   @Override
   public void a() {
      this.g.a();
   }

   @Override
   public void b() {
      this.g.b();
   }

   @Override
   public void draw(Canvas canvas) {
      c_2 helper = this.g;
      if (helper != null) {
         helper.c(canvas);
      } else {
         super.draw(canvas);
      }

   }

   public Drawable getCircularRevealOverlayDrawable() {
      return this.g.d();
   }

   @Override
   public int getCircularRevealScrimColor() {
      return this.g.e();
   }

   @Override
   public d_2.e_2 getRevealInfo() {
      return this.g.f();
   }

   @Override
   public boolean isOpaque() {
      c_2 helper = this.g;
      return helper != null ? helper.g() : super.isOpaque();
   }

   @Override
   public void setCircularRevealOverlayDrawable(Drawable drawable) {
      this.g.h(drawable);
   }

   @Override
   public void setCircularRevealScrimColor(int color) {
      this.g.i(color);
   }

   @Override
   public void setRevealInfo(d_2.e_2 revealInfo) {
      this.g.j(revealInfo);
   }
}
