package inferno.data2;

import java.io.Serializable;

/**
 * A material from the [materials] section, referenced by index from blockages.
 */
public class Material implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_name;

	private final double d_mass;

	private final double d_heatCapacity;

	public Material(String name, double mass, double heatCapacity) {
		// All fields are final, so a material never changes after it is made.
		d_name = name;
		d_mass = mass;
		d_heatCapacity = heatCapacity;
	}
}
