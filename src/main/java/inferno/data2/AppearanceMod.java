package inferno.data2;

import java.io.Serializable;

/**
 * A time-varying appearance modifier kept by the KB under a unique integer id.
 */
public class AppearanceMod implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The unique id. */
	public final int id;

	public AppearanceMod(int id) {
		// The id never changes, so lookups by id stay valid.
		this.id = id;
	}
}
