/**
 * Plain holder for one int array, vEdge, with no behaviour.
 */
public class Edge {
	int[]	vEdge;
}
