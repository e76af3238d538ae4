package inferno.sim;

import inferno.data2.Camera;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * Drives one Camera during the run, following the same init / pre-move / update cycle as the
 * occupants, sequentially on the engine thread. A security (pan-tilt-zoom) camera sweeps each axis
 * that has a speed back and forth between the axis limits; other cameras stay where they are.
 */
public class CameraAgent implements Serializable
{
	static final long serialVersionUID = 1L;

	private final Camera d_cam;
	/** The axis specs (pan, tilt, zoom); null entries do not move. */
	private final Camera.PTZSpec[] d_specs = new Camera.PTZSpec[3];
	/** Current pan, tilt and zoom. */
	private final double[] d_ptz = new double[3];
	/** Sweep direction of each axis, +1 or -1. */
	private final int[] d_sweep = { 1, 1, 1 };
	/** Values planned by preMove, applied by update. */
	private final double[] d_next = new double[3];

	public CameraAgent(Camera cam)
	{
		d_cam = cam;
	}

	/** Initialises the camera before the first step: reads its orientation, zoom and axis limits. */
	public void init(KB kb, Param param)
	{
		// Only security cameras move; other cameras keep null specs and so are held in preMove.
		if (!Boolean.TRUE.equals(d_cam.get(Camera.PROP_SECURITY)))
			return;
		Vector3d hpr = d_cam.get(Camera.PROP_PTZ_ORIENT);
		Double zoom = d_cam.get(Camera.PROP_ZOOM);
		// The orientation's x is taken as pan and y as tilt; zoom defaults to 1.
		d_ptz[0] = hpr == null ? 0.0 : hpr.x;
		d_ptz[1] = hpr == null ? 0.0 : hpr.y;
		d_ptz[2] = zoom == null ? 1.0 : zoom;
		d_specs[0] = d_cam.get(Camera.PROP_PAN_INFO);
		d_specs[1] = d_cam.get(Camera.PROP_TILT_INFO);
		d_specs[2] = d_cam.get(Camera.PROP_ZOOM_INFO);
		for (int i = 0; i < 3; i++)
		{
			if (d_specs[i] != null)
				d_ptz[i] = Math.max(d_specs[i].min, Math.min(d_specs[i].max, d_ptz[i]));
		}
		// d_next starts equal to the current values, so an update before any preMove changes
		// nothing.
		System.arraycopy(d_ptz, 0, d_next, 0, 3);
	}

	/** Plans the camera move for the step. */
	public void preMove(KB kb, Param param, double dt)
	{
		for (int i = 0; i < 3; i++)
		{
			Camera.PTZSpec s = d_specs[i];
			d_next[i] = d_ptz[i];
			// An axis without speed, or with an empty or inverted range, is held.
			if (s == null || s.speed <= 0.0 || s.max <= s.min)
				continue;
			double v = d_ptz[i] + d_sweep[i] * s.speed * dt;
			// reflect off the limits
			while (v > s.max || v < s.min)
			{
				// Example: min 0, max 10, at 9 with speed 4 and dt 1 gives 13, reflected to 7 with
				// the direction flipped. A step longer than the range reflects several times; each
				// pass moves v toward the range since max > min.
				v = (v > s.max) ? 2 * s.max - v : 2 * s.min - v;
				d_sweep[i] = -d_sweep[i];
			}
			d_next[i] = v;
		}
	}

	/** Moves the camera over dt to the planned place. */
	public void update(KB kb, Param param, double dt)
	{
		// Values planned in preMove take effect only here.
		System.arraycopy(d_next, 0, d_ptz, 0, 3);
	}
}
