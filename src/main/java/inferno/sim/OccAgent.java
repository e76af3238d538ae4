package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.value.IFunction1d;
import inferno.geom.SeekCurve;
import inferno.sim.path.PathChange;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import thunderheadeng.util.Pair;

/**
 * The simulated agent wrapping one Occupant: it steers, moves and runs its goals every step, and
 * the engine, writers and steering helpers read its position, velocity, state and progress.
 */
public class OccAgent implements Serializable, IAgent
{
	static final long serialVersionUID = 1L;

	/**
	 * Kinds of path filter the agent can generate.
	 */
	public static enum PathFilterType
	{
		/** Searches from a door to the final goal. */
		DOOR_TO_GOAL;
	}

	/** How far past a door line a crossing agent is placed (m). */
	private static final double CROSS_DIST = 1e-3;

	/** The wrapped occupant. */
	protected Occupant d_occ;
	/** The location planned for the current step, or null when none is planned. */
	protected TriPoint d_nextLoc;

	private final AiCore d_ai = new AiCore();
	/** The running goal (written by writeSelfRefData). */
	private transient IGoalInstance d_goal;
	/** The steering of the running goal (written by writeSelfRefData). */
	private transient ISteeringBehavior d_steering;
	/** Sim time at which the steering must be generated again. */
	private double d_steerLimit = Double.NEGATIVE_INFINITY;
	/** The Steer of the last preMove (written by writeSelfRefData). */
	private transient Steer d_lastSteer;
	private transient SeekCurve d_seekCurve;
	private transient UpdatePacket d_packet;
	/** Where the agent lands once across the door it queues at. */
	private TriPoint d_crossLoc;
	/** This step's slot around the vehicle an attached helper is carried to, or null. */
	private transient TriPoint d_slot;

	public OccAgent(KB kb, Param params, Occupant occ)
	{
		d_occ = occ;
	}

	//  =========================
	//  Life cycle
	//  =========================

	/** Prepares the agent before the first step (start node, first goal); false on failure. */
	@Override
	public boolean init(KB kb, Param params)
	{
		// An occupant with no triangle cannot start, and the agent is marked failed.
		if (d_occ.tri == null)
			return false;
		d_occ.curNode = d_occ.tri.node;
		if (d_occ.curNode != null) {
			d_occ.curNode.enter(kb, this, null, kb.getCurrentSimTime());
			// a vehicle's constructor has already added its count to its start node
			if (this instanceof VehicleAgent)
				d_occ.curNode.increaseCorrespondingOccCount(-getCorrespondingOccCount());
		}
		// Goal 0 begins after the start node has been entered, so its instance sees the current
		// node.
		setGoalIx(kb, 0);
		return true;
	}

	/**
	 * Makes goal ix of the behavior the running goal (its instance begun now) and drops the steering
	 * so that the next preMove generates it. Past the last goal the occupant finishes without
	 * exiting (when it is removed when finished).
	 */
	public void setGoalIx(KB kb, int ix)
	{
		d_occ.d_goalIndex = ix;
		// Clearing the steering makes the next preMove generate it for the new goal.
		d_steering = null;
		d_lastSteer = null;
		d_seekCurve = null;
		if (d_occ.behavior != null && ix < d_occ.behavior.size()) {
			d_goal = d_occ.behavior.get(ix).begin(kb, this);
			return;
		}
		d_goal = null;
		// Finishing an already finished occupant is skipped. With no door, moveToNode only leaves
		// the node, so no EXITED tag is set.
		if (d_occ.removeWhenFinished && !d_occ.isDone()) {
			moveToNode(kb, null, null, kb.getCurrentSimTime());
			d_occ.vel.set(0, 0, 0);
			d_occ.finishNoExit();
		}
	}

