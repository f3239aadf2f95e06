/**
 * Plain data holder with no methods; all arrays stay null until a caller assigns them.
 */
public class Triangle{

	// Triangle: utility class providing an organizational structure for triangles. 
	
	// Variables:
    
    int num;                // counter
    int check;              // for debugging use only
    
    double[] x1;            // first corner
    double[] x2;            // second corner
    double[] x3;            // third corner
    
    double[] center;           // center
    double[] normal;           // the surface normal vector
    double[] nv1, nv2, nv3;    // the normals to the sides 
    
    int p1, p2, p3;
    
    Triangle[] neighbor; 
  
}
