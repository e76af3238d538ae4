package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.VehicleAgent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A navigation node (room, door, stair or elevator node) named in the [nodes] section, with its
 * occupancy counts, usage history and, for doors, its queue and door edges.
 */
public class ANode implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stair data of a stair node: the speeds up and down.
	 */
	public static class StairData implements Serializable {
		private static final long serialVersionUID = 1L;

		public final double speedUp;

		public final double speedDown;

		public StairData(double speedUp, double speedDown) {
			this.speedUp = speedUp;
			this.speedDown = speedDown;
		}
	}

	/** The node's name. */
	public String name;

	/** The door's queue; null for non-door nodes. */
	public DoorQueue doorQueue;

	/** Stair data; non-null only for stair nodes. */
	public StairData stairData;

	/**
	 * -1 means the node has no animation.
	 */
	private int d_animationId = -1;

	private Vector3d d_animOffset = new Vector3d();

	private Matrix3d d_animRot = null;

	private List<Tag> d_tags = new ArrayList<Tag>();

	private DoorDir d_onewayDir = null;

	private double d_area;

	private double d_maxOccDensity;

	/**
	 * Integer.MAX_VALUE is the "no limit" sentinel that hasOccLimit tests, so setting it removes
	 * the limit.
	 */
	private int d_maxOccupants = Integer.MAX_VALUE;

	private Double d_radiusModifier = null;

	private ITimeEstimate d_doorsClosed = null;

	private ITimeEstimate d_closed = null;

	/** The KB of a door node, for isPhysicallyClosed. */
	private KB d_kb;

	private ElevatorLevel d_elevatorLevel;

	private final List<Tri> d_tris = new ArrayList<Tri>();

	/**
	 * Transient and lazily rebuilt, so after deserialization getDoorEdges recomputes it from the
	 * triangles.
	 */
	private transient List<WingedEdge> d_doorEdges;

	/**
	 * These three sets are transient and are restored only by readSelfRefData; until that runs on
	 * a deserialized node they are null.
	 */
	private transient Collection<OccAgent> d_usage = new LinkedIdentityHashSet<OccAgent>();

	private transient Collection<OccAgent> d_entering = new LinkedIdentityHashSet<OccAgent>();

	private transient Collection<OccAgent> d_leaving = new LinkedIdentityHashSet<OccAgent>();

	private int d_numOccupants;

	private int d_corrNumOccupants;

	private int d_exitedVia;

	/**
	 * One bit per agent id, so repeat entries by the same agent count once in getTotalUsage.
	 */
	private final BitSet d_usedBy = new BitSet();

	private double d_tFirstEntered = Double.NaN;

	private double d_tLastEntered = Double.NEGATIVE_INFINITY;

	private double d_tLastExited = Double.NaN;

	private DensityField d_densityField;

	/**
	 * Makes a node with the given name.
	 */
	public ANode(String name) {
		this.name = name;
	}

	/**
	 * Turns this node into a door with a queue between room0 and room1 (either may be null) and
	 * registers it with the KB.
	 */
	public void createDoorQueueData(KB kb, Param param, ANode room0, ANode room1, IDoorFlowrate flowrate,
			double width) {
		doorQueue = new DoorQueue(param, this, room0, room1, flowrate, width);
		d_kb = kb;
		kb.registerDoor(this);
	}

	/**
	 * Turns this node into a stair with the given speeds and registers it with the KB.
	 */
	public void createStairData(KB kb, double speedUp, double speedDown) {
		stairData = new StairData(speedUp, speedDown);
		kb.registerStair(this);
	}

	/** True when this node is a door (has a door queue). */
	public boolean isDoor() {
		return doorQueue != null;
	}

	/** True for a door that leads out of the model. */
	public boolean isExitDoor() {
		return doorQueue != null && doorQueue.isExitDoor();
	}

	/** The animation id; negative means none. */
	public int getAnimationId() {
		return d_animationId;
	}

	public void setAnimationId(int id) {
		d_animationId = id;
	}

	/** The node's current animation translation. */
	public Vector3d getAnimOffset() {
		return d_animOffset;
	}

	/** The node's current animation rotation. */
	public Matrix3d getAnimRot() {
		return d_animRot;
	}

	/** Sets the node's animation transform. */
	public void setAnimationXform(Vector3d offset, Matrix3d rot) {
		d_animOffset = offset;
		d_animRot = rot;
	}

	/** The room tags of this node (never null). */
	public Collection<Tag> getTags() {
		return d_tags;
	}

	public void setTags(List<Tag> tags) {
		d_tags = tags;
	}

	/** The one-way direction of the door, null when two-way. */
	public DoorDir getOnewayDir() {
		return d_onewayDir;
	}

	public void setDoorDir(DoorDir dir) {
		d_onewayDir = dir;
	}

	/** The walkable floor area in m². */
	public double getArea() {
		return d_area;
	}

	public void setArea(double area) {
		d_area = area;
	}

	/** Stores the maximum occupant density used by the non-reactive queue model. */
	public void setMaxOccDensity(double maxDensity) {
		d_maxOccDensity = maxDensity;
	}

	/** The maximum occupant density of the non-reactive queue model; 0 when unset. */
	public double getMaxOccDensity() {
		return d_maxOccDensity;
	}

	/** The occupant limit, Integer.MAX_VALUE when unlimited. */
	public int getMaxOccupants() {
		return d_maxOccupants;
	}

	public void setMaxOccupants(int n) {
		d_maxOccupants = n;
	}

	/** True when the room has a maximum-occupant limit. */
	public boolean hasOccLimit() {
		return d_maxOccupants != Integer.MAX_VALUE;
	}

	/** The factor applied to occupant radii inside this node; null when unset. */
	public Double getRadiusModifier() {
		return d_radiusModifier;
	}

	public void setRadiusModifier(Double factor) {
		d_radiusModifier = factor;
	}

	/** Sets the doors-closed estimate of this (elevator) room; null means open. */
	public void setDoorsClosed(ITimeEstimate est) {
		d_doorsClosed = est;
	}

	/** Sets the closed estimate of this door node. */
	public void setClosed(ITimeEstimate est) {
		d_closed = est;
	}

	/** True when this door is closed to the agent now. */
	public boolean isClosed(KB kb, OccAgent agent) {
		// Closed means the next opening is later than the current sim time.
		return getNextOpenTime(kb, agent) > kb.getCurrentSimTime();
	}

	/** True when the door is closed for everyone now. */
	public boolean isPhysicallyClosed() {
		// A node that never became a door has no KB and is never physically closed.
		if (d_kb == null)
			return false;
		double now = d_kb.getCurrentSimTime();
		for (ITimeEstimate est : getClosedEstimates()) {
			// Estimates are asked with a null agent here, so only physical closures that last past
			// now count.
			if (est.isPhysicallyClosed() && est.getTime(d_kb, null) > now)
				return true;
		}
		return false;
	}

	/** The sim time the door next opens for this agent; +Infinity if never. */
	public double getNextOpenTime(KB kb, OccAgent agent) {
		// Starts at now, so the result is never in the past; e.g. at now 10 with estimates 30 and
		// 50 the result is 50.
		double t = kb.getCurrentSimTime();
		for (ITimeEstimate est : getClosedEstimates())
			t = Math.max(t, est.getTime(kb, agent));
		return t;
	}

	/**
	 * The closed estimates in force on this node: its own, and the doors-closed estimates of the
	 * rooms it joins (an elevator car closes the doors into it).
	 */
	private List<ITimeEstimate> getClosedEstimates() {
		List<ITimeEstimate> list = new ArrayList<>(3);
		if (d_closed != null)
			list.add(d_closed);
		if (d_doorsClosed != null)
			list.add(d_doorsClosed);
		if (doorQueue != null) {
			// Either side of a door may be null, e.g. for an exit door.
			for (ANode room : new ANode[] { doorQueue.getR1(), doorQueue.getR2() }) {
				if (room != null && room.d_doorsClosed != null)
					list.add(room.d_doorsClosed);
			}
		}
		return list;
	}

	/** The nodes connected to this door (for a room, the doors on its boundary). */
	public Collection<ANode> getAdjacentNodes() {
		Collection<ANode> nodes = new LinkedIdentityHashSet<>();
		if (doorQueue != null) {
			if (doorQueue.getR1() != null)
				nodes.add(doorQueue.getR1());
			if (doorQueue.getR2() != null)
				nodes.add(doorQueue.getR2());
		} else {
			for (WingedEdge e : getDoorEdges())
				nodes.add(e.data.node);
		}
		return nodes;
	}

	/**
	 * The mesh edges forming this door, or for a room the door edges on its boundary, in mesh
	 * order.
	 */
	public List<WingedEdge> getDoorEdges() {
		// Cached until addTri clears it.
		if (d_doorEdges == null) {
			// Edges shared by two triangles are kept once, in order of first sight.
			Collection<WingedEdge> edges = new LinkedIdentityHashSet<>();
			List<Tri> tris = new ArrayList<>(d_tris);
			// A door's edges lie on its rooms' triangles, so those are scanned and then filtered
			// to edges of this door; a room takes every door edge of its own triangles.
			if (doorQueue != null) {
				for (ANode room : new ANode[] { doorQueue.getR1(), doorQueue.getR2() }) {
					if (room != null)
						tris.addAll(room.d_tris);
				}
			}
			for (Tri tri : tris) {
				for (WingedEdgeUse eu : tri.eu) {
					WingedEdge e = eu.wedge;
					if (e.isDoor() && (doorQueue == null || e.data.node == this))
						edges.add(e);
				}
			}
			d_doorEdges = new ArrayList<>(edges);
		}
		return d_doorEdges;
	}

	/** Adds a finished mesh triangle to this node (called while the mesh is built). */
	public void addTri(Tri tri) {
		d_tris.add(tri);
		// A new triangle may add door edges, so the cache is dropped.
		d_doorEdges = null;
	}

	/** The node's triangles. */
	public List<Tri> getMesh() {
		return d_tris;
	}

	/** The 3-D bounds of the node's geometry (its triangles, or for a door its edges). */
	public AABox getGeometryBounds() {
		List<Point3d> pts = new ArrayList<>();
		for (Tri tri : d_tris) {
			for (MeshVertex v : tri.v)
				pts.add(v.p);
		}
		// Door nodes usually own no triangles, so their bounds come from their edges instead.
		if (pts.isEmpty()) {
			for (WingedEdge e : getDoorEdges()) {
				pts.add(e.p1());
				pts.add(e.p2());
			}
		}
		return new AABox(pts.toArray(new Point3d[0]));
	}

	/** The elevator level this node stands for, null for ordinary nodes. */
	public ElevatorLevel getElevatorLevel() {
		return d_elevatorLevel;
	}

	/** Marks this node as the car node of an elevator level. */
	public void setElevatorLevel(ElevatorLevel level) {
		d_elevatorLevel = level;
	}

	/** The node's occupant density field, handed to the renderer. */
	public Object getDensityField() {
		// Made on first request; afterwards only updateDensityField replaces it.
		if (d_densityField == null)
			d_densityField = new DensityField(this, getCurrentUsage());
		return d_densityField;
	}

	/** Recomputes the node's occupant density field. */
	public void updateDensityField(KB kb) {
		d_densityField = new DensityField(this, getCurrentUsage());
	}

	/** Recounts the occupants in the node. */
	public void updateOccupantCounts() {
		// Recounts from the usage set, replacing counts kept incrementally by enter, exit and
		// increaseCorrespondingOccCount.
		synchronized (this) {
			int corr = 0;
			for (OccAgent a : d_usage)
				corr += a.getCorrespondingOccCount();
			d_numOccupants = d_usage.size();
			d_corrNumOccupants = corr;
		}
	}

	/** The agents in the node now (a live set). */
	public Collection<OccAgent> getCurrentUsage() {
		// Not a copy; code iterating it while agents move should hold this node's monitor, as
		// DensityField does.
		return d_usage;
	}

	/** The agents announced through willEnter that have not arrived yet. */
	public Collection<OccAgent> getEnteringAgents() {
		return d_entering;
	}

	/** The corresponding occupant count of the agents that are entering. */
	public int getEnteringCount() {
		int n = 0;
		for (OccAgent a : d_entering)
			n += a.getCorrespondingOccCount();
		return n;
	}

	/** The occupants in the node, counted by corresponding occupant count. */
	public int getCorrespondingNumOccupants() {
		return d_corrNumOccupants;
	}

	/** Adds n to the node's corresponding occupant count. */
	public void increaseCorrespondingOccCount(int n) {
		d_corrNumOccupants += n;
	}

	/** The occupants currently in the node. */
	public int getNumOccupants() {
		return d_numOccupants;
	}

	/** True when this room has capacity for the agent and its formation. */
	public boolean hasRoomFor(OccAgent a) {
		if (!hasOccLimit())
			return true;
		// A formation is checked as one group; a vehicle without a leader leads its own formation.
		VehicleAgent leader = a.getOcc().formationLeader;
		if (leader == null && a instanceof VehicleAgent)
			leader = (VehicleAgent) a;
		List<OccAgent> group = leader != null ? leader.getFormation() : Collections.singletonList(a);
		// members already inside or announced are counted once, through the node's counts
		int needed = 0;
		for (OccAgent m : group) {
			if (!d_usage.contains(m) && !d_entering.contains(m))
				needed += m.getCorrespondingOccCount();
		}
		// E.g. limit 10, 8 inside, 2 leaving, 3 entering and 1 still needed: 8 - 2 + 3 + 1 = 10,
		// which fits.
		return d_corrNumOccupants - getLeavingCount() + getEnteringCount() + needed <= d_maxOccupants;
	}

	/** The corresponding occupant count of the agents inside that announced they will leave. */
	private int getLeavingCount() {
		int n = 0;
		for (OccAgent a : d_leaving) {
			// Agents that announced leaving count only while they are still inside.
			if (d_usage.contains(a))
				n += a.getCorrespondingOccCount();
		}
		return n;
	}

	/** True when at least one more occupant fits. */
	public boolean hasRoomForOneMore(KB kb) {
		// Strict less-than, so the count after one more occupant stays within the limit.
		return !hasOccLimit() || d_corrNumOccupants - getLeavingCount() + getEnteringCount() < d_maxOccupants;
	}

	/** Predictive bookkeeping: the agent is about to enter this room. */
	public void willEnter(OccAgent a) {
		synchronized (this) {
			d_entering.add(a);
		}
	}

	/** Predictive bookkeeping: the agent is about to leave this room. */
	public void willExit(OccAgent a) {
		synchronized (this) {
			d_leaving.add(a);
		}
	}

	/**
	 * The agent enters this node at time t (via is the door queue used, or null): it joins the
	 * node's usage and the entry times and total usage are recorded.
	 */
	public void enter(KB kb, OccAgent occ, DoorQueue via, double t) {
		synchronized (this) {
			d_entering.remove(occ);
			// A repeat entry leaves the counts unchanged, but its time and user are still
			// recorded.
			if (d_usage.add(occ)) {
				d_numOccupants++;
				d_corrNumOccupants += occ.getCorrespondingOccCount();
			}
			recordEntry(occ, t);
		}
	}

	/**
	 * The agent leaves this node at time t for dest; a null dest means it leaves the model, which
	 * a door node counts in getExitedVia.
	 */
	public void exit(KB kb, OccAgent occ, ANode dest, double t) {
		synchronized (this) {
			d_leaving.remove(occ);
			if (d_usage.remove(occ)) {
				d_numOccupants--;
				d_corrNumOccupants -= occ.getCorrespondingOccCount();
			}
			// Set even when the agent was not in the usage set.
			d_tLastExited = t;
			// Only door nodes count agents leaving the model.
			if (dest == null && isDoor())
				d_exitedVia++;
		}
	}

	/**
	 * Called on a door node when an agent crosses without queueing. The crossing itself is
	 * recorded by the enter and exit of the agent's moveToNode that follows, so this only drops a
	 * pending prediction.
	 */
	public void passThrough(KB kb, OccAgent occ, DoorQueue queue, double t) {
		synchronized (this) {
			d_entering.remove(occ);
		}
	}

	private void recordEntry(OccAgent occ, double t) {
		if (Double.isNaN(d_tFirstEntered))
			d_tFirstEntered = t;
		d_tLastEntered = t;
		// Agent ids index the bit set, so they must be non-negative.
		d_usedBy.set(occ.getId());
	}

	/** The number of agents that left the model through this door. */
	public int getExitedVia() {
		return d_exitedVia;
	}

	/** The number of occupants that used the node. */
	public int getTotalUsage() {
		return d_usedBy.cardinality();
	}

	/** The time of the first entry (s); NaN before anyone entered. */
	public double getTimeFirstPersonEntered() {
		return d_tFirstEntered;
	}

	/** The time of the last entry (s); -Infinity before anyone entered. */
	public double getTimeLastPersonEntered() {
		return d_tLastEntered;
	}

	/** The time of the last exit (s); NaN before anyone left. */
	public double getTimeLastPersonExited() {
		return d_tLastExited;
	}

	/** Writes the references to other nodes and agents; called after KB.defaultWriteObject. */
	public void writeSelfRefData(ObjectOutputStream out) throws IOException {
		// The sets are transient, so they go out as lists; readSelfRefData must read them in this
		// same order.
		out.writeObject(new ArrayList<>(d_usage));
		out.writeObject(new ArrayList<>(d_entering));
		out.writeObject(new ArrayList<>(d_leaving));
	}

	/** Reads back what writeSelfRefData wrote, in the same order. */
	@SuppressWarnings("unchecked")
	public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		d_usage = new LinkedIdentityHashSet<>((List<OccAgent>) in.readObject());
		d_entering = new LinkedIdentityHashSet<>((List<OccAgent>) in.readObject());
		d_leaving = new LinkedIdentityHashSet<>((List<OccAgent>) in.readObject());
	}

	/**
	 * The occupants of a node at the last density update: their positions and the node's area,
	 * from which densities over a region are taken.
	 */
	public static class DensityField implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The node. */
		public final ANode node;

		/** Positions of the occupants, with their corresponding occupant counts. */
		public final List<Point3d> points = new ArrayList<>();

		private final List<Integer> d_counts = new ArrayList<>();

		DensityField(ANode node, Collection<OccAgent> agents) {
			this.node = node;
			// Locks the node while copying, as enter and exit do, so the set is not changed
			// mid-loop; positions are copied so later moves leave the field unchanged.
			synchronized (node) {
				for (OccAgent a : agents) {
					points.add(new Point3d(a.getPos()));
					d_counts.add(a.getCorrespondingOccCount());
				}
			}
		}

		/** The corresponding occupant count standing inside the box. */
		public int countIn(AABox box) {
			int n = 0;
			for (int i = 0; i < points.size(); i++) {
				if (box.contains(points.get(i), 0))
					n += d_counts.get(i);
			}
			return n;
		}
	}
}
