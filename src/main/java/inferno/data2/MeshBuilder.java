package inferno.data2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.units.ConstantUnitSrc;

/**
 * Builds a Mesh from the shared vertex list, the triangle lines and the edge lines, then freezes
 * it with finish. Two triangles that share two vertexes are joined across that edge unless the
 * edge is marked as a boundary (a wall between them); the triangles keep the order they were added
 * in.
 */
public class MeshBuilder {

	/**
	 * A triangle in the builder before the mesh is finished.
	 */
	public static class MTri {
		private final int d_index;
		private final ANode d_node;
		private final Tri.Terrain d_terrain;
		private final int[] d_v;

		private MTri(int index, ANode node, Tri.Terrain terrain, int[] v) {
			d_index = index;
			d_node = node;
			d_terrain = terrain;
			d_v = v;
		}
	}

	/** A door or exit door mark of an edge. */
	private static class DoorMark {
		final ANode door;
		final boolean exit;

		DoorMark(ANode door, boolean exit) {
			this.door = door;
			this.exit = exit;
		}
	}

	private final List<Point3d> d_verts;

	private final List<MTri> d_tris = new ArrayList<>();

	private final Set<Long> d_boundaries = new HashSet<>();

	private final Map<Long, DoorMark> d_doors = new LinkedHashMap<>();

	/**
	 * @param verts the live vertex list; triangles refer to vertices by index
	 */
	public MeshBuilder(List<Point3d> verts) {
		d_verts = verts;
	}

	/**
	 * Adds a triangle over three vertex indexes; null when it cannot be added (an index outside the
	 * vertex list, a repeated index, or no area seen from above).
	 */
	public MTri addTri(ANode node, Tri.Terrain terrain, int v1, int v2, int v3) {
		int n = d_verts.size();
		// Indexes are checked against the vertex count at the time of the call.
		if (v1 < 0 || v2 < 0 || v3 < 0 || v1 >= n || v2 >= n || v3 >= n || v1 == v2 || v2 == v3 || v1 == v3)
			return null;
		// A triangle with no area in xy is refused. Mesh.walk divides by side lengths and relies
		// on the winding sign.
		if (Math.abs(Mesh.cross2d(d_verts.get(v1), d_verts.get(v2), d_verts.get(v3))) < 1e-12)
			return null;
		// The index is the position in the list, so it equals the triangle's position in
		// getTris().
		MTri t = new MTri(d_tris.size(), node, terrain, new int[] { v1, v2, v3 });
		d_tris.add(t);
		return t;
	}

	/** Marks the edge between two vertex indexes as a wall. */
	public void addBoundaryEdge(int v0, int v1) {
		d_boundaries.add(key(v0, v1));
	}

	/** Marks the edge between two vertex indexes as a door edge of the door node. */
	public void addDoorEdge(ANode door, int v0, int v1) {
		d_doors.put(key(v0, v1), new DoorMark(door, false));
	}

	/** Marks the edge between two vertex indexes as an exit door edge of the door node. */
	public void addExitDoorEdge(ANode door, int v0, int v1) {
		d_doors.put(key(v0, v1), new DoorMark(door, true));
	}

