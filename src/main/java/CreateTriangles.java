/*
 * Builds a triangle mesh over the atoms from index nsvwl onward in QuasarPart.atom, gives the
 * triangles a consistent orientation, and gives each corner an averaged normal point.
 * createTriangles is the entry point and runs the steps in a fixed order. createEnvelope fills
 * four distance-shell matrices. triangular turns shells 1 to 3 into a mesh edge set, closes
 * polygons around the edges, and stores the resulting triangles in triang. createNormalVectors
 * orients the triangles by spreading outward from one seed triangle across shared edges. Every
 * intermediate matrix is a static field shared by these steps and is rebuilt on each call; local
 * vertex indices 0..nvrt-1 map to atom-list indices by adding nsvwl.
 */
import java.util.ArrayList;
import java.util.Iterator;

public class CreateTriangles {
	
	/**
	 * Result list, cleared at the start of createTriangles. After triangular, each Triangle's
	 * p1..p3 hold atom-list indices (local index plus nsvwl) in ascending order. Orientation may
	 * later swap p2 and p3.
	 */
	static ArrayList<Triangle> triang = new ArrayList<Triangle>(200);
	/**
	 * Edge records indexed by edge number. Slot k holds the kth accepted edge, with vEdge[0] <
	 * vEdge[1] as local indices, so only slots 0..numEdges-1 are filled.
	 */
	static Edge[] edgePtr;
	/**
	 * Symmetric 0/1 distance-shell matrices filled by createEnvelope; a pair sits in at most one
	 * of them. adj1 to adj3 feed edge creation, while adj3 and adj4 feed createTempNormal.
	 */
	static int[][] adj1, adj2, adj3, adj4;
	/**
	 * edgeList marks mesh edges and, later, the accepted diagonals. triangles starts at 2 for each
	 * edge and drops by 1 for each triangle stored on it, so a value of 1 marks an edge that still
	 * borders a hole.
	 */
	static int[][] edgeList, triangles;
	static int numEdges;
	static double[][] normal;
	static double[] centroid = new double[3];
	/**
	 * adj is a scratch copy of the shell being processed. edges marks, symmetrically, the
	 * diagonals accepted while polygons are split.
	 */
	static int[][] adj, edges;
	/**
	 * v2e[i] lists the edge numbers touching vertex i. v2nne[i] lists edges that touch a neighbour
	 * of i, and new edges at i are tested against these. Rows hold at most 10 and 100 entries; one
	 * more throws ArrayIndexOutOfBoundsException.
	 */
	static int[][] v2e, v2nne;
	
/**
 * Rebuilds triang from scratch. Then, for every surface atom, it stores the mean of the normal
 * points of the triangles touching that atom into the matching nv1, nv2 or nv3 slot.
 */
public static void createTriangles() {
	
	double   v[]      = new double[3];
	
	triang.clear();
	
	createEnvelope();
	triangular();
	createNormalVectors();
	
	// n runs over atom-list indices, the same offset form held in Triangle.p1..p3.
	for (int n=QuasarPart.nsvwl; n<QuasarPart.natom; n++) {
		for (int i=0; i<3; i++) {v[i] = 0;}
		int num = 0;
		for (int i=0; i<triang.size(); i++) {
			Triangle tri = triang.get(i);
			if (n == tri.p1 || n == tri.p2 || n == tri.p3) {
				// tri.normal holds a point a short distance off the triangle's center, not a
				// direction, so v becomes the mean of those points.
				for (int j=0; j<3; j++) {v[j] += tri.normal[j];}
				num++;
			}
		}
		// An atom in no triangle leaves num at 0, and 0.0/0 makes every component NaN.
		for (int i=0; i<3; i++) {v[i] = v[i]/num;}
		
	    /***********nun nv-Vektoren in triang-ElemSeite einsetzen*************/
		for (int i=0; i<triang.size(); i++) {
			Triangle tri = triang.get(i);
			// The nv arrays are created on first touch, so triangles that do not contain n still
			// get zero-filled arrays on the first pass.
			if (tri.nv1 == null) {tri.nv1 = new double[3];}
			if (tri.nv2 == null) {tri.nv2 = new double[3];}
			if (tri.nv3 == null) {tri.nv3 = new double[3];}
			// Each corner is checked separately, so the average lands in whichever slot holds n.
			if (n == tri.p1) {
				for (int j=0; j<3; j++) {tri.nv1[j] = v[j];}
			}
			if (n == tri.p2) {
				for (int j=0; j<3; j++) {tri.nv2[j] = v[j];}
			}
			if (n == tri.p3) {
				for (int j=0; j<3; j++) {tri.nv3[j] = v[j];}
			}
		}
	}

}
	
/**
 * Sorts every atom pair into exactly one of four distance shells, or into none at 4.0 or beyond.
 * It also resets edgeList and triangles, which triangular fills.
 */
private static void createEnvelope() {
	/*Eine Matrix adjacency wird definiert, in der zu jedem Atom die
mit ihnen realen Abstand benachbarten Atome gespeichert werden. Die envelope-Radien sind:
1.92A, 2.4A, 2.88A, 4.0A
*/
	/********** Namen der Variablen ********/
	int         natom                              = QuasarPart.nvrt;
	double      envR1        = 1.92;
    double      envR2        = 2.4000000000000004;
    double      envR3        = 2.8800000000000003;
    double      envR4        = 4.0;
    int         i, j;
	double      r;
	/**********************************************/
	
	adj1 = new int[natom][natom];
	adj2 = new int[natom][natom];
	adj3 = new int[natom][natom];
	adj4 = new int[natom][natom];
	edgeList = new int[natom][natom];
	triangles = new int[natom][natom];
	for (i=0; i<natom; i++) {
		for (j=0; j<natom; j++) {
			adj1[i][j] = 0; adj2[i][j] = 0; adj3[i][j] = 0; adj4[i][j] = 0;
			edgeList[i][j] = 0;
			triangles[i][j] = 0;
		}
	}
	
	// Row i holds atom i+nsvwl, so local indices start at 0.
	double[][] x = new double[natom][3];
	// creating the coordinates array for simplicity
	for (i=0; i<natom; i++) {
		for (j=0; j<3; j++) {x[i][j] = QuasarPart.atom.get(i+QuasarPart.nsvwl).xf[j];}
	}

	// Only j > i is measured and both cells are set, which keeps every matrix symmetric with a
	// zero diagonal.
	for (i=0; i<natom; i++) {
  	    for (j=i+1; j<natom; j++) {
			
   		    r = Math.sqrt((x[i][0]-x[j][0])*(x[i][0]-x[j][0])+
   		                  (x[i][1]-x[j][1])*(x[i][1]-x[j][1])+
  		                  (x[i][2]-x[j][2])*(x[i][2]-x[j][2]));

  		    // Groupieren der Nachbaratomen
  		    if (r < envR1) {	      // descriptor adjacency envelop 1:
   			    // The else-if chain puts r in the first shell whose bound it is below. For
   			    // example, r = 2.5 fails 1.92 and 2.4 and lands in adj3.
   			    adj1[i][j] = 1;         adj1[j][i] = 1;
  		    } else if (r < envR2) { // descriptor adjacency envelop 2:
    		    adj2[i][j] = 1;         adj2[j][i] = 1;
  		    }else if (r < envR3) {  // descriptor adjacency envelop 3:
    		    adj3[i][j] = 1;         adj3[j][i] = 1;
  		    } else if (r < envR4) { // descriptor adjacency envelop 4:
    		    adj4[i][j] = 1;         adj4[j][i] = 1;
            }
  	    }
	}
	
} // end createEnvelope()

/**
 * Builds the mesh edge set from the shells, then closes the faces around every edge into triangles
 * in two passes. It finally sorts each triangle's corners and fills in its coordinates and center.
 */
private static void triangular() {
	/********** Names of the Variables ***********/
	InPoly[]    inpoly;
	int[]       p, pip;
	double[]    normal, mid, midEdge;
	int         startp=0, endp=0, temppoint, numt=0, p1;
	int         h, h1, i, i1, j, j1, m, m1, m2, m3;
	int         k, l, natom, numPolygons;
	int         np, nump, nsvwl, temp, v, v1, w, w1;
	int         noflag, flag;
	int         numPolyEdge, numPointsPerPoly;
	int         flagNoPolygon=0, flagStopPoly, flagInnerEdge;
	int         flagCross;
	int         t0, t1, t2;
	double      torsionLimit, curve=0.0;
	double      distpm, distmm;
	Poly[]      poly, poly1;

	/********** Memory reservation ***********/
	poly  = new Poly[10];
	poly1  = new Poly[10];
	// 35 is the diagonal count of a 10-corner polygon, n(n-3)/2 = 10*7/2, the largest polygon the
	// walks below can close.
	inpoly = new InPoly[35];         //Anzahl miglicher Polygonpaare bei AF 10 ist 35
	normal = new double[3];	
	mid = new double[3];	
	midEdge = new double[3];	
	p    = new int[10];
	pip    = new int[10];

	// A candidate that continues a walk needs tors*curve above this value. It may therefore lean
	// slightly to the other side, but not past a product of -0.1.
	torsionLimit  = -0.1;
	
	natom         = QuasarPart.nvrt;
    nsvwl         = QuasarPart.nsvwl;
	
	adj   = new int[natom][natom];
	
	for (i=0; i<natom; i++) {
		for (j=0; j<natom; j++) {
			adj[i][j] = 0;
		}
	}

	edges = new int[natom][natom];
	for (i=0; i<natom; i++) {
		for (j=0; j<natom; j++) {			
			edges[i][j] = 0;
		}
	}

	v2e  = new int[natom][10];
	v2nne= new int[natom][100];//WARNING!!! Constant 100
	int[] nume = new int[natom];
	int[] numnne = new int[natom];
	edgePtr     = new Edge[natom*natom];  // WARNING!the size of the array!

	double[][] x = new double[natom][3];
	// creating of coordinate array
	for (i=0; i<natom; i++) {
		nume[i] = 0; numnne[i] = 0;
		for (j=0; j<3; j++) {
			x[i][j] = QuasarPart.atom.get(i+nsvwl).xf[j];
		}
	}

	// Creating edgeList
	k = 0;
	// Shells are processed shortest first, so short edges are in place before longer candidates
	// are tested against them. adj4 never yields an edge.
	for (int ind=0; ind<3; ind++) {
		switch(ind) {
		case 0:
			for (i=0; i<natom; i++) { 
				for (j=0; j<natom; j++) {adj[i][j] = adj1[i][j];}
			}
			break;
		case 1:
			for (i=0; i<natom; i++) {
				for (j=0; j<natom; j++) {adj[i][j] = adj2[i][j];}
			}
			break;
		case 2:
			for (i=0; i<natom; i++) {
				for (j=0; j<natom; j++) {adj[i][j] = adj3[i][j];}
			}
			break;
		}
		for (i=0; i<natom-1; i++) {
			for (j=i+1; j<natom; j++) {
				if (adj[i][j] == 1) {
					noflag = 0;
					l = 0;
					// A candidate i-j is rejected when, seen from either end, it runs too close to
					// an edge one step away; see checkTooCloseEdge for the test.
					while ( (noflag != 1) && (l<numnne[i]) ) {
						v = edgePtr[v2nne[i][l]].vEdge[0];
						w = edgePtr[v2nne[i][l]].vEdge[1];
						noflag = checkTooCloseEdge(x[i],x[v],x[w],x[j]);
						l++;
					}
					l = 0;
					while ( (noflag != 1) && (l<numnne[j]) ) {
						v1 = edgePtr[v2nne[j][l]].vEdge[0];
						w1 = edgePtr[v2nne[j][l]].vEdge[1];
						noflag = checkTooCloseEdge(x[j],x[v1],x[w1],x[i]);
						l++;
					} 
					if (noflag != 1) {
						// Accepting edge k adds it to both endpoints' v2e. The new two-step links
						// are recorded before nume grows, so the loops below pair k only with
						// older edges.
						edgePtr[k] = new Edge();
						edgePtr[k].vEdge = new int[2];
						edgePtr[k].vEdge[0] = i;
						edgePtr[k].vEdge[1] = j;
						v2e[i][nume[i]] = k;  v2e[j][nume[j]] = k;
						for (l=0; l<nume[i]; l++) {
							int v2 = edgePtr[v2e[i][l]].vEdge[0];  
							if (v2 == i) {v2 = edgePtr[v2e[i][l]].vEdge[1];}
							// For each older edge (i, v2), v2 now sees k across i, and j sees (i,
							// v2) across i. The loop over j's edges mirrors this.
							v2nne[v2][numnne[v2]] = k;  numnne[v2]++;
							v2nne[j][numnne[j]] = v2e[i][l];  numnne[j]++;
						}
						for (l=0; l<nume[j]; l++) {
							int v2 = edgePtr[v2e[j][l]].vEdge[0];
							if (v2 == j) {v2 = edgePtr[v2e[j][l]].vEdge[1];}							
							v2nne[v2][numnne[v2]] = k;  numnne[v2]++;
							v2nne[i][numnne[i]] = v2e[j][l];  numnne[i]++;
						}
						nume[i]++;  nume[j]++;
						k++;
					} 
				}
			}
		}
	}
	numEdges  = k;
	
	// Every edge has vEdge[0] < natom-1, so visiting rows up to natom-2 reaches all of them.
	for (i=0; i<natom-1; i++) {
		for (j=0; j<nume[i]; j++) {
			k = edgePtr[v2e[i][j]].vEdge[0];
			l = edgePtr[v2e[i][j]].vEdge[1];
			edgeList[k][l] = 1;
			edgeList[l][k] = 1;
			triangles[k][l] = 2;
			triangles[l][k] = 2;
		}
	}	
	
	flagNoPolygon = 0;
	numPolygons = 0;
	p[0] = 0;
	// First pass: visit each vertex p[0] in turn. A local surface normal at p[0] tells which side
	// each turn goes to.
	while (p[0] < natom-1) {
		
		createTempNormal(natom, p[0], normal);

		for (l=0; l<nume[p[0]]; l++) { // for the pojnt p[0]
			
			p[1] = edgePtr[v2e[p[0]][l]].vEdge[0];
			if (p[1] == p[0]) {p[1] = edgePtr[v2e[p[0]][l]].vEdge[1];}
			
			// Each edge is started only from its lower endpoint.
			if (p[1] > p[0]) {
				p1 = 0;
				for (h=0; h<nume[p[1]]; h++) {		
					p[2] = edgePtr[v2e[p[1]][h]].vEdge[0];
					if (p[2] == p[1]) {p[2] = edgePtr[v2e[p[1]][h]].vEdge[1];}
					if (p[2] != p[0]) {
						// torsion angle:
					    poly1[p1] = new Poly();
					    poly1[p1].poly = p[2];
						// tors is the signed cosine between the local normal and the plane
						// p0-p1-p2, so its sign shows the side of the turn. angle is the angle at
						// p1.
						poly1[p1].tors = directionCurve(normal, x[p[0]], x[p[1]], x[p[2]]);
						poly1[p1].angle = angle(x[p[0]], x[p[1]], x[p[2]]);
						p1++;	
					}				
				}
				// Candidates are tried in increasing angle at p[1], tightest turn first.
				linearSort(p1, poly1);				
				numPolyEdge = 0;
				h1 = 0;
				// At most two faces are sought per edge. The first is the first candidate; the
				// second is the next candidate whose tors has the opposite sign, the face on the
				// other side.
				while ( (numPolyEdge < 2) && (h1<p1) ) {
					if ((numPolyEdge == 0) || ((poly1[h1].tors)*curve < 0)) {
						curve = poly1[h1].tors;
						nump = 3;
						pip[0] = p[0];  pip[1] = p[1];  pip[2] = poly1[h1].poly;
						p[2] = poly1[h1].poly;
						
						// If p[2] already touches p[0], the face is a triangle. It is stored only
						// when p[2] > p[1], so with p[0] < p[1] < p[2] each such triangle is
						// stored once, from its smallest vertex.
						if (edgeList[p[0]][p[2]] == 1) {
							numPolyEdge++;
							if (p[2] > p[1])  {
								Triangle tr = new Triangle();
								tr.p1 = p[0] + nsvwl;
								tr.p2 = p[1] + nsvwl;
								tr.p3 = p[2] + nsvwl;
								triang.add(tr);
								triangles[p[0]][p[1]]--;  triangles[p[0]][p[2]]--;  triangles[p[1]][p[2]]--;
								triangles[p[1]][p[0]]--;  triangles[p[2]][p[0]]--;  triangles[p[2]][p[1]]--;
								numt++;
							}
						} else {

							// Otherwise the walk continues: from the last two points it takes the
							// tightest next turn on the same side, until a point adjacent to p[0]
							// closes the polygon pip[0..nump].
							flagStopPoly = 0;
							while (flagStopPoly == 0) {
								np = 0;
								for (m=0; m<nume[p[nump-1]]; m++) {
									p[nump] = edgePtr[v2e[p[nump-1]][m]].vEdge[0];
									if (p[nump] == p[nump-1]) {p[nump] = edgePtr[v2e[p[nump-1]][m]].vEdge[1];}
									if (p[nump] != p[nump-2]) {
									    poly[np] = new Poly();
									    poly[np].poly = p[nump];
										poly[np].tors = directionCurve(normal, x[p[nump-2]], x[p[nump-1]], x[p[nump]]);
										poly[np].angle = angle(x[p[nump-2]], x[p[nump-1]], x[p[nump]]);
										np++;
									}
								}
								linearSort(np, poly);
								m=0; flag = 0;
								while ((flag == 0) && (m<np)) {
									p[nump] = poly[m].poly;
									// A candidate turning to the other side past torsionLimit is
									// passed over.
									if (!(((poly[m].tors)*curve) > torsionLimit)) {
										m++;
										continue;
									}
									// At the closing point nump is not increased, so the polygon
									// has nump+1 corners.
									if (edgeList[p[0]][poly[m].poly] > 0) {
										numPolyEdge++;
										numPointsPerPoly = nump;
										pip[nump] = poly[m].poly;
										numPolygons++;
										flagStopPoly = 1;
									} else {
										pip[nump] = poly[m].poly;
										p[nump] = poly[m].poly;
										nump++;	
										// m-- cancels the m++ below. flag = 1 ends this scan, so
										// the next step rescans from the new last point.
										m--;
										// Reaching a tenth step ends the walk as no polygon, which
										// keeps p, pip and inpoly within their sizes.
										if (nump >= 10) {
											numPolyEdge++;
											numPointsPerPoly = nump;
	                                        flagStopPoly = 1;
									        flagNoPolygon = 1;
										}								
									}
									flag = 1;
									m++;
								}
								// Only a walk that took no candidate ends here as no polygon.
								if ((flag == 0) && (m >= np)) {
									flagStopPoly = 1;
							        flagNoPolygon = 1;
									numPolyEdge++;
								}
							}
							
							if (flagNoPolygon == 0) {
								// The first check
								flagInnerEdge = 0;
								// Pairs (m, m1) with m1 at least two ahead, and not wrapping round
								// next to m, are exactly the diagonals. For 5 corners (nump = 4)
								// these are 0-2, 0-3, 1-3, 1-4 and 2-4. If any of them is already
								// an edge or diagonal, the polygon is already split and is
								// skipped.
								for (m=0; m<nump; m++) {
									for (m1=m+2; (m1<nump+m) && (m1<nump+1); m1++) {
										if ( (edgeList[pip[m]][pip[m1]] == 1) || (edges[pip[m]][pip[m1]] == 1) ) {
											flagInnerEdge = 1;
										}
									}
								}
								if (flagInnerEdge == 0) {
									// The second check
									m2 = 0;
									for (m=0; m<nump; m++) {
										for (m1=m+2; (m1<nump+m) && m1<nump+1; m1++) {
											inpoly[m2] = new InPoly();
											inpoly[m2].dist = 0;
											for (j=0; j<3; j++) {
												// dist is the squared length of the diagonal.
												// Points (1,0,0) and (0,2,0) give 1 + 4 = 5.
												// Candidate diagonals are tried shortest first.
												double dx = (x[pip[m]][j]-x[pip[m1]][j])*
											                (x[pip[m]][j]-x[pip[m1]][j]);
												inpoly[m2].dist = inpoly[m2].dist+dx;
											}
											inpoly[m2].v0 = pip[m];
											inpoly[m2].v1 = pip[m1];
											inpoly[m2].p0 = m;
											inpoly[m2].p1 = m1;
											m2++;
										}
									}
									linearSort1(m2, inpoly);									
									
									m = 0;
									// Greedy split: the shortest diagonals come first, and a
									// diagonal is kept if it crosses none already kept. Keeping
									// stops at nump-2 diagonals, the number that cuts nump+1
									// corners into triangles.
									for (m1=0; ( (m<(nump-2))  && (m1<m2) ); m1++) {
	                                    noflag = 0;						
										temp = 0;
										// An earlier entry crosses this one when they share no
										// polygon position and exactly one of its positions lies
										// in p0..p1. flagCross starts at 1, a shared position sets
										// it to 0, and each position inside the range flips its
										// sign, so only −1 rejects. An accepted entry is moved to
										// inpoly[m], so inpoly[0..m-1] are the accepted diagonals.
										while ( (noflag == 0) && (temp<m) ) {
											flagCross = 1;
											if  ( (inpoly[temp].p0 == inpoly[m1].p0) || (inpoly[temp].p1 == inpoly[m1].p0) ||
												  (inpoly[temp].p0 == inpoly[m1].p1) || (inpoly[temp].p1 == inpoly[m1].p1) ) {
												flagCross = 0;
											}
											for (i1=inpoly[m1].p0; i1 < (inpoly[m1].p1+1); i1++) {
												if ((inpoly[temp].p0 == i1) || (inpoly[temp].p1 == i1)) {
													flagCross = flagCross*(-1);
												}
											}
											if (flagCross == -1) {noflag = 1;}
											temp++;
										}
	//  If segment i,j does not cross any edges other than ij
										if (noflag == 0) {
											edges[inpoly[m1].v0][inpoly[m1].v1] = 1;
	            						    edges[inpoly[m1].v1][inpoly[m1].v0] = 1;
											inpoly[m] = inpoly[m1];
											m++;
										}
									}
									// Emits the triangles of the split polygon from the diagonals
									// in edges. Each corner t1 is visited with its cyclic
									// neighbours t0 and t2.
									for (m=0; m<nump+1; m++) {
										t0 = m-1;  if (t0<0) {t0 = nump;}
										t1 = m;
										t2 = m+1;  if (t2>nump) {t2 = 0;}
										if (edges[pip[t0]][pip[t2]] == 1) { // Triangles with one hidden kabba
											// An ear: corner t1 is cut off by the diagonal t0-t2.
											Triangle tr = new Triangle();
											tr.p1 = pip[t0] + nsvwl;
											tr.p2 = pip[t1] + nsvwl;
											tr.p3 = pip[t2] + nsvwl;
											triang.add(tr);					
	    									triangles[pip[t0]][pip[t1]]--;  triangles[pip[t0]][pip[t2]]--;  triangles[pip[t1]][pip[t2]]--;
	            						    triangles[pip[t1]][pip[t0]]--;  triangles[pip[t2]][pip[t0]]--;  triangles[pip[t2]][pip[t1]]--;
										} else {
											for (m2=0; m2<nump+1; m2++) { // Triangles of such type do not have hidden kabba
										    	// The side t0-t1 is closed by two diagonals that
										    	// meet at m2.
										    	if (edges[pip[t0]][pip[m2]] == 1 && edges[pip[t1]][pip[m2]] == 1) {
				        							Triangle tr = new Triangle();
							    		    		tr.p1 = pip[t0] + nsvwl;
								        			tr.p2 = pip[t1] + nsvwl;
							    		    		tr.p3 = pip[m2] + nsvwl;
								    	    		triang.add(tr);
					    	               			triangles[pip[t0]][pip[t1]]--;  triangles[pip[t0]][pip[m2]]--;  triangles[pip[t1]][pip[m2]]--;
		    	      					    		triangles[pip[t1]][pip[t0]]--;  triangles[pip[m2]][pip[t0]]--;  triangles[pip[m2]][pip[t1]]--;
									        	}
										    }
										    for (m2=m+2; m2<nump+1; m2++) { // Triangles with two hidden kabbas
											    // A triangle made of three diagonals m-m2-m3, with m
											    // < m2 < m3 and each pair at least two positions
											    // apart.
											    if (edges[pip[m]][pip[m2]] == 1) {
												    for (m3=m2+2; m3<nump+1; m3++) {
								    			    	if (edges[pip[m2]][pip[m3]] == 1  &&  edges[pip[m]][pip[m3]] == 1) {
									    					Triangle tr = new Triangle();
									    	    			tr.p1 = pip[m] + nsvwl;
											    	    	tr.p2 = pip[m2] + nsvwl;
											    	    	tr.p3 = pip[m3] + nsvwl;
									    		    		triang.add(tr);
												            triangles[pip[m]][pip[m2]]--;  triangles[pip[m]][pip[m3]]--;  triangles[pip[m2]][pip[m3]]--;
												            triangles[pip[m2]][pip[m]]--;  triangles[pip[m3]][pip[m]]--;  triangles[pip[m3]][pip[m2]]--;
								    			    	}
								    			    }
											    }
										    }
									    }
									}
								}
	            					
							} else {flagNoPolygon = 0;}
						}
					}
					h1++;
				}
			}
		}
		p[0]++;	
	}
	
	// Diagonals become mesh edges, so the second pass treats them like any other edge.
	for (i=0; i<natom-1; i++) {
		for(j=i+1; j<natom; j++) {
			if (edges[i][j] == 1){edgeList[i][j] = 1;  edgeList[j][i] = 1;}
		}
	}
	
	// Second pass fills holes. It starts from an edge whose counter is at least 1, then follows
	// edges whose counter is exactly 1 until one of them reaches a point adjacent to p[0].
	for (i=0; i<natom-1; i++) {
		for (j=i+1; j<natom; j++) {
			if (triangles[i][j] >= 1) {
				p[0] = i;
				p[1] = j;
				pip[0] = i;
				pip[1] = j;
				nump = 2;
				
				flagStopPoly = 0;
				while (flagStopPoly == 0) {
					flag = 0;
					m = 0;
					// The first neighbour in v2e order whose edge has counter 1 is taken; this
					// pass sorts by no angle.
					while ( (flag == 0) && (m<nume[p[nump-1]]) ) {
						p[nump] = edgePtr[v2e[p[nump-1]][m]].vEdge[0];
						if (p[nump] == p[nump-1]) {p[nump] = edgePtr[v2e[p[nump-1]][m]].vEdge[1];}
						pip[nump] = p[nump];
						if (p[nump] != p[nump-2]) {
							if (triangles[p[nump-1]][p[nump]] == 1) {
								if (edgeList[p[0]][p[nump]] == 1) {                
									flagStopPoly = 1;
									flag = 1;
								} else {
									nump++;
									flag = 1;
									if (nump >= 10) {
										flagStopPoly = 1;
										flagNoPolygon = 1;
										flag = 1;
									}
								}
							}
						}
						m++;		
					}
					// No hole edge leads on, so this start gives no polygon.
					if (flag == 0) {
						flagStopPoly = 1;
						flagNoPolygon = 1;
					}
				}
				
				if (flagNoPolygon == 0) {
					// The first check
					flagInnerEdge = 0;
					for (m=0; m<nump; m++) {
						for (m1=m+2; (m1<nump+m) && (m1<nump+1); m1++) {
							if ( (edgeList[pip[m]][pip[m1]] == 1) || (edges[pip[m]][pip[m1]] == 1) ) {
								flagInnerEdge = 1;
							}
						}
					}
					if (flagInnerEdge == 0) {
						// The second check
						m2 = 0;
						for (m=0; m<nump; m++) {
							for (m1=m+2; (m1<nump+m) && m1<nump+1; m1++) {
								inpoly[m2] = new InPoly();
								inpoly[m2].dist = 0;
								for (j1=0; j1<3; j1++) {
									double dx = (x[pip[m]][j1]-x[pip[m1]][j1])*
								                (x[pip[m]][j1]-x[pip[m1]][j1]);
									inpoly[m2].dist = inpoly[m2].dist+dx;								
								}
								inpoly[m2].v0 = pip[m];
								inpoly[m2].v1 = pip[m1];
								inpoly[m2].p0 = m;
								inpoly[m2].p1 = m1;
								m2++;				
							}
						}
						linearSort1(m2, inpoly);
					
	// Centre of Mass					
	                    mid[2] = 0.0;  mid[1] = 0.0;  mid[0] = 0.0;
	                    for (m=0; m<nump+1; m++) {
		                    for (j1=0; j1<3; j1++) {
			                    mid[j1] = mid[j1] + x[pip[m]][j1]/(nump+1);
		                    }
	                    }
					    m = 0;
						for (m1=0; ( (m<(nump-2))  && (m1<m2) ); m1++) {
	                    	noflag = 0;						
							temp = 0;
							while ( (noflag == 0) && (temp<m) ) {
								flagCross = 1;
								if  ( (inpoly[temp].p0 == inpoly[m1].p0) || (inpoly[temp].p1 == inpoly[m1].p0) ||
									  (inpoly[temp].p0 == inpoly[m1].p1) || (inpoly[temp].p1 == inpoly[m1].p1) ) {
									flagCross = 0;
								}
								for (i1=inpoly[m1].p0; i1 < (inpoly[m1].p1+1); i1++) {
									if ((inpoly[temp].p0 == i1) || (inpoly[temp].p1 == i1)) {
										flagCross = flagCross*(-1);
									}
								}
								if (flagCross == -1) {noflag = 1;}
								temp++;
							}
	                        // The third check if the CoM of the segment i,j is inside the polygon 
						    distmm = 0.0;
						    for (j1=0; j1<3; j1++) {
							    midEdge[j1] = (x[inpoly[m1].v0][j1]+x[inpoly[m1].v1][j1])/2.0;
							    double dx = (midEdge[j1]-mid[j1])*(midEdge[j1]-mid[j1]);
							    distmm = distmm+dx;
						    }
						    for (temp=0; temp<nump+1; temp++) {
	                            if (pip[temp] == inpoly[m1].v0) {startp = temp;}
							    if (pip[temp] == inpoly[m1].v1) {endp = temp;}
						    }
						    // Example with nump = 5 (6 corners) and ends at positions 0 and 4: 4 >
						    // 2.5, so the backward loop runs only temp = -1, which wraps to
						    // position 5, the single corner on that side.
						    if ( (endp - startp) <= (nump/2.0) ) {
							    for (temp=startp+1; temp<endp; temp++) {
								    distpm = 0.0;
								    for (j1=0; j1<3; j1++) {
									    double dx = (x[pip[temp]][j1]-mid[j1])*(x[pip[temp]][j1]-mid[j1]);
									    distpm = distpm + dx;
								    }
								    if (distpm < distmm) {
									    noflag = 1;
									}
							    }
						    } else {
							    for (temp=startp-1; temp>endp-nump-1; temp--) {
								    if (temp < 0) {
									    temppoint = nump+temp+1;
								    } else {
								    	temppoint = temp;
								    }
								    distpm = 0.0;
								    for (j1=0; j1<3; j1++) {
									    double dx = (x[pip[temppoint]][j1]-mid[j1])*(x[pip[temppoint]][j1]-mid[j1]);
									    distpm = distpm + dx;
								    }
								    if (distpm < distmm) {
									    noflag = 1;
									}
							    }
	                        }							
//  If segment i,j does not cross any edges other than ij
							if (noflag == 0) {
								edges[inpoly[m1].v0][inpoly[m1].v1] = 1;
						        edges[inpoly[m1].v1][inpoly[m1].v0] = 1;
								inpoly[m] = inpoly[m1];
								m++;
							}
						}
						
						for (m=0; m<nump+1; m++) {
							t0 = m-1;  if (t0<0) {t0 = nump;}
							t1 = m;
							t2 = m+1;  if (t2>nump) {t2 = 0;}
							if (edges[pip[t0]][pip[t2]] == 1) { // Triangles with one hidden kabba
								Triangle tr = new Triangle();
							    tr.p1 = pip[t0] + nsvwl;
								tr.p2 = pip[t1] + nsvwl;
								tr.p3 = pip[t2] + nsvwl;
								triang.add(tr);					
	    						triangles[pip[t0]][pip[t1]]--;  triangles[pip[t0]][pip[t2]]--;  triangles[pip[t1]][pip[t2]]--;
	            				triangles[pip[t1]][pip[t0]]--;  triangles[pip[t2]][pip[t0]]--;  triangles[pip[t2]][pip[t1]]--;
							} else {
								for (m2=0; m2<nump+1; m2++) { // Triangles of such type do not have hidden kabba
								    if (edges[pip[t0]][pip[m2]] == 1 && edges[pip[t1]][pip[m2]] == 1) {
				        				Triangle tr = new Triangle();
							    		tr.p1 = pip[t0] + nsvwl;
								        tr.p2 = pip[t1] + nsvwl;
							    		tr.p3 = pip[m2] + nsvwl;
								    	triang.add(tr);
					    	      		triangles[pip[t0]][pip[t1]]--;  triangles[pip[t0]][pip[m2]]--;  triangles[pip[t1]][pip[m2]]--;
		    	      				    triangles[pip[t1]][pip[t0]]--;  triangles[pip[m2]][pip[t0]]--;  triangles[pip[m2]][pip[t1]]--;
									}
								}
								for (m2=m+2; m2<nump+1; m2++) { // Triangles with two hidden kabbas
									if (edges[pip[m]][pip[m2]] == 1) {
										for (m3=m2+2; m3<nump+1; m3++) {
								    		if (edges[pip[m2]][pip[m3]] == 1  &&  edges[pip[m]][pip[m3]] == 1) {
												Triangle tr = new Triangle();
												tr.p1 = pip[m]  + nsvwl;
												tr.p2 = pip[m2] + nsvwl;
												tr.p3 = pip[m3] + nsvwl;
												triang.add(tr);
												triangles[pip[m]][pip[m2]]--;  triangles[pip[m]][pip[m3]]--;  triangles[pip[m2]][pip[m3]]--;
												triangles[pip[m2]][pip[m]]--;  triangles[pip[m3]][pip[m]]--;  triangles[pip[m3]][pip[m2]]--;
								    		}
								    	}
									}
								}
							}
						}
					}
				} else {flagNoPolygon = 0;}
			}
		}
	}
	
	for (i=0; i<natom-1; i++) {
		for(j=i+1; j<natom; j++) {
			if (edges[i][j] == 1) {edgeList[i][j] = 1;  edgeList[j][i] = 1;}
		}
	}

    /************Korrektion triangular Eingang (bez der Ordnung der Punkte)*********/
	for (i=0; i<triang.size(); i++) {

		// Sorts the three indices ascending in at most three comparisons. For (7, 3, 5): pt0=3 and
		// pt1=7, 7 < 5 fails, 3 < 5 holds, giving (3, 5, 7).
		Triangle tr = triang.get(i);
		int pt0, pt1, pt2;
		if (tr.p1 < tr.p2) {pt0 = tr.p1;  pt1 = tr.p2;} else {pt0 = tr.p2;  pt1 = tr.p1;}
		if (pt1 < tr.p3) {pt2 = tr.p3;} else 
		if (pt0 < tr.p3) {pt2 = pt1;  pt1 = tr.p3;} else {pt2 = pt1;  pt1 = pt0;  pt0 = tr.p3;}
		tr.p1 = pt0;  tr.p2 = pt1;  tr.p3 = pt2;
	}

	/************** Creating coordinates x1, x2, x3 of Elem and CoM coordinates************************/
	for (i=0; i<triang.size(); i++) {
		Triangle tr = triang.get(i);
		tr.x1 = new double[3];  tr.x2 = new double[3];  tr.x3 = new double[3];  tr.center = new double[3];
		for (j=0; j<3; j++) {
			tr.x1[j] = (QuasarPart.atom.get(tr.p1)).xf[j];
			tr.x2[j] = (QuasarPart.atom.get(tr.p2)).xf[j];
			tr.x3[j] = (QuasarPart.atom.get(tr.p3)).xf[j];
		}
		for (j=0; j<3; j++) {
			tr.center[j] = (tr.x1[j]+tr.x2[j]+tr.x3[j])/3.0;
		}
		// num equals the list position, which createNormalVectors uses as an array index.
		tr.num = i;
	}
	
}	// end triangular()

/**
 * Orients every triangle. A seed triangle gets its normal point on the side farther from the
 * coordinate origin, and orientation then spreads breadth-first across shared edges. Triangles
 * still left are decided from their first neighbour. A flip swaps p2 and p3 and reloads x2 and x3,
 * so later cross products follow the new winding.
 */
private static void createNormalVectors() {
	double          dist, angle;
	int temp; // vorübergehende Variable
	double[]        v0 = new double[3];
	double[]        v1 = new double[3];
	double[]        v2 = new double[3];
	double[]        normal = new double[3];
	double          lDist;
	int             fcheck, numTriangles, numOfMissingNormals, i, j, k;
	Triangle[]      backTriang;
	int[]           doneTriang, nextTriang, next2Triang;
	Triangle        tri, tr, tNull, lTriang;
	int             ti, count, numNext, num2Next;
	
	count = 0;
	tNull = new Triangle();
	fcheck = 0;
	
	// Save zeros in normal vectors
	numTriangles = 0;
	for (i=0; i<triang.size(); i++) {
		tr = triang.get(i);
		tr.normal = new double[3];
		// After the loop, numTriangles is the last num plus one, which equals triang.size().
		numTriangles = tr.num+1;
		for (j=0; j<3; j++) {tr.normal[j] = 0;}
	}
	backTriang = new Triangle[numTriangles];
	doneTriang = new int[numTriangles];	nextTriang = new int[numTriangles];	next2Triang = new int[numTriangles];
	
	// finding the centroid
	for (i=0; i<3; i++) {centroid[i] = 0;}
	for (j=QuasarPart.nsvwl; j<QuasarPart.natom; j++) {
		for (i=0; i<3; i++) {centroid[i] = centroid[i]+(QuasarPart.atom.get(j)).xf[i];}
	}
	for (i=0; i<3; i++) {centroid[i] = centroid[i]/(QuasarPart.nvrt);}
	
	// Killing the Mark
	for (i=0; i<numTriangles; i++) {doneTriang[i] = 0;}
	
	// Finding neighbors
	for (k=0; k<triang.size(); k++) {
		tri = triang.get(k);
		// Up to three triangles sharing two corners with tri become its neighbours. Unused slots
		// keep the tNull placeholder, which has neither coordinates nor a normal.
		tri.neighbor = new Triangle[3];
		for (j=0; j<3; j++) {
			(tri.neighbor)[j] = tNull;
		}
		i = 0;
		for (j=0; j<triang.size(); j++) {
			tr = triang.get(j);
			// The count is checked before each comparison, so a fourth match is never stored.
			if (i > 2) {
				break;
			}
			if (tri != tr) {
				// Each branch finds the first corner of tri that is also in tr, then asks whether
				// a second corner of tri is in tr as well.
				if (tri.p1 == tr.p1) {
					if ( ((tri.p2 == tr.p2) || (tri.p2 == tr.p3)) || ((tri.p3 == tr.p2) || (tri.p3 == tr.p3)) ) {
						tri.neighbor[i] = tr;
						i++;
					}
				} else if (tri.p1 == tr.p2) {
					if ( ((tri.p2 == tr.p1) || (tri.p2 == tr.p3)) || ((tri.p3 == tr.p1) || (tri.p3 == tr.p3)) ) {
						tri.neighbor[i] = tr;
						i++;
					}
				} else if (tri.p1 == tr.p3) {
					if ( ((tri.p2 == tr.p1) || (tri.p2 == tr.p2)) || ((tri.p3 == tr.p1) || (tri.p3 == tr.p2)) ) {
						tri.neighbor[i] = tr;
						i++;
					}
				} else if (tri.p2 == tr.p1) {
					if ( ((tri.p1 == tr.p2) || (tri.p1 == tr.p3)) || ((tri.p3 == tr.p2) || (tri.p3 == tr.p3)) ) {
						tri.neighbor[i] = tr;
						i++;
					}
				} else if (tri.p2 == tr.p2) {
					if ( ((tri.p1 == tr.p1) || (tri.p1 == tr.p3)) || ((tri.p3 == tr.p1) || (tri.p3 == tr.p3)) ) {
						tri.neighbor[i] = tr;
						i++;
					}
				} else if (tri.p2 == tr.p3) {
					if ( ((tri.p1 == tr.p1) || (tri.p1 == tr.p2)) || ((tri.p3 == tr.p1) || (tri.p3 == tr.p2)) ) {
						tri.neighbor[i] = tr;
						i++;
					}
				} else if (tri.p3 == tr.p1) {
					if ( ((tri.p1 == tr.p2) || (tri.p1 == tr.p3)) || ((tri.p2 == tr.p2) || (tri.p2 == tr.p3)) ) {
						tri.neighbor[i] = tr;
						i++;
					}
				} else if (tri.p3 == tr.p2) {
					if ( ((tri.p1 == tr.p1) || (tri.p1 == tr.p3)) || ((tri.p2 == tr.p1) || (tri.p2 == tr.p3)) ) {
						tri.neighbor[i] = tr;
						i++;
					}
				} else if (tri.p3 == tr.p3) {
					if ( ((tri.p1 == tr.p1) || (tri.p1 == tr.p2)) || ((tri.p2 == tr.p1) || (tri.p2 == tr.p2)) ) {
						tri.neighbor[i] = tr;
						i++;
					}
				}
			}
		}
	}
	
	// Find triangle on convex hull of the particle
	lTriang = null;
	lDist = 0;
	for (i=0; i<triang.size(); i++) {
		tr = triang.get(i);
		dist = 0;
		for (j=0; j<3; j++) {
			// dist is |center|^2 - |centroid|^2, which ranks triangles by how far their center
			// lies from the coordinate origin. Because lDist starts at 0, only centers farther out
			// than the centroid can be chosen.
			dist = dist+(tr.center[j])*(tr.center[j])-(centroid[j])*(centroid[j]);
		}
		if (dist > lDist) {
			lDist = dist;
			lTriang = tr;
    	}
	}
	
	tri = lTriang;
	count++;
	backTriang[numTriangles-count] = tri;
	
	// Check for correct normal vector
	for (j=0; j<3; j++) {
		v0[j] = tri.x1[j];
		v1[j] = tri.x2[j];
		v2[j] = tri.x3[j];
	}
	createNormal(v0, v1, v2, normal);
	dist = 0;
	tri.normal = new double[3];
	for (j=0; j<3; j++) {
		// The normal point sits 0.4 along the unit normal from the center. If it ends up nearer
		// the origin than the center does, the opposite side is taken.
		tri.normal[j] = tri.center[j]+0.8*normal[j]/2.0;
		dist = dist+(tri.normal[j])*(tri.normal[j])-(centroid[j])*(centroid[j]);
	}
	if (dist < lDist) {
		for (j=0; j<3; j++) {
			tri.normal[j] = tri.center[j]-0.8*normal[j]/2.0;
			// This swap sits inside the j loop and so runs three times, which leaves p2 and p3
			// exchanged once.
			temp = tri.p3;
			tri.p3 = tri.p2;
			tri.p2 = temp;
			for (int j1=0; j1<3; j1++) {
				tri.x2[j1] = (QuasarPart.atom.get(tri.p2)).xf[j1];
				tri.x3[j1] = (QuasarPart.atom.get(tri.p3)).xf[j1];
			}
		}
	}

	// The seed is marked done and forms the first frontier.
	doneTriang[tri.num] = 1;
	nextTriang[0] = tri.num;
	numNext = 1;
	numOfMissingNormals=1;
	
	//**************************************************
	// cycle through each triangle to check every neighbor triangle for normal vector
	while (numOfMissingNormals > 0) {
		num2Next = 0;
		for (i=0; i<numNext; i++) {
			// tr = triang[nextTriang[i]]
			tr = triang.get(0);
			Iterator<Triangle> it = triang.iterator();
			while ( (tr.num != nextTriang[i]) && it.hasNext() ) {
				tr = it.next();
			}
			for (k=0; k<3; k++) {
				// tri = neighbor[k]; the placeholder of a missing neighbor is not in the list, so
				// the search ends on another triangle, which is skipped.
				tri = triang.get(0);
				Iterator<Triangle> iti = triang.iterator();
				while ( (tri != (tr.neighbor)[k]) && (iti.hasNext()) ) {
					tri = iti.next();
				}
				if ( (tri == (tr.neighbor)[k]) && (doneTriang[tri.num]==0) ) {		
					for (j=0; j<3; j++) {
						v0[j] = tri.x1[j];
						v1[j] = tri.x2[j];
						v2[j] = tri.x3[j];
					}
					createNormal(v0, v1, v2, normal);
					for (j=0; j<3; j++) {
						v0[j] = tr.normal[j];
						v1[j] = tr.center[j];
						v2[j] = tr.center[j] + normal[j];
					}
					// Measures the angle at the parent's center between the parent's normal point
					// and the direction of the neighbour's unit normal. That unit normal follows
					// the neighbour's current corner order.
					angle = angle(v0, v1, v2);
					// Below 60 degrees the order is kept, and above 120 it is flipped. In between,
					// the neighbour stays undone for now and may be reached from another side
					// later.
					if (angle < 60) {
						for (j=0; j<3; j++) {
							tri.normal[j] = tri.center[j]+0.8*normal[j]/2.0;
				    		tri.check = fcheck;
						}
						doneTriang[tri.num] = 1;
						next2Triang[num2Next] = tri.num;
						num2Next++;
					} else if (angle > 120) {
						for (j=0; j<3; j++) {
							tri.normal[j] = tri.center[j]-0.8*normal[j]/2.0;
				    		tri.check = fcheck;
						}
						doneTriang[tri.num] = 1;
						next2Triang[num2Next] = tri.num;
						num2Next++;
						temp = tri.p3;
						tri.p3 = tri.p2;
						tri.p2 = temp;
						for (int j1=0; j1<3; j1++) {
							tri.x2[j1] = (QuasarPart.atom.get(tri.p2)).xf[j1];
							tri.x3[j1] = (QuasarPart.atom.get(tri.p3)).xf[j1];
						}
					}
				} 
			}
		}
		// The new frontier replaces the old one. The loop ends when every triangle is done or a
		// round adds none.
		for (i=0; i<num2Next; i++) {nextTriang[i] = next2Triang[i];}
		numNext = num2Next;
		numOfMissingNormals = 0;
		for (i=0; i<numTriangles; i++) {if (doneTriang[i] == 0) {numOfMissingNormals++;}}
		if (num2Next == 0) {numOfMissingNormals = 0;}
	}
	
	// Find and correct the missing normal vectors	
	// If triangle i has already been processed, nothing happens with it.  Otherwise, 
	// the angle to the normal of its first neighbor [0] decides whether the normal
	// direction is kept or reversed.
	for (i=0; i<numTriangles; i++) {
		if (doneTriang[i] == 0) {
			tri = triang.get(0);
			j = 0;
			ti = 0;
			while (j != i) {
				ti++;
				tri = triang.get(ti);
				j++;
			}
			tr = tri.neighbor[0];
			for (j=0; j<3; j++) {
				v0[j] = tri.x1[j];
				v1[j] = tri.x2[j];
				v2[j] = tri.x3[j];
			}
			createNormal(v0, v1, v2, normal);
			for (j=0; j<3; j++) {
				v0[j] = tr.normal[j];
				v1[j] = tr.center[j];
				v2[j] = tr.center[j] + normal[j];
			}
			angle = angle(v0, v1, v2);
			if (angle < 90) {
				for (j=0; j<3; j++) {
					tri.normal[j] = tri.center[j]+0.8*normal[j]/2.0;
				}
			} else {
				for (j=0; j<3; j++) {
					tri.normal[j] = tri.center[j]-0.8*normal[j]/2.0;
				}
				temp = tri.p3;
				tri.p3 = tri.p2;
				tri.p2 = temp;
				for (int j1=0; j1<3; j1++) {
					tri.x2[j1] = (QuasarPart.atom.get(tri.p2)).xf[j1];
					tri.x3[j1] = (QuasarPart.atom.get(tri.p3)).xf[j1];
				}
			}
			doneTriang[tri.num] = 1;
		}
	}
}

/**
 * method to create two vectors and finding their cross product
 * param x - vector 1
 * param y - vector 2
 * param z - vector 3
 * param normal - normal vector from cross product of other vectors
 */
private static void createNormal(double x[], double y[], double z[], double normal[]) {
	double[] xy = new double[3];
	double[] xz = new double[3];
	double vv;
	int j;
	
	for (j=0; j<3; j++) {
		xy[j] = x[j]-y[j];
		xz[j] = x[j]-z[j];
	}
	// Cross product (x-y)x(x-z), then scaled to length 1. Collinear points make vv zero and every
	// component NaN.
	normal[0] = xy[1]*xz[2]-xy[2]*xz[1];
	normal[1] = xy[2]*xz[0]-xy[0]*xz[2];
	normal[2] = xy[0]*xz[1]-xy[1]*xz[0];
	
	vv = Math.sqrt(normal[0]*normal[0] + normal[1]*normal[1] + normal[2]*normal[2]);
	for (j=0; j<3; j++) {normal[j] = normal[j]/vv;}
}

/**
 * methods used in {@link triangular()} to help in checking for edges that are too close together
 * @param pointI - first point checked
 * @param pointJ - second point checked
 * @param pointA - third point checked
 * @param pointK - fourth point
 * @return noflag
 */
private static int checkTooCloseEdge(double pointI[], double pointJ[], double pointA[], double pointK[]) {
	//  Checks if two edges are close, and if yes then the one with larger index is removed
    double[]  m = new double[3];
    double[]  d = new double[3]; 
    double[]  t = new double[3];
    double[]  b = new double[3];
    double[]  c = new double[3];
    double    dt, dd, tt, bc, bb, cc;
    double    kabba = 0.8, eta = 0.5;
    int       v, noflag;
    
    noflag = 0;
    for (v=0; v<3; v++) {           
        m[v] = (pointA[v] + pointJ[v])/2.0;
        d[v] = m[v] - pointI[v];
        t[v] = pointK[v] - pointI[v];
        b[v] = pointA[v] - pointJ[v];
        c[v] = pointI[v] - pointJ[v];
    }
    dt = d[0]*t[0] + d[1]*t[1] + d[2]*t[2];
    dd = Math.sqrt(d[0]*d[0] + d[1]*d[1]  +  d[2]*d[2]);
    tt = Math.sqrt(t[0]*t[0] + t[1]*t[1]  +  t[2]*t[2]);
    bc = b[0]*c[0] + b[1]*c[1] + b[2]*c[2];
    bb = Math.sqrt(b[0]*b[0] + b[1]*b[1]  +  b[2]*b[2]);
    cc = Math.sqrt(c[0]*c[0] + c[1]*c[1]  +  c[2]*c[2]);
    if ( ( (dt/(dd*tt)) > kabba ) && ( (bc/(bb*cc)) > eta ) ) {noflag = 1;}

    return noflag;
}

/**
 * Estimates a surface normal at local vertex p from the plane through three of its neighbours
 * spread around it. Shell 3 is searched first, and shell 4 only while fewer than three have been
 * found.
 */
private static void createTempNormal(int n, int p, double normal[]) {
	double[]   x = new double[3]; 
	double[]   y = new double[3]; 
	double[]   z = new double[3]; 
	double[]   xy = new double[3]; 
	double[]   xz = new double[3]; 
	double[]   xp = new double[3]; 
	double     angle;
	double     vv;
	int        i, j, k;
	int        flag;
	int[][]    adj;
	
	// adj is n by n and is refilled for each shell, so every call costs O(n^2) before the search
	// starts.
	adj = new int[n][n];
	for (i=0; i<n; i++) {
		for (j=0; j<n; j++) {adj[i][j] = 0;}
	}
	for (j=0; j<3; j++) {xp[j] = (QuasarPart.atom.get(p+QuasarPart.nsvwl)).xf[j];}
		
	flag=0;
	k=0;		
	while ( flag < 3 && k < 2 ) {			
		if (k == 0) {
	        for (i=0; i<n; i++) {
		        for (j=0; j<n; j++) {adj[i][j] = adj3[i][j];}
	        }
		} else if (k == 1) {
	        for (i=0; i<n; i++) {
	            for (j=0; j<n; j++) {adj[i][j] = adj4[i][j];}
	        }
		}
		i = 0;
		while (flag < 3 && i < n) {
			if (adj[p][i] == 1) {
				// x is the first neighbour found. y is replaced by each later neighbour until the
				// angle x-p-y lies between 80 and 160 degrees. z is replaced in the same way until
				// its angles to x and to y both lie between 70 and 170.
				if (flag == 0) {
					for (j=0; j<3; j++) {x[j] = (QuasarPart.atom.get(i+QuasarPart.nsvwl)).xf[j];}
					flag     = 1;
				} else if (flag == 1) {
					for (j=0; j<3; j++) {y[j] = (QuasarPart.atom.get(i+QuasarPart.nsvwl)).xf[j];}
			        angle = angle(x, xp, y) ;
					if ((angle < 160)  &&  (angle > 80)) {flag = 2;}
				} else if (flag == 2) {
					for (j=0; j<3; j++) {z[j] = (QuasarPart.atom.get(i+QuasarPart.nsvwl)).xf[j];}
			        angle = angle(x, xp, z) ;
					if ((angle < 170)  &&  (angle > 70)) {
			            angle = angle(y, xp, z) ;
						if ((angle < 170)  &&  (angle > 70)) {flag = 3;}
					}
				}
			}
			i++;
		}
		k++;
	}
	// If fewer than three were found, the plane uses whatever x, y and z hold, including zero
	// vectors for any never set.
	for (j=0; j<3; j++) {
		xy[j] = x[j]-y[j];
		xz[j] = x[j]-z[j];
	}
	normal[0] = xy[1]*xz[2]-xy[2]*xz[1];
	normal[1] = xy[2]*xz[0]-xy[0]*xz[2];
	normal[2] = xy[0]*xz[1]-xy[1]*xz[0];
	
	vv = Math.sqrt(normal[0]*normal[0] + normal[1]*normal[1] + normal[2]*normal[2]);
	for (j=0; j<3; j++) {normal[j] = normal[j]/vv;}
}

/**
 * @param w normal vector
 * @param x first point of polygon
 * @param y second point of polygon which is center of angle
 * @param z third point of polygon
 * @return cosine between w and the normal of the plane x, y, z, limited to [-1, 1]
 */
private static double directionCurve(double w[], double x[], double y[], double z[]) {
	/***the group of vectors x1-y, ...***/
	double cost, d3;
	double[] v1 = new double[3];
	double[] v2 = new double[3];
	double[] v3 = new double[3];
	int i;
	
	// v3 is the unit normal of the angle x-y-z, (x-y)x(z-y). Its dot product with w is positive or
	// negative depending on which way the turn goes around w.
	for (i = 0; i < 3; i++) {
		v1[i] = x[i] - y[i];
		v2[i] = z[i] - y[i];
	}
	v3[0] = v1[1]*v2[2] - v1[2]*v2[1];
	v3[1] = v1[2]*v2[0] - v1[0]*v2[2];
	v3[2] = v1[0]*v2[1] - v1[1]*v2[0];
	d3 = Math.sqrt(v3[0]*v3[0] + v3[1]*v3[1] + v3[2]*v3[2]);
	for (i = 0; i < 3; i++) {v3[i] = v3[i]/d3;}

	cost = 0.0;
	for (i = 0; i < 3; i++) {cost = cost + v3[i]*w[i];}
	// Clamping keeps rounding from pushing the cosine past plus or minus 1.
	if (cost > 1.0) {
		cost = 1.0;
	} else if (cost < -1.0) {
		cost = -1.0;
	}			
	return cost;
}

/** 
 * Calculates the angle between three points, w, x, y.  x is the center of the angle.
 * param w - first point b/n x and y
 * param x - center of angle b/n w and y
 * param y - second point such that a bond exists going through x and y
 * return the angle b/n three points
 */
private static double angle(double[]w, double[]x, double[]y) {
	double[]  v1 = new double[3];
	double[]  v2 = new double[3];
	double    d1, d2, cosa, tau;
	int       i;
	
	// tau converts radians to degrees, since acos(-1) is pi.
	tau  = 180.0/Math.acos(-1.00);
	for (i = 0; i < 3; i++) {
		v1[i] = w[i] - x[i];
		v2[i] = y[i] - x[i];
	}
	d1 = Math.sqrt(v1[0]*v1[0] + v1[1]*v1[1] + v1[2]*v1[2]);
	d2 = Math.sqrt(v2[0]*v2[0] + v2[1]*v2[1] + v2[2]*v2[2]);
	for (i = 0; i < 3; i++) {
		v1[i] = v1[i]/d1;
		v2[i] = v2[i]/d2;
	}
	cosa = 0.0;
	for (i = 0; i < 3; i++){cosa += v1[i]*v2[i];}
	// The cosine is clamped before acos, which returns NaN outside [-1, 1]. Example: w=(1,0,0), x
	// at the origin and y=(0,1,0) give 90.
	if (cosa > 1.0) {
		cosa = 1.0;
	} else if (cosa < -1.0) {
		cosa = -1.0;
	}
	return Math.acos(cosa)*tau;
}

/** sort angles in poly and orders points starting with the angle closest to zero
 * param p - number of angles
 * param poly - array of polygons
 */
private static void linearSort(int p, Poly[] poly) {
	int i, j;
	Poly temp;
	// Exchange sort, O(p^2): after pass i, slot i holds the smallest remaining angle. Equal angles
	// keep no fixed order.
	for (i=0; i<p-1; i++) {
		for (j=i+1; j<p; j++) {
			if ((poly[i].angle) > (poly[j].angle)) {
				temp    = poly[i];
				poly[i] = poly[j];
				poly[j] = temp;
			}
		}
	}
}

/**
 * The numbers that come in are ordered from lesser to greater
 * param p
 * param poly
 */
private static void linearSort1(int p, InPoly[] poly) {
	int i, j;
	InPoly temp;
	// The same exchange sort by squared length, so the shortest diagonal ends up at index 0.
	for (i=0; i<p-1; i++) {
		for (j=i+1; j<p; j++) {
			if (poly[i].dist > poly[j].dist) {
				temp = poly[i];
				poly[i] = poly[j];
				poly[j] = temp;
			}
		}
	}
}

}	// end of class CreateTriangles
