package inferno.data2;

import java.io.Serializable;

/**
 * One triangle's use of a winged edge.
 */
public class WingedEdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The edge used. */
	public final WingedEdge wedge;

	/**
	 * The two triangles beside an edge each hold a use of the same WingedEdge.
	 */
	WingedEdgeUse(WingedEdge wedge) {
		this.wedge = wedge;
	}
}
