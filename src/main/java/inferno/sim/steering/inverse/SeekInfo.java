package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Result of ISeekCalc.getSeekInfo: the seek curve, the unit seek direction and whether the agent is
 * still seeking rather than arrived.
 */
public class SeekInfo {
	/** The parametric seek curve (t=0 at the agent). */
	public final IParametric3D seekCurve;
	/** Unit seek direction, or null to stand still. */
	public final Vector3d seekDir;
	/** True while still travelling to the target. */
	public final boolean seeking;

	/**
	 * @param seekCurve the seek curve, whose parametric curve is kept
	 * @param seekDir unit seek direction, or null to stand still
	 * @param seeking true while still travelling to the target
	 */
	public SeekInfo(SeekCurve seekCurve, Vector3d seekDir, boolean seeking) {
		// Only the curve is kept; the SeekCurve's wall slider is dropped. seekCurve must not be
		// null.
		this.seekCurve = seekCurve.curve;
		this.seekDir = seekDir;
		this.seeking = seeking;
	}
}
