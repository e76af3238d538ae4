package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IProgressNote;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.names.NameGenerator;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/** Source for occupants with instructions on where to place them
 */
public class OccSource implements Serializable
{
	static final long serialVersionUID = 1L;

	// Name of this occupant source
	private final String d_name;

	// Associated pathfinding component
	private final ANode d_component;

	private final AABox d_bounds;

	// The number of people to generate per second, expressed as a function
	// over simulation time in seconds
	//
	// The actual number of people generated may he lower than what is called
	// for, in order to prevent overlapping occs
	private final IFunction1d d_flowrate;

	private final IUrn<OccProfileSim> d_profUrn; 	

	private final IUrn<BehaviorSim> d_behaviorUrn;
	
	private final KB d_kb;
	
	// Random number generator used to generate random numbers for creating
	// each occ
	private final Random d_occCreatorRand;

	// Whether the flowrate must be strictly followed when creating occupants
	private final boolean d_enforceFlowrate;

	// If no more occupants are to be released from this source, this number
	// represents the simulation time at which the final occ will have been
	// released.
	//
	// If more occupants will still be released from this source, this is
	// infinity
	private final double d_finishTime;
	
	private final List<Double> d_radii;
	
	private final double d_minRadius;
	
	private final NameGenerator d_nameGenerator;
	
	// Triangles and line segments can both be potential geometry used
	// for the placement of occupants from this source.
	private GeomChoice[] d_tris;
	private GeomChoice[] d_lineSegments;
	
	// Number of occupants that have been released from this source
	// so far.  This is used with d_flowrate to determine how
	// many occupants should be released this time-step.
	private int d_numReleasedOccs = 0; 
	
	// If true, the occ source was unable to release an occupant when it should
	// have been able to
	private boolean d_stuck = false;
	
	private static final Predicate<Tri> TRI_FILTER = t -> t.node.getElevatorLevel() == null;
	
	public OccSource(String name, AABox bounds, IFunction1d flowrate, IUrn<OccProfileSim> profiles, 
			IUrn<BehaviorSim> behaviors, boolean enforceFlowrate, ANode component, KB kb)
	{
		d_name = name;
		d_bounds = bounds;
		d_flowrate = flowrate;
		d_profUrn = profiles;
		d_behaviorUrn = behaviors;
		d_enforceFlowrate = enforceFlowrate;
		d_component = component;
		d_kb = kb;
		
		d_occCreatorRand = new Random();
		d_finishTime = findFinishTime();
		d_radii = findRadii();
		d_minRadius = findMinRadius();
		// Occupant total over the whole run (area under the flow rate up to max_time), used only
		// to size the zero padding of generated names; e.g. an area of 1234.6 rounds to 1235,
		// giving 4-digit names.
		int total = (int)Math.round(flowrate.getAUC(0, kb.getParams().max_time));
		int pad = String.valueOf(total).length();
		d_nameGenerator = new NameGenerator(d_name + "_", pad, false);
	}

	public String getName()
	{
		return d_name;
	}
	
	public AABox getBounds()
	{
		return d_bounds;
	}
	
