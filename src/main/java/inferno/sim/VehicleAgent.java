/*
 * Moves a multi-cell body such as a wheelchair or bed through the mesh as a polygon and manages
 * the helper agents that must attach at fixed slots around it. A helper calls requestReservation,
 * and the next update sorts the queued requests into slots taken from a min-heap of free slot
 * indices; the helper then reads its target from getReservedSpot and calls attachAgent, while
 * detachAgent and cancelReservation return slots to the heap. init must run before update, because
 * it creates that heap. Each update refreshes the occupancy flags and the formation leader, runs
 * the base movement, rebuilds the polygon, re-traces every slot position on the mesh and decides
 * whether helpers should let go. formationCrossingDoor tracks the formation through door queues so
 * that isFreePassDoor can report doors it is partway through.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

/**
 * Helper slots, reservations and door-crossing records live in transient fields, so they are saved
 * and restored by writeSelfRefData and readSelfRefData rather than by default serialization.
 */
public class VehicleAgent extends OccAgent implements Serializable, IAgent {
  private static final long serialVersionUID = 1L;

  private BodyType type = BodyType.WHEELCHAIR_PUSHED;
  private final double height = 1.0;//meter
  private VehicleBody body;
  private Point3d[] points;
  private KB kb;
  private Occupant occ;
  private double stuckTime;
  private boolean freePass;
  private double radius;
  // orientation before the last update
  private Vector3d prevOrient;

  // The OccAgents attached to this VehicleAgent
  private transient OccAgent[] attachedAgents;
  // the total number of OccAgents required by this VehicleAgent
  private int requiredAttachedAgentsCount;
  // the number of reserved slots of requiredAttachedAgentsCount
  private int reservedSpotsCount;
  // true when all required agents are attached
  private boolean isFullyOccupied = false;
  // true when no agents are attached
  private boolean isUnoccupied = true;

  // whether the body's outer points are used
  private boolean useOuterPoints = false;
  // if true then the attached agents should detach
  private boolean detach = false;
  // array explicitly specifying the positions to place attachedAgents
  private final TriPoint[] attachedAgentsPositions;
  // list of agents with pending reservations (requests to be added as attachedAgents)
  private transient List<Pair<OccAgent, Double>> reservations = new ArrayList<>();
  // agents with a reserved spot, mapped to the index of that spot
  private transient Map<OccAgent, Integer> reservedSpots = new ConcurrentHashMap<>();
  private int attachedAgentsCount;
  private transient Map<OccAgent, Integer> indexMap = new IdentityHashMap<>();

  /**
   * Min-heap of slot indices that are not reserved, so a reservation always gets the lowest free
   * index; it is filled in init and refilled by cancelReservation.
   */
  private PriorityQueue<Integer> remainingFreeAttachedAgentsPositions;
  //number of occ the VehicleAgent is equivalent to
  private int correspondingOccCount;
  private transient Map<DoorQueue, DoorCrossing> freePassDoors = new HashMap<>();

  public enum BodyType {
    BIG,
    SMALL,
    SQUARE,
    COUPLE,
    LONG,
    WHEELCHAIR_SINGLE,
    WHEELCHAIR_PUSHED,
    BED,
    BED_WITH_2_NURSES,
    TRIANGLE,
    TANK,
    BED_WITH_3_NURSES,
  }

  /**
   * Names one helper slot of one vehicle; equality uses the vehicle's identity and the slot index,
   * and the TriPoint is the slot position captured when the source is built.
   */
  public static class AttachmentTpSrc implements ITpSource, Serializable {
    private static final long serialVersionUID = 1L;
    public final VehicleAgent agent;
    public final int ix;
    public final TriPoint loc;

    public AttachmentTpSrc(VehicleAgent a, int ix) {
      agent = a;
      this.ix = ix;
      this.loc = agent.attachedAgentsPositions[ix];
    }

    @Override
    public boolean equals(Object obj) {
      return obj == this
          || (obj instanceof AttachmentTpSrc && ((AttachmentTpSrc) obj).agent == agent && ((AttachmentTpSrc) obj).ix == ix);
    }

