package inferno.data2;

import java.io.Serializable;

/**
 * Per-edge data of a WingedEdge; for door edges it links to the door node.
 */
public class EdgeData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The door node of a door edge. */
	public ANode node;
}
