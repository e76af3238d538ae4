/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.GeomConstants: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Shared geometric constants; they are shared, so receivers must not change them.
 */
public final class GeomConstants {

	/** The point (0, 0, 0). */
	public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
	/** The unit vector (0, 0, 1). */
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);

	private GeomConstants() {
	}
}