    @Override
    public int hashCode() {
      return 0x11238be ^ System.identityHashCode(agent) + ix;
    }

    @Override
    public TriPoint getTriPoint() {
      return loc;
    }
  }

  public VehicleAgent(Occupant occ, KB kb) {
      super(kb, kb.getParams(), occ);
      IAgentBodyShape shape = occ.bodyShape;
      this.kb = kb;
      assert shape instanceof PolygonShape;
      this.body = ((PolygonShape) shape).getVehicleBody();

      // Every slot starts at an off-mesh point at infinity, so the first
      // updateAttachedAgentsPositions call always traces it.
      this.requiredAttachedAgentsCount = this.body.getRequiredAttachedAgentsCount();
      this.attachedAgentsPositions = new TriPoint[this.requiredAttachedAgentsCount];
      Arrays.fill(this.attachedAgentsPositions,
          new TriPoint(null, new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));
      this.occ = occ;
      this.attachedAgents = new OccAgent[this.requiredAttachedAgentsCount];

      // The first points and the radius use the inner outline, because useOuterPoints is still
      // false here.
      points = getUpdatedPoints(this.occ.loc, this.occ.orient);
      radius = this.body.getRadius(useOuterPoints);
      this.occ.radius = radius;

      // Equivalent occupant count is the polygon area divided by the area of a 0.24 m radius
      // circle, rounded; for example, 1.0 m² / 0.181 ≈ 5.53 gives 6.
      correspondingOccCount = (int) Math.round(
          Util3D.simplePolygonArea(Arrays.asList(points)) / (Math.PI * Math.pow(0.24, 2.0)));
      d_occ.tri.node.increaseCorrespondingOccCount(correspondingOccCount);

  }

  @Override
  public void writeSelfRefData(ObjectOutputStream out) throws IOException {
    // The order of the writes must match the read order in readSelfRefData exactly.
    super.writeSelfRefData(out);
    out.writeObject(attachedAgents);
    out.writeObject(freePassDoors);
    out.writeObject(reservations);
    out.writeObject(reservedSpots);
    out.writeObject(indexMap);
  }

  @Override
  public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException {
    super.readSelfRefData(in);
    attachedAgents = (OccAgent[]) in.readObject();
    freePassDoors = (Map<DoorQueue, DoorCrossing>) in.readObject();
    reservations = (List<Pair<OccAgent, Double>>) in.readObject();
    reservedSpots = ((Map<OccAgent, Integer>) in.readObject());
    indexMap = (Map<OccAgent, Integer>) in.readObject();
  }

  public Point3d[] getPoints() {
    return this.points;
  }

  public AABox getCurrentBoundingBox() {
    return new AABox(points);
  }

  @Override
  public void update(KB kb, Param param, double time_mult) {
    // Stuck time is updated before super.update, so it judges the state left by the previous step.
    updateStuckTime(kb, time_mult);
    isFullyOccupied = attachedAgentsCount == requiredAttachedAgentsCount;
    isUnoccupied = attachedAgentsCount == 0;
    // A body with every helper attached switches to its outer points for the points, the radius
    // queries and the shape update below.
    useOuterPoints = isFullyOccupied;
    // With no helpers attached the vehicle leads no formation; once any helper is attached it
    // makes itself the leader of its own occupant.
    if (attachedAgentsCount == 0) {
      if (d_occ.formationLeader == this) {
        d_occ.formationLeader = null;
      }
    } else {
      assert d_occ.formationLeader == null || d_occ.formationLeader == this : String
          .format("Formation leader unexpectedly set to %s", d_occ.formationLeader.getName());
      if (d_occ.formationLeader == null) {
        d_occ.formationLeader = this;
      }
    }
    // prevOrient holds the orientation from before this step's move, and isStuckOrientSafe
    // compares against it to detect turning.
    prevOrient = this.occ.orient;
    // The packet is read before super.update so that the slot trace uses the same transient path
    // filter as this step's seek.
    UpdatePacket packet = getUpdatePacket();
    super.update(kb, param, time_mult);
    points = getUpdatedPoints(occ.loc, occ.orient);
    ((PolygonShape) occ.bodyShape).update(occ.loc, points, occ.orient, useOuterPoints);
    // Reservations are resolved before slots are traced, so slots reserved this step already get a
    // mesh-aware position.
    resolveReservations();
    updateAttachedAgentsPositions(kb, this.occ.loc, this.occ.orient,
        packet != null ? packet.seek.transientPathFilter : Filters.alwaysTrue());
    // When detaching, all reservations are dropped as well; the slot heap and reservedSpotsCount
    // are not restored here.
    if (shouldHelpersDetach(kb)) {
      detach = true;
      reservedSpots.clear();
    }
    // A vehicle that needs assistance may move only when it is fully staffed or its helpers are
    // letting go.
    setCanMove(!getOcc().requiresAssistance || isFullyOccupied() || detach);
  }

