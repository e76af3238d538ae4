package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

/**
 * An idle goal that makes the Occupant wait the specified time
 * without doing anything.
 */
public class WaitGoal implements IIdleGoal, Serializable
{
	static final long serialVersionUID = 1L;
    /**
     * Constructor
     * @param time the time we wish to wait for
     */
	public WaitGoal(double time) {
		// A fixed time is wrapped as a constant curve in seconds.
		this(new ConstantCurve(new UnitDouble(time,SI.SECOND)));
	}
    /**
     * Constructor
     * @param time the time curve we wish to wait for.
     */
    public WaitGoal(ICurve time)
    {
        this.time = time;
    }

    public int hashCode()
    {
        return 54521850 + theUtil.hashCode(time);
    }

    public boolean equals(Object o)
    {
        if(o == this)
            return (true);

        if((o instanceof WaitGoal) == false)
            return (false);

        WaitGoal g = (WaitGoal)o;

        return (time.equals(g.time));
    }

	@Override
	public boolean isImmediate() {
		return false;
	}

	public double getWaitTime(KB kb, Occupant occ)
    {
        Random rng = new Random();
        // The seed mixes the occupant seed, a fixed constant and the whole seconds of sim time, so
        // the same occupant starting at the same second draws the same wait time.
        rng.setSeed(occ.rseed^s_delaySeed^(long)(kb.getCurrentSimTime()));
        return (time.getValue(rng).get(SI.SECOND));
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent me)
    {
        double waitTime = getWaitTime(kb, me.getOcc());
        return new WaitGoalInstance(this, kb.getCurrentSimTime()+waitTime);
    }
    
    /**
     * Public and mutable; changing it changes equality and hash.
     */
    public ICurve time;
    private static final long s_delaySeed = 275670542901161L;
}
