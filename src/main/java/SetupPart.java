/*
 * Reads ligand atoms from PDB-style, MacroModel or SDF files into static atom and ligand lists,
 * then derives elements, bonds, bond classes, hybridisation, donor/acceptor codes, rings and
 * force-field type names from the coordinates and from earlier results. Every reader clears both
 * lists, parses the atoms, and then calls assignElements, calculateBonds and a centering step in
 * that order, because bond detection needs the covalent radii set from the element. The public
 * steps that follow depend on one another: calculateEntropy and assignRings read bond types and
 * hybridisation, so assignBondTypes and assignHybrid must run first, and assignForceFieldTypes
 * reads the ring list that assignRings builds. The ring searches share their recursion state
 * through the static fields root, markIt, allcyclic and foundRing, and they use each atom's bt
 * array as scratch marks. The remaining readers attach per-ligand energies and charges by ligand
 * name, and writePDBExtendedFile writes the model back out.
 */
import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * All state is static, so only one model exists at a time, and each reader replaces it completely.
 */
public class SetupPart {
	/**
	 * Atoms of all ligands in reading order; the atoms of one ligand are contiguous, and their
	 * rnum is the 1-based position of that ligand in the ligand list.
	 */
	static ArrayList<SetupAtom> atom = new ArrayList<SetupAtom>(200);
	/**
	 * One entry per ligand; index n belongs to the atoms with rnum n+1, which calculateEntropy,
	 * centerSingleModels and removeLigand rely on.
	 */
	static ArrayList<Ligand> ligand = new ArrayList<Ligand>(50);
	/**
	 * Rings built by assignRings and assignFusedRings; assignForceFieldTypes scans the first 15
	 * ringAtom slots of each ring and counts the non-null ones to get the ring size.
	 */
	static ArrayList<Ring> ring = new ArrayList<Ring>();
	/**
	 * natom is the running atom count and source of atom numbers, nligmax is the running ligand
	 * number, and nlmax is the atom count of the biggest ligand seen.
	 */
	static int natom, nligmax, nlmax;
	/**
	 * Atom at which the current ring search started; a path in scanNext or scanNextRing closes a
	 * ring when it reaches this atom again.
	 */
	static SetupAtom root = null;
	/**
	 * Set by markAllScannedBondsCyclic once a closed path has been found, which stops every
	 * pending branch of the scanNext recursion.
	 */
	static boolean allcyclic = false;
	/**
	 * Result flag of the fused-ring walk, set and cleared by markScannedRingBonds.
	 */
	static boolean foundRing = false;
	/**
	 * Current path marker for scanNext; it starts at -1 and goes down by one per recursion level,
	 * so any bt value of -1 or lower lies on the path being explored.
	 */
	static int markIt;

	/**
	 * Element codes are atomic numbers, and eDefault marks an atom name that assignElements does
	 * not recognise.
	 */
	static final int eH = 1;
	static final int eB = 5;
	static final int eC = 6;
	static final int eN = 7;
	static final int eO = 8;
	static final int eF = 9;
	static final int eP = 15;
	static final int eS = 16;
	static final int eCL = 17;
	static final int eBR = 35;
	static final int eI = 53;
	static final int eDefault = 0;

	/**
	 * Added to the sum of both covalent radii in calculateBonds; for C–C the cutoff is 0.68 + 0.68
	 * + 0.4 = 1.76, compared as its square 3.0976.
	 */
	static final float TOLERANCE = 0.4f;

	// bond types
	static final int AcyclicOne = 1;
	/**
	 * Codes kept in SetupAtom.bondType; 0 means the bond is still unclassified while
	 * assignBondTypes runs.
	 */
	static final int Acyclic = 2;
	static final int Cyclic = 3;
	// hybridization
	static final int sp = 1;
	/**
	 * Codes kept in SetupAtom.hyb; atoms that assignHybrid does not handle, such as H and
	 * halogens, keep NoHyb.
	 */
	static final int sp2 = 2;
	static final int sp3 = 3;
	static final int NoHyb = 0;
	
	/**
	 * Builds one ligand from each run of atom lines that share a residue name, reading
	 * whitespace-separated tokens: name at 2, residue at 3, coordinates at 5 to 7, charge at 8 and
	 * four energies at 9 to 12. The file is read twice, first only to count the tokens of its
	 * first atom line, and that count sets the charge handling for every atom.
	 */
	public static void readMultipleLigands (File file) {
		// read multiple ligands from single pdb file
		int num = 0;
		int nalig = 0;
		atom.clear();
		ligand.clear();
		natom = 0;
		nligmax = 0;
		nalig = 0;
		String oldres = "";
		String newres = "";
		String str = file.getName();
		if (QuasarX.drawEnvelopeFlag) QuasarX.indFitInputFile = str;
		QuasarX.logText.append (" File with multiple ligands: " + str + "\n");
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());

		try {
			FileReader fr = new FileReader (file);
			BufferedReader br = new BufferedReader (fr);
			String line;

			// check for charges and energies
			while ((line = br.readLine()) != null ) {
				// A line qualifies if "ATOM" or "HETATM" appears anywhere in it; if no line does,
				// num stays 0, nothing is logged by the switch and every charge is set to 0.
				if (line.contains("ATOM") || line.contains("HETATM")) {
					line = line.trim();
					String[] s = line.split("\\s+");
					num = s.length;
					break;
				}
			}
			br.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error reading file","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Eight tokens means coordinates only, nine adds a charge, thirteen adds a charge and four
		// energies; any other count is not logged and leads to zero charges.
		switch (num) {
		case 8:
			QuasarX.logText.append (" File contains no charges and no energies\n");
			break;
		case 9:
			QuasarX.logText.append (" File contains charges\n");
			break;
		case 13:
			QuasarX.logText.append (" File contains charges and energies\n");
			break;
		}
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());

