package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

/**
 * Seeks along the planner's path; a NaN arrival radius means seek without slowing to arrive.
 */
public class Seek extends ASeek {
	private static final long serialVersionUID = 1L;
	private final IPathPlanner d_planner;

	/**
	 * @param kb knowledge base
	 * @param agent the seeking agent
	 * @param planner plans the path to seek along
	 * @param arrivalRadius radius within which the target counts as reached, NaN for no arrival
	 */
	public Seek(KB kb, OccAgent agent, IPathPlanner planner, double arrivalRadius) {
		super(kb, agent, arrivalRadius);
		d_planner = planner;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent oa) {
		throw new UnsupportedOperationException("not written yet");
	}
}