	public void update(Engine engine, double timeStep)
	{
		double currentSimTime = engine.getKB().getCurrentSimTime();
		if(isFinished(currentSimTime))
			return;
		
		// Cumulative target minus what has already been counted; e.g. an area of 7.4 by the end of
		// this step with 5 released gives round(2.4) = 2. Counting failed releases as released
		// keeps the total from snowballing after a failure.
		int numToRelease = (int)Math.round(
				d_flowrate.getAUC(0, currentSimTime + timeStep) -
				d_numReleasedOccs);

		if(numToRelease > 0)
		{
			// We don't know that we're stuck until we've failed to generate
			// at least one occupant.
			d_stuck = true;
			// Starting from true and ANDing in each failure, the source is marked stuck only if
			// every release this step failed; one success clears it.
			for(int i = 0; i < numToRelease; ++i)
			{
				// Failed to create an occ
				d_stuck &= !releaseOccupant(engine);
				// Incremented whether or not the release succeeded, so a failed occupant is
				// dropped rather than retried in later steps.
				d_numReleasedOccs++;
			}
		}
		else
		{
			// We don't know that we're stuck until we've failed to produce
			// an occ when we're supposed to
			// a solid flowrate below 1/timeStep can cause this behavior.
			//
			// Unfortunately that looks the same as failing to produce an
			// occ when we're supposed to, so distinguishing between the two
			// cases takes further work
			
			// Check if it's actually the flowrate causing the issue
			if(d_flowrate.get(currentSimTime) == 0)
				d_stuck = false;
		}
	}
	
	
	private boolean releaseOccupant(Engine engine)
	{
		// Each occupant gets its own seed from the shared source generator, and the creator
		// generator is reseeded with it, so profile, behavior and placement for one occupant
		// follow from that seed alone.
		long newSeed = newSeed();
		d_occCreatorRand.setSeed(newSeed);

		OccProfileSim newProfile = d_profUrn.getValue(d_occCreatorRand);
		BehaviorSim newBehavior = finalizeBehavior(d_behaviorUrn.getValue(d_occCreatorRand));

		final int err_attempts = 10;
		int attempts = 1;
		// newLoc() is called here as a guard and again below for the actual position, so every
		// pass draws two locations and consumes random numbers; at most 10 placements are tried
		// before the release counts as failed.
		while (attempts <= err_attempts && newLoc() != null)
		{
			// A null result means the occupant could not be created, for example at that location,
			// and another location is tried.
			Occupant newOcc = d_kb.createOcc(newProfile, newBehavior, newSeed, newLoc(), new Random(), 
					d_nameGenerator.generateName(), !d_enforceFlowrate);

			if(newOcc != null)
			{
				OccAgent agent = d_kb.createAgent(newOcc, true);
				agent.init(d_kb, d_kb.getParams());
				engine.addOccWriter(agent);
				
				d_nameGenerator.registerName(agent.getName());
				return true;
			}
			++attempts;
		}
		return false;
	}
	
	/**
	 * Returns the time after which no more occupants will be released from this
	 * source.
	 * 
	 * If occupants will continue to be released from this source indefinitely,
	 * this will return +inf.
	 * 
	 * If no occupants will be released from this source, this should return 0.
	 */
	private double findFinishTime()
	{
		if(d_flowrate instanceof ConstFunction1d)
		{
			if(d_flowrate.get(0) == 0)
				return 0;
			return Double.POSITIVE_INFINITY;
		}
		if(d_flowrate instanceof PiecewiseFunction1d)
		{
			PiecewiseFunction1d f = (PiecewiseFunction1d)d_flowrate;
			if(f.y.length == 0)
				return 0;
			// If the last piece is non-zero the rate never drops to zero, so releases never end.
			if(f.y[f.y.length-1] != 0)
				return Double.POSITIVE_INFINITY;
			
			// Return the x point of the first y value leading to the end that
			// is not 0
			for(int i = f.y.length-1; i >= 0; --i)
			{
				if(f.y[i] != 0)
					return f.x[i+1];
			}
			return 0;
		}
		// Only constant and piecewise flow rates are handled; any other kind is treated as never
		// finishing.
		assert(false);
		return Double.POSITIVE_INFINITY;
	}

	private Point3d newLoc()
	{
		// Geometry is built lazily on first use and cached in d_tris and d_lineSegments.
		initGeom();
		if(d_component != null && d_component.isDoor())
		{
			// Exit, one-way and elevator doors place occupants just off the door edge on a chosen
			// side; other doors place them on the edge itself.
			if(d_component.isExitDoor() || d_component.getOnewayDir() != null || isElevatorDoor(d_component))
				return sampleDoorPoint(true);
			else
				return sampleDoorPoint(false);
		}
		else if(d_tris.length > 0)
		{
			Point3d[] tri = sampleTri();
			assert(tri != null);
			
			return samplePointInTri(tri);
		}
		else if(d_lineSegments.length > 0)
		{
			Point3d[] ls = sampleLineSeg();
			assert(ls != null);
			return sampleLineSegPoint(ls[0], ls[1]);
		}
		
		return null;
	}
	private boolean isElevatorDoor(ANode door)
	{
		return getElevatorExitRoom(door) != null;
	}
	
