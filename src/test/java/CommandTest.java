/*
 * Drives the running QuasarX window through Gui to check the Induced Fit and Model Building
 * command files, the Display menu, the help dialog and mouse handling in the 3D view. The class
 * setup starts the shared program once and copies the indfit and model resource folders into
 * target/gui, so each test writes its job files into these copies and reads them back with lines.
 * Each menu action follows the same order: Gui.menu clicks the item and returns at once, the test
 * answers each file dialog, message or dialog in the order the program shows it, and Gui.done then
 * waits for the handler to return. All tests share the static fields of QuasarX, so a test resets
 * a value it changed when later tests would see it.
 */
import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Induced Fit, the command files of both engines and the main window's own jobs. */
class CommandTest {
   /**
    * Absolute folder target/gui/indfit; every test of the class writes into it, so files written
    * by one test are still there for the next.
    */
   static File indfit;
   static File model;

   /**
    * Gui.start launches the program only for the first test class that calls it, while Gui.copy
    * deletes and refills the folders each time.
    */
   @BeforeAll
   static void start() throws Exception {
      Gui.start();
      indfit = Gui.copy("indfit");
      model = Gui.copy("model");
   }

   /**
    * Reads a job file back as lines without their terminators, so a final newline adds no empty
    * element, while spaces inside a line such as "2.500   " are kept.
    */
   static List<String> lines(File dir, String name) throws Exception {
      return Files.readAllLines(new File(dir, name).toPath());
   }

   /** Reads indfit/ligands_ext.pdb through Induced Fit > read PDB extended file. */
   static void readExtended() {
      // The item's handler opens a file dialog, which Gui.file answers from the test thread; the
      // flag only becomes true after that.
      var done = Gui.menu("Induced Fit", "read PDB extended file");
      Gui.file(indfit, "ligands_ext.pdb");
      Gui.done(done);
   }

   @Test
   void readExtendedFileAndToggleFamilies() {
      readExtended();
      // Six ligands give six boxes but only four family boxes, one per name prefix in order of
      // first appearance, as the ligand file below lists: PHL1, PHL2, AMO1, AMO2, IMD1, CLB1.
      assertEquals(6, QuasarX.ligBox.size());
      assertEquals(List.of("PHL", "AMO", "IMD", "CLB"), QuasarX.testBox.stream().map(JCheckBox::getText).toList());
      assertEquals(-0.62, SetupPart.atom.get(29).q, 1e-9);
      assertEquals(-6.702, SetupPart.ligand.get(0).dg0, 1e-9);
      for (Ligand l : SetupPart.ligand) assertEquals("train", l.stest);

      // Family box 1 is AMO, so both AMO ligands become test ligands and the fourth ligand box,
      // AMO2, turns red; a second click puts everything back to train.
      Gui.run(QuasarX.testBox.get(1)::doClick);
      for (Ligand l : SetupPart.ligand) assertEquals(l.lig_name.startsWith("AMO") ? "test" : "train", l.stest);
      assertEquals(Color.RED, QuasarX.ligBox.get(3).getForeground());
      assertTrue(QuasarX.testString.contains("AMO"));
      Gui.run(QuasarX.testBox.get(1)::doClick);
      for (Ligand l : SetupPart.ligand) assertEquals("train", l.stest);
      assertFalse(QuasarX.testString.contains("AMO"));
      // Both Induced Fit command items must be enabled here, since Gui.menu fails on a disabled
      // item and the next tests click them.
      assertTrue(QuasarX.prepareStandard.isEnabled() && QuasarX.newTest.isEnabled());
   }