	/** Computes the steering for this step, before any agent moves. */
	@Override
	public void preMove(KB kb, Param param, double dt)
	{
		// Per-step results are reset first, so an early return leaves nothing from the last step.
		d_packet = null;
		d_nextLoc = null;
		d_slot = null;
		Pair<DoorQueue, DoorDir> dq = d_occ.doorQueue;
		if (dq != null && !d_occ.waiting) {
			// its queue released it with its formation (DoorQueue.exit calls exitQueue on the head only)
			exitQueue(kb, dq.v1, dq.v1.getNode().isClosed(kb, this) ? d_occ.curNode : dq.v1.dest(dq.v2),
					kb.getCurrentSimTime());
			if (isDone())
				return;
		}
		IGoalInstance goal = d_goal;
		if (goal == null)
			return;
		goal.preMove(kb, this, dt);
		if (d_occ.isPassive) {
			// no Steer of its own: the vehicle it is attached to carries it to its slot
			d_lastSteer = null;
			d_slot = getSlot();
		}
		// Queued and carried agents generate no steering of their own.
		if (d_occ.doorQueue != null || d_occ.isPassive)
			return;
		if (d_steering == null || goal.needsNewSteeringBehavior(kb, this)
				|| kb.getCurrentSimTime() >= d_steerLimit) {
			d_steering = goal.generateSteeringBehavior(kb, this);
			d_steerLimit = d_steering.getTimeLimit(kb, this);
		}
		try {
			d_seekCurve = d_steering.generateSeekCurve(kb, this);
		} catch (LostException e) {
			d_seekCurve = null;
			d_lastSteer = null;
			goal.processLost();
			return;
		}
		// The agent is left out of its own obstacles. The intersection cast makes the lambda
		// serializable, so snapshots can hold it.
		d_lastSteer = d_steering.steer(kb, this, d_seekCurve, (Predicate<OccAgent> & Serializable) a -> a != this);
		d_occ.priority = d_lastSteer.priority;
		d_packet = new UpdatePacket(new UpdatePacket.Seek(generatePathFilter(kb, null, null, null)));
	}

