package inferno.data2;

import java.io.Serializable;

/**
 * Live debug-property store, active while the debug window is open; values go into each
 * occupant's dbgProps map.
 */
public class Props implements IProps {

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public void setDbg(Occupant occ, String key, Serializable value) {
		synchronized (occ) {
			// Occupants without a dbgProps map get nothing. The lock on occ guards the map against
			// concurrent puts.
			if (occ.dbgProps != null)
				occ.dbgProps.put(key, value);
		}
	}
}
