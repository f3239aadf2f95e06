/**
 * Plain data holder. Numeric fields start at 0 until the code recording a crossing sets them.
 */
public class InPoly {
	// Stores details of a crossing:
	// 	v0 and v1: vertex indices
	// 	p0 and p1: panel indices
	// 	dist: distance
	
	int v0;
	int v1;
	int p0;
	int p1;
	double dist;
}
