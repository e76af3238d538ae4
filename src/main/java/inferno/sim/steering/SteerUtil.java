package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.Arrive;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/**
 * Utility methods for SteeringBehavior classes.
 */
public class SteerUtil {
    public static ISteeringBehavior newSeekSteer(final KB kb,
	    final OccAgent agent, final IPathPlanner pathPlanner) {
	// The seek calculator is created with a NaN arrival radius, so it seeks without arriving.
	return SteerUtil.newSeekSteer(kb, agent,
		() -> new Seek(kb, agent, pathPlanner, Double.NaN),
		() -> pathPlanner);
    }

    public static ISteeringBehavior newSeekSteer(final KB kb,
	    final OccAgent agent, final Supplier<ISeekCalc> seekProvider,
	    final Supplier<IPathPlanner> pathPlannerProvider) {
	// The reactive_steering parameter chooses between the mesh-navigating seek and simple goal
	// movement; only the chosen supplier is ever called.
	if (kb.getParams().reactive_steering) {
	    return new NavigateMesh(seekProvider.get());
	} else {
	    return new MoveToGoal(kb, agent, pathPlannerProvider.get());
	}
    }

    public static ISteeringBehavior newIdleSteer(final KB kb,
	    final OccAgent agent, final Supplier<ISeekCalc> seekProvider,
	    final Supplier<ITpSource> idleTpProvider) {
	// Same switch as for seek: reactive steering navigates with the seek calculator, otherwise the
	// idle target source feeds Arrive.
	if (kb.getParams().reactive_steering) {
	    return new NavigateMesh(seekProvider.get());
	} else {
	    return new Arrive(idleTpProvider.get());
	}
    }

    /**
     * Given the goal, this value is the distance we need to look along the
     * current path of the OccAgent.
     */
    public static double getPredDistance(final Occupant goal,
	    final double time) {
	// Speed times time; for example a goal moving at 1.5 per second over 2 seconds gives a
	// look-ahead of 3.
	return goal.vel.length() * time;
    }

    /**
     * Predicts position on the current path of the OccAgent after driving
     * dist.
     */
    public static Point3d getPredPoint(final OccAgent goal,
	    final double predDist) {
	final Vector3d predVec = new Vector3d(goal.getVel());
	// A zero velocity gives no direction, so a standing goal is predicted where it stands.
	Util.safeNormalize(predVec, 1e-09);
	predVec.scale(predDist);
	return Inter.add(goal.getPos(), predVec);
    }

    public static Vector3d getPredVec(final OccAgent goal) {
	final Vector3d predVec = new Vector3d(goal.getVel());
	Util.safeNormalize(predVec, 1e-09);
	return predVec;
    }

    public static Vector3d getPredictDir(final KB kb, final OccAgent goal,
	    final PathFollow goalPath) {
	return SteerUtil.getPredictDir(kb, goal, goalPath, 0);
    }

    public static Vector3d getPredictDir(final KB kb, final OccAgent goal,
	    final PathFollow goalPath, final double predictTime) {
	Vector3d predictDir;
	// check to see if the AgentPather has found path to target
	final IPathSeek goalSeek = goalPath.getSeek();

	// A direction already known to the current seek is used as it stands; the rest only runs when
	// it returns null.
	predictDir = goalSeek.getPredictDir();
	if (predictDir == null) {
	    if (predictTime != 0) {
		// predict where the goal will be at predictTime in the future
		// we will draw the hypotenuse of the traversed path and
		// consider its direction the predictDir

		final List<Point3d> stepList = new ArrayList<Point3d>();
		goalPath.getSeekPoints(kb, goal.getPos(),
			predictTime, false, false, stepList);
		// Uses the first and last collected points, so getSeekPoints must add at least one point
		// or get(0) throws.
		Point3d pt1 = stepList.get(0);
		Point3d pt2 = stepList.get(stepList.size() - 1);

		// When the walk over predictTime does not move, falls back to the next seek point, then to
		// the goal's own position, so a direction exists in as many cases as possible.
		if (pt1.equals(pt2)) {
		    pt2 = goalPath.getNextSeekPt().p;
		}
		if (pt1.equals(pt2)) {
		    pt1 = goal.getPos();
		}
		predictDir = Util3D.vector(pt1, pt2);
		// safeNormalize with a 1e-9 tolerance leaves a near-zero vector as is instead of dividing
		// by about zero.
		Util.safeNormalize(predictDir, 1e-09);
	    } else {
		// draw a vector from our position to the target position
		final IPathSeek nextSeek = goalPath.getNextSeek();
		// Starts at the current seek point when the next seek is a different one, otherwise at the
		// goal position.
		predictDir = Util3D.vector(goalSeek != nextSeek ? goalSeek
			.getSeekPt().p : goal.getPos(), nextSeek.getSeekPt().p);
		Util.safeNormalize(predictDir, 1e-09);
	    }
	}
	return predictDir;
    }
}
