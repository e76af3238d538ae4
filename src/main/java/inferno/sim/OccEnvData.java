package inferno.sim;

import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Samples the fire-model data of the KB's sensors (temperature, visibility, ...) at each agent's
 * position every step, and lists the quantities it supports: none when there is no fire data.
 */
public class OccEnvData implements Serializable
{
	static final long serialVersionUID = 1L;

	/** The quantities by sensor label, in the order the sensors were added. */
	private final Map<String, QInfo> d_quantities = new LinkedHashMap<>();
	private KbLink d_link;
	/** The latest values by agent id; sampled again in the first step after a resume. */
	private transient Map<Integer, Map<QInfo, Object>> d_values;

	/** Initialises from the KB, after the fire-output link is set. */
	public void init(KB kb)
	{
		// Cleared first so a repeated init drops sensors from an earlier link. With no link the
		// map stays empty and update returns at once.
		d_quantities.clear();
		d_link = kb.getFdsOutputData();
		if (d_link == null)
			return;
		for (KbLink.SensorInfo sensor : d_link.getSensors())
			d_quantities.put(sensor.label, new QInfo(sensor));
	}

	/** Refreshes the sampled values for all active agents at time t. */
	public void update(KB kb, double t, double dt)
	{
		if (d_quantities.isEmpty())
			return;
		// d_values is transient, so it is null after a resume and is rebuilt here on the first
		// step.
		if (d_values == null)
			d_values = new HashMap<>();
		DataInquisitor inq = d_link.getInquisitor();
		for (OccAgent agent : kb.getAgents())
		{
			// Done agents are skipped but keep their last sampled values in d_values.
			if (agent.isDone())
				continue;
			Map<QInfo, Object> values = new HashMap<>();
			for (QInfo q : d_quantities.values())
			{
				try
				{
					double v = inq.getValue(q.sensor.quantity, agent.getOcc().getDisplayLoc(), t);
					// NaN from the fire data is stored as null, which getValues reports as a
					// missing value.
					values.put(q, Double.isNaN(v) ? null : v);
				}
				catch (IOException e)
				{
					// A read failure of the fire data ends the step as an unchecked exception.
					throw new UncheckedIOException(e);
				}
			}
			d_values.put(agent.getId(), values);
		}
	}

	/** The supported quantities, in a stable order. */
	public Map<String, QInfo> getSupportedQuantities()
	{
		return d_quantities;
	}

	/** The latest sampled value per quantity for the agent (a Double, or null when missing). */
	public Map<QInfo, Object> getValues(OccAgent agent)
	{
		// Before the first update, or for an agent never sampled, the result is an empty map.
		if (d_values == null || !d_values.containsKey(agent.getId()))
			return Collections.emptyMap();
		return d_values.get(agent.getId());
	}

	/**
	 * Description of one environment quantity: a sensor of the fire data.
	 */
	public static class QInfo implements Serializable
	{
		static final long serialVersionUID = 1L;

		/** Quantity name, used as the CSV column name. */
		public final String fdsName;
		/** Unit text. */
		public final String unit;
		private final KbLink.SensorInfo sensor;

		public QInfo(KbLink.SensorInfo sensor)
		{
			this.sensor = sensor;
			this.fdsName = sensor.quantity.fdsName;
			this.unit = sensor.quantity.unit;
		}
	}
}
