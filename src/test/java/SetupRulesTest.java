import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the setup jobs rest on, on SetupPart and Solvation directly. */
class SetupRulesTest {
   static final File rules = new File("src/test/resources/rules").getAbsoluteFile();

   @BeforeAll
   static void start() throws Exception { Gui.start(); }

   static void read(String name) {
      Gui.run(() -> SetupPart.readMultipleLigands(new File(rules, name)));
   }

   static void typeAll() {
      Gui.run(() -> {
         SetupPart.assignBondTypes();
         SetupPart.assignHybrid();
         SetupPart.assignDonorAcceptor();
         SetupPart.assignRings();
         for (SetupAtom a : SetupPart.atom) a.ffSet = 0;
         for (SetupAtom a : SetupPart.atom) if (a.ffSet == 0) SetupPart.assignForceFieldTypes(a);
      });
   }

   @Test
   void elementsAndBondsFromGeometry() {
      read("distance.pdb");
      assertTrue(Gui.log().endsWith(" Number of bonds: 2\n"));
      List<SetupAtom> a = SetupTest.atoms("CCA1"), b = SetupTest.atoms("CCB1");
      // 1.75 A is within two carbon radii plus the tolerance (1.76 A), 1.80 A is not
      assertEquals(1, a.get(0).nb);
      assertSame(a.get(1), a.get(0).bond[0]);
      assertEquals(1, b.get(0).nb);
      assertEquals(0, b.get(1).nb);
      // the bromine, with both letters of its name, and no bond across ligands on the same spot
      SetupAtom br = b.get(2);
      assertEquals(SetupPart.eBR, br.element);
      assertEquals(1.21, br.covRad, 1e-9);
      assertSame(b.get(0), br.bond[0]);
      assertEquals(SetupPart.eC, a.get(0).element);
   }

   @Test
   void bondTypesAndRings() {
      read("typing.pdb");
      typeAll();
      assertEquals(4, SetupPart.ring.size());
      List<SetupAtom> ind = SetupTest.atoms("IND1");
      for (int i = 0; i < 9; i++) {
         SetupAtom a = ind.get(i);
         for (int j = 0; j < a.nb; j++)
            assertEquals(a.bond[j].element == SetupPart.eH ? SetupPart.AcyclicOne : SetupPart.Cyclic, a.bondType[j]);
      }
      SetupAtom nitro = SetupTest.atoms("NIT1").get(6);
      for (int j = 0; j < nitro.nb; j++)
         assertEquals(nitro.bond[j].element == SetupPart.eO ? SetupPart.AcyclicOne : SetupPart.Acyclic, nitro.bondType[j]);
      SetupAtom ether = SetupTest.atoms("ETH1").get(1);
      assertEquals(SetupPart.Acyclic, ether.bondType[0]);
      assertEquals(SetupPart.sp3, ether.hyb);
      assertEquals(SetupPart.sp, SetupTest.atoms("ACN1").get(1).hyb);
   }

   @Test
   void forceFieldTypingBranches() {
      read("typing.pdb");
      typeAll();
      assertEquals("NC CA CA CA CA CA HC HC HC HC HC", SetupTest.types("PYR1"));
      assertEquals("CA CA CA CA CA CA N HC HC HC HC HC ON ON", SetupTest.types("NIT1"));
      assertEquals("CT OE CT HC HC HC HC HC HC", SetupTest.types("ETH1"));
      assertEquals("CT SH HS HC HC HC", SetupTest.types("MSH1"));
      assertEquals("CT C1 N1 HC HC HC", SetupTest.types("ACN1"));
      assertEquals("OH HW HW", SetupTest.types("WAT1"));
      assertEquals("CL1-", SetupTest.types("CLI1"));
      // the 5-ring carbon with two carbons and a hydrogen fits no rule and keeps its element
      assertEquals("CB CA CA CA CA CB NA CW C HC HC HC HC H HC HC", SetupTest.types("IND1"));
      assertEquals("CT N3 HC HC HC H3 H3 H3", SetupTest.types("MAM1"));
   }

   @Test
   void solvationTypesOfAmmoniumHydrogens() {
      read("typing.pdb");
      typeAll();
      Gui.run(() -> { new Solvation(); Solvation.solvationEnergy(); });
      // the arrays hold the last ligand, MAM1, from index 1
      assertEquals(16, Solvation.type[2]);
      for (int i = 6; i <= 8; i++) {
         assertEquals(11, Solvation.type[i]);
         assertEquals(1.2, Solvation.radn[i], 1e-9);
      }
      assertEquals(25, Solvation.type[3]);
      assertTrue(SetupPart.ligand.get(8).dgs < SetupPart.ligand.get(2).dgs);
      // the shells of atom 1 reach the far side of the atom farthest from it
      double far = Solvation.radn[1];
      for (int j = 2; j <= Solvation.ntot; j++) {
         double d = 0;
         for (int c = 0; c < 3; c++) d += Math.pow(Solvation.ligcor[c][1] - Solvation.ligcor[c][j], 2);
         far = Math.max(far, Math.sqrt(d) + Solvation.radn[j]);
      }
      assertEquals(far * far, Solvation.dmax[1], 1e-9);
   }

   @Test
   void fiveNeighboursOfThePhosphorusInPF5() {
      read("pf5.pdb");
      // the phosphorus, read last, keeps four bonds and skips the fifth on both sides
      assertTrue(Gui.log().contains(" More than 4 bonds to atom 6 P1, skipped\n"));
      for (SetupAtom a : SetupPart.atom)
         for (int j = 0; j < a.nb; j++) assertTrue(java.util.Arrays.asList(a.bond[j].bond).contains(a), a.atnam);
      assertEquals(4, SetupPart.atom.get(5).nb);
      // solvation finds all five bonds by distance, and each fluorine has the other four as 1-3
      // neighbours
      Gui.run(() -> { new Solvation(); Solvation.solvationEnergy(); });
      assertEquals(5, Solvation.maxn12[6]);
      for (int k = 1; k <= 5; k++) {
         int n13 = 0;
         for (int j = 1; j <= 30; j++) if (Solvation.n13[j][k] != 0) n13++;
         assertEquals(4, n13);
      }
   }

   @Test
   void readersReportMissingFiles() {
      read("typing.pdb");
      QuasarX.pathToSetup = rules.getPath() + File.separator;
      var done = Gui.act(SetupPart::readPartialCharges);
      assertEquals("Could not find partial charges file PYR1", Gui.message());
      Gui.done(done);

      done = Gui.act(() -> SetupPart.readIC50Values(rules.getPath() + "/missing.txt"));
      assertEquals("Could not find IC50 file ", Gui.message());
      Gui.done(done);

      done = Gui.act(() -> SetupPart.readMultipleLigands(new File(rules, "missing.pdb")));
      assertEquals("Error reading file", Gui.message());
      Gui.done(done);
   }
}