  /**
   * True only when helpers are attached, the current goal is an ExitGoal and the remaining path is
   * shorter than the enclosing radius plus 1 m; for example, a 0.8 m radius detaches within 1.8 m
   * of the exit.
   */
  private boolean shouldHelpersDetach(KB kb) {
    //if attached and goal is exit and we are almost out
    if (attachedAgentsCount == 0 || !(occ.behavior.get(getGoalIx()) instanceof ExitGoal) || getPathFollow()
        .getRemainingDistance(this, true) >= occ.bodyShape.getEnclosingRadius() + 1.0) {
      return false;
    }

    return true;
  }

  private void resolveReservations() {

    // Nearer requests come first, with distances within 1e-6 counted as equal and two infinite
    // distances counted as equal; ties go to the higher occupant priority.
    reservations.sort(new Comparator<Pair<OccAgent, Double>>() {
      @Override
      public int compare(Pair<OccAgent, Double> p1, Pair<OccAgent, Double> p2) {
        int r =
            (Double.isInfinite(p1.v2) && Double.isInfinite(p2.v2)) ? 0 : theUtil.compare(p1.v2, p2.v2, 1.0e-6);
        return r != 0 ? r : -Double.compare(p1.v1.getOcc().priority, p2.v1.getOcc().priority);
      }
    });
    for (Pair<OccAgent, Double> p : reservations) {
      OccAgent agent = p.v1;
      if (reservedSpotsCount == requiredAttachedAgentsCount) {
        break;
      }
      // An agent that already holds a spot keeps it, even if it asked again.
      if (reservedSpots.get(agent) != null) {
        continue;
      }
      if (remainingFreeAttachedAgentsPositions.isEmpty()) {
        break;
      } else {
        Integer spot = remainingFreeAttachedAgentsPositions.poll();
        reservedSpotsCount += 1;
        reservedSpots.put(agent, spot);
      }
    }
    // Requests not granted are discarded, so an agent must request again on a later update.
    reservations.clear();
  }

  private void updateStuckTime(KB kb, double time_mult) {
    if (d_nextLoc != null) {
      // Only counts while a next location exists; each stuck step adds time_mult, and any step
      // that is not stuck resets the total to zero.
      stuckTime = isStuckOrientSafe(kb) ? stuckTime + time_mult : 0.0;
    }
  }

  @Override
  public boolean init(KB kb, Param params) {
    if (!super.init(kb, params)) {
      return false;
    }

    remainingFreeAttachedAgentsPositions = new PriorityQueue<>();

    // Slot positions are traced before any slot index enters the heap, and the zero-length update
    // then sets the flags, the leader and the points without advancing stuck time.
    updateAttachedAgentsPositions(kb, d_occ.loc, d_occ.orient, Filters.alwaysTrue());
    for (int i = 0; i < attachedAgentsPositions.length; i++) {
      remainingFreeAttachedAgentsPositions.add(i);
    }
    update(kb, params, 0.0);
    return true;
  }

  public PolygonShape transformShape(Point3d pos, Vector3d orient) {
    return getShape().transform(pos, orient, useOuterPoints);
  }

  public PolygonShape rotateShape(Vector3d d) {
    return rotateShape(getShape(), d);
  }

