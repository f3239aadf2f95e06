/** 
 * <p>This is the internal (extended) definition of an Atom used during the setup phase with properties that 
 * are not required during the computation/production phase.</p>
 */
public class SetupAtom {
  String atnam;    ///< hetatm/atom name 
  int atnum;       ///< unique atom/hetatm number 
  String rnam;     ///< three letter residue name 
  int rnum;        ///< sequential number of residue  

  double xc[];     ///< coordinates: x,y,z 
    
  int px, py;       ///< pixel position
  double q;         ///< charge of the atom
    
  int element;      ///< number represeting the element # of Atom 
  double covRad;    ///< covalent radius for the atom in angstroms
  double vdWRad;    ///< van der Waal radius for the atom in angstroms
  int color;        ///< color of the atom (integer)
  boolean showIt;   ///< true if it is shown
  SetupAtom bond[];  ///< these are all the bond connected to this atom, nb #
  int nb;            ///< number of bonds
  int[] bondType;         ///< type of bond (single,double,triple)   1,2,3 
    
  int[] bt;   ///< used to mark as 1 if bond is to be broken
    
  int hyb;  ///< hybridization state of the atom
  int donAcc;  ///< donor/acceptor characteristics of the atom
    
  /// stuff introduced for ring assessment
  int mark;  ///< marker for ring search
  boolean var;  ///< variation during ring search 
  int ffSet;    ///<  force field properties set for this atom 

  /** Constructor - simply initialize the bond arrays*/
  public SetupAtom(){
    int i;

    // Four slots each, so an atom stores at most four bonds; entry i of bondType and bt belongs to
    // bond[i].
    bond = new SetupAtom[4];
    bondType = new int[4];
    bt = new int[4];
    for(i = 0; i < 4; i++){
      bond[i] = null;
      // 0 marks an unused slot, outside the bond type range 1 to 3.
      bondType[i] = 0;
      bt[i] = 0;
    }
  }
}  /* end: SetupAtom Class definition */
