/*
 * Reads the model resource, copied into target/gui/model, through the Model Building menu and
 * checks what the read stores in QuasarPart, QuasarX and CreateTriangles, then how control panel
 * buttons, menu items, plots and renders change it. Before each test the view goes back to single
 * mode, and most tests read the model again, because all tests share the program's static state
 * left by the test before. Some tests write changed copies of model.qsr or of an envelope file
 * next to the original and read those. The triangulation tests skip the reader: triangulate fills
 * QuasarPart.atom with bare particles and runs CreateTriangles.createTriangles, edgeUses and
 * assertClosed check triangle counts, edge sharing and normal direction, and ellipsoid makes the
 * point sets.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Model Building: reading a Quasar model and every view of it, driven from the menus and the
 * control panel, on model/model.qsr (2 test and 3 training ligands, a closed envelope of 42
 * particles, 3 receptor models, 2 induced-fit models per ligand).
 */
class ModelTest {
   /**
    * The model folder shared by all tests of the class; some tests write extra .qsr files or
    * changed envelopes into it.
    */
   static File data;

   @BeforeAll
   static void start() throws Exception {
      Gui.start();
      data = Gui.copy("model");
   }

   /** Reads a model through Model Building > read Quasar input file or model. */
   static void read(File dir, String name) {
      var done = Gui.menu("Model Building", "read Quasar input file or model");
      Gui.file(dir, name);
      Gui.done(done);
   }

   static void readModel() {
      read(data, "model.qsr");
   }

   /**
    * Presses a control panel button and waits for its handler and for the event queue to drain.
    */
   static void press(String button) {
      Gui.done(Gui.press(QuasarX.controlPanel, button));
   }

   static void box(int i) {
      Gui.run(QuasarX.ligBox.get(i)::doClick);
   }

   /**
    * Limited to the first natom entries, the count set by the last read, and filtered by ligand
    * name in file order.
    */
   static List<QuasarAtom> atoms(String lig) {
      return QuasarPart.atom.subList(0, QuasarPart.natom).stream().filter(a -> a.ligName.equals(lig)).toList();
   }

   /**
    * Single mode is restored before each test, so a cumulative selection made by an earlier test
    * does not carry over.
    */
   @BeforeEach
   void singleMode() {
      press("single");
   }

   @Test
   void readQuasarModel() {
      readModel();
      // 87 atoms are the 45 ligand atoms (nsvwl) followed by the 42 envelope particles (nvrt).
      assertEquals(87, QuasarPart.natom);
      assertEquals(45, QuasarPart.nsvwl);
      assertEquals(42, QuasarPart.nvrt);
      assertEquals(5, QuasarPart.nligmax);
      assertEquals(40, QuasarPart.nbond);
      assertEquals(3, QuasarPart.npar);
      assertEquals(2, QuasarPart.ifm_act);
      assertEquals(1, QuasarPart.if_mod);
      assertTrue(QuasarPart.familyFlag && QuasarPart.plotFlag && QuasarPart.parentflg);
      assertEquals(data.getPath() + File.separator + "Envelopes/", QuasarPart.envDirectoryPath);

      // one H-bond vector for each polar hydrogen, on the hydrogen; the others on acceptors
      int h = 0;
      for (int i = 0; i < QuasarPart.nvect; i++) {
         String name = QuasarPart.atom.get(QuasarPart.vect[i].atm).atName;
         if (QuasarPart.vect[i].vtyp > 0) { h++; assertTrue(name.equals("HO") || name.equals("H"), name); }
         else assertTrue(name.equals("OH") || name.equals("NT"), name);
      }
      assertEquals(8, h);

      // Entry 3 is AMO1, the fourth ligand; ibe is dg0 plus three further terms: -6.80 - 9.40 -
      // 2.10 - 1.20 = -19.50.
      QuasarEnergy amo = QuasarPart.energy.get(3);
      assertEquals(-6.80, amo.dg0, 1e-9);
      assertEquals(-6.80 - 9.40 - 2.10 - 1.20, amo.ibe, 1e-9);
      assertEquals(5, QuasarX.ligBox.size());
      // Ligand box order is MEO1, ETO1, MEA1, AMO1, PRO1; ETO1, a test ligand ("t"), is red and
      // MEA1, a training ligand ("n"), is dark green.
      assertEquals("MEO1   -5.100", QuasarX.ligBox.get(0).getText());
      assertEquals(java.awt.Color.RED, QuasarX.ligBox.get(1).getForeground());
      assertEquals(java.awt.Color.GREEN.darker(), QuasarX.ligBox.get(2).getForeground());
      assertEquals("t", atoms("ETO1").get(0).arnam[2]);
      assertEquals("n", atoms("MEA1").get(0).arnam[2]);

      // the closed envelope is triangulated completely: 2V - 4 triangles on its particles
      assertEquals(2 * 42 - 4, CreateTriangles.triang.size());
      // Every corner index lies between 45 and 86, so no ligand atom becomes part of the surface.
      for (Triangle t : CreateTriangles.triang)
         for (int p : new int[] {t.p1, t.p2, t.p3}) assertTrue(p >= 45 && p < 87);
      assertTrue(QuasarX.colorAtom.isEnabled() && QuasarX.plotpK.isEnabled() && QuasarX.quasProject.isEnabled());
   }

