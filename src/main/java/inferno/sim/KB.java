/*
 * Holds the simulation state that all agents share: navigation nodes with their door and stair
 * subsets, occupants and the agents built from them, blockages, obscurations, appearance
 * modifiers, cameras, tags, timed engine events and occupant sources. The constructor only creates
 * empty collections and the predefined tags, so the mesh, nodes, doors, stairs, occupants, cameras
 * and sources must be registered before init() builds agents, seeds the source random generator,
 * measures areas and selects queueable doors. During a run, callers advance the sim time, refresh
 * the occupant locator and update door queues through this object, while lookups by name or id use
 * caches that are rebuilt on first use. Serialization writes the default fields and then each
 * node's and each agent's self-referential data, and reading restores them in that same order.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.Obscuration;
import inferno.data2.OccAnim;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.Region;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ControlledOccGoal;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;
import inferno.util.MTListProcessorPool;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * KnowledgeBase - information known to all agents
 */
public class KB implements Serializable
{
	/* Constants */
	public static final boolean DEBUG_PATHS   = System.getProperty("DEBUG_PATHS") != null;
	/**
	 * Read once when the class loads; the flag is true when the system property is defined,
	 * whatever its value.
	 */
	public static final boolean DEBUG_STEERING = System.getProperty("DEBUG_STEERING") != null;
	static final long serialVersionUID = 1L;

	/* Members */
	private Random Q_SHUFFLER = new Random(1000);
	private Random agentsRandomCreator = new Random(1);
	private final Param 			d_param;
	private Estimate d_pathEstimates;
	/**
	 * Every navigation node; registerDoor and registerStair add door and stair nodes to the subset
	 * lists below as well, and isValid checks that those subsets agree with this list.
	 */
	private final List<ANode> 		d_nodes;
	private final List<ANode> 		d_stairNodes;
	private final List<ANode> 		d_doorNodes;
	/**
	 * Kept in step with d_doorNodes: registerDoor appends a node's door queue here and the node
	 * itself there.
	 */
	private final List<DoorQueue> 	d_doors;
	/**
	 * Filled by init(); an identity set that keeps insertion order, so updateDoors starts from the
	 * same order on every run before shuffling.
	 */
	private final Set<ANode> d_queuingDoors;
	private final List<Occupant> 	d_occs;
	/**
	 * pruneFinishedAgents drops finished agents only from this list, while d_allAgentsEver keeps
	 * them; invalidateAgents removes agents from both.
	 */
	private final List<OccAgent> 	d_agents;
	private final List<OccAgent> 	d_allAgentsEver;
	private final OccLocator d_occFinder;
	private final ElevatorControl d_elevatorSched;
	private final List<Blockage> d_blockages;
	private final List<Obscuration> d_obscurations;
	/**
	 * Holds a set bit for each id ever added; removeObscuration leaves the bit set, so
	 * getNextObscurationId does not hand out that id again.
	 */
	private final BitSet d_obscurationIds;
	private final List<AppearanceMod> d_appearanceMods;
	/**
	 * Same rule as the obscuration ids: removing a modifier leaves its id bit set.
	 */
	private final BitSet d_appModIds;
	private final List<Camera> d_cameras;
	private final List<CameraAgent> d_camAgents;
	private final CycleBreaker d_cycleBreaker;
	private final List<Region> d_densityRegions;
	private final Map<PredefTag, Tag> d_predefTags;
	private final List<Tag> d_tags;
	private final Set<Tag> d_roomTags;         // room tags in use
	/**
	 * Occupant ids in use; getNextOccId searches for a free bit starting at the current occupant
	 * count.
	 */
	private final BitSet d_occIds = new BitSet();
	/**
	 * Transient caches are null after deserialization; every getter that uses one rebuilds it when
	 * it is null.
	 */
	private transient Map<String, List<Blockage>> d_blockageNameCache;
	private transient Map<Integer, ANode> d_animatedNodesCache = null;
	private transient Map<Integer, Obscuration> d_obscurationIdCache = null;
	/**
	 * Transient, so readObject recreates the pool when it comes back null.
	 */
	private transient MTListProcessorPool d_threadPool;
	private final List<Object> d_meta;          // user metadata
	/**
	 * Transient; readObject resets it to NullProps because setProps and createAgent call methods
	 * on it.
	 */
	private transient IProps d_dbgProps;
	private double d_simTime;
	/**
	 * NaN marks the cached maximum speed as stale; setCurrentSimTime resets it to NaN whenever the
	 * time changes.
	 */
	private double d_maxInUseVel = Double.NaN;
	private final Vector3d d_gravityAccel;
	private Mesh d_navMesh; // navigation mesh
	private Mesh d_geomMesh; // geometry mesh
	/**
	 * Keyed by event time, with at most one op per key; addEvent merges ops that share a time into
	 * one MultiOp.
	 */
	private final NavigableMap<Double, EngineOp> d_events;
	private final OccStats d_occStats;
	/**
	 * Read and written only through synchronized accessors, so a flag set from another thread is
	 * visible to the engine.
	 */
	private boolean d_forceIdle; // whether engine is temporarily idle
	private KbLink d_fdsOutputData;  // datafinders, sensor list, etc
	private OccEnvData d_occEnvData;
	private List<AssistedEvacTeam> d_assistedEvacuationData; // assisted evacuation teams
	private List<OccSource> d_occSources;  // regular occ sources
	/**
	 * Maps a speed function to its shared instance, so equal functions that were built separately
	 * resolve to one object.
	 */
	private Map<SlopeSpeed,SlopeSpeed> d_slopeSpeedMap;  // for resolving different instances of identical funcs

