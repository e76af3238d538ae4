/*
 * Acts as both the global and the local target when the agent heads for a point given by an
 * ITpSource, which is read fresh on each call. It is a local target only while the point lies in
 * the agent's current room. In that case an A* search to a point goal gives the waypoints, with
 * the target point itself appended as the final seek. For doors leading toward the point, a
 * door-to-point distance is requested asynchronously. Queue time is always zero, and travel time
 * comes only from path length.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

public class PointTarget implements ILocalTarget, IGlobalTarget, Serializable {
	private static final long serialVersionUID = 1L;
	public final ITpSource targetPoint;
	/**
	 * Remembers the target point's room from the previous getHasChangedRooms call, and starts as
	 * null.
	 */
	private ANode d_lastRoom;
	
	public PointTarget(ITpSource targetPoint) {
		this.targetPoint = targetPoint;
	}
	
	@Override
	public int hashCode()
	{
		return 0x3ff33efe ^ targetPoint.hashCode();
	}
	@Override
	public boolean equals(Object o)
	{
		return o == this ||
				(o instanceof PointTarget) && 
				((PointTarget) o).targetPoint.equals(targetPoint);
	}
	
	@Override
	public void invalidate() {}
	
	@Override
	public boolean getHasChangedRooms(KB kb, OccAgent agent)
	{
		TriPoint triPoint = targetPoint.getTriPoint();
		ANode curRoom = triPoint.tri.node;
		// The check also records the new room, so a second call in a row returns false; the first
		// call returns true whenever the point has a room.
		boolean hasChangedRooms = d_lastRoom != curRoom;
		d_lastRoom = curRoom;
		return hasChangedRooms;
	}
	
	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode curRoom) {
		assert targetPoint.getTriPoint().tri != null : "Agent "+agent.getOcc().name+": null tri";
		// Only the target's own room offers this point as a local target; in other rooms, doors
		// have to be chosen instead.
		return (targetPoint.getTriPoint().tri.node == curRoom) ? Collections.singleton(this) : Collections.emptyList();
	}
	
	@Override
	public boolean isLocalTarget(ILocalTarget localTarget) {
		return equals(localTarget);
	}
	
	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode curRoom) {
		TriPoint triPoint = targetPoint.getTriPoint();
		// Straight-line vector from agent to point, ignoring walls, unlike the distance field used
		// for doors.
		return Util3D.vector(agent.getPos(), triPoint.p);
	}
	
	
	@Override
	public boolean isReachable(KB kb, OccAgent agent,
			Predicate<PathChange> pathFilter, IGlobalTarget globalTarget,
			Estimate.DoorToGoalValue dist) {

		Mesh mesh = kb.getMesh();
		Occupant occ = agent.getOcc();

		TriPoint triPoint = targetPoint.getTriPoint();

		PathGen.IPathGoal goal = new PathGen.PointGoal(triPoint);

		return PathGen.getPathAStar(
				mesh, occ.tri, null, null, occ.loc, goal, occ.radius, Double.MAX_VALUE,
				pathFilter) != null;
	}
	
	@Override
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent,
			Predicate<PathChange> pathFilter, IGlobalTarget globalTarget,
			Estimate.DoorToGoalValue dist) {

		Mesh mesh = kb.getMesh();
		Occupant occ = agent.getOcc();

		TriPoint triPoint = targetPoint.getTriPoint();

		PathGen.IPathGoal goal = new PathGen.PointGoal(triPoint);

		Pair<List<TriPoint>, List<TriEdge>> path = PathGen.getPath(
				mesh, occ.tri, null, null, occ.loc, goal, occ.radius, Double.MAX_VALUE,
				pathFilter);

		if (path == null)
			return null;

		/* Note: includes startPt, does not include targetPt */
		List<TriPoint> wps = path.v1;
		List<WaypointSeek> seeks = new ArrayList<>(wps.size() + 1);
		for (int i = 0; i < wps.size(); ++i)
			seeks.add(new WaypointSeek(wps.get(i), EdgeFilters.acceptAll()));
		seeks.add(new WaypointSeek(triPoint, EdgeFilters.acceptAll()));
		Path lqPath = new Path(seeks);
		List<TriEdge> LQedges = path.v2;
		return new LocallyQuickest.LQuickPath(lqPath, LQedges);
	}

	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent,
			LocalDoorTarget localAgentTarget, ANode curRoom) {

		// The search from the door is limited to triangles in the target's room, screened for
		// danger by filterDangerous.
		Predicate<Tri> triFilter = TriFilters.filterDangerous(Filters.accept(targetPoint.getTriPoint().tri.node), false /*TODO fast closure?*/);
		return kb.getPathEstimates().doorToPointDistance(
				kb.getMesh(), localAgentTarget.door, targetPoint, curRoom, agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL));
	}

	@Override
	public double getLocalQueueTimeEstimate(KB kb, OccAgent agent,
			LocalTimeEstimate localTimeEstimate, double localPathDist, double arrivalTime, Estimate.DoorToGoalValue dist) {
		//TODO - consider whether agent who's path includes a loop back through this room will spend a long time queuing.
		return 0;
	}
	
	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent,
			LocalTimeEstimate localTimeEstimate, double localPathDist) {

		// There is no door here, so no closed-door wait is added, unlike LocalDoorTarget.
		return localTimeEstimate.getTravelTime(kb, agent, localPathDist);
	}
}