  // Transforms the given shape to the agent's position with the given orientation.
  public PolygonShape rotateShape(PolygonShape shape, Vector3d orient) {
    return shape.transform(getPos(), orient, useOuterPoints);
  }

  public Point3d[] getUpdatedPoints(Point3d pos, Vector3d orient) {
    return getShape().getUpdatedPoints(pos, orient, useOuterPoints);
  }

  @Override
  public PolygonShape getShape() {
    return (PolygonShape) getOcc().bodyShape;
  }

  /**
   * Each static slot offset is moved to the vehicle's position and rotated about it by the angle
   * between (1, 0, z) and the orientation, then moved onto the mesh by traceSlot.
   */
  private void updateAttachedAgentsPositions(KB kb, Point3d position, Vector3d orient,
      Predicate<PathChange> transientPathFilter) {
    Point3d staticTransformOrigin = new Point3d(0, 0, 0);
    staticTransformOrigin.add(position);

    // indexed by position of each attached agent
    OccAgent[] reservedBySlot = new OccAgent[body.getStaticAttachedAgentsPositions().size()];
    for (Map.Entry<OccAgent, Integer> spot : reservedSpots.entrySet()) {
      reservedBySlot[spot.getValue()] = spot.getKey();
    }

    // Traces from the vehicle's location and, if the slot had an on-mesh point before, also from
    // that point, keeping whichever ends closer in 2D to the target.
    TriFunction<OccAgent, TriPoint, Point3d, TriPoint> traceSlot = (OccAgent a, TriPoint prev, Point3d to) -> {
      Predicate<PathChange> transFilter = transientPathFilter;
      Pair<WingedEdge, DoorDir> targetDoor = getTargetDoor(false);
      // when heading for a door, add an extra restriction to stay on the correct side
      if (targetDoor != null) {
        transFilter = Filters.and(transFilter,
            Filters.or(PathFilters.filterEdges(EdgeFilters.rejectAllFlowrateDoors(kb)),
                PathFilters.acceptDoorDir(targetDoor.v1, targetDoor.v2)));
      }
      // For an empty, unreserved slot this returns the target with no triangle, which forces a new
      // trace on the next update.
      TriPoint next =
          findPointOnMesh(VehicleAgent.this.getLoc(), to, a, transFilter);
      if (a == null || prev == null || prev.tri == null) {
        return next;
      }
      double curDist = Util.dist2d(next.p, to);
      TriPoint prevMeshEnd = findPointOnMesh(prev, to, a, transFilter);
      double prevDist = Util.dist2d(prevMeshEnd.p, to);
      return curDist <= prevDist ? next : prevMeshEnd;
    };
    for (int i = 0; i < body.getStaticAttachedAgentsPositions().size(); ++i) {
      Point3d staticLoc = body.getStaticAttachedAgentsPositions().get(i);
      Point3d staticTransform = new Point3d(staticLoc);
      staticTransform.add(position);

      PolygonShape.rotatePoint(staticTransform, staticTransformOrigin, Inter.angle(new Vector3d(1, 0, position.z), orient));
      TriPoint oldTp = attachedAgentsPositions[i];
      OccAgent curAt = attachedAgents[i];
      if (curAt == null) {
        curAt = reservedBySlot[i];
      }
      // An unchanged target with an on-mesh result reuses the last TriPoint and skips the trace.
      attachedAgentsPositions[i] = staticTransform.equals(oldTp.p) && oldTp.tri != null
          ? oldTp
          : traceSlot.apply(curAt, oldTp, staticTransform);
    }
  }