	/**
	 * Runs one step of movement over time_mult seconds: the speed follows the Steer within the
	 * agent's top speed (terrain, density, modifiers) and its acceleration, and the agent walks its
	 * path, joining the queue of the door it reaches. A helper attached to a vehicle is carried to
	 * its slot instead (doors on the way crossed the same way).
	 */
	@Override
	public void update(KB kb, Param param, double time_mult)
	{
		if (isDone())
			return;
		Steer steer = d_lastSteer;
		// A slot is used only outside a queue and when time advances.
		TriPoint slot = d_occ.doorQueue == null && time_mult > 0 ? d_slot : null;
		if (slot == null && (!d_occ.canMove || d_occ.doorQueue != null || steer == null || time_mult <= 0)) {
			d_occ.vel.set(0, 0, 0);
			d_occ.anim = calcAnim(null, d_occ.orient);
			// A standing agent turns toward its goal only when it is free to move and not queued.
			if (steer != null && d_occ.doorQueue == null && d_occ.canMove)
				turnTo(steer.goalOrient);
			afterMove(kb, steer);
			return;
		}

		TriPoint from = getLoc();
		double v1 = 0, dist = 0;
		PathFollow.Walk walk;
		if (slot != null)
			walk = PathFollow.walk(from.tri, from.p, slot.p);
		else {
			Vector3d dir = steer.vel == null ? new Vector3d() : new Vector3d(steer.vel.x, steer.vel.y, 0);
			double want = dir.length();
			if (want > 0)
				dir.scale(1 / want);
			double density = getLocalDensity();
			double target = Math.min(want, getMaxVel(kb, d_occ, density, want > 0 ? dir : null));
			double v0 = d_occ.vel.length();
			// Example: v0 0.5, target 1.2, start accel 2.0 and a 0.25 s step give min(1.2, 1.0) =
			// 1.0 m/s.
			v1 = v0 < target ? Math.min(target, v0 + getMaxStartAccel(kb) * time_mult)
					: Math.max(target, v0 - getMaxStopAccel(kb) * time_mult);
			// the speed is along the floor: on a slope the horizontal step is shorter
			double slope = want > 0 ? slopeAlong(d_occ.tri, dir) : 0;
			// At slope 0.5, 1 m along the floor is 1/√1.25 ≈ 0.894 m horizontally.
			dist = v1 * time_mult / Math.sqrt(1 + slope * slope);

			if (steer.meta instanceof PathFollow)
				walk = ((PathFollow) steer.meta).advance(from, dist);
			else if (dist > 0) {
				// The height is kept here and corrected by onPlane after the walk.
				Point3d to = new Point3d(from.p.x + dir.x * dist, from.p.y + dir.y * dist, from.p.z);
				walk = PathFollow.walk(from.tri, from.p, to);
			} else
				walk = new PathFollow.Walk(from, null, null, 0);
		}

		if (walk.next != null && walk.next.blockCount > 0)
			d_steering = null; // a blockage now lies across its path: plan again
		Point3d p = new Point3d(walk.loc.p);
		onPlane(walk.loc.tri, p);
		// reactive steering keeps its own distance (a free pass may squeeze past), so only SFPE stops here
		if (slot == null && param.handle_collisions && !param.reactive_steering && blocked(kb, p)) {
			// it slides along the body it would overlap, or stops
			Point3d q = slide(kb, p);
			if (q != null) {
				walk = PathFollow.walk(from.tri, from.p, q);
				p = new Point3d(walk.loc.p);
				onPlane(walk.loc.tri, p);
			}
			// The slid position is checked again; if it still overlaps, the agent stops for this
			// step.
			if (q == null || blocked(kb, p)) {
				d_occ.vel.set(0, 0, 0);
				turnTo(steer.goalOrient);
				afterMove(kb, steer);
				return;
			}
		}
		d_nextLoc = new TriPoint(walk.loc.tri, p);
		Vector3d move = new Vector3d(p.x - d_occ.loc.x, p.y - d_occ.loc.y, p.z - d_occ.loc.z);
		Vector3d orient = new Vector3d(move.x, move.y, 0);
		if (orient.length() > 1e-9) {
			orient.normalize();
			d_occ.orient = orient;
		} else if (steer != null)
			turnTo(steer.goalOrient);
		d_occ.anim = calcAnim(d_nextLoc, d_occ.orient);
		d_occ.totalDistanceMeters += move.length();
		d_occ.vel.set(move);
		// Velocity is the displacement actually made over the step, so a shortened or slid step
		// lowers it.
		d_occ.vel.scale(1 / time_mult);
		d_occ.loc = p;
		d_occ.tri = walk.loc.tri;
		moveShape();

		if (walk.edge != null && PathFollow.isDoorEdge(walk.edge)) {
			// it walks into the door at its speed: released this step, it goes on at that speed
			if (slot == null && move.length() > 1e-9)
				d_occ.vel.scale(v1 / move.length(), move);
			// Arrival is interpolated along the step: with a 0.25 s step, dist 1.0 and the door at
			// 0.4 m, it arrives 0.1 s after now. A carried helper has dist 0 and counts the whole
			// step.
			reachDoor(kb, walk, kb.getCurrentSimTime() + time_mult * (dist > 0 ? walk.dist / dist : 1));
		}
		afterMove(kb, steer);
	}

	/** The slot of a helper attached to a vehicle (VehicleAgent.getAttachedAgentsPos), or null. */
	private TriPoint getSlot()
	{
		VehicleAgent v = d_occ.formationLeader;
		if (v == null || v == this || !v.isAttached(this))
			return null;
		TriPoint tp = v.getAttachedAgentsPos(this).getTriPoint();
		return tp.tri == null ? null : tp;
	}

	/** Moves a cylinder body to the occupant's location (a vehicle moves its polygon itself). */
	private void moveShape()
	{
		if (d_occ.bodyShape instanceof CylinderShape)
			d_occ.bodyShape = d_occ.bodyShape.moveTo(d_occ.loc);
	}

	/** The Steer's post-op and the goal's per-step hook. */
	private void afterMove(KB kb, Steer steer)
	{
		if (steer != null && steer.postOp != null)
			steer.postOp.accept(kb, this);
		if (d_goal != null)
			d_goal.update(this);
	}