   @Test
   void prepareStandardProject() throws Exception {
      readExtended();
      // Family box 2 is IMD, which is why IMD1 is the only ligand marked "t" in the .ldf file
      // checked below.
      Gui.run(QuasarX.testBox.get(2)::doClick);
      var done = Gui.menu("Induced Fit", "command file: prepare standard project");
      JDialog d = Gui.dialog("Induced-fit command file");
      // Fields are counted depth first: field 0 is the project name, field 1 the numeric value
      // that appears in the command file.
      Gui.type(d, 0, "Proj1");
      // a value that is no number is reported, and the dialog stays open
      Gui.type(d, 1, "2,5");
      // The press returns at once; the message is read while the handler still waits in it, and
      // the flag only completes once the message is closed.
      var pressed = Gui.press(d, "write command file");
      assertEquals("Every numeric field needs a valid number", Gui.message());
      Gui.done(pressed);
      Gui.type(d, 1, "2.5");
      Gui.done(Gui.press(d, "electric-field scaled"));
      Gui.press(d, "write command file");
      assertTrue(Gui.message().startsWith("Job Quasar Induced-Fit prepared"));
      Gui.done(done);

      // The .in file holds only the project name, and the command file is named after it with
      // .com.
      assertEquals(List.of("Proj1"), lines(indfit, "Quasar_IndFit.in"));
      assertEquals(List.of("PHL1  n", "PHL2  n", "AMO1  n", "AMO2  n", "IMD1  t", "CLB1  n"), lines(indfit, "ligands_ext.ldf"));
      // The 2.5 typed in field 1 is written with three decimals padded to eight characters, "2.500
      // ".
      assertEquals(List.of("1", "ligands_ext.pdb", "", "5", "ligands_ext.ldf", "", "2", "", "6", "ligands_ext.qsr", "",
         "3", "y", "2.500   ", "n", "y", "1.000   ", "y", "1.000   ", "n", "y", "1.000   ", "", "0"), lines(indfit, "Proj1.com"));
      // FileCopy gives the execute bit to the engine executable and its run script only, and
      // copies quasar.par byte for byte without it.
      assertTrue(new File(indfit, "IndFitX610").canExecute());
      assertTrue(new File(indfit, "Run_Quasar_IndFitX").canExecute());
      assertEquals(Files.readString(new File("QuasarXLibrary/quasar.par").toPath()),
         Files.readString(new File(indfit, "quasar.par").toPath()));
      assertFalse(new File(indfit, "quasar.par").canExecute());
      assertEquals(1, QuasarX.ele_sel);
      // ele_sel is static, so it is put back to 0 before later tests write command files.
      Gui.run(() -> QuasarX.ele_sel = 0);
   }

   @Test
   void processNewTestLigands() throws Exception {
      readExtended();
      // After "write command file" three file dialogs follow in this order: the model, the new
      // ligands and the output model, which appear in that order in the command file.
      var done = Gui.menu("Induced Fit", "command file: process new test ligands");
      JDialog d = Gui.dialog("Induced-fit command file");
      Gui.type(d, 1, "1.5");
      Gui.press(d, "write command file");
      Gui.file(indfit, "model.qsr");
      Gui.file(indfit, "new_ligands.pdb");
      Gui.file(indfit, "model_new.qsr");
      assertTrue(Gui.message().startsWith("Job Quasar Induced-Fit prepared"));
      Gui.done(done);
      assertEquals(List.of("NewTestLigands"), lines(indfit, "Quasar_IndFit.in"));
      assertEquals(List.of("1", "model.qsr", "", "4", "new_ligands.pdb", "y", "1.500   ", "n", "y", "1.000   ", "n", "n",
         "y", "1.000   ", "model_new.qsr", "", "0"), lines(indfit, "NewTestLigands.com"));
      assertTrue(new File(indfit, "IndFitX610").canExecute());
   }

   /** Reads model/model.qsr, which enables the Quasar project items. */
   static void readModel() {
      var done = Gui.menu("Model Building", "read Quasar input file or model");
      Gui.file(model, "model.qsr");
      Gui.done(done);
   }

   /**
    * Opens a Model Building item, waits for its dialog by title and presses one button, for steps
    * whose default values are enough.
    */
   static void dialogButton(String item, String title, String button) {
      var done = Gui.menu("Model Building", item);
      Gui.press(Gui.dialog(title), button);
      Gui.done(done);
   }