	/**
	 * Returns the room on the far side of a door whose other side is an elevator level, or null if
	 * neither side is an elevator.
	 */
	private ANode getElevatorExitRoom(ANode door)
	{
		if(door.doorQueue.getR1().getElevatorLevel() != null)
		{
			return door.doorQueue.getR2();
		}
		else if(door.doorQueue.getR2().getElevatorLevel() != null)
		{
			return door.doorQueue.getR1();
		}
		return null;
	}
	
	private long newSeed()
	{
		return d_kb.getOccSourceRGen().nextLong();
	}
	private List<Double> findRadii()
	{
		// Half of each profile's maximum occupant width
		Set<OccProfileSim> profiles = d_profUrn.getWeights().keySet();
		List<Double> rads = new ArrayList<>();
		for(OccProfileSim profile : profiles)
		{
			rads.add(profile.getMaxOccWidth() / 2.0);
		}
		return rads;
	}
	
	private double findMinRadius()
	{
		Set<OccProfileSim> profiles = d_profUrn.getWeights().keySet();
		// Stays at Double.MAX_VALUE when the urn has no profiles.
		double min = Double.MAX_VALUE;
		for(OccProfileSim profile : profiles )
		{
			min = Math.min(min, profile.getMinOccWidth() / 2.0);
		}
		return min;
	}
	
	public boolean isFinished(double time)
	{
		// Strictly greater, so a finish time of 0 still allows the update at time 0.
		return time > d_finishTime;
	}
	
	public Collection<? extends Double> getAllRadii()
	{
		return d_radii;
	}
	
	public double getMinRadius()
	{
		return d_minRadius;
	}

	private static <T> Set<T> getUnique(IUrn<T> urn)
	{
		LinkedIdentityHashSet<T> res = new LinkedIdentityHashSet<>();
		urn.getUnique(res);
		return res;
	}
	
	public Set<OccProfileSim> getProfiles()
	{
		return getUnique(d_profUrn);
	}
	
	public Set<BehaviorSim> getBehaviors()
	{
		return getUnique(d_behaviorUrn);
	}
	