	/* Pre-Rendering Temporary Members */
	private double d_minOccArea;
	/**
	 * Seeded once by initOccSourcesRandom; it stays null until init() runs.
	 */
	private Random d_occSourceRandom;

	/* Shared profile instance for controlled agents */
	private static final OccProfileSim s_controlledProfile = new OccProfileSim();


	/** constructor */
	public KB(Param param)
    {
		d_param = param;
		d_nodes = new Vector<ANode>();
		d_occs = new ArrayList<Occupant>();
		d_agents = new ArrayList<OccAgent>();
		d_allAgentsEver = new ArrayList<OccAgent>();
		d_occFinder = new OccLocator();
		d_gravityAccel = new Vector3d(0, 0, -9.8);
		d_doors = new ArrayList<DoorQueue>();
		d_doorNodes = new ArrayList<ANode>();
		d_stairNodes = new ArrayList<ANode>();
		d_dbgProps = new NullProps();
		d_pathEstimates = new Estimate(this);
		d_elevatorSched = new ElevatorControl();
		d_blockages = new ArrayList<Blockage>();
		d_obscurations = new ArrayList<Obscuration>();
		d_obscurationIds = new BitSet();
		d_appearanceMods = new ArrayList<AppearanceMod>();
		d_appModIds = new BitSet();
		d_cameras = new ArrayList<Camera>();
		d_camAgents = new ArrayList<CameraAgent>();
		d_cycleBreaker = new CycleBreaker();
		d_densityRegions = new ArrayList<Region>();
		d_events = new TreeMap<Double, EngineOp>();
		d_occStats = new OccStats();
		d_queuingDoors = new LinkedIdentityHashSet<ANode>();
		d_forceIdle = false;
		d_meta = new ArrayList<Object>();
		d_fdsOutputData = null;
		d_occEnvData = new OccEnvData();

		d_occSources = new ArrayList<OccSource>();

		// Init tags
		d_predefTags = new HashMap<PredefTag, Tag>();
		d_tags = new ArrayList<Tag>();
		// Each predefined tag gets a fresh instance, stored both in the lookup map and in the tag
		// list, so getTags starts with every predefined tag.
		for (PredefTag pt : PredefTag.values())
		{
			Tag tag = pt.newTag.get();
			d_predefTags.put(pt, tag);
			d_tags.add(tag);
		}
		d_roomTags = new LinkedIdentityHashSet<Tag>();

		d_slopeSpeedMap = new HashMap<SlopeSpeed,SlopeSpeed>();
		// Seeds the map with the two known functions, so equal functions built elsewhere resolve
		// to these shared instances.
		d_slopeSpeedMap.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
		d_slopeSpeedMap.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);

