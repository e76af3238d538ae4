package inferno.data2;

import java.io.Serializable;

/**
 * A named obstruction that covers a set of navigation mesh triangles, with an optional material
 * and a duration. Its id is its position in KB.getBlockages().
 */
public class Blockage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The index in KB.getBlockages(); reordering that list breaks the match.
	 */
	private final int d_id;

	private final String d_name;

	private final Material d_material;

	private final double d_duration;

	private final int[] d_triIds;

	/**
	 * @param material null when the file gives no material
	 * @param triIds the triangle indexes, kept (not copied)
	 */
	public Blockage(int id, String name, Material material, double duration, int[] triIds) {
		d_id = id;
		d_name = name;
		d_material = material;
		d_duration = duration;
		// The array is stored as given, so later changes by the caller show through getTriIds.
		d_triIds = triIds;
	}

	/** The blockage name (several blockages may share a name). */
	public String getName() {
		return d_name;
	}

	/** The live triangle-index array, not a copy. */
	public int[] getTriIds() {
		return d_triIds;
	}
}
