package inferno.sim;

import inferno.data2.SlopeSpeed;
import inferno.data2.value.IFunction1d;

/**
 * Standard speed functions from the fire-protection handbook (SFPE), used as defaults and as the
 * first entries of the slope-speed pools.
 */
public class KnownFuncs
{
	/** Default level speed-density function. */
	public static final IFunction1d SFPE_FUNDAMENTAL_DIAGRAM = createFundamentalDiagram();
	/** Default stair speed fraction against slope. */
	public static final IFunction1d SFPE_STAIR_FUNCTION = createStairFunction();
	/** Default ramp speed fraction against slope. */
	public static final IFunction1d SFPE_RAMP_FUNCTION = createRampFunction();
	/** Default stair slope speed. */
	public static final SlopeSpeed SFPE_STAIR_SPEED = createStairSpeed();
	/** Default ramp slope speed. */
	public static final SlopeSpeed SFPE_RAMP_SPEED = createRampSpeed();

	/** The largest whole number of persons that fit in area (m²) at maxDensity (persons/m²). */
	public static int maxPersons(double area, double maxDensity)
	{
		return (int) Math.floor(area * maxDensity);
	}

	private static IFunction1d createFundamentalDiagram()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	private static IFunction1d createStairFunction()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	private static IFunction1d createRampFunction()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	private static SlopeSpeed createStairSpeed()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	private static SlopeSpeed createRampSpeed()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