   @Test
   void ligandCheckBoxesLoadTheEnvelopeOfTheLigand() throws Exception {
      readModel();
      box(1);
      // model is the box index plus one, and only the picked ligand's atoms stay shown.
      assertEquals(2, QuasarX.model);
      for (QuasarAtom a : QuasarPart.atom.subList(0, 45)) assertEquals(a.ligName.equals("ETO1"), a.showIt);
      // envelope particle 0 of induced-fit model 1 from Envelopes/ETO1.env, in the centred frame
      String[] line = Files.readAllLines(new File(data, "Envelopes/ETO1.env").toPath()).get(2).trim().split("\\s+");
      assertEquals(Double.parseDouble(line[5]) - QuasarPart.xsum[0], QuasarPart.atom.get(45).xf[0], 1e-9);

      // In cumulative mode a second ligand is added to the shown set, and clicking ETO1 again
      // removes it, leaving only AMO1.
      press("cumulative");
      box(3);
      for (QuasarAtom a : QuasarPart.atom.subList(0, 45))
         assertEquals(a.ligName.equals("ETO1") || a.ligName.equals("AMO1"), a.showIt);
      box(1);
      for (QuasarAtom a : QuasarPart.atom.subList(0, 45)) assertEquals(a.ligName.equals("AMO1"), a.showIt);
   }

   @Test
   void displayOptions() {
      readModel();
      var done = Gui.menu("Model Building", "display options");
      JDialog d = Gui.dialog("Display Selection");
      // a height that is not a whole number is reported, and no size is stored
      int width = QuasarX.frameWidth, height = QuasarX.frameHeight;
      Gui.type(d, 0, String.valueOf(width + 10));
      Gui.type(d, 1, "12.5");
      var ok = Gui.press(d, "OK");
      assertEquals("Window size and position must be whole numbers", Gui.message());
      Gui.done(ok);
      // After the message is closed the dialog is still open for another try, and the width typed
      // has not been stored.
      assertTrue(d.isShowing());
      assertEquals(width, QuasarX.frameWidth);
      // Valid values are put back so that the later OK closes the dialog.
      Gui.type(d, 0, String.valueOf(width));
      Gui.type(d, 1, String.valueOf(height));
      Gui.done(Gui.press(d, "Sticks"));
      Gui.done(Gui.press(d, "Wireframe"));
      Gui.done(Gui.press(d, "show vectors"));
      Gui.press(d, "OK");
      Gui.done(done);
      // Sticks sets ligandType 2, Wireframe sets envelopeType 3 and "show vectors" sets
      // showVector; the second round expects Surface to give 2 and Lines to give 1.
      assertEquals(2, QuasarX.ligandType);
      assertEquals(3, QuasarX.envelopeType);
      assertTrue(QuasarX.showVector);
      assertFalse(QuasarX.listFlag);

      done = Gui.menu("Model Building", "display options");
      d = Gui.dialog("Display Selection");
      Gui.done(Gui.press(d, "Surface"));
      Gui.done(Gui.press(d, "Lines"));
      Gui.press(d, "OK");
      Gui.done(done);
      assertEquals(2, QuasarX.envelopeType);
      assertEquals(1, QuasarX.ligandType);
   }

