package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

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

	private int d_animationId = -1;

	private Vector3d d_animOffset = new Vector3d();

	private Matrix3d d_animRot = null;

	private List<Tag> d_tags = new ArrayList<Tag>();

	private DoorDir d_onewayDir = null;

	private double d_area;

	private double d_maxOccDensity;

	private int d_maxOccupants = Integer.MAX_VALUE;

	private Double d_radiusModifier = null;

	private ITimeEstimate d_doorsClosed = null;

	private ITimeEstimate d_closed = null;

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
		throw new UnsupportedOperationException("not written yet");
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
		throw new UnsupportedOperationException("not written yet");
	}

	/** True when the door is closed for everyone now. */
	public boolean isPhysicallyClosed() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The sim time the door next opens for this agent; +Infinity if never. */
	public double getNextOpenTime(KB kb, OccAgent agent) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The nodes connected to this door. */
	public Collection<ANode> getAdjacentNodes() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The mesh edges forming this door. */
	public List<WingedEdge> getDoorEdges() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The node's triangles. */
	public List<Tri> getMesh() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The 3-D bounds of the node's geometry. */
	public AABox getGeometryBounds() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The elevator level this node stands for, null for ordinary nodes. */
	public ElevatorLevel getElevatorLevel() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The node's occupant density field, handed to the renderer. */
	public Object getDensityField() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Recomputes the node's occupant density field. */
	public void updateDensityField(KB kb) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Recounts the occupants in the node. */
	public void updateOccupantCounts() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The agents in the node now (a live set). */
	public Collection<OccAgent> getCurrentUsage() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The agents announced through willEnter that have not arrived yet. */
	public Collection<OccAgent> getEnteringAgents() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The corresponding occupant count of the agents that are entering. */
	public int getEnteringCount() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The occupants in the node, counted by corresponding occupant count. */
	public int getCorrespondingNumOccupants() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Adds n to the node's corresponding occupant count. */
	public void increaseCorrespondingOccCount(int n) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The occupants currently in the node. */
	public int getNumOccupants() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** True when this room has capacity for the agent and its formation. */
	public boolean hasRoomFor(OccAgent a) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** True when at least one more occupant fits. */
	public boolean hasRoomForOneMore(KB kb) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Predictive bookkeeping: the agent is about to enter this room. */
	public void willEnter(OccAgent a) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Predictive bookkeeping: the agent is about to leave this room. */
	public void willExit(OccAgent a) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Called on a door node when the agent enters it again, before it rejoins the queue. */
	public void enter(KB kb, OccAgent occ, DoorQueue queue, double t) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Called on a door node when an agent crosses without queueing. */
	public void passThrough(KB kb, OccAgent occ, DoorQueue queue, double t) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The number of agents that left the model through this door. */
	public int getExitedVia() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The number of occupants that used the node. */
	public int getTotalUsage() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The time of the first entry (s). */
	public double getTimeFirstPersonEntered() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The time of the last entry (s). */
	public double getTimeLastPersonEntered() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The time of the last exit (s). */
	public double getTimeLastPersonExited() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Writes the references to other nodes and agents; called after KB.defaultWriteObject. */
	public void writeSelfRefData(ObjectOutputStream out) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Reads back what writeSelfRefData wrote, in the same order. */
	public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("not written yet");
	}
}
