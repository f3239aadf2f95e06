/**
 * One ligand record; stest equal to "train" marks a training ligand, anything else a test ligand.
 */
public class Ligand 
{
 String lig_name;       // name of ligand
 double dg0;            // experimental binding energy
 double dgs;            // entropy-corrected binding-energy prediction
 double tds;            // predicted conformational entropy (+) or ligand shrinkage infactorial part (-)
 double lige;           // average ligand conformational energy         
 int nrot;              // number of rotatable bonds
 String stest;          // training or test ligand?
}