   @Test
   void colorByFunctionalGroupAndByAtom() {
      readModel();
      // The trailing comments give each atom's functional-group code; coloring by atom keeps the N
      // and O colors but gives the hydrogen color 1 instead of 16.
      Gui.done(Gui.menu("Model Building", "color by functional group"));
      assertTrue(QuasarX.fncGrpAna_flg);
      List<QuasarAtom> amo = atoms("AMO1");
      assertEquals(4, amo.get(0).color);   // NT, code 2
      assertEquals(3, amo.get(1).color);   // CT, code 1
      assertEquals(5, amo.get(3).color);   // OH, code 3
      assertEquals(16, amo.get(4).color);  // H, code 0

      Gui.done(Gui.menu("Model Building", "color by atom"));
      assertFalse(QuasarX.fncGrpAna_flg);
      assertEquals(4, amo.get(0).color);
      assertEquals(5, amo.get(3).color);
      assertEquals(1, amo.get(4).color);
   }

   @Test
   void showAverageModel() {
      readModel();
      // One Model up after a fresh read selects receptor model 2, whose particle types the average
      // model must replace again.
      press("Model up");
      Gui.done(Gui.menu("Model Building", "show average model"));
      assertTrue(QuasarX.showAverageFlag);
      // particle 1 is VL7 in the file; Model up had renamed it from receptor model 2
      QuasarAtom p = QuasarPart.atom.get(46);
      assertEquals("VL7", p.arnam[0]);
      // The particle's mol is nligmax plus 8, here 13, and its coordinates are its vwlco values.
      assertEquals(QuasarPart.nligmax + 8, p.mol);
      assertEquals(22, p.color);
      assertArrayEquals(p.vwlco, p.xf, 1e-12);
   }

   @Test
   void plotsOpenWithTheirData() throws Exception {
      readModel();
      // Five averaged entries, and acvr2 equals the q2 of receptor model 1 shown on the p2q2 plot.
      assertEquals(5, QuasarPart.aver.size());
      assertEquals(5, QuasarPart.nrx);
      assertEquals(0.812, QuasarPart.acvr2, 1e-9);

      var done = Gui.menu("Model Building", "plot pK");
      JDialog d = Gui.dialog("Plot of Quasar results");
      assertEquals('k', QuasarX.plotflg);
      // pK 2 to 6 on both axes: test ligand MEO1 red at pK 3.805 / 3.961, AMO1 black at 5.073 / 4.864
      BufferedImage plot = picture(d);
      // The plot spans dmax pixels from x = 50 and y = 70, and pK 2 to 6 covers four units, so
      // step pixels per unit; y is flipped, e.g. MEO1 at pK 3.805 lies 1.805 steps to the right.
      double dmax = d.getWidth() - 100, step = dmax / 4;
      assertEquals(Color.RED.getRGB(), plot.getRGB((int)(50 + 1.805 * step), (int)(70 + dmax - 1.961 * step)));
      assertEquals(Color.BLACK.getRGB(), plot.getRGB((int)(50 + 3.073 * step), (int)(70 + dmax - 2.864 * step)));
      assertTrue(Gui.button(d, "toggle labels").isVisible());
      Gui.done(Gui.press(d, "toggle labels"));
      File out = Gui.folder("plot");
      // Render asks for a file name; "pk" is saved as pk.jpg, 600 pixels wide.
      var render = Gui.press(d, "Render");
      Gui.file(out, "pk");
      Gui.done(render);
      assertEquals(600, ImageIO.read(new File(out, "pk.jpg")).getWidth());
      Gui.press(d, "Close");
      Gui.done(done);

      done = Gui.menu("Model Building", "plot p2q2");
      d = Gui.dialog("Plot of Quasar results");
      assertEquals('g', QuasarX.plotflg);
      assertFalse(Gui.button(d, "toggle labels").isVisible());
      // receptor model 1: q2 0.812 against p2 0.795, on the 0 to 1 grid
      plot = picture(d);
      dmax = d.getWidth() - 100;
      // On the 0 to 1 grid, q2 0.812 is the x fraction and p2 0.795 the y fraction of dmax.
      assertEquals(Color.GREEN.darker().getRGB(), plot.getRGB((int)(50 + 0.812 * dmax), (int)(70 + dmax - 0.795 * dmax)));
      Gui.press(d, "Close");
      Gui.done(done);
   }

