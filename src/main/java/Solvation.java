import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * All state is static, so only one ligand can be processed at a time. Atom arrays are used from
 * index 1, and a zero in the neighbour lists means an empty slot.
 */
public class Solvation {
	
	// Solvation. This class contains the methods needed to compute the solvation 
	// energy of a docked ligand molecule. 
	
	// Variables:
	
	   static final int KMAX = 1000;                 // max number of atoms  
	    
	   static double[] param = new double[4];		  // burial parameters (1-2, 1-3 and more distant pairs)
	   static double[] typepar = new double[26];     // atom typedependent parameters
	   
	   static int ntot;                              // number of atoms in ligand
	   static int nlmax;                             // bookkeeping
	   
	   static double tarea=0.;                       // total ligand surface area              
	   static double esol=0.;                        // solvation energy
	   static double ecav=0.;                        // cavitation energy
	   static double etot=0.;                        // solvation + cavitation  energy
	   
	   static double offset=0.;                      // offset for the calculation of effective born radii 
	                                                 //  (offset = 0.09)
	   static double theta1=0.;                      // attenuation angles
	   static double theta2=0.;                      // attenuation angles

	   static int c1=0;                              // bookkeeping
	   static int[][] n12 = new int[7][KMAX];        // list of atoms bonded to i
	   static int[][] n13 = new int[31][KMAX];       // atoms connected 1,3                         

	   static int[] type = new int[KMAX];            // atom type
	   static int[] maxn12 = new int[KMAX];          // number of atoms bonded to i
	   static int[] maxn13 = new int[KMAX];          // number of 1-3 neighbours of i

	   static double[] areas = new double[KMAX];     // array of surface areas
	   static double[] radn = new double[KMAX];      // vdW radii 
	   
	   static String[] atnam = new String[KMAX];	 // ligand atom name
	   static String[] resnam = new String[KMAX];	 // ligand residue name
	   static double[][] ligcor = new double[3][KMAX]; // ligand coordinates
	   static double[] ligcharge = new double[KMAX]; // ligand charges
	   static double[] effrad = new double[KMAX];	 // effective radii 
	
	   static double[][] rij = new double[KMAX][KMAX]; // squared distance between atoms i and j
	   
	   static double[] dmax = new double[KMAX];	     // maximum distance (per atom) between ligand atoms
	   
	  
	   /* constructor method */
	   public Solvation() {
			
			param[0]=0.0;
			param[1]=0.8875;
			param[2]=0.3516;
			param[3]=0.3156;
			
			typepar[0]=0.0;
			typepar[1]=2.149;
			typepar[2]=1.276;
			typepar[3]=1.045;
			typepar[4]=0.88;
			typepar[5]=1.554;
			typepar[6]=1.073;
			typepar[7]=0.961;
			typepar[8]=0.737;
			typepar[9]=0.944;
			typepar[10]=1.128;
			typepar[11]=1.049;
			typepar[12]=0.928;
			typepar[13]=1.080;
			typepar[14]=0.926;
			typepar[15]=0.922;
			typepar[16]=1.215;
			typepar[17]=1.413;
			typepar[18]=1.028;
			typepar[19]=1.212;
			typepar[20]=0.958;
			typepar[21]=0.958;
			typepar[22]=0.898;
			typepar[23]=0.876;
			typepar[24]=1.5887;
			typepar[25]=0.665;
			
		    for (int i = 0; i < KMAX; i++) {
		    	for (int j = 0; j <= 6; j++) {
		    		n12[j][i] = 0;
		    	}
		    }
		    
		    for (int i = 0; i < KMAX; i++) {
		    	for (int j = 0; j <= 30; j++) {
		    		n13[j][i] = 0;
		    	}
		    }

	   }
	  
