package inferno.io.fdsout;

import java.io.Serializable;

/**
 * Queries a DataFinder for the values of quantities at points and times.
 */
public class DataInquisitor implements Serializable {
	static final long serialVersionUID = 1L;

	private final DataFinder d_finder;

	/**
	 * An inquisitor on the given finder's data.
	 */
	public DataInquisitor(DataFinder finder) {
		d_finder = finder;
	}

	/**
	 * All quantities the data offers.
	 */
	public DataFinder.Quantity[] getQuantities() {
		throw new UnsupportedOperationException("not written yet");
	}
}
