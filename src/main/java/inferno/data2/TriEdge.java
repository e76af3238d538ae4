package inferno.data2;

import java.io.Serializable;

/**
 * A mesh edge seen from one triangle, as a step of a path crosses it.
 */
public class TriEdge implements Serializable {
	/**
	 * Both fields are mutable and start null until set.
	 */
	private static final long serialVersionUID = 1L;

	/** The triangle on the side the path enters. */
	public Tri tri;

	/** The shared mesh edge. */
	public WingedEdge edge;
}
