package inferno.sim;

import java.io.Serializable;
import java.util.Map;

/**
 * Samples fire-model data (temperature, visibility, ...) at each occupant's location every step and
 * lists the quantities it supports.
 */
public class OccEnvData implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Initialises from the KB, after the fire-output link is set. */
	public void init(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Refreshes the sampled values for all agents at time t. */
	public void update(KB kb, double t, double dt)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The supported quantities, in a stable order. */
	public Map<String, QInfo> getSupportedQuantities()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The latest sampled value per quantity for the agent (a Double, or null when missing). */
	public Map<QInfo, Object> getValues(OccAgent agent)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Description of one environment quantity.
	 */
	public static class QInfo implements Serializable
	{
		static final long serialVersionUID = 1L;

		/** Quantity name, used as the CSV column name. */
		public final String fdsName;
		/** Unit text. */
		public final String unit;

		public QInfo(String fdsName, String unit)
		{
			this.fdsName = fdsName;
			this.unit = unit;
		}
	}
}