	   /**
	    * For each ligand, this collects its atoms, builds the 1-2 and 1-3 neighbour lists, types
	    * the atoms, then stores the cavitation plus polar energy in lig.dgs.
	    */
	   public static void solvationEnergy() {
		   
		   int i,j,k,nl;

			for (nl = 0; nl < SetupPart.ligand.size(); nl++) {
				
				Ligand lig =  SetupPart.ligand.get(nl);
				
			    k = 0;
			    // get ligand structure
			    for (i = 0; i < SetupPart.atom.size(); i++) {
		            
			        SetupAtom at = SetupPart.atom.get(i);
			        // Ligand list positions are 0-based and residue numbers are 1-based, so ligand
			        // nl owns the atoms with rnum nl+1.
			        if(at.rnum == nl+1) {
			        	// k is incremented before storing, so the first atom lands at index 1.
			        	k++;
			        	atnam[k] = at.atnam;
			        	resnam[k] = at.rnam;
			        	for (j = 0; j < 3; j++) {
			        		ligcor[j][k] = at.xc[j];
			        	}
			        	ligcharge[k] = at.q;
			        }
			    }
			    
			    ntot = k;
			    // Atoms are indexed 1..ntot, so ntot must stay below KMAX.
			    if(ntot >= KMAX) {
			    	String str = "More than 1000atoms in ligand " + lig.lig_name;
			    	JOptionPane.showMessageDialog(null, str, "Error", JOptionPane.ERROR_MESSAGE);
			    	return;
		        }
		        
			    tarea=0; esol=0.; ecav=0.; etot=0.;	// initialize
			    
			    // Free neighbour slots are found by scanning for zero, so entries left from the
			    // previous ligand must be cleared first.
			    for (k = 0; k < KMAX; k++) {
				    type[k] = 0; areas[k] = 0.; maxn12[k] = 0; radn[k] = 0.;
				    for (j = 0; j <= 6; j++) {
				    	n12[j][k] = 0;
				    }
			    	for (j = 0; j <= 30; j++) {
			    		n13[j][k] = 0;
			    	}
			    }
			    
			    solvationBonds();
			    
			    // A failing log write is ignored and the energy calculation still runs.
			    try {
			        	
			        for (i = 1; i < KMAX; i++) {
			           if( n12[1][i]!= 0 ) {
			        	   QuasarX.log.write(String.format(" n12 %3d: ",i));
			               for (j = 1; j <= 6; j++) {
				              if (n12[j][i] != 0) {
				            	  QuasarX.log.write(String.format(" %4d ",n12[j][i]));
				              }
			               }
			               QuasarX.log.write("\n");
		        	   }
			        }
			        
			    } catch (IOException xe) {}
			   
			    solvationOneThree();
			    
			    try {
			       	
			        for (i = 1; i < KMAX; i++) {
			            if( n13[1][i]!= 0 ) {
			            	QuasarX.log.write(String.format(" n13 %3d: ",i));
			                for (j = 1; j <= 30; j++) {
				              if (n13[j][i] != 0) {
				            	  QuasarX.log.write(String.format(" %4d ",n13[j][i]));
				              }
			                }
			                QuasarX.log.write("\n");
			            }
			        }
			         
			    } catch (IOException xe) {}
			    
			    solvationAtomTyp();
			    solvationAtomArea();
			    solvationEPol();

			    etot = esol + ecav;
			    lig.dgs = etot;
			}  
	   }

