package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

/**
 * A named box in which occupant density is measured.
 */
public class Region implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The region name. */
	public final String name;

	/** The region's box. */
	public final AABox area;

	/**
	 * Both values are kept as given. The box is stored by reference, not copied.
	 */
	public Region(String name, AABox area) {
		this.name = name;
		this.area = area;
	}
}
