/**
 * Plain data holder without methods; arrays stay null until assigned.
 */
public class Vectors {
	
	// Vectors: utility class for organizing a set of vector objects.
	
	// Variables:

    double[] xa;    // coordinate 1
    double[] xe;    // coordinate 2
    int  vtyp;      // vector type
    int  atm;       // atom number

}