		/**
		 * Atoms n and m are taken as bonded when their distance is below 0.518 times the sum of
		 * both element values. For C-C that is 0.518*3.70 = 1.917 Å, and for C-H it is 0.518*3.225
		 * = 1.671 Å.
		 */
		private static void solvationBonds() {
			
			// This method works out if ligand atoms are bonded
		    //   atnam contains the atomnames
		    //   ligcor has the atom coordinates
		    //   c1 is a simple counter
		    //   bonded pairs are kept in n12: n12[c][i] = j means atom i is bonded to j
			
			double fac=0.518, dx=0., dy=0., dz=0., d2=0., dst=0., dv1=0., dv2=0., dv=0.;
			int n, m=0;
			
			
			for(n=1; n<=ntot-1; n++) {
		    	
		    		// c1 restarts for every n, so each later partner of n goes to the next free
		    		// slot of its row.
		    		c1=0;
		    		for(m=n+1; m<=ntot; m++) {
		    		
		    			dx = ligcor[0][n] - ligcor[0][m];
		    			dy = ligcor[1][n] - ligcor[1][m];
		    			dz = ligcor[2][n] - ligcor[2][m];
		    			d2 = dx*dx + dy*dy + dz*dz;
		    			dst = Math.sqrt(d2);
		    			
		    			if(atnam[n].charAt(0) == 'H') {
		    				dv1 = 1.375;
		    			} else if(atnam[n].charAt(0) == 'O') {
		    				dv1 = 1.650;
		    			} else if(atnam[n].charAt(0) == 'N') {
		    				dv1 = 1.850;
		    			} else if(atnam[n].charAt(0) == 'S') {
		    				dv1 = 2.000;
		    			} else if(atnam[n].charAt(0) == 'P') {
		    				dv1 = 2.100;
		    			} else if(atnam[n].charAt(0) == 'F') {
		    				dv1 = 1.550;
		    			} else if(atnam[n].equals("CL")) {
		    				dv1 = 1.950;
		    			} else if(atnam[n].equals("BR")) {
		    				dv1 = 2.150;
		    			} else if(atnam[n].charAt(0) == 'I') {
		    				dv1 = 2.350;
		    			} else {
		    		 		dv1 = 1.850;
		    			}
		    			
		    			if(atnam[m].charAt(0) == 'H') {
		    				dv2 = 1.375;
		    			} else if(atnam[m].charAt(0) == 'O') {
		    				dv2 = 1.650;
		    			} else if(atnam[m].charAt(0) == 'N') {
		    				dv2 = 1.850;
		    			} else if(atnam[m].charAt(0) == 'S') {
		    				dv2 = 2.000;
		    			} else if(atnam[m].charAt(0) == 'P') {
		    				dv2 = 2.100;
		    			} else if(atnam[m].charAt(0) == 'F') {
		    				dv2 = 1.550;
		    			} else if(atnam[m].equals("CL")) {
		    				dv2 = 1.950;
		    			} else if(atnam[m].equals("BR")) {
		    				dv2 = 2.150;
		    			} else if(atnam[m].charAt(0) == 'I') {
		    				dv2 = 2.350;
		    			} else {
		    		 		dv2 = 1.850;
		    			}
		    			
		    			dv = dv1 + dv2;
		    			
		    			if(dst < fac*dv) {
		    				solvationOneTwo(n,m);	// mark n and m as bonded 
		    			}
		    			
		    		}
		    	
		    	
		    }
		}
		
		/**
		 * Records i-j in both lists. The caller always passes i < j, so the reverse entry is
		 * always written. Slots 1..6 hold neighbours, and a seventh bond would index past row 6.
		 */
		private static void solvationOneTwo(int i, int j) {
				
			c1++; int c2=1;
			
			// Earlier calls may already have filled slots of i with reverse entries, so this skips
			// past them.
			while( n12[c1][i] != 0 ) {		// find some free space in the list
				c1++;
			}
			
			n12[c1][i] = j;
			
			while( n12[c2][j] != 0 ) {
				c2++;
			}
			
			if( i < j ) n12[c2][j] = i;		// put the other way round
				
		}
		
		
		/**
		 * For every atom i, each pair of its bonded neighbours is entered in each other's n13
		 * list. The first pass adds the later-listed partners and the second pass adds the earlier
		 * ones. Slots 1..30 are available.
		 */
		private static void solvationOneThree() {
			
			// n13[k][i]=l works out pairs of atoms that are 1-3 neighbours,
			// i.e. atoms that share a common bonded neighbour
			
			int n, i, j, k=1, ll;
			
			for(i=1; i<=ntot; i++) {		// how many neighbours does this atom have?
				for(j=1; j<=6; j++) {
					// maxn12[i] ends as the highest filled slot.
					if( n12[j][i] != 0 ) maxn12[i] = j; 
				}
			}
			
			k = 1;
			for(i=1; i<=ntot; i++) {		
				for(j=1; j<=maxn12[i]-1; j++) {
					ll = j+1;
					// ll runs over the partners after j, up to maxn12[i].
					for(n = 1; n <= maxn12[i]-j; n++) {
						while( n13[k][n12[j][i]] != 0 ) {
							k++;				// find a free space in the array
						}
						n13[k][n12[j][i]] = n12[ll][i];
						ll++;
					} 
					k = 1;
				}	
			}	
 
			k = 1;
			for(i=1; i<=ntot; i++) {	
				for(j=maxn12[i]; j>=2; j--) {
					ll = j-1;
					for(n = 1; n <= maxn12[i]-1; n++) {
						while( n13[k][n12[j][i]] != 0 ) {
							k++;				// find a free space in the array
						}
						if( k>0 && n12[j][i]>0 && i>0 && j>0 && ll>0) {
							n13[k][n12[j][i]] = n12[ll][i];
						}
						ll--;
					} 
					k = 1;
					}	
			}
			
		}
		
