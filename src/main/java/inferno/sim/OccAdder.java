package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;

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
	 * Creates the occupant at pos (id from the KB) and queues it; null when it cannot be placed.
	 */
	public Occupant add(String name, long rseed, OccProfileSim profile, BehaviorSim behavior, Point3d pos, KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Hands every queued occupant to the KB. */
	public void finish(KB kb)
	{
		for (Occupant occ : d_occs)
			kb.addOcc(occ);
		d_occs.clear();
	}
}
