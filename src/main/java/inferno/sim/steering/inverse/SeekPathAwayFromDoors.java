package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Idle behaviour that moves the agent into the rooms and away from doorways: an agent closer to a
 * door than the clearance walks to the nearest triangle centre that is clear of every door.
 */
public class SeekPathAwayFromDoors extends ASeek {
	private static final long serialVersionUID = 1L;
	/** Wanted gap (m) between the body and any door. */
	private static final double CLEARANCE = 1.0;

	private final Collection<ANode> d_rooms;
	private final boolean d_useCurrentRoom;
	private Point3d d_target;

	/**
	 * @param kb knowledge base
	 * @param agent the idle agent
	 * @param rooms the rooms to stay in
	 * @param useCurrentRoom true to avoid moving between rooms
	 */
	public SeekPathAwayFromDoors(KB kb, OccAgent agent, Collection<ANode> rooms,
			boolean useCurrentRoom) {
		// Arrival radius is the body radius.
		super(kb, agent, agent.getOcc().radius);
		d_rooms = rooms;
		d_useCurrentRoom = useCurrentRoom;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		ANode cur = oa.getOcc().curNode;
		// The current room alone when asked for or already in the set; otherwise all the rooms, so
		// an agent outside them heads into them.
		Collection<ANode> rooms = d_useCurrentRoom || d_rooms.contains(cur) ? Collections.singleton(cur) : d_rooms;
		double clear = CLEARANCE + oa.getRadius();
		// The target is kept across steps until a door of the chosen rooms comes within the
		// clearance of it.
		if (d_target == null || doorDist(rooms, d_target) < clear) {
			Point3d pos = oa.getPos();
			// Already clear of every door: holds its position.
			if (doorDist(rooms, pos) >= clear) {
				d_target = new Point3d(pos);
			} else {
				Point3d best = null;
				double bestD = Double.MAX_VALUE;
				for (ANode room : rooms) {
					for (Tri t : room.getMesh()) {
						double d = InvSteerUtil.dist2d(pos, t.center);
						// Nearest by straight distance, not by walking distance.
						if (d < bestD && doorDist(rooms, t.center) >= clear) {
							bestD = d;
							best = t.center;
						}
					}
				}
				// No clear centre anywhere: stays where it is.
				d_target = new Point3d(best != null ? best : pos);
			}
		}
		return Seek.curveTo(kb, oa, d_target);
	}

	private static double doorDist(Collection<ANode> rooms, Point3d p) {
		// Rooms without doors give MAX_VALUE, so every point counts as clear.
		double d = Double.MAX_VALUE;
		List<WingedEdge> doors = new ArrayList<>();
		for (ANode room : rooms)
			doors.addAll(room.getDoorEdges());
		for (WingedEdge e : doors)
			d = Math.min(d, InvSteerUtil.segDist2d(p, e.base.n1.p, e.base.n2.p));
		return d;
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		return null;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent oa) {
		return Double.POSITIVE_INFINITY;
	}
}