		/**
		 * The order of tests matters: exact names such as HC, HO, HS, C1 and CT are checked before
		 * the first-letter fallbacks. Names matching nothing keep type 0, which solvationAtomArea
		 * rejects. type indexes typepar, so it must stay within 0..25.
		 */
		private static void solvationAtomTyp() {
			
			// find out the atom types
     		// this is blatantly based on the atom types for the q*Yeti program, don't 
			// panic...
			
			int i=0, n=0;
			
			for(i=1; i<=ntot; i++) {
				radn[i] = 0.;
			}
			
		    for(i=1; i<=ntot; i++) {			
		    	if( atnam[i].equals("HC")) {
		    		type[i] = 25;			// a hydrogen bonded to C*y and C*s
		    		radn[i] = 1.375;
		    		continue;
		    	} else if( atnam[i].equals("HO")) {
		    		type[i] = 9;			// hydrogen bonded to OH		
		    		radn[i] = 1.000;
		    		continue;
		    	} else if( atnam[i].equals("HS")) {
		    		type[i] = 12;			// hydrogen bonded to SH
		    		radn[i] = 1.200;
		    		continue;
		    	} else if( atnam[i].charAt(0) == 'H') {
		    			type[i] = 10;		// this refers to other hydrogens
		    			radn[i] = 1.100;
		    			// A generic hydrogen becomes type 11 if any bonded partner is named N3 or
		    			// NP.
		    			for(n=1; n<=maxn12[i]; n++) {
		    				if( atnam[n12[n][i]].equals("N3") || atnam[n12[n][i]].equals("NP") ) {
		    					type[i] = 11;			// bonded to N3 or NP
		    					radn[i] = 1.200;
		    				}
		    			}
		    			continue;
		    	}
		    	 
		    	// if not hydrogen, this atom must be a heavy atom
		    	// type the C-atoms first
		    	if( atnam[i].equals("C1") ) {
		    		type[i] = 8;
		    		radn[i] = 1.780;
		    		continue;
		    	} else if( atnam[i].equals("CT") ) {
		    		type[i] = 1;
		    		radn[i] = 1.700;
		    		continue;
		    	} else if( atnam[i].charAt(0) == 'C' && !atnam[i].equals("CL") ) {
		    		type[i] = 5;
		    		radn[i] = 1.720;
		    		continue;
		    	}
		    	
		    	// now the N-atoms:
		    	if( atnam[i].equals("N1") ) {
		    		type[i] = 18;
		    		radn[i] = 1.604;
		    		continue;
		    	} else if( atnam[i].equals("N3") || atnam[i].equals("NP") || atnam[i].equals("NT") ) {
		    		type[i] = 16;
		    		radn[i] = 1.600;
		    		continue;
		    	} else if( atnam[i].equals("NB") || atnam[i].equals("NE") || atnam[i].equals("NA") ) {
		    		type[i] = 18;
		    		radn[i] = 1.550;
		    		continue;
		    	} else if( atnam[i].charAt(0) == 'N' ) {
		    		type[i] = 17;
		    		radn[i] = 1.550;
		    		continue;
		    	}
		    	// now the O-atoms:
		    	if( atnam[i].equals("OM")) {
		    		type[i] = 15;
		    		radn[i] = 1.700;
		    		continue;
		    	} else if( atnam[i].equals("OH") || atnam[i].equals("OS") || atnam[i].equals("OE") ) {
		    		type[i] = 13;
		    		radn[i] = 1.520;
		    		continue;
		    	} else if( atnam[i].charAt(0) == 'O' ) {
		    		type[i] = 14;
		    		radn[i] = 1.500;
		    		continue;
		    	}
		    	// S-atoms
		    	if( atnam[i].charAt(0) == 'S') {
		    		type[i] = 19;
		    		radn[i] = 1.8;
		    		continue;
		    	}
		    	// Halogens
		    	if( atnam[i].charAt(0) == 'F') {
		    		type[i] = 20;
		    		radn[i] = 1.47;
		    		continue;
		    	} else if( atnam[i].equals("CL") ) {
		    		type[i] = 21;
		    		radn[i] = 1.75;
		    		continue;
		    	} else if( atnam[i].equals("BR") ) {
		    		type[i] = 22;
		    		radn[i] = 1.85;
		    		continue;
		    	} else if( atnam[i].charAt(0) == 'I') {
		    		type[i] = 23;
		    		radn[i] = 1.98;
		    		continue;
		    	}
		    	// P-atoms (remotely possible...)
		    	if( atnam[i].charAt(0) == 'P' ) {
		    		type[i] = 24;
		    		radn[i] = 1.8;
		    		continue;
		    	}
		    	
		    }	// next i 
		}
		
