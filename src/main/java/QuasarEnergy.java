/**
 * Plain holder of five energy terms as package-visible double fields.
 */
public class QuasarEnergy {
 double dg0;
 double dgs; 
 double tds;
 double lig_int_energy;
 double ibe; 
}