   @Test
   void quasarProjectCommandFile() throws Exception {
      readModel();
      var done = Gui.menu("Model Building", "prepare Quasar project");
      JDialog d = Gui.dialog("Quasar command file");
      Gui.type(d, 0, "ModProj");
      Gui.press(d, "OK");
      Gui.done(done);
      assertEquals(List.of("ModProj"), lines(model, "Quasar_ModBld.in"));
      // The project file starts with step 1 and the model read earlier; the later items add to the
      // same ModProj.com.
      assertEquals(List.of("1", "model.qsr"), lines(model, "ModProj.com"));

      // a numeric field that holds no number is reported, and the dialog stays open
      done = Gui.menu("Model Building", "command file: generate models");
      d = Gui.dialog("Quasar command file model-building, part 1");
      Gui.type(d, 0, "");
      var pressed = Gui.press(d, "continue");
      assertEquals("Every numeric field needs a valid number", Gui.message());
      Gui.done(pressed);
      Gui.type(d, 0, "0.00");
      Gui.press(d, "continue");
      Gui.press(Gui.dialog("Quasar command file model-building, part 2"), "OK");
      Gui.done(done);
      dialogButton("command file: continue evolution", "Quasar continue evolution", "OK");
      dialogButton("command file: evaluate models", "Quasar evaluate model", "OK");
      done = Gui.menu("Model Building", "command file: close command file");
      assertTrue(Gui.message().startsWith("Job Quasar Modelbuilding prepared"));
      Gui.done(done);

      List<String> com = lines(model, "ModProj.com");
      assertEquals(List.of("1", "model.qsr", "2"), com.subList(0, 3));
      // indexOf gives -1 for a missing line, so the check fails when either step is absent and
      // also when evaluation does not come after evolution.
      int evo = com.indexOf("3  0.0"), eval = com.indexOf("4");
      assertTrue(evo > 3 && eval > evo, com.toString());
      // Closing the command file ends it with an empty line and "0", like the Induced Fit command
      // files.
      assertEquals(List.of("", "0"), com.subList(com.size() - 2, com.size()));
      assertTrue(new File(model, "ModBldX610").canExecute());
      assertTrue(new File(model, "Run_Quasar_ModBldX").canExecute());
      assertTrue(new File(model, "quasar.par").exists());
      assertTrue(Gui.log().contains(" Quasar command file closed\n Quasar exe and quasar.par copied\n"));
   }

   @Test
   void closeCommandFileWithoutProject() throws Exception {
      readModel();
      // With com cleared and the executable deleted, closing the command file must still report
      // the job and copy the executable again.
      Gui.run(() -> QuasarX.com = null);
      new File(model, "ModBldX610").delete();
      var done = Gui.menu("Model Building", "prepare Quasar project");
      JDialog d = Gui.dialog("Quasar command file");
      // Hiding the modal dialog returns from its show call, so the handler finishes without OK
      // being pressed.
      Gui.run(() -> d.setVisible(false));
      Gui.done(done);
      done = Gui.menu("Model Building", "command file: close command file");
      assertTrue(Gui.message().startsWith("Job Quasar Modelbuilding prepared"));
      Gui.done(done);
      assertTrue(new File(model, "ModBldX610").canExecute());
   }

   @Test
   void stereoAndBackground() {
      Gui.done(Gui.menu("Display", "stereo"));
      assertTrue(QuasarX.stereoFlag);
      Gui.done(Gui.menu("Display", "mono"));
      assertFalse(QuasarX.stereoFlag);

      var done = Gui.menu("Display", "background color");
      JDialog d = Gui.dialog("Choose new background color");
      // The chooser is nested inside the dialog, so it is found by a depth-first search.
      JColorChooser chooser = (JColorChooser)find(d, JColorChooser.class);
      Gui.run(() -> chooser.setColor(new Color(51, 102, 204)));
      Gui.press(d, "OK");
      Gui.done(done);
      // 51, 102 and 204 divided by 255 give 0.2, 0.4 and 0.8, and alpha is 1.
      assertArrayEquals(new float[] {0.2f, 0.4f, 0.8f, 1.0f}, QuasarX.backColor, 1e-6f);
   }

