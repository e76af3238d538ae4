package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Path and travel-time estimates shared by the agents of a KB (distance fields, door-to-goal
 * distances and door queue estimates), kept by background workers that must be paused whenever
 * the KB may change.
 */
public class Estimate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;

	/** Door edge to the distance from it to the nearest exit; built by init. */
	private transient Map<WingedEdge, Double> d_doorToExit;
	private transient Map<WingedEdge, DoorQueueEstimate> d_queues;
	private transient Map<Pair<ANode, WingedEdge>, DistanceField> d_fields;
	private transient Workers d_workers;

	/** Estimates for the KB. */
	public Estimate(KB kb) {
		d_kb = kb;
	}

	/**
	 * Builds the initial estimates; called before the agents are initialised: the distance from
	 * every door edge to the nearest exit, and an empty queue estimate for every door.
	 */
	public void init() {
		Mesh mesh = d_kb.getMesh();
		Map<WingedEdge, Double> toExit = new IdentityHashMap<>();
		for (WingedEdge door : doorEdges(mesh)) {
			// Every door gets a queue estimate here, exits included, so updateDoorQueues refreshes
			// them all.
			queues().computeIfAbsent(door, DoorQueueEstimate::new);
			if (door.isExit()) {
				toExit.put(door, 0.0);
				continue;
			}
			double best = Double.POSITIVE_INFINITY;
			// An exit is already handled above, so only doors inside the model take the nearer of
			// their two sides.
			for (Tri side : new Tri[] { door.t1, door.t2 }) {
				DoorToGoalValue v = fromDoor(mesh, door, side, new PathGen.ExitsGoal(null), Filters.acceptAll());
				best = Math.min(best, v.dist);
			}
			toExit.put(door, best);
		}
		// The map is built without the lock and published whole, so readers never see it half
		// filled.
		synchronized (this) {
			d_doorToExit = toExit;
		}
	}

	/**
	 * The distance along the mesh from the door edge to the nearest exit, as built by init;
	 * 0 for an exit, +Infinity when no exit can be reached or the edge is no door.
	 */
	public synchronized double getDoorToExitDistance(WingedEdge door) {
		// After deserialization the map is null, and the first query rebuilds it. init runs under
		// this lock, because the lock is reentrant.
		if (d_doorToExit == null)
			init();
		return d_doorToExit.getOrDefault(door, Double.POSITIVE_INFINITY);
	}

	/** Blocks until the background estimate workers are paused. */
	public void pauseWorkers() {
		workers().pause();
	}

	/** Lets the background estimate workers run again. */
	public void resumeWorkers() {
		workers().resume();
	}

	/**
	 * Refreshes the door queue estimates from the agents heading to each door: each active
	 * agent with a target door is queued in its crossing direction at its distance to the door.
	 */
	public void updateDoorQueues() {
		Map<WingedEdge, Pair<List<DoorQueueEstimate.QueueEntry>, List<DoorQueueEstimate.QueueEntry>>> heading = new HashMap<>();
		for (OccAgent agent : d_kb.getActiveAgents()) {
			Pair<WingedEdge, DoorDir> target = agent.getTargetDoor(false);
			// Agents with no target door, or whose target edge is no door, are left out. getQueue
			// also makes the estimate if it is missing.
			if (target == null || target.v1 == null || getQueue(target.v1) == null)
				continue;
			WingedEdge door = target.v1;
			// This is the distance to the nearest point of the door segment, not to its midpoint.
			double dist = Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(door.p1(), door.p2(), agent.getPos()));
			Pair<List<DoorQueueEstimate.QueueEntry>, List<DoorQueueEstimate.QueueEntry>> lists = heading
					.computeIfAbsent(door, d -> new Pair<>(new ArrayList<>(), new ArrayList<>()));
			(target.v2 == DoorDir.POSITIVE ? lists.v1 : lists.v2).add(new DoorQueueEstimate.QueueEntry(dist, agent));
		}
		// The keys are copied first, because getQueue may add doors meanwhile. Doors no agent
		// targets get empty lists, so agents that left are dropped.
		for (WingedEdge door : new ArrayList<>(queues().keySet())) {
			Pair<List<DoorQueueEstimate.QueueEntry>, List<DoorQueueEstimate.QueueEntry>> lists = heading.get(door);
			queues().get(door).update(d_kb,
					lists == null ? Collections.emptyList() : lists.v1,
					lists == null ? Collections.emptyList() : lists.v2);
		}
	}

	/** The queue estimate of a door edge, or null when the edge is no door. */
	public DoorQueueEstimate getQueue(WingedEdge door) {
		if (door == null || door.data == null || door.data.node == null || !door.isDoor())
			return null;
		return queues().computeIfAbsent(door, DoorQueueEstimate::new);
	}

	/** The (cached) distance field inside room toward door. */
	public DistanceField getDistanceField(KB kb, ANode room, WingedEdge door) {
		// Fields are cached per room and door. Building one only stores its arguments; its aims
		// are computed lazily.
		return fields().computeIfAbsent(new Pair<>(room, door), k -> new DistanceField(kb.getMesh(), room, door));
	}

	/**
	 * The shortest distance and route from door to the target point, under pathFilter, computed
	 * asynchronously. The route starts on the side of door away from curRoom.
	 */
	public Future<DoorToGoalValue> doorToPointDistance(Mesh mesh, WingedEdge door,
			ITpSource target, ANode curRoom, Predicate<PathChange> pathFilter) {
		PathGen.IPathGoal goal = new PathGen.PointGoal(target);
		// The task only queues the work. Calling get on the Future runs it in the caller if no
		// worker has started it.
		return workers().submit(() -> fromDoor(mesh, door, beyond(door, curRoom), goal, pathFilter));
	}

	/**
	 * As doorToPointDistance, toward the nearest triangle of any of the rooms (distance 0 when
	 * the door opens into one of them).
	 */
	public Future<DoorToGoalValue> doorToRoomsDistance(Mesh mesh, WingedEdge door,
			Collection<ANode> rooms, ANode curRoom, Predicate<PathChange> pathFilter) {
		PathGen.IPathGoal goal = new PathGen.RoomsGoal(rooms);
		return workers().submit(() -> fromDoor(mesh, door, beyond(door, curRoom), goal, pathFilter));
	}

	/**
	 * As doorToPointDistance, out of the model through one of the exit nodes (null: any exit);
	 * distance 0 when door is such an exit.
	 */
	public Future<DoorToGoalValue> doorToExitDistance(Mesh mesh, WingedEdge door,
			Collection<ANode> exits, ANode curRoom, Predicate<PathChange> pathFilter) {
		PathGen.IPathGoal goal = new PathGen.ExitsGoal(exits);
		return workers().submit(() -> fromDoor(mesh, door, beyond(door, curRoom), goal, pathFilter));
	}

	/** The triangle beside door that is not in curRoom (null beyond an exit). */
	private static Tri beyond(WingedEdge door, ANode curRoom) {
		// For example, for a door between rooms A and B with curRoom A, B's triangle is returned.
		// If both sides are in curRoom, t1 is returned. If one side is missing and the other is in
		// curRoom, the result is null.
		if (door.t1 != null && door.t1.node != curRoom)
			return door.t1;
		if (door.t2 != null && door.t2.node != curRoom)
			return door.t2;
		return door.t1 == null || door.t2 == null ? null : door.t1;
	}

	/** The route from the midpoint of door, entering start, to the goal. */
	private static DoorToGoalValue fromDoor(Mesh mesh, WingedEdge door, Tri start,
			PathGen.IPathGoal goal, Predicate<PathChange> pathFilter) {
		TriEdge first = new TriEdge();
		first.tri = start;
		first.edge = door;
		List<TriEdge> route = new ArrayList<>();
		route.add(first);
		if (start == null) {
			// No triangle beyond means outside the model. Only an exits goal that accepts this
			// exit is reached, at distance 0; any other goal is unreachable.
			boolean out = goal instanceof PathGen.ExitsGoal
					&& (((PathGen.ExitsGoal) goal).d_exits == null || ((PathGen.ExitsGoal) goal).d_exits.contains(door.data.node));
			return new DoorToGoalValue(out ? 0 : Double.POSITIVE_INFINITY, route);
		}
		// A rooms goal is reached as soon as the door is crossed.
		if (goal instanceof PathGen.RoomsGoal && ((PathGen.RoomsGoal) goal).d_rooms.contains(start.node))
			return new DoorToGoalValue(0, onward(route, start, door));
		Point3d mid = door.base.midpoint();
		// the route goes on beyond the door: it may not turn back through it
		Predicate<PathChange> onward = pc -> pc.edge != door && pathFilter.test(pc);
		// The search starts at the door midpoint inside start.
		Pair<List<TriPoint>, List<TriEdge>> path = PathGen.getPath(mesh, start, null, null, mid, goal, 0,
				Double.MAX_VALUE, onward);
		if (path == null)
			return new DoorToGoalValue(Double.POSITIVE_INFINITY, route);
		double dist = PathGen.length(path.v1);
		if (goal instanceof PathGen.PointGoal) {
			TriPoint tp = ((PathGen.PointGoal) goal).d_src.getTriPoint();
			// A point goal also needs the straight leg from the last waypoint to the target point.
			dist += path.v1.get(path.v1.size() - 1).p.distance(tp.p);
		}
		route.addAll(path.v2);
		// An empty edge list leaves only the door crossing, so onward adds the next edge.
		return new DoorToGoalValue(dist, path.v2.isEmpty() ? onward(route, start, door) : route);
	}

	/**
	 * The route, which ends just past the door, with one more edge of start added, so that
	 * the route names the edge that follows the door (LocalDoorTarget aims past the door by it).
	 */
	private static List<TriEdge> onward(List<TriEdge> route, Tri start, WingedEdge door) {
		TriEdge next = null;
		// It prefers an edge of start with a triangle beyond it. A boundary edge is taken only
		// until such an edge is found. Since the door is skipped, next is never null.
		for (int i = 0; i < 3; ++i) {
			WingedEdge e = start.eu[i].wedge;
			if (e == door || next != null && next.tri != start)
				continue;
			next = new TriEdge();
			next.edge = e;
			next.tri = e.otherTri(start) != null ? e.otherTri(start) : start;
		}
		route.add(next);
		return route;
	}

	private static List<WingedEdge> doorEdges(Mesh mesh) {
		List<WingedEdge> doors = new ArrayList<>();
		// Each edge borders up to two triangles. The identity map makes each edge count once; put
		// returns null only on the first visit.
		Map<WingedEdge, Boolean> seen = new IdentityHashMap<>();
		for (Tri t : mesh.getTris())
			for (int i = 0; i < 3; ++i) {
				WingedEdge e = t.eu[i].wedge;
				if (seen.put(e, Boolean.TRUE) == null && e.data != null && e.data.node != null && e.isDoor())
					doors.add(e);
			}
		return doors;
	}

	private synchronized Map<WingedEdge, DoorQueueEstimate> queues() {
		if (d_queues == null)
			d_queues = new ConcurrentHashMap<>();
		return d_queues;
	}

	private synchronized Map<Pair<ANode, WingedEdge>, DistanceField> fields() {
		if (d_fields == null)
			d_fields = new ConcurrentHashMap<>();
		return d_fields;
	}

	private synchronized Workers workers() {
		if (d_workers == null)
			d_workers = new Workers(Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)));
		return d_workers;
	}

	/**
	 * The background workers: they run submitted estimates ahead of need, and stop between tasks
	 * while paused. A caller that needs a result before a worker got to it computes it itself.
	 * A worker left idle for a while ends; new work starts workers again.
	 */
	private static class Workers {
		private static final long s_idleMillis = 5000;

		private final int d_count;
		private final ArrayDeque<Runnable> d_tasks = new ArrayDeque<>();
		private int d_threads;
		/**
		 * Pauses nest: every pause needs its own resume. A pause interrupted while waiting still
		 * counts.
		 */
		private int d_pauses;
		private int d_busy;

		Workers(int count) {
			d_count = count;
		}

		synchronized <T> Future<T> submit(Callable<T> job) {
			Task<T> task = new Task<>(job);
			d_tasks.add(task);
			startThreads();
			notifyAll();
			return task;
		}

		synchronized void pause() {
			++d_pauses;
			// pause waits only for tasks already running. Queued tasks stay queued until resume.
			while (d_busy > 0) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		synchronized void resume() {
			// Extra resumes are ignored, so the count never drops below 0.
			if (d_pauses > 0)
				--d_pauses;
			startThreads();
			notifyAll();
		}

		private void startThreads() {
			// No threads start while paused, and never more than d_count at once.
			while (d_pauses == 0 && !d_tasks.isEmpty() && d_threads < d_count) {
				Thread t = new Thread(this::work, "path-estimate-" + d_threads);
				t.setDaemon(true);
				// The count is raised before start, so a later startThreads under the same lock
				// sees this thread.
				++d_threads;
				t.start();
			}
		}

		private void work() {
			while (true) {
				Runnable task;
				synchronized (this) {
					// The idle deadline restarts after every task. A thread with no work, or
					// paused, for 5 s ends and lowers d_threads, so startThreads can replace it.
					long idleEnd = System.currentTimeMillis() + s_idleMillis;
					while (d_pauses > 0 || d_tasks.isEmpty()) {
						long left = idleEnd - System.currentTimeMillis();
						if (left <= 0) {
							--d_threads;
							return;
						}
						try {
							wait(left);
						} catch (InterruptedException e) {
							--d_threads;
							return;
						}
					}
					task = d_tasks.poll();
					// d_busy is raised under the same lock as the poll. A pause can therefore
					// never miss a task that was just taken.
					++d_busy;
				}
				try {
					// FutureTask.run does nothing for a task already run, or being run, by a
					// caller. It keeps the task's exception, so the worker goes on.
					task.run();
				} finally {
					synchronized (this) {
						--d_busy;
						// This wakes a pause waiting for d_busy to reach 0.
						notifyAll();
					}
				}
			}
		}
	}

	/** A task whose get runs it in the caller's thread when no worker has started it yet. */
	private static class Task<T> extends FutureTask<T> {
		Task(Callable<T> job) {
			super(job);
		}

		@Override
		public T get() throws InterruptedException, ExecutionException {
			// This runs the job here if nobody has started it. If a worker already has, the call
			// does nothing and super.get waits.
			run();
			return super.get();
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// A job run here completes before the timeout starts to count.
			run();
			return super.get(timeout, unit);
		}
	}

	/**
	 * A distance field over a room toward one door: for each triangle of the room, the first
	 * point to head for on the shortest way to the door and the distance left from there.
	 */
	public static class DistanceField implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Mesh d_mesh;
		private final ANode d_room;
		private final WingedEdge d_door;
		private transient Map<Tri, Pair<Point3d, Double>> d_aims;

		DistanceField(Mesh mesh, ANode room, WingedEdge door) {
			d_mesh = mesh;
			d_room = room;
			d_door = door;
		}

		/** The vector from loc toward the door, whose length is the distance along the field. */
		public Vector3d getValue(TriPoint loc) {
			Tri tri = loc.tri != null ? loc.tri : d_mesh.getTri(loc.p);
			Pair<Point3d, Double> aim = null;
			if (tri != null) {
				synchronized (this) {
					// d_aims is transient, so it is null after deserialization and is made here on
					// first use.
					if (d_aims == null)
						d_aims = new ConcurrentHashMap<>();
				}
				// Only triangles of the room are cached. For any other triangle the aim is
				// recomputed on every call, without the room filter.
				aim = tri.node == d_room ? d_aims.computeIfAbsent(tri, this::aim) : aim(tri);
			}
			// With no triangle, or no path, the vector points straight at the door midpoint with
			// nothing added.
			if (aim == null)
				aim = new Pair<>(d_door.base.midpoint(), 0.0);
			Vector3d v = new Vector3d();
			v.sub(aim.v1, loc.p);
			double len = v.length();
			// The length becomes the leg to the aim plus the rest. For example, an aim 3 m away
			// with 4 m left gives a 7 m vector toward the aim. At len 0 the vector stays zero.
			if (len > 0)
				v.scale((len + aim.v2) / len);
			return v;
		}

		/** The aim point from the centre of tri and the distance from it to the door. */
		private Pair<Point3d, Double> aim(Tri tri) {
			Predicate<PathChange> inRoom = tri.node == d_room
					? PathFilters.filterTris(t -> t.node == d_room)
					: Filters.acceptAll();
			Pair<List<TriPoint>, List<TriEdge>> path = PathGen.getPath(d_mesh, tri, null, null, tri.center,
					new PathGen.EdgeGoal(d_door), 0, Double.MAX_VALUE, inRoom);
			if (path == null)
				return null;
			List<TriPoint> wps = path.v1;
			// The aim is the second waypoint, and the remaining distance is measured from it
			// onward; getValue adds the leg from loc.
			return new Pair<>(wps.get(1).p, PathGen.length(wps.subList(1, wps.size())));
		}
	}

	/**
	 * The distance and route from a door to the final goal.
	 */
	public static class DoorToGoalValue implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The remaining door-to-goal distance. */
		public final double dist;
		/** The remaining door-to-goal route, starting with the crossing of the door itself. */
		public final List<TriEdge> path;

		/** Stores the distance and the route. */
		public DoorToGoalValue(double dist, List<TriEdge> path) {
			this.dist = dist;
			this.path = path;
		}

		/** The first edge crossed after door on the route to the goal, or null (e.g. for an exit). */
		public TriEdge getFirstEdge(WingedEdge door) {
			// For example, with the route [door, e1, e2] this returns e1. If door is last, it
			// returns null. If door is absent, it returns the route's first entry.
			for (int i = 0; i < path.size(); ++i)
				if (path.get(i).edge == door)
					return i + 1 < path.size() ? path.get(i + 1) : null;
			return path.isEmpty() ? null : path.get(0);
		}
	}
}
