package c.a.a.b.l;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public interface c_2 {
   void a();

   void b();

   void c(Canvas canvas);

   Drawable d();

   int e();

   d_2.e_2 f();

   boolean g();

   void h(Drawable drawable);

   void i(int color);

   void j(d_2.e_2 revealInfo);
}
