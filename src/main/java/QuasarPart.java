/*
 * Loads a Quasar model file and its per-ligand .env envelope files into static state that QuasarX
 * and the display code share. prepareModel first runs getArraySizes, which counts atoms, ligands
 * and envelope particles and allocates the work arrays, and only then readModel. readModel scans
 * the file once per keyword section, builds the atom and energy lists, and for each ligand derives
 * bonds from distances, angles from shared bond atoms, and H-bond donors and acceptors. Later
 * steps place hydrogen and lone-pair vectors through internal-coordinate helpers that pass their
 * results in static fields, then set display names, radii, colours, centring and view parts.
 */
import java.awt.FileDialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class QuasarPart {
	static ControlPanel control;            // Quasar control panel
	
	static ArrayList<QuasarAtom> atom = new ArrayList<QuasarAtom>(200);
	// Quasar QuasarAtom objects
	
	static ArrayList<QuasarBond> bond = new ArrayList<QuasarBond>(200);
	// ArrayList of the model's bonds
	
	static ArrayList<QuasarAngle> angle = new ArrayList<QuasarAngle>(200);
	// ArrayList of the model's angle atom triplets
	
	static ArrayList<QuasarEnergy> energy = new ArrayList<QuasarEnergy>(50);
	// ArrayList of energy values for the model's ligands
	
	static ArrayList<QuasarAve> aver = new ArrayList<QuasarAve>(50);
	// ArrayList of dGo(exp) averages
	
	static double hev[];
	/**
	 * Flat vector stores filled by generateVectors, lpv and hev above alike: each record is 7
	 * doubles (tip x, y, z, base atom x, y, z, base atom index), hev for hydrogens and lpv for
	 * lone pairs.
	 */
	static double lpv[];
	static double inf_siz[];
	static double[] lig_gen_sum;
	static double lig_ind_blz[];
	static double parent_slvw[];
	static double parent_tdsw[];
	static double parent_intw[];
	/**
	 * One row per receptor family read from AVE_DATA; only columns 0, 3, 5, 6 and 7 are filled
	 * here.
	 */
	static double mod_data[][];
	
	/**
	 * Per-ligand counts of donor hydrogens and acceptor atoms found by analyzeLigand, used as loop
	 * bounds in generateVectors.
	 */
	static int don[];
	static int acc[];
	/**
	 * Per-ligand counts of hydrogen and lone-pair vectors actually built by generateVectors.
	 */
	static int nhev[];
	static int nlpv[];
	/**
	 * subdon holds 3 ints per donor and subacc 9 per acceptor, with room for nlmax records per
	 * ligand; analyzeLigand writes both.
	 */
	static int subdon[];
	static int subacc[];
	/**
	 * 4 ints per vector in build order: kind, base atom index, ligand index and index within that
	 * ligand.
	 */
	static int vbonds[];
	/**
	 * Sized by ifm_max and overwritten from the header lines of each ligand's envelope file in
	 * turn.
	 */
	static int inf_typ[];
	/**
	 * Particle type codes per family: row j is family j, column is the particle's offset from
	 * nsvwl; assignVWL reads them.
	 */
	static int parent_typ[][];
	/**
	 * Digit of each particle's VL0 to VL9 name, indexed by offset from nsvwl.
	 */
	static int mfp_sav[];
	static int parent_ifs[];
	/**
	 * Display colour per record, read from the FCG_COLR section.
	 */
	static int fcg_col[];
	
	/**
	 * One Ligand per residue-name change, built in transferToDisplay; vect holds the display
	 * vectors built from hev and lpv.
	 */
	static Ligand ligand[];
	static Vectors vect[];
	
	static File envFile;
	/**
	 * Directory of the envelope files; the file dialog can replace it, and readModel then opens
	 * every ligand's envelope there.
	 */
	static String envDirectoryPath = "";
	
	public static String quasarInputFile = "";

    /**
     * Ligands whose 0-based index is below this count are test ligands, the rest training ligands;
     * it keeps the previous file's value when no TS-LIG line is found.
     */
    private static int ntest_lig = 0;        // Number of first test ligands in model
    private static int nhbr = 0;
    private static int ndon = 2;
    private static int nacc = 4;
    /**
     * H-BOND well depths; a nonzero value in the file replaces each one.
     */
    private static double ehb0o = -2.473;
    private static double ehb0n = -2.037;
    private static double ehb0s = -1.164;

    /**
     * H-PHOB values; nonzero file values replace the first four, and domain turns on only for a
     * weight in (0, 1].
     */
    private static double rf0 = 0.8;
    private static double ef0 = -0.024;
    private static double e0aro = -0.066;
    private static double e0ali = -0.066;
    private static double nb_prb = 0.0;
    private static char equ_cs = 'n';
    private static char domain = 'n';
 
    private static int eq = 0;
    /**
     * Switch on/off distances in pairs for electrostatics, van der Waals and H-bonds, as the log
     * labels them.
     */
    private static double sw11 = 7.5;
    private static double sw12 = 8.0;
    private static double sw21 = 5.5;
    private static double sw22 = 6.0;
    private static double sw31 = 3.5;
    private static double sw32 = 4.0;
    /**
     * FACTRS values; the five attenuation factors accept any file value not below 0.
     */
    private static double slvfac = 1.0;
    private static double tdsfac = 1.0;
    private static double intfac = 1.0;
    private static double cst_fac = 1.0;
    private static double polfac = 1.0;
    private static double lofwgt = 1.0;
    private static double mVOL_fac = 0.0;
    private static int jpol = 3;
    private static double cvfac = 2.0;
    private static int normfac = 0;
    private static int smear_typ = 0;
    private static double smear_radius = 0.3;
    private static double smear_weight = 0.6;

    private static double RT = 0.58216;        // kcal/mol
    
    /**
     * Counted again by both getArraySizes and readModel, so both passes must see the same atom
     * records.
     */
    public static int natom = 0;                // # atoms in quasar file
    public static int nbond = 0;                // # bonds in quasar file
    private static int nangle = 0;                // # angle atom triplets
    private static int nlig = 0;                // # of ligands in quasar file
    private static int nlmax = 0;                // max # of atoms per ligand
    public static int nligmax = 0;                // max # of ligands
    private static int ntrf = 0;                // atom index where training ligands start
    /**
     * Records [0, nsvwl) are ligand atoms and [nsvwl, natom) are envelope particles.
     */
    public static int nsvwl = 0;                // natom for first VWL particle
    public static int nvrt = 0;                // # VWL particles in envelope
    private static int ifm_max = 0;
    public static boolean familyFlag = false;
    public static boolean parentflg = false;
    public static boolean plotFlag = false;
    public static int  npar;
 
    /**
     * PLT_DATA counts: nte_sml test rows and nrx rows in total.
     */
    public static int nte_sml = 0;
    public static int nrx = 0;
    public static double acvr2 = 0.0;
    public static double arc = 0.0;
    public static double aprr2 = 0.0;
    public static double rms = 0.0;
    public static double rms_test = 0.0;
    public static double atrai_max = 0.0;
    public static double atest_max = 0.0;
    /**
     * Crop flag letter from PLT_DATA, normalised to 's', 'a' or 'n' once the section is read.
     */
    private static char crop_flg = ' ';
    private static double off_fac = 0.0;
    private static double rms_crop = 0.0;
    private static double rms_test_crop = 0.0;
    private static double atrai_max_crop = 0.0;
    private static double atest_max_crop = 0.0;
    private static double acr_trai = 0.0;
    private static double acr_test = 0.0;
    private static double acvacr_testr2 = 0.0;
  
    /**
     * Number of induced-fit models given by the envelope files; every ligand's file must give the
     * same value.
     */
    public static int ifm_act = 0;
    
    /**
     * Output slots that lonePairConn fills for nonbondList; analyzeLigand uses locals of the same
     * names and does not touch these.
     */
    private static int nd = 0;
    private static int naa = 0;
    private static int nab = 0;
    private static int nac = 0;
    private static int natype = 0;
    
    /**
     * RMS spread of training and of test dG0 values, both about the training mean.
     */
    private static double rms1 = 0.0;
    private static double rms2 = 0.0;

    private static int nvbond;
	/**
	 * xnew, ynew, znew receive the tip from extend1 or extend2; dx, ax, tx are the distance, angle
	 * and torsion set by hevSetup or lpvSetup; dst, ang, tor are the results of intern. Callers
	 * set or read them immediately around each call.
	 */
	private static double xnew = 0.0;
	private static double ynew = 0.0;
	private static double znew = 0.0;
	private static double dx = 0.0;
	private static double ax = 0.0;
	private static double tx = 0.0;
	private static double dst = 0.0;
	private static double ang = 0.0;
	private static double tor = 0.0;
	public static int nvect = 0;
	
	/**
	 * maxmod is the largest display mol number, set in transferVWLType; maxSize is the largest
	 * absolute coordinate after centring.
	 */
	private static int maxmod = 0;
	private static double maxSize = 0.0;
	/**
	 * Mean position that centerModel subtracted from atoms and vectors.
	 */
	public static double xsum[];
	private static int whichModel = 0;
	
	static private int adj1[][];
    static private int adj2[][];
    static private int adj3[][];
    static private int adj4[][];
	static private int edgeList[][];
	static private int triangles[][];
	/**
	 * Set to 1 every time readModel starts.
	 */
	public static int if_mod = 0;
	
	/**
	 * Runs the two passes in order, because readModel indexes the arrays that getArraySizes
	 * allocates. The returned status reflects only the sizing pass: failures inside readModel show
	 * their own dialogs and the method still returns 1.
	 */
	public static int prepareModel(File file) {							// prepare Quasar model
		int status = getArraySizes(file);
		if (status == 1) {
			readModel(file);
		} else {
			// **** Put up error message
			JOptionPane.showMessageDialog(null,
				"Error reading Quasar file",
				"Error",
				JOptionPane.ERROR_MESSAGE);
		}
		return status;
	}
	
	/**
	 * Returns 1 on success and 0 when a file cannot be read or no envelope file is chosen. It
	 * counts atoms, ligands, the largest ligand size and the first envelope particle, then
	 * allocates the per-ligand work arrays. The file is read twice because ntrf needs ntest_lig
	 * while the atoms are being counted.
	 */
	private static int getArraySizes(File file) {							// Determine various array sizes
		int nligat = 0;
		String resnam1 = "";
		boolean flag = false;
		
		// These counters are static and survive earlier loads, so they are reset here; ntest_lig,
		// nsvwl and ntrf are not reset and keep their old values when the file has no TS-LIG line,
		// no VWL particle or no ligand past the test set.
		natom = 0; nlmax = 0; nligmax = 0;
		
		try {
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			String line;

			// Get number of test ligands
			while ((line = br.readLine()) != null) {
				// Only the first line containing TS-LIG: is used; its second whitespace token is
				// the count. A non-numeric token throws NumberFormatException, which the
				// IOException handler below does not catch.
				if (line.contains("TS-LIG:")) {
					line = line.trim();
					String[] s = line.split("\\s+");				
				    ntest_lig = Integer.parseInt(s[1]);
				    break;
				}
			}
			fr.close();		
		}
		catch (IOException e) {
			return 0 ;
		}
		
		try {
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			String line;

			// Get array sizes from Quasar file
			while ((line = br.readLine()) != null) {
				// A substring test, so any line that mentions ATOM or HETATM anywhere is taken as
				// an atom record.
				if (!line.contains("ATOM") && !line.contains("HETATM")) continue;
						
			    line = line.trim();
			    String[] s = line.split("\\s+");
			    
			    // A record with more than nine tokens is the first atom of a ligand, the one
			    // carrying energy columns. It folds the previous ligand's count into nlmax and
			    // bumps nligmax; the current atom is counted further down, so nligat includes it.
			    if (s.length > 9) {
				    if (nligat > nlmax) nlmax = nligat;
				    nligat = 0;
				    // ntrf becomes the atom index where the first ligand after the test ligands
				    // starts. With ntest_lig 2 and ligands of 10 and 12 atoms, the third ligand
				    // begins at natom 22, so ntrf is 22.
				    if (nligmax == ntest_lig) ntrf = natom;
				    nligmax ++;
				    // The residue name of the first ligand names the default envelope file below.
				    if (resnam1.equals("")) resnam1 = s[3];						    	
			    }
			    // Residue VWL marks envelope particles. Only the first one sets nsvwl and folds
			    // the last ligand's count into nlmax, so without any VWL line the last ligand
			    // never reaches nlmax. Particles are not added to nligat.
			    if (s[3].equals("VWL")) {
			    	if (!flag) {
			    		if (nligat > nlmax) nlmax = nligat;
					    nsvwl = natom;
					    flag = true;				    	
				    }
			    } else {	
				    nligat ++;		    
			    }
			    natom ++;
			}
			fr.close();
		}
		catch (IOException e) {
			return 0 ;
		}
		
		// Everything from the first VWL record to the end is envelope: 500 records with the first
		// VWL at index 380 give 120 particles.
		nvrt = natom - nsvwl;  // Set number of VWL particles
				
		// *** Set up path to local QUASAR folder ***
		envDirectoryPath = QuasarX.pathToQuasar + "Envelopes/";
		// The default envelope is Envelopes/<first residue>.env under the Quasar folder. When it
		// is absent the user picks a file, and the chosen directory replaces envDirectoryPath for
		// the per-ligand envelope reads in readModel.
		String filePath = envDirectoryPath + resnam1 + ".env";
		envFile = new File(filePath);
			
		try {
			if (!envFile.exists()) {
				// **** Open FileDialog *****************************
				FileDialog  fileDia = new FileDialog(QuasarX.frame,"Select a .env envelope file",FileDialog.LOAD);
				fileDia.setDirectory(filePath);
				fileDia.setVisible(true);
			    String outName = fileDia.getFile();
			    envDirectoryPath = fileDia.getDirectory();
			    fileDia.dispose();
			    // A cancelled dialog gives no name, and the model is not read.
			    if (outName == null) return 0;
			    envFile = new File(envDirectoryPath, outName);
			}
			FileReader fr = new FileReader(envFile);
			BufferedReader br = new BufferedReader(fr);
			String line;				
				
			//*** Get ifm_max ***
			line = br.readLine();
			// Only the first token of the envelope's first line is used, as ifm_max, which sizes
			// inf_siz and inf_typ.
			line = line.trim();
			String[] s = line.split("\\s+");	// ifm_act	
				                            
			ifm_max = Integer.parseInt(s[0]);	
			br.close();
		}
	    catch (IOException e) {			
			// *** Put up error message
			JOptionPane.showMessageDialog(null,
					"Error reading Envelope files",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			return 0 ;
		}			                 
		
		// Progress goes to the on-screen log; moving the caret to the end of its document keeps
		// the caret after the newest text.
		QuasarX.logText.append(String.format("\n System includes   %4d atoms and VWL particles\n",
				natom));
		QuasarX.logText.append(String.format(" ... set of ligands %4d atoms and %3d ligands\n", 
				nsvwl,nligmax));
		QuasarX.logText.append(String.format(" ... VWL envelope   %4d particles\n\n", nvrt));
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());

		// *** Allocate the arrays needed ***
		hev = new double[nligmax * nlmax * 7];
		// Fixed strides per ligand: hev gets nlmax records of 7 doubles, lpv three times that,
		// subdon 3 and subacc 9 ints per atom slot, vbonds 4 ints per vector slot. With 5 ligands
		// of at most 30 atoms, hev has 1050 and lpv 3150 entries.
		lpv = new double[nligmax * 3 * nlmax * 7];
		inf_siz = new double[ifm_max];
		lig_gen_sum = new double [nligmax];
		lig_ind_blz = new double [nligmax];
		don = new int[nligmax];
		acc = new int[nligmax];
		nhev = new int[nligmax];
		nlpv = new int[nligmax];
		subdon = new int[nligmax * nlmax * 3];
		subacc = new int[nligmax * nlmax * 9];
		vbonds = new int[nligmax * nlmax * 4];
		inf_typ = new int[ifm_max];	
 
		return 1 ;
	}
	/**
	 * Reads in this order: parameter sections, atom records with energies, per-ligand connectivity
	 * and donor/acceptor analysis, receptor families, colours, plot data, envelope consistency,
	 * nonbond typing, energy statistics, then vectors and display set-up. Each failure shows a
	 * dialog and returns, leaving the later steps undone and the static state partly updated.
	 */
	public static void readModel(File file) {								// Read Quasar file
		String str;
		String oldLig = "";
 
		// *** Clear out any ArrayLists before use ***
		energy.clear();
		// The lists are static and reused between loads, so they are cleared first to keep atoms,
		// bonds, angles, energies and plot rows of an earlier file out of this model.
		atom.clear();
		bond.clear();
		angle.clear();
		aver.clear();
        
        str = file.getName();		
        quasarInputFile = str;
       
		QuasarX.logText.append(" Quasar input file: " + str + "\n");
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());

		// natom and nlig are recounted as records are read; the flags are raised again only if
		// their sections appear in this file.
		natom = 0;
		nlig = 0;
		familyFlag = false;
		plotFlag = false;
		parentflg = false;
		if_mod = 1;
		QuasarX.fncGrpAna_col = false;
		QuasarX.model = 0;
		QuasarX.actmod = 0;
		FileReader fr;
		BufferedReader br; 
		String line;
		String[] s;
	    
		try {	
			// Each section below reopens the file and scans to its first keyword line, so sections
			// may appear in any order. A missing section leaves the current values: the defaults
			// on the first load, the previous file's values afterwards.
			fr = new FileReader(file);
			br = new BufferedReader(fr);

			// Get number of test ligands
			while ((line = br.readLine()) != null) {
				if (line.contains("TS-LIG:")) {
					line = line.trim();
					s = line.split("\\s+");
                    // A TS-LIG line with fewer than two tokens stops the load before any atom is
                    // read.
                    if (s.length < 2) {
						// **** Put up error message
						JOptionPane.showMessageDialog(null,
								"Not enough variables for TS-LIG",
								"Error",
								JOptionPane.ERROR_MESSAGE);
						fr.close();
						return;
					}
				    ntest_lig = Integer.parseInt(s[1]);
				    break;
				}
			}
			fr.close();
						
			fr = new FileReader(file);
			br = new BufferedReader(fr);

			// Get H-BOND parameters
			while ((line = br.readLine()) != null) {
				if (line.contains("H-BOND:")) {
					line = line.trim();
					s = line.split("\\s+");
                    if (s.length < 7) {
						// **** Put up error message
						JOptionPane.showMessageDialog(null,
								"Not enough variables for H-BOND",
								"Error",
								JOptionPane.ERROR_MESSAGE);
						fr.close();
						return;
					}
					// s[1] is nhbr; s[2] and s[3] replace ndon and nacc only when positive, and
					// s[4] to s[6] replace the O, N and S well depths only when nonzero, so a 0 in
					// the file keeps the current value.
					nhbr = Integer.parseInt(s[1]);
					int ndr = Integer.parseInt(s[2]);
					int nar = Integer.parseInt(s[3]);
					double ehbro = Double.parseDouble(s[4]);
					double ehbrn = Double.parseDouble(s[5]);
					double ehbrs = Double.parseDouble(s[6]);			
					if (ndr > 0 ) ndon = ndr;
					if (nar > 0 ) nacc = nar;
					if (ehbro != 0) ehb0o = ehbro;
					if (ehbrn != 0) ehb0n = ehbrn;
					if (ehbrs != 0) ehb0s = ehbrs;
					break;
				}
			}			
            fr.close();
						
			fr = new FileReader(file);
			br = new BufferedReader(fr);

			// Get H-PHOB parameters
			while ((line = br.readLine()) != null) {
				if (line.contains("H-PHOB")) {
					s = line.split("\\s+");
                    if (s.length < 7) {
						// **** Put up error message
						JOptionPane.showMessageDialog(null,
								"Not enough variables for H-PHOB",
								"Error",
								JOptionPane.ERROR_MESSAGE);
						fr.close();
						return;
					}
					double rf = Double.parseDouble(s[1]);
					double ef = Double.parseDouble(s[2]);
					double ar = Double.parseDouble(s[3]);
					double al = Double.parseDouble(s[4]);
					// This local eq shadows the static field; the field is set later from equ_cs
					// only for the log.
					int eq = Integer.parseInt(s[5]);
					double prb = Double.parseDouble(s[6]);				
					// s[1] to s[4] replace rf0, ef0, e0aro and e0ali only when nonzero.
					if (rf != 0) rf0 = rf;
					if (ef != 0) ef0 = ef;
					if (ar != 0) e0aro = ar;
					if (al != 0) e0ali = al;
					// Mode 1, 2 and 3 become 's', 'c' and 'b'; any other value, 0 included,
					// becomes 'n'.
					if (eq == 1) equ_cs = 's';
                        else if (eq == 2) equ_cs = 'c';
                        else if (eq == 3) equ_cs = 'b'; else equ_cs = 'n';
					// The weight counts only inside (0, 1], and then turns domain on: 0.5 gives
					// domain 'y' and weight 0.5, while 0 or 1.5 gives 'n' and weight 0.
					if (prb > 0.0 && prb <= 1.0) {
						nb_prb = prb;
						domain = 'y';
					} else {
						domain = 'n';
					    nb_prb = 0.0;
					}					
					break;
				}
			}			
            fr.close();						
						
			fr = new FileReader(file);
			br = new BufferedReader(fr);

			// Get CUTOFS parameters
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.contains("CUTOFS:")) {
					s = line.split("\\s+");
                    if (s.length < 7) {
						// **** Put up error message
						JOptionPane.showMessageDialog(null,
								"Not enough variables for CUTOFS",
								"Error",
								JOptionPane.ERROR_MESSAGE);
						fr.close();
						return;
					}
					double sw11r = Double.parseDouble(s[1]);
					double sw12r = Double.parseDouble(s[2]);
					double sw21r = Double.parseDouble(s[3]);
					double sw22r = Double.parseDouble(s[4]);
					double sw31r = Double.parseDouble(s[5]);
					double sw32r = Double.parseDouble(s[6]);
					// Each token replaces its switch distance only when nonzero.
					if (sw11r != 0) sw11 = sw11r;
					if (sw12r != 0) sw12 = sw12r;
					if (sw21r != 0) sw21 = sw21r;
					if (sw22r != 0) sw22 = sw22r;
					if (sw31r != 0) sw31 = sw31r;
					if (sw32r != 0) sw32 = sw32r;
					break;
				}
			}			
         	fr.close();
         	
			fr = new FileReader(file);
			br = new BufferedReader(fr);

			// Get factrs parameters
			while ((line = br.readLine()) != null) {
				if (line.contains("FACTRS:")) {
					line = line.trim();
					s = line.split("\\s+");
                    if (s.length < 13) {
						// **** Put up error message
						JOptionPane.showMessageDialog(null,
								"Not enough variables for FACTRS",
								"Error",
								JOptionPane.ERROR_MESSAGE);
						fr.close();
						return;
					}
                    
					// FACTRS needs 13 tokens. The five attenuation factors are kept only when not
					// negative, so unlike the sections above, 0 is accepted here.
					double sl = Double.parseDouble(s[1]);
					double td = Double.parseDouble(s[2]);
					double in = Double.parseDouble(s[3]);
					double cs = Double.parseDouble(s[4]);
					double ps = Double.parseDouble(s[5]);
					int pp = Integer.parseInt(s[6]);
					double lw = Double.parseDouble(s[7]);
					double cv = Double.parseDouble(s[8]);
					double sf = Double.parseDouble(s[9]);
					int smt = Integer.parseInt(s[10]);
					double sms = Double.parseDouble(s[11]);
					double smw = Double.parseDouble(s[12]);
					if (sl >= 0) slvfac = sl;
					if (td >= 0) tdsfac = td;
					if (in >= 0) intfac = in;
					if (cs >= 0) cst_fac = cs;
					if (ps >= 0) polfac = ps;
					// mVOL_fac changes only for a value strictly between 0 and 100.
					if (sf > 0 && sf < 100) mVOL_fac = sf;
					
					// jpol, lofwgt and cvfac are taken as read, with no range check.
					jpol = pp;
					lofwgt = lw;
					cvfac = cv;
					
					mVOL_fac = Math.abs(mVOL_fac);
					smear_typ = smt;
					// Smearing types 1 to 3 keep a radius and a weight only if each lies in [0,
					// 1]; an out-of-range value leaves the previous one. Any other type sets type,
					// radius and weight all to 0, so type 5 gives 0, 0.0 and 0.0.
					if (smear_typ > 0 && smear_typ < 4) {
						if (sms >= 0 && sms <= 1) smear_radius = sms;
						if (smw >= 0 && smw <= 1) smear_weight = smw;
					} else {
						smear_typ = 0;
						smear_radius = 0;
						smear_weight = 0;
					}					
					break;
				}
			}			
            fr.close();		
            
            // **** Print out parameters to log file ***
            if (equ_cs == 'n') eq = 0;
		        else if (equ_cs == 's') eq = 1;
			        else if (equ_cs == 'c') eq = 2;
			        	else eq = 3;
            
        	// The log is only written; an IOException while writing is dropped so logging never
        	// stops the load. The eq printed here was just mapped back from equ_cs: 'n', 's', 'c'
        	// give 0, 1, 2 and any other letter 3.
        	try {
        	    QuasarX.log.write("\n Quasar Parameters:\n");
        	    QuasarX.log.write(" TS-LIG:\n");
    	        QuasarX.log.write(String.format("     Number of test ligands:            %3d\n",
	                ntest_lig));
                QuasarX.log.write("\n H-BOND:\n");
    	        QuasarX.log.write(String.format("     H-bond radii indicator: %3d\n",
	                nhbr));
    	        QuasarX.log.write(String.format("     Penalty coefficients Donor/Acceptor (not used): %3d %3d\n",
    	            ndon,nacc));
    	        QuasarX.log.write(String.format("     Well-depth of O-H...X H-bond function   %10.3f kcal/mol\n",
    	            ehb0o));
    	        QuasarX.log.write(String.format("     Well-depth of N-H...X H-bond function   %10.3f kcal/mol\n",
        	        ehb0n));
    	        QuasarX.log.write(String.format("     Well-depth of S-H...X H-bond function   %10.3f kcal/mol\n",
        	        ehb0s));
				QuasarX.log.write("\n H-PHOB:\n");
    	        QuasarX.log.write(String.format("     Radius for VWL particle     %8.3f\n",
        	        rf0));
    	        QuasarX.log.write(String.format("     Well-depth for VWL particle %8.3f\n",
        	        ef0));
    	        QuasarX.log.write(String.format("     Well-depth of hydrophobic (+) particles %10.3f kcal/mol\n",
        	        e0aro));
    	        QuasarX.log.write(String.format("     Well-depth of hydrophobic (-) particles %10.3f kcal/mol\n",
					e0ali));
    	        QuasarX.log.write(String.format("     Equalization settings for E[slv] and partial charges = %d\n",
					eq));
    	        QuasarX.log.write(String.format("     Domain building (properties) weight = %10.3f\n",
					nb_prb));
    	        QuasarX.log.write("\n CUTOFS:\n");
    	        QuasarX.log.write(String.format("     Electrostatic switch on   %8.2f, off %8.2f A\n",
					sw11,sw12));
    	        QuasarX.log.write(String.format("     Van der Waals switch on   %8.2f, off %8.2f A\n",
					sw21,sw22));
    	        QuasarX.log.write(String.format("     Hydrogen bond switch on   %8.2f, off %8.2f A\n",
					sw31,sw32));
    	        QuasarX.log.write("\n FACTRS:\n");
    	        QuasarX.log.write(String.format("     Attenuation factor E(solv):             %10.3f\n",
					slvfac));
    	        QuasarX.log.write(String.format("     Attenuation factor TdS:                 %10.3f\n",
					tdsfac));
    	        QuasarX.log.write(String.format("     Attenuation factor internal energy:     %10.3f\n",
					intfac));
				QuasarX.log.write(String.format("     Attenuation factor induced fit:         %10.3f\n",
					cst_fac));
				QuasarX.log.write(String.format("     Attenuation factor polarization:        %10.3f\n",
					polfac));
				QuasarX.log.write(String.format("     Polarization indicator:                 %10d\n",
	                jpol));
				QuasarX.log.write(String.format("     Lack-of-Fit weight:                     %10.3f\n",
					lofwgt));
				QuasarX.log.write(String.format("     Normalized cross-validation flag:       %10d\n",
	                normfac));
				QuasarX.log.write(String.format("     Individual cross-validation weight:     %10.3f\n",
					cvfac));
				// The temperature is RT divided by the gas constant in kcal/(mol K): 0.58216 /
				// 0.001987 is about 292.98, printed as 293.0 K.
				QuasarX.log.write(String.format("     Bindung constants measured at:          %10.1f K\n\n",
					RT/0.001987));
        	} catch (IOException e) {
        	}            
         					
			fr = new FileReader(file);
			br = new BufferedReader(fr);

			// Count of atoms in the current ligand
			int nalig = 0;

			// Get coordinates and summary from quasar file
			while ((line = br.readLine()) != null) {
				// Only atom records build the model; each needs at least 9 tokens, and each
				// ligand's first record at least 13.
				if (!line.contains("ATOM") && !line.contains("HETATM")) continue;
								
				// Store the coordinates for the atoms into an ArrayList of QuasarAtom objects
				line = line.trim();										// Remove leading and trailing blanks 
				s = line.split("\\s+");									// Split around blanks 
				nalig ++;
					                                            
				QuasarAtom at = new QuasarAtom();
				// Tokens used: s[2] atom name, s[3] residue name, s[5] to s[7] into xf, s[8]
				// charge; s[0], s[1] and s[4] are not read.
				at.arnam[0] = s[2];
				String ligname = s[3];
				at.arnam[1] = ligname;
				at.xf[0] = Double.parseDouble(s[5]);			
				at.xf[1] = Double.parseDouble(s[6]);
				at.xf[2] = Double.parseDouble(s[7]);
				at.charge = Double.parseDouble(s[8]);
				
				// A record with more than nine tokens starts a ligand and carries the four
				// energies in s[9] to s[12], giving one QuasarEnergy per ligand in file order.
				if (s.length > 9) {
					if (nalig > nlmax) nlmax = nalig;					
					nalig = 0;
	
				    QuasarEnergy en = new QuasarEnergy();
				    en.dg0 = Double.parseDouble(s[9]);
			    	en.dgs = Double.parseDouble(s[10]);
			    	en.tds = Double.parseDouble(s[11]);
			    	en.lig_int_energy = Double.parseDouble(s[12]);
			    	nlig ++;
	
			    	oldLig = ligname;
			    	energy.add(en);
				}
				
				// Each VWL record also bumps nlig, so every envelope particle gets its own
				// arnum[1] from nligmax upward: with 3 ligands the first particle gets 3 and the
				// second 4. Later code tells particles from ligand atoms by arnum[1] >= nligmax.
				if (at.arnam[1].equals("VWL")) nlig ++;
			    at.arnum[0] = natom;
			    at.arnum[1] = nlig-1;
			    
			    // A record is marked test when its ligand index nlig-1 is below ntest_lig;
			    // particles, numbered past all ligands, get 'n' as long as ntest_lig does not
			    // exceed the ligand count.
			    if (nlig <= ntest_lig) {
			    	at.arnam[2] = "t";		// Test ligands
			    } else {
			    	at.arnam[2] = "n";		// Training ligands
			    }		
	
			    atom.add(at);				    
				natom ++;			
			}
			fr.close();
		}
		catch (FileNotFoundException exception) {
			// **** Put up error message
			JOptionPane.showMessageDialog(null,
					"File not found exception",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		catch (IOException exception) {
			// **** Put up error message
			JOptionPane.showMessageDialog(null,
					"File reading exception",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// **** Print out coordinates to log file ***
		try {
    	    QuasarX.log.write("\n Quasar coordinates:\n");
    	    for (int i = 0; i < natom; i++) {
                QuasarAtom at = atom.get(i);
    	        QuasarX.log.write(String.format(" %4d: %-4s %-4s %10.4f %10.4f %10.4f %8.3f %s\n",
    	            i+1,at.arnam[0],at.arnam[1],at.xf[0],at.xf[1],at.xf[2],at.charge,at.arnam[2]));
    	    }
    	    QuasarX.log.write("\n Energy values:\n");
    	    // One energy row per ligand counted by getArraySizes, so both passes must agree on
    	    // which records start a ligand.
    	    for (int i = 0; i < nligmax; i++) {
    	    	QuasarEnergy en = energy.get(i);
    	    	QuasarX.log.write(String.format(" %4d: %8.3f %8.3f %8.3f %8.3f\n",
    	            i+1,en.dg0,en.dgs,en.tds,en.lig_int_energy));
    	    }
    	    QuasarX.log.flush();
    	} catch (IOException e) {
    	}
		
		// **** Set up for connect ****
		int nfirst = 0;
		nlig = 0;
		String resname = atom.get(0).arnam[1];

		// Ligands are split where the residue name changes, so adjacent ligands with the same name
		// are handled as one. Each range [nfirst, n) gets connectivity first because analyzeLigand
		// reads the bonds and angles it adds. The loop stops at the first VWL name, so particles
		// get no bonds, and the last ligand is processed only because the VWL block follows it.
		for (int n = 0; n < natom; n++) {
			QuasarAtom at = atom.get(n);
			if (!resname.equals(at.arnam[1])) {
				// **** Put up log update message
				QuasarX.logText.append(" Processing ligand "+
						resname + "\n");

				connectivity(nlig,nfirst,n,resname);			// Get connectivity
				analyzeLigand(nlig,nfirst,n);					// Analyze current ligand
				nfirst = n;
				nlig ++;
				resname = at.arnam[1];
				if (resname.equals("VWL")) break;
			}
		}
		
		try {
    	    QuasarX.log.write(String.format("\n System includes   %4d atoms and VWL particles\n",
	            natom));
    	    QuasarX.log.write(String.format(" ... set of ligands %4d atoms and %3d ligands\n", 
	            nsvwl,nligmax));
    	    QuasarX.log.write(String.format(" ... VWL envelope   %4d particles\n\n", nvrt));
    	} catch (IOException e) {
    	}
		
		
	 	// **** Set up data reading from Quasar file ***
		
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);

			// Get parent receptor family data from quasar file
			while ((line = br.readLine()) != null) {
				// s[1] is the number of receptor families and s[2] a particle count that replaces
				// nvrt from getArraySizes. The family blocks are read from the lines right after
				// this one with the same reader.
				if (line.contains("AVE_DATA:")) {
					line = line.trim();
					familyFlag = true;
					s = line.split("\\s+");	    // npar
		    	    npar = Integer.parseInt(s[1]);
		    	    nvrt = Integer.parseInt(s[2]);
		    	    QuasarX.logText.append(String.format(" Processing %d receptor families\n", npar));
		    	    // Set up arrays for parent receptors
		    	    parent_typ = new int[npar][nvrt];
		    	    // Per-family weights and ifs values are stored from index 2, so entries 0 and
		    	    // 1 of these npar+2 arrays are not written here.
		    	    parent_slvw = new double[npar+2];
		    	    parent_tdsw = new double[npar+2];
		    	    parent_intw = new double[npar+2];
		    	    mod_data = new double[npar][8]; 
		    	    parent_ifs = new int[npar+2];
		    	    mfp_sav = new int[npar*nvrt];
		    	    
		    	    // Set up mfp_sav array for quick comparisons
		    	    for (int n = nsvwl; n < natom; n++) {
		    	    	QuasarAtom at = atom.get(n);
		    	    	if (at.arnam[0].equals("VL0")) {
		    	    		mfp_sav[n - nsvwl] = 0;
		    	    	} else if (at.arnam[0].equals("VL1")) {
		    	    		mfp_sav[n - nsvwl] = 1;
		    	    	} else if (at.arnam[0].equals("VL2")) {
		    	    		mfp_sav[n - nsvwl] = 2;
		    	    	} else if (at.arnam[0].equals("VL3")) {
		    	    		mfp_sav[n - nsvwl] = 3;
		    	    	} else if (at.arnam[0].equals("VL4")) {
		    	    		mfp_sav[n - nsvwl] = 4;
		    	    	} else if (at.arnam[0].equals("VL5")) {
		    	    		mfp_sav[n - nsvwl] = 5;
		    	    	} else if (at.arnam[0].equals("VL6")) {
		    	    		mfp_sav[n - nsvwl] = 6;
		    	    	} else if (at.arnam[0].equals("VL7")) {
		    	    		mfp_sav[n - nsvwl] = 7;
		    	    	} else if (at.arnam[0].equals("VL8")) {
		    	    		mfp_sav[n - nsvwl] = 8;
		    	    	} else if (at.arnam[0].equals("VL9")) {
		    	    		mfp_sav[n - nsvwl] = 9;
		    	    	}
		    	    }
	    	    
		    	    // Type codes come 40 to a line: nline full lines, then one more line for the
		    	    // remainder. 95 particles give two full lines and one line of 15.
		    	    int nline = nvrt/40;
		    	    int nrem = nvrt - 40*nline;
		    	    parentflg = true;
		    	    
		    	    // *** Extract parent receptor data from Quasar file ***
		    	    for (int j = 0; j < npar; j++) {
		    	    	parent_ifs[j+2] = 0;
		    	    	// The family header fills mod_data columns 5, 3, 7, 6 and 0 from s[2] to
		    	    	// s[6], then the three weights and the ifs value from s[7] to s[10]; s[0]
		    	    	// and s[1] are not read.
		    	    	line = br.readLine();
		    	    	line = line.trim();
			    	    s = line.split("\\s+");
			    	    mod_data [j][5] = Double.parseDouble(s[2]);
			    	    mod_data [j][3] = Double.parseDouble(s[3]);
			    	    mod_data [j][7] = Double.parseDouble(s[4]);
			    	    mod_data [j][6] = Double.parseDouble(s[5]);
			    	    mod_data [j][0] = Double.parseDouble(s[6]);
		    	    	parent_slvw[j+2] = Double.parseDouble(s[7]);
		    	    	parent_tdsw[j+2] = Double.parseDouble(s[8]);
		    	    	parent_intw[j+2] = Double.parseDouble(s[9]);
		    	    	parent_ifs[j+2] = Integer.parseInt(s[10]);
		    	    	
		    	    	for (int k = 0; k < nline; k++) {
	    	    	    	int p = 0;
	    	    	    	line = br.readLine();
	    	    	    	line = line.trim();
	    	    	    	s = line.split("\\s+");
	    	    	    	for (int m = 40*k; m < 40*k+40; m++) {		    		    	    		    	
		    	    			parent_typ[j][m] = Integer.parseInt(s[p]);
		    	    			p++;		    	    	    		
		    	    		}		    	        	 
		    	    	} 
		    	    	if (nrem > 0) {	
	    	    			int p = 0;
	    	    			line = br.readLine();
	    	    			line = line.trim();
	    	    			s = line.split("\\s+");
	    	    			for (int m = 40*nline; m < 40*nline+nrem; m++) {
	    	    				parent_typ[j][m] = Integer.parseInt(s[p]);
	    	    				p++;  	 	    		    		    		
		    	    		}
	    	    		}
		    	    	// One further line after each family's type codes is read and discarded.
		    	    	line = br.readLine();
		    	    }		    	   
		    	}
			}			    
		    fr.close();
			
    	    // *** Extract colors from Quasar file ***
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				
				// One colour per record, ligand atoms and particles alike; only the first nsvwl
				// entries reach atoms, through setFunctionalGroupColors.
				fcg_col = new int[natom];
					    	    
				while ((line = br.readLine()) != null) {
					if (line.contains("FCG_COLR:")) {
				
		    	    	// Same 40-per-line layout as the family types. Codes map 0 to white, 1 to
		    	    	// medium gray, 2 blue, 3 red, 6 yellow, 7 bright green and any other code
		    	    	// to medium gray; each line's first value is converted before the inner
		    	    	// loop with the same mapping.
		    	    	int nline = natom/40;
		    	    	int nrem = natom - 40*nline;
		    	    
		    	    	for (int k = 0; k < nline; k++) {
	    	    	    	int p = 0;
	    	    	    	line = br.readLine();
	    	    	    	line = line.trim();
	    	    	    	s = line.split("\\s+");
	    	    	    	int ncol = Integer.parseInt(s[p]);
	    	    	    	p++;
	    	    	    	switch (ncol) {
	    	    	    	case 0:
	    	    	    		fcg_col[40*k] = QuasarX.kColWhite;
	    	    	    		break;
	    	    	    	case 1:
	    	    	    		fcg_col[40*k] = QuasarX.kColMediumgray;
	    	    	    		break;
	    	    	    	case 2:
	    	    	    		fcg_col[40*k] = QuasarX.kColBlue;
	    	    	    		break;
	    	    	    	case 3:
	    	    	    		fcg_col[40*k] = QuasarX.kColRed;
	    	    	    		break;
	    	    	    	case 6:
	    	    	    		fcg_col[40*k] = QuasarX.kColYellow;
	    	    	    		break;
	    	    	    	case 7: 
	    	    	    		fcg_col[40*k] = QuasarX.kColBrightgreen;
	    	    	    		break;
	    	    	    	default:
	    	    	    		fcg_col[40*k] = QuasarX.kColMediumgray;
	    	    	    		break;
	    	    	    	}
		    	    		for (int m = 40*k+1; m < 40*k+40; m++) {		    		    	    		    	
		    	    			ncol = Integer.parseInt(s[p]);
		    	    			p++;
		    	    			switch (ncol) {
		    	    	    		case 0:
		    	    	    			fcg_col[m] = QuasarX.kColWhite;
		    	    	    			break;
		    	    	    		case 1:
		    	    	    			fcg_col[m] = QuasarX.kColMediumgray;
		    	    	    			break;
		    	    	    		case 2:
		    	    	    			fcg_col[m] = QuasarX.kColBlue;
		    	    	    			break;
		    	    	    		case 3:
		    	    	    			fcg_col[m] = QuasarX.kColRed;
		    	    	    			break;
		    	    	    		case 6:
		    	    	    			fcg_col[m] = QuasarX.kColYellow;
		    	    	    			break;
		    	    	    		case 7:
		    	    	    			fcg_col[m] = QuasarX.kColBrightgreen;
		    	    	    			break;
		    	    	    		default:
		    	    	    			fcg_col[m] = QuasarX.kColMediumgray;
		    	    	    			break;
		    	    	    		}
		    	        	 }
		    	    	} 
		    	    	if (nrem > 0) {	
	    	    	    	int p = 0;
	    	    	    	line = br.readLine();
	    	    	    	line = line.trim();
	    	    	    	s = line.split("\\s+");
	    	    	    	int ncol = Integer.parseInt(s[p]);
	    	    	    	p++;
	    	    	    	switch (ncol) {
	    	    	    	case 0:
	    	    	    		fcg_col[40*nline] = QuasarX.kColWhite;
	    	    	    		break;
	    	    	    	case 1:
	    	    	    		fcg_col[40*nline] = QuasarX.kColMediumgray;
	    	    	    		break;
	    	    	    	case 2:
	    	    	    		fcg_col[40*nline] = QuasarX.kColBlue;
	    	    	    		break;
	    	    	    	case 3:
	    	    	    		fcg_col[40*nline] = QuasarX.kColRed;
	    	    	    		break;
	    	    	    	case 6:
	    	    	    		fcg_col[40*nline] = QuasarX.kColYellow;
	    	    	    		break;
	    	    	    	case 7:
	    	    	    		fcg_col[40*nline] = QuasarX.kColBrightgreen;
	    	    	    		break;
	    	    	    	default:
	    	    	    		fcg_col[40*nline] = QuasarX.kColMediumgray;
	    	    	    		break;
	    	    	    	}
	    	    	    	for (int m = 40*nline+1; m < 40*nline+nrem; m++) {
		    	        	    ncol = Integer.parseInt(s[p]);
		    	        	    p++;
		    	    	    	switch (ncol) {
		    	    	    	case 0:
		    	    	    		fcg_col[m] = QuasarX.kColWhite;
		    	    	    		break;
		    	    	    	case 1:
		    	    	    		fcg_col[m] = QuasarX.kColMediumgray;
		    	    	    		break;
		    	    	    	case 2:
		    	    	    		fcg_col[m] = QuasarX.kColBlue;
		    	    	    		break;
		    	    	    	case 3:
		    	    	    		fcg_col[m] = QuasarX.kColRed;
		    	    	    		break;
		    	    	    	case 6:
		    	    	    		fcg_col[m] = QuasarX.kColYellow;
		    	    	    		break;
		    	    	    	case 7:
		    	    	    		fcg_col[m] = QuasarX.kColBrightgreen;
		    	    	    		break;
		    	    	    	default:
		    	    	    		fcg_col[m] = QuasarX.kColMediumgray;
		    	    	    		break;
		    	    	    	}
		    	        	}	    	     	
		    	    	}
		    	    	// The line after the colour block is skipped, then the flag is raised and
		    	    	// the colours are copied to the ligand atoms at once.
		    	    	line = br.readLine();		    	 
		    	    	QuasarX.fncGrpAna_col = true;
		    	    	setFunctionalGroupColors();
					}
				}		    
				fr.close();					
			
				fr = new FileReader(file);
				br = new BufferedReader(fr);
			
			while ((line = br.readLine()) != null) {
			    // PLT_DATA gives test and training counts; that many rows follow, each a ligand
			    // name and six numbers for one QuasarAve, in that order.
			    if (line.contains("PLT_DATA:")) {
			    	aver.clear();
                    plotFlag = true;
                    line = line.trim();
					s = line.split("\\s+");	
		    	    int ntest = Integer.parseInt(s[1]);
		    	    int ntrai = Integer.parseInt(s[2]);
		    	    nte_sml = ntest;
		    	    nrx = ntrai + ntest;
		    	    QuasarX.logText.append(String.format("\n Processing %d dG(exp)/dG(prd) data pairs\n", nrx));
                    
		    	    //  Get dG(exp)/dG(prd) data ***
		    	    for (int n = 0; n < nrx; n++) {
		    	    	QuasarAve av = new QuasarAve();			    	    	
		    	    	line = br.readLine();
		    	    	line = line.trim();
				    	s = line.split("\\s+");
			    	    av.lig_sml_nam = s[0];
			    	    av.dg0_sml = Double.parseDouble(s[1]);
				    	av.dgp_ave = Double.parseDouble(s[2]);
				    	av.esd = Double.parseDouble(s[3]);
				    	av.dgp_ave_crop = Double.parseDouble(s[4]);
				    	av.esd_crop = Double.parseDouble(s[5]);
				    	av.crv_wgt = Double.parseDouble(s[6]);
				    	aver.add(av);
				    }
				    
				    // The statistics line needs at least 8 tokens. With 9, s[8] is off_fac; with
				    // 10, s[8]'s first letter is the crop flag and s[9] is off_fac; with 8, both
				    // keep their previous values.
				    line = br.readLine();
					line = line.trim();
			    	s = line.split("\\s+");
					acvr2 = Double.parseDouble(s[1]);
					arc = Double.parseDouble(s[2]);
					aprr2 = Double.parseDouble(s[3]);
					rms = Double.parseDouble(s[4]);
					rms_test = Double.parseDouble(s[5]);
					atrai_max = Double.parseDouble(s[6]);
					atest_max = Double.parseDouble(s[7]);
					if (s.length == 9) {
						off_fac = Double.parseDouble(s[8]);
			    	} else if (s.length == 10) {
			    		crop_flg = s[8].charAt(0);
			    		off_fac = Double.parseDouble(s[9]);
			    	}
			    	// The next line holds the cropped statistics in s[1] to s[6].
			    	line = br.readLine();
					line = line.trim();
			    	s = line.split("\\s+");
					rms_crop = Double.parseDouble(s[1]);
			    	rms_test_crop = Double.parseDouble(s[2]);
			    	atrai_max_crop = Double.parseDouble(s[3]);
			    	atest_max_crop = Double.parseDouble(s[4]);
			    	acr_trai = Double.parseDouble(s[5]);
			    	acvacr_testr2 = Double.parseDouble(s[6]);
			    	// Any flag other than 's' or 'a', the blank default included, becomes 'n'.
			    	if (crop_flg != 's' && crop_flg != 'a') crop_flg = 'n';									    			    
	         	}
			}         	 
		    fr.close();
			    
			// Checks each ligand's own envelope file, <residue>.env in envDirectoryPath. The first
			// token of its first line is the model count: the first ligand's must be nonzero and
			// every other ligand's must match it. Each model block starts with a header naming the
			// ligand; inf_typ and inf_siz are overwritten for each file, so the last ligand's file
			// decides them.
			ifm_act = 0;
			int nres = -1;
			for (int i1 = 0; i1 < nsvwl; i1++) {
				QuasarAtom at = atom.get(i1);
				// arnum[1] changes at each ligand's first atom, so each ligand's file is opened
				// once.
				if (at.arnum[1] != nres) {
					nres = at.arnum[1];
					// *** Set up path to local QUASAR folder ***
					String filePath = envDirectoryPath + at.arnam[1] + ".env";
					File fp = new File(filePath);
						
	                try {	
						fr = new FileReader(fp);
						br = new BufferedReader(fr);
						
						line = br.readLine();
                        line = line.trim();
						s = line.split("\\s+");		// ifm_act	
						int ifm_act_cur = Integer.parseInt(s[0]);
						if (ifm_act == 0) {
							ifm_act = ifm_act_cur;
							if (ifm_act == 0) {
								// *** Put up error message
								JOptionPane.showMessageDialog(null,
										"Invalid file format for envelope files",
										"Error",
										JOptionPane.ERROR_MESSAGE);
								fr.close();
								return;
							}
						}
						if (ifm_act_cur != ifm_act) {
							// *** Put up error message
							JOptionPane.showMessageDialog(null,
									"Inconsistent number of induced-fit models within envelope files",
									"Error",
									JOptionPane.ERROR_MESSAGE);
							fr.close();
							return;
						}
				        		
						// **** Read envelope files ****
						for (int j = 0; j < ifm_act; j++) {
							line = br.readLine();
							line = line.trim();
						
							s = line.split("\\s+");
							String resnam = s[0];

							inf_typ[j] = Integer.parseInt(s[2]);
							inf_siz[j] = Double.parseDouble(s[3]);
							
							if (!resnam.equals(at.arnam[1])) {
								// *** Put up error message
								JOptionPane.showMessageDialog(null,
										"Ligand envelope filename mismatch",
										"Error",
										JOptionPane.ERROR_MESSAGE);
								fr.close();
								return;
							}						
							// The rest of each model block, one line per particle as counted from
							// the atom records, is read and ignored.
							for (int k = nsvwl; k < natom; k++) {
								// Read and ignore data                     
								line = br.readLine();
							}
										    				    
						}
						fr.close();
	                } catch (FileNotFoundException exception) {
						// **** Put up error message
						JOptionPane.showMessageDialog(null,
								"File not found exception",
								"Error",
								JOptionPane.ERROR_MESSAGE);
						return;
					}	                
				}
			}
			br.close();
		} catch (FileNotFoundException exception) {
				// **** Put up error message
				JOptionPane.showMessageDialog(null,
						"File not found exception",
						"Error",
						JOptionPane.ERROR_MESSAGE);
				return;
		}catch (IOException exception) {
					// **** Put up error message
					JOptionPane.showMessageDialog(null,
							"File reading exception",
							"Error",
							JOptionPane.ERROR_MESSAGE);
					return;	
		}
		
		// *** Set up nonbond parameters ***
    	nonbondList(0);
    	
    	// **** Extract relevant energy values ****
    	double dgmin = 1.0e12; double dgmax = -1.0e12;
    	// Extremes start at plus or minus 1e12 so the first ligand sets every minimum and maximum.
    	double dsmin = 1.0e12; double dsmax = -1.0e12;
    	double tsmin = 1.0e12; double tsmax = -1.0e12;
    	double demin = 1.0e12; double demax = -1.0e12;
    	double ibmin = 1.0e12; double ibmax = -1.0e12;
    	String label;
    	int j = 0;
    	
    	try {
    		QuasarX.log.write("\n     Ligand   dGo(exp)   dG(slv)    TdS  dE(int)  IBE(proj)\n");
	    	QuasarX.log.write("     ------------------------------------------------------\n\n");	    		
	    	for (int n = 0; n < nligmax; n++) {
	    		// *** Get atom index of first atom in current ligand ***
	    		for (int m = 0; m < natom; m++) {
 					// Finds the first atom whose arnum[1] equals n, to print that ligand's residue
 					// name; if none matches, j keeps the previous ligand's value.
 					QuasarAtom qa = atom.get(m);
 					if (qa.arnum[1] == n) {
	 					j = m;
	 					break;
 					}
	    		}
	    		
	    		if (n >= 0 && n < ntest_lig) {
	    		    	label = "*";
	    	    } else {
	    				label = " ";
	    		}
	         	
	    		QuasarEnergy en = energy.get(n);
	    		// The projected binding energy is dG0 + dG(slv) + TdS minus the internal energy:
	    		// -8.0 + 3.0 + 1.5 - 0.5 gives -4.0. It is kept on the entry as well as logged.
	    		en.ibe = en.dg0 + en.dgs + en.tds - en.lig_int_energy;	    		
	    		QuasarX.log.write(String.format("     %s %-4s:%10.3f%10.3f%7.1f%9.3f %10.3f\n",
		    	 		label,atom.get(j).arnam[1],
		    	 		en.dg0,en.dgs,en.tds,en.lig_int_energy,en.ibe));
		    	if (en.dg0 < dgmin) dgmin = en.dg0;
		    	if (en.dg0 > dgmax) dgmax = en.dg0;
		    	if (en.dgs < dsmin) dsmin = en.dgs;
		    	if (en.dgs > dsmax) dsmax = en.dgs;
		    	if (en.tds < tsmin) tsmin = en.tds;
		    	if (en.tds > tsmax) tsmax = en.tds;
 				if (en.lig_int_energy < demin) demin = en.lig_int_energy;
 				if (en.lig_int_energy > demax) demax = en.lig_int_energy;
 				if (en.ibe < ibmin) ibmin = en.ibe;
 				if (en.ibe > ibmax) ibmax = en.ibe;	    		
            }	   
        QuasarX.log.write("     ------------------------------------------------------\n\n");
    	QuasarX.log.write(String.format("     Min.  :%10.3f%10.3f%7.1f%9.3f %10.3f\n",
			dgmin,dsmin,tsmin,demin,ibmin));
    	QuasarX.log.write(String.format("     Max.  :%10.3f%10.3f%7.1f%9.3f %10.3f\n",
    		dgmax,dsmax,tsmax,demax,ibmax));
    	QuasarX.log.write(String.format("     Rng.  :%10.3f%10.3f%7.1f%9.3f %10.3f\n",
    		dgmax-dgmin,dsmax-dsmin,tsmax-tsmin,demax-demin,ibmax-ibmin));
    	QuasarX.log.write("     ------------------------------------------------------\n\n");
    	} catch (IOException e) {
    	}
 
        double sdg= 0.0;
        for (int n = ntest_lig; n < nligmax; n++) {
        	QuasarEnergy en = energy.get(n);
        	sdg += en.dg0;
        }
		// Mean dG0 over the training ligands, indices ntest_lig to nligmax-1. Both spreads below
		// are measured about this training mean; with no training ligands the double division
		// gives NaN.
		double mdg = sdg/(nligmax - ntest_lig);
		sdg = 0.0; double xdg = 0.0;
		
		for (int n = ntest_lig; n < nligmax; n++) {
        	QuasarEnergy en = energy.get(n);
			sdg += (en.dg0 - mdg) * (en.dg0 - mdg);
			if (Math.abs(en.dg0 - mdg) > xdg) xdg = Math.abs(en.dg0 - mdg);				
		}
		// Training values -7 and -9 give mean -8 and rms1 1; a single test value of -10 then gives
		// rms2 2.
		rms1 = Math.sqrt(sdg/(nligmax - ntest_lig));
		
		sdg = 0.0;
		xdg = 0.0;
		for (int n = 0; n < ntest_lig; n++) {
        	QuasarEnergy en = energy.get(n);
			sdg += (en.dg0 - mdg) * (en.dg0 - mdg);
			if (Math.abs(en.dg0 - mdg) > xdg) xdg = Math.abs(en.dg0 - mdg);		
		}
		// With ntest_lig 0 this is NaN. The steps below depend on their order: generateVectors
		// needs subdon and subacc from analyzeLigand and arnum[7], [8] and [10] from nonbondList,
		// and centerModel shifts the vectors that transferToDisplay builds.
		rms2 = Math.sqrt(sdg/ntest_lig);
		
		
		// **** Generate vectors ****
        generateVectors();
        // **** Transfer to Display ArrayLists ****
        transferToDisplay();
        // **** Set atom colors ****
        setAtomColors();
        // *** Transfer VWL particle props. ****
        transferVWLType();
        //  **** Center model ****
    	centerModel();    	
    	generateViewParts();				// Generate 'viewparts' for hiding VWL particles
	}
	
	/**
	 * Adds bonds inside one ligand's range [nfirst, nlast), then angles from those bonds. A pair
	 * bonds when its distance is below 0.518 times the sum of two per-element values: C and H give
	 * 0.518 × (1.850 + 1.375) ≈ 1.671, so a 1.09 C-H distance bonds; C and C give ≈ 1.917, so 1.54
	 * bonds and 2.5 does not. nbond and nangle run across ligands and are reset only for ligand 0.
	 */
	private static void connectivity(int nlig, int nfirst, int nlast, String resname) {
		
		int nbl = 0;			// Used for ligand bond and angles extremes in arrays
		int nsize = nlast - nfirst;
		String lignam[][] = new String[nsize][2];
		double coordl[][] = new double[nsize][3];
		
		// nbl is the index of this ligand's first bond, so the angle search pairs only this
		// ligand's bonds.
		if (nlig == 0) {
			nbl = 0;
		} else {
			nbl = nbond;
		}
			
		int latom = 0;
		for (int n = nfirst; n < nlast; n++) {
		    QuasarAtom at = atom.get(n);
			lignam[latom][0] = at.arnam[0];
			lignam[latom][1] = at.arnam[1];
			coordl[latom][0] = at.xf[0];
			coordl[latom][1] = at.xf[1];
			coordl[latom][2] = at.xf[2];
			latom ++;
		}
		
		// **** Determine bonds ****
		double fac = 0.518;
		if (nlig == 0) {
			nbond = 0;
		    nangle = 0;
		}
		for (int n = 0; n < latom-1; n++) {
			for (int m = n+1; m < latom; m++) {
				double dx = coordl[n][0] - coordl[m][0];
				double dy = coordl[n][1] - coordl[m][1];
				double dz = coordl[n][2] - coordl[m][2];
				double dst = Math.sqrt(dx*dx+dy*dy+dz*dz);
				String s1 = lignam[n][0];				
				char ch2 = ' ';
				char ch1 = s1.charAt(0);
				// The element comes from the first one or two characters: CL and BR are matched as
				// pairs, while C, B and any unlisted letter fall back to 1.850.
				if (s1.length() > 1) ch2 = s1.charAt(1);				
				double dv1; double dv2;
				if (ch1 == 'H') {
				      dv1 = 1.375;
				} else if (ch1 == 'O') {
				      dv1 = 1.650;
				} else if (ch1 == 'N') {
				      dv1 = 1.850;
				} else if (ch1 == 'S') {
				      dv1 = 2.000;
				} else if (ch1 == 'P') {
				      dv1 = 2.100;
				} else if (ch1 == 'F') {
				      dv1 = 1.550;
				} else if (ch1 == 'C' && ch2 == 'L') {
				      dv1 = 1.950;
				} else if (ch1 == 'B' && ch2 == 'R') {
				      dv1 = 2.150;
				} else if (ch1 == 'I') {
				      dv1 = 2.350;
				} else {
				      dv1 = 1.850;
				}

				s1 = lignam[m][0];
				ch2 = ' ';
				ch1 = s1.charAt(0);
				if (s1.length() > 1)
				      ch2 = s1.charAt(1);

				if (ch1 == 'H') {
				      dv2 = 1.375;
				} else if (ch1 == 'O') {
				      dv2 = 1.650;
				} else if (ch1 == 'N') {
				      dv2 = 1.850;
				} else if (ch1 == 'S') {
				      dv2 = 2.000;
				} else if (ch1 == 'P') {
				      dv2 = 2.100;
				} else if (ch1 == 'F') {
				      dv2 = 1.550;
				} else if (ch1 == 'C' && ch2 == 'L') {
				      dv2 = 1.950;
				} else if (ch1 == 'B' && ch2 == 'R') {
				      dv2 = 2.150;
				} else if (ch1 == 'I') {
				      dv2 = 2.350;
				} else {
				      dv2 = 1.850;
				}

				double dv = dv1+dv2;

				// Because m > n, each pair is stored as (lower, higher) global index.
				if (dst < fac*dv) {
					QuasarBond bo = new QuasarBond();
    				bo.b1 = n+nfirst;
    				bo.b2 = m+nfirst; 				
    				bond.add(bo);    				
					nbond ++;
				}
				
			}
		}

		// **** Determine angles
		for (int k = nbl; k < nbond; k++) {
			// Every two bonds of this ligand that share an atom give one angle with the shared
			// atom in the middle: bonds (1,2) and (2,3) give 1-2-3, and (1,2) with (1,5) give
			// 2-1-5. The four branches cover which ends meet.
			for (int l = k+1; l < nbond; l++) {
				QuasarAngle ang = new QuasarAngle();
				if (bond.get(k).b2 == bond.get(l).b1) {
                    ang.a1 = bond.get(k).b1;
                    ang.a2 = bond.get(k).b2;
                    ang.a3 = bond.get(l).b2;
                    angle.add(ang);
					nangle ++;
				} else if (bond.get(k).b2 == bond.get(l).b2) {
                    ang.a1 = bond.get(k).b1;
                    ang.a2 = bond.get(k).b2;
                    ang.a3 = bond.get(l).b1;
                    angle.add(ang);
					nangle ++;
				} else if (bond.get(k).b1 == bond.get(l).b2) {
                    ang.a1 = bond.get(l).b1;
                    ang.a2 = bond.get(k).b1;
                    ang.a3 = bond.get(k).b2;
                    angle.add(ang);
					nangle ++;
				} else if (bond.get(k).b1 == bond.get(l).b1) {	
                    ang.a1 = bond.get(k).b2;
                    ang.a2 = bond.get(k).b1;
                    ang.a3 = bond.get(l).b2;
                    angle.add(ang);
					nangle ++;
				}	
			}
		}  
		QuasarX.logText.setCaretPosition(QuasarX.logText.getDocument().getLength());

	}		

	// ****  Set up hydrogen bond donors and acceptors ****
	private static void analyzeLigand(int nlig, int nfirst, int nlast) {

		int nhb = 0;
		int nh = 0; 
		int nd = 0;
		int nab = 0;
		int nac = 0; 
		String hbtype = "";

		// Fills don, acc, subdon and subacc for one ligand and sets arnum[11] to 1, 2 or 3 for O,
		// N or S: the partner's element for a hydrogen, the atom's own for an acceptor. Its bond
		// and angle searches scan the global lists, so connectivity must already have run for this
		// ligand.
		don[nlig] = 0;
		acc[nlig] = 0;
		nhb = 0;

		
	    // **** Scan coordinates to determine hydrogens
		// **** Concurrently set atarnum to indicate donor/acceptor atoms
		
	    for (int n = nfirst; n < nlast; n ++) {
	    	QuasarAtom at = atom.get(n);
		    at.arnum[11] = 0;
		    hbtype = "";
		    // A hydrogen is any name starting with H except HC; its partner is the other atom of
		    // the first bond that contains it.
		    if (at.arnam[0].charAt(0) == 'H' && !at.arnam[0].equals("HC")) {
	    		nh = n;
	    		nd = -1;
	    		nhb ++;

	    	    // **** Find donor atom of current hydrogen
		    	for (int m = 0; m < nbond; m ++) {
	    			if (nh == bond.get(m).b2) {
	    				nd = bond.get(m).b1;
	    				if (atom.get(nd).arnam[0].charAt(0) == 'O') {
	    	        		at.arnum[11] = 1;
	    	        	} else if (atom.get(nd).arnam[0].charAt(0) == 'N') {
	    	        		at.arnum[11] = 2;
	    	        	} else if (atom.get(nd).arnam[0].charAt(0) == 'S') {
	    	        		at.arnum[11] = 3;
	    	        	}
	    				break;
	    			} else if (nh == bond.get(m).b1) {
	    				nd = bond.get(m).b2;
	    				if (atom.get(nd).arnam[0].charAt(0) == 'O') {
	    	        		at.arnum[11] = 1;
	    	        	} else if (atom.get(nd).arnam[0].charAt(0) == 'N') {
	    	        		at.arnum[11] = 2;
	    	        	} else if (atom.get(nd).arnam[0].charAt(0) == 'S') {
	    	        		at.arnum[11] = 3;
	    	        	}
	    				break;
	    			}
	    		}

		    	// **** Build subdon array
		    	int a1 = nlig*nlmax*3 + don[nlig]*3;

		    	// Donor record k of ligand nlig starts at nlig*nlmax*3 + k*3 and holds (hydrogen,
		    	// partner, type); ligand 1 with nlmax 30 puts its third donor at 90 + 6 = 96. NP
		    	// and N3 are tested before the generic N so they get type 3, not 2; O gives 1,
		    	// other N 2, S 4, anything else 0.
		    	if (atom.get(nd).arnam[0].equals("NP") || atom.get(nd).arnam[0].equals("N3")) {
	    			hbtype = ">N(+)-H--->";
	    			subdon[a1] = nh;
	    			subdon[a1+1] = nd;
	    			subdon[a1+2] = 3;
	    		} else if (atom.get(nd).arnam[0].charAt(0) == 'O') {
	    			hbtype = "  R-O-H--->";
	    			subdon[a1] = nh;
	    			subdon[a1+1] = nd;
	    			subdon[a1+2] = 1;
	    		} else if (atom.get(nd).arnam[0].charAt(0) == 'N') {
	    			hbtype = "   >N-H--->";
	    			subdon[a1] = nh;
	    			subdon[a1+1] = nd;
	    			subdon[a1+2] = 2;
	    		} else if (atom.get(nd).arnam[0].charAt(0) == 'S') {
	    			hbtype = "   -S-H--->";
	    			subdon[a1] = nh;
	    			subdon[a1+1] = nd;
	    			subdon[a1+2] = 4;
	    		} else {
	    			hbtype = "?";
	    			subdon[a1] = nh;
	    			subdon[a1+1] = nd;
	    			subdon[a1+2] = 0;
	    		}

				int n1 = don[nlig];
				n1 ++;
				don[nlig] = n1;

	    	} else if (at.arnam[0].equals("O")  || at.arnam[0].equals("O2") || 
                at.arnam[0].equals("OP") || at.arnam[0].equals("OE") || 
                at.arnam[0].equals("OH") || at.arnam[0].equals("OW") ||
                at.arnam[0].equals("OW3") || at.arnam[0].equals("OW2") || 
                at.arnam[0].equals("OS") || at.arnam[0].equals("OM") || 
	        	at.arnam[0].equals("NB") || at.arnam[0].equals("NC") || 
	        	at.arnam[0].equals("NE") || at.arnam[0].equals("NM") || 
                at.arnam[0].equals("NT") || at.arnam[0].equals("S") || 
	        	at.arnam[0].equals("SR") || at.arnam[0].equals("SK") || 
	        	at.arnam[0].equals("SH") || at.arnam[0].equals("SM")) {

	    		// Acceptors are picked by exact name in the list above; the loop below takes naa
	    		// as the first bonded partner found, or -1 if none.
	    		if (at.arnam[0].charAt(0) == 'O') {
	        		at.arnum[11] = 1;
	        	} else if (at.arnam[0].charAt(0) == 'N') {
	        		at.arnum[11] = 2;
	        	} else if (at.arnam[0].charAt(0) == 'S') {
	        		at.arnum[11] = 3;
	        	}

				int na = n;
				int naa = -1;

				for (int m = 0; m < nbond; m ++) {
					if (na == bond.get(m).b2) {
						naa = bond.get(m).b1;
						break;
					} else if (na == bond.get(m).b1) {
						naa = bond.get(m).b2;
						break;
					}
				}

				// Acceptor record k starts at nlig*nlmax*9 + k*9: [0] acceptor, [1] its partner,
				// [2] a second neighbour, [3] type, [4] to [6] lone-pair switches, [8] set later
				// by generateVectors.
				nhb ++;

				// **** Build subacc array
				int a2 = nlig*nlmax*9 + acc[nlig]*9;

				// Plain O bonded to C gives type 1, to P or S 6, to anything else 0. The other
				// names map to fixed types, several sharing one: OH, OS and NM give 3, NC and NE
				// 5, SH, S and SR 9, SM and OM 10.
				if (at.arnam[0].equals("O")) {
					if (atom.get(naa).arnam[0].charAt(0) == 'C') {
						hbtype = "   >C=O--->";
						subacc[a2] = na;
						subacc[a2+1] = naa;
						subacc[a2+2] = 0;
						subacc[a2+3] = 1;
					} else if (atom.get(naa).arnam[0].charAt(0) == 'P') {
						hbtype = "   >P=O--->";
						subacc[a2] = na;
						subacc[a2+1] = naa;
						subacc[a2+2] = 0;
						subacc[a2+3] = 6;
					} else if (atom.get(naa).arnam[0].charAt(0) == 'S') {
						hbtype = "   >S=O--->";
						subacc[a2] = na;
						subacc[a2+1] = naa;
						subacc[a2+2] = 0;
						subacc[a2+3] = 6;
					} else {
						hbtype = "?";
						subacc[a2] = na;
						subacc[a2+1] = naa;
						subacc[a2+2] = 0;
						subacc[a2+3] = 0;
					}
				} else if (atom.get(na).arnam[0].equals("O2")) {
					hbtype = "  R-COO--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 2;
				} else if (atom.get(na).arnam[0].equals("OH")) {
					hbtype = " R-O(H)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 3;
				} else if (atom.get(na).arnam[0].equals("OW")) {
					hbtype = "  HO(H)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 7;
				} else if (atom.get(na).arnam[0].equals("OW3")) {
					hbtype = "  HO(H)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 11;				
				} else if (atom.get(na).arnam[0].equals("OW2")) {
					hbtype = "  HO(H)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 12;
				} else if (atom.get(na).arnam[0].equals("OS")) {
					hbtype = ">O(sug)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 3;
				} else if (atom.get(na).arnam[0].equals("NM")) {
					hbtype = "  >N(-)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 3;
				} else if (atom.get(na).arnam[0].equals("NB")) {
					hbtype = " 5rng>N--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 4;
				} else if (atom.get(na).arnam[0].equals("NC")) {
					hbtype = " 6rng>N--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 5;
				} else if (atom.get(na).arnam[0].equals("NE")) {
					hbtype = "     =N--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 5;
				} else if (atom.get(na).arnam[0].equals("NT")) {
					hbtype = "amine >N-->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 13;
				} else if (atom.get(na).arnam[0].equals("OP")) {
					hbtype = "   >P-O--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 6;
				} else if (atom.get(na).arnam[0].equals("OE")) {
					hbtype = ">O(eth)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 8;
				} else if (atom.get(na).arnam[0].equals("SH")) {
					hbtype = "  -S(H)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 9;
				} else if (atom.get(na).arnam[0].equals("S")) {
					hbtype = "     >S--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 9;
				} else if (atom.get(na).arnam[0].equals("SR")) {
					hbtype = "arom.>S--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 9;
				} else if (atom.get(na).arnam[0].equals("SK")) {
					hbtype = "   >C=S--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 1;
				} else if (atom.get(na).arnam[0].equals("SM")) {
					hbtype = " R-S(-)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 10;
				} else if (atom.get(na).arnam[0].equals("OM")) {
					hbtype = " R-O(-)--->";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 10;
				} else {
					hbtype = "?";
					subacc[a2] = na;
					subacc[a2+1] = naa;
					subacc[a2+2] = 0;
					subacc[a2+3] = 0;
				} 

				//  **** Find other bonded atom if necessary *****
				int natype = subacc[a2+3];
				// Types 1, 2 and 6 take the second neighbour from an angle centred on the partner,
				// so it is bonded to the partner; other nonzero types take it from an angle
				// centred on the acceptor, at the end that is not the partner.
				if (natype == 1 || natype == 2 || natype == 6) {

					// **** Look for unique bonded atom so that geometry
					// can be built if this is the only bond
					for (int i = 0; i < nangle; i++) {
						if (naa == angle.get(i).a2) {
							if (na == angle.get(i).a1) {
								nab = angle.get(i).a3;
								break;
							} else if (na == angle.get(i).a3) {
								nab = angle.get(i).a1;
								break;
							}
						}
					}
					
				} else if (natype != 0) {
					for (int i = 0; i < nangle; i++) {
						if (na == angle.get(i).a2) {
							if (naa == angle.get(i).a1) {
								nab = angle.get(i).a3;
								break;
							} else {
								nab = angle.get(i).a1;
								break;
							}
						}
					}
				}
				subacc[a2+2] = nab;
				
				if (natype == 13) {
					for (int i = 0; i < nangle; i++) {
						if (na == angle.get(i).a2) {
							if (naa == angle.get(i).a1) {
								if (angle.get(i).a3 != nab) {
									nac = angle.get(i).a3;
									break;
								}
							} else if (naa == angle.get(i).a3) {
								if (angle.get(i).a1 != nab) {
									nac = angle.get(i).a1;
									break;
								} 
							} else if (nab == angle.get(i).a1) {
								if (angle.get(i).a3 != naa) {
									nac = angle.get(i).a3;
									break;
								}
							} else if (nab == angle.get(i).a3) {
								if (angle.get(i).a1 != naa) {
									nac = angle.get(i).a1;
									break;
								} 
							}
						}
					}
				} else {
					nac = 0;
				}

				a2 = nlig*nlmax*9 + acc[nlig]*9;
				// **** Turn on lone pairs
				switch (natype) {
				case 1:
				case 2:
				case 8:
				case 9:
					subacc[a2+4] = 0;
					subacc[a2+5] = 0;
					subacc[a2+6] = -1;
					break;
				case 3:
				case 6:
				case 7:
					subacc[a2+4] = 0;
					subacc[a2+5] = 0;
					subacc[a2+6] = 0;
					break;
				case 10:
					subacc[a2+4] = 0;
					subacc[a2+5] = 0;
					subacc[a2+6] = 0;
					break;
				case 4:
				case 5:
					subacc[a2+4] = 0;
					subacc[a2+5] = -1;
					subacc[a2+6] = -1;
					break;
				case 13:
					subacc[a2+4] = 0;
					subacc[a2+5] = -1;
					subacc[a2+6] = -1;
					break;
				case 11:
					subacc[a2+4] = 0;
					subacc[a2+5] = 0;
					subacc[a2+6] = -1;
					break;
				case 12:
					subacc[a2+4] = -1;
					subacc[a2+5] = -1;
					subacc[a2+6] = 0;
					break;
				default:
					subacc[a2+4] = -1;
					subacc[a2+5] = -1;
					subacc[a2+6] = -1;
					break;
				}

				// **** Increment number of acceptors on current ligand
				acc[nlig] ++;
	    	}
	    }
	}

    /**
     * Copies the FCG_COLR colours onto the ligand atoms, indices below nsvwl; fcg_col must already
     * be filled, which readModel does just before calling this.
     */
    public static void setFunctionalGroupColors() {                             // Set All Functional Group Colors
        for (int n = 0; n < nsvwl; n++) {
        	QuasarAtom qa = atom.get(n);
        	qa.color = fcg_col[n];    		    		
        }
     }
	
	/**
	 * Types every record from nstart on: a van der Waals class from QuasarX's tables in arnum[2],
	 * a class flag in arnum[5], an H-bond flag in arnum[6], and donor or acceptor partners in
	 * arnum[3], [4] and [7] to [10]. It needs the full bond and angle lists; an unknown atom name
	 * shows a dialog and returns, leaving later records untyped.
	 */
	private static void nonbondList(int nstart) {
		
		// Set up nonbond parameters and assign atoms and lone pairs to types
		
		for(int n = nstart; n < natom; n++) {
			QuasarAtom at = atom.get(n);
			String atnam = at.arnam[0];
			String resnam = at.arnam[1];
			
			boolean flag = false;
		    int vtype = 0;
		    // Once a name matches, flag ends the inner loop for every later class, so the first
		    // match wins. A match in class ntype-3 is stored as ntype-4.
		    for (int j = 0; j < QuasarX.ntype; j++) {
                for (int k = 0; k < QuasarX.vdweqv[j] && !flag; k++) {
                    if (atnam.equals(QuasarX.vdwtyp[j][k])) {
                        if (j == QuasarX.ntype - 3) {
                            vtype = j-1;
                        } else {
                            vtype = j;
                        }
                        flag = true;
                    }
                }
            }
                
            if (!flag) {	// **** Put up error message
						String s = String.format("Atom type %s not defined in parameter file",atnam);
						JOptionPane.showMessageDialog(null,
								s,
								"Error",
								JOptionPane.ERROR_MESSAGE);
						return;
					}
		    
		    // *** Set type flags for hydrogen bonding ***		    
		    int itype;
		    // Positive flags mark hydrogens (2 for HO and HW, 16 for H, H2, H3 and HN, 128 for
		    // HS); negative flags mark acceptors (-4 for the N names, -2 for the O names, -8 for
		    // SH, SR, S and SK). HC, SM and any other name get 0 and no partner lookup.
		    if ((atnam.equals("HO")) || (atnam.equals("HW"))) {
		    	itype = 2;	// Hydroxylic H
		    } else if (atnam.equals("H") || atnam.equals("H2") || atnam.equals("H3") || 
                atnam.equals("HN")) {
                itype = 16;                 // Amide or aliphatic hydrogens
        	} else if (atnam.equals("HS")) {
        		itype = 128;
		    } else if (atnam.equals("NB") || atnam.equals("NC") || atnam.equals("NE") || 
				atnam.equals("NM") || atnam.equals("NT")) {
			    itype  = -4;		// N ligand   
		    } else if (atnam.equals("O")) {
		    	itype = -2;			// O ligand (carbox.)
		    }  else if (atnam.equals("O2") || atnam.equals("OM") || atnam.equals("OP")) {
			    itype = -2;			// O- ligand
		    }  else if (atnam.equals("OH") || atnam.equals("OS") || atnam.equals("OE")) {
			    itype = -2;			// Hydroxyl or ether O ligand
		    }  else if (atnam.equals("OW") || atnam.equals("OW3") || atnam.equals("OW2")) {
			    itype = -2;			// Water
		    }  else if (atnam.equals("SH") || atnam.equals("SR") || atnam.equals("S") 
		    	|| atnam.equals("SK")) {
			    itype = -8;			// S ligand
		    } else {
		    	itype = 0;			// Uncommon atom
		    }
                
		    // *** Set type flags for hydrophobics and b-factor ranking ***
		    int jtype; 
		    // Ligand atoms get 3 and envelope particles, whose arnum[1] is at least nligmax, get
		    // 11.
		    if (at.arnum[1] < nligmax) {
			    jtype = 3;
		    } else {
			    jtype = 11;
		    }
		    
		    at.arnum[2] = vtype;
		    at.arnum[5] = jtype;
		    at.arnum[6] = itype;
		    at.arnum[3] = 0;
		    at.arnum[4] = 0;
		    at.arnum[7] = 0;
		    at.arnum[8] = 0;
		    at.arnum[9] = 0;
		    at.arnum[10] = 0;
		    
		    // *** Find the H-bond donor heavy atom for hydrogens
		    if (at.arnum[6] > 0) {
				 // lonePairConn returns through the static nd, naa, nab, nac and natype, so they
				 // are reset before each call and read right after it.
				 int nh = n;
				 nd = 0;
				 int na = -1;
				 naa = -1;
				 nab = -1;
				 nac = -1;
				 natype = -1;
				 lonePairConn(nh,na);
				 at.arnum[3] = nh;
				 at.arnum[4] = nd;
							
			} else if (at.arnum[6] < 0) {		// Oxygens and nitrogens
							
				// For acceptors the outputs start at 0, so a lookup that finds nothing stores 0 in
				// arnum[7] to [10].
				int nh = -1;
				nd = -1;
				int na = n;
				naa = 0;
				nab = 0;
				nac = 0;
				natype = 0;

				lonePairConn(nh,na);
										
				at.arnum[7] = naa;
				at.arnum[8] = nab;
				at.arnum[9] = natype;
				at.arnum[10] = nac;
			}
	    }
	}

	/**
	 * The arguments pick the mode: a hydrogen index with na -1 puts the hydrogen's bonded atom
	 * into nd; an acceptor index with nh -1 puts its first bonded partner in naa, its type in
	 * natype, a second neighbour in nab and, for type 13, a third neighbour in nac. Types follow
	 * analyzeLigand's codes, except that plain O bonded to anything but C gets 6 here.
	 */
	private static void lonePairConn(int nh, int na) {
		
		// Used only for hydrogen bonds for building lone pairs
		if (nh >= 0 && na == -1) {
			// **** Find the covalently bonded heavy atom to a given hydrogen.
			for (int n = 0; n < nbond; n ++) {
				if (nh == bond.get(n).b2) {
					nd = bond.get(n).b1;
					return;	// natom of covalently bonded heavy atom
				} else if (nh == bond.get(n).b1) {
					nd = bond.get(n).b2;
					return;	// natom of covalently bonded heavy atom
				}
			}

			// Reached when no bond contains the hydrogen; nd then keeps the value the caller set.
			JOptionPane.showMessageDialog(null,
				"LonePairConn: H-bond donor assignment failed",
				"Error",
				JOptionPane.ERROR_MESSAGE);
			return;

	    } else {
			    //  Determine the nature of the current atom

	    	boolean flag = false;
			if (na >= 0 && nh == -1) {
				
				// Determine bonded atom for lone pair building
				for (int n = 0; n < nbond; n ++) {
					if (na == bond.get(n).b2) {
						naa = bond.get(n).b1;
						flag = true;
						break;
					} else if (na == bond.get(n).b1) {
						naa = bond.get(n).b2;
						flag = true;
						break;
					}
				}

				if (!flag) {
					JOptionPane.showMessageDialog(null,
							"LonePairConn: H-bond acceptor assignment failed",
							"Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				if (atom.get(na).arnam[0].equals("O")) {
					if (atom.get(naa).arnam[0].charAt(0) == 'C') {
						natype = 1;
					} else {
						natype = 6;
					}
				} else if (atom.get(na).arnam[0].equals("O2")) {
					natype = 2;
				} else if (atom.get(na).arnam[0].equals("OH") || atom.get(na).arnam[0].equals("OS")) {
					natype = 3;
				} else if (atom.get(na).arnam[0].equals("OW")) {
					natype = 7;
				} else if (atom.get(na).arnam[0].equals("NM")) {
					natype = 3;
				} else if (atom.get(na).arnam[0].equals("NB")) {
					natype = 4;
				} else if (atom.get(na).arnam[0].equals("NC") || atom.get(na).arnam[0].equals("NE")) {
					natype = 5;
				} else if (atom.get(na).arnam[0].equals("OP")) {
					natype = 6;
				} else if (atom.get(na).arnam[0].equals("OE")) {
					natype = 8;
				} else if (atom.get(na).arnam[0].equals("SH") || atom.get(na).arnam[0].equals("SR") || 
					atom.get(na).arnam[0].equals("S")) {
					natype = 9;
				} else if (atom.get(na).arnam[0].equals("SM")) {
					natype = 10;
				} else if (atom.get(na).arnam[0].equals("SK")) {
					natype = 1;
				} else if (atom.get(na).arnam[0].equals("OM")) {
					natype = 10;
				} else if (atom.get(na).arnam[0].equals("OW3")) {
					natype = 11;
				} else if (atom.get(na).arnam[0].equals("OW2")) {
					natype = 12;
				} else if (atom.get(na).arnam[0].equals("NT")) {
					natype = 13;	
				}

				if (natype == 1 || natype == 2 || natype == 6) {
					// Look for unique bonded atom so that geometry can be built if this is the only bond
					for (int n = 0; n < nangle; n++) {
						if (naa == angle.get(n).a2) {
							if (na == angle.get(n).a1) {
								nab = angle.get(n).a3;
								break;
							} else if (na == angle.get(n).a3) {
								nab = angle.get(n).a1;
								break;
							}
						}
					}
				} else {
					for (int n = 0; n < nangle; n++) {
						if (na == angle.get(n).a2) {
							if (naa == angle.get(n).a1) {
								nab = angle.get(n).a3;
								break;
							} else {
								nab = angle.get(n).a1;
								break;
							}
						}
					}
				}
			}
			
			// The third neighbour is an end of an angle centred on the acceptor that is neither
			// naa nor nab; lpvSetup uses nab, naa, the acceptor and this atom as a torsion.
			if (natype == 13) {				// Set up NT lone pairs
				for (int n = 0; n < nangle; n++) {
					if (na == angle.get(n).a2) {
						if (naa == angle.get(n).a1) {
							if (angle.get(n).a3 != nab) {
								nac = angle.get(n).a3;
								break;
							}
						} else if (naa == angle.get(n).a3) {
							if (angle.get(n).a1 != nab) {
								nac = angle.get(n).a1;
								break;
							} 
						} else if (nab == angle.get(n).a1) {
							if (angle.get(n).a3 != naa) {
								nac = angle.get(n).a3;
								break;
							}
						} else if (nab == angle.get(n).a3) {
							if (angle.get(n).a1 != naa) {
								nac = angle.get(n).a1;
								break;
							} 
						}
					}
				}
			}
	    }
	}
	

	/**
	 * Builds one vector per donor hydrogen and one per switched-on lone pair of every ligand.
	 * hevSetup or lpvSetup first set dx, ax and tx, then extend1 or extend2 leave the tip in xnew,
	 * ynew and znew; each record keeps tip, base atom position and base index. nvbond counts
	 * vectors across all ligands and indexes vbonds.
	 */
	private static void generateVectors() {                      // Determine Vector Positions              
        nvbond = 0;
        int a1;

        // **** Determine hydrogen vector positions ****
        for (int j = 0; j < nligmax; j ++) {
            nhev[j] = 0;
            for (int n = 0; n < don[j]; n ++) {
                a1 = 3*nlmax*j + 3*n;
                int nh = subdon[a1];
                int nd = subdon[a1+1];
                int nt = subdon[a1+2];
                hevSetup(nt);
                extend1(nd,nh);
                int k = nhev[j];
                // Records are 7 doubles apart and each ligand's block starts at j*nlmax*6
                // (j*3*nlmax*6 for lpv); transferToDisplay reads them back with the same offsets.
                int a2 = j*nlmax*6 + k*7;
                hev[a2] = xnew;
                hev[a2+1] = ynew;
                hev[a2+2] = znew;
                hev[a2+3] = atom.get(nh).xf[0];
                hev[a2+4] = atom.get(nh).xf[1];
                hev[a2+5] = atom.get(nh).xf[2];
                hev[a2+6] = nh;
                int a3 = 4*nvbond;
                
                // Vector kinds: 3 for H3 hydrogens, 1 for other hydrogens; lone pairs further down
                // get 4 on O2, OM, OP, NM and SM and 2 otherwise.
                if (atom.get(nh).arnam[0].equals("H3")) {
                    vbonds[a3] = 3;
                } else {
                    vbonds[a3] = 1;
                }
                vbonds[a3+1] = nh;
                vbonds[a3+2] = j;
                vbonds[a3+3] = k;
                nhev[j] ++;
                nvbond ++;
            }
        }     

        // **** Determine lone pair vector positions ****
        for (int j = 0; j < nligmax; j ++) {
        	nlpv[j] = 0;
			for (int n = 0; n < acc[j]; n ++) {
				a1 = j*nlmax*9 + n*9;
				int na = subacc[a1];
				int naa = subacc[a1+1];
				int nab = subacc[a1+2];
				int natype = subacc[a1+3];
				
				// The highest switch turned on sets the count, whatever the lower ones hold.
				int nlp;
				if (subacc[a1+6] == 0) {
					nlp = 3;
				} else if (subacc[a1+5] == 0) {
					nlp = 2;
				} else if (subacc[a1+4] == 0) {
					nlp = 1;
				} else {
					nlp = 0;
				}
				
				for (int l = 1; l <= nlp; l++) {
					lpvSetup(na,l,natype);
					extend2(nab,naa,na);
					int k = nlpv[j];
					// Records where this acceptor's first lone-pair vector sits within its ligand.
					if (l == 1) subacc[a1+8] = k;
					int a2 = j*3*nlmax*6 + k*7;
					lpv[a2] = xnew;
					lpv[a2+1] = ynew;
					lpv[a2+2] = znew;
					lpv[a2+3] = atom.get(na).xf[0];
					lpv[a2+4] = atom.get(na).xf[1];
					lpv[a2+5] = atom.get(na).xf[2];
					lpv[a2+6] = na;
					int a3 = 4*nvbond;
					if (atom.get(na).arnam[0].equals("O2") || atom.get(na).arnam[0].equals("OM") ||
					atom.get(na).arnam[0].equals("OP") || atom.get(na).arnam[0].equals("NM") || 
						atom.get(na).arnam[0].equals("SM")) {
						vbonds[a3] = 4;
					} else {
						vbonds[a3] = 2;
					}
					vbonds[a3+1] = na;
					vbonds[a3+2] = j;
					vbonds[a3+3] = k;
					nlpv[j] ++;
					nvbond ++;
				}
			}
        }       
	}
	
	/**
	 * Sets how far beyond the hydrogen the donor-to-hydrogen direction is extended, by subdon's
	 * donor type: 1.790 for O, 1.867 for both N types, 2.090 for S. Type 0 sets nothing, so dx
	 * keeps the last value.
	 */
	private static void hevSetup(int ndtype) {
        switch (ndtype) {
            // **** Prepare type and connect array for hydrogen vector ****
            case 1:
                dx = 1.790; break;
            case 2:
                dx = 1.867; break;
            case 3:
                dx = 1.867; break;
            case 4:
                dx = 2.090; break;                  
        }
	}
	
	/**
	 * Sets dx, ax and tx, the distance, angle and torsion in degrees that extend2 uses to place
	 * lone pair nlp of acceptor na. Types 4, 5, 8, 9 and 13 measure the actual geometry through
	 * intern from the partners nonbondList stored in arnum[7], [8] and [10], so nonbondList must
	 * run first.
	 */
	private static void lpvSetup(int na, int nlp, int natype) {
        // **** Prepare type and connect array for lone pair vector ****
        double axp;
        int i3;
        // tau converts degrees to radians, pi/180.
        double tau = Math.acos(-1.0)/180.0;
        int i1, i2, i11, i12, i21, i22;
        
        switch (natype) {
            case 1:
                if (atom.get(na).arnam[0].equals("SK")) {
                    dx = 2.540;
                } else {
                    dx = 1.790;
                }
                // Types 1 and 2 give two lone pairs with torsions 180 and 0, that is in the plane
                // of the reference atoms, at 135 and 120 degrees.
                ax = 135.0;
                if (nlp == 1) {
                    tx = 180.0;
                } else {
                    tx = 0.0;
                }
                break;
            case 2:
                dx = 1.790;
                ax = 120.0;
                if (nlp == 1) {
                    tx = 180.0;
                } else {
                    tx = 0.0;
                }
                break;
            case 3:
                if (atom.get(na).arnam[0].equals("NM")) {
                    dx = 1.890;
                } else {
                    dx = 1.790;
                }                       
                // Three lone pairs: two at 109.5 degrees with torsions plus and minus 120, the
                // third at 125.26 with torsion 180.
                if (nlp == 1) {
                    ax = 109.500;
                    tx = 120.0;
                } else if (nlp == 2) {
                    ax = 109.500;
                    tx = -120.0;
                } else {    
            	    ax = 125.26;
                    tx = 180.0;
                }
                break;              
            case 4:
            	dx = 1.890;
            	i1 = atom.get(na).arnum[7];
            	i2 = atom.get(na).arnum[8];
				intern(3,atom.get(i1).xf[0],atom.get(i1).xf[1],atom.get(i1).xf[2],
					atom.get(na).xf[0],atom.get(na).xf[1],atom.get(na).xf[2],
					atom.get(i2).xf[0],atom.get(i2).xf[1],atom.get(i2).xf[2],0,0,0);
				// Bisects the outer side of the angle i1-na-i2 that intern just stored in ang: a
				// ring angle of 108 gives ax 126.
				ax = (360-ang)/2;
				tx = 180.0;
				break;
            case 5:
                dx = 1.890;
            	i1 = atom.get(na).arnum[7];
            	i2 = atom.get(na).arnum[8];
				intern(3,atom.get(i1).xf[0],atom.get(i1).xf[1],atom.get(i1).xf[2],
					atom.get(na).xf[0],atom.get(na).xf[1],atom.get(na).xf[2],
					atom.get(i2).xf[0],atom.get(i2).xf[1],atom.get(i2).xf[2],0,0,0);
				ax = (360-ang)/2;
				tx = 180.0;
				break;							
            case 6:
                dx = 1.790;
                ax = 135.0;
                if (nlp == 1) {
                    tx = 180.0;
                } else if (nlp == 2) {
                    tx = 60.0;
                } else {
                    tx = -60.;
                }
                break;
            case 7:     
            case 11:
            case 12: 
                dx = 1.790;
                if (nlp == 1) {
                    ax = 109.400;                    
                    tx = 116.800;
                } else if (nlp == 2) {
                    ax = 109.400;
                    tx = -116.800;                  
                } else {
                    ax = 127.75;
                    tx = 180.0;
                }
                break;              
                              
            case 8: 				// Oxygen with 1 or 2 lone pair vectors
                dx = 1.790;
                if (nlp == 1) {
                	i1 = atom.get(na).arnum[7];
                	i2 = atom.get(na).arnum[8];
					intern(3,atom.get(i1).xf[0],atom.get(i1).xf[1],atom.get(i1).xf[2],
						atom.get(na).xf[0],atom.get(na).xf[1],atom.get(na).xf[2],
						atom.get(i2).xf[0],atom.get(i2).xf[1],atom.get(i2).xf[2],0,0,0);
					axp = (360.-ang)/2.;
                    // The bisector angle axp is pulled toward 90 by the factor 1 - sin(66.8
                    // degrees), about 0.081: ang 110 gives axp 125 and ax about 125 - 0.081 × 35 ≈
                    // 122.2.
                    ax = axp-(1.-Math.sin((180-113.2)*tau))*(axp-90.);
                    tx = 156.8;
                } else if (nlp == 2) {
                	i11 = atom.get(na).arnum[7];
                	i21 = atom.get(na).arnum[8];
					intern(3,atom.get(i11).xf[0],atom.get(i11).xf[1],atom.get(i11).xf[2],
						atom.get(na).xf[0],atom.get(na).xf[1],atom.get(na).xf[2],
						atom.get(i21).xf[0],atom.get(i21).xf[1],atom.get(i21).xf[2],0,0,0);
					axp= (360.-ang)/2.;
	                ax = axp-(1.-Math.sin((180-113.2)*tau))*(axp-90.);
					tx = -156.8;
	            }
                break;
                
            case 9: 				// Sulfur with 2 lone pair vectors
                dx = 2.540;
                if (nlp == 1) {
                	i11 = atom.get(na).arnum[7];
                	i21 = atom.get(na).arnum[8];
					intern(3,atom.get(i11).xf[0],atom.get(i11).xf[1],atom.get(i11).xf[2],
						atom.get(na).xf[0],atom.get(na).xf[1],atom.get(na).xf[2],
						atom.get(i21).xf[0],atom.get(i21).xf[1],atom.get(i21).xf[2],0,0,0);
					axp = (360.-ang)/2.;
                    // Same construction as type 8, with the angle fixed in the expression here and
                    // torsions of plus and minus 101.3.
                    ax = axp-(1.-Math.sin(11.299999999999997*tau))*(axp-90.);
                    tx = 101.3;
                } else {
                	i12 = atom.get(na).arnum[7];
                	i22 = atom.get(na).arnum[8];
					intern(3,atom.get(i12).xf[0],atom.get(i12).xf[1],atom.get(i12).xf[2],
						atom.get(na).xf[0],atom.get(na).xf[1],atom.get(na).xf[2],
						atom.get(i22).xf[0],atom.get(i22).xf[1],atom.get(i22).xf[2],0,0,0);
					axp = (360.-ang)/2.;
                    ax = axp-(1.-Math.sin(11.299999999999997*tau))*(axp-90.);
                    tx = -101.3;
                }
                break;
                
            case 10: 					// Sulfur with 1, 2 or 3 lone pair vectors
                if (atom.get(na).arnam[0].equals("SM")) {
                    dx = 2.540;
                } else {
                    dx = 1.790;
                }                
                ax = 109.500;
                if (nlp == 1) {
                    tx = 180.0;
                } else if (nlp == 2) {
                    tx = 60.0;
                } else if (nlp == 3) {
                    tx = -60.0;
                }
                break;
                
                                              
		    case 13: 					// Nitrogen with two or one lone pair vector(s)
                dx = 1.890;
                ax = 109.5;
                i12 = atom.get(na).arnum[8];
                i22 = atom.get(na).arnum[7];
                i3 = atom.get(na).arnum[10];
				intern(4,atom.get(i12).xf[0],atom.get(i12).xf[1],atom.get(i12).xf[2],
					atom.get(i22).xf[0],atom.get(i22).xf[1],atom.get(i22).xf[2],
					atom.get(na).xf[0],atom.get(na).xf[1],atom.get(na).xf[2],
					atom.get(i3).xf[0],atom.get(i3).xf[1],atom.get(i3).xf[2]);
                // Half of what the measured torsion leaves of a full turn, with the opposite sign:
                // tor -100 gives tx 130 and tor 120 gives tx -120.
                if(tor < 0) {
                	tx = (360-Math.abs(tor))/2;
                } else {
                	tx = -((360-Math.abs(tor))/2);
                }         	  
                break;
		}
	}
	
	/**
	 * Puts the tip dx beyond the hydrogen along the donor-to-hydrogen direction: donor at the
	 * origin, hydrogen at (1,0,0) and dx 1.79 give (2.79, 0, 0).
	 */
	private static void extend1(int nd, int nh) {
	    double xd = atom.get(nd).xf[0];
	    double yd = atom.get(nd).xf[1];
	    double zd = atom.get(nd).xf[2];
	    double xh = atom.get(nh).xf[0];
	    double yh = atom.get(nh).xf[1];
	    double zh = atom.get(nh).xf[2];
	            
	    // **** Extend the D-H direction by dx beyond the hydrogen
	    double ds = Math.sqrt((xd-xh)*(xd-xh)+(yd-yh)*(yd-yh)+(zd-zh)*(zd-zh));
	    xnew = xh + dx*(xh-xd)/ds;
	    ynew = yh + dx*(yh-yd)/ds;
	    znew = zh + dx*(zh-zd)/ds;
	}               
        
    /**
     * Places a point from internal coordinates. The chain of fixed points at the origin, (1,0,0)
     * and (1,1,0), followed by nab, naa and na, is turned into distance, angle and torsion rows;
     * (dx, ax, tx) is added as row 7 and the chain is rebuilt. Only the rebuild of point 7 is
     * kept, in xnew, ynew and znew.
     */
    private static void extend2  (int nab, int naa, int na) {
        // **** Prepare input parameters ****
        double[][] vecin = new double[8][3];
        double[][] vecex = new double[8][3];
        double[][] mata = new double[3][3]; 
        double[][] matb = new double[3][3]; 
        double[][] matc = new double[3][3]; 
        // Row m lists point m and the three points before it, read at columns 2 to 4 as distance,
        // angle and torsion partners; read from column 7 down it yields points 1 to m in order,
        // zeros skipped.
        int[][] conn     = {
                { 0, 0, 0, 0, 0, 0, 0, 0},
                { 0, 1, 0, 0, 0, 0, 0, 0},
                { 0, 2, 1, 0, 0, 0, 0, 0},
                { 0, 3, 2, 1, 0, 0, 0, 0},
                { 0, 4, 3, 2, 1, 0, 0, 0},
                { 0, 5, 4, 3, 2, 1, 0, 0},
                { 0, 6, 5, 4, 3, 2, 1, 0},
                { 0, 7, 6, 5, 4, 3, 2, 1}
                }; 
                        
        double eps = Math.acos(-1.0)/180.0;
        int m, n;
        
        for (n = 0; n < 7; n ++) {
            for (m = 0; m < 3; m ++) {
                vecin[n][m] = 0.0;
            }
        }
        
        for (n = 0; n <= 1; n ++) {
            for (m = 0; m < 3; m ++) {
                vecex[n][m] = 0.0;
            }
        }
        
        vecex[2][0] = 1.0;
        vecex[2][1] = 0.0;
        vecex[2][2] = 0.0;
        vecex[3][0] = 1.0;
        vecex[3][1] = 1.0;
        vecex[3][2] = 0.0;
        vecex[4][0] = atom.get(nab).xf[0];
        vecex[4][1] = atom.get(nab).xf[1];
        vecex[4][2] = atom.get(nab).xf[2];
        vecex[5][0] = atom.get(naa).xf[0];
        vecex[5][1] = atom.get(naa).xf[1];
        vecex[5][2] = atom.get(naa).xf[2];
        vecex[6][0] = atom.get(na).xf[0];
        vecex[6][1] = atom.get(na).xf[1];
        vecex[6][2] = atom.get(na).xf[2];
                        
        m = 0;
                        
        /* Convert real space to internal coordinates */
        for (int j = 1; j <= 6; j++) {
            // Each intern call overwrites the static dst, ang and tor, which are copied into row m
            // at once; row 1 comes out all zero, row 2 has only a distance with torsion 180, row 3
            // no torsion.
            m ++;
            intern(m,
                   vecex[m][0],vecex[m][1],vecex[m][2],
                   vecex[conn[m][2]][0],vecex[conn[m][2]][1],vecex[conn[m][2]][2],
                   vecex[conn[m][3]][0],vecex[conn[m][3]][1],vecex[conn[m][3]][2],
                   vecex[conn[m][4]][0],vecex[conn[m][4]][1],vecex[conn[m][4]][2]);
            vecin[m][0] = dst;
            vecin[m][1] = ang;
            vecin[m][2] = tor;
        }                
                        
        vecin[7][0] = dx;
        vecin[7][1] = ax;
        vecin[7][2] = tx;
        
        // **** Determine xyz vector positions ****
        for (int nna = 1; nna <= 7; nna ++) {
            mata[0][0] = 1.0;
            mata[0][1] = 0.0;
            mata[0][2] = 0.0;
            mata[1][0] = 0.0;
            mata[1][1] = 1.0;
            mata[1][2] = 0.0;
            mata[2][0] = 0.0;
            mata[2][1] = 0.0;
            mata[2][2] = 1.0;
            
            double xx = 0.0;
            double yy = 0.0;
            double zz = 0.0;
            int icon = 7;
            
            // Walks points 1 to nna in order, composing each point's rotation into mata and
            // stepping along its first column by that point's distance; rows below 2 add nothing.
            for (m = 1; m <= 7; m ++) {
                n = conn[nna][icon];
                if (n >= 2) {
                    matb[0][0] = -Math.cos(vecin[n][1]*eps);
                    matb[0][1] = -Math.sin(vecin[n][1]*eps); 
                    matb[0][2] = 0.0;
                    matb[1][0] = Math.sin(vecin[n][1]*eps)*Math.cos(vecin[n][2]*eps);
                    matb[1][1] = -(Math.cos(vecin[n][1]*eps)*Math.cos(vecin[n][2]*eps));
                    matb[1][2] = -Math.sin(vecin[n][2]*eps);
                    matb[2][0] = Math.sin(vecin[n][1]*eps)*Math.sin(vecin[n][2]*eps); 
                    matb[2][1] = -(Math.cos(vecin[n][1]*eps)*Math.sin(vecin[n][2]*eps));
                    matb[2][2] = Math.cos(vecin[n][2]*eps);
                    
                    int i;
                    for (i = 0; i < 3; i ++) {
                        for (int j = 0; j < 3; j ++) {
                            matc[i][j] = 0.0;
                            for (int k = 0; k < 3; k ++) {
                                matc[i][j] += mata[i][k] * matb[k][j];
                            }
                        }
                    }
                    
                    double x = matc[0][0]*vecin[n][0] + xx;
                    double y = matc[1][0]*vecin[n][0] + yy;
                    double z = matc[2][0]*vecin[n][0] + zz;
                                                
                    xx = x;
                    yy = y;
                    zz = z;
                                
                    for (i = 0; i < 3; i ++) {
                        for (int j = 0; j < 3; j ++) {
                            mata[i][j] = matc[i][j];
                        }
                    }
                }
                
                icon --;
            }
            
            // The rebuilt frame is the input frame turned 180 degrees about y: point (1,0,0) comes
            // back at (-1,0,0) and (1,1,0) at (-1,1,0), so negating x and z returns the tip to the
            // atoms' axes.
            if (nna == 7) {
            	xnew = -xx;
            	ynew = yy;
            	znew = -zz;
            }                        
        }
                        
    }
        
    /**
     * For point 1 against points 2, 3 and 4, writes the distance 1-2, the angle 1-2-3 and the
     * torsion 1-2-3-4 to the static dst, ang and tor, in degrees. m sets how much: m up to 1 gives
     * all zero, 2 the distance with torsion 180, 3 distance and angle. With m 3, (1,0,0), the
     * origin and (0,1,0) give dst 1 and ang 90.
     */
    private static void intern(int m, double x1, double y1, double z1,
                                      double x2, double y2, double z2,
                                      double x3, double y3, double z3,
                                      double x4, double y4, double z4) {
        
        double[] v1 = new double[3];
        double[] v2 = new double[3]; 
        double[] v3 = new double[3]; 
        double[] v4 = new double[3]; 
        double[] v5 = new double[3]; 
        double[] v6 = new double[3]; 
        double[] v7 = new double[3]; 
        
        double cosa;
        double cost;
        double sint;
        // tau converts radians to degrees.
        double tau = 180.0/Math.acos(-1.0);
        
        /*  Step 1 - distance input atom from output atom      */
        
        /* Return code m = 2           */
        if(m <= 1) {
        	dst = 0.0;
        	ang = 0.0;
        	tor = 0.0;
        	return;
        }
        
        v1[0] = x1-x2;
        v1[1] = y1-y2;
        v1[2] = z1-z2;
        double d1 = Math.sqrt(v1[0]*v1[0] + v1[1]*v1[1] + v1[2]*v1[2]);
                
        dst = d1;
        if(m == 2) {
        	ang = 0.0;
        	tor = 180.0;
        	return;
        }
        
        for (int i = 0; i < 3; i ++) {
            v1[i] /= d1;
        }
        
        /*  Step 2 - angle input atom from output two atoms */
        /*  Return code m = 3                               */
        v2[0] = x3-x2;
        v2[1] = y3-y2;
        v2[2] = z3-z2;
        double d2 = Math.sqrt(v2[0]*v2[0] + v2[1]*v2[1] + v2[2]*v2[2]);
        
        for (int i = 0; i < 3; i ++) {
            v2[i] /= d2;
        }
                
        cosa = 0.0;
        for (int i = 0; i < 3; i ++) {
            cosa += v1[i]*v2[i];
        }
        
        // Rounding can push a dot product of unit vectors slightly past plus or minus 1, where
        // acos would return NaN.
        if (cosa > 1.0) {
            cosa = 1.0;
        } else if (cosa < -1.0) {
            cosa = -1.0;
        }
        ang = Math.acos(cosa)*tau;
        if (m == 3) {
        	tor = 0.0;
        	return;
        }
        
        /*  Step 3 - dihedral angle between input atom and output three atoms  */

        v3[0] = x2-x3;
        v3[1] = y2-y3;
        v3[2] = z2-z3;
        v4[0] = x4-x3;
        v4[1] = y4-y3;
        v4[2] = z4-z3;
        
        // v5 is the normal of plane 1-2-3 and v6 that of plane 2-3-4; the torsion's cosine is
        // their dot product.
        v5[0] = (v1[1]*v2[2])-(v1[2]*v2[1]);
        v5[1] =-(v1[0]*v2[2])+(v1[2]*v2[0]);
        v5[2] = (v1[0]*v2[1])-(v1[1]*v2[0]);
        double d5 = Math.sqrt(v5[0]*v5[0] + v5[1]*v5[1] + v5[2]*v5[2]);
        for (int i = 0; i < 3; i ++) {
            v5[i] /= d5;
        }
                                       
        v6[0] = (v3[1]*v4[2])-(v3[2]*v4[1]);
        v6[1] =-(v3[0]*v4[2])+(v3[2]*v4[0]);
        v6[2] = (v3[0]*v4[1])-(v3[1]*v4[0]);
        double d6 = Math.sqrt(v6[0]*v6[0] + v6[1]*v6[1] + v6[2]*v6[2]);
        for (int i = 0; i < 3; i ++) {
            v6[i] /= d6;
        }
                
        cost = 0.0;
        for (int i = 0; i < 3; i ++) {
            cost += v5[i]*v6[i];
        }

        if (cost > 1.0) {
            cost = 1.0;
        } else if (cost < -1.0) {
            cost = -1.0;
        }
        
        d2 = Math.sqrt(v2[0]*v2[0] + v2[1]*v2[1] + v2[2]*v2[2]);
        for (int i = 0; i < 3; i ++) {
            v2[i] /= d2;
        }
            
        v7[0] = (v5[1]*v6[2])-(v5[2]*v6[1]);
        v7[1] =-(v5[0]*v6[2])+(v5[2]*v6[0]);
        v7[2] = (v5[0]*v6[1])-(v5[1]*v6[0]);
        double d7 = Math.sqrt(v7[0]*v7[0] + v7[1]*v7[1] + v7[2]*v7[2]);
                
        if (d2 == 0.0 || d7 == 0.0) {
        	sint = -1.0;
        } else {
        	sint = (v2[0]*v7[0] + v2[1]*v7[1] + v2[2]*v7[2])/(d2*d7);
        }
        double d8 = sint;
                
        // d5, d6 and d7 are lengths, so only d8's sign sets the torsion's sign. When the two
        // normals are parallel, d7 is 0 and the sign is negative, so a planar arrangement gives -0
        // or -180.
        sint = (d7*d8)/(d5*d6);
        if (sint < 0.0) {
        	tor = -Math.acos(cost)*tau;
        } else {
        	tor = Math.acos(cost)*tau;
        }       
    }
	
    /**
     * Copies file fields into each atom's display fields, sets a display radius by element, opens
     * one Ligand entry per residue-name change and builds vect from hev and lpv. The radii for H,
     * O and N here are smaller than connectivity's bonding values.
     */
    private static void transferToDisplay() {                               // Transfer to Display ArrayLists
    	int a1 = 0;
        maxmod = 0;
        // nligmax + 1 entries: one per ligand plus one for the VWL block, which is one more name
        // change.
        ligand = new Ligand[nligmax+1];
        String oldLig = "";
        int lig = 0;
        
    	for (int n = 0; n < natom; n++) {
            QuasarAtom at = atom.get(n);
            at.atNum = at.arnum[0];
            at.atName = at.arnam[0];
            at.ligName = at.arnam[1];
            // Only ligand atoms get mol here; transferVWLType sets it for envelope particles.
            if (at.arnum[1] < nligmax) {
            	at.mol = at.arnum[1];
            }
            
            char ch1;
		    ch1 = ' ';
            char ch = at.arnam[0].charAt(0);
            if (at.arnam[0].length() > 1) 
                ch1 = at.arnam[0].charAt(1);
                
            double dv;
            if (ch == 'H') {
                dv = 1.350;
            } else if (ch == 'O') {
                dv = 1.600;
            } else if (ch == 'N') {
                dv = 1.750;
            } else if (ch == 'S') {
                dv = 2.000;
            } else if (ch == 'P') {
                dv = 2.100;
            } else if (ch == 'F') {
                dv = 1.550;
            } else if (ch == 'C' && ch1 == 'L') {
                dv = 1.950;
            } else if (ch == 'B' && ch1 == 'R') {
                dv = 2.150;
            } else if (ch == 'I') {
                dv = 2.350;
            } else {
                dv = 1.850;
            }    
            at.vdWRad = dv;
            at.showIt = true;
            
            if (!at.ligName.equals(oldLig)) {
            	ligand[lig] = new Ligand();
            	ligand[lig].lig_name = at.ligName;
            	lig ++;
            	oldLig = at.ligName;	
            }
            atom.add(at);            
    	}	
    	
    	nvect = 0;    	
    	// Hydrogen vectors come first with vtyp n+1, then lone-pair vectors with vtyp -(n+1), so
    	// the sign gives the kind and the magnitude the 1-based ligand.
    	vect = new Vectors[natom];
    	
    	for (int n = 0; n < nligmax; n ++) {
        	for (int m = 0; m < nhev[n]; m ++) {
        		vect[nvect] = new Vectors();
        		    vect[nvect].xa = new double[3];
        		    vect[nvect].xe = new double[3];
                    for (int k = 0; k < 3; k ++) {
                    	a1 = n*nlmax*6 + m*7;
                    	// xa takes the base atom position (record offsets 3 to 5) and xe the tip
                    	// (offsets 0 to 2); atm is the base index, stored in the record as a
                    	// double.
                    	vect[nvect].xa[k] = hev[a1+k+3];
                    	vect[nvect].xe[k] = hev[a1+k];
                    }
                    vect[nvect].vtyp = n+1;
                    vect[nvect].atm = (int) hev[a1+6];
                    nvect ++;
            }
    	}             
        for (int n = 0; n < nligmax; n ++) {                
        	for (int m = 0; m < nlpv[n]; m ++) {
        		vect[nvect] = new Vectors();
        		    vect[nvect].xa = new double[3];
        		    vect[nvect].xe = new double[3];
                    for (int k = 0; k < 3; k ++) {
                    	a1 = n*nlmax*6*3 + m*7;
                    	vect[nvect].xa[k] = lpv[a1+k+3];
                    	vect[nvect].xe[k] = lpv[a1+k];
                    }
                    vect[nvect].vtyp = -(n+1);
                    vect[nvect].atm = (int) lpv[a1+6];
                    nvect ++;
                }
        }               
    }
    
    public static void setAtomColors() {
    	for (int n = 0; n < natom; n ++) {
    		QuasarAtom at = atom.get(n);
    		// Determine color by element
            if (at.arnam[0].charAt(0) == 'H') {
                at.color = QuasarX.kColLightgray;            		
            } else if (at.arnam[0].charAt(0) == 'C' && !at.arnam[0].equals("CL")) {
                at.color = QuasarX.kColMediumgray;
            } else if (at.arnam[0].charAt(0) == 'N') {
                at.color = QuasarX.kColBlue;
            } else if (at.arnam[0].charAt(0) == 'O') {
                at.color = QuasarX.kColRed;
            } else if (at.arnam[0].equals("F")) {
            	at.color = QuasarX.kColYellow;
            } else if (at.arnam[0].equals("P")) {
            	at.color = QuasarX.kColOrange;
            } else if (at.arnam[0].charAt(0) == 'S') {
            	at.color = QuasarX.kColYellow;
            } else if (at.arnam[0].equals("CL")) {
            	at.color = QuasarX.kColBluegreen;
            } else if (at.arnam[0].equals("BR")) {
            	at.color = QuasarX.kColBrown;
            } else if (at.arnam[0].equals("I")) {
            	at.color = QuasarX.kColViolet;
            }    		
    	}
    }
    
    /**
     * For envelope particles, maps name VLk to mol nligmax + k + 1, a translucent colour and a
     * size code, and keeps the largest mol in maxmod, which transferToDisplay reset. With 5
     * ligands, VL3 gets mol 9 and radius 3; particles with other names keep their fields.
     */
    public static void transferVWLType() {
    	for (int n = 0; n < natom; n ++) {
    		QuasarAtom at = atom.get(n);
    		// Transfer VWL particle property to Display ArrayList
	    if (at.arnum[1] >= nligmax) {
			if (at.arnam[0].equals("VL0")) {
			    at.mol = nligmax + 1;
			    at.color = QuasarX.kColMediumgrayTr;
			    at.radius = 1;		    			    
	       	} else if (at.arnam[0].equals("VL1")) {
			    at.mol = nligmax + 2;
			    at.color = QuasarX.kColBlueTr;
			    at.radius = 3;			    	
			} else if (at.arnam[0].equals("VL2")) {
			    at.mol = nligmax + 3;
			    at.color = QuasarX.kColRedTr;
			    at.radius = 3;			    	
			} else if (at.arnam[0].equals("VL3")) {
			    at.mol = nligmax + 4;
			    at.color = QuasarX.kColBluegreenTr;
			    at.radius = 3;	  	    	    
			} else if (at.arnam[0].equals("VL4")) {
			    at.mol = nligmax + 5;
			    at.color = QuasarX.kColYellowTr;
			    at.radius = 3;			    	
			} else if (at.arnam[0].equals("VL5")) {
			    at.mol = nligmax + 6;
			    at.color = QuasarX.kColBeigeTr;
			    at.radius = 2;			    	
			} else if (at.arnam[0].equals("VL6")) {
			    at.mol = nligmax + 7;
			    at.color = QuasarX.kColBrownTr;
			    at.radius = 2;			    	
			} else if (at.arnam[0].equals("VL7")) {
			    at.mol = nligmax + 8;
			    at.color = QuasarX.kColMagentaTr;
			    at.radius = 4;			    	
			} else if (at.arnam[0].equals("VL8")) {
			    at.mol = nligmax + 9;
				at.color = QuasarX.kColBluegreenTr;
				at.radius = 1;				    	
			} else if (at.arnam[0].equals("VL9")) {
			    at.mol = nligmax + 10;
			    at.color = QuasarX.kColNone;
			    at.radius = 0;			    	
			}
			if (at.mol > maxmod) maxmod = at.mol;
	  	 }
    	}		
    }
    
    /**
     * Renames each particle VL0 to VL9 from the codes of family QuasarX.actmod, which counts from
     * 1, so actmod must be at least 1 and parent_typ filled from AVE_DATA. A code outside 0 to 9
     * leaves the name as it is.
     */
    public static void assignVWL() {
    	int in = 0;
    	
    	for (int n = nsvwl; n < natom; n++) {
    		QuasarAtom at = atom.get(n);
        	in = n - nsvwl;
        	switch (parent_typ[QuasarX.actmod-1][in]) {
    		case 0:  at.arnam[0] = "VL0";
    			break;
    		case 1:  at.arnam[0] = "VL1";
    			break;
    		case 2:  at.arnam[0] = "VL2";
    			break;
    		case 3:  at.arnam[0] = "VL3";
    			break;
    		case 4:  at.arnam[0] = "VL4";
    			break;
    		case 5:  at.arnam[0] = "VL5";
    			break;
    		case 6:  at.arnam[0] = "VL6";
    			break;
    		case 7:  at.arnam[0] = "VL7";
    			break;
    		case 8:  at.arnam[0] = "VL8";
    			break;
    		case 9:  at.arnam[0] = "VL9";
    			break;
        	}
    	}
    }   	
    
    /**
     * Subtracts the mean position of all records, particles included, keeps the largest absolute
     * coordinate after the shift in maxSize, copies the particles' centred positions into vwlco,
     * and shifts the vectors by the same mean unless whichModel is 1. x values 1, 2 and 6 have
     * mean 3 and become -2, -1 and 3, so maxSize is 3.
     */
    private static void centerModel() {  
    	xsum = new double[3];
    	maxSize = 0.0;
    	int n, m;
    		
    	for (int i = 0; i < 3; i ++) {
    		xsum[i] = 0.0;
    	}
    	for (n = 0; n < natom; n ++) {
    		QuasarAtom at = atom.get(n);
    		for (int i = 0; i < 3; i ++) {
    			xsum[i] += at.xf[i];
    		}
    	}
    	for (int i = 0; i < 3; i ++) {
    		 xsum[i] /= natom;
    	}

    	for (int i = 0; i < 3; i ++) {
    		for (n = 0; n < natom; n ++) {
                QuasarAtom at = atom.get(n);
                at.xf[i] -= xsum[i];
                if (Math.abs(at.xf[i]) > maxSize) maxSize = Math.abs(at.xf[i]);
            }
    	}
    	
    	// *** Set up vwlco coordinates ***
    	for (int i = 0; i < 3; i++) {
    		for (n = nsvwl; n < natom; n++) {
    			QuasarAtom at = atom.get(n);
    			atom.get(n).vwlco[i] = at.xf[i];    			
    		}
    	}

    	if (whichModel == 1) {
    		return;
    	} else { 					// Center vectors
        	for (n = 0; n < nvect; n++) {
        		for (m = 0; m < 3; m++) {
	                vect[n].xa[m] -= xsum[m];
	                vect[n].xe[m] -= xsum[m];	                
        		}
        	}
    	}
    }
    
    /**
     * Numbers runs of records with the same residue name from 1 upward in viewPart. VWL records
     * first join the current run and are then all moved to one number past the last ligand's:
     * ligands A and B followed by particles give A 1, B 2 and the particles 3.
     */
    private static void generateViewParts() {          // Generate 'viewparts' for hiding VWL particles
    	String name = atom.get(0).arnam[1];
    	int npart = 1;
    	
    	// *** Set up 'viewparts' ***
    	for (int n = 0; n < natom; n++) {
    		QuasarAtom at = atom.get(n);
	        if (at.arnam[1].equals(name) || at.arnam[1].equals("VWL")) {
	        	at.viewPart = npart;
	        } else {
	        	npart++;
	            at.viewPart = npart;
	            name = at.arnam[1];            
	        }
    	}
        npart++;
        
    	for (int n = 0; n < natom; n++) {
    		QuasarAtom at = atom.get(n);
    		if (at.arnam[1].equals("VWL")) at.viewPart = npart;    		
    	}    	
	}
}
