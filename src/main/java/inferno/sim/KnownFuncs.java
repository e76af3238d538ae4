package inferno.sim;

import inferno.data2.SlopeSpeed;
import inferno.data2.value.IFunction1d;

/**
 * Standard speed functions from the fire-protection handbook (SFPE), used as defaults and as the
 * first entries of the slope-speed pools.
 */
public class KnownFuncs
{
	/** Default level speed-density function: full speed up to 0.55 persons/m², then falling. */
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
		// Rounds down: 10 m² at 1.88 gives 18.8, so 18 persons.
		return (int) Math.floor(area * maxDensity);
	}

	private static IFunction1d createFundamentalDiagram()
	{
		return OccProfileSim.getSFPEFundamentalCurve(0.15);
	}

	private static IFunction1d createStairFunction()
	{
		return OccProfileSim.SFPE_STAIR_FUNCTION;
	}

	private static IFunction1d createRampFunction()
	{
		return OccProfileSim.SFPE_RAMP_FUNCTION;
	}

	private static SlopeSpeed createStairSpeed()
	{
		// This needs SFPE_STAIR_FUNCTION and SFPE_FUNDAMENTAL_DIAGRAM set first. The static fields
		// are initialised in declaration order, so moving the speed fields above them would pass
		// nulls.
		return new SlopeSpeed(SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);
	}

	private static SlopeSpeed createRampSpeed()
	{
		return new SlopeSpeed(SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM);
	}
}
