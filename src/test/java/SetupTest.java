/*
 * Drives the Setup menu end to end through the Gui helper, on a copy of the setup folder, and
 * checks the static state that the jobs leave in SetupPart, QuasarX and Solvation. Most tests
 * first read ligands.pdb with readMultiple, then run typing, charge, value, entropy or solvation
 * jobs that work on the atoms and ligands that read filled in. A menu call hands back a handle,
 * any file dialog is answered with Gui.file, and Gui.done waits for the job. The atoms, types and
 * ligand helpers find results by name and are also used by SetupRulesTest.
 */
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Setup menu's jobs, driven from the menus on the ligand files in setup/. */
class SetupTest {
   /**
    * Set once for the class; every read and every value file below comes from this copy, and after
    * a read the program takes its folder as pathToSetup.
    */
   static File data;

   /** The program writes beside its input, so it works on a copy of setup/. */
   @BeforeAll
   static void start() throws Exception {
      Gui.start();
      data = Gui.copy("setup");
   }

   /** Reads setup/ligands.pdb through Setup > read ligands > multiple ligands PDB. */
   static void readMultiple() {
      // The file dialog opens while the job runs, so it is answered between taking the handle and
      // waiting on it.
      var done = Gui.menu("Setup", "multiple ligands PDB");
      Gui.file(data, "ligands.pdb");
      Gui.done(done);
   }

   static void menu(String item) {
      Gui.done(Gui.menu("Setup", item));
   }

   /** Runs a Setup item that asks for a file in the setup folder. */
   static void menuWithFile(String item, String file) {
      var done = Gui.menu("Setup", item);
      // With no folder given, the dialog stays in the folder it already shows, which after a read
      // is the setup copy.
      Gui.file(null, file);
      Gui.done(done);
   }

   static Ligand ligand(String name) {
      // Returns the first ligand with that name, or null when there is none, which the deletion
      // tests check; when two ligands share a name, only the first is found.
      for (Ligand l : SetupPart.ligand) if (l.lig_name.equals(name)) return l;
      return null;
   }

   static List<SetupAtom> atoms(String lig) {
      // Keeps the order of SetupPart.atom, so an index such as get(6) counts from 0 within one
      // ligand.
      return SetupPart.atom.stream().filter(a -> a.rnam.equals(lig)).toList();
   }

   /**
    * Joins atnam, which after force field typing holds the type, so the result can be compared
    * with a list of types; trim drops the final space.
    */
   static String types(String lig) {
      StringBuilder sb = new StringBuilder();
      for (SetupAtom a : atoms(lig)) sb.append(a.atnam).append(' ');
      return sb.toString().trim();
   }

   @BeforeEach
   void singleMode() {
      // Each test starts in single mode, so a checkbox click shows only that ligand unless the
      // test switches to cumulative.
      Gui.done(Gui.press(QuasarX.controlPanel, "single"));
   }

   @Test
   void readMultipleLigandsPdb() {
      readMultiple();
      // Six ligands with 78 atoms in all, joined by 76 bonds.
      assertEquals(78, SetupPart.atom.size());
      assertEquals(List.of("PHL1", "PHL2", "AMO1", "AMO2", "IMD1", "CLB1"),
         SetupPart.ligand.stream().map(l -> l.lig_name).toList());
      assertTrue(Gui.log().contains(" Number of bonds: 76\n"));
      // The folder of the file that was read, with a trailing separator, is where the later
      // readers look for their files.
      assertEquals(data.getPath() + File.separator, QuasarX.pathToSetup);
      assertEquals(6, QuasarX.ligBox.size());
      // rnum is the ligand's position counted from 1, so AMO2, the fourth ligand, has 4.
      for (SetupAtom a : atoms("AMO2")) assertEquals(4, a.rnum);
   }

   @Test
   void assignForceFieldTypes() {
      readMultiple();
      menu("assign force field types");
      // The types come in the order of the atoms in the file, one per atom.
      assertEquals("C CA CA CA CA CA OH HC HC HC HC HC HO", types("PHL1"));
      assertEquals("NT CT CT OH H H HC HC HC HC HO", types("AMO1"));
      assertEquals("NA CR NB CC CW H HC CT HC HC HC HC", types("IMD1"));
      assertEquals("CA CA CA CA CA CA CL HC HC HC HC HC", types("CLB1"));
   }

   @Test
   void readPartialCharges() {
      readMultiple();
      menu("read partial charges");
      List<SetupAtom> amo = atoms("AMO1");
      // Charges are matched to atoms by position within the ligand.
      assertEquals(-0.62, amo.get(0).q, 1e-9);
      assertEquals(-0.58, amo.get(3).q, 1e-9);
      assertEquals(0.40, amo.get(10).q, 1e-9);
      assertEquals(-0.18, atoms("CLB1").get(6).q, 1e-9);
   }

