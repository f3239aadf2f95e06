/*
 * Starts the program once, then one test checks the main frame's menu titles, a line of the
 * startup log and static parameter fields of QuasarX, including the last entry of the type table.
 */
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The start job: main opens the window from the repository root with its library folder. */
class StartTest {
   /**
    * Runs a single time before any test, so the assertions read state left by that one start.
    */
   @BeforeAll
   static void start() throws Exception { Gui.start(); }

   @Test
   void windowShowsMenusAndParameterTablesFromLibrary() {
      JMenuBar bar = QuasarX.frame.getJMenuBar();
      List<String> menus = new ArrayList<>();
      // Titles are collected in menu-bar order, so the list comparison also checks ordering.
      for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
      assertEquals(List.of("QuasarX", "File", "Display", "Setup", "Induced Fit", "Model Building", "Help"), menus);
      assertTrue(Gui.log().contains(" Operating system: Linux"));

      assertEquals("IndFitX610", QuasarX.envelopeVersion);
      assertEquals("ModBldX610", QuasarX.quasarVersion);
      assertEquals(22, QuasarX.ntype);
      assertEquals("HC", QuasarX.vdwtyp[0][0]);
      assertEquals(1.487, QuasarX.vdwpa[0][0], 1e-9);
      assertEquals(11, QuasarX.vdweqv[9]);
      // With ntype 22, this reads row 21, the final type.
      assertEquals("F1-", QuasarX.vdwtyp[QuasarX.ntype-1][0]);
      assertEquals(0.58216, QuasarX.rt, 1e-9);
   }
}
