package d.a;

public class a_2 {
   /**
    * Throws IllegalStateException when the condition is false.
    */
   public static void b(boolean condition) {
      if (!condition) {
         throw new IllegalStateException();
      }
   }
}