   /** The plot dialog's content pane, painted as on screen. */
   static BufferedImage picture(JDialog d) {
      // Paints the content pane on the event thread into an RGB image of its size, so pixel
      // coordinates are relative to the content pane.
      Container pane = d.getContentPane();
      BufferedImage img = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
      Gui.run(() -> pane.paint(img.getGraphics()));
      return img;
   }

   @Test
   void renderAndCenter() throws Exception {
      readModel();
      File out = Gui.folder("render");
      // the shot is taken where the 3D view is, wherever the window stands
      java.awt.Point at = QuasarX.frame.getLocation();
      float[] back = QuasarX.backColor.clone();
      // Moving the window and redrawing with a known background; the pause lets the screen show
      // the new view before the shot.
      Gui.run(() -> {
         QuasarX.frame.setLocation(140, 110);
         QuasarX.backColor = new float[] {0.2f, 0.4f, 0.8f, 1.0f};
         QuasarX.panel.display();
      });
      Gui.pause(300);
      var done = Gui.press(QuasarX.controlPanel, "Render");
      Gui.file(out, "view.png");
      Gui.done(done);
      BufferedImage shot = ImageIO.read(new File(out, "view.png"));
      // Window position and background are restored before the assertions, so a failure does not
      // leave them changed for other tests.
      Gui.run(() -> { QuasarX.frame.setLocation(at); QuasarX.backColor = back; });
      assertEquals(QuasarX.oglPanelWidth, shot.getWidth());
      // 0.2, 0.4 and 0.8 times 255 give 51, 102 and 204, the color expected in the corner of the
      // shot.
      assertEquals(new Color(51, 102, 204).getRGB(), shot.getRGB(3, 3));

      // A distant camera is set directly; Center must bring z back to -45 and clear centerFlag.
      QuasarX.viewPos[2] = -80.0f;
      press("Center");
      assertFalse(QuasarX.centerFlag);
      assertEquals(-45.0f, QuasarX.viewPos[2], 1e-6);
   }

   @Test
   void inducedFitUpAndDown() throws Exception {
      readModel();
      // right after a read, the step down wraps from model 1 to the last one
      press("Ind. fit down");
      assertEquals(2, QuasarPart.if_mod);
      // Each step logs the envelope number, its name and its IndFit value with three decimals.
      assertTrue(Gui.log().endsWith("Envelope 2: lin, IndFit = 0.300\n"));
      press("Ind. fit up");
      assertEquals(1, QuasarPart.if_mod);
      assertTrue(Gui.log().endsWith("Envelope 1: fem, IndFit = 0.150\n"));

      // with a ligand picked, the envelope of the current induced-fit model is drawn
      box(0);
      press("Ind. fit up");
      String[] line = Files.readAllLines(new File(data, "Envelopes/MEO1.env").toPath()).get(44).trim().split("\\s+");
      assertTrue(line[0].equals("MEO1") && line[1].equals("2"));
      line = Files.readAllLines(new File(data, "Envelopes/MEO1.env").toPath()).get(45).trim().split("\\s+");
      // One more idle, so redraw tasks queued by the press have also run before coordinates are
      // compared.
      Gui.idle();
      assertEquals(Double.parseDouble(line[5]) - QuasarPart.xsum[0], QuasarPart.atom.get(45).xf[0], 1e-9);
   }