   @Test
   void readValueFiles() throws Exception {
      readMultiple();
      // a value file in another folder than the ligands
      File other = Gui.folder("values");
      Files.copy(new File(data, "ic50.txt").toPath(), new File(other, "binding.txt").toPath());
      var done = Gui.menu("Setup", "read experimental IC50/Ki");
      Gui.file(other, "binding.txt");
      Gui.done(done);
      // dg0 is 0.58216 times the natural log of the value, e.g. 1.0e-5 gives 0.58216 × -11.513 ≈
      // -6.702 kcal/mol.
      assertEquals(0.58216 * Math.log(1.0e-5), ligand("PHL2").dg0, 1e-9);
      assertEquals(0.58216 * Math.log(1.0e-6), ligand("IMD1").dg0, 1e-9);
      assertTrue(Gui.log().contains(String.format(" dG(exp) for AMO2: %8.3f kcal/mol", 0.58216 * Math.log(2.5e-4))));

      menuWithFile("read generic solvation energies", "solv_generic.txt");
      assertEquals(-9.3, ligand("AMO2").dgs, 1e-9);
      // Individual energies replace the generic ones read just before, so AMO2 goes from -9.3 to
      // -9.23.
      menuWithFile("read individual solvation energies", "solv_individual.txt");
      assertEquals(-9.23, ligand("AMO2").dgs, 1e-9);
      assertEquals(-6.62, ligand("PHL1").dgs, 1e-9);

      menuWithFile("read entropy values", "entropy.txt");
      assertEquals(-2.1, ligand("AMO2").tds, 1e-9);
      assertEquals(-0.3, ligand("IMD1").tds, 1e-9);

      menuWithFile("read internal strain values", "strain.txt");
      assertEquals(1.65, ligand("AMO2").lige, 1e-9);
      assertEquals(0.10, ligand("CLB1").lige, 1e-9);
   }

   @Test
   void calculateEntropyValues() {
      readMultiple();
      menu("calculate entropy values");
      // With AMO1 at 3 rotable bonds giving -2.1 and AMO2 at 4 giving -2.8, each bond counts -0.7
      // here; a ligand with no rotable bonds keeps 0.
      assertEquals(List.of(1, 1, 3, 4, 0, 0), SetupPart.ligand.stream().map(l -> l.nrot).toList());
      assertEquals(-2.8, ligand("AMO2").tds, 1e-9);
      assertTrue(Gui.log().contains(" Ligand AMO1:    3 rotable bonds (excl CH3) -> TdS =   -2.100"));
   }

   @Test
   void calculateSolvationEnergies() {
      readMultiple();
      menu("assign force field types");
      menu("read partial charges");
      menu("calculate solvation energies");
      double phenol = ligand("PHL1").dgs;
      // phenol's hydration free energy is about -6.6 kcal/mol
      assertTrue(phenol < -5.0 && phenol > -7.5, "phenol E(solv) " + phenol);
      // A nonzero energy for every ligand shows that types and charges reached all six.
      for (Ligand l : SetupPart.ligand) assertNotEquals(0.0, l.dgs, l.lig_name);
      assertTrue(ligand("AMO1").dgs < ligand("CLB1").dgs);
      assertTrue(Gui.log().contains(String.format(" Ligand PHL1: E(solv) %8.3f\n", phenol)));
      // the chlorine of the last ligand, CLB1, has its own solvation type and radius
      assertEquals("CL", Solvation.atnam[7]);
      assertEquals(21, Solvation.type[7]);
      assertEquals(1.75, Solvation.radn[7], 1e-9);
   }

   @Test
   void writeExtendedPdbFile() throws Exception {
      readMultiple();
      menu("assign force field types");
      menu("read partial charges");
      menuWithFile("read experimental IC50/Ki", "ic50.txt");
      menu("calculate entropy values");
      // the file goes to the folder chosen in the dialog
      File elsewhere = Gui.folder("elsewhere");
      var done = Gui.menu("Setup", "write extended PDB file...");
      Gui.file(elsewhere, "ligands_ext.pdb");
      Gui.done(done);
      List<String> lines = Files.readAllLines(new File(elsewhere, "ligands_ext.pdb").toPath());
      // One line per atom of the six ligands.
      assertEquals(78, lines.size());
      // Index 29 is the first atom of AMO1, as its NT type and residue name show; such a first
      // line has 13 fields, with the charge, dG(exp) and TdS in them, while other atoms' lines
      // have 9.
      String[] first = lines.get(29).trim().split("\\s+");
      assertEquals(13, first.length);
      assertEquals("NT", first[2]);
      assertEquals("AMO1", first[3]);
      assertEquals(-0.62, Double.parseDouble(first[8]), 1e-9);
      // The wider tolerance allows for the value being rounded in the written text.
      assertEquals(0.58216 * Math.log(2.5e-4), Double.parseDouble(first[9]), 1e-3);
      assertEquals(-2.1, Double.parseDouble(first[11]), 1e-9);
      assertEquals(9, lines.get(30).trim().split("\\s+").length);
      // the coordinates are written back uncentred
      assertEquals(-5.61, Double.parseDouble(lines.get(0).trim().split("\\s+")[5]), 1e-4);
   }

