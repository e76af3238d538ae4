package inferno.data2;

import java.io.Serializable;

/**
 * A change to walking speed on a set of triangles.
 */
public class SpeedModifier implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * How the value is applied.
	 */
	public static enum Type {
		/** The value is a fixed speed. */
		CONSTANT,
		/** The value multiplies the speed. */
		FACTOR
	}

	private final Type d_type;

	private final double d_value;

	public SpeedModifier(Type type, double value) {
		d_type = type;
		d_value = value;
	}

	/** The speed that results from applying this modifier to speed. */
	public double apply(double speed) {
		// CONSTANT ignores the incoming speed; FACTOR scales it. For example, speed 1.2 with value
		// 0.5 gives 0.6.
		return d_type == Type.CONSTANT ? d_value : speed * d_value;
	}
}