		/**
		 * The exposed area of each atom is 4π(r+1.4)² times a product of per-neighbour survival
		 * factors. With r = 1.7, s = 4π*3.1² ≈ 120.8 Å².
		 */
		private static void solvationAtomArea() {
			
		    // work out atomic surface areas
	        // numerical integration
			
			double kRadp=1.4, dx=0., dy=0., dz=0., dnisq=0., rni=0.;
			double dist=0., s=0., bmlt = 0.,bee = 0., pi = 0., probd = 0., asurft = 0., asurf=0., probability = 0., radnp=0.;    
		    
		    int i=0, j=0, m=0, n=0;
		    
		    for(i = 1; i < KMAX; i++) {
		      maxn13[i] = 0;
		    }
		 
			for(i = 1; i <= ntot; i++) {
				for(j = 1; j <= 6; j++) {
					if( n12[j][i] == 0) break;
					maxn12[i] = j;
				}
				for(j = 1; j <= 30; j++) {
					if( n13[j][i] == 0) break;
					maxn13[i] = j;
				} 
		    }
			
		    // numerical integration
		    

			probd = 2.*kRadp;
		    pi = Math.acos(-1.);
			asurft = 0.;
		    for(n = 1; n <= ntot; n++) {		
		    	areas[n] = 0.;			// atomic surface areas
		    	// The return only leaves this method. tarea and ecav stay 0 and solvationEnergy
		    	// continues.
		    	if( type[n] == 0 ) {
		    		String str = "No type parameter for atom # " + n;
			    	JOptionPane.showMessageDialog(null, str, "Error", JOptionPane.ERROR_MESSAGE);
			    	return;	 
		    	}
		    	radnp = radn[n] + kRadp;
		    	s = 4.*pi*radnp*radnp;
		    	probability = 1;
		    	j = 0;
		    	for(i = 1; i <= ntot; i++) {	
		    		if( i != n ) {				// If n is not equal i
		    			
		    			dx = ligcor[0][n] - ligcor[0][i];		
		    			dy = ligcor[1][n] - ligcor[1][i];
		    			dz = ligcor[2][n] - ligcor[2][i];
		    			dnisq = dx*dx+dy*dy+dz*dz;
		    			rni = radn[i] + radn[n] + probd;
		    			
		    			// Only neighbours closer than radn[i]+radn[n]+2.8 bury atom n. For two 1.7
		    			// Å atoms that cutoff is 6.2 Å.
		    			if(dnisq >= rni*rni) continue;
		    			
		    			bmlt = param[3];					// 1-n 
		    			// Pairs farther than 3.5 Å use the 1-n parameter without consulting the
		    			// bond lists.
		    			if(dnisq > 3.5*3.5) {
		    				bmlt = bmlt * typepar[type[n]];
		    				
		    				dist = Math.sqrt(dnisq);
		    				bee = bmlt * pi * radnp * (rni - dist)*(1+(radn[i]-radn[n])/dist);
		    				probability = probability * (1 - bee/s);
		    				continue;
		    				
		    			}	
		    			// 1-2 neighbors? 
		    			m = 0;
		    			for( j = 1; j <= maxn12[i]; j++ ) {
		    				 m = n12[j][i];
		    				 if( m == n) {
		    					 bmlt = param[1];			// 1-2?
		    					 bmlt = bmlt * typepar[type[n]];
		    					// compute appropriate germ of burial
		    					 dist = Math.sqrt(dnisq);
		    		    		 bee = bmlt * pi * radnp * (rni - dist)*(1+(radn[i]-radn[n])/dist);
		    		    		 probability = probability * (1 - bee/s);
		    		    		 break;
		    				 }
		    			}
		    			// The 1-2 search takes precedence over 1-3. A break leaves j <= maxn12[i],
		    			// which marks a hit.
		    			if( j <= maxn12[i] ) continue;
		    			// 1-3 neighbors?
		    			m = 0;
		    			for( j = 1;  j <= maxn13[i]; j++ ) {
		    				 m = n13[j][i];
		    				 if( m == n) {
		    					bmlt = param[2];	// 1-3?		
		    				    bmlt = bmlt * typepar[type[n]];
		    				    // compute appropriate germ of burial
		    				    dist = Math.sqrt(dnisq);
		    		    		bee = bmlt * pi * radnp * (rni - dist)*(1+(radn[i]-radn[n])/dist);
		    		    		probability = probability * (1 - bee/s);
		    		    		break;
		    				 }
		    			}
		    			
	                    if( j <= maxn13[i] ) continue;
	                    
	                    // all other atoms
	                    bmlt = bmlt * typepar[type[n]];		// non-bonded?
	                    dist = Math.sqrt(dnisq);
	                    // compute appropriate germ of burial
    		    		bee = bmlt * pi * radnp * (rni - dist)*(1+(radn[i]-radn[n])/dist);
    		    		probability = probability * (1 - bee/s);
    		    		
		    		}	// endif 
		    	}	// next i
		    	
		    	// calculate surface area
		    	
		    	asurf = s*probability;		//area of atom n
		    	
		    	// Many large burial factors can drive the product negative, so the area is clamped
		    	// at zero.
		    	if(asurf < 0.) asurf = 0.;
		    	
		    	asurft = asurft + asurf;
		    	areas[n] = asurf;
		    	
		    }  // next n  
		    
		    tarea = asurft;
		    // For example, 500 Å² gives 3.6.
		    ecav=tarea*7.2/1000;	// cavitation energy from the total surface area
			
		}
		
