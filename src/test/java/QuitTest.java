import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The log file, Quit, the close box and the Mac quit handler; it runs last, as quitting ends the window. */
@Order(Integer.MAX_VALUE)
class QuitTest {
   static final File logFile = new File("QuasarX-test.log");

   /** Turns the program's System.exit into an exception that records the status. */
   static class NoExit extends SecurityManager {
      volatile Integer status;
      @Override public void checkPermission(Permission p) {}
      @Override public void checkExit(int s) { status = s; throw new SecurityException("exit " + s); }
   }

   @BeforeAll
   static void start() throws Exception { Gui.start(); }

   @AfterAll
   static void clean() {
      System.setSecurityManager(null);
      logFile.delete();
   }

   static QuasarX program() {
      return (QuasarX)Arrays.stream(QuasarX.frame.getWindowListeners()).filter(l -> l instanceof QuasarX).findFirst().get();
   }

   @Test
   void logFileQuitCloseBoxAndPreferences() throws Exception {
      var done = Gui.menu("QuasarX", "write log file...");
      Gui.file(null, logFile.getName());
      Gui.done(done);
      assertTrue(logFile.exists());
      assertFalse(new File("none").exists());
      assertTrue(Gui.log().contains(" Log file: " + logFile.getAbsolutePath() + "\n"));

      // a second log file, in another folder: the log moves there
      File second = new File(Gui.folder("log"), "second.log");
      done = Gui.menu("QuasarX", "write log file...");
      Gui.file(second.getParentFile(), second.getName());
      Gui.done(done);
      assertFalse(logFile.exists());
      assertEquals(second.getPath(), QuasarX.logFileName);

      // the Mac quit handler, answered No: the log is reopened for appending
      Gui.run(() -> QuasarX.envelopeType = 4);
      var quit = Gui.act(() -> assertFalse(program().quit()));
      Gui.press(Gui.dialog("Quit ?"), "No");
      Gui.done(quit);
      Gui.run(() -> { try { QuasarX.log.write(" after quit: No\n"); QuasarX.log.flush(); } catch (Exception e) { fail(e); } });
      String text = Files.readString(second.toPath());
      assertTrue(text.startsWith(" QuasarX 6.1 Example Modelling Group"), text);
      assertTrue(text.endsWith(" after quit: No\n"));
      Preferences node = Preferences.userRoot().node("/ch/biograf/QuasarX");
      assertEquals(QuasarX.ligandDisplayType + ",1,4", node.get("type", null));

      NoExit noExit = new NoExit();
      System.setSecurityManager(noExit);
      Gui.done(Gui.menu("QuasarX", "Quit QuasarX"));
      assertEquals(0, noExit.status);
      assertFalse(QuasarX.frame.isVisible());
      assertTrue(second.exists());

      // the saved preferences are read back
      Method apply = QuasarX.class.getDeclaredMethod("applyPreferences");
      apply.setAccessible(true);
      Gui.run(() -> { QuasarX.envelopeType = 1; QuasarX.frameWidth = 900; });
      Gui.run(() -> { try { apply.invoke(program()); } catch (Exception e) { fail(e); } });
      assertEquals(4, QuasarX.envelopeType);
      assertEquals(1200, QuasarX.frameWidth);

      // the close box, on a window shown again with its log open
      noExit.status = null;
      Gui.run(() -> {
         try { QuasarX.log = new FileWriter(second, true); } catch (Exception e) { fail(e); }
         QuasarX.frame.setVisible(true);
      });
      Gui.run(() -> QuasarX.frame.dispatchEvent(new WindowEvent(QuasarX.frame, WindowEvent.WINDOW_CLOSING)));
      assertEquals(0, noExit.status);
      assertFalse(QuasarX.frame.isVisible());
   }
}
