/**
 * One atom with fixed-size arrays: three name strings, up to 12 connected atom numbers, and
 * coordinates in both the ligand-specific and the Free-Space frame.
 */
public class QuasarAtom 
{ 
 String [] arnam = new String[3];   // atom name
 int [] arnum = new int[12];        // list of connected atoms
 double [] vwlco = new double[3];   // Cartesian coordinates in ligand-specific frame of reference     
 double charge;                     // atomic charge
 int atNum;                         // current atom number                                           
 String atName;                     // chemical symbol
 String ligName;                    // name of ligand
 double [] xf = new double[3];      // Cartesian coordinates in Free-Space frame of reference 
 int radius;	                    // whether atom radius is shown (0: no, 1: yes) 
 int color;                         // pair number of atoms of different size: large atom has color 0, small atom color 1
 int mol;                           // identification number of molecule
 int viewPart;                      // whether atom is shown (1: yes, 0: no) 
 double vdWRad;                     // van der Waals radius
 boolean showIt;                    // whether graphically represented
}