		try {
			FileReader fr = new FileReader (file);
			BufferedReader br = new BufferedReader (fr);
			String line;

			while ((line = br.readLine()) != null ) {
				// Same line filter as the first pass, so header and connection records are
				// skipped.
				if (line.contains("ATOM") || line.contains("HETATM")) {
					line = line.trim();
					String[] s = line.split("\\s+");
					newres = s[3];
					// Ligands split on a change of name, not on a new name, so residues LIGA,
					// LIGA, LIGB, LIGA in a row give three ligands, two of them named LIGA.
					if (!oldres.equals(newres)) {

						nligmax++;

						oldres = newres;
						Ligand lig = new Ligand();
						lig.dg0 = 0.0;
						lig.dgs = 0.0;
						lig.tds = 0.0;
						lig.lige = 0.0;
						lig.lig_name = s[3];

						// add energy values if present
						if (s.length > 12) {
							// Energies come only from the first atom line of each ligand and only
							// when it has at least 13 tokens; values on later lines are ignored.
							lig.dg0 = Double.parseDouble(s[9]);
							lig.dgs = Double.parseDouble(s[10]);
							lig.tds = Double.parseDouble(s[11]);
							lig.lige = Double.parseDouble(s[12]);
						}
						ligand.add(lig);

						// nalig still holds the atom count of the ligand just finished, so it is
						// compared with nlmax before being reset for the new one.
						if (nalig > nlmax) nlmax = nalig;
						nalig = 0;
					}
					SetupAtom at = new SetupAtom();
					at.atnam = s[2];
					at.rnam = s[3];
					at.xc = new double[3];
					at.xc[0] = Double.parseDouble(s[5]);
					at.xc[1] = Double.parseDouble(s[6]);
					at.xc[2] = Double.parseDouble(s[7]);

					// The charge token is read only when the first atom line showed 9 or 13
					// tokens, so every line must follow that first line's layout.
					if (num == 9 || num == 13) {
						// charges present
						at.q = Double.parseDouble(s[8]);
					} else {
						// no charges in PDB file
						at.q = 0.0;
					}
					// rnum equals the ligand's position, because nligmax was just incremented for
					// this ligand, and atnum numbers atoms 1, 2, 3 across the whole file.
					at.rnum = nligmax;
					at.atnum = natom + 1;
					at.showIt = true;
					atom.add(at);
					natom++;
					nalig++;
				}
				// Checking after every line also counts the last ligand, which is never followed
				// by a name change.
				if (nalig > nlmax) nlmax = nalig;
			}
			br.close();
			// QuasarX.log is the log file writer, while logText is the on-screen text area whose
			// caret is moved to the end so that the newest lines stay visible.
			QuasarX.log.write(String.format( " System includes %d atoms from %d ligands\n", natom, nligmax)); 
			QuasarX.log.write(String.format( " Biggest ligand has %d atoms\n", nlmax));
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null,"File not found exception","Error",JOptionPane.ERROR_MESSAGE);
			return;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error reading file","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		QuasarX.logText.append (String.format( " System includes %d atoms from %d ligands\n", natom, nligmax)); 
		QuasarX.logText.append (String.format( " Biggest ligand has %d atoms\n", nlmax));
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());

		// Elements must be set first because calculateBonds uses their covalent radii; centering
		// runs last and keeps the mean in QuasarX.xsum so that writePDBExtendedFile can restore
		// the original coordinates.
		assignElements();	// for all atoms
		calculateBonds();	// for all atoms
		centerModel();

		// write lists of atoms and ligands to logfile
		try {
			QuasarX.log.write("\n List of atoms read:\n");
			// Each atom is logged with its 1-based position, name, residue name and number,
			// coordinates after centering, and charge.
			for (int i = 0; i < atom.size(); i++) {
				SetupAtom at = atom.get(i);
				QuasarX.log.write( String.format(" %4d: %-4s (%-4s %4d) %10.4f %10.4f %10.4f %8.3f\n", 
						i+1, at.atnam, at.rnam, at.rnum, at.xc[0], at.xc[1], at.xc[2], at.q) );
			}
			QuasarX.log.write("\n List of ligands read:\n");
			for (int i = 0; i < ligand.size(); i++) {
				Ligand lig = ligand.get(i);
				QuasarX.log.write( String.format(" %4d: %-4s %8.3f %8.3f %8.3f %8.3f\n", 
						i+1, lig.lig_name, lig.dg0, lig.dgs, lig.tds, lig.lige) );
			}
			QuasarX.log.flush();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error reading file","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	/**
	 * Asks for PDB files one at a time and appends every chosen file to the same atom and ligand
	 * lists, so atom and ligand numbers continue across files. Parsing matches
	 * readMultipleLigands, except that the token layout is checked separately for each file.
	 */
	public static void readSingleLigands () {
		// read single ligands from pdb files
		int num = 0;
		boolean finish = true;
		atom.clear();
		ligand.clear();
		natom = 0;
		nligmax = 0;
		nlmax = 0;
		String oldres = "";
		String newres = "";
		int nalig = 0;

		// The loop ends only when the dialog is closed without a file, which makes getFile return
		// null.
		while (finish) {
			String fileDirectory = QuasarX.setupFilePath;
			FileDialog file = new FileDialog(QuasarX.frame, "Select file with single ligand (PDB format)", FileDialog.LOAD );
			file.setDirectory(fileDirectory);
			file.setVisible(true);
			String outName = file.getFile();
			if ( outName == null ) {
				finish = false;
				continue;
			}
			fileDirectory = file.getDirectory();
			// The chosen directory is stored so that the next dialog, and later dialogs elsewhere,
			// open there.
			QuasarX.setupFilePath = file.getDirectory();
			file.dispose();
			File f = new File(fileDirectory, outName);
			if (f == null) {
				finish = false;
				continue;
			}

			String str = f.getName();
			QuasarX.logText.append (" File with single ligand: " + str + "\n");
			// Each file starts a new ligand, even with the residue name of the one before.
			oldres = "";

			// First pass over this file only finds the token count of its first atom line.
			try {
				FileReader fr = new FileReader (f);
				BufferedReader br = new BufferedReader (fr);
				String line;

				// check for charges and energies
				while ((line = br.readLine()) != null ) {
					if (line.contains("ATOM") || line.contains("HETATM")) {
						line = line.trim();
						String[] s = line.split("\\s+");
						num = s.length;
						break;
					}
				}
				br.close();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null,"Error reading file","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}

			// num is not reset between files, so a file without atom lines keeps the setting of
			// the file read before it.
			switch (num) {
			case 8:
				QuasarX.logText.append (" File contains no charges and no energies\n");
				break;
			case 9:
				QuasarX.logText.append (" File contains charges\n");
				break;
			case 13:
				QuasarX.logText.append (" File contains charges and energies\n");
				break;
			}

			try {
				FileReader fr = new FileReader (f);
				BufferedReader br = new BufferedReader (fr);
				String line;

				// Unlike the first pass, every line is split and parsed as an atom line, so the
				// file must hold only atom records with at least eight tokens.
				while ((line = br.readLine()) != null ) {
					line = line.trim();
					String[] s = line.split("\\s+");
					newres = s[3];

					// new ligand starts
					if (!oldres.equals(newres)) {

						// nligmax keeps counting across files, so the first ligand of the second
						// file gets the next rnum after the last ligand of the first file.
						nligmax++;

						oldres = newres;
						Ligand lig = new Ligand();
						lig.dg0 = 0.0;
						lig.dgs = 0.0;
						lig.tds = 0.0;
						lig.lige = 0.0;
						lig.lig_name = s[3];

						// add energy values if present
						if (s.length > 12) {
							lig.dg0 = Double.parseDouble(s[9]);
							lig.dgs = Double.parseDouble(s[10]);
							lig.tds = Double.parseDouble(s[11]);
							lig.lige = Double.parseDouble(s[12]);
						}
						ligand.add(lig);

						// The atom count of the previous ligand, possibly from the previous file,
						// is compared with the maximum before counting restarts.
						if (nalig > nlmax) nlmax = nalig;
						nalig = 0;
					}
					SetupAtom at = new SetupAtom();
					at.atnam = s[2];
					at.rnam = s[3];
					at.xc = new double[3];
					at.xc[0] = Double.parseDouble(s[5]);
					at.xc[1] = Double.parseDouble(s[6]);
					at.xc[2] = Double.parseDouble(s[7]);
					if (num == 9 || num == 13) {
						// charges present
						at.q = Double.parseDouble(s[8]);
					} else {
						// no charges in PDB file
						at.q = 0.0;
					}
					at.rnum = nligmax;
					at.atnum = natom + 1;
					at.showIt = true;
					atom.add(at);
					natom++;
					nalig++;
				}
				br.close();
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(null,"File not found exception","Error",JOptionPane.ERROR_MESSAGE);
				return;
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null,"Error reading file","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
		}
		// report the number of atoms, ligands and of the biggest ligand
		
		QuasarX.logText.append (String.format( " System includes %d atoms from %d ligands\n", natom, nligmax)); 
		QuasarX.logText.append (String.format( " Biggest ligand has %d atoms\n", nlmax));
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
		// Same order as in readMultipleLigands, applied once to the atoms of all files together.
		assignElements();	// for all atoms
		calculateBonds();	// for all atoms
		centerModel();

		// write lists of atoms and ligands to logfile
		try {
			// Write errors in this listing are ignored, so a failed log does not undo the model
			// that was read.
			QuasarX.log.write("\n List of atoms read:\n");
			for (int i = 0; i < atom.size(); i++) {
				SetupAtom at = atom.get(i);
				QuasarX.log.write( String.format(" %4d: %-4s (%-4s %4d) %10.4f %10.4f %10.4f %8.3f\n", 
						i+1, at.atnam, at.rnam, at.rnum, at.xc[0], at.xc[1], at.xc[2], at.q) );
			}
			QuasarX.log.write("\n List of ligands read: \n");
			for (int i = 0; i < ligand.size(); i++) {
				Ligand lig = ligand.get(i);
				QuasarX.log.write( String.format(" %4d: %-4s %8.3f %8.3f %8.3f %8.3f\n", 
						i+1, lig.lig_name, lig.dg0, lig.dgs, lig.tds, lig.lige) );
			}
			QuasarX.log.flush();
		} catch (IOException e) {}
		
	}
	
	/**
	 * Reads one ligand per chosen MacroModel file, naming it "LIGN" followed by the running file
	 * number. The first token of the first line gives how many atom lines follow; each atom line
	 * begins with an integer type code, which is mapped by ranges to an element name, and holds
	 * its coordinates at tokens 13 to 15. Charges and energies are all zero, and each ligand is
	 * centred on its own mean by centerSingleModels.
	 */
	public static void readMacroModelLigands () {
		// read single ligands from macromodel files
		int natom = 0;
		int nmod = 0;
		int nline = 0;
		boolean finish = true;
		atom.clear();
		ligand.clear();

		// Files are requested until the dialog is cancelled, with each file adding exactly one
		// ligand.
		while (finish) {
			String fileDirectory = QuasarX.setupFilePath;
			FileDialog file = new FileDialog(QuasarX.frame, "Select file with single ligand (MacroModel format)", FileDialog.LOAD );
			file.setDirectory(fileDirectory);
			file.setVisible(true);
			String outName = file.getFile();

			if ( outName == null ) {
				finish = false;
				continue;
			}

			fileDirectory = file.getDirectory();
			QuasarX.setupFilePath = file.getDirectory();
			file.dispose();
			File f = new File(fileDirectory, outName);

			if (f != null) {
				String str = f.getName();
				QuasarX.logText.append (" File with MacroModel ligand: " + str + "\n");
				// nmod serves both as ligand number (rnum) and as the suffix of the ligand name;
				// the local natom counts atoms of the current file only.
				nmod++;
				natom = 0;
				try {
					FileReader fr = new FileReader (f);
					BufferedReader br = new BufferedReader (fr);
					// first field of the first line holds the number of atom lines
					String line = br.readLine();
					line = line.trim();
					String[] s = line.split("\\s+");
					// Exactly this many lines are read next, so a file with fewer lines makes
					// readLine return null and the following trim fails.
					nline = Integer.parseInt(s[0]);
					
					// For the third file the name is "LIGN3" and its atoms get rnum 3.
					String lig = "LIGN" + nmod;
					Ligand newlig = new Ligand();
					newlig.lig_name = lig;
					newlig.dg0 = 0.0;
					newlig.dgs = 0.0;
					newlig.tds = 0.0;
					newlig.lige = 0.0;
					ligand.add(newlig);

					// Skipped lines still count against nline but do not use an atom number.
					for (int i = 0; i < nline; i++) {
						line = br.readLine();
						line = line.trim();
						s = line.split("\\s+");
						
						// atom types to skip: 61/63/64
						int atyp = Integer.parseInt(s[0]);
						int skip = 0;
						// Atoms with these three codes are left out of the model entirely, and
						// each one is reported on screen.
						if (atyp == 61 || atyp == 63 || atyp == 64) {
							// atom will be skipped
							skip = 1;
							QuasarX.logText.append (String.format(" Note: skipping atom type %d\n", atyp));
						}
						
						if (skip == 0) {
							SetupAtom at = new SetupAtom();
							natom++;
							// The preset name stays "C" for any code that no branch below matches,
							// such as 62 or anything above 64.
							at.atnam = "C";
							
							// The branches are tried in order, so each one only needs an upper
							// bound: code 20 fails the test for 15 and passes the test for 24,
							// giving "O", while codes 54 and 55 give "B".
							if (atyp < 15) {	// carbon
								at.atnam = "C";
							} else if (atyp < 24) {	// oxygen
								at.atnam = "O";
							} else if (atyp < 41) {	// nitrogen
								at.atnam = "N";
							} else if (atyp < 49) {	// hydrogen
								at.atnam = "H"; 
							} else if (atyp < 53) {	// sulfur
								at.atnam = "S"; 
							} else if (atyp == 53) {	// phosphorus
								at.atnam = "P";
							} else if (atyp < 56) {	// boron
								at.atnam = "B";
							} else if (atyp == 56) {	// fluorine
								at.atnam = "F";
							} else if (atyp == 57) {	// chlorine
								at.atnam = "Cl";
							} else if (atyp == 58) {	// bromine
								at.atnam = "Br";
							} else if (atyp == 59) {	// iodine
								at.atnam = "I";
							} else if (atyp == 60) {	// silicon
								at.atnam = "Si";
							}	
							
							// atnum restarts at 1 in each file, because natom is reset for every
							// file, so atom numbers are unique only within one ligand.
							at.atnum = natom;
							at.rnam = lig;
							at.rnum = nmod;
							at.xc = new double[3];
							// Coordinates are fields 13 to 15 of the split line.
							at.xc[0] = Double.parseDouble(s[13]);
							at.xc[1] = Double.parseDouble(s[14]);
							at.xc[2] = Double.parseDouble(s[15]);
							at.q = 0.0;
							at.showIt = true;
							atom.add(at);
						}
					}
					br.close();
					QuasarX.logText.append (" Number of atoms  : " + natom + "\n");

				} catch (FileNotFoundException e) {
					JOptionPane.showMessageDialog(null,"File not found exception","Error",JOptionPane.ERROR_MESSAGE);
					return;
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null,"Error reading file","Error",JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		}

		// report the number of atoms and ligands
		int num = atom.size();
		// Reports the count across all files, while nmod gives the number of ligands.
		QuasarX.logText.append (" Total number of atoms  : " + num + "\n");
		QuasarX.logText.append (" Number of ligands: " + nmod + "\n");
		QuasarX.logText.append (" Note: models centred on screen");
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
		assignElements();	// for all atoms
		calculateBonds();	// for all atoms
		// Each ligand is centred separately, so overlaid ligands come to share one origin, and
		// QuasarX.xsum is not changed.
		centerSingleModels();

		// write lists of atoms and ligands to logfile
		try {
			QuasarX.log.write("\n List of atoms read:\n");
			for (int i = 0; i < atom.size(); i++) {
				SetupAtom at = atom.get(i);
				// This listing shows element and covalent radius instead of the charge, which is
				// always zero for this format.
				QuasarX.log.write( String.format(" %4d: %-4s (%-4s %4d) %10.4f %10.4f %10.4f elem %3d covRad %8.3f\n", 
						i+1, at.atnam, at.rnam, at.rnum, at.xc[0], at.xc[1], at.xc[2], at.element, at.covRad) );
			}
			QuasarX.log.write("\n List of ligands read:\n");
			for (int i = 0; i < ligand.size(); i++) {
				Ligand lig = ligand.get(i);
				QuasarX.log.write( String.format(" %4d: %-4s %8.3f %8.3f %8.3f %8.3f\n", 
						i+1, lig.lig_name, lig.dg0, lig.dgs, lig.tds, lig.lige) );
			}
			QuasarX.log.flush();
		} catch (IOException e) {}
		
	}
	
	/**
	 * Molecules are named by a letter for each hundred and a two-digit index, and atom names are
	 * taken from the element symbol token of each atom line.
	 */
	public static void readSDFLigands (File file) {
		// read multiple ligands from an SDF file; each molecule ends with $$$$, so the ligand
		// begun after the last one is dropped when it receives no atoms
		atom.clear(); ligand.clear();
		String str = file.getName();
		QuasarX.logText.append( " File with SDF format ligands: " + str + "\n" );
		// nligmax starts at 1 because the first ligand is created before any line is read.
		natom = 0; nligmax = 1;
		// The ligand list always gains an entry before its atoms arrive, so each later "$$$$"
		// opens the next ligand.
		String lig = "A00";
		Ligand newlig = new Ligand();
		newlig.lig_name = lig;
		newlig.dg0 = 0.0;
		newlig.dgs = 0.0;
		newlig.tds = 0.0;
		newlig.lige = 0.0;
		ligand.add(newlig);
		
		try {
			FileReader fr = new FileReader (file);
			BufferedReader br = new BufferedReader (fr);
			String line;
			// An atom line is recognised by decimal points at string positions 5, 15 and 25 and a
			// length over 30; a right-aligned coordinate field of width 10 with four decimals
			// places its point at position 5 whatever its sign or size, so count and property
			// lines do not match.
			while ((line = br.readLine()) != null ) {
				// check for atom line format :  -0.1603    1.3356    0.0487 C   0  0  0  0  0  0  0  0  0  0  0  0
				if (line.length() > 30 && line.charAt(5) == '.' && line.charAt(15) == '.' &&
						line.charAt(25) == '.' ) {
					line = line.trim();
					String[] s = line.split("\\s+");
					double x = Double.parseDouble(s[0]);
					double y = Double.parseDouble(s[1]);
					double z = Double.parseDouble(s[2]);
					// The fourth token is the element symbol, which assignElements classifies from
					// its leading letters.
					String atnam = s[3];
					natom++;
					SetupAtom at = new SetupAtom();
					at.atnam = atnam;
					// natom is reset at every "$$$$", so atom numbers restart at 1 in each
					// molecule.
					at.atnum = natom;
					at.rnam = lig;
					at.rnum = nligmax;
					at.xc = new double[3];
					at.xc[0] = x;
					at.xc[1] = y;
					at.xc[2] = z;
					at.q = 0.0;
					at.showIt = true;
					atom.add(at);
					
				} else if (line.contains("$$$$")) {	// end of molecule
					// nligmax becomes the number of the molecule that starts after this separator.
					nligmax++;
					String group;
					// The letter comes from nligmax in steps of one hundred, with "Z" for 2500 and
					// above.
					if (nligmax < 100) {
						group = "A";
					} else if (nligmax < 200) {
						group = "B";
					} else if (nligmax < 300) {
						group = "C";
					} else if (nligmax < 400) {
						group = "D";
					} else if (nligmax < 500) {
						group = "E";
					} else if (nligmax < 600) {
						group = "F";
					} else if (nligmax < 700) {
						group = "G";
					} else if (nligmax < 800) {
						group = "H";
					} else if (nligmax < 900) {
						group = "I";
					} else if (nligmax < 1000) {
						group = "J";
					} else if (nligmax < 1100) {
						group = "K";
					} else if (nligmax < 1200) {
						group = "L";
					} else if (nligmax < 1300) {
						group = "M";
					} else if (nligmax < 1400) {
						group = "N";
					} else if (nligmax < 1500) {
						group = "O";
					} else if (nligmax < 1600) {
						group = "P";
					} else if (nligmax < 1700) {
						group = "Q";
					} else if (nligmax < 1800) {
						group = "R";
					} else if (nligmax < 1900) {
						group = "S";
					} else if (nligmax < 2000) {
						group = "T";
					} else if (nligmax < 2100) {
						group = "U";
					} else if (nligmax < 2200) {
						group = "V";
					} else if (nligmax < 2300) {
						group = "W";
					} else if (nligmax < 2400) {
						group = "X";
					} else if (nligmax < 2500) {
						group = "Y";
					} else {
						group = "Z";
					}
					// The index is (nligmax-1) mod 100 padded to two digits: nligmax 2 gives "A01"
					// and nligmax 150 gives "B49".
					int j = (nligmax-1)%100;
					if (j < 10) {
						lig = group + "0" + j;
					} else {
						lig = group + j;
					}
					newlig = new Ligand();
					newlig.lig_name = lig;
					newlig.dg0 = 0.0;
					newlig.dgs = 0.0;
					newlig.tds = 0.0;
					newlig.lige = 0.0;
					ligand.add(newlig);
					// After the loop natom counts only the atoms of the last opened ligand, which
					// decides whether that ligand is kept.
					natom = 0;
				}
			}
			br.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error reading file","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A file whose molecules all end with "$$$$" leaves one ligand without atoms at the end;
		// for three molecules four entries exist and the fourth is removed.
		if (natom == 0) {
			ligand.remove(ligand.size()-1);
			nligmax--;
		}
		
		int num = atom.size();
		int nmod = ligand.size();
		QuasarX.logText.append (" Total number of atoms  : " + num + "\n");
		QuasarX.logText.append (" Number of ligands: " + nmod + "\n");
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
		assignElements();	// for all atoms
		calculateBonds();	// for all atoms
		// The whole set is centred on one common mean, which keeps the molecules' positions
		// relative to one another.
		centerModel();
		
		// write lists of atoms and ligands to logfile
		try {
			QuasarX.log.write("\n List of atoms read:\n");
			for (int i = 0; i < atom.size(); i++) {
				SetupAtom at = atom.get(i);
				QuasarX.log.write( String.format(" %4d: %-4s (%-4s %4d) %10.4f %10.4f %10.4f %8.3f\n", 
						i+1, at.atnam, at.rnam, at.rnum, at.xc[0], at.xc[1], at.xc[2], at.q) );
			}
			QuasarX.log.write("\n List of ligands read:\n");
			for (int i = 0; i < ligand.size(); i++) {
				Ligand lg = ligand.get(i);
				QuasarX.log.write( String.format(" %4d: %-4s %8.3f %8.3f %8.3f %8.3f\n", 
						i+1, lg.lig_name, lg.dg0, lg.dgs, lg.tds, lg.lige) );
			}
			QuasarX.log.flush();
		} catch (IOException e) {}
		
	}
	
	/**
	 * Atoms with mark 1 are dropped; every pointer to them is cleared from the bond arrays of all
	 * atoms, the survivors are renumbered 1, 2, 3 in list order, and each bond array is then
	 * compacted. rnum and the ligand list stay unchanged, so ligand positions keep matching.
	 */
	public static void removeAtoms() {
		// mark == 1 -> remove atom
		
		// place non-removed atoms in separate list
		ArrayList<SetupAtom> copyList = new ArrayList<SetupAtom>(atom.size());
		int num = 0;
		for (int n = 0; n < atom.size(); n++) {
			SetupAtom at = atom.get(n);
			if (at.mark == 1) {
				// remove from bond lists of remaining atoms:
				for (int m = 0; m < atom.size(); m++) {
					SetupAtom nat = atom.get(m);
					// Only the first nb slots are searched, because calculateBonds and the
					// compaction below keep every used bond slot in front.
					for (int i = 0; i < nat.nb; i++) {
						if (nat.bond[i] == at) {
							nat.bond[i] = null;
							nat.bondType[i] = 0;
						}
					}
				}
			} else {
				num++;
				at.atnum = num;
				copyList.add(at);
			}
		}
		// copy list to atom list
		atom.clear();
		// The static list is refilled in place, so it stays the same list object.
		for (int n = 0; n < copyList.size(); n++) {
			SetupAtom nat = copyList.get(n);
			atom.add(nat);
		}
		
		// compact bond list arrays of atoms
		for (int n = 0; n < atom.size(); n++) {
			SetupAtom at = atom.get(n);
			num = 0;
			// Non-null bonds move to the front with their bond types, so [A, X, B, null] with X
			// removed becomes [A, B, null, null] and nb becomes 2; num never exceeds i, so no bond
			// is overwritten before it is moved.
			for (int i = 0; i < 4; i++) {
				if (at.bond[i] != null) {
					at.bond[num] = at.bond[i];
					at.bondType[num] = at.bondType[i];
					num++;
				}
			}
			at.nb = num;
			// The freed tail slots are cleared so that code scanning all four slots finds no stale
			// bonds.
			for (int i = at.nb; i < 4; i++) {
				at.bond[i] = null;
				at.bondType[i] = 0;
			}
		}
	}
	
	/**
	 * Only the first ligand with that name is removed; its atoms stay. The atoms of the ligands
	 * after it move up one place with them, so rnum keeps matching the list position.
	 */
	public static void removeLigand(String res) {
		// remove ligand with name res
		for (int n = 0; n < ligand.size(); n++) {
			Ligand lig = ligand.get(n);
			// Only the first ligand with a matching name is removed, because the loop breaks after
			// it.
			if (lig.lig_name.equals(res)) {
				ligand.remove(n);
				for (int m = 0; m < atom.size(); m++) {
					SetupAtom at = atom.get(m);
					// Removing the ligand at index 1 (rnum 2) lowers rnum 3 to 2, rnum 4 to 3 and
					// so on, while atoms with rnum 1 or 2 keep their values.
					if (at.rnum > n+1) at.rnum--;
				}
				break;
			}
		}
	}
		
	/**
	 * For each ligand, opens Charges/<ligand name>.chg under the setup path and assigns the first
	 * token of one line per atom, in atom order. The atoms are the span from the first to the last
	 * atom whose residue name equals the ligand name, so two ligands sharing a name share one
	 * span.
	 */
	public static void readPartialCharges() {
		// read from files in subfolder Charges
		int firstAtom = 0;
		int lastAtom = 0;
		QuasarX.logText.append (" read files with partial charges\n");
		
		String path = QuasarX.pathToSetup + "Charges/";
		
		for (int i = 0; i < ligand.size(); i++) {
			Ligand lig = ligand.get(i);
			String filePath = path + lig.lig_name + ".chg";
			File file = new File(filePath);
			
			// find first atom	
			for (int j = 0; j < atom.size(); j++) {
				// Finds the first list position of an atom of this ligand.
				SetupAtom at = atom.get(j);
				if (at.rnam.equals(lig.lig_name)) {
					firstAtom = j;
					break;
				}
			}
			// find last atom	
			for (int j = atom.size()-1; j >= 0; j--) {
				// Searching backwards gives the last position, so the span covers every atom with
				// this name.
				SetupAtom at = atom.get(j);
				if (at.rnam.equals(lig.lig_name)) {
					lastAtom = j;
					break;
				}
			}
			try {
				FileReader fr = new FileReader (file);
				BufferedReader br = new BufferedReader (fr);
				// The file needs at least lastAtom - firstAtom + 1 lines, and lines after those
				// are ignored.
				for (int j = firstAtom; j <= lastAtom; j++) {
					String line = br.readLine();
					line = line.trim();
					String[] s = line.split("\\s+");
					SetupAtom at = atom.get(j);
					at.q = Double.parseDouble(s[0]);
				}
				br.close();
			} catch (IOException e) {
				// The first missing or unreadable file ends the method, so ligands after it keep
				// their current charges.
				String str = "Could not find partial charges file " + lig.lig_name;
				JOptionPane.showMessageDialog(null,str,"Error",JOptionPane.ERROR_MESSAGE);
				return;
			} 
		}
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
}
	
	/**
	 * Each line holds a name and a value; the value becomes dg0 of every ligand whose name begins
	 * with that name. An unreadable file stops the loop, keeping the values already set.
	 */
	public static void readIC50Values (String path) {
		QuasarX.logText.append( " File with IC50 values: " + path + "\n" );
		try {
			FileReader fr = new FileReader (path);
			BufferedReader br = new BufferedReader (fr);
			String line;
			while ((line = br.readLine()) != null ) {
				line = line.trim();
				String[] s = line.split("\\s+");
				String res = s[0];
				double dg = Double.parseDouble(s[1]);
				// dg0 is ln(value) * 0.58216, so a value of 1 gives 0.0; Math.log gives negative
				// infinity for 0 and NaN for negative values.
				double ic50 = Math.log(dg) * 0.58216;
				// find residue name that starts with res
				for (int i = 0; i < ligand.size(); i++) {
					Ligand lig = ligand.get(i);
					// Only the first three characters of each ligand name are compared, so the
					// token "LIG" matches LIGN1, LIGN2 and every other LIGN ligand, a longer token
					// matches nothing, and a ligand name shorter than three characters makes
					// substring throw.
					String gen = lig.lig_name.substring(0,3);
					if (gen.equals(res)) {
						lig.dg0 = ic50;
						QuasarX.logText.append (String.format(" dG(exp) for %-4s: %8.3f kcal/mol\n", lig.lig_name, lig.dg0));
					}
				}
			}
			br.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Could not find IC50 file ","Warning",JOptionPane.WARNING_MESSAGE);
			return;
		} 
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
	}
	
	/**
	 * Each line holds a ligand name and a solvation energy, which is stored in dgs of every ligand
	 * with exactly that name.
	 */
	public static void readIndSolvationEnergies (String path) {
		QuasarX.logText.append( " File with individual solvation energies: " + path + "\n" );
		double esolv;
		try {
			FileReader fr = new FileReader (path);
			BufferedReader br = new BufferedReader (fr);
			String line;
			while ((line = br.readLine()) != null ) {
				line = line.trim();
				String[] s = line.split("\\s+");
				String res = s[0];
				esolv = Double.parseDouble(s[1]);
				// find ligand named res
				for (int i = 0; i < ligand.size(); i++) {
					Ligand lig = ligand.get(i);
					// The match is on the full name, and a later line for the same ligand
					// overwrites an earlier one.
					if (res.equals(lig.lig_name)) {
						lig.dgs = esolv;
						QuasarX.logText.append (String.format(" E(solv) for %-4s: %8.3f\n", lig.lig_name, lig.dgs));
					}
				}
			}
			br.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error in E(solvation) file ","Warning",JOptionPane.WARNING_MESSAGE);
			return;
		} 
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
	}
	/**
	 * Like readIndSolvationEnergies, but matching on the first three characters of both the file
	 * token and the ligand name, so one line can set dgs for a whole group of ligands.
	 */
	public static void readGenericSolvationEnergies (String path) {
		QuasarX.logText.append( " File with generic solvation energies: " + path + "\n" );
		double esolv;
		try {
			FileReader fr = new FileReader (path);
			BufferedReader br = new BufferedReader (fr);
			String line;

			while ((line = br.readLine()) != null ) {
				line = line.trim();
				String[] s = line.split("\\s+");
				// The token "A01x" is cut to "A01" and then matches every ligand whose name starts
				// with "A01"; tokens shorter than three characters make substring throw.
				String res = s[0].substring(0,3);
				esolv = Double.parseDouble(s[1]);
				// find generic residue name that starts with res
				for (int i = 0; i < ligand.size(); i++) {
					Ligand lig = ligand.get(i);
					String generic = lig.lig_name.substring(0,3);
					if (res.equals(generic)) {
						lig.dgs = esolv;
						QuasarX.logText.append (String.format(" E(solv) for %-4s: %8.3f\n", lig.lig_name, lig.dgs));
					}
				}
			}
			br.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error in E(solvation) file ","Warning",JOptionPane.WARNING_MESSAGE);
			return;
		} 
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
	}
	
	/**
	 * Each line holds a name and a TdS value, which is stored in tds and replaces any value from
	 * calculateEntropy.
	 */
	public static void readEntropyValues (String path) {
		QuasarX.logText.append( " File with entropy values: " + path + "\n" );
		try {
			FileReader fr = new FileReader (path);
			BufferedReader br = new BufferedReader (fr);
			String line;
			while ((line = br.readLine()) != null ) {
				line = line.trim();
				String[] s = line.split("\\s+");
				String res = s[0];
				double tds = Double.parseDouble(s[1]);
				// find generic residue name that starts with res
				for (int i = 0; i < ligand.size(); i++) {
					Ligand lig = ligand.get(i);
					// The full token is compared with the first three characters of the ligand
					// name, so only three-character tokens can match.
					String gen = lig.lig_name.substring(0,3);
						if (gen.equals(res)) {
							lig.tds = tds;
							QuasarX.logText.append (String.format(" Entropy for %-4s: %8.3f kcal/mol\n", lig.lig_name, lig.tds));
						}
				}
			}
			br.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error in entropy values file ","Warning",JOptionPane.WARNING_MESSAGE);
			return;
		} 
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
	}
	
	/**
	 * Each line holds a ligand name and an internal strain energy, which is stored in lige of
	 * every ligand with exactly that name.
	 */
	public static void readInternalStrainValues (String path) {
		QuasarX.logText.append( " File with internal strain energies: " + path + "\n" );
		double eint;
		try {
			FileReader fr = new FileReader (path);
			BufferedReader br = new BufferedReader (fr);
			String line;
			while ((line = br.readLine()) != null ) {
				line = line.trim();
				String[] s = line.split("\\s+");
				String res = s[0];
				eint = Double.parseDouble(s[1]);
				// find ligand named res
				for (int i = 0; i < ligand.size(); i++) {
					Ligand lig = ligand.get(i);
					if (res.equals(lig.lig_name)) {
						lig.lige = eint;
						QuasarX.logText.append (String.format(" E(internal) for %-4s: %8.3f kcal/mol\n", lig.lig_name, lig.lige));
					}
				}
			}
			br.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error in E(internal) file ","Warning",JOptionPane.WARNING_MESSAGE);
			return;
		} 
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
	}
	
	/**
	 * Counts rotatable bonds per ligand and sets tds to -0.7 kcal/mol per bond, so three bonds
	 * give -2.1. A bond counts if it has type Acyclic, so bonds to terminal atoms are excluded
	 * because they are AcyclicOne; neither end may be an sp3 carbon with four neighbours of which
	 * at least three are H, the pair may not be sp2 C–C or sp2 C–N, and both ends must be sp2 or
	 * sp3. assignBondTypes and assignHybrid must have run first.
	 */
	public static void calculateEntropy() {
		int nrot, nH, doit;
		
		for (int m = 0; m < ligand.size(); m++) {
			Ligand lig = ligand.get(m); 
			nrot = 0;

			for (int k = 0; k < atom.size(); k++) {
				SetupAtom at = atom.get(k);
				
				// iterate over all atoms of lig
				if (at.rnum == m+1) {
					doit = 1;
					
					// check for sp3 CH3 group but don't count CH3-CH3 bond; 
					// find atoms of type C sp3 with four bonds to C-C-C-H
					if (at.element == eC && at.nb == 4 && at.hyb == sp3) {
						// H neighbours of a four-bonded sp3 carbon are counted; with three or
						// more, none of this atom's bonds are counted from its side.
						nH = 0;
						for (int i = 0; i < at.nb; i++) {
							if (at.bond[i].element == eH) { 
								nH++;
							}
						}
						if (nH >= 3) {
							doit = 0;	// 3 or more hydrogens - CH3 group found or CH4 - no rotable bond
						}
					}
					if (doit == 1) {
						for (int i = 0; i < at.nb; i++) {
							// Bonds join only atoms of the same ligand, whose atom numbers are
							// distinct, so counting from the lower-numbered end counts each bond
							// exactly once.
							if (at.bond[i].atnum > at.atnum) {
								// Only Acyclic bonds qualify; Cyclic bonds and bonds to terminal
								// atoms are never counted.
								if ( at.bondType[i] == Acyclic) { 
									SetupAtom aat = at.bond[i];
									doit = 1;
									
									// check for sp3 CH3 group but don't count CH3-CH3 bond; find atoms of type C sp3 with four bonds to C-C-C-H
									if (aat.element == eC && aat.nb == 4 && aat.hyb == sp3) {
										nH = 0;
										for (int j = 0; j < aat.nb; j++) {
											if (aat.bond[j].element == eH) {
												nH++;
											}
										}
										if (nH >= 3) {
											// 3 or more hydrogens - CH3 group found or CH4 - no rotable bond
											doit = 0;
										}
									}

									if (doit == 1) {
										// no count for bonds between sp2 C/N atoms
										if (at.element == eC && at.hyb == sp2 && aat.element == eC && aat.hyb == sp2) { doit = 0; }	// X = C-C = X
										// Together with the C–C test before it, this excludes sp2
										// C–N bonds in both directions, because either atom may be
										// the lower-numbered one.
										if (at.element == eC && at.hyb == sp2 && aat.element == eN && aat.hyb == sp2) { doit = 0; }	// X = C-N = X
										if (at.element == eN && at.hyb == sp2 && aat.element == eC && aat.hyb == sp2) { doit = 0; }	// X = N-C = X
										// both atoms must be sp2 or sp3
										if (at.hyb != sp2 && at.hyb != sp3) {
											// An sp end, or an atom without a hybridisation such
											// as a halogen, excludes the bond.
											doit = 0;
										}
										if (aat.hyb != sp2 && aat.hyb != sp3) {
											doit = 0;
										}
										if (doit == 1) {
											nrot++;
										}
									}
								}
							}
						}
					}
				}
			}
			// nrot is kept so that the summary below and other code can report the count itself.
			lig.tds = -0.7 * nrot;	// in kcal/mol
			lig.nrot = nrot;
		}
		
		// print results
		for (int i = 0; i < ligand.size(); i++) {
			Ligand lig = ligand.get(i);
			QuasarX.logText.append( String.format(" Ligand %-4s: %4d rotable bonds (excl CH3) -> TdS = %8.3f\n", 
					lig.lig_name, lig.nrot, lig.tds));
		}
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
	}

	/**
	 * Derives element, covalent radius, van der Waals radius and display colour from the atom
	 * name, using its first one or two letters.
	 */
	private static void assignElements() {
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			// Names that match no branch keep these defaults, which equal the carbon radii with a
			// light grey colour and element code eDefault.
			at.element = eDefault;
			at.covRad = 0.68;
			at.vdWRad = 1.85;
			at.color = QuasarX.kColLightgray;

			String s = at.atnam;
			// Chlorine and bromine are tested first so that names such as "CL1" or "Br" are not
			// taken as carbon or boron; "B" itself matches no branch and keeps the defaults.
			if (s.length() > 1 && ( 
					(s.charAt(0) == 'C' && s.charAt(1) == 'l') ||
					(s.charAt(0) == 'C' && s.charAt(1) == 'L') ) ) {
				at.element = eCL;
				at.covRad = 0.99;
				at.vdWRad = 1.95f;
				at.color = QuasarX.kColBluegreen;
			} else if (s.length() > 1 && ( 
					(s.charAt(0) == 'B' && s.charAt(1) == 'r') ||
					(s.charAt(0) == 'B' && s.charAt(1) == 'R') ) ) {
				at.element = eBR;
				at.covRad = 1.21;
				at.vdWRad = 2.15;
				at.color = QuasarX.kColBrown;
			} else if (s.charAt(0) == 'H') {
				// From here only the first character decides, so "Si" from a MacroModel file takes
				// the sulfur branch; an empty name makes charAt throw.
				at.element = eH;
				at.covRad = 0.23;
				at.vdWRad = 1.35;
				at.color = QuasarX.kColLightgray;
			} else if (s.charAt(0) == 'C') {
				at.element = eC;
				at.covRad = 0.68;
				at.vdWRad = 1.85;
				at.color = QuasarX.kColMediumgray;
			} else if (s.charAt(0) == 'N') {
				at.element = eN;
				at.covRad = 0.68;
				at.vdWRad = 1.75;
				at.color = QuasarX.kColBlue;
			} else if (s.charAt(0) == 'O') {
				at.element = eO;
				at.covRad = 0.68;
				at.vdWRad = 1.6;
				at.color = QuasarX.kColRed;
			} else if (s.charAt(0) == 'F') {
				at.element = eF;
				at.covRad = 0.64;
				at.vdWRad = 1.55;
				at.color = QuasarX.kColYellow;
			} else if (s.charAt(0) == 'P') {
				at.element = eP;
				at.covRad = 1.05;
				at.vdWRad = 2.1;
				at.color = QuasarX.kColOrange;
			} else if (s.charAt(0) == 'S') {
				at.element = eS;
				at.covRad = 1.02;
				at.vdWRad = 2.0;
				at.color = QuasarX.kColYellow;
			} else if (s.charAt(0) == 'I') {
				at.element = eI;
				at.covRad = 1.4;
				at.vdWRad = 2.35;
				at.color = QuasarX.kColViolet;
			}
		}
	}

	/**
	 * Detects bonds from distances: two atoms of the same ligand are bonded when their squared
	 * distance is at most the square of their covalent radii plus TOLERANCE, which avoids square
	 * roots. Each atom holds at most four bonds; further bonds are reported and dropped, so which
	 * bond is dropped depends on list order. nb is recounted at the end, and bond types are left
	 * for assignBondTypes.
	 */
	private static void calculateBonds() {
		double dcov;
		
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			// Old bonds are cleared first, so repeated calls rebuild the bonds from the current
			// coordinates.
			for (int j = 0; j < 4; j++) {
				at.bond[j] = null;
			}
		}

		for (int i = 0; i < atom.size(); i++) {
			int nbi = 0;
			SetupAtom ati = atom.get(i);
			// find first empty array element; nbi is 4 when all four are taken
			while (nbi < 4 && (ati.bond[nbi] != null)) {
				nbi++;
			}
			// nbi was set once for atom i, counting the bonds that earlier atoms already gave it,
			// and below it goes up with each new bond.
			double x1 = ati.xc[0];
			double y1 = ati.xc[1];
			double z1 = ati.xc[2];

			// Each pair is tested once, as j starts after i, and a bond is stored on both atoms.
			for (int j = i+1; j < atom.size(); j++) {
				int nbj = 0;
				SetupAtom atj = atom.get(j);
				// find first empty array element; nbj is 4 when all four are taken
				while (nbj < 4 && (atj.bond[nbj] != null)) {
					nbj++;
				}
				// Atoms of different ligands never bond, even when overlaid in space.
				if (ati.rnum == atj.rnum) {
					double x2 = atj.xc[0];
					double y2 = atj.xc[1];
					double z2 = atj.xc[2];
					// For C–H the cutoff is 0.68 + 0.23 + 0.4 = 1.31, squared 1.7161; a distance
					// of 1.09 gives 1.1881, which is within it.
					dcov = ati.covRad + atj.covRad + TOLERANCE;
					dcov *= dcov;
					double deff = (x1-x2)*(x1-x2) + (y1-y2)*(y1-y2) + (z1-z2)*(z1-z2);
					if (deff <= dcov) {
						// bond found
						if (nbi > 3) {
							// Atom i already has four bonds, so this pair stays unbonded, and the
							// check is made again for every further pair of atom i.
							QuasarX.logText.append (String.format(" More than 4 bonds to atom %d %s, skipped\n", 
									ati.atnum, ati.atnam));
						} else if (nbj > 3) {	
							QuasarX.logText.append (String.format(" More than 4 bonds to atom %d %s, skipped\n", 
									atj.atnum, atj.atnam));
						} else {
							// Both sides are filled together, so the bond arrays stay symmetric,
							// which later code relies on when it looks up the reverse slot.
							ati.bond[nbi] = atj;
							atj.bond[nbj] = ati;
							++nbi;
							++nbj;
						}	
					}
				}
			}
		}

		// The bonds of all atoms are summed and halved, since each bond is stored on both of its
		// atoms.
		int nbond = 0;
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			int n = 0;
			for (int j = 0; j < 4; j++) {
				if (at.bond[j] != null) {
					n++;
				}
			}
			at.nb = n;
			nbond += n;	// nbond is always even
		}
		nbond /= 2;
		QuasarX.logText.append ( " Number of bonds: " + nbond + "\n" );
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
	}

	/**
	 * Computes the mean coordinate of all atoms into QuasarX.xsum and subtracts it from every
	 * atom, so the model is centred on the origin.
	 */
	private static void centerModel() {
		for (int i = 0; i < 3; i++) {
			QuasarX.xsum[i] = 0.0;
		}
		for (int n = 0; n < atom.size(); n++) {
			SetupAtom at = atom.get(n);
			for (int j = 0; j < 3; j++) {
				QuasarX.xsum[j] += at.xc[j];
			}
		}
		for (int i = 0; i < 3; i++) {
			// With no atoms this divides 0.0 by 0 and gives NaN, and the loop below then changes
			// nothing.
			QuasarX.xsum[i] /= atom.size();
		}

		// center molecule around coordinate center
		for (int n = 0; n < atom.size(); n++) {
			// Coordinates are shifted in place, so QuasarX.xsum is the only record of the original
			// position.
			SetupAtom at = atom.get(n);
			for (int j = 0; j < 3; j++) {
				at.xc[j] = at.xc[j] - QuasarX.xsum[j];
			}
		}
	}
	/**
	 * Centres each ligand on its own mean, taking atoms with rnum n+1 for ligand n, and uses a
	 * local sum so that QuasarX.xsum is not changed.
	 */
	private static void centerSingleModels() {
		double[] xsum = new double[3];
		for (int n = 0; n < ligand.size(); n++) {
			for (int i = 0; i < 3; i++) {
				xsum[i] = 0.0;
			}
			int num = 0;
			for (int k = 0; k < atom.size(); k++) {
				SetupAtom at = atom.get(k);
				if (at.rnum == n+1) {
					num++;
					for (int j = 0; j < 3; j++) {
						xsum[j] += at.xc[j];
					}
				}
			}
			for (int i = 0; i < 3; i++) {
				// A ligand with no atoms gives NaN here, but then has no coordinates to shift.
				xsum[i] /= num;
			}
			// center model around coordinate center
			for (int k = 0; k < atom.size(); k++) {
				SetupAtom at = atom.get(k);
				if (at.rnum == n+1) {
					for (int j = 0; j < 3; j++) {
						at.xc[j] = at.xc[j] - xsum[j];
					}
				}
			}
		}
	}

	/**
	 * Classifies every bond in three stages: bonds to atoms with one neighbour become AcyclicOne;
	 * chain bonds are then peeled off repeatedly as Acyclic; each bond still unclassified is
	 * tested with a depth-first search from its atom, becoming Cyclic if a path returns to that
	 * atom and Acyclic if none does. In benzene with its H atoms, the C–H bonds are AcyclicOne, no
	 * ring carbon has a single open bond, and the search marks the six ring bonds Cyclic.
	 */
	public static void assignBondTypes () {

		// initialize bond types
		for (int i = 0; i < atom.size(); i++) {
			// bondType holds the result, while bt is scratch space for the ring search.
			SetupAtom at = atom.get(i);
			for (int j = 0; j < 4; j++) {
				at.bondType[j] = 0;
				at.bt[j] = 0;
			}
		}

		// check for onefold connected atoms
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			// bond[0] exists because calculateBonds keeps used slots in front; the reverse slot on
			// the neighbour gets the same type, so both directions agree.
			if (at.nb == 1) {
				at.bondType[0] = AcyclicOne;
				for (int k = 0; k < at.bond[0].nb; k++) {
					if (at.bond[0].bond[k] == at) {
						at.bond[0].bondType[k] = AcyclicOne;
					}
				}
			} 
		}

		// Repeats until a full pass makes no change, because typing one bond can leave its other
		// atom with a single open bond.
		int tf = 0;
		while (tf == 0) {
			tf = 1;
			for (int i = 0; i < atom.size(); i++) {
				SetupAtom at = atom.get(i);
				int nb = 0;
				for (int j = 0; j < at.nb; j++) {
					if (at.bondType[j] > 0) {
						nb++;
					}
				}
				// An atom with exactly one open bond cannot have that bond in a ring, because a
				// ring would need two open bonds at this atom; an atom with no bonds never
				// matches, since 0 is not -1.
				if (nb == at.nb -1) {
					// only one untyped bond left -> acyclic
					tf = 0;
					for (int j = 0; j < at.nb; j++) {
						if (at.bondType[j] == 0) {
							at.bondType[j] = Acyclic;
							for (int k = 0; k < at.bond[j].nb; k++) {
								if (at.bond[j].bond[k] == at) {
									at.bond[j].bondType[k] = Acyclic;
								}
							}
						}
					}
				}
			}
		}
		
		// scan the remaining untyped bonds for rings
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			for (int j = 0; j < at.nb; j++) {
				// Bonds typed Cyclic by an earlier search are skipped here, so each ring is found
				// from its first atom only.
				if (at.bondType[j] == 0) {
					// root is the atom the path must return to for this bond to be cyclic.
					root = at;
					// Starting at -1 makes copyUnmarkBonds clear every mark left from an earlier
					// search.
					markIt = -1;

					// reset marked bonds to their bond types
					copyUnmarkBonds();

					// mark bond
					at.bt[j] = markIt;

					// Reset before each search, because markAllScannedBondsCyclic sets it only on
					// success.
					allcyclic = false;

					//scan tree of the current atom
					scanNext (at, at.bond[j]);

					// A bond with no closed path, such as the single bond joining the two rings in
					// biphenyl, becomes Acyclic; a bond on a closed path was already set Cyclic
					// with the rest of its path.
					if (!allcyclic) {
						// mark bond to be acyclic again
						at.bondType[j] = Acyclic;
						for (int k = 0; k < at.bond[j].nb; k++) {
							if (at.bond[j].bond[k] == at) {
								at.bond[j].bondType[k] = Acyclic;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Restores bt from bondType for every slot marked at the current level or deeper, which
	 * removes a failed branch while the marks of the path above it stay.
	 */
	private static void copyUnmarkBonds () {
		// reset all bonds marked with markIt or lower to their bond type
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			for (int j = 0; j < at.nb; j++) {
				// Path marks are negative and go down with depth, so "at most markIt" picks
				// exactly the marks at this level and below.
				if (at.bt[j] <= markIt) {
					at.bt[j] = at.bondType[j];
				}
			}
		}
	}

	/**
	 * One step of the depth-first ring search, moving from at to nat. It marks the slot on nat
	 * that leads back, then tries every bond of nat that is not on the path, not already acyclic
	 * and leads to an atom with root's residue name.
	 */
	private static void scanNext (SetupAtom at, SetupAtom nat) {

		// mark path by 'markIt'
		for (int k = 0; k < nat.nb; k++) {
			// Marking the way back keeps the search from stepping straight back, so a path can
			// return to root only through another bond and the smallest ring found has three
			// atoms.
			if (nat.bond[k] == at) {
				nat.bt[k] = markIt;
			}
		}

		// decrement marking number
		markIt--;
		// markIt is now one level deeper; it is raised again before returning, so each caller sees
		// its own value.
		for (int k = 0; k < nat.nb; k++) {
			if (!allcyclic) {
				// follow only bonds that are not marked and not of type acyclic or unprocessed of type 1 and 
				// residue name equals that of root
				if (nat.bt[k] > -1 && nat.bondType[k] != AcyclicOne && 
						nat.bondType[k] != Acyclic && nat.bond[k].rnam.equals(root.rnam)) {
					// The test bt > -1 also admits bonds already typed Cyclic (bt 3), so a new
					// ring can close through an earlier ring, which is how fused systems get all
					// their bonds typed.
					if (nat.bond[k] == root) {
						// ring condition is true, mark scanned bondtypes as cyclic
						nat.bt[k] = markIt;
						for (int j = 0; j < nat.bond[k].nb; j++) {
							if (nat.bond[k].bond[j] == nat) {
								nat.bond[k].bt[j] = markIt;
							}
						}
						// The bond to root is marked in both directions before the whole path is
						// converted, so the closing bond is included.
						markAllScannedBondsCyclic ();
					} else {
						// scan next level
						nat.bt[k] = markIt;
						// Marks this bond at the current depth and descends from nat.
						scanNext (nat, nat.bond[k]);
						// unmark all bonds of scanned path
						if (!allcyclic) {
							// Clears this bond's mark and everything below it, so the next
							// candidate starts from the same path; after a success the marks stay
							// until the caller's next copyUnmarkBonds.
							copyUnmarkBonds ();
						}
					}
				}
			}
		}
		// increment marking number
		markIt++;
	}

	/**
	 * Every bond slot with a negative bt lies on the closed path, and each bond is marked from
	 * both ends, so both directions become Cyclic.
	 */
	private static void markAllScannedBondsCyclic () {
		// mark all scanned bondtypes as cyclic
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			for (int j = 0; j < at.nb; j++) {
				if (at.bt[j] <= -1) {
					at.bondType[j] = Cyclic;
				}
			}
		}
		// The flag makes every active scanNext loop skip its remaining bonds.
		allcyclic = true;
	}	

	/**
	 * Sets hyb by element from neighbour counts, and for S, P, N and O also from the neighbours'
	 * hyb. Carbon goes first because the other elements look at neighbours that are mostly carbon,
	 * and O goes last so that it sees the N results. Elements without a rule, and counts without a
	 * case, keep NoHyb.
	 */
	public static void assignHybrid() {
		boolean setToSp2;
		boolean setToSp;

		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			at.hyb = NoHyb;
		}

		// assign sp3, sp2, sp to C
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			if (at.element == eC) {
				// One or two neighbours give sp, three give sp2, four give sp3; a carbon without
				// bonds keeps NoHyb.
				switch (at.nb) {
				case 1:
				case 2:		
					at.hyb = sp;	// assign sp even to CO
					break;
				case 3: 		
					at.hyb = sp2;
					break;
				case 4: 
					at.hyb = sp3;
					break;
				}
			}
		}

		// assign sp/sp2/sp3 hybridazation to S
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			if (at.element == eS) {
				setToSp2 = setToSp = false;

				// The flags only record whether some neighbour is sp2 or sp; with one neighbour an
				// sp neighbour wins, so terminal S on an sp carbon becomes sp.
				for (int j = 0; j < at.nb; j++) {
					if (at.bond[j].hyb == sp2) {
						setToSp2 = true;
					} else if (at.bond[j].hyb == sp) {
						setToSp = true;
					}
				}

				// Three-bonded S ends as sp2 only when some neighbour is sp2, because the first
				// assignment is always overwritten.
				switch (at.nb) {
				case 1: 
					// SH or S-
					if (setToSp) {
						at.hyb = sp;
					} else if (setToSp2) {
						at.hyb = sp2;
					} else {
						// set to sp3 both to SH and S-
						at.hyb = sp3;
					}
					break;
				case 2: 
					// R-S-R or SX
					if (setToSp2) {
						at.hyb = sp2;
					} else { 
						at.hyb = sp3;
					}
					break;
				case 3: 
					// R-S(=X)-R
					at.hyb = sp2;
					if (setToSp2) {
						at.hyb = sp2;
					} else {
						at.hyb = sp3;
					}
					break;
				case 4: 
					at.hyb = sp3;
					break;
				}
			}
		}

		// assign sp/sp2/sp3 hybridazation to P
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			if (at.element == eP) {
				setToSp2 = setToSp = false;

				for (int j = 0; j < at.nb; j++) {
					if (at.bond[j].hyb == sp2) {
						setToSp2 = true;
					} else if (at.bond[j].hyb == sp) {
						setToSp = true;
					}
				}

				// Phosphorus follows the same rules as sulfur for one to four neighbours.
				switch (at.nb) {
				case 1: 
					// HP or P-
					if (setToSp) {
						at.hyb = sp;
					} else if (setToSp2) {
						at.hyb = sp2;
					} else {
						// set to sp3 both to -P and P-
						at.hyb = sp3;
					}
					break;
				case 2: 
					// R-P-R or PX
					if (setToSp2) {
						at.hyb = sp2;
					} else {
						at.hyb = sp3;
					}
					break;
				case 3: 
					// R-P(=X)-R
					at.hyb = sp2;
					if (setToSp2) {
						at.hyb = sp2;
					} else {
						at.hyb = sp3;
					}
					break;
				case 4: 
					at.hyb = sp3;
					break;
				}
			}
		}

		// assign sp/sp2/sp3 hybridization to N
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			if (at.element == eN) {
				setToSp2 = setToSp = false;

				for (int j = 0; j < at.nb; j++) {
					if (at.bond[j].hyb == sp2) {
						setToSp2 = true;
					} else if (at.bond[j].hyb == sp) {
						setToSp = true;
					}
				}

				// One neighbour always gives sp; with two, an sp2 neighbour is checked before an
				// sp one.
				switch (at.nb) {
				case 1: 
					at.hyb = sp; 
					break;	// R-N#N
				case 2: 
					// R-NH-R or -N=
					if (setToSp2) {
						at.hyb = sp2;
					} else if (setToSp) {
						at.hyb = sp;
					} else {
						// set to sp3
						at.hyb = sp3;
					}
					break;
				case 3: 
					// could be N-oxide -> sp2
					int no = 0;
					for (int j = 0; j < at.nb; j++) {
						if (at.bond[j].element == eO) {
							no++;
						}
					}
					// Exactly two oxygen neighbours make a three-bonded N sp2, whatever the
					// oxygens' own hyb, which is still NoHyb at this point.
					if (no == 2) {
						setToSp2 = true;
					}
					// R-N
					if (setToSp2) {
						at.hyb = sp2;
					} else {
						at.hyb = sp3;
					}
					break;
				case 4: at.hyb = sp3; break;	// N(X)4
				}
			}
		}
		// assign sp2/sp3 hybridazation to O
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			if (at.element == eO) {
				setToSp2 = setToSp = false;

				for (int j = 0; j < at.nb; j++) {
					if (at.bond[j].hyb == sp2) {
						setToSp2 = true;
					} else if (at.bond[j].hyb == sp) {
						setToSp = true;
					}
				}
				// O with one neighbour prefers sp over sp2 and falls back to sp3; with two it is
				// sp2 only next to an sp2 atom, and other counts keep NoHyb.
				switch (at.nb) {
				case 1: 
					// O-
					if (setToSp) {
						at.hyb = sp; 
					} else if (setToSp2) {
						at.hyb = sp2;
					} else {
						// set to sp3
						at.hyb = sp3;
					}
					break;
				case 2: 
					// R-O-R in ring or R-OX-R
					if (setToSp2) {
						at.hyb = sp2;
					} else { 
						at.hyb = sp3;
					}
					break;
				}
			}
		}
		return;
	}

	/**
	 * Sets the donAcc code of each atom from element, hyb and neighbour count, taking the first
	 * branch that matches; code 0 means no role. A second pass gives -1 to every H bonded to N, O
	 * or S. assignHybrid must run first.
	 */
	public static void assignDonorAcceptor() {
		boolean setToNitro;
		boolean setToEster;

		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			at.donAcc = 0;

			// Terminal sp2 oxygen: two such oxygens on one N both get 13, two on another atom both
			// get 2, and a single one gets 1.
			if (at.element == eO && at.hyb == sp2 && at.nb == 1) {
				// terminal sp2 oxygen, check if bonded to nitrogen
				setToNitro = false;
				// A single terminal sp2 oxygen on N keeps 0, because the fallback below applies
				// only when the neighbour is not nitrogen.
				if (at.bond[0].element == eN) {
					setToNitro = true;
				}
				for (int j = 0; j < at.bond[0].nb; j++) {
					SetupAtom next = at.bond[0].bond[j];
					// second terminal sp2 oxygen on the same atom
					if (next != at && next.element == eO && next.hyb == sp2 && next.nb == 1) {
						if (setToNitro) {
							// acceptor of nitro group if R-NO2 bond
							at.donAcc = 13;
						} else { 
							at.donAcc = 2;
						}
					}
				}
				if (at.donAcc == 0 && !setToNitro) {
					// normal oxygen acceptor atom, not a donor
					at.donAcc = 1;
				}
			} else if (at.element == eO && at.hyb == sp3 && at.nb == 2) {
				// check if ester group is present
				setToEster = false;	

				// The ether code is withheld when a neighbour also carries a terminal sp2 oxygen,
				// as in an ester; an H neighbour takes priority over that check.
				for (int j = 0; j < at.nb; j++) {
					SetupAtom next = at.bond[j];
					for (int k = 0; k < next.nb; k++) {
						SetupAtom aat = next.bond[k];
						if (aat.element == eO && aat.nb == 1 && aat.hyb == sp2) {
							// remove in case of ester
							setToEster = true;	
						}
					}
				}

				// Both H tests rely on nb being 2 here, so bond[1] exists.
				if (at.bond[0].element == eH && at.bond[1].element == eH) {
					// water ... [OH2] -> donor and acceptor
					at.donAcc = 6;
				} else if (at.bond[0].element == eH || at.bond[1].element == eH) {
					// hydroxyl donor and acceptor
					at.donAcc = 3;
				}	else {
					if (!setToEster) {
						// ether acceptor
						at.donAcc = 7;
					}
				}
			} else if (at.element == eO && at.hyb == sp2 && at.nb == 2 ) {
				// oxygen with two bonds next to sp2 atoms
				setToEster = false;
				for (int j = 0; j < at.nb; j++) {
					SetupAtom next = at.bond[j];
					for (int k = 0; k < next.nb; k++) {
						SetupAtom aat = next.bond[k];
						if (aat.element == eO && aat.nb == 1 && aat.hyb == sp2) {
							// remove in case of ester
							setToEster = true;
						}
					}
				}
				// An sp2-side oxygen with two bonds follows the same rule as the sp3 case, but two
				// H neighbours also give 3, because this branch has no separate water case.
				if (at.bond[0].element == eH || at.bond[1].element == eH) {
					// -OH donor and acceptor
					at.donAcc = 3;
				} else {
					if (!setToEster) {
						// -O- acceptor
						at.donAcc = 7;
					}
				}
			} else if (at.element == eN && at.hyb == sp3 && at.nb == 2) {
				// NH R-NH2 amine donor and acceptor
				at.donAcc = 3;
			} else if (at.element == eN && at.hyb == sp2 && at.nb == 2) {
				// N= imine acceptor
				at.donAcc = 4;
			} else if (at.element == eO && at.hyb == sp3 && at.nb == 1 ) {
				// A terminal sp3 oxygen gets 5 on P or S and 9 on any other neighbour.
				if (at.bond[0].element == eP || at.bond[0].element == eS) {
					// x-*-O-H or x-*-O-* with *=P, S
					at.donAcc = 5;
				} else {
					// x-*-O-H, *=C
					at.donAcc = 9;
				}
			} else if (at.element == eS && at.nb == 2) {
				// S thioester and thioether acceptor
				at.donAcc = 8;
			} else if (at.element == eS && at.hyb == sp3 && at.nb ==1) {
				// Thiol donor and acceptor
				at.donAcc = 9;
			} else if (at.element == eN && at.hyb == sp3 && at.nb ==3) {
				// tertiary amine
				at.donAcc = 12;
			} else if (at.element == eS && at.hyb == sp2 && at.nb == 1) {
				// terminal sp2 sulfur
				at.donAcc = 14;
			}
		}

		// H atoms are never matched in the first pass, so an H that is not on N, O or S keeps 0.
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			if (at.element == eH) {
				// hydrogen bonded to N, O or S is a donor
				for (int j = 0; j < at.nb; j++) {
					if (at.bond[j].element == eN || at.bond[j].element == eO || at.bond[j].element == eS) {
						at.donAcc = -1;
					}
				}
			}
		}
	}

	/**
	 * Builds the ring list from atoms that are sp or sp2 and have at least two Cyclic bonds. From
	 * each such atom a flood fill marks every atom reachable over Cyclic bonds; if more than two
	 * of the marked atoms are sp or sp2 and none has more than two Cyclic bonds, all marked atoms
	 * form one ring, otherwise assignFusedRings splits the system. Benzene gives one six-atom
	 * ring, while a ring with only two sp2 atoms, such as cyclohexene, gives none.
	 */
	public static void assignRings() {
		if (ring.size() > 0) {
			// ring list is not empty, remove all rings
			ring.clear();
		}

		// mark flags atoms of the current flood fill, var records atoms already stored or tried,
		// and bt records visited bond slots.
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			at.mark = 0;
			at.var = false;
			for (int j = 0; j < 4; j++) {
				at.bt[j] = 0;
			}
		}

		for (int n = 0; n < atom.size(); n++) {
			SetupAtom at = atom.get(n);
			// sp3 atoms never start a search, but the flood fill may still include them, and they
			// are then stored in the ring.
			if (!at.var && (at.hyb == sp || at.hyb == sp2)) {

				at.var = true;

				// count cyclic bonds of the sp or sp2 atom
				int num = 0;
				for (int i = 0; i < at.nb; i++) {
					if (at.bondType[i] == Cyclic) {
						num++;
					}
				}
				if (num >= 2) {
					// atom is sp/sp2 and part of ring
					at.mark = 1;

					// Every slot of the start atom counts as visited, and only Cyclic bonds are
					// followed.
					for (int i = 0; i < at.nb; i++) {
						at.bt[i] = 1;
						if (at.bondType[i] == Cyclic) {
							// recursively mark atoms connected by cyclic bonds
							markNextCyclic (at, at.bond[i]);
						}
					}

					// count marked sp/sp2 atoms
					boolean doit = true;
					num = 0;
					boolean fused = false;
					// if one of the atoms has more than 2 bonds to ring atoms, it's a bridge connection
					for (int m = 0; m < atom.size(); m++) {
						SetupAtom aat = atom.get(m);
						// Only sp and sp2 atoms are counted, and a fusion or bridge atom among
						// them, with three or more Cyclic bonds, sends the system to
						// assignFusedRings.
						if (aat.mark == 1 && aat.hyb != sp3 && aat.hyb != NoHyb) {
							int mm = 0;
							for (int i = 0; i < aat.nb; i++) {
								if (aat.bondType[i] == Cyclic) {
									mm++;
								}
							}
							// In naphthalene the two shared carbons each have three Cyclic bonds,
							// so the system counts as fused.
							if (mm > 2) {
								// bridge or fused ring
								fused = true;	
							}
							num++;
						}
					}

					// Stored atoms get var set, so later atoms of the same ring do not start
					// another search.
					if (doit && num > 2 && !fused) {
						// ring found and directly stored in array ring
						int r = 0;
						Ring p = new Ring();
						ring.add(p);
						for (int k = 0; k < atom.size(); k++) {
							SetupAtom aat = atom.get(k);
							if (aat.mark == 1) {
								aat.var = true;
								p.ringAtom[r] = aat;
								r++;
							}
						}
					} else if (num > 2 && fused) {
						// split fused and bridged rings
						assignFusedRings();
					}

					// unmark all atoms
					for (int k = 0; k < atom.size(); k++) {
						// Marks and bt are cleared after each start atom, so the next flood fill
						// begins clean.
						SetupAtom aat = atom.get(k);
						aat.mark = 0;
						for (int i = 0; i < 4; i++) {
							aat.bt[i] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Depth-first flood fill over Cyclic bonds that sets mark 1 on each atom reached and uses bt 1
	 * as the visited flag of each bond slot.
	 */
	private static void markNextCyclic (SetupAtom at, SetupAtom nat) {

		// recursively mark all atoms reachable through cyclic bonds

		for (int k = 0; k < nat.nb; k++) {
			if (nat.bond[k] == at) {
				nat.bt[k] = 1;
			}
		}

		nat.mark = 1;
		// A slot is followed once at most, because it is flagged before the recursion, so an atom
		// reached again by another path returns without work.
		for (int k = 0; k < nat.nb; k++) {
			if (nat.bt[k] != 1) {
				nat.bt[k] = 1;
				if (nat.bondType[k] == Cyclic) {
					markNextCyclic (nat, nat.bond[k]);
				}
			}
		}
	}

	/**
	 * Splits a fused or bridged system into single rings by walking from each marked atom that has
	 * exactly two Cyclic bonds. The walk in scanNextRing keeps to one ring by comparing
	 * mean-direction points: at a fusion atom it takes the branch whose bisector end point is
	 * nearest to the one carried from the previous atom. Accepted rings are stored from atoms with
	 * mark 2, which are then reset to 0 so that they start no further walk.
	 */
	private static void assignFusedRings() {

		// direction vectors
		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] vn = new double[3];

		// unmark all bonds
		for (int i = 0; i < atom.size(); i++) {
			// bt must be clear, because scanNextRing treats any negative value as part of the
			// current path.
			SetupAtom at = atom.get(i);
			for (int j = 0; j < 4; j++) {
				at.bt[j] = 0;
			}
		}

		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			if (at.mark == 1) {
				// count cyclic bonds
				int m = 0;
				for (int j = 0; j < at.nb; j++) {
					if (at.bondType[j] == Cyclic) {
						m++;
					}
				}
				// Only atoms in one ring start a walk, so the ring around them is well defined.
				if (m == 2) {
					m = 0;
					// unit vectors along the two cyclic bonds
					for (int j = 0; j < at.nb; j++) {
						if (at.bondType[j] == Cyclic) {
							m++;
							if (m == 1) {
								makeVector( at.bond[j].xc, at.xc, v1);
							} else {
								makeVector( at.bond[j].xc, at.xc, v2);
							}
						}
					}

					// vn, normalised mean direction of v1 and v2
					for (int j = 0; j < 3; j++) {
						// v1 and v2 are unit vectors to the two ring neighbours, so their mean
						// normalised points into the angle they enclose, towards the ring's inside
						// for a convex ring.
						vn[j] = 0.5 * v1[j] + 0.5 * v2[j];
					}
					normalizeVector (vn);
					// end coordinates
					for (int j = 0; j < 3; j++) {
						// vn becomes an end point, the atom position plus the unit direction,
						// which scanNextRing compares by squared distance.
						vn[j] += at.xc[j];
					}

					for (int j = 0; j < at.nb; j++) {

						// After a ring is stored the start atom's mark is 0, so its second Cyclic
						// bond does not trace the same ring again.
						if (at.bondType[j] == Cyclic && at.mark == 1) {

							// initialize scanning through cyclic system
							root = at;
							markIt = -1;

							// mark bond
							at.bt[j] = markIt;
							foundRing = false;

							// scan next path
							scanNextRing (at, at.bond[j], markIt, vn);

							// foundRing stays false when the walk hit an sp3 or unhybridised atom
							// or could not close; in those cases no ring is stored.
							if (foundRing) {
								int r = 0;
								Ring p = new Ring();
								ring.add(p);
								for (int k = 0; k < atom.size(); k++) {
									SetupAtom aat = atom.get(k);
									// Only atoms of the accepted path carry mark 2, so the stored
									// ring holds exactly the atoms on that path.
									if (aat.mark == 2) {
										aat.mark = 0;
										p.ringAtom[r] = aat;
										r++;
									}
								}
							}

							// reset tags
							for (int k = 0; k < atom.size(); k++) {
								SetupAtom aat = atom.get(k);		
								for (int n = 0; n < aat.nb; n++) {
									aat.bt[n] = 0;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Walks one step of a fused-ring trace and then recurses along the single chosen bond, so the
	 * trace never branches: it ends at root, at a bond already on the path, or when foundRing is
	 * set. mark is a local copy; lowering it marks deeper levels with lower values.
	 */
	private static void scanNextRing (SetupAtom at, SetupAtom nat, int mark, double[] v) {

		// follow cyclic bonds from nat back towards root; where several cyclic bonds
		// are possible, choose the one whose mean direction lies closest to v

		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] vn = new double[3];
		double[] vn1 = new double[3];

		// The way back is marked so that it cannot be chosen as the next step.
		for (int k = 0; k < nat.nb; k++) {
			if (nat.bond[k] == at) {
				nat.bt[k] = mark;
			}
		}

		// count cyclic bonds of nat
		int k = 0;
		int j;
		for (j = 0; j < nat.nb; j++) {
			if (nat.bondType[j] == Cyclic) {
				k++;
			}
		}

		// At an atom in one ring the next step is fixed, and its bisector end point becomes the
		// reference passed to the next level.
		if (k == 2) {
			// two cyclic bonds are present, calculate mean vector vn
			k = 0;
			for (j = 0; j < nat.nb; j++) {
				if (nat.bondType[j] == Cyclic) {
					k++;
					if (k == 1) {
						makeVector( nat.bond[j].xc, nat.xc, v1);
					} else {
						makeVector( nat.bond[j].xc, nat.xc, v2);
					}
				}
			}
			// vn, normalised mean direction of v1 and v2
			for (j = 0; j < 3; j++) {
				vn[j] = 0.5 * v1[j] + 0.5 * v2[j];
			}
			normalizeVector (vn);
			// end coordinates
			for (j = 0; j < 3; j++) {
				vn[j] += nat.xc[j];
			}

			// next bond is the cyclic bond not leading back to at
			k = 0;	
			// Picks the Cyclic bond that does not return to at; when several exist, the last one
			// in slot order is taken.
			for (j = 0; j < nat.nb; j++) {
				if (nat.bondType[j] == Cyclic && nat.bond[j] != at) {
					k = j;
				}
			}

		} else {
			// more than two cyclic bonds: v1 points back along the current path
			for (j = 0; j < nat.nb; j++) {
				if (nat.bondType[j] == Cyclic && nat.bond[j] == at) {
					makeVector( nat.bond[j].xc, nat.xc, v1);
				}
			}
			k = -1;

			// At a fusion atom each outgoing Cyclic bond is scored by the squared distance between
			// its bisector end point with the way back and the reference point v, so the bond that
			// keeps turning into the same ring scores lowest.
			double d1 = 0;
			for (j = 0; j < nat.nb; j++) {
				if (nat.bondType[j] == Cyclic && nat.bond[j] != at) {
					// mean vector of v1, v2
					makeVector( nat.bond[j].xc, nat.xc, v2);
					for (int i = 0; i < 3; i++) {
						vn[i] = 0.5 * v1[i] + 0.5 * v2[i];
					}

					// make unit vector
					normalizeVector( vn );
					// mean vector end position, start is the current position (nat.xc[])
					for (int i = 0; i < 3; i++) {
						vn[i] += nat.xc[i];
					}

					// squared distance between vn and v
					double d = distSqNoCheck(vn, v);
					// Each later candidate is compared with the first candidate's distance d1;
					// with the usual two outgoing bonds at a fusion atom this picks the nearer of
					// the two, and vn ends as the end point of the chosen bond.
					if (k == -1) {
						k = j;
						d1 = d;
						vn1[0] = vn[0];
						vn1[1] = vn[1];
						vn1[2] = vn[2];
					} else {
						if (d < d1) {
							k = j;
						} else {
							// keep the first candidate's end position
							vn[0] = vn1[0];
							vn[1] = vn1[1];
							vn[2] = vn1[2];
						}
					}
				}
			}
		}

		// decrement marking number
		mark--;
		// Once a ring has been accepted or rejected further down, this level only returns.
		if (!foundRing) {
			// A negative bt means the chosen bond is already on the path, and the trace then ends
			// without a ring.
			if (nat.bt[k] > -1) {
				// follow only bonds that are not marked
				if (nat.bond[k] == root) { 
					// ring condition is true, mark scanned bondtypes as cyclic
					nat.bt[k] = mark;
					for (j = 0; j < nat.bond[k].nb; j++) {
						// mark the complementary bond too:
						if (nat.bond[k].bond[j] == nat) {
							nat.bond[k].bt[j] = mark;
						}
					}
					markScannedRingBonds ();
				} else {
					// scan next level
					nat.bt[k] = mark;
					// vn, the end point for the chosen bond, becomes the reference for the next
					// atom.
					scanNextRing (nat, nat.bond[k], mark, vn );
					// unmark all bonds of scanned path
					if (!foundRing) {
						// Clears the marks at this level and deeper, so the caller can reset and
						// try from another bond.
						unmarkRingBonds (mark);
					}
				}
			}
		}
		// increment marking number
		mark++;
	}

	/**
	 * Judges the closed path: the ring is accepted only if every atom with a marked bond is sp or
	 * sp2. Path atoms get mark 2 when accepted and mark 0 when rejected, and var in both cases, so
	 * a rejected path is not tried again from its atoms.
	 */
	private static void markScannedRingBonds () {

		// for foundRing == true, tag all rings otherwise untag rings
		foundRing = true;
		int m;

		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			for (int j = 0; j < at.nb; j++) {
				// One sp3 or unhybridised atom on the path rejects the whole ring.
				if (at.bt[j] <= -1 && (at.hyb == sp3 || at.hyb == NoHyb)) {
					// path contains an sp3 or unhybridized atom
					foundRing = false;
				}
			}
		}
		m = 0;
		if (foundRing) { 
			// 1st check passed
			m = 2;	
		}

		for (int i = 0; i < atom.size(); i++) {

			SetupAtom at = atom.get(i);
			for (int j = 0; j < at.nb; j++) {
				if (at.bt[j] <= -1) {
					// atoms used in ring are tagged
					at.mark = m;
					// var also keeps assignRings from starting a new flood fill at these atoms.
					at.var = true;
				}
			}
		}
	}

	/**
	 * Unlike copyUnmarkBonds, this resets marks to 0 rather than to bondType, because in the
	 * fused-ring walk bt holds only path marks.
	 */
	private static void unmarkRingBonds (int mark) {

		// untag rings
		for (int i = 0; i < atom.size(); i++) {
			SetupAtom at = atom.get(i);
			for (int j = 0; j < at.nb; j++) {
				// mark is already lowered for this level, so marks at this level and deeper are
				// cleared.
				if (at.bt[j] <= mark) {
					// bond is unmarked
					at.bt[j] = 0;
				}
			}
		}
	}

	/**
	 * Writes a force-field type name into atnam of one atom, choosing by element, neighbour count,
	 * hyb, ring membership and neighbour counts, and sets ffSet to 1 when a rule matches. A rule
	 * that matches returns at once; if none does, the atom gets a one-letter name by element, the
	 * choice is logged, and ffSet is left unchanged. It needs bonds, hyb and the ring list, and
	 * because atnam is overwritten, a later assignElements call would classify the type name.
	 */
	@SuppressWarnings("unused")
	public static void assignForceFieldTypes (SetupAtom at) {
		// Define ligand force field type in atom.atnam
		int found = 0;
		int nring = 0;
		int nring2 = 0;

		// H atoms

		if (at.element == eH) { 
			// An H bonded to carbon is always "HC", whatever the carbon's hyb.
			if (at.bond[0] != null && at.bond[0].element == eC) {
				at.atnam = "HC"; 
				at.ffSet = 1;
				return;
			} else if (at.bond[0] != null && at.bond[0].element == eN) {
				// Counts, around the N, its carbon neighbours, their other N neighbours and those
				// nitrogens' H atoms; two carbons, two further nitrogens and four H give "H3".
				int nC = 0;
				int nN = 0;
				int nH = 0;
				SetupAtom at1 = at.bond[0];

				for (int i = 0; i < at1.nb; i++) {
					if (at1.bond[i].element == eC) {
						SetupAtom at2 = at1.bond[i];
						nC++;
						for (int j = 0; j < at2.nb; j++) {
							if (at2.bond[j].element == eN && at2.bond[j] != at1) {
								SetupAtom at3 = at2.bond[j];
								nN++;
								for (int k = 0; k < at3.nb; k++) {
									if (at3.bond[k].element == eH) {
										nH++;
									}
								}
							}
						}
					}
				}
				if (nC == 2 && nN == 2 && nH == 4) { 
					at.atnam = "H3"; 
					at.ffSet = 1; 
					return; 
				}	
				int setTo = 0;
				for (int i = 0; i < at.bond[0].nb; i++) {
					if (at.bond[0].bond[i].element == eH) {
						setTo++;
					}
				}
				// setTo counts the H atoms on the N including this one, so 1 means this is its
				// only H.
				if ( setTo == 1 && at.bond[0].hyb == sp2) {
					at.atnam = "H"; 
					at.ffSet = 1; 
					return; 
				} else if (at.bond[0].nb == 4 && at.bond[0].hyb == sp3) {
					at.atnam = "H3";
					at.ffSet = 1;
					return;
				} else if ( at.bond[0].nb == 3 && at.bond[0].hyb == sp2) { 
					// check if H-N-C=N
					setTo = 0;
					// found becomes 1 when an sp2 carbon next to the N is in a ring, and setTo
					// becomes 1 when that carbon has another sp2 N; the second test runs inside
					// the ring loop, so it runs only when at least one ring exists.
					for (int i = 0; i < at.bond[0].nb; i++) {
						SetupAtom aat = at.bond[0].bond[i];
						if (aat != at && aat.element == eC && aat.hyb == sp2) { 
							found = 0;
							// check if bond to ring
							for (int j = 0; j < ring.size(); j++) {
								Ring p = ring.get(j); 
								for (int k = 0; k < 15; k++) {
									if (p.ringAtom[k] != null) {
										SetupAtom nat = p.ringAtom[k];
										if (nat == aat) { 
											found = 1; 
										}
									}
								}
								for (int l = 0; l < aat.nb; l++) {
									if (aat.bond[l] != at.bond[0] && aat.bond[l].element == eN &&
											aat.bond[l].hyb == sp2) { setTo=1; }}}}}
					// A ring carbon next to the N gives "H2"; otherwise an N=C pattern gives "H"
					// if the N itself is in a ring and "H3" if not.
					if (found == 1) { 
						at.atnam = "H2"; 
						at.ffSet = 1; 
						return; 
					} else if (setTo == 1) { 
						setTo = 0; 
						for (int i = 0; i < ring.size(); i++) { 
							Ring p = ring.get(i);
							for (int k = 0; k < 15; k++) {	
								if (p.ringAtom[k] != null) {
									SetupAtom aat = p.ringAtom[k];
									if (aat == at.bond[0]) { 
										setTo = 1; 
									}
								}
							}
						}
						if (setTo == 1) { 
							at.atnam = "H"; 
							at.ffSet = 1; 
							return; 
						} else { 
							at.atnam = "H3"; 
							at.ffSet = 1; 
							return; 
						}
					} else { 
						at.atnam = "H"; 
						at.ffSet = 1; 
						return; 
					}
				} else if ( at.bond[0].nb == 3 && at.bond[0].hyb == sp3) { 
					at.atnam = "H"; 
					at.ffSet = 1; 
					return; 
				}
			} else if (at.bond[0] != null && at.bond[0].element == eO) {
				// H2O or OH
				int setTo = 0;
				// An H on an sp3 oxygen that holds another H is "HW"; any other H on oxygen is
				// "HO".
				if (at.bond[0].hyb == sp3) {
					for (int i = 0; i < at.bond[0].nb; i++) {
						SetupAtom aat = at.bond[0].bond[i];
						if (aat != at && aat.element == eH) {
							setTo=1;
						}
					}
				}
				if (setTo == 1) { 
					at.atnam = "HW"; 
					at.ffSet = 1; 
					return; 
				} else { 
					at.atnam = "HO"; 
					at.ffSet = 1; 
					return; 
				}
			} else if (at.bond[0] != null && at.bond[0].element == eS) {
				at.atnam = "HS"; 
				at.ffSet = 1; 
				return;
			}
		}

		// Halogens

		if (at.element == eF) { 
			// Halogens with one bond get the covalent name and free ions get the name with "1-";
			// other bond counts fall through to the fallback.
			if (at.nb == 1) { 
				at.atnam = "F"; 
				at.ffSet = 1; 
				return; 
			}
			else if (at.nb == 0) { at.atnam = "F1-"; 
			at.ffSet = 1; 
			return; 
			}
		}
		if (at.element == eCL) { 
			if (at.nb == 1) { at.atnam = "CL"; 
			at.ffSet = 1; return; }
			else if (at.nb == 0) { at.atnam = "CL1-"; 
			at.ffSet = 1; return; }
		}

		if (at.element == eBR) { 
			if (at.nb == 1) { at.atnam = "BR"; 
			at.ffSet = 1; return; }
			else if (at.nb == 0) { at.atnam = "BR1-"; 
			at.ffSet = 1; return; }
		}

		if (at.element == eI) { 
			if (at.nb == 1) { 
				at.atnam = "I"; 
				at.ffSet = 1; 
				return; }
			else if (at.nb == 0) { 
				at.atnam = "I1-"; 
				at.ffSet = 1; 
				return; }
		}

		// assign NITROGEN

		if (at.element == eN) {
			// Nitrogen rules are tested in order: four-bonded sp3, three-bonded sp3, any sp, then
			// the sp2 cases.
			if (at.nb == 4 && at.hyb == sp3) {
				at.atnam = "N3";
				at.ffSet = 1;
				return;
			}
			if (at.nb == 3 && at.hyb == sp3) {
				at.atnam = "NT";
				at.ffSet = 1;
				return;
			}
			if (at.hyb == sp) {
				at.atnam = "N1";
				at.ffSet = 1;
				return;
			}
			// Scans every ring for this N; nring keeps the size of the last ring containing it,
			// although for three-bonded N only membership decides.
			if (at.nb == 3 && at.hyb == sp2) {
				int setTo = 0;
				// check if N is part of a ring, count number of atoms for ring type
				for (int i = 0; i < ring.size(); i++) {
					Ring p = ring.get(i); 
					found = 0;
					int w = 0;
					for (int k = 0; k < 15; k++) {	
						if (p.ringAtom[k] != null) {
							w++;
							SetupAtom aat = p.ringAtom[k];
							if (aat == at) { 
								found = 1; 
								setTo = 1; 
							}
						}
					}
					if (found == 1) { 
						nring = w; 
					}
				}

				// A ring N with an H neighbour becomes "NA", and one without becomes "N*".
				if (setTo == 1) {
					setTo = 0;
					for (int i = 0; i < at.nb; i++) {
						if (at.bond[i].element == eH) {
							setTo = 1;
						}
					}

					if (setTo == 1) { 
						// N is part of a ring, with an H
						at.atnam = "NA"; 
						at.ffSet = 1; 
						return; 
					} else { 
						// N is part of a ring, no H
						at.atnam = "N*"; 
						at.ffSet = 1; 
						return; 
					}
				} else {
					// N is not part of a ring	
					// nitro group
					int noxy = 0;
					// Exactly two oxygen neighbours make this "N" and also set both oxygens to
					// "ON" with ffSet 1.
					for (int i = 0; i < at.nb; i++) {
						if (at.bond[i].element == eO) {
							noxy++;
						}
					}
					if (noxy == 2) { 
						at.atnam = "N"; 
						at.ffSet = 1;
						for (int i = 0; i < at.nb; i++) {
							if (at.bond[i].element == eO) { 
								at.bond[i].atnam = "ON"; 
								at.bond[i].ffSet = 1; 
							}
						}
						return; 
					}

					// check if N-C=N
					setTo = 0;
					// As in the H rule above, found reflects the last sp2 carbon neighbour
					// checked, and the N=C test runs only inside the ring loop, so without rings
					// only found and setTo at 0 are possible and the result is "N".
					for (int i = 0; i < at.nb; i++) {
						if (at.bond[i].element == eC && at.bond[i].hyb == sp2) {
							found = 0;
							// check if bond to ring
							for (int j = 0; j < ring.size(); j++) {
								Ring p = ring.get(j);
								for (int k = 0; k < 15; k++) {
									if (p.ringAtom[k] != null) {
										SetupAtom aat = p.ringAtom[k];
										if (aat == at.bond[i]) { found = 1; }
									}
								}
								SetupAtom aat = at.bond[i];
								for (int h = 0; h < aat.nb; h++) {
									if (aat.bond[h] != at && aat.bond[h].element == eN &&
											aat.bond[h].hyb == sp2) { setTo=1; }
								}
							}
						}
					}
					if (setTo == 1 || found == 1) {
						at.atnam = "N2";
						at.ffSet = 1;
						return;
					} else {
						at.atnam = "N";
						at.ffSet = 1;
						return;
					}
				}
			} else if (at.nb == 2 && at.hyb == sp2) {
				// A two-bonded sp2 N outside every ring is "NE"; in a ring, size 5 gives "NB",
				// size 6 gives "NC", and other sizes reach the fallback.
				int setTo = 0;
				for (int i = 0; i < ring.size(); i++) {
					Ring p = ring.get(i); 
					found = 0;
					int w = 0;
					for (int k = 0; k < 15; k++) {
						if (p.ringAtom[k] != null) {
							w++;
							SetupAtom aat = p.ringAtom[k];
							if (aat == at) { 
								found = 1;
								setTo = 1; 
							}
						}
					}
					if (found == 1) {
						nring = w; 
					}
				} 
				if (setTo != 1) { 
					at.atnam = "NE"; 
					at.ffSet = 1; 
					return; 
				} else if (nring == 5) { 
					at.atnam = "NB"; 
					at.ffSet = 1; 
					return; 
				} else if (nring == 6) { 
					at.atnam = "NC"; 
					at.ffSet = 1; 
					return; 
				}
			} else if (at.nb == 2 && at.hyb == sp3) { 
				at.atnam = "NM"; 
				at.ffSet = 1; 
				return; 
			}
		}

		// assign PHOSPHOROUS

		if (at.element == eP) {
			// Every phosphorus gets "P" whatever its bonds.
			at.atnam = "P"; 
			at.ffSet = 1; 
			return; 
		}

		// assign SULFUR

		if (at.element == eS) {
			// Sulfur: terminal sp2 is "SK", two-bonded sp2 "SR", two-bonded sp3 "SH" with an H or
			// "S" without, and any four-bonded S "SS".
			if (at.nb == 1 && at.hyb == sp2) { 
				at.atnam = "SK"; 
				at.ffSet = 1; 
				return; 
			}
			else if (at.nb == 2 && at.hyb == sp2) { at.atnam = "SR"; 
			at.ffSet = 1; return; 
			}
			else if (at.nb == 2 && at.hyb == sp3) { 
				int setTo = 0;
				for (int i = 0; i < at.nb; i++) {
					if (at.bond[i].element == eH) {
						setTo=1;
					}
				}
				if (setTo == 1) { at.atnam = "SH"; 
				at.ffSet = 1; return; }
				else { at.atnam = "S"; 
				at.ffSet = 1; return; }
			}
			else if (at.nb == 4) { at.atnam = "SS"; 
			at.ffSet = 1; return; }
		}

		// assign OXYGEN

		if (at.element == eO) {
			// A terminal oxygen whose neighbour also carries another terminal sp2 oxygen is "O2",
			// as in a carboxylate pair; any other terminal oxygen is "O".
			if (at.nb == 1) {
				int setTo = 0;
				for (int i = 0; i < at.bond[0].nb; i++) {
					SetupAtom aat = at.bond[0].bond[i];
					if (aat != at && aat.element == eO &&
							aat.hyb == sp2 && aat.nb == 1) { 
						setTo=1; }
				}
				if (setTo == 1) { at.atnam = "O2";  at.ffSet = 1; return; }
				else { at.atnam = "O"; at.ffSet = 1; return; }
			} 
			else if (at.nb == 2 && at.hyb == sp2) { 
				// The ring size of the last ring containing this oxygen decides: 5 gives "OB", 6
				// gives "OC", and other sizes reach the fallback.
				int setTo = 0;
				for (int i = 0; i < ring.size(); i++) {
					Ring p = ring.get(i); 
					found = 0;
					int w = 0;
					for (int k = 0; k < 15; k++) {
						if (p.ringAtom[k] != null) {
							w++;
							SetupAtom aat = p.ringAtom[k];
							if (aat == at) { 
								found = 1; 
								setTo = 1; 
							}
						}
					}
					if (found == 1) { 
						nring = w; 
					}
				}
				if (setTo == 1) {
					if (nring == 5) { 
						at.atnam = "OB"; 
						at.ffSet = 1; 
						return;
					} else if (nring == 6) { 
						at.atnam = "OC"; 
						at.ffSet = 1; 
						return;
					}
				} else {
					// Outside rings, two H give "OW" and one gives "OH"; with none, a terminal
					// oxygen on either neighbour gives "OX" and otherwise "OE".
					setTo = 0;
					for (int i = 0; i < at.nb; i++) {
						if (at.bond[i].element == eH) {
							setTo++;
						}
					}
					if (setTo == 2) { at.atnam = "OW";  at.ffSet = 1; return; }
					else if (setTo == 1) { at.atnam = "OH"; at.ffSet = 1; return; }
					else if (setTo == 0) { 
						for(int i = 0; i < at.nb; i++) {
							SetupAtom aat = at.bond[i];
							for (int j = 0; j < aat.nb; j++) { 
								if (aat.bond[j].element == eO && 
										aat.bond[j].nb==1) { setTo=1; } }}
						if (setTo == 1) { 
							at.atnam = "OX";  
							at.ffSet = 1; 
							return; }
						else { 
							at.atnam = "OE"; 
							at.ffSet = 1; 
							return; }
					}
				}
			} else if (at.nb == 2 && at.hyb == sp3) {
				// An sp3 oxygen between two carbons, or next to phosphorus, is "OE"; every other
				// two-bonded sp3 oxygen is "OH".
				if (at.bond[0].element == eC && at.bond[1].element == eC) {
					at.atnam = "OE"; 
					at.ffSet = 1; 
					return;
				} else if (at.bond[0].element == eP || at.bond[1].element == eP) {
					at.atnam = "OE"; 
					at.ffSet = 1; 
					return;
				} else {
					at.atnam = "OH"; 
					at.ffSet = 1; 
					return;
				}
			}
		}

		// assign CARBON

		if (at.element == eC) {
			// Every four-bonded carbon is "CT", checked before hyb.
			if (at.nb == 4) { 
				at.atnam = "CT";  
				at.ffSet = 1; 
				return; 
			}
			else if (at.nb == 3 && at.hyb == sp2) {
				// setTo counts the rings that contain this carbon; nring holds the size of the
				// first and nring2 the size of the last further one.
				int setTo = 0;
				for (int i = 0; i < ring.size(); i++) {
					Ring p = ring.get(i);
					found = 0;
					int w = 0;
					for (int k = 0; k < 15; k++) {
						if (p.ringAtom[k] != null) {
							w++;
							SetupAtom aat = p.ringAtom[k];
							if (aat == at) {
								found = 1;
								setTo++;
							}
						}
					}
					if (found == 1) {
						if (setTo == 1) {
							nring = w; 
						} else { 
							nring2 = w; 
						}
					}
				}

				// A non-ring sp2 carbon with three sp2 N neighbours is "CA"; any other is "C".
				if (setTo == 0) { 
					// not part of ring
					found = 0;
					for (int i = 0; i < at.nb; i++) {
						if ( at.bond[i].element == eN && at.bond[i].hyb==sp2) {
							found++;
						}
					}
					if (found == 3) { 
						at.atnam = "CA";  
						at.ffSet = 1; 
						return; 
					} else { 
						at.atnam = "C"; 
						at.ffSet = 1; 
						return; 
					} 
				} else if (setTo == 1 && nring == 6) {
					// In a single six-ring the first oxygen neighbour decides: OH or C=O gives
					// "C", an ether oxygen gives "CA", and no oxygen gives "CA".
					setTo = 0;
					// check oxygen substituents of the ring carbon
					for (int i = 0; i < at.nb; i++) {
						if (at.bond[i].element == eO) {
							setTo = 1;
							found = 0;
							for (int j = 0; j < at.bond[i].nb; j++) {
								SetupAtom aat = at.bond[i].bond[j];
								if (aat != at && aat.element == eH) {
									found = 1;
								}
							}
							if (found == 1 || at.bond[i].nb == 1) {
								// OH or C=O substituent
								at.atnam = "C"; 
								at.ffSet = 1; 
								return;
							} else {
								// ether substituent, aromatic
								at.atnam = "CA"; 
								at.ffSet = 1; 
								return;
							}
						}
					}
					if (setTo == 0) {
						// normal carbon in aromatic ring
						at.atnam = "CA"; 
						at.ffSet = 1; 
						return;
					}
				} else if (setTo == 1 && nring == 5) {
					// In a single five-ring the neighbour counts pick the type, and combinations
					// not listed reach the fallback.
					int nC = 0;
					int nN = 0;
					int nH = 0;
					int nNH = 0;
					for (int i = 0; i < at.nb; i++) {
						if (at.bond[i].element == eC) {
							nC++;
						} else if (at.bond[i].element == eN) {
							nN++;
							for (int j = 0; j < at.bond[i].nb; j++) {
								SetupAtom aat = at.bond[i].bond[j];
								if (aat != at && aat.element == eH) {
									nNH++;
								}
							}
						} else if (at.bond[i].element == eH) {
							nH++;
						}
					}
					if (nC == 3) { 
						at.atnam = "C*"; 
						at.ffSet = 1; 
						return; 
					} else if( nC == 2 && nN == 1 ) { 
						at.atnam = "CC"; 
						at.ffSet = 1; 
						return; 
					} else if (nN == 2 && nH == 1) { 
						at.atnam = "CR"; 
						at.ffSet = 1; 
						return; 
					} else if ( nN == 1 && nC == 1 && nH == 1 && nNH == 1) {
						at.atnam = "CW"; 
						at.ffSet = 1; 
						return; 
					} else if (nN == 1 && nC == 1 && nH == 1 && nNH == 0) { 
						at.atnam = "CV"; 
						at.ffSet = 1; 
						return; 
					}
				} else if (setTo == 2 &&
						((nring == 5 && nring2 == 6) || (nring == 6 && nring2 == 5) )) {
					// A carbon shared by a five-ring and a six-ring is "CB" for the three listed
					// neighbour mixes, and one shared by two six-rings is "CA".
					int nC = 0;
					int nN = 0;
					int nH = 0;
					for (int i = 0; i < at.nb; i++) {
						if (at.bond[i].element == eC) {
							nC++;
						} else if (at.bond[i].element == eN) {
							nN++;
						}
					}
					if (nC == 3) { 
						at.atnam = "CB"; 
						at.ffSet = 1; 
						return; 
					} else if( nC == 2 && nN == 1 ) { 
						at.atnam = "CB"; 
						at.ffSet = 1; 
						return; 
					} else if (nC == 1 && nN == 2) { 
						at.atnam = "CB"; 
						at.ffSet = 1; 
						return; 
					}
				} else if (setTo == 2 && nring == 6 && nring2 == 6) {
					at.atnam = "CA"; 
					at.ffSet = 1; 
					return;
				}
			} else if (at.hyb == sp) {
				at.atnam = "C1";
				at.ffSet = 1;
				return;
			}
		}

		// emergency assignments

		if (at.element == eH) {
			// Fallback names by element only; P and the halogens have no entry here, so those
			// atoms keep their current name.
			at.atnam = "H";
		} else if (at.element == eC) {
			at.atnam = "C";
		} else if (at.element == eN) {
			at.atnam = "N";
		} else if (at.element == eO) {
			at.atnam = "O";
		} else if (at.element == eS) {
			at.atnam = "S";
		}
		try {
			// Untyped atoms are logged so they can be checked, and write errors are ignored.
			QuasarX.log.write(String.format(" Atom %d not typed. Atom type is %s\n", at.atnum, at.atnam));
		} catch (IOException e) {}
	}

	/**
	 * Stores in v3 the unit vector pointing from v2 to v1; callers pass (neighbour, atom), so it
	 * points from the atom towards its neighbour.
	 */
	private static void makeVector(double[] v1, double[] v2, double[] v3) {
		double norm = 0.0;
		for (int k = 0; k < 3; k++) {
			v3[k] = v1[k] - v2[k];
			norm += v3[k] * v3[k];
		}
		norm = Math.sqrt(norm);
		// Coincident points leave v3 as the zero difference vector instead of dividing by zero.
		if (norm == 0.0) {
			return;
		}
		for (int k = 0; k < 3; k++) {
			v3[k] /= norm;
		}
	}

	/**
	 * Writes one ATOM line per atom in list order, with the coordinates moved back by
	 * QuasarX.xsum. The first line of each run of atoms with the same rnum also carries that
	 * ligand's four energies, so it has 13 tokens and the rest have 9, the layout
	 * readMultipleLigands accepts.
	 */
	public static void writePDBExtendedFile( String path ) {
		QuasarX.logText.append ( " Write file in PDB extended format: " + path + "\n" );
		PrintWriter pw = null;
		try {
			Writer fw = new FileWriter(path);
			Writer bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);
			int nres = -1;
			int nlig = 0;

			// Ligands are taken from the list in order each time rnum changes, so each ligand's
			// atoms must form one run, in the same order as the ligand list.
			for (int n = 0; n < atom.size(); n++) {
				SetupAtom at = atom.get(n);
				// undo centring of the model
				double x = at.xc[0] + QuasarX.xsum[0];
				double y = at.xc[1] + QuasarX.xsum[1];
				double z = at.xc[2] + QuasarX.xsum[2];

				// nres starts at -1, which no rnum takes, so the first atom always opens a ligand.
				if (at.rnum != nres) {
					// first atom of new residue
					Ligand lig = ligand.get(nlig);
					nres = at.rnum;
					nlig++;

					// The energies are printed after the charge in the order dg0, dgs, tds, lige,
					// matching tokens 9 to 12 when read back.
					String s = String.format("ATOM%7d  %-4s %-4s%5d%14.5f%10.5f%10.5f%10.5f%10.3f%10.3f%10.3f%10.3f",
							at.atnum, at.atnam, at.rnam, at.rnum, x, y, z, at.q, lig.dg0, lig.dgs, lig.tds, lig.lige);
					pw.println(s);
				} else {
					String s = String.format("ATOM%7d  %-4s %-4s%5d%14.5f%10.5f%10.5f%10.5f",
							at.atnum, at.atnam, at.rnam, at.rnum, x, y, z, at.q);
					pw.println(s);
				}
			}
			pw.flush();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Error reading file","Error",JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			if ( pw != null ) pw.close();
		}
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());
	}

	/**
	 * Scales v to unit length in place, leaving a zero vector unchanged.
	 */
	private static void normalizeVector(double[] v) {
		double norm = 0.0;
		for (int k = 0; k < 3; k++) {
			norm += v[k] * v[k];
		}
		norm = Math.sqrt(norm);
		if (norm == 0.0) {
			return;
		}
		for (int k = 0; k < 3; k++) {
			v[k] /= norm;
		}
	}
	
	/**
	 * Returns the squared Euclidean distance between the first three components of each array,
	 * without taking a square root.
	 */
	private static double distSqNoCheck (double[] v1, double[] v2) {
		double dd = 0.0;
		double d = v1[0] - v2[0];
		dd = d*d;
		d = v1[1] - v2[1];
		dd += d*d;
		d = v1[2] - v2[2];
		dd += d*d;
		return dd;
	}

}
