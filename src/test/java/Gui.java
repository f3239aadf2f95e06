import java.awt.Container;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuElement;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts QuasarX once for all tests, as main does, from the repository root, and drives it as a
 * user: menu items, buttons, file dialogs and the program's own dialogs.
 */
class Gui {
   static boolean started = false;

   static synchronized void start() throws Exception {
      if (started) return;
      Preferences root = Preferences.userRoot();
      if (root.nodeExists("/ch/biograf/QuasarX")) root.node("/ch/biograf/QuasarX").removeNode();
      QuasarX.main(new String[0]);
      await(() -> QuasarX.frame != null && QuasarX.frame.isShowing());
      idle();
      started = true;
   }

   /** A fresh folder for the files of one test. */
   static File folder(String name) throws Exception {
      File dir = new File("target/gui/" + name);
      if (dir.exists()) try (var walk = Files.walk(dir.toPath())) {
         walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
      dir.mkdirs();
      return dir.getAbsoluteFile();
   }

   /** A copy of a folder of src/test/resources in target/gui, for a job that writes beside it. */
   static File copy(String name) throws Exception {
      File dir = folder(name);
      Path from = Path.of("src/test/resources", name);
      try (var walk = Files.walk(from)) {
         for (Path p : walk.toList()) if (!p.equals(from))
            Files.copy(p, dir.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
      return dir;
   }

   static void write(File dir, String name, String text) throws Exception {
      File f = new File(dir, name);
      f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), text);
   }

   /** Clicks a menu item, found by its text under the menu of that name, without waiting. */
   static AtomicBoolean menu(String menu, String item) {
      for (MenuElement m : QuasarX.frame.getJMenuBar().getSubElements()) {
         JMenu jm = (JMenu)m;
         if (!jm.getText().equals(menu)) continue;
         JMenuItem found = find(jm, item);
         if (found != null) {
            if (!found.isEnabled()) fail("menu item disabled: " + item);
            return act(found::doClick);
         }
      }
      fail("no menu item " + menu + " > " + item);
      return null;
   }

   private static JMenuItem find(JMenu menu, String item) {
      for (Component c : menu.getMenuComponents()) {
         if (c instanceof JMenu && c != menu) {
            JMenuItem f = find((JMenu)c, item);
            if (f != null) return f;
         }
         if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(item)) return (JMenuItem)c;
      }
      return null;
   }

   /** Runs r on the event thread; the flag is set when it has returned. */
   static AtomicBoolean act(Runnable r) {
      AtomicBoolean done = new AtomicBoolean(false);
      EventQueue.invokeLater(() -> { try { r.run(); } finally { done.set(true); } });
      return done;
   }

   /** Runs r on the event thread and waits until it and the dialogs it opened are done. */
   static void run(Runnable r) {
      done(act(r));
   }

   static void done(AtomicBoolean flag) {
      await(flag::get);
      idle();
   }

   static void await(BooleanSupplier cond) {
      long end = System.currentTimeMillis() + 30000;
      while (!cond.getAsBoolean()) {
         if (System.currentTimeMillis() > end) fail("timed out; open windows: " + windows());
         try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
      }
   }

   static void idle() {
      try {
         EventQueue.invokeAndWait(() -> {});
         EventQueue.invokeAndWait(() -> {});
      } catch (Exception e) { throw new RuntimeException(e); }
   }

   private static String windows() {
      StringBuilder sb = new StringBuilder();
      for (Window w : Window.getWindows()) if (w.isShowing()) sb.append(w.getClass().getSimpleName()).append(' ')
         .append(w instanceof java.awt.Dialog ? ((java.awt.Dialog)w).getTitle() : "").append("; ");
      return sb.toString();
   }

   /** Waits for the open file dialog and answers it with a file, or cancels it for null. */
   static void file(File dir, String name) {
      FileDialog fd = (FileDialog)window(w -> w instanceof FileDialog);
      // the native dialog is built after it shows; answering it before that can crash GTK
      pause(400);
      try {
         EventQueue.invokeAndWait(() -> {
            if (dir != null) fd.setDirectory(dir.getPath() + File.separator);
            fd.setFile(name);
            fd.setVisible(false);
         });
      } catch (Exception e) { throw new RuntimeException(e); }
      await(() -> !fd.isShowing());
      pause(200);
   }

   static void pause(long ms) {
      try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
   }

   /** Waits for a showing dialog with this title. */
   static JDialog dialog(String title) {
      return (JDialog)window(w -> w instanceof JDialog && title.equals(((JDialog)w).getTitle()));
   }

   private static Window window(java.util.function.Predicate<Window> p) {
      Window[] found = new Window[1];
      await(() -> {
         for (Window w : Window.getWindows()) if (w.isShowing() && p.test(w)) { found[0] = w; return true; }
         return false;
      });
      return found[0];
   }

   /** Waits for a message dialog, returns its text and closes it with its first button. */
   static String message() {
      JDialog d = (JDialog)window(w -> w instanceof JDialog && ((JDialog)w).getContentPane().getComponentCount() > 0
         && ((JDialog)w).getContentPane().getComponent(0) instanceof javax.swing.JOptionPane);
      javax.swing.JOptionPane op = (javax.swing.JOptionPane)d.getContentPane().getComponent(0);
      String text = String.valueOf(op.getMessage());
      press(d, null);
      await(() -> !d.isShowing());
      return text;
   }

   /** Clicks the button with this text (the first button for null) in a window, without waiting. */
   static AtomicBoolean press(Container c, String text) {
      AbstractButton b = button(c, text);
      if (b == null) fail("no button " + text);
      return act(b::doClick);
   }

   static AbstractButton button(Container c, String text) {
      for (Component k : c.getComponents()) {
         if (k instanceof AbstractButton && !(k instanceof JMenuItem)
               && (text == null || text.equals(((AbstractButton)k).getText()))) return (AbstractButton)k;
         if (k instanceof Container) {
            AbstractButton b = button((Container)k, text);
            if (b != null) return b;
         }
      }
      return null;
   }

   /** Sets the text of the n-th text field of a window, counted depth first. */
   static void type(Container c, int n, String text) {
      List<JTextField> fields = new ArrayList<>();
      collect(c, fields);
      run(() -> fields.get(n).setText(text));
   }

   private static void collect(Container c, List<JTextField> fields) {
      for (Component k : c.getComponents()) {
         if (k instanceof JTextField) fields.add((JTextField)k);
         else if (k instanceof Container) collect((Container)k, fields);
      }
   }

   static String log() {
      return QuasarX.logText.getText();
   }
}
