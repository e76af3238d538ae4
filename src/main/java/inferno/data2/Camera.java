package inferno.data2;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;

/**
 * A saved view or security camera from the [cameras] section. Its id is its position in
 * KB.getCameras(); each setting is stored under a typed property key.
 */
public class Camera implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Projection type of a camera.
	 */
	public static enum Type {
		ORTHO, PERSPECTIVE
	}

	/**
	 * The limits and speed of one pan/tilt/zoom axis of a security camera.
	 */
	public static class PTZSpec implements Serializable {
		private static final long serialVersionUID = 1L;

		public final double min;

		public final double max;

		public final double speed;

		public PTZSpec(double min, double max, double speed) {
			this.min = min;
			this.max = max;
			this.speed = speed;
		}
	}

	/** Camera name. */
	public static final IPropertySet.Prop<String> PROP_NAME = new IPropertySet.Prop<>("Camera.NAME", null);

	/** Projection type. */
	public static final IPropertySet.Prop<Camera.Type> PROP_TYPE = new IPropertySet.Prop<>("Camera.TYPE",
			Type.PERSPECTIVE);

	/** Field of view. */
	public static final IPropertySet.Prop<Double> PROP_FOV = new IPropertySet.Prop<>("Camera.FOV", null);

	/** Eye location. */
	public static final IPropertySet.Prop<Point3d> PROP_LOC = new IPropertySet.Prop<>("Camera.LOC", null);

	/** Look-at (reference) point. */
	public static final IPropertySet.Prop<Point3d> PROP_REF = new IPropertySet.Prop<>("Camera.REF", null);

	/** Up vector. */
	public static final IPropertySet.Prop<Vector3d> PROP_UP = new IPropertySet.Prop<>("Camera.UP", null);

	/** Zoom. */
	public static final IPropertySet.Prop<Double> PROP_ZOOM = new IPropertySet.Prop<>("Camera.ZOOM", null);

	/** 2D zoom anchor point. */
	public static final IPropertySet.Prop<Point2d> PROP_ZOOM_LOC = new IPropertySet.Prop<>("Camera.ZOOM_LOC", null);

	/** True for a pan-tilt-zoom (security) camera. */
	public static final IPropertySet.Prop<Boolean> PROP_SECURITY = new IPropertySet.Prop<>("Camera.SECURITY",
			Boolean.FALSE);

	/** Heading/pitch/roll of a PTZ camera. */
	public static final IPropertySet.Prop<Vector3d> PROP_PTZ_ORIENT = new IPropertySet.Prop<>("Camera.PTZ_ORIENT",
			null);

	/** Pan limits and speed. */
	public static final IPropertySet.Prop<Camera.PTZSpec> PROP_PAN_INFO = new IPropertySet.Prop<>("Camera.PAN_INFO",
			null);

	/** Tilt limits and speed. */
	public static final IPropertySet.Prop<Camera.PTZSpec> PROP_TILT_INFO = new IPropertySet.Prop<>(
			"Camera.TILT_INFO", null);

	/** Zoom limits and speed. */
	public static final IPropertySet.Prop<Camera.PTZSpec> PROP_ZOOM_INFO = new IPropertySet.Prop<>(
			"Camera.ZOOM_INFO", null);

	/**
	 * Index in KB.getCameras().
	 */
	private final int d_id;

	/**
	 * Keyed by the property key rather than the Prop object, so two Props with the same key share
	 * one value; insertion order is kept.
	 */
	private final Map<Object, Object> d_props = new LinkedHashMap<Object, Object>();

	/**
	 * Makes an empty camera with this id (its index in the KB camera list).
	 */
	public Camera(int id) {
		d_id = id;
	}

	/** Stores a property value. */
	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		// Storing null keeps null and hides the property's default.
		d_props.put(prop.key, value);
	}

	/** A property value, or the property's default when it was not set. */
	@SuppressWarnings("unchecked")
	public <T> T get(IPropertySet.Prop<T> prop) {
		// containsKey rather than a null check, so a stored null is returned as null instead of
		// the default.
		return d_props.containsKey(prop.key) ? (T) d_props.get(prop.key) : prop.defVal;
	}
}
