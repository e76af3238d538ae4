/*
 * Chooses an occupant's velocity and facing on each steering update by scoring a list of candidate
 * directions against weighted behavior costs and keeping the cheapest. steer() returns a cached
 * Steer until the agent's next update time. Otherwise the outer getLowestCostDir builds an
 * OccInfo, lets the seek calculator produce seek info and candidates, builds Senses with neighbor
 * filters, and runs the inner candidate evaluation. If that result stalls or turns away from the
 * seek direction, the outer method escalates through a cycle-breaker or free pass, a
 * raised-priority retry loop, and finally ignoring the blocking neighbors for collision. CostAccum
 * carries per-candidate and best-so-far costs through the loop, and Dir carries the chosen result
 * with its InvSteerMeta timers.
 */
package inferno.sim.steering.inverse;

import inferno.data2.NavigateMeshData;
import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class NavigateMesh implements ISteeringBehavior, Serializable {
   static final long serialVersionUID = 1;

   /**
    * A candidate whose accumulated cost is at or below this value ends the search at once; above
    * it, later candidates are still tried.
    */
   private static final double LOWCOST_THRESHHOLD = 0.01;
   private static final int HIGH_PRIORITY_GHOST_THRESHOLD = 2;

   /**
    * Supplies seek info, candidate directions, behavior weights and the seek cost. setSeekCostCalc
    * can replace it between updates.
    */
   private ISeekCalc d_seek;
   /**
    * Extra costs applied with weight 1.0 after the built-in behaviors. Their sensing radii can
    * also widen the neighbor sensing radius.
    */
   private ICostCalc[] d_additionalCalcs;

   /**
    * Returned unchanged by steer() until the sim time reaches d_nextSteerTime; while it is null,
    * the next call always recomputes.
    */
   private Steer d_lastSteer = null;
   private double d_nextSteerTime = 0;   // set to force steering calc

   /**
    * The varargs array may be empty, in which case only the built-in behaviors contribute.
    */
   public NavigateMesh(ISeekCalc seek, ICostCalc... additionalCalcs) {
      this.d_seek = seek;
      this.d_additionalCalcs = additionalCalcs;
   }

   public void doorCrossed(double time, OccAgent oa, DoorQueue crossedQueue) {
      d_seek.doorCrossed(time, oa, crossedQueue);
   }

   public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
      return d_seek.generateSeekCurve(kb, oa);
   }

   public PathFollow getPathFollow(OccAgent oa) {
      return d_seek.getPathFollow(oa);
   }

   public String getName() {
      return "Inverse-steering Mesh Navigation";
   }

   /**
    * The cached d_lastSteer is not cleared, so the new calculator takes effect only at the next
    * scheduled steering update.
    */
   public void setSeekCostCalc(ISeekCalc seek) {
      this.d_seek = seek;
   }

   public double getTimeLimit(KB kb, OccAgent oa) {
      return d_seek.getTimeLimit(kb, oa);
   }

   /**
    * ge with a 1e-6 tolerance counts a time just short of d_nextSteerTime as reached, so tiny
    * floating errors cannot delay an update by a whole cycle.
    */
   private boolean isSteeringDirty(KB kb) {
      return d_lastSteer == null ||
             theUtil.ge(kb.getCurrentSimTime(), d_nextSteerTime, 1e-6);
   }

   /**
    * acceptFilter only limits which neighbors the main sensing filter keeps; the result is cached
    * in d_lastSteer and reused until the agent's next update.
    */
   public Steer steer(KB kb, OccAgent oa, SeekCurve curve, Predicate<OccAgent> acceptFilter) {
      if (!isSteeringDirty(kb)) {
         return d_lastSteer;
      }

      Dir dir = getLowestCostDir(kb, oa, curve, acceptFilter);

      // A zero direction (the fallback when no candidate was accepted) yields zero velocity
      // whatever speed is reported.
      Vector3d vel = Util3D.scale(dir.dir, dir.speed);

      assert Util.isValid(vel);
      Vector3d orient;
      // A waiting agent faces its motion, or keeps its current facing when it is not moving.
      if (oa.isWaiting(kb)) {
         orient = (vel.lengthSquared() == 0) ? oa.getDirFacing() : Util3D.normalize(vel);
      } else {
         // The seek curve's tangent at parameter 0 is the fallback facing when nothing better is
         // available.
         Vector3d curveDir = curve.curve.getTangent(0);
         if (dir.orient != null) {
            orient = dir.orient;
         } else if (false && (oa.getOcc().bodyShape instanceof PolygonShape) && vel.lengthSquared() == 0) {
            orient = oa.getDirFacing();
         } else if (vel.lengthSquared() == 0) {
            orient = curveDir;
         } else if (vel.dot(curveDir) < 0) {
            orient = Util3D.negate(vel);
         } else {
            orient = new Vector3d(vel);
         }
         // Normalizes in place, so when dir.orient was used, that Dir's vector is normalized too.
         orient.normalize();
      }
      // Meta that is not valid for the current state is dropped rather than carried into the
      // Steer.
      InvSteerMeta meta = dir.meta.isValidMeta(kb) ? dir.meta : null;

      // Only the first avoided occupant is forwarded, and the Steer receives a one-element array
      // that holds null when nothing was avoided.
      OccAgent preferredAvoidance = (dir.avoidOccs.length == 0) ? null : dir.avoidOccs[0];

      d_lastSteer =
              new Steer(meta, vel, orient, dir.priority, dir.squeezeFactor, dir.collisionFilter,
                      new OccAgent[] {preferredAvoidance});
      // The cache expires after the occupant's reaction time, as computed by calcNextUpdate.
      d_nextSteerTime = oa.calcNextUpdate(kb, oa.getOcc().reacTime);
      return d_lastSteer;
   }

   /**
    * Runs a first pass at lowered priority. It returns that result unless the agent is seeking,
    * blocked or turning sharply, and past tRaisedPriorityBegin. In that case it escalates, and
    * each returned Dir's meta carries the new raised-priority timers and filter.
    */
   private Dir getLowestCostDir(KB kb, OccAgent oa, SeekCurve curve,
                                Predicate<OccAgent> acceptFilter) {
      if (KB.DEBUG_STEERING && oa.isSelected()) {
         System.out.printf("Selected Agent (t=%s):%n", kb.getCurrentSimTime());
      }

      // Starts at lowered priority with no collision exclusions. For a vehicle already holding a
      // free pass, the free-pass geometry collision shape is used.
      OccInfo oi =
              new OccInfo(oa, oa.getShape(),
                      oa.getGeomCollisionShape(kb, oa instanceof VehicleAgent && ((VehicleAgent) oa)
                              .getFreePass()),
                      OccPriority.lower(oa.getOcc().priority), Filters.acceptAll(),
                      InvSteerUtil.getSteerMeta(oa).raisedPriorityFilter,
                      new OccInfo.CachedData(kb, oa));

      // The seek calculator is initialized first because the separation, seek info and sensing
      // calls below depend on that state.
      d_seek.init(kb, oi, curve.curve);
      IdleSeparation sep = d_seek.getSeparation(kb, oa);
      SeekInfo seekInfo = d_seek.getSeekInfo(kb, oi, curve);

      double sensingRadius = sep.getSensingRadius(kb, oi);

      // For polygon bodies this replaces the separation radius outright. For example, an enclosing
      // radius of 2 gives 2 * 2 * 1.1 = 4.4.
      if (oi.oa.getOcc().bodyShape instanceof PolygonShape) {
         // polygon agents need room for arbitrary orientations relative to each other
         sensingRadius = 2 * oi.oa.getOcc().bodyShape.getEnclosingRadius() * 1.1;
      }

      // The neighbor radius must cover both separation sensing and occupant avoidance, so the
      // larger of the two is used.
      double maxneighborsensingRadius = Math.max(sensingRadius, AvoidOccs.getSensingRadius(kb, oi, sep.getSepDist()));

      for (ICostCalc calc : d_additionalCalcs) {
         double r = calc.getOccSensingRadius(kb, oa);
         if (r > maxneighborsensingRadius) {
            maxneighborsensingRadius = r;
         }
      }

      double fieldOfView = d_seek.getSensingFOV(kb, oi);
      double walllayerSensingRadius = SeekWallSeparation.getWallSensingRadius(kb, oi, fieldOfView);

      List<Senses.AgentFilter> afs = new ArrayList<Senses.AgentFilter>();
      // This same key is queried in getSpeedFromDensity, so the density estimate sees exactly the
      // neighbors this filter admits.
      afs.add(new Senses.AgentFilter(-1348979970, acceptFilter, maxneighborsensingRadius, fieldOfView));

      // The lane filter is optional and is added only when LaneBehavior returns one.
      Senses.AgentFilter lf = LaneBehavior.getAgentFilter(oi, seekInfo);
      if(lf != null)
         afs.add(lf);

      InvSteerMeta meta = InvSteerUtil.getSteerMeta(oa);
      // Sense memory from the previous meta is reused when present. The memory in use is stored
      // into the meta of whichever Dir this method returns.
      Senses senses =
              new Senses(kb, meta.senseMemory != null ? meta.senseMemory : new Senses.Memory(), oa, curve.curve, curve.wallSlider, walllayerSensingRadius, afs);
      // Separation is initialized only after Senses exists, because it takes the senses as input.
      sep.init(kb, curve.wallSlider, oi, seekInfo, senses);

      Dir moveDir =
              getLowestCostDir(kb, oi, seekInfo, d_seek.getSeekDirs(kb, oi, seekInfo, sep), senses,
                      sep);
      // Meta is fetched again so the escalation checks below use what getSteerMeta returns after
      // the first evaluation.
      meta = InvSteerUtil.getSteerMeta(oa);
      // A vehicle counts as stuck after at least 0.25 of being stuck.
      boolean isStuck = oi.oa instanceof VehicleAgent && ((VehicleAgent) oi.oa).isStuckForAtLeast(kb, 0.25);
      // if we have been raising priority for too long, no temp stops, so disable raising priority:
      if (meta.tRaisedPriorityEnd != 0 && kb.getCurrentSimTime() > meta.tRaisedPriorityEnd) {
         isStuck = false;
      }
      // The free pass is cleared before deciding. It is re-granted below only if getFreePass or
      // the cycle breaker allows it.
      if (oa instanceof VehicleAgent) {
         ((VehicleAgent) oa).setFreePass(false);
      }
      // Escalation requires four things. The agent must be seeking. The first pass must be stuck,
      // stopped, not moving forward (dot with seekDir at most about 0), lane leading, or turning
      // 22.5 degrees or more from the current velocity. The time must be past
      // tRaisedPriorityBegin. There must be someone to avoid, or the agent must be stuck.
      boolean needPriority =
              seekInfo.seeking && (isStuck || moveDir.speed == 0 ||
                      theUtil.le0(moveDir.dir.dot(seekInfo.seekDir), 1e-9) ||
                      moveDir.isLaneLeader || checkAngleToCurVel(moveDir, oi.oa.getVel(), meta.tRaisedPriorityEnd, kb.getCurrentSimTime()))
                      && kb.getCurrentSimTime() >= meta.tRaisedPriorityBegin &&
                      (isStuck || moveDir.avoidOccs.length > 0);
      // No escalation: the first-pass result is kept, the raised-priority end is reset to 0 and
      // the begin time preserved, and no neighbor is granted raised priority.
      if (!needPriority) {
         return new Dir(moveDir.dir, moveDir.speed, moveDir.priority, moveDir.squeezeFactor,
                 moveDir.avoidOccs, moveDir.collisionFilter,
                 new InvSteerMeta(0.0, meta.tRaisedPriorityBegin, Filters.rejectAll(),
                         senses.getMemory(), moveDir.meta.memento), moveDir.isLaneLeader, moveDir.orient);
      }

      AvoidOccs.FreePassResult fp;
      // A cycle breaker gets a free pass without consulting AvoidOccs when any occupant it is
      // avoiding belongs to the cycle it must break.
      if (kb.getCycleBreaker().isCycleBreaker(oa) &&
              containsAny(kb.getCycleBreaker().getCycleToBreak(oa), Arrays.asList(moveDir.avoidOccs))) {
         fp = AvoidOccs.FreePassResult.pass();
      } else {
         fp =
                 AvoidOccs.getFreePass(kb, oa, senses, moveDir.avoidOccs, seekInfo,
                         moveDir.isLaneLeader);
      }
      if (oa instanceof VehicleAgent) {
         VehicleAgent vOa = (VehicleAgent) oa;
         vOa.setFreePass(fp.freePass);
      }
      if (!fp.freePass) {
         // A stuck vehicle with no free pass gets one retry using the free-pass geometry, but only
         // when its collision shape clips a boundary.
         if (isStuck && oa instanceof VehicleAgent && kb.clipsBoundary(oa.getOcc(), oi.shapeGeom)) {
            VehicleAgent vOa = (VehicleAgent) oa;
            vOa.setFreePass(true);
            oi = new OccInfo(oi.oa, oi.shapeAgents, oi.oa.getGeomCollisionShape(kb, true),
                    oi.priority, oi.collisionFilter, oi.raisedPriorityFilter, oi.cache);
            // try again with the free-pass collision shape
            Dir dir2 = getLowestCostDir(kb, oi, seekInfo, d_seek.getSeekDirs(kb, oi, seekInfo, sep),
                    senses, sep);
            // The retry is accepted only if it makes forward progress: speed above 0 and a
            // positive dot product with the seek direction.
            if (theUtil.gt0(dir2.dir.dot(seekInfo.seekDir), 1e-9) &&
                    dir2.speed > 0) {
               return new Dir(dir2.dir, dir2.speed, dir2.priority, dir2.squeezeFactor,
                       dir2.avoidOccs, dir2.collisionFilter,
                       new InvSteerMeta(0.0, 0.0, oi.raisedPriorityFilter, senses.getMemory(),
                               dir2.meta.memento), dir2.isLaneLeader, dir2.orient);
            }
            // The retry did not help, so the free pass granted for it is withdrawn.
            vOa.setFreePass(false);
         }
         // Denied escalation keeps the first-pass motion at the current (lowered) priority. It
         // reports only the occupant named by the free-pass result as avoided, and clears both
         // timers.
         return new Dir(moveDir.dir, moveDir.speed, oi.priority, moveDir.squeezeFactor,
                 new OccAgent[] {fp.avoidOcc}, moveDir.collisionFilter, new InvSteerMeta(0.0, 0.0,
                 Filters.rejectAll(), senses.getMemory(), moveDir.meta.memento), moveDir.isLaneLeader, moveDir.orient);
      }

      // Priority is raised from the lowered value used in the first pass.
      double priority = OccPriority.raise(oi.priority);
      // The previous Steer's collision filter is inherited, so neighbors excluded from collision
      // on an earlier update stay excluded.
      Predicate<OccAgent> collisionFilter = (oa.getLastSteer() != null) ?
              oa.getLastSteer().collisionFilter :
              Filters.acceptAll();
      // The first-pass avoided occupants are added to the filter of neighbors granted raised
      // priority, alongside those already in the meta.
      Predicate<OccAgent> raisedPriorityFilter = getRaisedPriorityFilter(meta, moveDir.avoidOccs);

      // recompute with raised priority (and the free pass, if granted)
      while (true) {
         // Each retry squeezes the agent to its minimum collision factor before recomputing.
         double factor = oi.oa.getOcc().getCollisionFactor(oi.oa.getOcc().minSqueezeFactor);
         oi = new OccInfo(oi.oa, oi.oa.getCollisionShape(factor),
                 oi.oa.getGeomCollisionShape(kb, oa instanceof VehicleAgent && (
                         (VehicleAgent) oa).getFreePass()), priority, collisionFilter,
                 raisedPriorityFilter, oi.cache);
         sep.init(kb, curve.wallSlider, oi, seekInfo, senses);

         // TODO: Figure out if we should just recalculate everything here in event of lane change
         // e.g. crosswalk -> lane
         Dir newDir =
                 getLowestCostDir(kb, oi, seekInfo, d_seek.getSeekDirs(kb, oi, seekInfo, sep),
                         senses, sep);

         // moveDir is not reassigned in this loop, so these are always the first-pass avoided
         // occupants.
         OccAgent[] oldAvoids = moveDir.avoidOccs;

         // The loop returns when the raised priority differs from the occupant's base priority, or
         // when the new direction moves forward. The raised-priority end is then set to now plus
         // persistTime.
         if (oa.getOcc().priority != oi.priority ||
                 (theUtil.gt0(newDir.dir.dot(seekInfo.seekDir), 1e-9) &&
                         newDir.speed > 0)) {
            // we don't need to hit the brakes / we found a direction
            return new Dir(newDir.dir, newDir.speed, newDir.priority, newDir.squeezeFactor,
                    newDir.avoidOccs, newDir.collisionFilter,
                    new InvSteerMeta(kb.getCurrentSimTime() + oa.getOcc().persistTime, 0.0,
                            getRaisedPriorityFilter(meta, oldAvoids), senses.getMemory(),
                            newDir.meta.memento), newDir.isLaneLeader, newDir.orient);
         }
         // Inside an existing raised-priority period with no usable direction, the agent stops. A
         // polygon body keeps the first-pass direction, presumably to hold its facing; others get
         // a zero vector.
         if (oa.getLastSteer() != null &&
                 kb.getCurrentSimTime() < meta.tRaisedPriorityEnd) {
            // existing timer not expired and we raised priority, but lowest cost directions don't work,
            //    so speed should be 0:
            // (only if we are in the process of temporarily stopping):
            Vector3d tempDir = (oi.oa.getOcc().bodyShape instanceof PolygonShape) ?
                    moveDir.dir : new Vector3d(0, 0, 0);
            return new Dir(tempDir, 0.0, newDir.priority, newDir.squeezeFactor,
                    newDir.avoidOccs, newDir.collisionFilter,
                    new InvSteerMeta(meta.tRaisedPriorityEnd, 0.0, getRaisedPriorityFilter(meta,
                            oldAvoids), senses.getMemory(),
                            newDir.meta.memento), newDir.isLaneLeader, newDir.orient);
         }
         // A second pass happens only when the collision filter still accepts everyone and there
         // are occupants to exclude; otherwise the loop ends here.
         if (!Filters.alwaysTrue(collisionFilter) || moveDir.avoidOccs.length <= 0) {
            break;
         }
         if (KB.DEBUG_STEERING) {
            System.out.printf("Occupant stuck - becoming non-corporeal: t=%g, occ=%s%n",
                    kb.getCurrentSimTime(), oa.getOcc().name);
         }

         // The next pass treats the first-pass avoided occupants as non-colliding.
         collisionFilter = Filters.reject(moveDir.avoidOccs); // stuck - become non-corporeal!
      }

      // All escalation failed: the first-pass result is returned with tRaisedPriorityBegin set to
      // now plus persistTime. That value blocks needPriority until the time passes.
      return new Dir(moveDir.dir, moveDir.speed, moveDir.priority, moveDir.squeezeFactor,
              moveDir.avoidOccs, moveDir.collisionFilter,
              new InvSteerMeta(0, kb.getCurrentSimTime() + oa.getOcc().persistTime,
                      Filters.rejectAll(), senses.getMemory(), moveDir.meta.memento),
              moveDir.isLaneLeader, moveDir.orient);
   }

   /**
    * Returns true only inside the raised-priority period and while moving, when the chosen
    * direction is at least 22.5 degrees from the velocity (cos(pi/8) ≈ 0.924). For example, a
    * 30-degree turn gives a dot of 0.866, which is at most 0.924, so the result is true.
    */
   private boolean checkAngleToCurVel(Dir moveDir, Vector3d velocity, double raisedEnd, double time) {
      if (raisedEnd < time)
         return false;

      if (theUtil.eq(velocity.length(), 0.0, 1e-6))
         return false;

      Vector3d toDir = new Vector3d(moveDir.dir);
      Vector3d lastV = new Vector3d(velocity);
      toDir.normalize();
      lastV.normalize();

      return theUtil.le(toDir.dot(lastV), Math.cos(Math.PI/8), 1e-6);
   }

   /**
    * Matches with the collection's own contains, so equality follows the elements' equals.
    */
   private static boolean containsAny(Collection col, Collection<?> items) {
      for (Object item : items) {
         if (col.contains(item)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Rotates about the z axis and keeps z. For example, (1,0,0) rotated by pi/2 gives roughly
    * (0,1,0).
    */
   private Vector3d rotate(Vector3d vec, double theta) {
      double x = vec.x * Math.cos(theta) - vec.y * Math.sin(theta);
      double y = vec.x * Math.sin(theta) + vec.y * Math.cos(theta);
      return new Vector3d(x, y, vec.z);
   }

   /**
    * Merges the avoid arrays in order. The first array is taken as is; later arrays add only
    * occupants not yet listed. The result accepts those occupants or anything the meta's
    * raised-priority filter accepts.
    */
   @SafeVarargs
   private static Predicate<OccAgent> getRaisedPriorityFilter(InvSteerMeta meta,
                                                              OccAgent[]... allAvoids) {
      List<OccAgent> avoids = new ArrayList<OccAgent>();
      if (allAvoids.length > 0) {
         avoids.addAll(Arrays.asList(allAvoids[0]));
         for (int i = 1; i < allAvoids.length; i++) {
            for (OccAgent avoid : allAvoids[i]) {
               if (!avoids.contains(avoid)) {
                  avoids.add(avoid);
               }
            }
         }
      }
      return Filters.or(Filters.accept(avoids), meta.raisedPriorityFilter);
   }

   /**
    * Horizontal distance that ignores z. For example, (0,0,0) and (3,4,9) are 5 apart.
    */
   private static double dist2d(Point3d p1, Point3d p2) {
      double x = p1.x - p2.x;
      double y = p1.y - p2.y;
      return Math.sqrt(x * x + y * y);
   }

   /**
    * Estimates a density-limited speed along vel, or along the curve tangent when vel is null,
    * projected onto the xy plane. It falls back to the cached max speed when there is no seek
    * direction, the projected direction has no length, or the measured density is 0.
    */
   private double getSpeedFromDensity(KB kb, OccInfo oi, Vector3d vel, Senses senses,
                                      SeekInfo si) {
      if (si.seekDir == null) {
         return oi.cache.maxVel;
      }
      Vector3d v = vel == null ? si.seekCurve.getTangent(0) : vel;
      Vector2d velDir = new Vector2d(v.x, v.y);
      if (Util2D.safeNormalize(velDir, 1e-9) == 0) {
         return oi.cache.maxVel;
      }
      Collection<OccAgent> oas = senses.getNearOccs(-1348979970, oi);
      List agentInfo = new ArrayList();
      for (OccAgent oa : oas) {
         agentInfo.add(new Pair(oa, oa.getPos()));
      }
      double density = InvSteerUtil.getDensityFromSpacing(kb, oi, oi.oa.getPos(), velDir,
              agentInfo).density;

      return density == 0 ? oi.cache.maxVel : OccAgent.getMaxVel(kb, oi.oa.getOcc(), density,
              v);
   }

   /**
    * Scores each candidate in dirs order by adding weighted behavior costs into one shared
    * CostAccum. It stops at the first candidate whose cost is at or below LOWCOST_THRESHHOLD, and
    * returns the last recorded best with its speed, squeeze factor and high-cost occupants.
    */
   private Dir getLowestCostDir(KB kb, OccInfo oi, SeekInfo si, Vector3d[] dirs, Senses senses, IdleSeparation sep) {
      // When not separating, the cached max speed is replaced by the density-limited speed. Every
      // candidate's speed cap then starts from that value.
      if (!sep.isSeparating()) {
         double speed =
                 getSpeedFromDensity(kb, oi, oi.cache.currVel > 0 ? oi.oa.getVel() : si.seekCurve
                         .getTangent(0), senses, si);
         oi =
                 new OccInfo(oi.oa, oi.shapeAgents, oi.shapeGeom, oi.priority, oi.collisionFilter,
                         oi.raisedPriorityFilter, new OccInfo.CachedData(speed, oi.cache.currVel));
      }
      // The extra calculators are re-initialized on every pass because oi changes between the
      // outer method's retries.
      for (ICostCalc calc : d_additionalCalcs) {
         calc.init(kb, oi, si, senses);
      }

      // An agent with locally highest priority skips wall-layer separation below.
      boolean isResponsePriority = OccPriority.isLocallyHighest(oi.priority);

      // While separating, there is no seek cost, and default weights come from the body shape.
      ISeekCalc seek = sep.isSeparating() ? null : d_seek;
      BehaviorWeights wts = seek != null ? seek.getWeights(kb, oi) : new BehaviorWeights(oi.oa.getOcc().bodyShape);

      //3: Lane following
      LaneBehavior laneBehavior = wts.laneBehavior == 0 || si.seekDir == null ? null :
              new LaneBehavior(kb, oi, senses, si, !sep.isSeparating());
      // This flag takes the value from the last candidate whose lane cost was evaluated, which
      // need not be the chosen one.
      boolean laneBehaviorRaisedPriority = false;

      //4: corner following
      CornerBehavior cornerBehavior = wts.cornerBehavior == 0 || (laneBehavior != null &&
              laneBehavior.isInCounterFlow()) ? null :
              new CornerBehavior(kb, oi, si, senses);

      // 6: Avoid neighboring occupants (friendly or enemy)
      AvoidOccs avoidCost = wts.avoidOccs == 0 ? null : new AvoidOccs(kb, oi, senses, si, sep.getSepDist(), true);

      //7: Seek separation by avoiding local occupants of preferred directions
      SeekSeparation sepCost = si.seekDir == null || sep.isSeparating() || oi.cache.currVel <= 0 ||
              wts.seekSep == 0 ? null : new SeekSeparation(kb, oi, si, senses);

      //8: Seek walllayer separation
      SeekWallSeparation wallSepCost = si.seekDir == null || sep.isSeparating() || oi.cache.currVel <= 0 ||
              isResponsePriority || wts.seekWallSep == 0 ? null : new SeekWallSeparation(kb, oi, si, senses);

      //9: Avoid walls
      AvoidWalls avoidWalls = wts.avoidWalls == 0 ? null : new AvoidWalls(kb, oi, senses, si);

      //10: Pass behavior
      PassBehavior pb = wts.pass == 0 || !PassBehavior.isNeeded(kb, oi, si, senses,
              laneBehavior != null && laneBehavior.isInCounterFlow()) ? null : new PassBehavior();

      // Vehicles ignore separation's influencing occupants when avoiding. Other agents consider
      // every neighbor, or none while separating.
      Predicate<OccAgent> shouldAcceptNeighbor = (oi.oa instanceof VehicleAgent) ?
              Filters.reject(sep.getInfluencingOccs()) :
              (sep.isSeparating() ? Predicates.<OccAgent>alwaysFalse() : Predicates.<OccAgent>alwaysTrue());

      // The separation move vector becomes the second candidate, right after the preferred one:
      // [a,b,c] becomes [a,m,b,c]. It is normalized in place.
      if (dirs[0] != null && sep.isSeparating() && sep.getMoveVec().lengthSquared() > 0) {
         Vector3d[] newDirs = new Vector3d[dirs.length + 1];
         newDirs[0] = dirs[0];
         newDirs[1] = sep.getMoveVec();
         Util3D.safeNormalize(newDirs[1], 1e-9);
         for (int i = 1; i < dirs.length; i++) {
            newDirs[i + 1] = dirs[i];
         }
         dirs = newDirs;
      }
      // For a vehicle in counterflow, a backup direction may be appended as a last candidate.
      dirs = addVehicleDirs(kb, oi, dirs, laneBehavior == null ? false :
              laneBehavior.isInCounterFlow());
      // The preferred direction may be null; CostAccum then records no high-cost occupants.
      Vector3d idealDir = dirs[0];   // dirs[0] is the preferred direction

      boolean freePass = oi.oa instanceof VehicleAgent ? ((VehicleAgent) oi.oa).getFreePass() : false;

      // initialize CostAccum to idealDir:
      CostAccum bestCost = new CostAccum(oi, idealDir);
      Vector3d bestDir = null;
      for (int i = 0; i < dirs.length; i++) {
         Vector3d dir = dirs[i]; // dir may be null

         if (dir != null) {
            Vector3d orgDir = dir;
            // A direction left unchanged by wall adjustment is scored as is. One reduced to zero,
            // or rejected by the seek calculator, is skipped. Any other adjusted direction is
            // scored in place of the original.
            dir = AvoidWalls.adjustDir(kb, oi.oa, senses, dir);
            if (dir.epsilonEquals(orgDir, 1e-6)) {
               // no-op, carry on as normal
            } else if (dir.lengthSquared() == 0 ||
                    (seek != null && !seek.isDirectionAllowed(kb, oi.oa, idealDir, dir))) {
               continue;
            }
         }

         // An alias, not a copy: add compares the running cost against bestCost and gives up as
         // soon as the candidate cannot win.
         CostAccum cost = bestCost;
         cost.newDir(oi, dir);   // accumulator for cost for a single prospective dir

         if (seek != null) {
            double[] costAndSpeed = seek.getCost(kb, oi, senses, si, idealDir, dir);
            if (!cost.add(NavigateMeshData.Behavior.SEEK, wts.seek, costAndSpeed)) {
               continue;
            }
         }

         // This is null when the candidate points away from the preferred direction, so behaviors
         // then record no high-cost occupants.
         Consumer<OccAgent> hcoCons = cost.getHighCostOccConsumer();

         if (sepCost != null) {
            double[] costAndSpeed = sepCost.getCost(kb, oi, senses, si, dir, hcoCons);
            if (!cost.add(NavigateMeshData.Behavior.SEEKSEP, wts.seekSep, costAndSpeed)) {
               continue;
            }
         }

         if (wallSepCost != null) {
            double[] costAndSpeed = wallSepCost.getCost(kb, oi, senses, si, dir);
            if (!cost.add(NavigateMeshData.Behavior.SEEKWALLSEP, wts.seekWallSep, costAndSpeed)) {
               continue;
            }
         }

         if (pb != null) {
            double[] costAndSpeed = pb.getCost(kb, oi, senses, si, dir, hcoCons);
            if (!cost.add(NavigateMeshData.Behavior.PASS, wts.pass, costAndSpeed)) {
               continue;
            }
         }

         if (sep.isSeparating()) {
            double[] costAndSpeed = sep.getCost(kb, oi, senses, si, dir, hcoCons);
            if (!cost.add(NavigateMeshData.Behavior.SEP, 1.0, costAndSpeed)) {
               continue;
            }
         }

         // The preferred candidate skips wall cost unless it is null or the body is a polygon. A
         // wall cost of 1.0 or more without a free pass rejects the candidate, but vehicles are
         // never rejected by this check.
         if (avoidWalls != null && (i != 0 || dir == null || oi.oa.getOcc().bodyShape instanceof PolygonShape)) {
            double[] costAndSpeed = avoidWalls.getCost(kb, oi, senses, si, sep.isSeparating(), dir);
            if ((!cost.add(NavigateMeshData.Behavior.AVOIDWALLS, wts.avoidWalls, costAndSpeed) ||
                    (costAndSpeed[0] >= 1.0 && !freePass)) && !(oi.oa instanceof VehicleAgent)) {
               continue;
            }
         }

         if (avoidCost != null) {
            double[] costAndSpeed =
                    avoidCost.getCost(kb, oi, senses, si, dir, shouldAcceptNeighbor,
                            sep.getSepDist(), hcoCons);
            // A null result from occupant avoidance adds nothing and does not reject the
            // candidate.
            if (costAndSpeed != null && !cost.add(NavigateMeshData.Behavior.AVOIDOCCS, wts.avoidOccs, costAndSpeed)) {
               continue;
            }
         }

         if (laneBehavior != null) {
            double[] costAndSpeed = laneBehavior.getCost(dir);
            if (costAndSpeed != null) {
               laneBehavior.updateHighCostOccupants(hcoCons);
               laneBehaviorRaisedPriority = laneBehavior.isRaisedPriority();
               // navMeshData exists only for the selected agent, so the debug property is set only
               // then.
               if (cost.navMeshData != null) {
                  kb.getProps().setDbg(oi.oa.getOcc(), "LANE_BEHAVIOR", laneBehavior);
               }
               if (!cost.add(NavigateMeshData.Behavior.LANEBEHAVIOR, wts.laneBehavior, costAndSpeed)) {
                  continue;
               }
            }
         }

         if (cornerBehavior != null) {
            double[] costAndSpeed =
                    cornerBehavior.getCost(dir, oi, si, !sep.isSeparating(), sep.getSepDist(),
                            idealDir);
            if (costAndSpeed != null &&
                    !cost.add(NavigateMeshData.Behavior.CORNERBEHAVIOR, wts.cornerBehavior, costAndSpeed)) {
               continue;
            }
         }

         boolean addCalcs = true;

         // The first calculator that rejects the candidate stops the rest.
         for (ICostCalc calc : d_additionalCalcs) {
            double[] costAndSpeed = calc.getCost(kb, oi.oa, senses, si, dir);
            if (!(addCalcs = cost.add(NavigateMeshData.Behavior.ADDITIONAL, 1.0, costAndSpeed))) {
               break;
            }
         }

         if (!addCalcs) {
            continue;
         }

         // Reaching here means every add accepted this candidate, so it becomes the new best.
         cost.record(i);
         // A candidate that is acceptable but not cheap enough is kept as best while later
         // candidates are still tried.
         if (cost.dirCost > LOWCOST_THRESHHOLD) {
            bestDir = dir;
            continue;
         }
         bestDir = dir;
         break;
      }

      bestCost.finalizeData(kb);

      // If no candidate was accepted, the direction is zero. bestTravelSpeed then still holds the
      // starting max speed, but the resulting velocity is zero.
      if (bestDir == null) {
         bestDir = new Vector3d(0, 0, 0);
      }
      Collection<OccAgent> hco = bestCost.bestHCOccs;
      double squeeze =
              shouldSqueeze(kb, oi, senses, si, idealDir, sep, hco) ?
                      oi.oa.getOcc().minSqueezeFactor :
                      1.0;

      // If separation is pushing the agent backward or stopping it, its influencing occupants join
      // the high-cost list. The list is copied first so the accumulator's set stays unchanged.
      if (sep.isSeparating() && idealDir != null &&
              (theUtil.lt0(bestDir.dot(idealDir), 1e-9) ||
                      bestCost.bestTravelSpeed == 0)) {
         hco = new ListSet<OccAgent>(hco);
         hco.addAll(sep.getInfluencingOccs());
      }

      // The memento records whether this pass was separating.
      InvSteerMeta meta = new InvSteerMeta(0, 0, null, null, new InvSteerMeta.Memento(sep.isSeparating()));
      // A facing goal is supplied only when wall avoidance is active.
      return new Dir(bestDir, bestCost.bestTravelSpeed, oi.priority, squeeze,
              theUtil.toArray(hco, OccAgent.class), oi.collisionFilter, meta,
              laneBehaviorRaisedPriority, avoidWalls != null ? avoidWalls.getGoalOrient(bestDir) : null);
   }

   /**
    * Only polygon bodies are cast to VehicleAgent here, so such an occupant must be one. For every
    * other body, dirs is returned unchanged.
    */
   private Vector3d[] addVehicleDirs(KB kb, OccInfo oi, Vector3d[] dirs, boolean needPrefBackup) {
      if (!(oi.oa.getOcc().bodyShape instanceof PolygonShape))
         return dirs;

      // A backup direction is offered only in counterflow, and not once the vehicle has been stuck
      // for 2.5 or more.
      boolean shouldAddBackupDir = needPrefBackup && !((VehicleAgent) oi.oa).isStuckForAtLeast(kb, 2.5);

      int numSeekDirs = dirs.length;
      List<Vector3d> allDirs = new ArrayList<Vector3d>();

      if (shouldAddBackupDir) {
         for (int i = 0; i < numSeekDirs; i++) {
            allDirs.add(dirs[i]);
         }
         // add backup dir
         Vector3d backupDir = new Vector3d(oi.oa.getDirFacing());
         // The backup candidate is the reverse of the current facing, tried after all seek
         // directions.
         backupDir.negate();
         allDirs.add(backupDir);
         return allDirs.toArray(new Vector3d[allDirs.size()]);
      } else {
         return dirs;
      }
   }

   /**
    * Keeps the first startIndex entries in front and merges the rest with the additional ones.
    * While seeking, it sorts ascending by the 2D dot with the seek direction, nulls first. For
    * example, dots 0.5, -1 and 0.9 are ordered -1, 0.5, 0.9.
    */
   private static Vector3d[] addDirs(OccInfo oi, SeekInfo si, int startIndex, Vector3d[] seekDirs,
                                     Collection<Vector3d> additional) {
      if (additional.isEmpty())
         return seekDirs;
      List<Vector3d> dirs = new ArrayList<Vector3d>(seekDirs.length + additional.size());
      dirs.addAll(Arrays.asList(seekDirs).subList(startIndex, seekDirs.length));
      dirs.addAll(additional);
      if (si.seeking) {
         Collections.sort(dirs, (v1, v2) -> {
            if (v1 == null && v2 == null)
               return 0;
            if (v1 == null)
               return -1;
            if (v2 == null)
               return 1;
            return Double.compare(Util.dot2d(v1, si.seekDir), Util.dot2d(v2, si.seekDir));
         });
      }
      dirs.addAll(0, Arrays.asList(seekDirs).subList(0, startIndex));
      return theUtil.toArray(dirs, Vector3d.class);
   }

   /**
    * An agent with locally highest priority always squeezes. So does one outranking any neighbor
    * (positive compare). Otherwise the decision depends on whether the agent is moving toward a
    * seek direction.
    */
   private static boolean shouldSqueeze(KB kb, OccInfo oi, Senses senses, SeekInfo si,
                                        Vector3d seekDir, IdleSeparation sep,
                                        Collection<OccAgent> hco) {
      if (OccPriority.isLocallyHighest(oi.priority)) {
         return true;
      }
      for (Collection<OccAgent> c : new Collection[] {sep.getInfluencingOccs(), hco}) {
         for (OccAgent neighbor : c) {
            if (InvSteerUtil.compare(kb, oi, neighbor) > 0)
               return true;
         }
      }
      // A moving agent does not squeeze if any equally ranked neighbor is moving (or gets yielded
      // to while idle) and is not counterflowing. Otherwise it squeezes whenever it has at least
      // one neighbor, counted across both collections.
      if (!oi.oa.isWaiting(kb) && si.seekDir != null && seekDir != null) {
         int num = 0;
         for (Collection<OccAgent> c : new Collection[] {sep.getInfluencingOccs(), hco}) {
            num += c.size();
            for (OccAgent neighbor : c) {
               if ((!neighbor.isWaiting(kb) || InvSteerUtil.getYieldToIdler(kb, oi.oa, neighbor)) &&
                     InvSteerUtil.compare(kb, oi, neighbor) == 0 && !isCounterflowing(kb, oi, senses, si, neighbor)) {
                  return false;
               }
            }
         }
         return num != 0;
      } else {
         // A waiting agent, or one with no seek direction, squeezes when any neighbor is moving
         // and is not owed a yield for the agent's idling.
         for (Collection<OccAgent> c : new Collection[] {sep.getInfluencingOccs(), hco}) {
            for (OccAgent neighbor : c) {
               if (!neighbor.isWaiting(kb) && !InvSteerUtil.getYieldToIdler(kb, neighbor, oi.oa)) {
                  return true;
               }
            }
         }
         return false;
      }
   }

   private static boolean isCounterflowing(KB kb, OccInfo oi, Senses senses, SeekInfo si,
                                           OccAgent oa) {
      // A waiting neighbor, or one with no seek direction, is never counterflowing; otherwise
      // Senses decides.
      if (oa.isWaiting(kb)) {
         return false;
      }
      Vector3d vOA = Senses.getSeekDir(oa);
      if (vOA == null) {
         return false;
      }
      return senses.getCounterflowStatus(kb, oi.oa, si, oa, vOA);
   }

   private static boolean arePenetrating(OccAgent oa1, OccAgent oa2) {
      // Compares squared distance with the squared radius sum. For example, radii of 0.3 and 0.3
      // give 0.36, and a distance of 0.5 gives 0.25, so the two overlap.
      double radii = oa1.getRadius() + oa2.getRadius();
      return theUtil.lt(oa1.getPos().distanceSquared(oa2.getPos()), radii * radii,
              1e-6);
   }

   /**
    * Converts radians to rounded degrees separated by spaces, with a trailing space. For example,
    * [pi/2, pi] gives "90 180 ".
    */
   private static String toString(double[] ang) {
      String s = "";
      for (double d : ang) {
         s += Math.round(d * 180 / Math.PI) + " ";
      }
      return s;
   }

   /**
    * The result of one evaluation. The outer method rebuilds it to attach new meta, and steer()
    * turns it into a Steer. Only isLaneLeader and orient can be changed after construction.
    */
   private static class Dir {
      public final Vector3d dir;
      public final double speed;
      public final double priority;
      public final OccAgent[] avoidOccs;
      public final double squeezeFactor;
      public final InvSteerMeta meta;
      public final Predicate<OccAgent> collisionFilter;
      public boolean isLaneLeader;
      public Vector3d orient;

      public Dir(Vector3d dir, double speed, double priority, double squeezeFactor,
                 OccAgent[] avoidOccs, Predicate<OccAgent> collisionFilter, InvSteerMeta meta,
                 boolean isLaneLeader, Vector3d orient) {
         this.dir = dir;
         this.speed = speed;
         this.priority = priority;
         this.avoidOccs = avoidOccs;
         this.squeezeFactor = squeezeFactor;
         this.collisionFilter = collisionFilter;
         this.meta = meta;
         this.isLaneLeader = isLaneLeader;
         this.orient = orient;
      }
   }

   private static class CostAccum {
      public final OccInfo oi;
      /**
       * Starting at MAX_VALUE lets the first surviving candidate always record.
       */
      public double bestCost;
      public double bestTravelSpeed;
      public Collection<OccAgent> bestHCOccs = Collections.emptySet();
      /**
       * newDir does not reset this set, so it gathers high-cost occupants from every candidate
       * evaluated so far.
       */
      public Set<OccAgent> allHCOccs = new ListSet<OccAgent>(2);

      public Vector3d dir;
      /**
       * Lower is better. Each add increases it by weight times cost.
       */
      public double dirCost;   // fitness
      public double dirTravelSpeed;

      public NavigateMeshData navMeshData;

      private final Vector3d d_preferredDir;
      /**
       * Set per candidate by newDir. It controls whether high-cost occupants are gathered for that
       * candidate.
       */
      private boolean recordHC = true;

      public CostAccum(OccInfo oi, Vector3d preferredDir) {
         this.oi = oi;
         this.d_preferredDir = preferredDir;
         bestCost = Double.MAX_VALUE;
         bestTravelSpeed = oi.cache.maxVel;
         navMeshData = oi.oa.isSelected() ? new NavigateMeshData() : null;
      }

      /**
       * Resets the per-candidate cost to 0 and the speed cap to the max speed, and logs the
       * candidate for debugging when the agent is selected.
       */
      public void newDir(OccInfo oi, Vector3d dir) {
         this.dir = dir;
         dirCost = 0;
         dirTravelSpeed = oi.cache.maxVel;
         // high-cost occupants are only tracked for directions not pointing away from the preferred one
         recordHC = d_preferredDir != null && dir != null && dir.dot(d_preferredDir) >= 0;
         if (navMeshData != null) {
            navMeshData.addDir(dir);
         }
      }

      public Consumer<OccAgent> getHighCostOccConsumer() {
         return recordHC ? allHCOccs::add : null;
      }

      /**
       * Returns whether the candidate still beats the best so far. Ties within 1e-6 go to the
       * faster direction. For example, with a best cost of 1.2 at speed 1.3, a candidate at 1.2
       * and speed 1.0 is rejected, while one at 0.8 is accepted.
       */
      public boolean add(NavigateMeshData.Behavior b, double weight, double speed) {
         if (navMeshData != null) {
            navMeshData.addData(b, weight, speed);
         }

         dirCost += weight;
         if (speed < dirTravelSpeed) {
            dirTravelSpeed = speed;
         }

         // When both this candidate and the best are at speed 0, a non-null candidate is rejected;
         // a null one falls through to the cost comparison.
         if (dirTravelSpeed == 0 && bestTravelSpeed == 0) {
            if (dir != null) {
               return false;
            }
         }
         if (theUtil.eq(dirCost, bestCost, 1e-6)) {
            // tiebreaker: prefer the faster direction
            return dirTravelSpeed > bestTravelSpeed;
         }
         return dirCost < bestCost;
      }

      /**
       * The array holds the cost first and then the speed cap; the cost is scaled by the behavior
       * weight.
       */
      public boolean add(NavigateMeshData.Behavior b, double weight, double[] costAndSpeed) {
         return add(b, weight * costAndSpeed[0], costAndSpeed[1]);
      }

      /**
       * Vehicles that were gathering high-cost occupants get a snapshot copy. Everyone else shares
       * the live set, which later candidates can still extend.
       */
      public void record(int index) {
         bestCost = dirCost;
         bestTravelSpeed = dirTravelSpeed;
         if (d_preferredDir != null) {
            if (!recordHC || !(oi.oa instanceof VehicleAgent)) {
               bestHCOccs = allHCOccs;
            } else {
               bestHCOccs = new ArrayList<OccAgent>(allHCOccs);
            }
         }
         if (navMeshData != null) {
            navMeshData.setBestDirIndex(index);
         }
      }

      /**
       * Publishes the candidate log and best high-cost occupants as a debug property, but only for
       * the selected agent.
       */
      public void finalizeData(KB kb) {
         if (navMeshData != null) {
            navMeshData.setHighCostOccs(bestHCOccs);
            kb.getProps().setDbg(oi.oa.getOcc(), "NAVMESH_DIR", navMeshData);
         }
      }
   }
}