  /**
   * Walks a cylinder, whose radius is the smaller of the two agents' radii, toward the target step
   * by step, and slides along any wall it hits.
   */
  private TriPoint findPointOnMesh(TriPoint from, Point3d to, OccAgent other,
      Predicate<PathChange> transientPathFilter) {
    Mesh mesh = kb.getMesh();
    if (other == null) { // no agent to place
      return new TriPoint(null, to);
    }
    double r = Math.min(getRadius(), other != null ? other.getRadius() : Double.POSITIVE_INFINITY);
    final double epsilon = 0.1;
    TriPoint lastLocation = from;
    Vector3d idealDirection = Util3D.vector(from.p, to);
    idealDirection.z = 0.0;
    double lastDist = idealDirection.length();
    double prevDist;
    // Stops when within 0.1 m in 2D, when the trace fails, or when a step does not get closer,
    // returning the best point reached.
    while (true) {
      prevDist = lastDist;
      if (lastDist <= epsilon) {
        return lastLocation;
      }
      Mesh.ShapeTrace trace = mesh.traceMovingShape(lastLocation, idealDirection, transientPathFilter, 1,
          new CylinderShape(lastLocation.p, r, 0, idealDirection, d_occ.id));
      if (trace == null) {
        return lastLocation;
      } else {
        lastDist = Util.dist2d(trace.loc.p, to);
        if (lastDist >= prevDist) { //next is actually worse than 'from'
          return lastLocation;
        }
        if (lastDist <= epsilon) {
          return trace.loc;
        }
        lastLocation = trace.loc;
        prevDist = lastDist;
        idealDirection = Util3D.vector(lastLocation.p, to);
        idealDirection.z = 0.0;
        // After hitting a boundary, the direction is projected along that wall, so the next trace
        // slides instead of pushing into it.
        if (trace.boundary != null) {
          WallSlider alternativeSlider = new WallSlider(lastLocation.p, transientPathFilter,
              Collections.singletonList(trace.boundary));
          idealDirection = alternativeSlider.slide(idealDirection, false);
        }
      }
    }
  }

  public VehicleBody getBody() {
    return body;
  }

  public double getStuckTime() {
    return stuckTime;
  }

  public boolean getFreePass() {
    return freePass;
  }

  public void setFreePass(boolean freePass) {
    this.freePass = freePass;
  }

  /**
   * Like isStuckOrientSafe, but also false while the occupant is waiting.
   */
  public boolean isStuckOrient(KB kb) {
    if (d_occ.waiting || !isStuckOrientSafe(kb)) {
      return false;
    }
    return true;
  }

  public boolean isStuckOrientSafe(KB kb) {
    if (isDone()) {
      return false;
    }
    // Stuck means that the behavior is waiting, that velocity is almost perpendicular to the seek
    // direction or the agent is slow, and that the orientation has turned by no more than 9° (π/20
    // rad) since the last update.
    return isBehaviorWaiting() && (compareAngle2d(getVel(), getSeekDir(), Math.cos(Math.toRadians(89.999))) > 0
        || isSlow(kb, d_occ.vel.length(), 0.5))
        && compareAngle2d(prevOrient, occ.orient, Math.cos(0.15707963267948966)) <= 0;
  }

  /**
   * Returns a positive value when the absolute cosine between a and b in the xy-plane is below
   * cos; a zero-length vector gives NaN, which Double.compare ranks above cos, so the result is
   * negative.
   */
  private static int compareAngle2d(Vector3d a, Vector3d b, double cos) {
    double aRec = 1.0d / len2d(a);
    double bRec = 1.0d / len2d(b);
    double result = dot(aRec * a.x, aRec * a.y, bRec * b.x, bRec * b.y);
    return Double.compare(cos, Math.abs(result));
  }

  private static double len2d(Vector3d a) {
    return Math.sqrt(a.x * a.x + a.y * a.y);
  }

  private static double dot(double ax, double ay, double bx, double by) {
    return ax * bx + ay * by;
  }

  /**
   * Uses a 1e-9 tolerance, so a stuck time equal to the limit counts.
   */
  public boolean isStuckForAtLeast(KB kb, double time) {
    return theUtil.ge(stuckTime, time, 1.0e-9) && isStuckOrient(kb);
  }

