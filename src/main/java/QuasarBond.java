/**
 * A bond between two atoms, held as their atom numbers.
 */
public class QuasarBond
{
 int b1;                             // stores atom number of the first atom
 int b2;                             // stores atom number of the second atom
}
