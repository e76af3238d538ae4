package inferno.data2;

import inferno.data2.value.IFunction1d;

import java.io.Serializable;
import java.util.Objects;

/**
 * How an occupant's speed depends on slope on stairs or ramps: a speed fraction and a
 * speed-density function, each for up and for down. Equal instances are pooled.
 */
public class SlopeSpeed implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IFunction1d d_fracUp;

	private final IFunction1d d_fundUp;

	private final IFunction1d d_fracDown;

	private final IFunction1d d_fundDown;

	public SlopeSpeed(IFunction1d fracUp, IFunction1d fundUp, IFunction1d fracDown, IFunction1d fundDown) {
		d_fracUp = fracUp;
		d_fundUp = fundUp;
		d_fracDown = fracDown;
		d_fundDown = fundDown;
	}

	/** The speed fraction as a function of slope, going up or down. */
	public IFunction1d getSpeedFraction(boolean up) {
		return up ? d_fracUp : d_fracDown;
	}

	/** The speed-density function, going up or down. */
	public IFunction1d getFundamental(boolean up) {
		return up ? d_fundUp : d_fundDown;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SlopeSpeed))
			return false;
		SlopeSpeed s = (SlopeSpeed) o;
		// Equality defers to each function's own equals. Pooling merges two instances only when
		// IFunction1d compares by value; otherwise only identical function objects match.
		return Objects.equals(d_fracUp, s.d_fracUp) && Objects.equals(d_fundUp, s.d_fundUp)
				&& Objects.equals(d_fracDown, s.d_fracDown) && Objects.equals(d_fundDown, s.d_fundDown);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal instances always share a
		// hash, as pooling requires.
		return Objects.hash(d_fracUp, d_fundUp, d_fracDown, d_fundDown);
	}
}