   /**
    * Depth-first search that tests each child before descending into it, and returns the first
    * component of the type, or null when there is none.
    */
   static java.awt.Component find(java.awt.Container c, Class<?> type) {
      for (java.awt.Component k : c.getComponents()) {
         if (type.isInstance(k)) return k;
         if (k instanceof java.awt.Container) {
            java.awt.Component f = find((java.awt.Container)k, type);
            if (f != null) return f;
         }
      }
      return null;
   }

   @Test
   void helpDialog() {
      var done = Gui.menu("Help", "Mouse and key functions");
      Gui.press(Gui.dialog("Mouse and key functions"), "OK");
      Gui.done(done);
   }

   /** A press and a drag of dx, dy pixels in the 3D view with the given modifier keys. */
   static void drag(int mods, int dx, int dy) {
      // Both events run in one task on the event thread, so (100, 100) is the drag origin; the
      // drag carries the button mask and the modifier keys, which select the mode.
      Gui.run(() -> {
         QuasarX.panel.dispatchEvent(new MouseEvent(QuasarX.panel, MouseEvent.MOUSE_PRESSED, 0L,
            mods | InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
         QuasarX.panel.dispatchEvent(new MouseEvent(QuasarX.panel, MouseEvent.MOUSE_DRAGGED, 0L,
            mods | InputEvent.BUTTON1_DOWN_MASK, 100 + dx, 100 + dy, 0, false, MouseEvent.NOBUTTON));
      });
   }

   @Test
   void mouseRotateMoveSizeClipAndStereo() {
      readModel();
      // Center first, so the drags start from a known camera.
      Gui.done(Gui.press(QuasarX.controlPanel, "Center"));
      float[] pos = QuasarX.viewPos.clone();
      drag(0, 10, 0);
      // a 10 degree yaw turns the camera about the up vector around the origin
      assertEquals(pos[2] * Math.cos(Math.toRadians(10)), QuasarX.viewPos[2], 1e-3);
      // Compared as absolute values because the sign of x depends on the turn direction.
      assertEquals(Math.abs(pos[2] * Math.sin(Math.toRadians(10))), Math.abs(QuasarX.viewPos[0]), 1e-3);

      float[] up = QuasarX.viewUp.clone();
      drag(InputEvent.CTRL_DOWN_MASK, 20, 0);
      assertNotEquals(up[0], QuasarX.viewUp[0], 1e-3);

      pos = QuasarX.viewPos.clone();
      float[] right = QuasarX.viewRight.clone();
      // An Alt drag of 20 pixels moves the camera one unit against the right vector, 0.05 units
      // per pixel.
      drag(InputEvent.ALT_DOWN_MASK, 20, 0);
      for (int i = 0; i < 3; i++) assertEquals(pos[i] - right[i], QuasarX.viewPos[i], 1e-4);

      pos = QuasarX.viewPos.clone();
      float[] dir = QuasarX.viewDir.clone();
      // A Shift drag of 20 pixels moves three units along the view direction, 0.15 per pixel.
      drag(InputEvent.SHIFT_DOWN_MASK, 20, 0);
      for (int i = 0; i < 3; i++) assertEquals(pos[i] + 3 * dir[i], QuasarX.viewPos[i], 1e-4);

      float near = QuasarX.nearClip, far = QuasarX.farClip;
      drag(InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, 10, 0);
      // Shift with Ctrl over 10 pixels moves both clip planes 1.5 towards each other, again 0.15
      // per pixel.
      assertEquals(near + 1.5f, QuasarX.nearClip, 1e-4);
      assertEquals(far - 1.5f, QuasarX.farClip, 1e-4);

      float sep = QuasarX.stereoSep;
      drag(InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, 5, 0);
      // A drag to the right scales the separation by 1.02 and one to the left by 0.98, so the two
      // do not cancel: sep ends at sep times 0.9996.
      assertEquals(sep * 1.02f, QuasarX.stereoSep, 1e-5);
      drag(InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, -5, 0);
      assertEquals(sep * 1.02f * 0.98f, QuasarX.stereoSep, 1e-5);
   }
}