		/**
		 * This is the generalized Born sum over all ordered pairs including i = j, so every
		 * off-diagonal pair is counted twice. Every effective radius must be positive, since on
		 * the diagonal f equals effrad[i].
		 */
		private static void solvationEPol() {
			   		
	       	//Solvation energy - polar part only
	       		        
	    	// run over all atoms
			double epsilon=78.30, constant=0., sumpol=0., runtot=0.;
			int i, j;
			
			for(i=0; i<KMAX; i++) {
				effrad[i] = 0.;
			}
		    offset=0.09;					// value for OFFSET
	       	// -166*(1-1/78.3) ≈ -163.88.
	       	constant=-166.*(1.-(1./epsilon));
	       	// Get some preliminaries calculating squared distances
	       	solvationMaxDist();
	       	// now compute the effective Born radii
	       	solvationGetEffRad();
		   
           for(i=1;i<=ntot;i++) {
        	   for(j=1;j<=ntot;j++) {
        		   
        		   double f = 0, efftot = 0, exponent = 0;
        		   efftot=Math.sqrt(effrad[i]*effrad[j]);
        		   // The denominator is 4*Ri*Rj, because efftot² = effrad[i]*effrad[j].
        		   exponent=Math.exp(-rij[i][j]/(2*efftot*(2*efftot)));
        		   f=Math.pow(rij[i][j]+efftot*efftot*exponent,0.5);
        		   runtot=(ligcharge[i]*ligcharge[j]/f)*constant;
        		   sumpol+=runtot;
        	   }
           }
           esol=sumpol;

		}
		
		
		/**
		 * rij holds squared distances, and the diagonal is zero. dmax[i] is the upper radial limit
		 * for solvationGetEffRad, which compares against its square root.
		 */
		private static void solvationMaxDist() {
			
			// This method calculates squared distances	between atoms i and j
			
		    double dnisq=0.;
		    int i, j;
			
			for(i=1; i<=ntot; i++) {
				dmax[i]=0.;
			}
			
		    for(i=1;i<=ntot;i++) {
		    	for(j=1;j<=ntot;j++) {
		    		if(i != j) {
		    			double dx = ligcor[0][i] - ligcor[0][j];
		    			double dy = ligcor[1][i] - ligcor[1][j];
		    			double dz = ligcor[2][i] - ligcor[2][j];
		    			dnisq = dx*dx+dy*dy+dz*dz;
		    			rij[i][j] = dnisq;
		    		} else { 		
		    			rij[i][j] = 0.0;
		    		}
   	            double dx2 = Math.sqrt(dnisq)+radn[j];
   	            dx2 *= dx2;
   	            if( dx2 > dmax[i] ) {
   	            	dmax[i] = dx2;
   	            }	
		    	} 
		    }
        
		} 
	  