   @Test
   void modelUpAndDownWrapAtTheReceptorModels() {
      readModel();
      // Down from model 1 wraps to npar = 3, and up from 3 wraps back to 1.
      press("Model down");
      assertEquals(3, QuasarX.actmod);
      assertTrue(Gui.log().endsWith(" Model    3: q2 = 0.712, rms = 0.294\n"));
      press("Model up");
      assertEquals(1, QuasarX.actmod);
      press("Model up");
      press("Model up");
      assertEquals(3, QuasarX.actmod);
      // the particles carry the types of receptor model 3
      assertEquals("VL" + QuasarPart.parent_typ[2][5], QuasarPart.atom.get(50).arnam[0]);
      assertEquals(2, QuasarPart.parent_typ[2][0]);
      press("Model up");
      assertEquals(1, QuasarX.actmod);
   }

   @Test
   void showAllHideAllNextAndPrevious() {
      readModel();
      // Hide all clears every atom and box; Show next then picks box 0 and box 1 in turn, and Show
      // prev. goes from 1 to 0 and then wraps to box 4.
      press("Hide all");
      for (QuasarAtom a : QuasarPart.atom.subList(0, 87)) assertFalse(a.showIt);
      assertTrue(QuasarX.ligBox.stream().noneMatch(JCheckBox::isSelected));
      press("Show next");
      assertTrue(QuasarX.ligBox.get(0).isSelected());
      press("Show next");
      assertTrue(QuasarX.ligBox.get(1).isSelected() && !QuasarX.ligBox.get(0).isSelected());
      for (QuasarAtom a : QuasarPart.atom.subList(0, 45)) assertEquals(a.ligName.equals("ETO1"), a.showIt);
      press("Show prev.");
      press("Show prev.");
      assertTrue(QuasarX.ligBox.get(4).isSelected());
      for (QuasarAtom a : QuasarPart.atom.subList(0, 45)) assertEquals(a.ligName.equals("PRO1"), a.showIt);
      press("Show all");
      for (QuasarAtom a : QuasarPart.atom.subList(0, 87)) assertTrue(a.showIt);
      // Show all sets model back to 0 and turns the average model on.
      assertEquals(0, QuasarX.model);
      assertTrue(QuasarX.showAverageFlag);
   }

   @Test
   void secondModelStartsFresh() {
      readModel();
      // model 5 from the last box must not survive reading a smaller model with three ligands and
      // no receptor families.
      box(4);
      assertEquals(5, QuasarX.model);
      read(data, "small.qsr");
      assertEquals(3, QuasarPart.nligmax);
      assertEquals(0, QuasarX.model);
      assertFalse(QuasarPart.parentflg || QuasarX.fncGrpAna_col || QuasarPart.familyFlag);
      assertFalse(QuasarX.colorFunc.isEnabled());
      press("Model up");
      // Without receptor families Model up leaves actmod at 0.
      assertEquals(0, QuasarX.actmod);
      box(2);
      assertEquals(3, QuasarX.model);
      // 80 triangles, the same count as for model.qsr's 42-particle envelope.
      assertEquals(80, CreateTriangles.triang.size());
   }

