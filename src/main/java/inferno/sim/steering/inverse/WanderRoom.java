package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * Idle behaviour for finite-capacity rooms: the agent wanders inside the given rooms, walking to a
 * randomly chosen triangle centre, pausing there, then choosing the next.
 */
public class WanderRoom extends ASeek {
	/**
	 * Seeded from the occupant's rseed, so an occupant with the same seed picks the same sequence
	 * of wander points and pauses.
	 */
	private static final long serialVersionUID = 1L;
	/** Shortest and longest pause (s) at a wander point. */
	private static final double MIN_PAUSE = 5, MAX_PAUSE = 15;

	private final Collection<ANode> d_rooms;
	private final Random d_rand;
	private TriPoint d_target;
	/**
	 * Only read once a target has been reached, so this starting value is never compared.
	 */
	private double d_nextMoveTime = Double.NEGATIVE_INFINITY;

	/**
	 * @param kb knowledge base
	 * @param agent the wandering agent
	 * @param rooms the rooms to wander in
	 */
	public WanderRoom(KB kb, OccAgent agent, Collection<ANode> rooms) {
		super(kb, agent, agent.getOcc().radius);
		d_rooms = rooms;
		d_rand = new Random(agent.getOcc().rseed);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		double now = kb.getCurrentSimTime();
		boolean arrived = d_target != null
				&& InvSteerUtil.dist2d(oa.getPos(), d_target.p) <= getArrivalRadius();
		// && binds before ||: a new point is picked when there is none yet, or when the agent has
		// arrived and its pause has run out.
		if (d_target == null || arrived && now >= d_nextMoveTime) {
			List<Tri> tris = new ArrayList<>();
			for (ANode room : d_rooms)
				tris.addAll(room.getMesh());
			// No triangles in any room leaves nowhere to wander.
			if (tris.isEmpty())
				throw new LostException();
			// Every triangle is equally likely, whatever its area or room.
			Tri t = tris.get(d_rand.nextInt(tris.size()));
			d_target = new TriPoint(t, t.center);
			// Treats the new point as not reached, so the pause below is drawn again for it.
			arrived = false;
		}
		// Redrawn on every step the agent is still walking, so the pause counts from the last step
		// before arrival and then stays fixed. For example, with the last walking step at 99.9 s,
		// the next move comes between 104.9 s and 114.9 s.
		if (!arrived)
			d_nextMoveTime = now + MIN_PAUSE + d_rand.nextDouble() * (MAX_PAUSE - MIN_PAUSE);
		return Seek.curveTo(kb, oa, d_target.p);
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
