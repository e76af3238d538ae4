package inferno.sim;

import inferno.data2.Camera;

import java.io.Serializable;

/**
 * Drives one Camera during the run, following the same init / pre-move / update cycle as the
 * occupants, sequentially on the engine thread.
 */
public class CameraAgent implements Serializable
{
	static final long serialVersionUID = 1L;

	private final Camera d_cam;

	public CameraAgent(Camera cam)
	{
		d_cam = cam;
	}

	/** Initialises the camera before the first step. */
	public void init(KB kb, Param param)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Plans the camera move for the step. */
	public void preMove(KB kb, Param param, double dt)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Moves the camera over dt. */
	public void update(KB kb, Param param, double dt)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