   @Test
   void ligandDisplayStyle() {
      readMultiple();
      // OK alone keeps the style that is preselected, as one read from the preferences
      Gui.run(() -> QuasarX.ligandDisplayType = 2);
      var done = Gui.menu("Setup", "ligand display");
      Gui.press(Gui.dialog("Ligand Display"), "OK");
      Gui.done(done);
      assertEquals(2, QuasarX.ligandDisplayType);

      done = Gui.menu("Setup", "ligand display");
      JDialog d = Gui.dialog("Ligand Display");
      // Pressing Sticks is waited on before OK, so the choice is made before the dialog closes.
      Gui.done(Gui.press(d, "Sticks"));
      Gui.press(d, "OK");
      Gui.done(done);
      assertEquals(1, QuasarX.ligandDisplayType);
      assertTrue(!QuasarX.listFlag);
   }

   @Test
   void ligandCheckBoxesSingleAndCumulative() {
      readMultiple();
      JCheckBox amo1 = QuasarX.ligBox.get(2);
      // In single mode this click leaves AMO1 the only selected box and the only ligand shown.
      Gui.run(amo1::doClick);
      for (SetupAtom a : SetupPart.atom) assertEquals(a.rnam.equals("AMO1"), a.showIt);
      assertEquals(1, QuasarX.ligBox.stream().filter(JCheckBox::isSelected).count());

      // In cumulative mode a click adds to what is shown, and clicking a shown ligand again hides
      // just that one.
      Gui.done(Gui.press(QuasarX.controlPanel, "cumulative"));
      Gui.run(QuasarX.ligBox.get(5)::doClick);
      for (SetupAtom a : SetupPart.atom) assertEquals(a.rnam.equals("AMO1") || a.rnam.equals("CLB1"), a.showIt);
      Gui.run(amo1::doClick);
      for (SetupAtom a : SetupPart.atom) assertEquals(a.rnam.equals("CLB1"), a.showIt);
   }

   @Test
   void deleteLigandFromList() {
      readMultiple();
      Gui.run(QuasarX.ligBox.get(2)::doClick);
      // Deletes the ligand selected just before, AMO1 with 11 atoms, so 78 becomes 67 and every
      // later ligand's rnum drops by one.
      menu("delete ligand from list");
      assertNull(ligand("AMO1"));
      assertEquals(67, SetupPart.atom.size());
      for (SetupAtom a : atoms("AMO2")) assertEquals(3, a.rnum);
      for (SetupAtom a : atoms("CLB1")) assertEquals(5, a.rnum);
      assertEquals(5, QuasarX.ligBox.size());
      menu("calculate entropy values");
      assertEquals(-2.8, ligand("AMO2").tds, 1e-9);
      // IMD1 has no rotable bonds, so its TdS stays 0 after recalculation on the shortened list.
      assertEquals(0.0, ligand("IMD1").tds, 1e-9);
      menu("assign force field types");
      menu("calculate solvation energies");
      assertNotEquals(0.0, ligand("CLB1").dgs);
   }

   @Test
   void clickAtomToDeleteLigandAndEscape() {
      readMultiple();
      // Drawing sets each atom's projected px and py, which the atom click below is located by.
      Gui.run(() -> QuasarX.panel.display());
      Gui.run(() -> QuasarX.panel.display());
      menu("click atom to delete ligand");
      assertTrue(QuasarX.frame.getTitle().startsWith("Click an atom"));
      // the log has the focus, as after a user's click in it
      Gui.run(() -> { QuasarX.frame.toFront(); QuasarX.logText.requestFocus(); });
      Gui.await(() -> QuasarX.logText.isFocusOwner());

      // a press, release and click on the first atom of IMD1, where the program projected it
      SetupAtom target = atoms("IMD1").get(0);
      // py counts up from the bottom of the panel, so it is flipped against the height for the
      // mouse event's top-down y.
      int x = target.px, y = QuasarX.panel.getHeight() - target.py;
      for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
         Gui.run(() -> QuasarX.panel.dispatchEvent(new MouseEvent(QuasarX.panel, id, System.currentTimeMillis(),
            0, x, y, 1, false, MouseEvent.BUTTON1)));
      assertNull(ligand("IMD1"));
      // IMD1, 12 atoms, is gone: 78 becomes 66, and CLB1 moves from rnum 6 to 5.
      assertEquals(66, SetupPart.atom.size());
      assertTrue(Gui.log().contains(" Ligand 5 IMD1 deleted"));
      for (SetupAtom a : atoms("CLB1")) assertEquals(5, a.rnum);

      // Esc goes to the component that has the keyboard focus, which the press gave the panel
      Gui.await(() -> QuasarX.panel.isFocusOwner());
      Gui.run(() -> {
         // The key goes to whatever has the focus, so the test also shows that the click moved the
         // focus to the panel.
         Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
         owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
            KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
      });
      assertFalse(QuasarX.clickAtomFlag);
      // Esc leaves click mode and puts the normal title back.
      assertEquals(QuasarX.versionTitle, QuasarX.frame.getTitle());
   }

