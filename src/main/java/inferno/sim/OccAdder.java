package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Places new occupants on the mesh and, on finish, hands them to the KB.
 */
public class OccAdder
{
	private final Mesh d_mesh;
	private final List<Occupant> d_occs = new ArrayList<>();

	public OccAdder(Mesh mesh)
	{
		d_mesh = mesh;
	}

	/**
	 * Creates the occupant at pos (id from the KB), in the node of the triangle under pos, and
	 * queues it; null when pos is not on the mesh.
	 */
	public Occupant add(String name, long rseed, OccProfileSim profile, BehaviorSim behavior, Point3d pos, KB kb)
	{
		Tri tri = d_mesh.getTri(pos);
		// The mesh is checked first, so a position off the mesh uses no occupant id.
		if (tri == null)
			return null;
		// The id is taken now, although the KB receives the occupant only in finish.
		Occupant occ = new Occupant(kb.generateOccId(), name, rseed, profile, behavior, tri, pos, kb.getCurrentSimTime());
		occ.curNode = tri.node;
		d_occs.add(occ);
		return occ;
	}

	/** Hands every queued occupant to the KB. */
	public void finish(KB kb)
	{
		for (Occupant occ : d_occs)
			kb.addOcc(occ);
		// Cleared so a second finish does not add the same occupants again.
		d_occs.clear();
	}
}