  /**
   * A backup source is unwrapped to its desired slot; only an AttachmentTpSrc can attach, and the
   * agent then becomes passive and follows this vehicle as its leader.
   */
  public synchronized boolean attachAgent(OccAgent agent, ITpSource src) {
    if (src instanceof ITpSource.BackupTpSource) {
      src = ((ITpSource.BackupTpSource) src).desired;
    }
    assert (src instanceof AttachmentTpSrc);
    if (!(src instanceof AttachmentTpSrc)) {
      return false;
    }
    int attachmentIx = ((AttachmentTpSrc) src).ix;
    assert attachmentIx != -1;
    attachedAgents[attachmentIx] = agent;
    indexMap.put(agent, attachmentIx);
    agent.getOcc().isPassive = true; // withdraw from general actions
    agent.getOcc().formationLeader = this;
    attachedAgentsCount += 1;
    return true;
  }

  public boolean isFullyOccupied() {
    return isFullyOccupied;
  }

  public boolean isUnoccupied() {
    return isUnoccupied;
  }

  public boolean shouldDetach() {
    return detach || isDone();
  }

  // remove the agent from attachedAgents
  public synchronized void detachAgent(OccAgent a) {
    for (int i = 0; i < attachedAgents.length; i++) {
      if (attachedAgents[i] != null && attachedAgents[i].equals(a)) {
        attachedAgents[i] = null;
        indexMap.remove(a);
        a.getOcc().isPassive = false; // rejoin general pool
        a.getOcc().formationLeader = null; // remove from formation
        attachedAgentsCount -= 1;
        cancelReservation(a);
        break;
      }
    }
  }

  /*
   * Queues a reservation request; pending requests are resolved during the next update.
   * To know where an agent has been assigned to, use getReservedSpot
   */
  public synchronized void requestReservation(OccAgent a, double dist) {
    reservations.add(new Pair<>(a, dist));
  }

  /**
   * Returns false when the agent holds no spot; otherwise it gives the slot index back to the free
   * heap.
   */
  public synchronized boolean cancelReservation(OccAgent a) {
    Integer i = reservedSpots.get(a);

    if (i == null) {
      return false;
    }

    reservedSpots.remove(a);
    reservedSpotsCount -= 1;
    remainingFreeAttachedAgentsPositions.add(i);
    return true;
  }

  public AttachmentTpSrc getReservedSpot(OccAgent a) {
    Integer i = reservedSpots.get(a);
    if (i == null) {
      return null;
    } else {
      return new AttachmentTpSrc(this, i);
    }
  }

  public ITpSource getReservedSpotWithBackup(OccAgent a) {
    AttachmentTpSrc tpt = getReservedSpot(a);
    if (tpt == null) {
      return null;
    }
    // The vehicle itself serves as a fallback target when the slot point cannot be used.
    return new ITpSource.BackupTpSource(tpt, new ITpSource.AgentTpSource(this));
  }

  /**
   * Must only be called for an attached agent; the index comes from the map filled in attachAgent.
   */
  public synchronized ITpSource getAttachedAgentsPos(OccAgent a) {
    Integer i = indexMap.get(a);
    assert i != null;
    return new AttachmentTpSrc(this, i);
  }

