package inferno.data2;

/**
 * Anything with an integer id.
 */
public interface IIdentifiable {
	/** The id. */
	public int getId();
}