   @Test
   void secondModelWithFewerFamilies() throws Exception {
      readModel();
      press("Model up");
      press("Model up");
      press("Model up");
      assertEquals(3, QuasarX.actmod);
      // the same model with one receptor family of its own
      Files.writeString(new File(data, "one.qsr").toPath(), Files.readString(new File(data, "model.qsr").toPath())
         .replace("AVE_DATA:  3  42\nMOD 1  0.812  0.254", "AVE_DATA:  1  42\nMOD 1  0.640  0.330"));
      read(data, "one.qsr");
      assertEquals(1, QuasarPart.npar);
      // With one receptor model, down and up both land on model 1, although actmod was 3 before
      // the read.
      press("Model down");
      assertTrue(Gui.log().endsWith(" Model    1: q2 = 0.640, rms = 0.330\n"));
      press("Model up");
      assertEquals(1, QuasarX.actmod);
      assertTrue(Gui.log().endsWith(" Model    1: q2 = 0.640, rms = 0.330\n"));
   }

   @Test
   void envelopesFromAnotherFolder() throws Exception {
      // model.qsr is copied alone, without Envelopes, so the read opens a second file dialog for
      // an envelope file.
      File dir = Gui.folder("noenv");
      Files.copy(new File(data, "model.qsr").toPath(), new File(dir, "model.qsr").toPath());
      var done = Gui.menu("Model Building", "read Quasar input file or model");
      Gui.file(dir, "model.qsr");
      Gui.file(new File(data, "Envelopes"), "MEO1.env");
      Gui.done(done);
      // The folder of the chosen envelope file becomes the envelope path, with a separator at its
      // end.
      assertEquals(new File(data, "Envelopes").getPath() + File.separator, QuasarPart.envDirectoryPath);
      assertEquals(87, QuasarPart.natom);
      assertEquals(2, QuasarPart.ifm_act);
      box(2);
      String[] line = Files.readAllLines(new File(data, "Envelopes/MEA1.env").toPath()).get(3).trim().split("\\s+");
      assertEquals(Double.parseDouble(line[5]) - QuasarPart.xsum[0], QuasarPart.atom.get(46).xf[0], 1e-9);

      // cancelling the envelope file dialog reads nothing, and the view stays as it was
      read(data, "small.qsr");
      List<Throwable> thrown = new java.util.ArrayList<>();
      // Collects exceptions that reach no handler on any thread, such as the event thread, so an
      // empty list shows the cancel ended in the message only.
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
      done = Gui.menu("Model Building", "read Quasar input file or model");
      Gui.file(dir, "model.qsr");
      Gui.file(null, null);
      assertEquals("Error reading Quasar file", Gui.message());
      Gui.done(done);
      Thread.setDefaultUncaughtExceptionHandler(null);
      assertEquals(List.of(), thrown);
      // The three ligand boxes from small.qsr remain.
      assertEquals(3, QuasarX.ligBox.size());
   }

   @Test
   void brokenSectionsAndEnvelopesAreReported() throws Exception {
      String model = Files.readString(new File(data, "model.qsr").toPath());
      File dir = Gui.copy("model");
      // The H-BOND line loses its last four values, so the read reports too few.
      Files.writeString(new File(dir, "hbond.qsr").toPath(), model.replace("H-BOND:   0  2  4  -2.473  -2.037  -1.164", "H-BOND:   0  2"));
      var done = Gui.menu("Model Building", "read Quasar input file or model");
      Gui.file(dir, "hbond.qsr");
      assertEquals("Not enough variables for H-BOND", Gui.message());
      Gui.done(done);

      String env = Files.readString(new File(dir, "Envelopes/MEA1.env").toPath());
      // The first character of the envelope file is replaced by 3, so its count of induced-fit
      // models no longer matches the other files.
      Files.writeString(new File(dir, "Envelopes/MEA1.env").toPath(), "3" + env.substring(1));
      done = Gui.menu("Model Building", "read Quasar input file or model");
      Gui.file(dir, "model.qsr");
      assertEquals("Inconsistent number of induced-fit models within envelope files", Gui.message());
      Gui.done(done);

      // The ligand name inside MEA1.env becomes MEO1, which no longer matches the file name.
      Files.writeString(new File(dir, "Envelopes/MEA1.env").toPath(), env.replace("MEA1  1", "MEO1  1"));
      done = Gui.menu("Model Building", "read Quasar input file or model");
      Gui.file(dir, "model.qsr");
      assertEquals("Ligand envelope filename mismatch", Gui.message());
      Gui.done(done);

      Files.writeString(new File(dir, "Envelopes/MEA1.env").toPath(), env);
      Files.writeString(new File(dir, "type.qsr").toPath(), model.replace("  CT  ETO1", "  CX  ETO1"));
      done = Gui.menu("Model Building", "read Quasar input file or model");
      Gui.file(dir, "type.qsr");
      assertEquals("Atom type CX not defined in parameter file", Gui.message());
      Gui.done(done);
   }

