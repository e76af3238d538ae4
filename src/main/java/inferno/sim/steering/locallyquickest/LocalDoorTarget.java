/*
 * Gives the locally-quickest steering a door as an intermediate target, and builds the agent's
 * path to that door. An A* search over the mesh to an edge goal on the door decides reachability,
 * and the same search yields the waypoints and edges for the local path. If the global target
 * counts this door as a local target, the path ends in an exit seek. Otherwise the first edge past
 * the door is appended, and the path ends in a door seek that continues as a partial path taken
 * from the door-to-goal estimate. Travel time adds any wait until a closed door reopens, and queue
 * time is delegated to a LocalTimeEstimate.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

public class LocalDoorTarget implements ILocalTarget, Serializable {
	private static final long serialVersionUID = 1L;

	public final WingedEdge door;
	
	public LocalDoorTarget(WingedEdge door) {
		this.door = door;
	}
	
	@Override
	public boolean equals(Object o) {
		// Doors are matched by reference, so two targets are equal only when they wrap the same
		// WingedEdge object.
		return o == this ||
				(o instanceof LocalDoorTarget) && ((LocalDoorTarget)o).door == door;
	}
	@Override
	public int hashCode() {
		return 0x9243a834 ^ door.hashCode();
	}
	
	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode curRoom) {
		// Reads the precomputed distance field from this door in the current room at the agent's
		// location, rather than running a search.
		return kb.getPathEstimates().getDistanceField(kb, curRoom, door).getValue(agent.getLoc());
	}
	
	@Override
	public boolean isReachable(KB kb, OccAgent agent,
			Predicate<PathChange> pathFilter, IGlobalTarget globalTarget,
			Estimate.DoorToGoalValue dist) {

		PathGen.IPathGoal goal = new PathGen.EdgeGoal(door);
		// A null result (a filtered, permanently closed door) also fails this instanceof test, so
		// it counts as unreachable.
		return getPathAStar(kb, agent, pathFilter, goal) instanceof PathGen.AStarSuccess;
	}
	
	@Override
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent,
			Predicate<PathChange> pathFilter, IGlobalTarget globalTarget,
			Estimate.DoorToGoalValue dist) {

		PathGen.IPathGoal goal = new PathGen.EdgeGoal(door);
		Mesh mesh = kb.getMesh();
		Occupant occ = agent.getOcc();
		PathGen.IAStarResult astarResult = getPathAStar(kb, agent, pathFilter, goal);
		if (astarResult instanceof PathGen.AStarFailure)
			return null;
		Pair<List<TriPoint>, List<TriEdge>> path = PathGen.getPath(mesh,
				occ.tri, occ.loc, goal, occ.radius, (PathGen.AStarSuccess) astarResult);
		if (path == null)
			return null;
		ArrayList<TriEdge> LQedges = new ArrayList<>(path.v2);
		List<TriPoint> LQwps = path.v1;
		// When true, the door is expected to be an exit, as createPathToExit asserts; otherwise
		// the path must carry on toward the global goal.
		boolean isLocalTarget = globalTarget.isLocalTarget(this);
		if (!isLocalTarget) {
			// Pick the arbitrary point, which we'll modify later
			TriEdge e = dist.getFirstEdge(door);
			assert e != null;
			if (e == null)
				return null;
			LQedges.add(e);
			// The midpoint of the edge past the door is a placeholder; createPathToInternalDoor
			// removes it and uses it only to choose a spot on the door.
			LQwps.add(new TriPoint(e.tri, e.edge.base.midpoint()));
		}
		ArrayList<ANode> avoidRooms = new ArrayList<>(2);
		for (TriEdge te : LQedges)
			if (te.edge.isDoor())
				avoidRooms.add(te.edge.data.node);
		avoidRooms.trimToSize();
		Predicate<WingedEdge> doorPred = EdgeFilters.filterDoors(Filters.accept(avoidRooms));
		Path waypoints;
		if (isLocalTarget) {
			waypoints = createPathToExit(mesh, LQwps, door, occ.radius, doorPred);
		} else {
			// The last two edges are the door reached by the search and the edge appended past it;
			// their shared triangle is where the agent lands after the door.
			TriEdge enterTE = LQedges.get(LQedges.size() - 2);
			TriEdge exitTE = LQedges.get(LQedges.size() - 1);
			Tri connectingTri = Mesh.getSharedTri(enterTE.edge, exitTE.edge);
			waypoints = createPathToInternalDoor(agent, mesh, LQwps, door, connectingTri, doorPred, dist);
		}
		LQedges.trimToSize();
		return new LocallyQuickest.LQuickPath(waypoints, LQedges);
	}

	private PathGen.IAStarResult getPathAStar(KB kb, OccAgent agent,
			Predicate<PathChange> pathFilter, PathGen.IPathGoal goal) {

		Occupant occ = agent.getOcc();
		Mesh mesh = kb.getMesh();
		
		
		// A rejected move through the door only stops the search early when the door is also
		// closed with no finite reopening time; otherwise A* still runs, with no cost bound.
		if (!pathFilter.test(new PathChange(occ.tri, door))){
			if (door.data.node.isClosed(kb, agent) && Double.isInfinite(door.data.node.getNextOpenTime(kb, agent)))
				return null;
		}
		
		//TODO - use previous dist + step function rather than where they are currently?
		// but make sure to handle doors that change closed state gracefully (ie don't always step backwards)
		return PathGen.getPathAStarDetailed(
				mesh, occ.tri, null, null, occ.loc, goal, occ.radius,
				Double.MAX_VALUE, pathFilter);
	}
	
	
	private static Path createPathToExit(Mesh mesh,
			List<TriPoint> wps, WingedEdge exit, double agentRadius,
			Predicate<WingedEdge> pathFilter) {

		assert exit.isExit();
		/* If the path has only one waypoint, set the
		 * first to equal the second.
		 */
		if (wps.size() == 1)
			wps.add(wps.get(0));
		
		List<WaypointSeek> seeks = new ArrayList<>(wps.size());
		for (int i = 0; i < wps.size() - 1; ++i) {
			seeks.add(new WaypointSeek(wps.get(i), pathFilter));
		}
		seeks.add(new ExitSeek(mesh, exit, wps.get(wps.size() - 1), agentRadius, pathFilter));

		return new Path(seeks);
	}
	
	private static Path createPathToInternalDoor(OccAgent agent, Mesh mesh,
			List<TriPoint> LQwps, WingedEdge globalDoor, Tri connectingTri,
			Predicate<WingedEdge> doorPred, Estimate.DoorToGoalValue dist) {

		// last wp (pen-ult in LQedges) is a point within the connecting tri
		List<TriPoint> wps = new ArrayList<>(LQwps);
		// This removes the placeholder midpoint appended in getLocalPath; the copy keeps the
		// caller's list unchanged.
		TriPoint lastTp = wps.remove(wps.size()-1);
		
		/* If the local path has only one waypoint, set the
		 * first to equal the second.
		 */
		if (wps.size() == 1)
			wps.add(wps.get(0));
		
		List<WaypointSeek> seeks = new ArrayList<>(wps.size());
		for (int i = 0; i < wps.size() - 1; ++i) {
			seeks.add(new WaypointSeek(wps.get(i), doorPred));
		}
		
		TriPoint endTp = wps.get(wps.size()-1);
		double agentRadius = agent.getOcc().radius;
		
		// The removed placeholder is projected onto the door's base segment, and the mesh returns
		// a door segment around that point sized by the agent's radius.
		Point3d[] globalDoorSeg = mesh.getEdgeSegment(globalDoor,
				Inter3D.nearestPointOnLineSeg(globalDoor.base.n1.p, globalDoor.base.n2.p, lastTp.p),
				agentRadius);
		if (globalDoorSeg != null) {
			seeks.add(new DoorSeek(globalDoor,
					globalDoorSeg, 
					new TriPoint(connectingTri, endTp.p),
					doorPred));
		} 
		else {
			// When the mesh gives no segment, the agent steers to the last real waypoint instead
			// of through the door.
			seeks.add(new WaypointSeek(endTp, doorPred));
		}
		
		// Combines the local seeks with the precomputed path and distance from the door to the
		// goal.
		return new PartialPath(seeks, dist.path, dist.dist);
	}
	
	@Override
	public double getLocalQueueTimeEstimate(KB kb, OccAgent agent,
			LocalTimeEstimate localTimeEstimate, double localPathDist, double arrivalTime, Estimate.DoorToGoalValue dist) {
		DoorDir localDoorDir = getLocalDoorDirection(dist);
		return localTimeEstimate.getQueueTime(kb, agent, door, localDoorDir,
				localPathDist, Double.POSITIVE_INFINITY, arrivalTime, kb.getCurrentSimTime());
	}
	
	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent,
			LocalTimeEstimate localTimeEstimate, double localPathDist) {
		double time = localTimeEstimate.getTravelTime(kb, agent, localPathDist);
		time += getClosedTime(kb, door, agent);
		return time;
	}
	
	private static double getClosedTime(KB kb, WingedEdge door, OccAgent agent) {
		if (door != null && door.data.node.isClosed(kb, agent)) {
			// Example: closed, reopening at 130 with time now 100, gives 30; a reopening time
			// already passed gives 0, and an infinite one gives infinity.
			return Math.max(0, door.data.node.getNextOpenTime(kb, agent) - kb.getCurrentSimTime());
		}
		return 0;
	}

	private DoorDir getLocalDoorDirection(Estimate.DoorToGoalValue dist) {
		TriEdge e = dist.getFirstEdge(door);
		if (e == null && door.isExit()) {
			// An exit has no edge beyond it, so its direction is taken without a connecting
			// triangle.
			return door.getDir((Tri) null);
		}
		assert e != null;
		// Direction is set by the triangle shared by the door and the first edge past it, the side
		// the agent leaves through.
		Tri connectingTri = Mesh.getSharedTri(door, e.edge);
		return door.getDir(connectingTri);
	}
	
	@Override
	public String toString() {
		return door.data.node.name;
	}
	
}
