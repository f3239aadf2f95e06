/** 
 * <p>A class that defines a ring and all attendant atom members. Notice that there is a limit of the atom members
 * on a ring.</p>
 */
public class Ring {
  /**
   * Fixed capacity of 15 atoms per ring; valid indices are 0 to 14.
   */
  SetupAtom[] ringAtom = new SetupAtom[15];

  /**
   * Simply create a potential ring for future filling
   */ 
  public Ring(){
    for(int i = 0; i < 15; i++){    // this sets a maximum of 15 atoms per ring
      ringAtom[i] = null;
    }
  }
}