   @Test
   void readSingleLigandsPdb() {
      readMultiple();
      var done = Gui.menu("Setup", "single ligands PDB");
      // Each file answers one dialog of a repeated series; no name ends the series.
      Gui.file(new File(data, "single"), "PHL2.pdb");
      Gui.file(null, "AMO2.pdb");
      Gui.file(null, null);
      Gui.done(done);
      assertEquals(List.of("PHL2", "AMO2"), SetupPart.ligand.stream().map(l -> l.lig_name).toList());
      // PHL2 and AMO2 have 30 atoms together, numbered on across the files up to 30.
      assertEquals(30, SetupPart.atom.size());
      for (SetupAtom a : atoms("AMO2")) assertEquals(2, a.rnum);
      assertEquals(30, SetupPart.atom.get(29).atnum);
      // AMO2's charge is present without the read partial charges item.
      assertEquals(-0.62, atoms("AMO2").get(0).q, 1e-9);
      assertEquals(new File(data, "single").getPath() + File.separator, QuasarX.pathToSetup);
      menu("calculate entropy values");
      assertEquals(-2.8, ligand("AMO2").tds, 1e-9);

      // a file with the residue name of the one before is a ligand of its own
      done = Gui.menu("Setup", "single ligands PDB");
      Gui.file(new File(data, "single"), "AMO2.pdb");
      Gui.file(null, "AMO2.pdb");
      Gui.file(null, null);
      Gui.done(done);
      assertEquals(List.of("AMO2", "AMO2"), SetupPart.ligand.stream().map(l -> l.lig_name).toList());
      // The second AMO2 file becomes ligand 2 and gets a box of its own.
      assertEquals(2, SetupPart.atom.get(SetupPart.atom.size() - 1).rnum);
      assertEquals(2, QuasarX.ligBox.size());
   }

   @Test
   void readMacroModelLigands() {
      var done = Gui.menu("Setup", "ligands MacroModel");
      Gui.file(new File(data, "mm"), "phenol.dat");
      Gui.file(null, "aminoethanol.dat");
      Gui.file(null, null);
      Gui.done(done);
      assertEquals(List.of("LIGN1", "LIGN2"), SetupPart.ligand.stream().map(l -> l.lig_name).toList());
      assertEquals(24, SetupPart.atom.size());
      // The MacroModel atom type 63 is left out with a note in the log.
      assertTrue(Gui.log().contains(" Note: skipping atom type 63"));
      // Atoms are named after their element.
      assertEquals("O", atoms("LIGN1").get(6).atnam);
      assertEquals("N", atoms("LIGN2").get(0).atnam);
      assertTrue(Gui.log().contains(" Number of bonds: 23\n"));
      assertEquals(new File(data, "mm").getPath() + File.separator, QuasarX.pathToSetup);
      menu("assign force field types");
      assertEquals("NT CT CT OH H H HC HC HC HC HO", types("LIGN2"));
   }

   @Test
   void readSdfLigands() {
      var done = Gui.menu("Setup", "ligands SDF");
      Gui.file(data, "ligands.sdf");
      Gui.done(done);
      // two molecules, each ending with $$$$
      assertEquals(List.of("A00", "A01"), SetupPart.ligand.stream().map(l -> l.lig_name).toList());
      assertTrue(Gui.log().contains(" Number of ligands: 2\n"));
      assertEquals(2, QuasarX.ligBox.size());
      // 13 and 12 atoms, one ligand for each molecule ended by $$$$.
      assertEquals(13, atoms("A00").size());
      assertEquals(12, atoms("A01").size());
      assertEquals("Cl", atoms("A01").get(6).atnam);
      assertTrue(Gui.log().contains(" Number of bonds: 25\n"));
      assertEquals(data.getPath() + File.separator, QuasarX.pathToSetup);
      menu("assign force field types");
      assertEquals("CA CA CA CA CA CA CL HC HC HC HC HC", types("A01"));
      menu("read partial charges");
      // Charges are found for SDF ligands too, by ligand name and atom position.
      assertEquals(-0.58, atoms("A00").get(6).q, 1e-9);
      assertEquals(-0.18, atoms("A01").get(6).q, 1e-9);
   }
}
