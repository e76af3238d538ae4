package inferno.data2;

import java.io.Serializable;

/**
 * Sink for per-occupant debug properties; the null implementation turns them off.
 */
public interface IProps {
	/** True for the do-nothing implementation. */
	public boolean isNull();

	/** Stores a debug value for the occupant under key. */
	public void setDbg(Occupant occ, String key, Serializable value);
}
