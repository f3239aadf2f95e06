import java.awt.Desktop;
import java.lang.reflect.Method;

/**
 * Hands the Mac application menu's Quit to a method of the program. The quit goes ahead only
 * when that method returns true.
 */
public class OSXAdapter {

   /**
    * Installs a quit handler that invokes handler on target, where the desktop supports one.
    */
   public static void setQuitHandler(final Object target, final Method handler) {
      if (!Desktop.isDesktopSupported()) return;
      Desktop desktop = Desktop.getDesktop();
      if (!desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) return;
      desktop.setQuitHandler((e, response) -> {
         boolean quit = false;
         try {
            quit = Boolean.TRUE.equals(handler.invoke(target));
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         if (quit) response.performQuit();
         else response.cancelQuit();
      });
   }
}
