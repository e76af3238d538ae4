package inferno.data2;

import java.io.Serializable;

/**
 * The do-nothing debug-property store used when no debug window is open.
 */
public class NullProps implements IProps {

	@Override
	public boolean isNull() {
		return true;
	}

	/**
	 * Every value is discarded; nothing is kept.
	 */
	@Override
	public void setDbg(Occupant occ, String key, Serializable value) {
	}
}
