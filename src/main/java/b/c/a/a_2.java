package b.c.a;

import android.graphics.Canvas;

public class a_2 {
   public void draw(Canvas canvas) {
   }

   public boolean isOpaque() {
      return false;
   }
}
