/*
 * Stand-in for the maker's geometry library interface thunderheadeng.geometry.IParametric3D: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * A parametric 3D curve (line segment, polyline, arc) with tangent and length.
 */
public interface IParametric3D extends Serializable {

	/**
	 * A new tangent vector at parameter t (not normalised; zero for a degenerate curve).
	 */
	Vector3d getTangent(double t);

	/**
	 * The arc length of the curve.
	 */
	double length();
}