	private void turnTo(Vector3d goalOrient)
	{
		// A squared length under 1e-18, a length under 1e-9, leaves the orientation unchanged.
		if (goalOrient != null && goalOrient.x * goalOrient.x + goalOrient.y * goalOrient.y > 1e-18) {
			Vector3d o = new Vector3d(goalOrient.x, goalOrient.y, 0);
			o.normalize();
			d_occ.orient = o;
		}
	}

	/** Puts p.z on the plane of tri. */
	private static void onPlane(Tri tri, Point3d p)
	{
		Vector4d pl = tri == null ? null : tri.plane;
		// The plane is ax + by + cz + w = 0; a near-vertical plane (c ≈ 0) leaves p.z as it is.
		if (pl != null && Math.abs(pl.z) > 1e-9)
			p.z = -(pl.x * p.x + pl.y * p.y + pl.w) / pl.z;
	}

	/** True when standing at p would overlap another agent it does not overlap now. */
	private boolean blocked(KB kb, Point3d p)
	{
		return kb.occOverlapsOthers(d_occ, p, 0) && !kb.occOverlapsOthers(d_occ, d_occ.loc, 0);
	}

	/** The step to p less its part toward the first agent that standing at p would overlap. */
	private Point3d slide(KB kb, Point3d p)
	{
		for (OccAgent o : kb.getActiveAgents()) {
			Point3d c = o.getPos();
			double nx = c.x - d_occ.loc.x, ny = c.y - d_occ.loc.y, n = Math.hypot(nx, ny);
			// Skips itself, agents centred exactly on it (no direction) and agents it would not
			// overlap at p.
			if (o == this || n == 0 || Math.hypot(c.x - p.x, c.y - p.y) >= getRadius() + o.getRadius())
				continue;
			// The step's part along the line to the other centre. Example: loc (0,0), other (1,0),
			// p (0.3,0.4) gives in 0.3 and the slide (0,0.4).
			double in = ((p.x - d_occ.loc.x) * nx + (p.y - d_occ.loc.y) * ny) / (n * n);
			// Only the first overlapping agent is considered; a step moving away from it, or
			// sideways, gives null.
			return in <= 0 ? null : new Point3d(p.x - in * nx, p.y - in * ny, p.z);
		}
		return null;
	}

	/** Occupant density (persons/m²) of the agent's room. */
	private double getLocalDensity()
	{
		ANode n = d_occ.curNode;
		if (n == null || n.getArea() <= 0)
			return 0;
		// Counts corresponding occupants, so a vehicle adds more than one.
		return n.getCorrespondingNumOccupants() / n.getArea();
	}

	/**
	 * The agent has walked up to a door edge: it joins the door's queue, in the door node until the
	 * queue releases it (flow-rate doors), or passes straight through, as a helper carried to its
	 * slot does (its vehicle queues for the formation).
	 */
	private void reachDoor(KB kb, PathFollow.Walk walk, double tArrive)
	{
		ANode door = walk.edge.data.node;
		DoorQueue queue = door.doorQueue;
		Tri next = walk.next;
		ANode dest = next == null ? null : next.node;
		DoorDir dir = queue.getDir(dest);
		d_crossLoc = null;
		if (next != null) {
			// just past the door line, on the side of the triangle beyond it
			Point3d a = walk.edge.p1(), b = walk.edge.p2();
			// The edge normal is flipped toward the next triangle's centre, so the cross point
			// lies on its side, 1 mm past the agent's own position.
			Vector3d n = new Vector3d(a.y - b.y, b.x - a.x, 0);
			n.normalize();
			if (n.x * (next.center.x - a.x) + n.y * (next.center.y - a.y) < 0)
				n.negate();
			Point3d c = new Point3d(d_occ.loc.x + n.x * CROSS_DIST, d_occ.loc.y + n.y * CROSS_DIST, 0);
			onPlane(next, c);
			d_crossLoc = new TriPoint(next, c);
		}
		d_occ.targetDoor = new Pair<>(walk.edge, dir);
		// A carried helper never queues, even at a queueing door.
		if (kb.isQueueingDoor(door) && d_slot == null)
			queue.reEnter(kb, this, tArrive, dir);
		else {
			// The agent is placed across before passThrough, so the crossing happens at its
			// far-side position.
			placeAcross();
			queue.passThrough(kb, kb.getCurrentSimTime(), this, dir, true);
		}
	}

