/**
 * An angle defined by the atom numbers of three atoms, kept in order a1, a2, a3.
 */
public class QuasarAngle
{
 int a1;       // atom number of the first atom
 int a2;       // atom number of the second atom
 int a3;       // atom number of the third atom
}
