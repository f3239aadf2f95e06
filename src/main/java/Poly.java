/**
 * One torsion of a conformation, identified by number, with both angles in degrees.
 */
public class Poly 
{ 
 int poly;       // number identifying the torsion
 double tors;    // torsion angle for the conformation (degree)
 double angle;   // screen angle of the torsion (degree)
}
