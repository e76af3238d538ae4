package inferno.data2;

import java.io.Serializable;

/**
 * A vision obscuration (e.g. smoke) kept by the KB under a unique integer id.
 */
public class Obscuration implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The unique id. */
	public final int id;

	public Obscuration(int id) {
		// The id is not checked for uniqueness here.
		this.id = id;
	}
}
