package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * Carries the results of a steering calculation.
 */
@SuppressWarnings("serial")
public class Steer implements Serializable
{
  /**
   * Must stay the same for serialized Steer objects to keep loading.
   */
  static final long serialVersionUID = 1L;
  
  /** Debug operation that does nothing. */
  public static final BiConsumer<KB, OccAgent> NOOP = new NoOp();
  
  /**
   * Desired velocity, may be null if unknown, or zero to stand still. Vertical component is not
   * directly modeled. Only the horizontal component of this value will be honored; that is, the
   * vertical component will be ignored. The caller is expected to interpret z & pitch as necessary.
   */
  public final Vector3d vel;
  
  /**
   * Desired goal orientation, may be null if vel!=null - but at least one must be non-null.
   * Ignored if turnVel is not NaN.
   */
  public final Vector3d goalOrient;
  
  /**
   * Desired turn velocity, or NaN if goalOrient should be used instead. If both are non-null, this
   * value will be honored.
   */
  public final double turnVel;
  
  /**
   * Overall priority score of the movement, larger=more likely to be honored.
   */
  public final double priority;
  
  /**
   * 0 = agent will not release vel to avoid a collision in front of it.
   * 1 = agent will stop 'normally' as appropriate to avoid a collision in front of it
   * inf = a stopped agent will not be trasversed, but instead must be routed around.
   */
  public final double squeezeFactor;
  
  /**
   * List of occs to avoid, possibly default is none. Caller will use applyAvoidOccs(...) to fill in
   * this value. These occs will also be used in a line-of-sight test. If LOS does not exist, then
   * avoidance is dropped; this simulates an agent not having spotted another OccAgent for
   * avoidance.
   */
  public final OccAgent[] avoidOccs;
  
  /**
   * Used as a predicate to filter collisions when stepping. The caller will get to choose which
   * objects to honor collisions with.
   */
  public final Predicate<OccAgent> collisionFilter;

  /**
   * Operation to execute immediately after the agnet moves (for debug), with non-null parameters.
   */
  public final BiConsumer<KB, OccAgent> postOp;
  
  /**
   * Reserved for use by higher structures, for example, owning PathFollow instances may set this to
   * be themselves.
   */
  public final Object meta;
  
  public Steer(Object meta, Vector3d vel, Vector3d goalOrient, double priority
      , double squeezeFactor, Predicate<OccAgent> collisionFilter
      , OccAgent... avoidOccs)
  {
    // Marks turnVel as unset with NaN, so the goal orientation in goalOrient is the one used for
    // turning.
    this(meta, vel, goalOrient, Double.NaN
        , priority, squeezeFactor, collisionFilter, NOOP, avoidOccs);
  }
  
  public Steer(Object meta, Vector3d vel, double turnVel, double priority
      , double squeezeFactor, Predicate<OccAgent> collisionFilter
      , OccAgent... avoidOccs)
  {
    // Leaves goalOrient null because a numeric turn velocity replaces it; callers must then pass a
    // non-NaN turnVel.
    this(meta, vel, null, turnVel
        , priority, squeezeFactor, collisionFilter, NOOP, avoidOccs);
  }

  /**
   * Every public path ends here, so any new field must be added to this constructor and to both
   * copy methods below.
   */
  private Steer(Object meta, Vector3d vel, Vector3d goalOrient, double turnVel
      , double priority, double squeezeFactor, Predicate<OccAgent> collisionFilter
      , BiConsumer<KB, OccAgent> postOp, OccAgent... avoidOccs)
  {
    this.vel = vel;
    this.goalOrient = goalOrient;
    this.turnVel = turnVel;
    this.priority = priority;
    this.squeezeFactor = squeezeFactor;
    this.avoidOccs = avoidOccs;
    this.collisionFilter = collisionFilter;
    this.postOp = postOp;
    this.meta = meta;
  }

  /**
   * Creates a new steering result with the given debug operation applied.
   * @param postOp non-null debug operation
   * @return new result
   */
  public Steer applyPostOp(BiConsumer<KB, OccAgent> postOp)
  {
    // Returns a copy instead of changing this one, because all fields are final; avoidOccs is
    // passed on as the same array, not cloned.
    return new Steer(meta, vel, goalOrient, turnVel
        , priority, squeezeFactor, collisionFilter, postOp, avoidOccs);
  }
  
  /**
   * Creates a new steering result with the given set of occs to avoid.
   * @param avoidOccs non-null set of occs
   * @return new result
   */
  public Steer applyAvoidOccs(OccAgent... avoidOccs)
  {
    // Copies every field except avoidOccs, which is replaced by the given array as passed; the
    // debug postOp already set is kept.
    return new Steer(meta, vel, goalOrient, turnVel
        , priority, squeezeFactor, collisionFilter, postOp, avoidOccs);
  }
  
  /**
   * A named serializable class is used because NOOP is stored in the postOp field of a
   * Serializable Steer.
   */
  private final static class NoOp implements BiConsumer<KB, OccAgent>, Serializable
  {
    static final long serialVersionUID = 1L;
    @Override public void accept(KB kb, OccAgent t) { }
  }
}
