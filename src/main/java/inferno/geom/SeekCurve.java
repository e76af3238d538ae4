package inferno.geom;

import java.io.Serializable;

import thunderheadeng.geometry.IParametric3D;

/**
 * The curve an agent seeks along this step (t=0 is the agent's end), with the wall slider built
 * for it.
 */
public class SeekCurve implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The parametric seek curve; t=0 is the agent's end. */
	public final IParametric3D curve;
	/** Slides moves along the walls near the curve. */
	public final WallSlider wallSlider;

	/**
	 * A seek curve with its wall slider.
	 */
	public SeekCurve(IParametric3D curve, WallSlider wallSlider) {
		// Both are stored by reference, not copied, so later changes to the curve or the slider
		// show through here.
		this.curve = curve;
		this.wallSlider = wallSlider;
	}
}
