package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public abstract class ASeek implements ISeekCalc, Serializable {
    static final long serialVersionUID = 1L;
    private boolean d_travel360;
    private double d_seekSpeed;

    /**
     * Includes data not yet determined by the constructor:
     * <ul>
     * <li>seekSpeed - determined by init()
     * <li>travel360 - determined by getSeekDirs()
     * </ul>
     */
    private double d_arrivalRadius;

    public ASeek(final KB kb, final OccAgent oa, final double arrivalRadius) {
	// NaN means no arrival: getArrive returns false and seeking runs straight at full speed.
	d_arrivalRadius = arrivalRadius;
	d_seekSpeed = 0;
    }

    protected double getArrivalRadius() {
	return d_arrivalRadius;
    }

    protected boolean getArrive() {
	return !Double.isNaN(d_arrivalRadius);
    }

    //
    // ISeekCalc
    //

    @Override
    public IdleSeparation getSeparation(final KB kb, final OccAgent oa) {
	return new IdleSeparation(kb, oa, false);
    }

    @Override
    public double getSensingFOV(final KB kb, final OccInfo info) {
	// look all around when waiting or slow, otherwise only ahead
	return !info.oa.isWaiting(kb) && !isSlow(kb, info) ? Math.PI
		: 2 * Math.PI;
    }

    @Override
    public SeekInfo getSeekInfo(final KB kb, final OccInfo info,
	    final SeekCurve seekCurve) {
	boolean seeking = true;
	Vector3d seekDir = seekCurve.curve.getTangent(0);
	// safeNormalize returns the length before scaling, so seekDist is the distance to the curve's
	// start tangent.
	double seekDist = Util3D.safeNormalize(seekDir, 1e-09);

	if (!getArrive()) {
	    // blindly seek in a straight line
	    seeking = true;
	    // With no tangent, falls back to the current velocity and then to the body orientation so
	    // the direction is never zero-length here.
	    if (seekDist == 0) {
		seekDir = new Vector3d(info.oa.getVel());
		if (Util3D.safeNormalize(seekDir, 1e-09) == 0)
		    seekDir = info.oa.getOcc().orient;
	    }
	} else {
	    // we're arriving
	    final double curveLength = seekCurve.curve.length();
	    // Seeking continues only while the curve is longer than the arrival radius; at close to
	    // zero length the direction is cleared to mean standing still.
	    seeking = curveLength > d_arrivalRadius;
	    if (!seeking && theUtil.eq0(curveLength, 1e-09))
		seekDir = null;
	}

	return new SeekInfo(seekCurve, seekDir, seeking);
    }

    protected double calcSeekSpeed(final KB kb, final OccInfo info,
	    final IParametric3D seekCurve) {
	if (!getArrive()) {
	    // blindly seek in a straight line via vel
	    return info.cache.maxVel;
	}

	final double currVel = info.cache.currVel;
	final double seekDist = seekCurve.length();
	final double maxStartAccel = info.oa.getMaxStartAccel(kb);

	final double arrivalVel = InvSteerUtil.getMaxVelToStop(kb, info,
		seekDist, currVel);

	// If reaching the arrival speed would take less than the reaction time, stopping beats a short
	// burst of speed.
	if (arrivalVel > currVel) {
	    // stop if speeding up to the arrival velocity would take less
	    // than the reaction time
	    final double speedupTime = OccAgent.calcSpeedupTime(currVel,
		    arrivalVel, maxStartAccel);
	    // The comparison uses a 1e-6 tolerance on seconds.
	    if (theUtil.lt(speedupTime, info.oa.getOcc().reacTime, 1e-06)) {
		return 0;
	    }
	}

	// check to see if we should start stopping
	if (info.oa instanceof VehicleAgent
		&& seekDist < OccAgent.calcStopDist(info.cache.maxVel,
			info.oa.getMaxStopAccel(kb))) {
	    // Vehicles begin braking once the remaining distance is less than the stop distance at
	    // full speed, even if arrivalVel is higher.
	    return 0;
	}

	return arrivalVel;
    }

    @Override
    public boolean isDirectionAllowed(final KB kb, final OccAgent oa,
	    final Vector3d pre, final Vector3d act) {
	// A null direction or a 360-capable body puts no limit on direction; otherwise a non-negative
	// dot product keeps the turn at 90 degrees or less.
	if (d_travel360 || pre == null || act == null)
	    return true;
	// anything over 90 degrees is not allowed
	return pre.dot(act) >= 0;
    }

    private boolean isSlow(final KB kb, final OccInfo info) {
	return info.oa.isSlow(kb, info.cache.currVel);
    }

    @Override
    public Vector3d[] getSeekDirs(final KB kb, final OccInfo info,
	    final SeekInfo seekInfo, final IdleSeparation separation) {

	// Sets the field that later isDirectionAllowed calls read, so this must run before those
	// checks in each step.
	d_travel360 = getTravel360(kb, info, separation);
	Vector3d seekDir = seekInfo.seekDir;
	double zeroFlag = 0;
	double seekFlag = Double.NaN;

	// A null seek direction means standing still: the seek sample is flagged 0 and the zero flag
	// is made NaN, and the orientation is used as a reference.
	if (seekInfo.seekDir == null) {
	    // don't check for separation (zero flag) since we're not moving
	    seekFlag = 0;
	    zeroFlag = Double.NaN;
	    seekDir = info.oa.getOcc().orient;
	}

	final double[] corners;
	// The first two entries are flags, not angles; the rest are sample offsets in radians around
	// seekDir.
	if (d_travel360) {
	    // check all around
	    corners = new double[] { zeroFlag, seekFlag, Math.toRadians(-45),
		    Math.toRadians(45), Math.toRadians(-90), Math.toRadians(90),
		    Math.toRadians(-135), Math.toRadians(135), Math.toRadians(180) };
	} else if (new BehaviorWeights(info.oa.getOcc().bodyShape).cornerBehavior > 0) {
	    // check up to 75 degrees either side
	    corners = new double[] { zeroFlag, seekFlag, Math.toRadians(-15),
		    Math.toRadians(15), Math.toRadians(-30), Math.toRadians(30),
		    Math.toRadians(-45), Math.toRadians(45), Math.toRadians(-60),
		    Math.toRadians(60), Math.toRadians(-75), Math.toRadians(75) };
	} else {
	    // check up to 60 degrees either side
	    corners = new double[] { zeroFlag, seekFlag, Math.toRadians(-15),
		    Math.toRadians(15), Math.toRadians(-30), Math.toRadians(30),
		    Math.toRadians(-45), Math.toRadians(45), Math.toRadians(-60),
		    Math.toRadians(60) };
	}

	return InvSteerUtil.generateSampleDirs(kb, info.oa, seekDir, corners);
    }

    private boolean getTravel360(final KB kb, final OccInfo info,
	    final IdleSeparation separation) {
	boolean travel360 = info.oa.getOcc().bodyShape.canTravel360();
	if (!travel360)
	    return false;

	// rotate on the spot if:
	// we are waiting and separating, so rotating is basically a 0 cost action
	// our priority level is above that of an influencing occ
	// we are slow
	if (info.oa.isWaiting(kb) && separation.isSeparating())
	    return true;
	// Any influencer with a lower priority level than ours allows turning on the spot.
	for (final OccAgent influencer : separation.getInfluencingOccs())
	    if (OccPriority.compareLevels(info.priority, influencer
		    .getPriority(kb)) > 0)
		return true;

	return isSlow(kb, info);
    }

    /**
     * This function is designed to highly index points on or near the seek
     * curve but not smooth them. We use the geometric properties of the curve
     * and the predicted direction of the goal to determine this value.
     */
    @Override
    public double[] getCost(final KB kb, final OccInfo info,
	    final Senses senses, final SeekInfo seekInfo,
	    final Vector3d predictDir, final Vector3d modelDir) {
	double obstacleNormalCost = 0;

	// a stuck vehicle pays extra, growing with its stuck time
	if (modelDir == null && info.oa instanceof VehicleAgent) {
	    // Each unit of stuck time adds 40 to the first cost entry.
	    obstacleNormalCost = ((VehicleAgent) info.oa).getStuckTime() * 40;
	}

	// no orientation or direction, just draw a straight line from this
	// point to the target
	if (modelDir == null && predictDir == null) {
	    // highly index the target point (nearest)
	    return new double[] { 0 + obstacleNormalCost, 0 };
	}

	// no orientation, just base cost off position
	if (modelDir == null) {
	    // favor shortest distance form the seek curve
	    return new double[] { 0.5 + obstacleNormalCost, 0 };
	}

	// no predicted direction, just base cost off position
	if (predictDir == null) {
	    // favor shortest distance form the seek curve
	    return new double[] { 0.5 + obstacleNormalCost, info.cache.maxVel };
	}

	// favor points that are roughly between the predicted direction
	// and the target pos which is the hypotenuse of the traversed path
	double costFactor = 0;
	// The cost grows with the angle between the current model direction and the predicted
	// direction, for example 90 degrees gives 0.5.
	final double angle = Util.angle2d(modelDir, predictDir);
	double seekSpeed = d_seekSpeed;

	// pi/2 is the 'return' cost factor
	if (theUtil.eq(angle, Math.PI / 2.0, 1e-06)) {
	    // An angle of exactly pi/2 within 1e-6 returns the stored seek speed with a fixed cost of
	    // 0.5.
	    return new double[] { 0.5 + obstacleNormalCost, seekSpeed };
	} else if (angle > Math.PI / 2.0) {
	    // vel does not matter here since returning puts us on an arc that
	    // will keep us away from the destination, so we need to drive in a
	    // straight line to emulate that
	    seekSpeed = info.cache.maxVel;
	}

	// convert the angle to a fraction where 180 degrees is 1
	costFactor = (angle / Math.PI);
	costFactor = costFactor + obstacleNormalCost;
	return new double[] { costFactor, seekSpeed };
    }

    @Override
    public BehaviorWeights getWeights(final KB kb, final OccInfo info) {
	return new BehaviorWeights(info.oa.getOcc()
		.bodyShape);
    }

    @Override
    public void init(final KB kb, final OccInfo info,
	    final IParametric3D seekCurve) {
	// Stores the speed read later by getCost; init must run before getCost or it gets 0.
	d_seekSpeed = calcSeekSpeed(kb, info, seekCurve);
    }

    @Override
    public void doorCrossed(final double lastSimTime, final OccAgent oa,
	    final DoorQueue dq) {
    }
}
