/*
 * Holds the per-occupant state of the simulation: identity, links to profile and behavior,
 * steering parameters, speed limits, position on the mesh and exit bookkeeping. The constructor
 * fills defaults in metres and seconds and builds a cylinder body from loc, radius, height and
 * orient. Bounding boxes come from that body, either moved to a point or enlarged by the collision
 * factor. finish and finishNoExit both mark the occupant done, and only finish records an exit
 * time.
 */
package inferno.data2;

import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.KnownFuncs;
import inferno.sim.OccProfileSim;
import inferno.sim.VehicleAgent;

import java.io.Serializable;
import java.util.Map;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class Occupant implements Serializable, IIdentifiable {
	static final long serialVersionUID = 1L;

	public static final Color3b DEF_COLOR = new Color3b((byte) 204, (byte) 204, (byte) 255);

	/**
	 * Marker annotations without a retention policy default to class retention, so reflection
	 * cannot read them at run time.
	 */
	@interface Steering {}

	@interface SFPE {}

	public int id;

	public String name;

	public String avatar;

	/**
	 * Random seed.
	 */
	public long rseed;

	public transient Map<String, Object> dbgProps;

	public OccProfileSim parentProfile;

	public BehaviorSim behavior;

	@Steering
	public float squeezeFactor;
	@Steering
	public float minSqueezeFactor;

	public float nodeSqueezeFactor;

	/**
	 * Product of the two squeeze factors; at the default minimum squeeze this is 0.6 * 1 = 0.6.
	 */
	public double getCollisionFactor() {
		return squeezeFactor * nodeSqueezeFactor;
	}

	/**
	 * Same as the method above, with f in place of squeezeFactor.
	 */
	public double getCollisionFactor(double f) {
		return f * nodeSqueezeFactor;
	}

	public double priority;

	@Steering
	public float persistTime;

	@Steering
	public float reacTime;

	@Steering
	public float collisionResponseTime;

	@Steering
	public float comfortDist;

	@Steering
	public float slowFactor;

	@Steering
	public float mass;

	public IFunction1d fundamental;
	public SlopeSpeed stairSpeed;
	public SlopeSpeed rampSpeed;

	/**
	 * The constructor sets maxVel to 1.24, accelFactor to 1 / 1.1, decelFactor to 2 and
	 * radialAccelFactor to 1.5.
	 */
	public float maxVel, accelFactor, radialAccelFactor, decelFactor;

	public float height;

	public float boundaryLayer; 

	public Color3b visColor;

	public float terrainSpeed;

	public OccAnim anim;

	/**
	 * Occupant may want to check this goal if 'waiting' is true.
	 */
	public int d_goalIndex;

	/**
	 * Occupant may want to check this doorQ if 'waiting' is true.
	 */
	public Pair<DoorQueue, DoorDir> doorQueue;

	/**
	 * Position of person in current tri.
	 */
	public Point3d loc;

	/**
	 * Transform to 3D world coords, or null if the person is not transformed.
	 */
	public Matrix4d xform;

	/**
	 * Current velocity of person.
	 */
	public Vector3d vel;

	/**
	 * Radius of circle that person occupies when standing still.
	 */
	public double radius;

	/**
	 * Current node person is heading toward.
	 */
	public ANode curNode;

	/**
	 * Direction person is facing.
	 */
	public Vector3d orient;

	/**
	 * Node from which person just came.
	 */
	public ANode prevNode;

	/**
	 * Whether the person is waiting.
	 */
	public boolean waiting;

	/**
	 * Current tri.
	 */
	public Tri tri;

	/** Original triPoint for loc */
	public final TriPoint initLoc;

	public Pair<WingedEdge, DoorDir> targetDoor;

	public boolean reqAssistedBy, canUseStairs, obeyOnewayDoors, walkOnMovingTerrain;

	public double localQueueTimeFactor, localTravelTimeFactor, tailTimeFactor, distTravelledFactor, currDoorFactor;

	public int outputTimeHistory;

	/**
	 * tFinished stays NaN until finish sets it.
	 */
	public double tStarted, tFinished;

	public double totalDistanceMeters;

	public boolean removeWhenFinished;

	private boolean finished;

	/**
	 * AgentOverlapResult handles only CylinderShape and PolygonShape bodies.
	 */
	public IAgentBodyShape bodyShape;

	public boolean isPassive = false;

	public VehicleAgent formationLeader = null;

	public boolean canMove = true;

	public boolean requiresAssistance = false;

	/**
	 * loc is copied into a new point, so later moves of the caller's point do not move this
	 * occupant. Unit conversions give a radius of about 0.229 m, a height of about 1.83 m and a
	 * comfortDist of about 0.305 m; distTravelledFactor is about 0.0198.
	 */
	@SuppressWarnings("javadoc")
	public Occupant(int id, String name, long rseed, OccProfileSim parent, BehaviorSim b, Tri tri, Point3d loc,
			double startTime) {
		this.id = id;
		this.name = name;
		this.avatar = "";
		curNode = null;
		prevNode = null;

		behavior = b;
		parentProfile = parent;

		this.tri = tri;
		this.loc = new Point3d(loc);
		anim = OccAnim.STANDIDLE;
		this.terrainSpeed = 0;
		this.xform = null;
		this.initLoc = new TriPoint(tri, this.loc);
		this.radius = Util.inchesToMeters(9);

		minSqueezeFactor = 0.6f;
		squeezeFactor = 1;
		nodeSqueezeFactor = 1;

		mass = 67.5f;
		maxVel = 1.24f;
		stairSpeed = KnownFuncs.SFPE_STAIR_SPEED;
		rampSpeed = KnownFuncs.SFPE_RAMP_SPEED;
		accelFactor = 1 / 1.1f;
		decelFactor = 2f;
		radialAccelFactor = 1.5f;
		orient = new Vector3d(0, 1, 0);
		vel = new Vector3d();

		this.height = (float) Util.feetToMeters(6);
		this.boundaryLayer = (float) .15;

		this.visColor = DEF_COLOR;  
		waiting = false;
		reacTime = 0;
		priority = OccPriority.init(0, 0);
		persistTime = 1;
		collisionResponseTime = 1.5f;
		comfortDist = (float) Util.feetToMeters(1);
		slowFactor = 0.1f;
		reqAssistedBy = false;
		canUseStairs = true;
		obeyOnewayDoors = true;
		walkOnMovingTerrain = false;
		targetDoor = null;
		localQueueTimeFactor = 1;
		localTravelTimeFactor = 1;
		tailTimeFactor = 1;
		currDoorFactor = .65;
		distTravelledFactor = Math.log(2.0) / 35.0;

		outputTimeHistory = 0;
		tFinished = Double.NaN;
		tStarted = startTime;
		totalDistanceMeters = 0;

		removeWhenFinished = true;
		this.rseed = rseed;

		// Must come after loc, radius, height and orient are set, since the body is built from
		// them.
		initCylinderShape();

		finished = false;
	}

	/**
	 * Call again after changing radius, height or orient, since the cylinder is built from their
	 * values at the time of the call.
	 */
	public void initCylinderShape() {
		bodyShape = new CylinderShape(loc, radius, height, orient, getId());
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		String suffix = (waiting ? ":waiting" : "");
		return "[Occupant" + suffix + "] " + name + " " + loc;
	}

	public AABox getBoundingBox(boolean include3DMargin) {
		return getBoundingBox(loc, include3DMargin);
	}

	/**
	 * With the margin the body is adjusted by the collision factor, which OccLocator uses for
	 * searches; without it the body is only moved, as in OccLocator's update check.
	 */
	public AABox getBoundingBox(Point3d pos, boolean include3DMargin) {
		IAgentBodyShape shape = bodyShape;
		if (include3DMargin) {
			shape = shape.adjust(pos, getCollisionFactor());
		} else {
			shape = shape.moveTo(pos);
		}
		return shape.getAABox3D();
	}

	/**
	 * Requires curNode to be null, though this is checked only when assertions are enabled.
	 */
	public void finish(double time) {
		assert curNode == null;
		finished = true;
		tFinished = time;
	}

	/**
	 * Leaves tFinished as NaN, and the assertion fails if finish already set a time.
	 */
	public void finishNoExit() {
		finished = true;
		assert Double.isNaN(tFinished);
	}

	public boolean isDone() {
		return finished;
	}

	public Point3d getDisplayLoc() {
		return xform != null ? Util3D.xform(xform, loc) : loc;
	}

}
