package app.util;

public abstract class ThrowableUtil {

   /**
    * Calls Throwable.addSuppressed through reflection, ignoring any failure
    * where the method is not available.
    */
   public static void addSuppressed(Throwable exception, Throwable suppressed) {
      // Looked up on every call, so this also runs where Throwable has no addSuppressed method.
      try {
         Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class)
               .invoke(exception, suppressed);
      } catch (Exception ignored) {}
   }

}