   @Test
   void parameterTypesFromQuasarPar() {
      readModel();
      int ntype = QuasarX.ntype;
      for (QuasarAtom a : QuasarPart.atom.subList(45, 87)) {
         // Character 2 of the name is the digit after "VL".
         int vl = a.arnam[0].charAt(2) - '0';
         // the envelope types share one entry: VL5 to VL9 (entry ntype-3) are stored as ntype-4
         assertEquals(ntype - 4, a.arnum[2], a.arnam[0]);
         assertTrue(vl >= 0 && vl <= 9);
         assertEquals(11, a.arnum[5]);
      }
      List<QuasarAtom> amo = atoms("AMO1");
      assertEquals(9, amo.get(0).arnum[2]);    // NT
      assertEquals(16, amo.get(1).arnum[2]);   // CT
      assertEquals(11, amo.get(3).arnum[2]);   // OH
      assertEquals(-2, amo.get(3).arnum[6]);
      assertEquals(2, amo.get(10).arnum[6]);   // HO
      assertEquals(3, amo.get(0).arnum[5]);
   }

   /** Triangulates these particles on their own, as the envelope of an empty model. */
   static List<Triangle> triangulate(List<double[]> points) {
      // Runs on the event thread and replaces all atoms; nsvwl 0 makes every atom an envelope
      // particle, and the result is CreateTriangles' static list.
      Gui.run(() -> {
         QuasarPart.atom.clear();
         for (double[] p : points) {
            QuasarAtom a = new QuasarAtom();
            for (int i = 0; i < 3; i++) a.xf[i] = p[i];
            QuasarPart.atom.add(a);
         }
         QuasarPart.nsvwl = 0;
         QuasarPart.nvrt = points.size();
         QuasarPart.natom = points.size();
         CreateTriangles.createTriangles();
      });
      return CreateTriangles.triang;
   }

   /** How many triangles use each edge, and that each normal points away from c. */
   static int[][] edgeUses(List<Triangle> triang, int n, double[] c) {
      // Both directions of each edge are counted, so uses is symmetric; normal holds a point, and
      // normal minus center gives its direction, which must face away from c.
      int[][] uses = new int[n][n];
      for (Triangle tr : triang) {
         uses[tr.p1][tr.p2]++; uses[tr.p2][tr.p3]++; uses[tr.p3][tr.p1]++;
         uses[tr.p2][tr.p1]++; uses[tr.p3][tr.p2]++; uses[tr.p1][tr.p3]++;
         assertNotNull(tr.nv1);
         double out = 0;
         for (int i = 0; i < 3; i++) out += (tr.normal[i] - tr.center[i]) * (tr.center[i] - c[i]);
         assertTrue(out > 0, "normal points inward");
      }
      return uses;
   }