	/** Puts the agent just across the door it reached (nothing for an exit). */
	private void placeAcross()
	{
		if (d_crossLoc != null) {
			d_occ.loc = new Point3d(d_crossLoc.p);
			d_occ.tri = d_crossLoc.tri;
			moveShape();
		}
	}

	/** True once the agent has finished or been removed. */
	@Override
	public boolean isDone()
	{
		return d_occ.isDone();
	}

	/** Whether the agent is currently active in the model (not finished). */
	public boolean isActive()
	{
		return !isDone();
	}

	/** The agent's AI controller. */
	public AiCore getAiCore()
	{
		return d_ai;
	}

	/** Writes the fields that refer to agents or nodes, after the KB's default serialization. */
	public void writeSelfRefData(ObjectOutputStream out) throws IOException
	{
		// The order must match readSelfRefData.
		out.writeObject(d_goal);
		out.writeObject(d_steering);
		out.writeObject(d_lastSteer);
	}

	/** Reads back what writeSelfRefData wrote, in the same order. */
	public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		d_goal = (IGoalInstance) in.readObject();
		d_steering = (ISteeringBehavior) in.readObject();
		d_lastSteer = (Steer) in.readObject();
	}

	//  =========================
	//  Identity and state
	//  =========================

	/** The wrapped occupant. */
	public Occupant getOcc()
	{
		return d_occ;
	}

	/** The occupant id. */
	public int getId()
	{
		return d_occ.id;
	}

	/** The occupant name. */
	public String getName()
	{
		return d_occ.name;
	}

	/** Current position. */
	public Point3d getPos()
	{
		return d_occ.loc;
	}

	/** Current location on the mesh. */
	public TriPoint getLoc()
	{
		return new TriPoint(d_occ.tri, d_occ.loc);
	}

	/** Current velocity. */
	public Vector3d getVel()
	{
		return d_occ.vel;
	}

	/** The body radius. */
	public double getRadius()
	{
		return d_occ.radius;
	}

	/** The body shape at the current position and orientation. */
	public IAgentBodyShape getShape()
	{
		return d_occ.bodyShape;
	}

	/** The shape used for collisions with other agents. */
	public IAgentBodyShape getCollisionShape()
	{
		return d_occ.bodyShape.adjust(d_occ.loc, d_occ.getCollisionFactor());
	}

	/** The collision shape scaled by a squeeze factor. */
	public IAgentBodyShape getCollisionShape(double factor)
	{
		return d_occ.bodyShape.adjust(d_occ.loc, d_occ.getCollisionFactor(factor));
	}

	/** The shape used against walls; freePass gives the relaxed shape of a vehicle with a free pass. */
	public IAgentBodyShape getGeomCollisionShape(KB kb, boolean freePass)
	{
		return freePass ? getCollisionShape(d_occ.minSqueezeFactor) : d_occ.bodyShape.moveTo(d_occ.loc);
	}

	/** Unit direction the body faces now. */
	public Vector3d getDirFacing()
	{
		Vector3d d = new Vector3d(d_occ.orient);
		if (d.length() > 0)
			d.normalize();
		return d;
	}

	/** How many ordinary occupants this agent counts as. */
	public int getCorrespondingOccCount()
	{
		return 1;
	}

	/** Number of agents in its formation (1 for a lone agent). */
	public int getFormationSize()
	{
		VehicleAgent leader = d_occ.formationLeader;
		return leader == null || leader == this ? 1 : leader.getFormationSize();
	}

	/** Allows or forbids movement in the following steps. */
	public void setCanMove(boolean canMove)
	{
		d_occ.canMove = canMove;
	}

	/** Whether the agent is selected for debugging (debug properties are on). */
	public boolean isSelected()
	{
		return d_occ.dbgProps != null;
	}

	/** The agent's current priority value: that of its last Steer, else the occupant's. */
	public double getPriority(KB kb)
	{
		Steer s = d_lastSteer;
		return s != null ? s.priority : d_occ.priority;
	}

	/** Snapshot of the agent's progress toward its current goal. */
	public IProgressNote getProgress(KB kb)
	{
		return d_goal == null ? IProgressNote.PROGRESSING : d_goal.getProgress(kb, this);
	}

	//  =========================
	//  Goals and steering
	//  =========================

	/** Index of the current goal in the occupant's behavior. */
	public int getGoalIx()
	{
		return d_occ.d_goalIndex;
	}

	/** The live running instance of the current goal. */
	public IGoalInstance getCurrentGoalInstance(KB kb)
	{
		return d_goal;
	}

	/** The path follower of the active seek, or null. */
	public PathFollow getPathFollow()
	{
		ISteeringBehavior s = d_steering;
		return s == null ? null : s.getPathFollow(this);
	}

	/** The steering behaviour in use (generated by preMove from the current goal), or null. */
	public ISteeringBehavior getSteeringBehavior()
	{
		return d_steering;
	}

	/** The Steer applied on the previous step, or null. */
	public Steer getLastSteer()
	{
		return d_lastSteer;
	}

	/** This step's update record, or null. */
	public UpdatePacket getUpdatePacket()
	{
		return d_packet;
	}

	/** The direction the current seek wants to move in this step. */
	public Vector3d getSeekDir()
	{
		if (d_seekCurve != null && d_seekCurve.curve != null)
			return d_seekCurve.curve.getTangent(0);
		Steer s = d_lastSteer;
		return s == null || s.vel == null ? new Vector3d() : new Vector3d(s.vel);
	}

	/** True while the current steering asks the agent to stand still. */
	public boolean isBehaviorWaiting()
	{
		Steer s = d_lastSteer;
		return s == null || s.vel == null || s.vel.x * s.vel.x + s.vel.y * s.vel.y < 1e-18;
	}

	/** True while the agent is idle or waiting (no active seek, or in a door queue). */
	public boolean isWaiting(KB kb)
	{
		return d_occ.waiting || d_goal == null || !d_goal.isSeeking(kb, this);
	}

	/**
	 * The door edge the agent is heading for and its crossing direction, or null; also kept in
	 * Occupant.targetDoor.
	 */
	public Pair<WingedEdge, DoorDir> getTargetDoor(boolean flag)
	{
		// While queued, the stored door is returned rather than looked up again.
		if (d_occ.doorQueue != null)
			return d_occ.targetDoor;
		Pair<WingedEdge, DoorDir> target = null;
		PathFollow pf = getPathFollow();
		if (pf != null && d_occ.tri != null) {
			PathFollow.Walk w = pf.peekDoor(getLoc());
			if (w != null) {
				DoorQueue q = w.edge.data.node.doorQueue;
				target = new Pair<>(w.edge, q.getDir(w.next == null ? null : w.next.node));
			}
		}
		// Also clears the stored door when none lies ahead.
		d_occ.targetDoor = target;
		return target;
	}

	/**
	 * The agent's path-change filter (one-way doors it obeys, stairs it may not use, doors closed
	 * to it) combined with the given filters (either may be null), for the given purpose.
	 */
	public Predicate<PathChange> generatePathFilter(KB kb, Predicate<Tri> triFilter, Predicate<WingedEdge> edgeFilter,
			PathFilterType type)
	{
		return (Predicate<PathChange> & Serializable) pc -> {
			// The triangle across the edge from pc.from; null where nothing lies beyond.
			Tri dest = pc.edge.t1 == pc.from ? pc.edge.t2 : pc.edge.t1;
			if (edgeFilter != null && !edgeFilter.test(pc.edge))
				return false;
			if (dest != null && triFilter != null && !triFilter.test(dest))
				return false;
			if (dest != null && !d_occ.canUseStairs
					&& (dest.terrain == Tri.Terrain.STAIR || dest.node != null && dest.node.stairData != null))
				return false;
			if (PathFollow.isDoorEdge(pc.edge)) {
				ANode door = pc.edge.data.node;
				DoorDir dir = door.doorQueue.getDir(dest == null ? null : dest.node);
				if (d_occ.obeyOnewayDoors && door.getOnewayDir() != null && door.getOnewayDir() != dir)
					return false;
				// Closed doors are refused only when no filter type is given; DOOR_TO_GOAL
				// searches through them.
				if (type == null && door.isClosed(kb, this))
					return false;
			}
			return true;
		};
	}

	/** Sim time of the next steering update, delay seconds from now. */
	public double calcNextUpdate(KB kb, double delay)
	{
		// A negative delay means now.
		return kb.getCurrentSimTime() + Math.max(0, delay);
	}

	/** Chooses the animation for the coming move: walking toward nextLoc, idle when it stays put. */
	protected OccAnim calcAnim(TriPoint nextLoc, Vector3d nextOrient)
	{
		boolean moves = nextLoc != null && nextLoc.p.distanceSquared(d_occ.loc) > 1e-12;
		return moves ? OccAnim.WALK : OccAnim.STANDIDLE;
	}

	//  =========================
	//  Speed
	//  =========================

	/** Largest forward acceleration the agent can use now (its top speed over its acceleration time). */
	public double getMaxStartAccel(KB kb)
	{
		return d_occ.maxVel * d_occ.accelFactor;
	}

	/** Largest braking deceleration (positive). */
	public double getMaxStopAccel(KB kb)
	{
		return d_occ.maxVel * d_occ.accelFactor * d_occ.decelFactor;
	}

	/** True when speed is below the agent's slow fraction of its top speed. */
	public boolean isSlow(KB kb, double speed)
	{
		return isSlow(kb, speed, d_occ.slowFactor * d_occ.maxVel);
	}

	/** True when speed is below threshold (m/s). */
	public boolean isSlow(KB kb, double speed, double threshold)
	{
		return speed < threshold;
	}

	/** Free walking speed of occ along dir (dir may be null). */
	public static double getMaxVel(KB kb, Occupant occ, Vector3d dir)
	{
		return getMaxVel(kb, occ, 0, dir);
	}

	/**
	 * Top speed of occ at the given local density, along dir (dir may be null): the maximum speed
	 * times the speed-density fraction at the density; on a stair or ramp triangle, times the slope
	 * speed fraction of the slope along dir (the steepest slope when dir is null) with the slope's
	 * own speed-density function, up or down; then the triangle's speed modifier, if any.
	 */
	public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d dir)
	{
		Tri tri = occ.tri;
		SlopeSpeed ss = null;
		if (tri != null && tri.terrain == Tri.Terrain.STAIR)
			ss = occ.stairSpeed;
		else if (tri != null && tri.terrain == Tri.Terrain.RAMP)
			ss = occ.rampSpeed;
		double v = occ.maxVel;
		if (ss != null) {
			double slope = slopeAlong(tri, dir);
			// A flat slope counts as up.
			boolean up = slope >= 0;
			IFunction1d fund = ss.getFundamental(up);
			v *= ss.getSpeedFraction(up).get(Math.abs(slope)) * (fund == null ? 1 : fund.get(density));
		} else if (occ.fundamental != null)
			v *= occ.fundamental.get(density);
		if (tri != null && tri.speedMod != null)
			v = tri.speedMod.apply(v);
		// Never negative, whatever the modifier returns.
		return Math.max(0, v);
	}

	/**
	 * Rise over run of tri's plane along the horizontal direction dir (up is positive); the
	 * steepest slope when dir is null or zero.
	 */
	private static double slopeAlong(Tri tri, Vector3d dir)
	{
		Vector4d pl = tri == null ? null : tri.plane;
		if (pl == null || Math.abs(pl.z) < 1e-9)
			return 0;
		double len = dir == null ? 0 : Math.sqrt(dir.x * dir.x + dir.y * dir.y);
		if (len < 1e-9)
			return Math.sqrt(pl.x * pl.x + pl.y * pl.y) / Math.abs(pl.z);
		// For z = 0.5x (a 0.5, c −1) and dir (1,0) this gives 0.5 uphill.
		return -(pl.x * dir.x + pl.y * dir.y) / (pl.z * len);
	}

	/** Time to speed up from fromVel to toVel at accel. */
	public static double calcSpeedupTime(double fromVel, double toVel, double accel)
	{
		if (toVel <= fromVel)
			return 0;
		return accel > 0 ? (toVel - fromVel) / accel : Double.POSITIVE_INFINITY;
	}

	/** Distance needed to stop from vel at decel. */
	public static double calcStopDist(double vel, double decel)
	{
		if (vel <= 0)
			return 0;
		// Example: 1.2 m/s at 2 m/s² stops in 0.36 m.
		return decel > 0 ? vel * vel / (2 * decel) : Double.POSITIVE_INFINITY;
	}

	/** Time to cover dist starting at v0, accelerating at accel up to maxVel. */
	public static double calcTravelTime(double v0, double maxVel, double accel, double dist)
	{
		if (dist <= 0)
			return 0;
		// An agent already at or above maxVel keeps its speed rather than slowing.
		if (v0 >= maxVel || Double.isInfinite(accel))
			return dist / Math.max(v0, maxVel);
		if (accel <= 0)
			return v0 > 0 ? dist / v0 : Double.POSITIVE_INFINITY;
		double tUp = (maxVel - v0) / accel;
		double dUp = (v0 + maxVel) * 0.5 * tUp;
		if (dUp >= dist)
			return (-v0 + Math.sqrt(v0 * v0 + 2 * accel * dist)) / accel;
		return tUp + (dist - dUp) / maxVel;
	}

	//  =========================
	//  Doors and nodes
	//  =========================

	/** Records that the agent waits in queue for direction dir since time t. */
	public void enterQueue(DoorQueue queue, DoorDir dir, double t)
	{
		d_occ.doorQueue = new Pair<>(queue, dir);
		d_occ.waiting = true;
	}

	/**
	 * Takes the agent out of the queue at time t and sends it on into dest (null for an exit); dest
	 * is the agent's own node when it is sent back.
	 */
	public void exitQueue(KB kb, DoorQueue queue, ANode dest, double t)
	{
		d_occ.doorQueue = null;
		d_occ.waiting = false;
		if (dest != null && dest == d_occ.curNode) {
			// sent back: it leaves the door node and plans again from here
			queue.getNode().exit(kb, this, dest, t);
			d_steering = null;
			d_lastSteer = null;
			return;
		}
		placeAcross();
		moveToNode(kb, queue, dest, t);
	}

	/**
	 * Moves the agent into node dest at time t; via is the door used, or null. The agent leaves its
	 * node, passes through the door node of via, and enters dest (none when dest is null, which
	 * finishes an agent that crossed an exit door). A door crossing is told to the steering, the
	 * goal and the formation leader.
	 */
	public void moveToNode(KB kb, DoorQueue via, ANode dest, double t)
	{
		ANode src = d_occ.curNode;
		ANode door = via == null ? null : via.getNode();
		// The door node is passed through only when it is neither the node the agent leaves nor
		// the one it enters.
		ANode next = door == null || door == src || door == dest ? dest : door;
		if (src != null)
			src.exit(kb, this, next, t);
		if (next != dest) {
			door.enter(kb, this, via, t);
			door.exit(kb, this, dest, t);
		}
		d_occ.prevNode = src;
		d_occ.curNode = dest;
		if (dest != null)
			dest.enter(kb, this, via, t);
		d_occ.targetDoor = null;
		// Without a door there are no crossing notices and no finish.
		if (via == null)
			return;

		DoorDir dir = via.getDir(dest);
		if (d_occ.formationLeader != null)
			d_occ.formationLeader.formationCrossingDoor(via, this, dir);
		if (d_steering != null)
			d_steering.doorCrossed(t, this, via);
		if (d_goal != null)
			d_goal.doorCrossed(this, via);
		// Only crossing an exit finishes the agent and tags it EXITED, once.
		if (dest == null && !d_occ.isDone()) {
			d_occ.vel.set(0, 0, 0);
			d_occ.finish(t);
			kb.getPredefTag(PredefTag.EXITED).tag(t, this);
		}
	}
}
