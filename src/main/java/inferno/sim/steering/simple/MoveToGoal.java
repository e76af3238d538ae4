package inferno.sim.steering.simple;

import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Non-reactive (SFPE mode) steering that moves the agent straight along its planned path. The path
 * follower rides on each Steer as its meta, and the agent walks it (queueing at the doors on it).
 * The planner is asked each step and a new path it gives (after a door crossing, or when a moving
 * target changes room) is taken up.
 */
public class MoveToGoal implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;
	private final OccAgent d_agent;
	private final IPathPlanner d_planner;
	private PathFollow d_follow;
	private Path d_path;
	/**
	 * Starts true so that the first step asks the planner for a fresh plan.
	 */
	private boolean d_replan = true;

	/**
	 * @param kb knowledge base
	 * @param agent the agent to move
	 * @param planner plans the path to follow
	 */
	public MoveToGoal(KB kb, OccAgent agent, IPathPlanner planner) {
		d_agent = agent;
		d_planner = planner;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue crossedQueue) {
		// Drops the follower and asks for a new plan on the next step.
		d_follow = null;
		d_replan = true;
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_follow;
	}

	/**
	 * The line from the agent to the next point of its path.
	 * @throws LostException when the planner finds no path
	 */
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		// Asked every step. Without replan the planner may hand back its cached path.
		Path path = d_planner.getPath(kb, agent, d_replan);
		// Compared by identity, so any new Path object rebuilds the follower even when it equals
		// the old one.
		if (d_follow == null || path != d_path) {
			if (path == null || path.getSeeks().isEmpty())
				throw new LostException();
			List<TriPoint> points = new ArrayList<>();
			for (WaypointSeek s : path.getSeeks())
				points.add(s.getSeekPt());
			// the path starts where the agent stands
			while (points.size() > 1 && points.get(0).p.distance(agent.getPos()) < 1e-6)
				points.remove(0);
			d_follow = new PathFollow(points, path.length(true) - path.length(false));
			// Cleared only once a follower is built, so a LostException leaves the replan request
			// in place for the next step.
			d_replan = false;
			d_path = path;
		}
		return new SeekCurve(new LineSeg3D(new Point3d(agent.getPos()), new Point3d(d_follow.getNextSeekPt().p)), null);
	}

	/** Full speed toward the next point of the path; standing still once at its end. */
	@Override
	public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> acceptFilter) {
		Point3d pos = agent.getPos();
		// Needs the follower built by generateSeekCurve, so steer must follow a seek-curve step.
		Point3d next = d_follow.getNextSeekPt().p;
		Vector3d dir = new Vector3d(next.x - pos.x, next.y - pos.y, 0);
		Vector3d vel = new Vector3d();
		Vector3d orient = agent.getDirFacing();
		// Unlike Arrive there is no slowing down: full speed until the point itself, and still
		// only within 1e-9 of it.
		if (dir.length() > 1e-9) {
			dir.normalize();
			orient = dir;
			vel.scale(OccAgent.getMaxVel(kb, agent.getOcc(), dir), dir);
		}
		return new Steer(d_follow, vel, orient, agent.getOcc().priority, 1.0, acceptFilter);
	}
}