   /** A closed surface: 2V - 4 triangles, and each of its edges in two of them. */
   static void assertClosed(List<double[]> points, double[] c) {
      // On a closed triangulated sphere V - E + F = 2 and 3F = 2E give F = 2V - 4 and E = 3V - 6,
      // e.g. 42 particles: 80 triangles and 120 edges.
      int n = points.size();
      List<Triangle> triang = triangulate(points);
      assertEquals(2 * n - 4, triang.size());
      int[][] uses = edgeUses(triang, n, c);
      int edges = 0;
      for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) if (uses[i][j] > 0) { edges++; assertEquals(2, uses[i][j]); }
      assertEquals(3 * n - 6, edges);
   }

   /**
    * n particles spread evenly over an ellipsoid with half-axes a, b, cz around c, each moved by
    * Gaussian noise of sd jitter, keeping those at least cut * b above the centre in y.
    */
   static List<double[]> ellipsoid(int n, double a, double b, double cz, double[] c, double jitter, long seed, double cut) {
      java.util.Random r = new java.util.Random(seed);
      List<double[]> points = new java.util.ArrayList<>();
      for (int i = 0; i < n; i++) {
         // Spiral points: y runs evenly from 1 - 1/n to -1 + 1/n, rr is the radius of the circle
         // at that y, and t grows by the golden angle each step; for n = 20, i = 0 gives y = 0.95.
         double y = 1 - 2.0 * (i + 0.5) / n, rr = Math.sqrt(1 - y * y), t = Math.PI * (3 - Math.sqrt(5)) * i;
         double[] p = {a * rr * Math.cos(t) + c[0] + jitter * r.nextGaussian(), b * y + c[1] + jitter * r.nextGaussian(),
            cz * rr * Math.sin(t) + c[2] + jitter * r.nextGaussian()};
         // A cut of -2 keeps every point when jitter is 0, since y - c never falls below -b;
         // larger cuts remove the bottom.
         if (p[1] - c[1] >= cut * b) points.add(p);
      }
      return points;
   }

   @Test
   void triangulationOfAClosedEnvelope() throws Exception {
      // the 42 particles of the model's envelope, about 2 A apart on a sphere, on their own
      List<double[]> vwl = Files.readAllLines(new File(data, "model.qsr").toPath()).stream()
         .filter(l -> l.startsWith("ATOM") && l.contains("VWL")).map(l -> {
            String[] f = l.trim().split("\\s+");
            return new double[] {Double.parseDouble(f[5]), Double.parseDouble(f[6]), Double.parseDouble(f[7])};
         }).toList();
      assertClosed(vwl, new double[3]);
   }

   @Test
   void triangulationOfEnvelopesAwayFromTheOrigin() {
      // polygons are split by their shortest diagonals whose midpoints lie inside them
      double[] c = {-8, 30, 5};
      // Fixed seeds make each call build the same point set every run.
      assertClosed(ellipsoid(20, 2.35, 2.35, 2.35, c, 0, 1, -2), c);
      // a diagonal crossing one accepted before it, after some were rejected, is rejected too
      assertClosed(ellipsoid(36, 4.10, 2.52, 3.15, new double[3], 0.1, 2, -2), new double[3]);
      // a walk that closes on its last candidate is a polygon
      assertClosed(ellipsoid(26, 4.02, 1.87, 2.41, c, 0.1, 2, -2), c);
   }

   @Test
   void triangulationOfAnOpenEnvelope() {
      // a sphere open at the bottom: triangles at the rim lack a neighbour, and all normals still
      // point outward
      double[] c = {20, 15, -10};
      // With cut -0.3, point i is kept while (2i + 1) / 40 is at most 1.3, so 26 of the 40 points
      // stay; the open cap gets 37 triangles, fewer than the 48 of a closed surface.
      List<double[]> cap = ellipsoid(40, 3.32, 3.32, 3.32, c, 0, 1, -0.3);
      edgeUses(triangulate(cap), cap.size(), c);
      assertEquals(37, CreateTriangles.triang.size());
   }
}