		d_threadPool = new MTListProcessorPool();
	}

	/**
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream s) throws IOException
    {
		// Write all serializable fields
		s.defaultWriteObject();

		// Write any self referential data
		for (ANode node : d_nodes)
			node.writeSelfRefData(s);

		// Agents are written after nodes. readObject reads the same way, and the loops there see
		// the same elements because defaultReadObject has already restored both lists.
		for (OccAgent agent : d_agents)
			agent.writeSelfRefData(s);
	}

	/**
	 * @throws IOException OK
	 * @throws ClassNotFoundException OK
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
		// Read all serializable fields
		s.defaultReadObject();

		// Read any self referential data
		for (ANode node : d_nodes)
			node.readSelfRefData(s);

		// Must follow the node loop, matching the order in which writeObject wrote the data.
		for (OccAgent agent : d_agents)
			agent.readSelfRefData(s);

		// Transient fields come back null after defaultReadObject, so the pool is rebuilt here.
		if (d_threadPool == null) {
			d_threadPool = new MTListProcessorPool();
		}
		
		// Init remaining transient fields
		d_dbgProps = new NullProps();
	}

	//  =========================
	//  Tags
	//  =========================

	public List<Tag> getTags() {
		return d_tags;
	}

	public void addTags(Collection<Tag> tags) {
		d_tags.addAll(tags);
	}

	public Tag getPredefTag(PredefTag predefTag) {
		return d_predefTags.get(predefTag);
	}

	public Set<Tag> getRoomTags() {
		return d_roomTags;
	}

	//  =========================
	//  Smv Data
	//  =========================

	public void setFdsOutputData(KbLink fdsOutputData) {
		d_fdsOutputData = fdsOutputData;
	}

	public KbLink getFdsOutputData() {
		return d_fdsOutputData;
	}

	public OccEnvData getOccEnvData() {
		return d_occEnvData;
	}

	//  =========================
	//  Main Engine Interface
	//  =========================

	public synchronized boolean getForceIdle()
	{
		return d_forceIdle;
	}

	public synchronized void setForceIdle(boolean flag)
	{
		d_forceIdle = flag;
	}

	/** Clear any temporary data in this instance that is not needed across time steps. */
	public void clearPerTimeStepCaches() {
	}

	/**
	 * @return ThreadPool
	 */
	public MTListProcessorPool getThreadPool() {
		return d_threadPool;
	}

	public IDoorFlowrate getDefaultFlowrate() {
		// Without reactive steering, the SFPE variant depends on whether door flow comes from
		// density. With reactive steering, an infinite maximum specific flow rate means unlimited
		// flow, and any finite value means the specific-flow model.
		if (!d_param.reactive_steering) {
			if (d_param.door_flow_from_density) {
				return IDoorFlowrate.SFPE_FROM_DENSITY;
			} else {
				return IDoorFlowrate.SFPE_SPECIFIC_FLOW;
			}
		} else if (Double.isInfinite(d_param.specific_flowrate_max)) {
			return IDoorFlowrate.UNLIMITED;
		} else {
			return IDoorFlowrate.SPECIFIC_FLOW;
		}
	}

	public NavigableMap<Double, EngineOp> getEvents() {
		return d_events;
	}

	/**
	 * Combines ops that share a time. For example, adding op A at 5.0 stores A; adding B at 5.0
	 * replaces it with MultiOp(A, B); adding C at 5.0 then appends C to that same MultiOp.
	 */
	public void addEvent(Double time, EngineOp event) {
		EngineOp prev = d_events.get(time);
		if (prev != null) {
			if (prev instanceof EngineOp.MultiOp) {
				EngineOp.MultiOp multiOp = (EngineOp.MultiOp)prev;
				multiOp.ops.add(event);
			} else {
				EngineOp.MultiOp multiOp = new EngineOp.MultiOp(prev, event);
				d_events.put(time, multiOp);
			}
		} else {
			d_events.put(time, event);
		}
	}

	public Estimate getPathEstimates() {

		return d_pathEstimates;
	}

	public void setPathEstimates(Estimate pathEstimates) {

		d_pathEstimates = pathEstimates;
	}

	public OccStats getOccStats() {
		return d_occStats;
	}

	//  =========================
	//  Debug
	//  =========================

	public IProps getProps()
	{
		return d_dbgProps;
	}

	public void setProps(IProps props)
	{
		// Per-occupant debug maps are swapped only when the props change between null and
		// non-null. A real props object gives each occupant a new synchronized map, a null one
		// clears the map, and each occupant is locked while its map is replaced.
		if (d_dbgProps.isNull() != props.isNull()) {
			// Wipe out probably old occ props
			for (Occupant occ : getOccs()) {
				synchronized (occ) {
					occ.dbgProps = (props.isNull() ? null : Collections.synchronizedMap(new HashMap<String, Object>()));
				}
			}
		}
		d_dbgProps = props;
	}

	//  =========================
	//  Static Mesh
	//  =========================
	public Param getParams() {
		return d_param;
	}

	public void setMesh(Mesh mesh) {
		assert( mesh != null );
		d_geomMesh = mesh;
	}

	public Mesh getMesh() {
		return d_geomMesh;
	}

	public Vector3d getGravityAccel()
	{
		return d_gravityAccel;
	}

	//  =========================
	//  Occupants
	//  =========================

	public OccLocator updateOccFinder(double simTimeStep) {
		// Rebuilds the locator from the agents that are active now; findOccs and occOverlapsOthers
		// use it once it is not empty.
		d_occFinder.update(this, getActiveAgents(), simTimeStep);
		return d_occFinder;
	}

	public OccLocator getOccFinder() {
		return d_occFinder;
	}

	public Collection<OccAgent> getActiveAgents() {
		// The filter checks isDone when this is called, so an agent that finishes later still
		// shows up in a collection obtained earlier.
		return theUtil.filter(d_agents, a -> !a.isDone());
	}

	/**
	 * @param agentFilter  See {@link Predicates} for helpful static methods.
	 * @return Filtered list of active agents. Should not be modified.
	 */
	public Collection<OccAgent> getActiveAgents(Predicate<OccAgent> agentFilter) {
		return theUtil.filter(d_agents, Predicates.and(a -> !a.isDone(), agentFilter));
	}


	public Collection<OccAgent> getFinishedAgents() {
		return theUtil.filter(d_agents, a -> a.isDone());
	}

	/**
	 * Find all occupants overlapping the given query box.
	 * @param queryBoxSupplier  Called once for each occupant encountered.
	 * @param agentFilter  Filter out all agents not passing this.
	 * @param acceptPassive  Whether should accept passive occs.
	 * @return Result list that is not guaranteed to be any particular order.
	 */
	public List<OccAgent> findOccs(ITest<AABox> queryBoxSupplier, Predicate<OccAgent> agentFilter, boolean acceptPassive) {
		List<OccAgent> results = new ArrayList<>();
		// Matching agents are collected into results only if they pass agentFilter.
		IResult<OccAgent> result = new CollResult(results, OccAgent.class, agentFilter);
		findOccs(queryBoxSupplier, acceptPassive, result);
		return results;
	}

	public void findOccs(ITest<AABox> queryBoxSupplier, boolean acceptPassive, IResult<OccAgent> result) {
		// To reject passive occupants, the caller's result is wrapped so that passive ones are
		// dropped before they reach it.
		if (!acceptPassive) {
			IResult<OccAgent> unfiltered = result;
			result = (b, cont) -> {
				if (!b.getOcc().isPassive) unfiltered.mark(b, cont);
			};
		}
		// Got fast way...
		if (!d_occFinder.isEmpty()) {
			// The locator search is used whenever the locator holds data; otherwise every active
			// agent's bounding box is tested one by one, and only positive containment is
			// reported.
			d_occFinder.find(queryBoxSupplier, result);
		} else { // Got slow way...
			for (OccAgent a : getActiveAgents()) {
				Containment cont = queryBoxSupplier.test(a.getOcc().getBoundingBox(true));
				if (cont.positive) result.mark(a, cont);
			}
		}
	}

	public boolean occOverlapsOthers(Occupant occ, Point3d relPos, double feetTol) {
		// Got fast way...
		if (!d_occFinder.isEmpty()) {
			// The fallback scan below places occ's bounding box at relPos and tests it against
			// every other active agent, skipping occ itself by identity.
			return d_occFinder.occOverlapsOthers(occ, relPos, feetTol);
		}
		// Got slow way...
		AABox occBox = occ.getBoundingBox(relPos, true);
		for (OccAgent a : getActiveAgents()) {
			if (occ == a.getOcc()) continue;
			if (occBox.intersects(a.getOcc().getBoundingBox(true))) return true;
		}
		return false;
	}

	public ElevatorControl getElevatorControl() {
		return d_elevatorSched;
	}

	public double getCurrentSimTime()
	{
		return d_simTime;
	}

	public void setCurrentSimTime(double simTime)
	{
		// Reset the cached speed only when the time actually changes, so repeated calls within one
		// step keep the cached value.
		if (d_simTime != simTime)
		{
			d_simTime = simTime;
			d_maxInUseVel = Double.NaN;
		}
	}

	private synchronized void updateMaxInUseVel()
	{
		// Computes the value once per sim time. It compares squared lengths and takes one square
		// root; speeds of (3,4,0) and (1,0,0) give squares 25 and 1, so the result is 5. With no
		// active agents the result is 0.
		if (!Double.isNaN(d_maxInUseVel)) return;
		double maxSqr = 0.0;
		for (OccAgent a : d_agents) {
			if (!a.isDone()) {
				double velSqr = a.getVel().lengthSquared();
				if (velSqr > maxSqr) maxSqr = velSqr;
			}
		}
		d_maxInUseVel = Math.sqrt(maxSqr);
	}
	public double getMaxInUseVel()
	{
		updateMaxInUseVel();
		return d_maxInUseVel;
	}

	//  =========================
	//  Simulation
	//  =========================

	/** Trim mesh edges along boundaries using a reduced set of agent radii. */
	public void trimMeshes(double clearance) {
		// Returns early when there are neither agents nor occupant sources to take radii from.
		if (d_agents.isEmpty() && d_occSources.isEmpty() ) return;

		// Collect radii
		List<Double> radii = new ArrayList<>();
		for (OccAgent agent : d_agents) {
			radii.add(agent.getRadius());
		}
		for (OccSource source : d_occSources) {
			radii.addAll(source.getAllRadii());
		}

		// Sort descending
		Collections.sort(radii);
		Collections.reverse(radii);

		// Select ideal radii
		// Begin with largest radius
		List<Double> idealRadii = new ArrayList<>();
		double maxRadius = radii.get(0);
		idealRadii.add(maxRadius);

		// Don't use a smaller radius until necessary
		for (double radius : radii) {
			double dif = maxRadius - radius;
			if (dif > clearance) {
				idealRadii.add(radius);
				maxRadius = radius;
			}
		}

		// Trim
		System.out.println("Trimming meshes using " + idealRadii.size() + " radii...");
		System.out.println(Arrays.toString(idealRadii.toArray()));

		// Trims the geometry mesh set by setMesh.
		getMesh().shrinkInternalEdgesFromBoundary(idealRadii);
		System.out.println("Done trimming meshes");
	}

	public boolean isValid() {
		for (ANode node : d_nodes) {
			// Each door node must appear in both door lists, and each node with stair data must be
			// in the stair list; the assert stops here when assertions are enabled, otherwise the
			// method returns false.
			if (node.isDoor() && !d_doorNodes.contains(node)) {
				assert( false );
				return false;
			}
			if (node.isDoor() && !d_doors.contains(node.doorQueue)) {
				assert( false );
				return false;
			}
			if (node.stairData != null && !d_stairNodes.contains(node)) {
				assert( false );
				return false;
			}
		}
		return true;
	}

	/**
	 * @return Animation id to ANode map.
	 */
	protected Map<Integer, ANode> getAnimNodes() {
		// Built once, from the nodes present at the first call. Nodes with a negative animation id
		// are skipped, and if two nodes share an id the later one wins.
		if (d_animatedNodesCache == null)
		{
			d_animatedNodesCache = new HashMap<>();
			for (ANode node : d_nodes)
			{
				if (node.getAnimationId() >= 0)
				d_animatedNodesCache.put(node.getAnimationId(), node);
			}
		}
		return d_animatedNodesCache;
	}
	
	public ANode getAnimatedNode(int id) {
		return getAnimNodes().get(id);
	}

	public void addNode(ANode node) {
		d_nodes.add(node);
	}

	public void registerDoor(ANode doorNode) {
		// Callers must add the node with addNode first; the asserts check this only when
		// assertions are enabled.
		assert( d_nodes.contains(doorNode) );
		assert( doorNode.isDoor() );
		d_doors.add(doorNode.doorQueue);
		d_doorNodes.add(doorNode);
	}

	public void registerStair(ANode stairNode) {
		assert( d_nodes.contains(stairNode) );
		assert( stairNode.stairData != null );
		d_stairNodes.add(stairNode);
	}

	public List<ANode> getNodes() {
		return d_nodes;
	}

	public List<ANode> getDoorNodes() {
		return d_doorNodes;
	}

	public List<ANode> getStairNodes() {
		return d_stairNodes;
	}

	public void addOcc(Occupant occ)
	{
		d_occs.add(occ);
		// Registers the id so that getNextOccId and generateOccId skip it.
		registerOccId(occ.id);
	}

	/** Generalized method for creating and installing an occupant in the sim. */
	public Occupant createOcc(OccProfileSim profile, BehaviorSim behavior, long occId, Point3d pos, Random rgen, String name, boolean markPlaced) {

		// The adder places the occupant on the mesh. Profile properties other than the name are
		// then applied, and only if the location is valid does finish() complete the installation;
		// otherwise null is returned.
		OccAdder occAdder = new OccAdder(getMesh());
		Occupant occ = occAdder.add(name, occId, profile, behavior, pos, this);
		if (occ == null) {
			return null;
		}

		// Generate properties
		profile.applyToOcc(occ, rgen, Filters.reject(OccProfileSim.PROP_NAME));
		if (isValidOccLoc(occ, markPlaced)) {
			occAdder.finish(this);
			return occ;
		} else {
			return null;
		}
	}

	public boolean isValidOccLoc(Occupant occ, boolean markPlaced) {
		// Checks this single occupant against the boundary and, when markPlaced is set, against
		// overlap with other agents.
		List<Occupant> invOccs = getInvalidOccs(Collections.singletonList(occ), 0.0, markPlaced);
		return invOccs.isEmpty();
	}

	//  =========================
	//  Initialization
	//  =========================

	public void init() {

		// Agents must exist before initMinOccArea, which iterates them. initOccSourcesRandom reads
		// the geometry mesh, so setMesh must have been called.
		createAgents();
		createCamAgents();
		initOccSourcesRandom();
		initMinOccArea();
		updateNodeArea(d_param.density_max); // maxDensity irrelevant when agent density based queue flow

		// SMV related data
		if (getParams().smvDataEnable) {
			setFdsOutputData(createSmvDataLink(getParams().smvDataFilePath));
		}
		d_occEnvData.init(this);

		// Init elevators
		d_elevatorSched.init(this);

		// Register door nodes that can be queued
		if (!d_param.reactive_steering) {
			// Without reactive steering every door queues. With it, only doors that can queue in
			// at least one direction are registered.
			d_queuingDoors.addAll(d_doorNodes);
		} else {
			for (ANode node : d_doorNodes) {
				if (node.doorQueue.isQueueable(this, DoorDir.POSITIVE) || node.doorQueue.isQueueable(this, DoorDir.NEGATIVE)) {
					d_queuingDoors.add(node);
				}
			}
		}

		// Find all room tags in use
		for (ANode node : d_nodes) {
			// Collects every tag used by any node; the identity set drops duplicates.
			d_roomTags.addAll(node.getTags());
		}
	}

	private void initOccSourcesRandom() {
		// Seeds only once. The seed comes from the occupant count plus the mesh triangle count, so
		// 10 occupants on a 500-triangle mesh give seed 510 and runs repeat.
		if (d_occSourceRandom != null) return;
		long seed = d_occs.size() + d_geomMesh.getTris().length; // some seed
		d_occSourceRandom = new Random(seed);
	}

	private void initMinOccArea() {
		// Stays positive infinity when no agent or profile has a positive area.
		double minArea = Double.POSITIVE_INFINITY;

		// Occ min area
		for (OccAgent agent : getAgents()) {
			double area = agent.getOcc().bodyShape.getProjectedArea();
			if (area > 0.0) {
				minArea = Math.min(minArea, area);
			}
		}

		// OccSource min area
		for (OccSource occSrc : getOccSources()) {
			for (OccProfileSim profile : occSrc.getProfiles()) {
				double area;
				VehicleBody vehicleBody = profile.getProperty(OccProfileSim.PROP_VEHICLE_BODY);
				if (vehicleBody != null) {
					area = vehicleBody.area;
				} else {
					// A profile without a vehicle body gives the disc of its minimum diameter. A
					// minimum diameter of 0.4 m gives pi * 0.2^2, about 0.126 m^2.
					double rad = profile.getProperty(OccProfileSim.PROP_DIAMETER).getMin().get(SI.METER) * 0.5;
					area = Math.PI * rad * rad;
				}
				if (area > 0.0) {
					minArea = Math.min(minArea, area);
				}
			}
		}

		d_minOccArea = minArea;
	}

	private KbLink createSmvDataLink(String path) {
		// Any failure while opening or reading the file is printed and gives null, which leaves
		// d_fdsOutputData unset.
		try {
			File dataFile = new File(path);
			DataFinderSmvPlot3d dataFinder = new DataFinderSmvPlot3d(dataFile);
			DataInquisitor inquisitor = new DataInquisitor(dataFinder);
			KbLink fdsOutputData = new KbLink(inquisitor);
			for (DataFinder.Quantity quantity : inquisitor.getQuantities()) {
				// Labels each sensor as its friendly name followed by its unit in parentheses.
				String label = String.format("%s (%s)", quantity.friendlyName, quantity.unit);
				KbLink.SensorInfo sensor = new KbLink.SensorInfo(quantity, label);
				fdsOutputData.addSensor(sensor);
			}
			return fdsOutputData;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private void updateNodeArea(double maxDensity) {
		// Update node total area
		for (ANode node : getNodes()) {
			double area = getArea(node.getMesh());

			// When mesh isn't pre-erode, approximate using boundary.  This
			// could be improved to uniquely take into account each edge's
			// neighboring agent's radius.
			if (!d_param.reactive_steering && node.stairData != null) {
				// Only stair nodes without reactive steering lose a boundary strip, whose area is
				// the total boundary edge length times the boundary layer thickness.
				area -= getBoundaryLayerArea(node.getMesh(), d_param.boundary_layer);
			}

			node.setArea(area);
			if (!d_param.reactive_steering) {
				// The per-node density cap is set only without reactive steering.
				node.setMaxOccDensity(maxDensity);
			}
		}
	}

	private double getArea(List<Tri> tris) {
		double areaTot = 0.0;
		for (Tri tri : tris) {
			areaTot += tri.getArea();
		}
		return areaTot;
	}

	/**
	 * Get area of given tris closest to boundary.
	 * @param tris Tris should be a relatively small disconnected set belonging to a larger set (i.e. this shouldn't be used on the usual Node.getMesh() subsets produced by Partitioner).  This should help avoid wrongly counting internal edge area.
	 * @param bl Layer of tris thickness from boundary.
	 * @return Approximate boundary area.
	 */
	private double getBoundaryLayerArea(List<Tri> tris, double bl) {
		double boundaryEdgeLen = 0.0;
		for (Tri tri : tris) {
			for (WingedEdgeUse eu : tri.eu) {
				if (eu.wedge.isBoundary()) {
					boundaryEdgeLen += eu.wedge.base.n1.p.distance(eu.wedge.base.n2.p);
				}
			}
		}
		// For example, boundary edges totaling 12 m with a 0.3 m layer give 3.6 m².
		return boundaryEdgeLen * bl;
	}

	//  =========================
	//  Metadata
	//  =========================

	public void addMetaData(Object data) {
		d_meta.add(data);
	}

	public List<Object> getMetaData() {
		return d_meta;
	}

	//  =========================
	//  Occupant Agents
	//  =========================

	public double getMinOccArea() {
		return d_minOccArea;
	}

	public boolean hasQueueingDoors() {
		return !d_queuingDoors.isEmpty();
	}

	/** Door nodes that can be queued. */
	public Set<ANode> getQueuingDoors() {
		return d_queuingDoors;
	}

	public boolean isQueueingDoor(ANode doorNode) {
		return d_queuingDoors.contains(doorNode);
	}

	/** Create all agents. */
	protected void createAgents() {
		for (Occupant occ : d_occs)
		{
			createAgent(occ, false);
		}
	}

	public OccAgent createAgent(Occupant occ, boolean needsInit) {

		// A debug map is created only when real debug props are installed.
		if (!getProps().isNull())
		occ.dbgProps = Collections.synchronizedMap(new HashMap<String, Object>());

		OccAgent agent = null;

		// Standard occ
		if (occ.bodyShape instanceof CylinderShape) {
			// Cylinder bodies become standard agents. Polygon bodies become vehicle agents whose
			// idle animation is chosen below from the vehicle body type.
			agent = new OccAgent(this, d_param, occ);
		}

		// Vehicle
		else if (occ.bodyShape instanceof PolygonShape) {
			agent = new VehicleAgent(occ, this);

			if (occ.bodyShape instanceof PolygonShape) {
				OccAnim anim = occ.anim;
				VehicleBody vb = ((PolygonShape) occ.bodyShape).vehicleBody;

				// Wheelchairs and beds get their own idle animations, and normal vehicles get the
				// standing idle.
				switch (vb.animType) {
					case WHEELCHAIR: {
						anim = OccAnim.WHEELCHAIR_IDLE;
						break;
					}

					case BED: {
						anim = OccAnim.IDLEBEDFLAT;
						break;
					}

					case NORMAL: {
						anim = OccAnim.STANDIDLE;
						break;
					}

					default: {
						assert( false );
						break;
					}
				}
				occ.anim = anim;
			}
		}

		d_agents.add(agent);
		d_allAgentsEver.add(agent);
		return agent;
	}

	public List<OccAgent> getAgents() {
		return d_agents;
	}

	public List<OccAgent> getAllAgentsEver() {
		return d_allAgentsEver;
	}

	public void pruneFinishedAgents() {
		// Iterating backwards keeps the indices of elements not yet visited valid while entries
		// are removed.
		for (int i = d_agents.size()-1; i >= 0; i--) {
			if (d_agents.get(i).isDone()) {
				d_agents.remove(i);
			}
		}
	}

	public void invalidateAgents(Collection<OccAgent> agentsToDelete) {
		// Unlike pruneFinishedAgents, this also removes the agents from the all-time list.
		d_agents.removeAll(agentsToDelete);
		d_allAgentsEver.removeAll(agentsToDelete);
	}

	public OccAgent addControlledAgent(String name, String avatar, Point3d pos, double radius, double maxVel, Vector3d orient) {
		// Add to mesh
		Tri tri = getMesh().getTri(pos);
		// The position must lie on a mesh triangle, because the occupant is created on that
		// triangle.
		if (tri == null) {
			throw new IllegalArgumentException(
				String.format("The point (%.2f, %.2f, %.2f) does not lie on the simulation mesh.",
				        pos.x, pos.y, pos.z));
		}

		// Init occ
		int occId = getNextOccId();
		// A single controlled goal makes the behavior defer to external control rather than to
		// scripted goals.
		List goals = new ArrayList<>();
		goals.add(ControlledOccGoal.INSTANCE);
		BehaviorSim behavior = new BehaviorSim("controlled", goals);
		// All controlled agents share one static profile; the fields set below override the
		// per-occupant values.
		Occupant occ = new Occupant(occId, name, 0, s_controlledProfile, behavior, tri, pos, getCurrentSimTime());
		occ.avatar = avatar;
		occ.radius = radius;
		occ.maxVel = (float)maxVel;
		occ.accelFactor = 2.0f;
		occ.obeyOnewayDoors = false;
		occ.canUseStairs = true;
		occ.walkOnMovingTerrain = true;
		occ.orient = orient;

		// Add occ
		addOcc(occ);
		// Initialized immediately, because init() has already created the agents for the occupants
		// that existed then.
		OccAgent agent = createAgent(occ, false);
		agent.init(this, getParams());
		return agent;
	}

	//  =========================
	//  Occupants
	//  =========================

	public int getNextOccId()
	{
		// Searching starts at the occupant count. For example, with 3 occupants and ids 0 to 3
		// set, the result is 4. This method does not reserve the id; generateOccId or addOcc does.
		return d_occIds.nextClearBit(d_occs.size());
	}

	public int generateOccId()
	{
		int occId = getNextOccId();
		registerOccId(occId);
		return occId;
	}

	public void registerOccId(int id) {
		d_occIds.set(id);
	}

	/** Unmodifiable view of all occupants. */
	public List<Occupant> getOccs() {
		// Callers cannot change the list through this view; occupants are added only through
		// addOcc.
		return Collections.unmodifiableList(d_occs);
	}

	//  =========================
	//  Blockages
	//  =========================

	public List<Blockage> getBlockages() {
		return d_blockages;
	}


	public Set<String> getBlockageNames()
	{
		return getBlockageMap().keySet();
	}

	public List<Blockage> getBlockages(String name)
	{
		// Names with no blockage give an empty immutable list rather than null.
		List<Blockage> all = getBlockageMap().get(name);
		if (all == null) return Collections.emptyList();
		return all;
	}

	protected Map<String, List<Blockage>> getBlockageMap() {
		// Groups blockages by name; the linked map keeps names in the order they were first seen.
		if (d_blockageNameCache == null) {
			d_blockageNameCache = new LinkedHashMap<>();

			for (Blockage block : d_blockages) {
				List<Blockage> all = d_blockageNameCache.get(block.getName());
				if (all == null) {
					all = new ArrayList<>();
					d_blockageNameCache.put(block.getName(), all);
				}
				all.add(block);
			}
		}
		return d_blockageNameCache;
	}

	public void addBlockage(Blockage blockage)
	{
		d_blockages.add(blockage);
		// Dropping the cache makes the next name lookup regroup all blockages, including the new
		// one.
		d_blockageNameCache = null; // clear cache
	}

	//  =========================
	//  Cameras
	//  =========================

	public List<Camera> getCameras() {
		return d_cameras;
	}

	public void addCamera(Camera camera) {
		d_cameras.add(camera);
	}

	protected void createCamAgents() {
		for (Camera cam : d_cameras) {
			createCamAgent(cam);
		}
	}

	public CameraAgent createCamAgent(Camera cam) {
		CameraAgent camAgent = new CameraAgent(cam);
		d_camAgents.add(camAgent);
		return camAgent;
	}

	public List<CameraAgent> getCameraAgents() {
		return d_camAgents;
	}

	//  =========================
	//  Density Regions
	//  =========================

	public List<Region> getDensityRegions() {
		return d_densityRegions;
	}

	public void addDensityRegion(Region region) {
		d_densityRegions.add(region);
	}

	//  =========================
	//  Appearance Modifiers
	//  =========================

	public int getNextAppearanceModId() {
		// Returns the lowest unused id starting from 0, unlike occupant ids, which start at the
		// occupant count.
		return d_appModIds.nextClearBit(0);
	}

	public void addAppearanceMod(AppearanceMod mod) {
		d_appearanceMods.add(mod);
		d_appModIds.set(mod.id);
	}

	public void removeAppearanceMod(AppearanceMod mod) {
		d_appearanceMods.remove(mod);
	}

	public List<AppearanceMod> getAppearanceMods() {
		return d_appearanceMods;
	}

	//  =========================
	//  Obscurations
	//  =========================

	public int getNextObscurationId() {
		return d_obscurationIds.nextClearBit(0);
	}

	public void addObscuration(Obscuration obscuration) {
		d_obscurations.add(obscuration);
		d_obscurationIds.set(obscuration.id);

		// Update cache
		if (d_obscurationIdCache != null)
		{
			// The id cache is updated only if it has been built; otherwise getObscuration builds
			// it later from the full list.
			d_obscurationIdCache.put(obscuration.id, obscuration);
		}
	}

	public void removeObscuration(Obscuration obscuration) {
		d_obscurations.remove(obscuration);

		// Update cache
		if (d_obscurationIdCache != null)
		{
			d_obscurationIdCache.remove(obscuration.id);
		}
	}

	public List<Obscuration> getObscurations() {
		return d_obscurations;
	}

	public Obscuration getObscuration(int id)
	{
		// Built on first lookup from the current list, then kept in step by addObscuration and
		// removeObscuration.
		if (d_obscurationIdCache == null)
		{

			d_obscurationIdCache = new HashMap<>();
			for (Obscuration obsc : d_obscurations)
			{
				d_obscurationIdCache.put(obsc.id, obsc);
			}
		}
		return d_obscurationIdCache.get(id);
	}

	//  =========================
	//  Generic
	//  =========================

	private ANode findNode(String name) {
		// Linear search that returns the first node with a matching name, or null.
		for (ANode node : getNodes()) {
			if (node.name.equals(name)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Update door queues.
	 * @param delta
	 */
	public void updateDoors(double delta) {

		// Process queues
		if (!d_queuingDoors.isEmpty()) {
			// Door queues are updated in a random order that is reshuffled each round. Doors whose
			// updateQueue returns false are retried in the next round, and the loop ends only
			// after every door has returned true. The fixed-seed shuffler makes the order repeat
			// across runs.
			List<ANode> nodes = new ArrayList<>(d_queuingDoors);
			while (!nodes.isEmpty()) {
				Collections.shuffle(nodes, Q_SHUFFLER);
				List<ANode> unfinished = new ArrayList<>();
				for (ANode node : nodes) {
					if (!node.doorQueue.updateQueue(this, delta)) {
						unfinished.add(node);
					}
				}
				nodes = unfinished;
			}
		}
	}

	public CycleBreaker getCycleBreaker() {
		return d_cycleBreaker;
	}

	@Override
	public String toString()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		// Uses the runtime class's own declared fields, static ones included; a HashMap holds
		// them, so the output order is not fixed.
		for (Field field : this.getClass().getDeclaredFields())
		{
			String name = field.getName();
			field.setAccessible(true);
			try
			{
				Object value = field.get(this);
				map.put(name, value);
			}
			catch (IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
			catch (IllegalAccessException ex)
			{
				ex.printStackTrace();
			}
		}

		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, Object> entry : map.entrySet())
		{
			buf.append(entry.toString());
			buf.append("\n");
		}
		return buf.toString();
	}

	//  ----------------------
	//  Assisted Evac
	//  ----------------------

	public void setAssistedEvacTeams(Collection<AssistedEvacTeam> evacData) {
		// Copies the collection, so later changes to the caller's collection do not affect this
		// list.
		d_assistedEvacuationData = new ArrayList<>(evacData);
	}

	public List<AssistedEvacTeam> getAssistedEvacTeams() {
		return d_assistedEvacuationData;
	}

	//  ----------------------
	//  Occ Sources (regular)
	//  ----------------------

	public void addOccSource(OccSource occSrc) {
		d_occSources.add(occSrc);
	}

	public List<OccSource> getOccSources() {
		return d_occSources;
	}

	public Collection<OccSource> getActiveOccSources() {
		// Filters against the stored sim time when this is called.
		return theUtil.filter(d_occSources, os -> !os.isFinished(d_simTime));
	}

	/** For use in time-changing operations like adding new agents. */
	public Random getOccSourceRGen() {
		// Null until init() has seeded it.
		return d_occSourceRandom;
	}

	//  =========================
	//  Occupant Placement
	//  =========================

	public List<Occupant> getInvalidOccs(List<Occupant> occs, double feetBuffer, boolean markPlaced) {

		// Must've modified occs so update occ finder
		updateOccFinder(feetBuffer);

		// Record bad occs
		List<Occupant> badOccs = new ArrayList<>();
		// The locator is refreshed first, with feetBuffer passed as its time step. An occupant is
		// invalid if it clips a boundary, or, when markPlaced is set, if it overlaps another agent
		// within a 0.01 tolerance.
		for (Occupant occ : occs) {
			if (clipsBoundary(occ) || (markPlaced && occOverlapsOthers(occ, new Point3d(occ.loc), 0.01))) {
				badOccs.add(occ);
			}
		}
		return badOccs;
	}

	public boolean clipsBoundary(Occupant occ) {
		return clipsBoundary(occ, occ.bodyShape);
	}

	public boolean clipsBoundary(Occupant occ, IAgentBodyShape overrideBodyShape) {
		// Find close prox boundary edges
		double searchRadius = overrideBodyShape.getEnclosingRadius();
		List<Mesh.EdgeDist> proxes = getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode, searchRadius,
				Filters.acceptAll(PathChange.class));

		// Cylinder
		if (overrideBodyShape instanceof CylinderShape) {
			double searchRadiusSqr = searchRadius * searchRadius;
			for (Mesh.EdgeDist proxe : proxes) {
				// A cylinder clips when any nearby edge's squared distance is below the squared
				// radius, with 1e-12 tolerance; a radius of 0.25 gives a threshold of 0.0625.
				boolean close = theUtil.lt(proxe.distSq, searchRadiusSqr, 1e-12);
				if (close) return true;
			}
		}

		// Polygon
		else if (overrideBodyShape instanceof PolygonShape) {
			// A polygon clips when any nearby boundary segment intersects its outline.
			Point3d[] testPoly = ((PolygonShape) overrideBodyShape).getPoints();
			for (Mesh.EdgeDist proxe : proxes) {
				boolean close = Inter.isectLineSegPoly(proxe.edge.p1(), proxe.edge.p2(), testPoly);
				if (close) return true;
			}
		}

		return false;
	}

	//  =========================
	//  Agent Creation
	//  =========================

	public boolean checkOccSourcesFinished() {
		// Returns true when there are no sources; otherwise each source must report finished at
		// the current sim time.
		for (OccSource occSrc : getOccSources()) {
			if (!occSrc.isFinished(getCurrentSimTime())) {
				return false;
			}
		}
		return true;
	}

	/** To resolve different instances of identical speed functions. */
	public Map<SlopeSpeed, SlopeSpeed> getSlopeSpeedMap() {
		return d_slopeSpeedMap;
	}

	//  =========================
	//  Inner Classes
	//  =========================
	@FunctionalInterface private static interface QuadFunc<T1,T2,T3,T4,R> { public R apply(T1 a1, T2 a2, T3 a3, T4 a4); }
}
