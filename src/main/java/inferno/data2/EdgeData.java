package inferno.data2;

import java.io.Serializable;

/**
 * Per-edge data of a WingedEdge: for door edges the door node, and whether the edge is an exit.
 */
public class EdgeData implements Serializable {
	/**
	 * Fixed so that saved snapshots still load while the serialized fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The door node of a door edge; null for other edges. */
	public ANode node;

	/** True for an exit door edge (leads out of the model). */
	public boolean exit;
}
