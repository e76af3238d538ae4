package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.path.PathChange;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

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

	/** The wrapped occupant. */
	protected Occupant d_occ;
	/** The location planned for the current step, or null when none is planned. */
	protected TriPoint d_nextLoc;

	public OccAgent(KB kb, Param params, Occupant occ)
	{
		d_occ = occ;
	}

	//  =========================
	//  Life cycle
	//  =========================

	/** Prepares the agent before the first step; false on failure. */
	@Override
	public boolean init(KB kb, Param params)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Computes the steering for this step, before any agent moves. */
	@Override
	public void preMove(KB kb, Param param, double dt)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Runs one step of movement over time_mult seconds. */
	@Override
	public void update(KB kb, Param param, double time_mult)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** True once the agent has finished or been removed. */
	@Override
	public boolean isDone()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Whether the agent is currently active in the model. */
	public boolean isActive()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The agent's AI controller. */
	public AiCore getAiCore()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Writes the fields that refer to agents or nodes, after the KB's default serialization. */
	public void writeSelfRefData(ObjectOutputStream out) throws IOException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Reads back what writeSelfRefData wrote, in the same order. */
	public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		throw new UnsupportedOperationException("not written yet");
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
		throw new UnsupportedOperationException("not written yet");
	}

	/** The collision shape scaled by a squeeze factor. */
	public IAgentBodyShape getCollisionShape(double factor)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The shape used against walls; freePass gives the relaxed shape of a vehicle with a free pass. */
	public IAgentBodyShape getGeomCollisionShape(KB kb, boolean freePass)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Unit direction the body faces now. */
	public Vector3d getDirFacing()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** How many ordinary occupants this agent counts as. */
	public int getCorrespondingOccCount()
	{
		return 1;
	}

	/** Number of agents in its formation (1 for a lone agent). */
	public int getFormationSize()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Allows or forbids movement in the following steps. */
	public void setCanMove(boolean canMove)
	{
		d_occ.canMove = canMove;
	}

	/** Whether the agent is selected for debugging. */
	public boolean isSelected()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The agent's current priority value. */
	public double getPriority(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Snapshot of the agent's progress toward its current goal. */
	public IProgressNote getProgress(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	//  =========================
	//  Goals and steering
	//  =========================

	/** Index of the current goal in the occupant's behavior. */
	public int getGoalIx()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The live running instance of the current goal. */
	public IGoalInstance getCurrentGoalInstance(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The path follower of the active seek, or null. */
	public PathFollow getPathFollow()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The Steer applied on the previous step, or null. */
	public Steer getLastSteer()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** This step's update record, or null. */
	public UpdatePacket getUpdatePacket()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The direction the current seek wants to move in this step. */
	public Vector3d getSeekDir()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** True while the current behaviour or steering is waiting. */
	public boolean isBehaviorWaiting()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** True while the agent is idle or waiting (no active seek). */
	public boolean isWaiting(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The door edge the agent is heading for and its crossing direction, or null. */
	public Pair<WingedEdge, DoorDir> getTargetDoor(boolean flag)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The agent's path-change filter combined with the given filters, for the given purpose. */
	public Predicate<PathChange> generatePathFilter(KB kb, Predicate<Tri> triFilter, Predicate<WingedEdge> edgeFilter,
			PathFilterType type)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Sim time of the next steering update, about delay seconds from now. */
	public double calcNextUpdate(KB kb, double delay)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Chooses the animation for the coming move. */
	protected OccAnim calcAnim(TriPoint nextLoc, Vector3d nextOrient)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	//  =========================
	//  Speed
	//  =========================

	/** Largest forward acceleration the agent can use now. */
	public double getMaxStartAccel(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Largest braking deceleration (positive). */
	public double getMaxStopAccel(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** True when speed counts as slow for this agent. */
	public boolean isSlow(KB kb, double speed)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** True when speed counts as slow against threshold. */
	public boolean isSlow(KB kb, double speed, double threshold)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Free walking speed of occ along dir (dir may be null). */
	public static double getMaxVel(KB kb, Occupant occ, Vector3d dir)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Top speed of occ at the given local density, along dir (dir may be null). */
	public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d dir)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Time to speed up from fromVel to toVel at accel. */
	public static double calcSpeedupTime(double fromVel, double toVel, double accel)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Distance needed to stop from vel at decel. */
	public static double calcStopDist(double vel, double decel)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Time to cover dist starting at v0, accelerating at accel up to maxVel. */
	public static double calcTravelTime(double v0, double maxVel, double accel, double dist)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	//  =========================
	//  Doors and nodes
	//  =========================

	/** Records that the agent waits in queue for direction dir since time t. */
	public void enterQueue(DoorQueue queue, DoorDir dir, double t)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Takes the agent out of the queue at time t and sends it on into dest (null for an exit). */
	public void exitQueue(KB kb, DoorQueue queue, ANode dest, double t)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Moves the agent into node dest at time t; via is the door used, or null. */
	public void moveToNode(KB kb, DoorQueue via, ANode dest, double t)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
