/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.nmt.Model: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A non-manifold topology model that splits intersecting polygons, so a triangle can be clipped
 * by a box. Operations may throw CancellationException.
 * <p>
 * This stand-in takes convex polygons without holes. Each polygon is split along the planes of
 * the polygons that cross it and along the planes through their edges; coplanar polygons split
 * it along their edges only. An edge carries its own groups and the face groups of every polygon
 * it lies on, so the lines where two polygons meet carry the groups of both.
 */
public class Model {

	/** Length tolerance. */
	static final double EPS = 1e-7;

	/** A polygon as added. */
	private static final class Poly {
		final Point3d[] pts;
		final Vector3d normal;
		final double offset;
		final int[] faceGroups;
		final int[][] edgeGroups;

		Poly(Point3d[] pts, Vector3d normal, int[] faceGroups, int[][] edgeGroups) {
			this.pts = pts;
			this.normal = normal;
			this.offset = -normal.dot(new Vector3d(pts[0]));
			this.faceGroups = faceGroups;
			this.edgeGroups = edgeGroups;
		}

		double dist(Point3d p) {
			return normal.x * p.x + normal.y * p.y + normal.z * p.z + offset;
		}

		/** True when p lies in the plane and inside the polygon, within EPS. */
		boolean contains(Point3d p) {
			if (Math.abs(dist(p)) > EPS) {
				return false;
			}
			for (int i = 0; i < pts.length; i++) {
				double[] cut = edgePlane(this, i);
				if (planeDist(cut, p) < -EPS) {
					return false;
				}
			}
			return true;
		}
	}

	/** An edge while the model is built. */
	private static final class EdgeRec {
		final Vertex v1;
		final Vertex v2;
		final Set<Integer> groups = new LinkedHashSet<>();
		final List<Face> faces = new ArrayList<>();

		EdgeRec(Vertex v1, Vertex v2) {
			this.v1 = v1;
			this.v2 = v2;
		}
	}

	private final List<Poly> d_polys = new ArrayList<>();
	/** The split model, built on demand; null after a change. */
	private List<Edge> d_edges;
	private List<Vertex> d_verts;

	/**
	 * An empty model.
	 */
	public Model() {
	}

	/**
	 * Adds one polygon in the plane, tagged with group (its edges too); false on failure.
	 */
	public boolean addPolygonFace(int group, Plane3d plane, Point3d[] poly) {
		int[][] edgeGroups = new int[poly.length][];
		for (int i = 0; i < poly.length; i++) {
			edgeGroups[i] = new int[] { group };
		}
		return add(plane, poly, new int[] { group }, edgeGroups);
	}