	/**
	 * Freezes the builder into a Mesh; problems go into messages. Each triangle is added to its
	 * node (ANode.addTri), whose door edges then follow from its triangles' edges. Lengths are read
	 * in metres, so units changes nothing.
	 */
	public Mesh finish(List<String> messages, ConstantUnitSrc units) {
		MeshVertex[] verts = new MeshVertex[d_verts.size()];
		for (int i = 0; i < verts.length; i++)
			verts[i] = new MeshVertex(d_verts.get(i));

		Tri[] tris = new Tri[d_tris.size()];
		Map<Long, List<int[]>> uses = new LinkedHashMap<>();
		for (MTri m : d_tris) {
			Tri t = new Tri(m.d_index, m.d_node, m.d_terrain, verts[m.d_v[0]], verts[m.d_v[1]], verts[m.d_v[2]]);
			tris[m.d_index] = t;
			for (int i = 0; i < 3; i++)
				uses.computeIfAbsent(key(m.d_v[i], m.d_v[(i + 1) % 3]), k -> new ArrayList<>())
						.add(new int[] { m.d_index, i });
		}

		List<WingedEdge> edges = new ArrayList<>();
		Map<Long, List<WingedEdge>> edgesByKey = new HashMap<>();
		for (Map.Entry<Long, List<int[]>> entry : uses.entrySet()) {
			long k = entry.getKey();
			List<int[]> u = entry.getValue();
			DoorMark door = d_doors.get(k);
			List<WingedEdge> made = new ArrayList<>(2);
			// More than two uses are reported, and each use then gets its own one-sided edge
			// below.
			if (u.size() > 2)
				messages.add(String.format("edge %d-%d is shared by %d triangles", k >> 32, k & 0xffffffffL,
						u.size()));
			// A side marked as a boundary gets two one-sided edges, one for each triangle.
			if (u.size() == 2 && !d_boundaries.contains(k)) {
				Tri t1 = tris[u.get(0)[0]], t2 = tris[u.get(1)[0]];
				int i1 = u.get(0)[1], i2 = u.get(1)[1];
				// an inner door edge has t1 in the door's first room, the POSITIVE destination
				ANode r1 = door == null || door.door.doorQueue == null ? null : door.door.doorQueue.getR1();
				// The triangles are swapped only when t2 lies in r1 and t1 does not.
				if (r1 != null && t2.node == r1 && t1.node != r1) {
					Tri tt = t1;
					t1 = t2;
					t2 = tt;
					int ti = i1;
					i1 = i2;
					i2 = ti;
				}
				WingedEdge e = newEdge(t1, i1, t2);
				t1.eu[i1] = new WingedEdgeUse(e);
				t2.eu[i2] = new WingedEdgeUse(e);
				made.add(e);
			} else {
				for (int[] use : u) {
					Tri t = tris[use[0]];
					WingedEdge e = newEdge(t, use[1], null);
					t.eu[use[1]] = new WingedEdgeUse(e);
					made.add(e);
				}
			}
			// A door mark goes to every edge made for the key, including both halves of a boundary
			// side.
			if (door != null) {
				for (WingedEdge e : made) {
					e.data.node = door.door;
					e.data.exit = door.exit;
				}
			}
			edges.addAll(made);
			edgesByKey.put(k, made);
		}

		for (long k : d_boundaries)
			if (!edgesByKey.containsKey(k))
				messages.add(String.format("boundary edge %d-%d is not a triangle side", k >> 32, k & 0xffffffffL));

		// Nodes get their triangles only after every side has its edge, so their door edges can be
		// read from complete triangles.
		for (Tri t : tris)
			if (t.node != null)
				t.node.addTri(t);

		for (Map.Entry<Long, DoorMark> entry : d_doors.entrySet()) {
			long k = entry.getKey();
			if (!edgesByKey.containsKey(k))
				messages.add(String.format("door edge %d-%d of %s is not a triangle side", k >> 32, k & 0xffffffffL,
						entry.getValue().door.name));
		}

		return new Mesh(verts, edges.toArray(new WingedEdge[0]), tris);
	}

	/** The index of a builder triangle in the finished mesh's getTris(); -1 for null. */
	public int indexOf(MTri tri) {
		return tri == null ? -1 : tri.d_index;
	}

	/** A new edge of t's side i with t on its left, and other (or null) beyond it. */
	private static WingedEdge newEdge(Tri t, int i, Tri other) {
		MeshVertex a = t.v[i], b = t.v[(i + 1) % 3], opposite = t.v[(i + 2) % 3];
		// The base runs so that the opposite vertex is on its left, which puts t on the left of n1
		// to n2.
		MeshEdge base = Mesh.cross2d(a.p, b.p, opposite.p) > 0 ? new MeshEdge(a, b) : new MeshEdge(b, a);
		return new WingedEdge(base, t, other);
	}

	/** The key of the undirected edge between two vertex indexes. */
	private static long key(int v0, int v1) {
		// The smaller index goes in the high 32 bits, so key(5, 3) equals key(3, 5).
		return ((long) Math.min(v0, v1) << 32) | Math.max(v0, v1);
	}
}