		/**
		 * Integrates 1/r² over growing shells around atom i, weighted by the probability that the
		 * shell is unburied. The inverse of the total is the effective Born radius.
		 */
		private static void solvationGetEffRad() {
			
			// This method calculates the effective Born radius of ligand atom i
			
			double sumtot = 0., t = 0., rk = 0., probb1 = 0, tot = 0., buried1 = 0., score = 0.;
			int i, j, m;
			
			for(i=1; i<=nlmax; i++)	maxn13[i]=0;
			for(i=1; i<=ntot; i++) {
				for(j=1; j<=30; j++) {
					if( n13[j][i] == 0 ) break;
					maxn13[i] = j;
				}
		    }
	        
			// First we find which atoms are 1-2 and 1-3
			// Run over all atoms (i.e. over all atoms in the ligand)
			
		    for(i=1;i<=ntot;i++) {
		    	
		    	sumtot = 0;
		    	t = 0.1;
	            // The first shell is 0.1 wide and centred 0.05 past radn-0.09. With radn = 1.7, rk
	            // goes 1.66, 1.785, 1.9725 while t goes 0.1, 0.15, 0.225.
	            rk = radn[i] - offset + 0.5*t;
	            
	            while( rk < Math.sqrt(dmax[i]) ) {
	            	probb1 = 1;
	            	
	            	// Run over all atoms (bonds) in each atom 
	            	for(j=1;j<=ntot;j++) {
	            		if( type[j] == 0 || i == j ) continue;		// go to next j
		    			
		    			double bmlt = param[3];
		    			// distant atoms are treated as non-bonded
		    			if( Math.sqrt(rij[i][j]) <= 12.25 ) {
		    			
		    				for( m=1; m<=maxn12[j]; m++) {
		    					if( n12[m][j] == i) {
		    						bmlt = param[1];
		    						break;
		    					}
		    				}
		    			
		    				// The 1-3 test runs after 1-2, so an atom in both lists gets param[2].
		    				for( m=1; m<=maxn13[j]; m++) {
		    					if( n13[m][j] == i) {
		    						bmlt = param[2];
		    						break;
		    					}
		    				}
		    			}
		    			
	                    bmlt = bmlt * typepar[type[i]];
	                    
	                    // now calculate the attenuation angles
	                    theta1 = 0; theta2 = 0;
	                    solvationGetThetas(rk, i, j);
	                    
	                    // (1-cosθ)/2 is the fraction of the sphere of radius rk inside a cone of
	                    // half-angle θ.
	                    buried1 = (1-Math.cos(theta1))/2;
	                    probb1 = probb1 * (1-buried1*bmlt);
	            		
	            	}
	            	
		    		score = probb1 * ( (1/(rk-0.5*t)) - (1/(rk+0.5*t)) );
		    		
		    		sumtot += score;
		    		rk = rk + 1.25*t;
		    		t = 1.5*t;
		    	}
		    	
		    	// 1/(rk-0.5*t) adds the integral beyond the outer edge of the last shell. If tot is
		    	// zero, effrad stays 0.
		    	tot = sumtot + 1/(rk-0.5*t);
		    	
		    	if(tot != 0) {
		    		effrad[i] = 1/tot ;
		    	}
		    		
		    }
	         
		}
			
			
		/**
		 * s1 and s2 are half-perimeters of the triangle with sides rk, the distance and the
		 * radius. θ follows from sin²(θ/2) = (s-a)(s-b)/(ab), and it is set only when the spheres
		 * intersect.
		 */
		private static void solvationGetThetas(double rk, int i, int j) {
			
			// This method calculates the attenuation angles theta1 and theta2 for ligand atoms i and j
			
			double vdwhardness=0.75, s1 = 0, s2 = 0;
			
	        s1 = 0.5*(rk+Math.sqrt(rij[i][j])+radn[j]);
	        s2 = 0.5*(rk+Math.sqrt(rij[i][j])+vdwhardness*radn[j]);
	        
	        if( Math.abs(Math.sqrt(rij[i][j])-rk) < radn[j] ) {
	            theta1=2*Math.asin( Math.sqrt( (s1-rk) * (s1-Math.sqrt(rij[i][j])) / (rk*Math.sqrt(rij[i][j])) ) );
	        } else {
	        	theta1=0; 
	        }
	        
	        if( Math.abs(Math.sqrt(rij[i][j])-rk) < vdwhardness*radn[j] ) {
	        	theta2=2*Math.asin( Math.sqrt( (s2-rk) * (s2-Math.sqrt(rij[i][j])) / (rk*Math.sqrt(rij[i][j])) ) );
	        } else {
	        	theta2=0; 
	        }
	        
		}
		
}
