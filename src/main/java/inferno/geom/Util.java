package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;

import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Small geometry helpers of the simulator.
 */
public class Util {

	/**
	 * The unsigned angle in [0, PI] between the xy projections of a and b.
	 */
	public static double angle2d(Vector3d a, Vector3d b) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True if c contains any of items.
	 */
	public static boolean containsAny(Collection<?> c, Collection<?> items) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The distance between a and b in the xy-plane.
	 */
	public static double dist2d(Point3d a, Point3d b) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The dot product of the xy parts of a and b.
	 */
	public static double dot2d(Vector3d a, Vector3d b) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * A seek curve along seg, clipped to the mesh, that does not cross the edges edgeFilter rejects.
	 */
	public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, LineSeg3D seg, boolean flag,
		Predicate<WingedEdge> edgeFilter) throws LostException {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True if no component of v is NaN or infinite.
	 */
	public static boolean isValid(Vector3d v) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Normalizes v in place unless its length is within tol of zero.
	 */
	public static void safeNormalize(Vector3d v, double tol) {
		throw new UnsupportedOperationException("not written yet");
	}
}