	/**
	 * Adds a polygon (outer loop first) with its face groups and the groups of each edge; false
	 * on failure. Polygons with holes are not taken.
	 */
	public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] faceGroups, List<int[]> edgeGroups) {
		if (loops.length != 1 || edgeGroups.size() != loops[0].length) {
			return false;
		}
		return add(plane, loops[0], faceGroups, edgeGroups.toArray(new int[0][]));
	}

	private boolean add(Plane3d plane, Point3d[] poly, int[] faceGroups, int[][] edgeGroups) {
		if (plane == null || poly.length < 3) {
			return false;
		}
		Point3d[] pts = new Point3d[poly.length];
		for (int i = 0; i < pts.length; i++) {
			pts[i] = new Point3d(poly[i]);
		}
		Vector3d n = newellNormal(pts);
		double len = n.length();
		if (len < EPS * EPS) {
			return false;
		}
		n.scale(1 / len);
		d_polys.add(new Poly(pts, n, faceGroups.clone(), edgeGroups));
		d_edges = null;
		return true;
	}

	/**
	 * The edges carrying group.
	 */
	public Collection<Edge> getEdges(int group) {
		build();
		List<Edge> out = new ArrayList<>();
		for (Edge e : d_edges) {
			for (int g : e.groups) {
				if (g == group) {
					out.add(e);
					break;
				}
			}
		}
		return out;
	}

	/**
	 * Some point inside the face (its centroid), null when there is none.
	 */
	public Point3d findPointInFace(Face f) {
		if (f.d_pts.length < 3) {
			return null;
		}
		Point3d c = new Point3d();
		for (Point3d p : f.d_pts) {
			c.add(p);
		}
		c.scale(1.0 / f.d_pts.length);
		return c;
	}

	private void build() {
		if (d_edges != null) {
			return;
		}
		d_verts = new ArrayList<>();
		List<EdgeRec> recs = new ArrayList<>();
		for (Poly p : d_polys) {
			List<Point3d[]> cells = new ArrayList<>();
			cells.add(p.pts);
			for (double[] cutter : cutters(p)) {
				List<Point3d[]> next = new ArrayList<>();
				for (Point3d[] cell : cells) {
					split(cell, cutter, next);
				}
				cells = next;
			}
			for (Point3d[] cell : cells) {
				Point3d[] pts = new Point3d[cell.length];
				Vertex[] vs = new Vertex[cell.length];
				for (int i = 0; i < cell.length; i++) {
					vs[i] = vertex(cell[i]);
					pts[i] = vs[i].loc;
				}
				Face face = new Face(p.faceGroups, pts);
				for (int i = 0; i < vs.length; i++) {
					Vertex a = vs[i];
					Vertex b = vs[(i + 1) % vs.length];
					if (a == b) {
						continue;
					}
					EdgeRec rec = edgeRec(recs, a, b);
					rec.faces.add(face);
					addOriginGroups(rec, p, a.loc, b.loc);
				}
			}
		}

		d_edges = new ArrayList<>();
		for (EdgeRec rec : recs) {
			Point3d mid = new Point3d();
			mid.interpolate(rec.v1.loc, rec.v2.loc, 0.5);
			for (Poly r : d_polys) {
				if (r.contains(rec.v1.loc) && r.contains(rec.v2.loc) && r.contains(mid)) {
					for (int g : r.faceGroups) {
						rec.groups.add(g);
					}
				}
			}
			int[] groups = rec.groups.stream().mapToInt(Integer::intValue).toArray();
			d_edges.add(new Edge(rec.v1, rec.v2, rec.faces, groups));
		}
	}

	/**
	 * The planes that split p: for each polygon crossing it, its plane and the planes through its
	 * edges; for each coplanar polygon, the planes through its edges.
	 */
	private List<double[]> cutters(Poly p) {
		List<double[]> out = new ArrayList<>();
		for (Poly q : d_polys) {
			if (q == p) {
				continue;
			}
			Vector3d cross = new Vector3d();
			cross.cross(p.normal, q.normal);
			boolean parallel = cross.length() < EPS;
			if (parallel) {
				if (Math.abs(p.dist(q.pts[0])) > EPS) {
					continue;
				}
			} else {
				if (!crosses(p, q)) {
					continue;
				}
				out.add(new double[] { q.normal.x, q.normal.y, q.normal.z, q.offset });
			}
			for (int i = 0; i < q.pts.length; i++) {
				out.add(edgePlane(q, i));
			}
		}
		return out;
	}

	/** True when q meets p along a segment of some length. */
	private static boolean crosses(Poly p, Poly q) {
		// the part of p in the plane of q, then clipped to q
		List<Point3d> onPlane = new ArrayList<>();
		int n = p.pts.length;
		for (int i = 0; i < n; i++) {
			Point3d a = p.pts[i];
			Point3d b = p.pts[(i + 1) % n];
			double da = q.dist(a);
			double db = q.dist(b);
			if (Math.abs(da) <= EPS) {
				onPlane.add(a);
			}
			if ((da > EPS && db < -EPS) || (da < -EPS && db > EPS)) {
				Point3d x = new Point3d();
				x.interpolate(a, b, da / (da - db));
				onPlane.add(x);
			}
		}
		if (onPlane.size() < 2) {
			return false;
		}
		// the extreme points along the line
		Vector3d dir = new Vector3d();
		dir.cross(p.normal, q.normal);
		Point3d s0 = null;
		Point3d s1 = null;
		for (Point3d x : onPlane) {
			double t = dir.dot(new Vector3d(x));
			if (s0 == null || t < dir.dot(new Vector3d(s0))) {
				s0 = x;
			}
			if (s1 == null || t > dir.dot(new Vector3d(s1))) {
				s1 = x;
			}
		}
		// clip the segment s0-s1 to q
		double t0 = 0;
		double t1 = 1;
		for (int i = 0; i < q.pts.length; i++) {
			double[] e = edgePlane(q, i);
			double d0 = planeDist(e, s0);
			double d1 = planeDist(e, s1);
			if (d0 < -EPS && d1 < -EPS) {
				return false;
			}
			if (d0 < -EPS || d1 < -EPS) {
				double t = d0 / (d0 - d1);
				if (d0 < d1) {
					t0 = Math.max(t0, t);
				} else {
					t1 = Math.min(t1, t);
				}
			}
		}
		return (t1 - t0) * s0.distance(s1) > EPS;
	}

	/**
	 * The plane through edge i of q, perpendicular to q, positive towards q's inside.
	 */
	private static double[] edgePlane(Poly q, int i) {
		Point3d a = q.pts[i];
		Point3d b = q.pts[(i + 1) % q.pts.length];
		Vector3d e = new Vector3d();
		e.sub(b, a);
		Vector3d m = new Vector3d();
		m.cross(q.normal, e);
		m.normalize();
		return new double[] { m.x, m.y, m.z, -(m.x * a.x + m.y * a.y + m.z * a.z) };
	}

	private static double planeDist(double[] plane, Point3d p) {
		return plane[0] * p.x + plane[1] * p.y + plane[2] * p.z + plane[3];
	}

	/**
	 * Adds cell to out, split in two when the plane crosses it.
	 */
	private static void split(Point3d[] cell, double[] plane, List<Point3d[]> out) {
		int n = cell.length;
		double[] d = new double[n];
		boolean pos = false;
		boolean neg = false;
		for (int i = 0; i < n; i++) {
			d[i] = planeDist(plane, cell[i]);
			pos |= d[i] > EPS;
			neg |= d[i] < -EPS;
		}
		if (!pos || !neg) {
			out.add(cell);
			return;
		}
		List<Point3d> a = new ArrayList<>();
		List<Point3d> b = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			Point3d p = cell[i];
			if (d[i] >= -EPS) {
				a.add(p);
			}
			if (d[i] <= EPS) {
				b.add(p);
			}
			if ((d[i] > EPS && d[j] < -EPS) || (d[i] < -EPS && d[j] > EPS)) {
				Point3d x = new Point3d();
				x.interpolate(p, cell[j], d[i] / (d[i] - d[j]));
				a.add(x);
				b.add(new Point3d(x));
			}
		}
		if (a.size() < 3 || b.size() < 3) {
			out.add(cell);
			return;
		}
		out.add(a.toArray(new Point3d[0]));
		out.add(b.toArray(new Point3d[0]));
	}

	/** The vertex at p, shared with any vertex already within EPS. */
	private Vertex vertex(Point3d p) {
		for (Vertex v : d_verts) {
			if (v.loc.distance(p) <= EPS) {
				return v;
			}
		}
		Vertex v = new Vertex(new Point3d(p));
		d_verts.add(v);
		return v;
	}

	private static EdgeRec edgeRec(List<EdgeRec> recs, Vertex a, Vertex b) {
		for (EdgeRec r : recs) {
			if ((r.v1 == a && r.v2 == b) || (r.v1 == b && r.v2 == a)) {
				return r;
			}
		}
		EdgeRec r = new EdgeRec(a, b);
		recs.add(r);
		return r;
	}

	/** Adds the groups of the edge of p that the side a-b lies on, if any. */
	private static void addOriginGroups(EdgeRec rec, Poly p, Point3d a, Point3d b) {
		int n = p.pts.length;
		for (int i = 0; i < n; i++) {
			Point3d s = p.pts[i];
			Point3d t = p.pts[(i + 1) % n];
			if (onSegment(s, t, a) && onSegment(s, t, b)) {
				for (int g : p.edgeGroups[i]) {
					rec.groups.add(g);
				}
				return;
			}
		}
	}

	private static boolean onSegment(Point3d s, Point3d t, Point3d p) {
		Vector3d st = new Vector3d();
		st.sub(t, s);
		double lenSq = st.lengthSquared();
		Vector3d sp = new Vector3d();
		sp.sub(p, s);
		double u = lenSq > 0 ? sp.dot(st) / lenSq : 0;
		if (u < -EPS || u > 1 + EPS) {
			return false;
		}
		Point3d q = new Point3d(s);
		q.scaleAdd(u, st, s);
		return q.distance(p) <= EPS;
	}

	private static Vector3d newellNormal(Point3d[] pts) {
		Vector3d n = new Vector3d();
		for (int i = 0; i < pts.length; i++) {
			Point3d a = pts[i];
			Point3d b = pts[(i + 1) % pts.length];
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** The area of the triangle abc. */
	static double triangleArea(Point3d a, Point3d b, Point3d c) {
		Vector3d u = new Vector3d();
		u.sub(b, a);
		Vector3d v = new Vector3d();
		v.sub(c, a);
		Vector3d w = new Vector3d();
		w.cross(u, v);
		return 0.5 * w.length();
	}
}