	public double getFinishTime()
	{
		return d_finishTime;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject toJson(Map<OccProfileSim, Integer> profileIds, Map<BehaviorSim, Integer> behaviorIds, 
			Map<IFunction1d, Integer> flowrateIds, Map<ANode, Integer> componentIds)
	{
		JSONObject res = new JSONObject();
		res.put("name", d_name);
		res.put("flowrate", flowrateIds.get(d_flowrate));
		res.put("profiles", toUrnProfileJson(d_profUrn, profileIds));
		res.put("behaviors", toUrnBehaviorJson(d_behaviorUrn, behaviorIds));
		
		JSONObject bounds = new JSONObject();
		bounds.put("min", d_bounds.getMin().toString());
		bounds.put("max", d_bounds.getMax().toString());
		res.put("bounds", bounds);
		res.put("enforceFlowrate", d_enforceFlowrate);
		
		if(d_component != null)
			res.put("component", componentIds.get(d_component));
		
		return res;
	}
	
	@SuppressWarnings("unchecked")
	private static JSONObject toUrnProfileJson(IUrn<OccProfileSim> urn, Map<OccProfileSim, Integer> ids)
	{
		Map<OccProfileSim, Double> w = urn.getWeights();
		JSONArray urnData = new JSONArray();
		for(Map.Entry<OccProfileSim, Double> e : w.entrySet())
		{
			OccProfileSim p = e.getKey();
			Map<Integer, Double> m = new HashMap<>();
			m.put(ids.get(p), e.getValue());
			urnData.add(new JSONObject(m));
		}

		JSONObject urnJson = new JSONObject();
		urnJson.put("urn", urnData);
		return urnJson;
	}
	@SuppressWarnings("unchecked")
	private static JSONObject toUrnBehaviorJson(IUrn<BehaviorSim> urn, Map<BehaviorSim, Integer> ids)
	{
		Map<BehaviorSim, Double> w = urn.getWeights();
		JSONArray urnData = new JSONArray();
		for(Map.Entry<BehaviorSim, Double> e : w.entrySet())
		{
			BehaviorSim b = e.getKey();
			Map<Integer, Double> m = new HashMap<>();
			m.put(ids.get(b), e.getValue());
			urnData.add(new JSONObject(m));
		}

		JSONObject urnJson = new JSONObject();
		urnJson.put("urn", urnData);
		return urnJson;
	}
	
	public IFunction1d getFlowrate()
	{
		return d_flowrate;
	}
	
	
	private Point3d sampleLineSegPoint(Point3d p0, Point3d p1)
	{
		Vector3d diff = new Vector3d(p1.x-p0.x, p1.y-p0.y, p1.z-p0.z);
		// Uniform distance along the segment. A zero-length segment normalizes a zero vector and
		// gives NaN coordinates.
		double d = d_occCreatorRand.nextDouble() * diff.length();
		Vector3d extra = new Vector3d(diff);
		extra.normalize();
		extra.scale(d);
		
		Point3d r = new Point3d(p0);
		r.add(extra);
		
		return r;
	}
	
	private Point3d sampleDoorPoint(boolean exitDoor)
	{
		// Only the first door edge is used.
		WingedEdge doorEdge = d_component.getDoorEdges().iterator().next();
		Point3d p0 = doorEdge.p1();
		Point3d p1 = doorEdge.p2();
		
		Point3d r = sampleLineSegPoint(p0, p1);

		if(exitDoor == false)
		{
			return r;
		}
		
		// Move the point off the door edge to one side
		Vector3d d = new Vector3d(p1.x-p0.x, p1.y-p0.y, p1.z-p0.z);
		// Perpendicular to the door edge in the xy plane; the z part is carried over from the edge
		// unchanged.
		Vector3d side = new Vector3d(-d.y, d.x, d.z);
		side.normalize();
		
		double kOnewayTestDist = 0.1;
		side.scale(kOnewayTestDist);
		Point3d test = new Point3d(r);
		test.add(side);

		// Finds which adjacent triangle the 0.1 offset test point lands in; that triangle is taken
		// as the outside.
		Tri outsideTri = doorEdge.whichSide(test, 0) > 0 ? doorEdge.t1 : doorEdge.t2;
		
		Iterator<ANode> adjNodeIt = d_component.getAdjacentNodes().iterator();
		ANode n1 = adjNodeIt.next();
		
		boolean flipSide = false;
		// Chooses a side so the point ends up in the wanted room: the exit node's mesh for exits,
		// the one-way destination for one-way doors, and the non-elevator room for elevator doors.
		if(d_component.isExitDoor())
		{
			// Exit node
			flipSide = !n1.getMesh().contains(outsideTri);
		}
		else
		{
			boolean onlyOneNeighbor = !adjNodeIt.hasNext();
			
			DoorDir onewayDir = d_component.getOnewayDir();
			if(onewayDir != null)
			{
				if(onlyOneNeighbor == false)
				{
					flipSide = !d_component.doorQueue.dest(onewayDir).getMesh().contains(outsideTri);
				}
				else
				{
					// With just one neighbor there is no destination room to test, so the triangle
					// on the one-way direction's side is checked directly.
					Tri onewayTri = onewayDir.equals(DoorDir.POSITIVE) ? doorEdge.t1 : doorEdge.t2;
					flipSide = !onewayTri.containsExact(test);
				}
			}
			else
			{
				ANode elevatorExit = getElevatorExitRoom(d_component);
				if(elevatorExit != null)
				{
					flipSide = !elevatorExit.getMesh().contains(outsideTri);
				}
			}
		}

		if(flipSide)
		{
			test = new Point3d(r);
			// Mirrors the offset to the other side of the edge.
			side.scale(-1);
			test.add(side);
		}

		return test;
	}

	private void initGeom()
	{
		// We exclude areas with degenerate minimum axes from having tris, 
		// treating them just as if they are lines, to prevent problems with 
		// triangulation.
		initTris();
		// Line segments are used only when no triangles are available, so a source samples from
		// one kind of geometry.
		if(d_lineSegments == null)
		{
			if(d_tris.length == 0)
			{
				initLineSegments();
			}
			else
			{
				d_lineSegments = new GeomChoice[0];
			}
		}
	}
	
	private static boolean isArea(AABox b)
	{
		final double kMinDimension = 1e-6;
		return !theUtil.eq0(b.getWidth(), kMinDimension) &&
			   !theUtil.eq0(b.getDepth(), kMinDimension);
	}
	
	private void initTris()
	{
		if(d_tris != null)
		{
			return;
		}
		else if((d_component != null && d_component.isDoor()) ||
				(d_component == null && !isArea(d_bounds)))
		{
			d_tris = new GeomChoice[0];
			return;
		}

		if(d_component != null)
		{
			d_tris = new GeomChoice[d_component.getMesh().size()];
			int i = 0;
			for(Tri tri : d_component.getMesh())
				d_tris[i++] = new GeomChoice(tri);
		}
		else
		{
			d_tris = theUtil.toArray(getRegionTris(d_kb, d_bounds),  GeomChoice.class);
		}
		
		if(d_tris.length == 0)
		{
			d_kb.getParams().err.printf("[b9a8f] Could not generate triangles for occupant source%n");
		}

		finalizeChoices(d_tris);
	}
	
	private void initLineSegments()
	{
		if(d_lineSegments != null)
		{
			return;
		}
		else if((d_component != null && !d_component.isDoor()) ||
				(d_component == null && isArea(d_bounds)))
		{
			d_lineSegments = new GeomChoice[0];
			return;
		}
		
		if(d_component != null)
		{
			d_lineSegments = new GeomChoice[d_component.getDoorEdges().size()];
			
			int i = 0;
			for(WingedEdge line : d_component.getDoorEdges() )
				d_lineSegments[i++] = new GeomChoice(line);
		}
		else
		{
			d_lineSegments = theUtil.toArray(getRegionLineSegments(d_kb, d_bounds), GeomChoice.class);
		}

		if(d_lineSegments.length == 0)
		{
			d_kb.getParams().err.printf("[a83f4] Could not generate line segments for occupant source%n");
		}
		
		finalizeChoices(d_lineSegments);
	}
	
	// Turns the sizes into normalized cumulative weights for sampling
	private static void finalizeChoices(GeomChoice[] r)
	{
		double s = 0;
		for(GeomChoice rc : r)
			s += rc.size;
		
		// An empty array gives s = 0 and a scale of infinity, but the loop below then has nothing
		// to do. Afterwards the last entry is 1 (up to rounding); e.g. sizes 1, 3 become 0.25,
		// 1.0.
		s = 1.0 / s;		

		double n = 0;
		for(GeomChoice rc : r)
		{
			n += rc.size * s;
			rc.size = n;
		}
	}

	private Point3d[] sampleTri()
	{
		return sampleGeom(d_occCreatorRand, d_tris);
	}
	
	private Point3d[] sampleLineSeg()
	{
		return sampleGeom(d_occCreatorRand, d_lineSegments);
	}

	private static Point3d[] sampleGeom(Random rand, GeomChoice[] r)
	{
		if(r.length == 0)
			return null;
		
		GeomChoice rc = new GeomChoice(0, new Point3d[0]);
		rc.size = rand.nextDouble();
		// The cumulative sizes are ascending, so a binary search on a uniform draw finds the first
		// entry at or above it, picking each piece in proportion to its size. A draw below 1
		// always lands within the array bounds as long as rounding leaves the last entry at no
		// less than the draw.
		int i = Arrays.binarySearch(r, rc);
		i = i >= 0 ? i : -1 - i;
		
		return r[i].geom;
	}
	
	private Point3d samplePointInTri(Point3d[] tri)
	{
		Point3d r = new Point3d();

		double p0 = d_occCreatorRand.nextDouble();
		double p1 = d_occCreatorRand.nextDouble();

    	// Square root warping gives points spread uniformly over the triangle's area, not bunched
    	// at a vertex. The three weights always add to 1.
    	double b0 = 1 - Math.sqrt(p0);
    	double b1 = Math.sqrt(p0) * (1 - p1);
    	double b2 = Math.sqrt(p0) * p1;
    	
		double x = b0 * tri[0].x + b1 * tri[1].x + b2 * tri[2].x;
		double y = b0 * tri[0].y + b1 * tri[1].y + b2 * tri[2].y;
		double z = b0 * tri[0].z + b1 * tri[1].z + b2 * tri[2].z;
		
		r.set(x, y, z);
		return r;
	}
	
	private static void isectAABoxTri(AABox b, Tri t, Consumer<Face> visitor)
	{
		// A marker group for the box faces; the filter keeps only geometry that does not come from
		// the box.
		int[] testGroup = new int[] {0x9fa9f3};
		IntPredicate filter = (g) -> g != testGroup[0];
		
		try
		{
			Model m = new Model();

			if(!m.addPolygonFace(0, new Plane3d(t.plane.x, t.plane.y, t.plane.z, t.plane.w), 
					new Point3d[]{
					t.v[0].p, 
					t.v[1].p, 
					t.v[2].p}))
			{
				return;
			}

			boolean success = true;
			// All six box faces have to be added, otherwise no faces are reported.
			for(Point3d[] face : b.getFaces())
			{
				Plane3d p = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				if(p == null || !m.addPolygonFace(p, new Point3d[][] {face}, 
						testGroup, Collections.nCopies(4, testGroup)))
				{
					success = false;
					break;
				}
			}
			
			if(!success)
				return;
			
			Set<Face> uniqueFaces = new IdentityHashSet<>();
			for(Edge e : m.getEdges(testGroup[0]))
			{
				for(Face f : e.faces)
				{
					if(!uniqueFaces.add(f))
						continue;

					if(!NmtUtil.testGroups(f.groups, filter))
						continue;
					
					// Faces don't necessarily contain any vertices if they
					// were completely inside the box
					Point3d p = m.findPointInFace(f);
					// Only faces with a point inside the box (1e-6 tolerance) are reported, which
					// keeps the part of the triangle within the box.
					if(p == null)
						continue;
					
					if(!b.contains(p, 1e-6))
						continue;
					
					visitor.accept(f);
				}
			}
		}
		catch(CancellationException e)
		{
			throw e;
		}
		catch(Throwable t2)
		{
			t2.printStackTrace();
		}
	}
	
	private static void isectAABoxFacesTri(AABox b, Tri t, Consumer<Edge> visitor)
	{
		int[] testGroup = new int[] {0x9fa9f3};
		try
		{
			Model m = new Model();

			if(!m.addPolygonFace(0, new Plane3d(t.plane.x, t.plane.y, t.plane.z, t.plane.w), 
					new Point3d[]{
					t.v[0].p, 
					t.v[1].p, 
					t.v[2].p}))
			{
				return;
			}

			// Unlike isectAABoxTri, a single box face added successfully is enough.
			boolean success = false;
			for(Point3d[] face : b.getFaces())
			{
				Plane3d p = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				success |= p != null && m.addPolygonFace(p, new Point3d[][] {face}, 
						testGroup, Collections.nCopies(4, testGroup));
			}
			
			if(!success)
				return;
			
			IntPredicate filter = (g) -> g != testGroup[0];
			for(Edge e : m.getEdges(testGroup[0]))
			{
				// Keeps edges tagged with the box group that also have some other group, meaning
				// the lines where the triangle meets the box faces.
				if(!NmtUtil.testGroups(e.groups, filter))
				{
					continue;
				}
				
				visitor.accept(e);
			}
		}
		catch(CancellationException e)
		{
			throw e;
		}
		catch(Throwable t2)
		{
			t2.printStackTrace();
		}
	}
	
	private static List<GeomChoice> getRegionTris(KB kb, AABox r)
	{
		if(!r.isValid())
			return Collections.emptyList();

		List<Tri> tris = kb.getMesh().findTris(new AABoxTest(r, 1e-6), TRI_FILTER);
		// Insertion order is kept so the indices written by triangulate match the order of
		// vertList below.
		Map<Point3d, Integer> verts = new LinkedHashMap<>();
		List<Integer> tris2 = new ArrayList<>();
		for(Tri t : tris)
		{
			List<Face> faces = new ArrayList<>();
			isectAABoxTri(r, t, faces::add);
			for(Face face : faces)
			{
				try
				{
					if(!face.triangulate(0, verts, tris2))
					{
						System.err.println("[0xab98f] Couldn't triangulate part of occ source region");
					}
				}
				catch(Throwable t2)
				{
					t2.printStackTrace();
				}
			}
		}

		List<Point3d> vertList = new ArrayList<>(verts.keySet());

		List<GeomChoice> p = new ArrayList<>();		
		// tris2 holds three vertex indices per triangle, so it is read three at a time.
		for(int i = 0; i < tris2.size(); )
		{
			Point3d[] tri2 = new Point3d[3];
			for(int j= 0; j < 3; ++j)
			{
				tri2[j] = vertList.get(tris2.get(i++));
			}

			p.add(new GeomChoice(Util3D.simplePolygonArea(Arrays.asList(tri2)), tri2));
		}
		return p;
	}

	private static List<GeomChoice> getRegionLineSegments(KB kb, AABox r)
	{
		if(!r.isValid())
			return Collections.emptyList();

		List<Tri> tris = kb.getMesh().findTris(new AABoxTest(r, 1e-6), TRI_FILTER);
		List<GeomChoice> p = new ArrayList<>();
		for(Tri t : tris)
		{
			List<Edge> edges = new ArrayList<>();
			isectAABoxFacesTri(r, t, edges::add);
			for(Edge edge : edges)
			{
				p.add(new GeomChoice(
						edge.v1.loc.distance(edge.v2.loc),
						edge.v1.loc,
						edge.v2.loc));
			}
		}
		return p;
	}

	public IProgressNote getProgress(KB kb)
	{
		if(isFinished(kb.getCurrentSimTime()))
			return IProgressNote.PROGRESSING;
		// If we're not done spawning occs, make sure we can continue to do so.
		return d_stuck ? IProgressNote.NOT_PROGRESSING : IProgressNote.PROGRESSING;
	}
	
	private BehaviorSim finalizeBehavior(BehaviorSim b)
	{
		// Behavior is changed only for exit-door sources whose first non-immediate goal is an
		// ExitGoal.
		if(!(d_component != null && d_component.isExitDoor()))
			return b;

		// Only do it if it looks like the default behavior for occupants leaving the facility
		if(theUtil.filter(b.goals, (s) -> !s.isImmediate()).isEmpty())
			return b;
		else if(!(theUtil.filter(b.goals, (s) -> !s.isImmediate()).iterator().next() instanceof ExitGoal))
			return b;
		
		// The new ExitGoals leave out this source's own door edges, so occupants placed at an exit
		// do not head back through the door they started at.
		Predicate<WingedEdge> edgeReject = Filters.reject(d_component.getDoorEdges());
		List<IGoal> goals = b.copyGoals();
		goals.replaceAll((s) -> 
		{
			if(s instanceof ExitGoal)
			{
				ExitGoal es =(ExitGoal)s;
				return new ExitGoal(es.nodes, edgeReject);
			}
			else
			{
				return s;
			}
		});
		return new BehaviorSim(b.name, goals);
	}
	
	private static class GeomChoice implements Serializable, Comparable<GeomChoice>
	{
		static final long serialVersionUID = 1L;
		public final Point3d[] geom;
		public double size;
		
		public GeomChoice(Tri tri)
		{
			this(tri.getArea(), tri.v[0].p, tri.v[1].p, tri.v[2].p);
		}
		public GeomChoice(WingedEdge line)
		{
			this(line.base.n1.p.distance(line.base.n2.p), line.base.n1.p, line.base.n2.p);
		}
		public GeomChoice(double size, Point3d...geom)
		{
			this.geom = geom;
			this.size = size;
		}
		@Override
		public int compareTo(GeomChoice o)
		{
			// Ordering by size is what the binary search in sampleGeom relies on, once size holds
			// the cumulative weight.
			return Double.compare(size, o.size);
		}
	}

}