  public boolean isAttached(OccAgent agent) {
    for (int i = 0; i < attachedAgents.length; i++) {
      if (attachedAgents[i] != null && attachedAgents[i].equals(agent)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The set is backed by the live map, so it changes with later reservations and cancellations.
   */
  public Set<OccAgent> getReservedSpots() {
    return reservedSpots.keySet();
  }


  public boolean isPartiallyReserved() {
    return reservedSpotsCount > 0 && reservedSpotsCount < requiredAttachedAgentsCount;
  }

  public boolean isFullyReserved() {
    return reservedSpotsCount == requiredAttachedAgentsCount;
  }

  public int getMissingReservationCount() {
    return requiredAttachedAgentsCount - reservedSpotsCount;
  }

  public int getMissingAttachedAgentsCount() {
    return requiredAttachedAgentsCount - attachedAgentsCount;
  }

  public int getAttachedAgentsCount() {
    return attachedAgentsCount;
  }

  public int getRequiredAttachedAgentsCount() {
    return requiredAttachedAgentsCount;
  }

  @Override public int getCorrespondingOccCount() {
    return correspondingOccCount;
  }

  public List<OccAgent> getFormation() {
    List<OccAgent> l = new ArrayList<>();
    this.getFormation(l::add);
    return l;
  }

  /**
   * The vehicle itself comes first, followed by the filled slots in index order.
   */
  public void getFormation(Consumer<OccAgent> c) {
    c.accept(this);
    for (OccAgent helper : attachedAgents) {
      if (helper != null) {
        c.accept(helper);
      }
    }
  }

  /**
   * Helpers count one each and the vehicle counts as its equivalent occupants; for example, 2
   * helpers with a count of 6 gives 3 − 1 + 6 = 8.
   */
  public int getFormationCorrespondingOccCount() {
    return getFormation().size() - 1 + getCorrespondingOccCount();
  }

  @Override
  public int getFormationSize() {
    return getFormation().size();
  }

  /*
   * Mark door free pass status
   */
  public void formationCrossingDoor(DoorQueue queue, OccAgent crossing, DoorDir dir) {
    // The first report for a queue sets the direction and fixes the members; a later crossing in
    // that direction marks a member across, and one in the other direction marks it back.
    DoorCrossing dc = freePassDoors.get(queue);
    if (dc == null) {
      // Every attached helper is tracked, plus the vehicle itself; an empty slot never crosses.
      List<OccAgent> l = new ArrayList<>(Arrays.asList(attachedAgents));
      l.removeIf(a -> a == null);
      l.add(this); // attachedAgents does not contain this vehicle itself
      dc = new DoorCrossing(l, dir);
      freePassDoors.put(queue, dc);
    }
    if (dir.equals(dc.doorDir)) {
      dc.addCrossing(crossing);
    } else {
      dc.removeCrossing(crossing);
    }
    // The record is dropped once every member is across or every member is back, and
    // isFreePassDoor then returns false for that queue.
    if (dc.allCrossed() || dc.allBackedUp()) {
      freePassDoors.remove(queue);
    }
  }

  public boolean isFreePassDoor(DoorQueue q) {
    return freePassDoors.containsKey(q);
  }

  public boolean isPartiallyInNodeFormation(ANode node) {
    for (OccAgent o : getFormation()) {
      if (o.getOcc().curNode.equals(node)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected OccAnim calcAnim(TriPoint nextLoc, Vector3d nextOrient) {
    // A wheelchair shows idle whenever a helper is attached, so a pushed chair plays no
    // self-propelled animation.
    switch (body.animType) {
    case BED:
      return OccAnim.IDLEBEDFLAT;
    case WHEELCHAIR:
      if(attachedAgentsCount > 0)
        return OccAnim.WHEELCHAIR_IDLE;
      if(super.calcAnim(nextLoc, nextOrient).isIdle()) 
        return OccAnim.WHEELCHAIR_IDLE;
      return OccAnim.MOVE_WHEELCHAIR;
    default:
      return super.calcAnim(nextLoc, nextOrient);

    }
     
  }

  /**
   * Tracks, per formation member, whether it is on the far side of one door in the direction the
   * first crossing used.
   */
  private static class DoorCrossing implements Serializable {
    static final long serialVersionUID = 1L;
    private HashMap<OccAgent, Boolean> passedThrough = new HashMap<>();
    private DoorDir doorDir;

    public DoorCrossing(List<OccAgent> agents, DoorDir dir) {
      this.doorDir = dir;
      for (OccAgent agent : agents) {
        passedThrough.put(agent, false);
      }
    }

    /**
     * True only when every member is marked crossed; with no members it is also true.
     */
    public boolean allCrossed() {
      for (Boolean b : passedThrough.values()) {
        if (!b) {
          return false;
        }
      }
      return true;
    }

    /**
     * True only when no member is marked crossed.
     */
    public boolean allBackedUp() {
      for (Boolean b : passedThrough.values()) {
        if (b) {
          return false;
        }
      }
      return true;
    }

    public void addCrossing(OccAgent a) {
      passedThrough.put(a, true);
    }

    public void removeCrossing(OccAgent a) {
      passedThrough.put(a, false);
    }
  }
}
