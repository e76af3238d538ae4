/*
 * Holds one occupant profile as a map of explicitly set property values, falling back to each
 * property's static default, and applies those values to simulated occupants. At class
 * initialization the public static property descriptors are gathered by reflection into lists, and
 * the subset that can be applied to occupants is sorted so that diameter precedes spacing.
 * Distributed values are drawn with a Random reseeded from the occupant seed XOR the property
 * seed. This makes each draw repeatable per occupant and independent of how many other draws came
 * before. Slope speeds are not stored: they are built on read from four sub-properties and shared
 * through a weak map.
 */
package inferno.sim;

import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.SlopeSpeed;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.geom.Inter;

import java.io.ObjectStreamException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

public class OccProfileSim implements java.io.Serializable {

	static final long serialVersionUID = 1L;
	/**
	 * Explicitly set values keyed by Prop.key rather than by the Prop object, so two descriptors
	 * with the same key read and write one entry; only entries placed here by setProperty count
	 * for isDefined, getNumLocal, equals and hashCode.
	 */
	private Map<Object, Object> d_data;
	
	/**
	 * A property descriptor that also knows how to write its value onto an Occupant, by delegating
	 * to the ApplyToOcc strategy given at construction.
	 */
	public static class OccProp<T> extends Prop<T> implements IOccProp<T> {
		static final long serialVersionUID = 1L;
		public final ApplyToOcc<T> applyToOcc;
		
		/**
		 * Uses seed 0, so occupants' draws for this property are seeded by the occupant seed alone
		 * (x XOR 0 is x).
		 */
		public OccProp(String key, T defVal, boolean geometric, Class<? super T> clazz, ApplyToOcc<T> applyToOcc) {
			this(key, 0, defVal, geometric, clazz, applyToOcc);
		}
		public OccProp(String key, long seed, T defVal, boolean geometric, Class<? super T> clazz, ApplyToOcc<T> applyToOcc) {
			super(key, seed, defVal, geometric, clazz);
			this.applyToOcc = applyToOcc;
		}

		@Override
		public void apply(Occupant occ, Random rand, T val) {
			applyToOcc.apply(rand, this, val, occ);
		}
	}
	
	/**
	 * Strategy receiving the Random, the descriptor (for its seed), the profile's value and the
	 * target occupant.
	 */
	private interface ApplyToOcc<T> {
		abstract void apply(Random rand, Prop<T> prop, T val, Occupant occ);
	}
	
	/**
	 * Setter that receives a drawn value already converted to the unit chosen in applyCurveToOcc.
	 */
	private interface ApplyDoubleToOcc {
		abstract void accept(Occupant occ, double val);
	}
	
	/**
	 * Wraps a number as a distribution that always yields it, dimensionless unless a unit is
	 * given.
	 */
	private static final ConstantCurve cc(double c) { return cc(c, Unit.ONE); }
	private static final ConstantCurve cc(double c, Unit<?> units) {
		return new ConstantCurve(new UnitDouble(c, units));
	}
	/**
	 * Builds an avatar path with the name used twice, e.g. "BMan0001" gives
	 * "md5/BMan0001/BMan0001.bea".
	 */
	private static String bea(String n) { return String.format("md5/%1$s/%1$s.bea", n);	}
	
	/**
	 * Property descriptor carrying a per-property seed that is XORed with an occupant seed for
	 * draws, a geometric flag, and the value class used by isAssignableFrom.
	 */
	public static class Prop<T> extends IPropertySet.Prop<T> implements java.io.Serializable {
		static final long serialVersionUID = 1L;
		public final long seed;
		public final boolean geometric;
		private Class<? super T> c_val;
		public Prop(String key, T defVal, boolean geometric, Class<? super T> valClass) {
			this(key, 0, defVal, geometric, valClass);
		}
		public Prop(String key, long seed, T defVal, boolean geometric, Class<? super T> valClass) {
			super(key, defVal);
			this.seed = seed;
			this.geometric = geometric;
			c_val = valClass;
		}
		/**
		 * Decided from the default value's type, not from any value set on a profile.
		 */
		public boolean isDistributed() {
			return defVal instanceof IDistributedVal;
		}
		/**
		 * Wraps one value as a constant distribution of the same kind as the default: a
		 * single-item urn for urn defaults, a constant curve for curve defaults (which needs a
		 * UnitDouble). Returns null when the default is neither.
		 */
		@SuppressWarnings("unchecked")
		public <T2> IDistributedVal<T2> newDistConstant(T2 specificVal) {
			if( defVal instanceof IUrn )
				return (IDistributedVal<T2>)new Urn<>(Collections.singleton(specificVal));
			if( defVal instanceof ICurve ) {
				assert (defVal instanceof ICurve) && (specificVal instanceof UnitDouble);
				return (IDistributedVal<T2>)new ConstantCurve((UnitDouble)specificVal);
			}
			return null;
		}
		public String toString(){ return "[OccProfile.Prop:"+key+"]"; }
		/**
		 * True when the given class is the value class or a supertype of it; false when no value
		 * class was recorded.
		 */
		public boolean isAssignableFrom(Class<?> clazz){
			return c_val != null && clazz.isAssignableFrom(c_val);
		}
	}

	public static interface IOccProp<T> {
		public abstract void apply(Occupant occ, Random rand, T val);
	}

	/**
	 * Returned by getProperty(Object) for keys that are not property descriptors, so callers can
	 * tell an unsupported key from a stored null.
	 */
	public static final Object NOT_SUPPORTED = new Object();

	public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false,
			0,1,
			0.5, 0.8785714285714287,
			0.541, 0.8285714285714285,
			0.638, 0.7714285714285716,
			0.748, 0.7142857142857143,
			1.8, 0.02428571428571429);
	
	public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(false,
			0,1,
			1,1);
	
	public static final Prop<String> PROP_NAME = new Prop<>("OccProfile.NAME", "", false, String.class);
	public static final Prop<String> PROP_DESC = new Prop<>("OccProfile.DESC", "", false, String.class);

	/**
	 * Draws a speed in metres per second from the curve and stores it as a float maximum velocity.
	 */
	public static final OccProp<ICurve> PROP_MAXVEL = new OccProp<>("OccProfile.MAXVEL", 160705858904975L,
		cc(1.19,SI.METER.divide(SI.SECOND)), false, ICurve.class,
		applyCurveToOcc(SI.METER.divide(SI.SECOND),	(p,v) -> { p.maxVel = (float)v; }));
	
	/**
	 * Level speed-density function; the default is the curve built by
	 * getSFPEFundamentalCurve(0.15). The stair and ramp speed-density properties fall back to it.
	 */
	public static final Function1dProp PROP_FUNDAMENTAL = newFundamentalProp("OccProfile.FUNDAMENTAL",
		"Speed-Density Profile", "Modifies an occupant's maximum speed as a function of local occupant density.",
		getSFPEFundamentalCurve(0.15), (o,f) -> { o.fundamental = f; }
	);

	/**
	 * The slope fraction properties have no occupant setter, so applying them directly does
	 * nothing; they reach the occupant only through PROP_STAIR_SPEED or PROP_RAMP_SPEED.
	 */
	public static final Function1dProp PROP_STAIR_SPEED_UP = newSlopeProp("OccProfile.SPEED_STAIR_UP", "Speed Fraction Up",
			"<html>Modifies an occupant's maximum speed up stairs as a function<br>of stair slope (tread rise/tread run).", 
			SFPE_STAIR_FUNCTION, null
	);
	/**
	 * Wrapped so that an unset stair function resolves through FromLevelFundamental to the level
	 * speed-density property.
	 */
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_UP",
			"Speed-Density Up", "The speed-density function to use when the occupant travels up stairs.",
			null, null
	));
	public static final Function1dProp PROP_STAIR_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_STAIR_DOWN", "Speed Fraction Down", 
			"<html>Modifies an occupant's maximum speed down stairs as a function<br>of stair slope (tread rise/tread run).", 
			SFPE_STAIR_FUNCTION, null
	);
	public static final ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_DOWN",
			"Speed-Density Down", "The speed-density function to use when the occupant travels down stairs.",
			null, null
	));
	/**
	 * Combines the four stair properties into one SlopeSpeed at read time; the setter only stores
	 * the combined result on the occupant.
	 */
	public static final SlopeSpeedProp PROP_STAIR_SPEED = new SlopeSpeedProp(PROP_STAIR_SPEED_UP, PROP_STAIR_FUNDAMENTAL_UP, PROP_STAIR_SPEED_DOWN, PROP_STAIR_FUNDAMENTAL_DOWN, (o,s) -> o.stairSpeed = s);

	public static final Function1dProp PROP_RAMP_SPEED_UP = newSlopeProp("OccProfile.SPEED_RAMP_UP", "Speed Fraction Up",
			"<html>Modifies an occupant's maximum speed up ramps as a function<br>of ramp slope.",
			SFPE_RAMP_FUNCTION, null
	);
	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP",
			"Speed-Density Up", "The speed-density function to use when the occupant travels up ramps.",
			null, null
	));
	public static final Function1dProp PROP_RAMP_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_RAMP_DOWN", "Speed Fraction Down",
			"<html>Modifies an occupant's maximum speed down ramps as a function<br>of ramp slope.",
			SFPE_RAMP_FUNCTION, null
	);
	public static final ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = new ProfileFunctionProp(newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN",
			"Speed-Density Down", "The speed-density function to use when the occupant travels down ramps.",
			null, null
	));
	public static final SlopeSpeedProp PROP_RAMP_SPEED = new SlopeSpeedProp(PROP_RAMP_SPEED_UP, PROP_RAMP_FUNDAMENTAL_UP, PROP_RAMP_SPEED_DOWN, PROP_RAMP_FUNDAMENTAL_DOWN, (o,s) -> o.rampSpeed = s);

	/**
	 * Stores the reciprocal of the drawn time, e.g. the default 1.1 s gives an acceleration factor
	 * of about 0.909 per second.
	 */
	public static final OccProp<ICurve> PROP_ACCEL_TIME = new OccProp<>("OccProfile.ACCEL_TIME",
		3772195293760533400L, cc(1.1, SI.SECOND), false, ICurve.class,
		applyCurveToOcc(SI.SECOND, (p,v) -> { p.accelFactor = 1/(float)v; }));

	/**
	 * Stores half the drawn diameter as radius (0.4558 m gives 0.2279 m) and rebuilds the cylinder
	 * shape so it matches the new radius.
	 */
	public static final OccProp<ICurve> PROP_DIAMETER = new OccProp<>("OccProfile.DIAMETER", 70367,
		cc(0.4558, SI.METER), true, ICurve.class,
		applyCurveToOcc(SI.METER, (p,v) -> { p.radius = v*0.5; p.initCylinderShape(); }));

	public static final OccProp<ICurve> PROP_MIN_SQUEEZE_FACTOR = new OccProp<>("OccProfile.MIN_SQUEEZE_FACTOR", 9424230529087L,
		cc(0.7, Unit.ONE), false, ICurve.class,
		applyCurveToOcc(Unit.ONE, (p,v) -> { p.minSqueezeFactor = (float)v; }));
		
	/**
	 * Each colour component is converted separately into a byte colour; this value is used
	 * directly, without a draw.
	 */
	public static final OccProp<Point3f> PROP_COLOR = new OccProp<>("OccProfile.COLOR", new Point3f(0.4f,0.4f,1),
		false, Point3f.class,
		(rand, prop, val, p) -> { p.visColor = new Color3b(theUtil.toCCb(val.x), theUtil.toCCb(val.y), theUtil.toCCb(val.z)); });

	public static final OccProp<IUrn<String>> PROP_OCCMODEL = new OccProp<>("OccProfile.OCCMODEL",
		59846346733L, new Urn<>(getDefaultAvatars()), false, IUrn.class,
		applyDistToOcc((p,v) -> { p.avatar = v; }));

	/**
	 * Draws the level from the urn, then reseeds with the occupant seed XORed with a different
	 * constant and draws a uniform perturbation between 0 and 1. Both parts are therefore fixed
	 * for a given occupant seed, and the perturbation does not repeat the level draw's random
	 * stream.
	 */
	public static final OccProp<IUrn<Integer>> PROP_PRIORITY_LEVEL = new OccProp<>("OccProfile.PRIORITY_LEVEL",
		691837209914168L, new Urn<>(new Object[]{0}), false, IUrn.class,
		(rand, prop, val, occ) -> {
			int level = getDistVal(val, prop.seed, rand, occ.rseed);
			ICurve priorityPerturb = new UniformCurve(
				new UnitDouble(0, Unit.ONE),
				new UnitDouble(1, Unit.ONE));
			rand.setSeed(occ.rseed^0x245afe234e32L);
			double perturb = priorityPerturb.getValue(rand).getValue(Unit.ONE);
			occ.priority = OccPriority.init(level, perturb);
		});

	public static final OccProp<ICurve> PROP_PERSIST_TIME = new OccProp<>("OccProfile.PERSIST_TIME",
		4501553410181778L, cc(1.0, SI.SECOND), false, ICurve.class,
		applyCurveToOcc(SI.SECOND, (p,v) -> { p.persistTime = (float)v; }));
		
	public static final OccProp<ICurve> PROP_COLLISION_RESPONSE_TIME = new OccProp<>("OccProfile.COLLISION_RESPONSE_TIME",
		2872109906997839L, cc(1.5, SI.SECOND), false, ICurve.class,
		applyCurveToOcc(SI.SECOND, (p,v) -> { p.collisionResponseTime = (float)v; }));

	/**
	 * A plain Prop rather than an OccProp, so applyToOcc never writes it to occupants; spacing
	 * reaches occupants through PROP_SPACING.
	 */
	public static final Prop<ICurve> PROP_COMFORT_DIST = new Prop<>("OccProfile.COMFORT_DIST", 29593671191177727L,
		cc(0.08, SI.METER), false, ICurve.class);
	
	/**
	 * Draws the spacing value with this property's seed and converts it to an edge gap through the
	 * spacing type, using the occupant's current radius. The result is stored in metres as a
	 * float.
	 */
	public static final OccProp<Spacing> PROP_SPACING = new OccProp<>("OccProfile.PROP_SPACING", 685236812626031156L,
		new Spacing(SpacingType.COMFORT_DIST, cc(0.08, SI.METER)), false, Spacing.class,
		(rand, prop, val, occ) -> {
			UnitDouble sv = getDistVal(val.val, prop.seed, rand, occ.rseed);
			occ.comfortDist = (float)(val.type.comfortDist.get(new UnitDouble(occ.radius, SI.METER), sv).get(SI.METER));
		});

	public static final OccProp<ICurve> PROP_SLOW_FACTOR = new OccProp<>("OccProfile.SLOW_FACTOR", 41361678648555699L,
		cc(0.1), false, ICurve.class,
		applyCurveToOcc(Unit.ONE, (p,v) -> { p.slowFactor = (float)v; }));

	/**
	 * Polygon bodies get their height from the vehicle body, so a drawn height is ignored for
	 * them.
	 */
	public static final OccProp<ICurve> PROP_HEIGHT = new OccProp<>("OccProfile.HEIGHT", 4823856332702527L,
		cc(1.8288, SI.METER), true, ICurve.class,
		applyCurveToOcc(SI.METER, (p,v) -> { if( !(p.bodyShape instanceof PolygonShape) ) { p.height = (float)v; } }));

	/**
	 * The default is given in centimetres and read back in metres, so 15 cm is stored as 0.15.
	 */
	public static final OccProp<ICurve> PROP_BOUNDARY_LAYER = new OccProp<ICurve>("OccProfile.BOUNDARY_LAYER",
		265469670362069667L, cc(15.0, SI.CENTI(SI.METER)), false, ICurve.class,
		applyCurveToOcc(SI.METER, (p,v) -> { p.boundaryLayer = (float)v; }));

	public static final OccProp<IUrn<Boolean>> PROP_ASSIST = new OccProp<>("OccProfile.ASSIST", 9435912272635L,
		new Urn<>(new Object[]{ false }), false, IUrn.class,
		applyDistToOcc((p,b) -> { p.reqAssistedBy = b; }));

	public static final OccProp<IUrn<Boolean>> PROP_CAN_USE_STAIRS = new OccProp<>("OccProfile.CAN_USE_STAIRS", 339744713286479L,
		new Urn<>(new Object[]{ true }), true, IUrn.class,
		applyDistToOcc((p,b) -> { p.canUseStairs = b; }));

	public static final OccProp<IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = new OccProp<>("OccProfile.OBEY_ONEWAY_DOORS", 1527562427425878947L,
		new Urn<>(new Object[]{ true }), false, IUrn.class,
		applyDistToOcc((p,b) -> { p.obeyOnewayDoors = b; }));

	public static final OccProp<IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = new OccProp<>("OccProfile.WALK_ON_ESCALATORS", -8844344359005193422L,
		new Urn<>(new Object[]{ false }), false, IUrn.class,
		applyDistToOcc((p,b) -> { p.walkOnMovingTerrain = b; }));
	
	public static final OccProp<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L,
		cc(1.0), false, ICurve.class,
		applyCurveToOcc(Unit.ONE, (p,v) -> { p.localQueueTimeFactor = v; }));

	public static final OccProp<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = new OccProp<>("OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L,
		cc(1.0), false, ICurve.class,
		applyCurveToOcc(Unit.ONE, (p,v) -> { p.localTravelTimeFactor = v; }));
	
	public static final OccProp<ICurve> PROP_TAIL_TIME_FACTOR = new OccProp<>("OccProfile.TAIL_TIME_FACTOR", 686610875145200458L,
		cc(1.0), false, ICurve.class,
		applyCurveToOcc(Unit.ONE, (p,v) -> { p.tailTimeFactor = v; }));
	
	/**
	 * The percentage is read as a dimensionless fraction and inverted: 35 % gives 0.35 and a
	 * factor of 0.65. Values outside 0 to 100 % are clamped into [0, 1].
	 */
	public static final OccProp<ICurve> PROP_CURR_DOOR_PREF = new OccProp<>("OccProfile.CURR_DOOR_PREF", 9478288431L,
		cc(35.0, NonSI.PERCENT), false, ICurve.class,
		applyCurveToOcc(Unit.ONE, (p,v) -> { p.currDoorFactor = Util.clampT(1-v, 0.0, 1.0); }));
	
	/**
	 * Stores ln 2 divided by the drawn distance, so that e raised to (factor × distance) is 2 at
	 * that distance. With 35 m the factor is about 0.0198 per metre. A zero distance maps to 0
	 * instead of dividing by zero.
	 */
	public static final OccProp<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = new OccProp<>("OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 18843351117539L,
		cc(35.0, SI.METER), false, ICurve.class,
		applyCurveToOcc(SI.METER, (p,v) -> { p.distTravelledFactor = (v == 0) ? 0 : Math.log(2.0)/v; }));
	
	/**
	 * Maps the boolean to an integer flag, 1 for true and 0 for false.
	 */
	public static final OccProp<IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = new OccProp<>("OccProfile.PRINT_EXTRA_OUTPUT", 14614216L,
		new Urn<>(new Boolean[]{ false }), false, IUrn.class,
		applyDistToOcc((p,b) -> { p.outputTimeHistory = b ? 1 : 0; }));

	public static final OccProp<IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = new OccProp<>("OccProfile.REQUIRES_ASSISTANCE", 281103528794162L,
		new Urn<>(new Boolean[]{ false }), true, IUrn.class,
		applyDistToOcc((p,b) -> { p.requiresAssistance = b; }));

	/**
	 * Uses seed 0 and a uniform angle in radians from 0 up to one full turn; the three-argument
	 * constructor supplies no seed.
	 */
	public static final OccProp<ICurve> PROP_INIT_ORIENT = new OccProp<>("OccProfile.INIT_ORIENT",
		new UniformCurve(new UnitDouble(0, SI.RADIAN), new UnitDouble(Math.PI*2, SI.RADIAN)), true, ICurve.class,
		applyCurveToOcc(SI.RADIAN, (p,v) -> {
				// Rotates the unit x vector about the origin in the plane by the drawn angle; a
				// draw of π yields (-1, 0, 0).
				Vector3d odir = new Vector3d(1.0, 0.0, 0.0);
				Inter.rotateTuple2D(odir, (float)v, new Point3d(0, 0, 0));
				p.orient = odir;
			}
		)
	);
	
	/**
	 * Applied as is, without a draw. A null body restores the cylinder shape.
	 */
	public static final OccProp<VehicleBody> PROP_VEHICLE_BODY = new OccProp<VehicleBody>("OccProfile.VEHICLE_BODY", null, true,
		VehicleBody.class, applyDirectToOcc(
			(p, vb) -> {
				if( vb != null ) {
					// The polygon is built from the occupant's location and orientation at the
					// time of the call, and its height replaces any height set earlier.
					p.bodyShape = new PolygonShape(p.loc, p.orient, p.id, vb);
					p.height = (float)vb.height;
				} else {
					p.initCylinderShape();
				}
			}
		)
	);
	
	/**
	 * A plain Float applied directly; no seed or distribution is involved.
	 */
	public static final OccProp<Float> PROP_REAC_TIME = new OccProp<Float>("OccProfile.REAC_TIME", 0.1f, false, Float.class,
			applyDirectToOcc( (p, f) -> p.reacTime = f)
	);
	
	public static final OccProp<IUrn<Boolean>> PROP_REMOVE_WHEN_FINISHED = new OccProp<IUrn<Boolean>>("OccProfile.REMOVE_WHEN_FINISHED",
		new Urn<>(new Boolean[]{ true }), false, IUrn.class,
		applyDistToOcc( (p, b) -> p.removeWhenFinished = b)
	);

	// Collected by reflection, so these must follow every property declaration.
	public static final Set<Object> PROP_TYPES;
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = getAllPropTypes();
	public static final Map<Object, IPropertySet.Prop<?>> PROP_TYPES_MAP;
	/**
	 * Keeps only descriptors that can write to an occupant: OccProp, Function1dProp and
	 * SlopeSpeedProp instances.
	 */
	public static final List<IOccProp<?>> ALL_OCC_PROPS = new ArrayList<>(theUtil.filter(ALL_PROPS, IOccProp.class));

	static {
		// Sorted before use, because applyToOcc with a predicate walks this list in order.
		sortOccProps(ALL_OCC_PROPS);
		PROP_TYPES = new LinkedHashSet<>(ALL_PROPS);
		PROP_TYPES_MAP = getAllPropTypesMap(ALL_PROPS);
	}

	/**
	 * Uses the same key as the wrapped function property, so both share one entry in a profile's
	 * data. The default resolves to the profile's level speed-density function.
	 */
	public static class ProfileFunctionProp extends IPropertySet.Prop<IProfileFunction> {
		public final Function1dProp fprop;
		public ProfileFunctionProp(Function1dProp fprop) {
			super(fprop.key, FromLevelFundamental.INSTANCE);
			this.fprop = fprop;
		}
	}
	
	/**
	 * Has an empty key and a null default. getProperty never reads either of them; it builds the
	 * value from the four referenced properties.
	 */
	public static class SlopeSpeedProp extends OccProp<SlopeSpeed> {
		public final Function1dProp fracUpProp;
		public final ProfileFunctionProp fundUpProp;
		public final Function1dProp fracDownProp;
		public final ProfileFunctionProp fundDownProp;
		public final BiConsumer<Occupant, SlopeSpeed> setter;
		public SlopeSpeedProp(Function1dProp fracUpProp, ProfileFunctionProp fundUpProp, Function1dProp fracDownProp,
				ProfileFunctionProp fundDownProp, BiConsumer<Occupant, SlopeSpeed> setter) {
			super("", null, false, SlopeSpeed.class, (rand, prop, val, occ) -> setter.accept(occ, val));
			this.fracUpProp = fracUpProp;
			this.fundUpProp = fundUpProp;
			this.fracDownProp = fracDownProp;
			this.fundDownProp = fundDownProp;
			this.setter = setter;
		}
	}
	
	/**
	 * Computes a function from a whole profile, so one property's value can depend on another's.
	 */
	public static interface IProfileFunction extends Function<OccProfileSim, IFunction1d> { }
	/**
	 * Ignores the profile and returns the fixed function; equality and hash both follow the
	 * wrapped function.
	 */
	public static class ConstProfileFunction implements IProfileFunction, java.io.Serializable {
		
		static final long serialVersionUID = 1L;
		
		public final IFunction1d function;
		public ConstProfileFunction(IFunction1d function) {
			this.function = function;
		}
		@Override
		public IFunction1d apply(OccProfileSim p) { return function; }
		@Override
		public boolean equals(Object that) {
			return that == this || (that instanceof ConstProfileFunction && ((ConstProfileFunction)that).function.equals(function));
		}
		@Override
		public int hashCode() {
			return 0x1908f3e^function.hashCode();
		}
		
	}
	/**
	 * Singleton that returns the profile's level speed-density function.
	 */
	public static class FromLevelFundamental implements IProfileFunction, java.io.Serializable {
		
		static final long serialVersionUID = 1L;
		
		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();
		
		private FromLevelFundamental() { }
		
		@Override
		public IFunction1d apply(OccProfileSim p) {
			return p.getProperty(PROP_FUNDAMENTAL);
		}
		
		@Override
		public boolean equals(Object that) {
			return that == this;
		}
		/**
		 * Replaces a deserialized copy with the singleton, so the identity-based equals still
		 * holds after serialization.
		 */
		public Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
		
	}

	/**
	 * Property whose value is a 1-D function, with display text, named predefined choices and four
	 * bound entries. Applying it to an occupant is skipped when no setter was given.
	 */
	public static class Function1dProp extends IPropertySet.Prop<IFunction1d> implements IOccProp<IFunction1d> {
		
		public final String desc;
		public final String longDesc;
		public Pair<String, IFunction1d>[] predef;
		public UnitDouble[] bounds;
		public final BiConsumer<Occupant, IFunction1d> applyToOcc;

		@SuppressWarnings("unchecked")
		public Function1dProp(Object key, IFunction1d defVal, BiConsumer<Occupant, IFunction1d> applyToOcc, String desc, String longDesc, Pair<String, IFunction1d> ... predef) {
			// All four bound entries are null in this form.
			this(key, defVal, applyToOcc, desc, longDesc, new UnitDouble[]{ null, null, null, null }, predef);
		}
		public Function1dProp(Object key, IFunction1d defVal, BiConsumer<Occupant, IFunction1d> applyToOcc, String desc, 
				String longDesc, UnitDouble[] bounds, Pair<String, IFunction1d> ... predef) {
			super(key, defVal);
			this.desc = desc;
			this.longDesc = longDesc;
			this.predef = predef;
			this.bounds = bounds;
			this.applyToOcc = applyToOcc;
		}
		@Override
		public void apply(Occupant occ, Random rand, IFunction1d val) {
			if( applyToOcc != null ) applyToOcc.accept(occ, val);
		}
	}

	/**
	 * Returns the same shared static set whatever flags are passed.
	 */
	public Set<Object> getPropTypes(int modeFlags) {
		return PROP_TYPES;
	}

	/**
	 * Only property descriptors are looked up; any other key yields NOT_SUPPORTED.
	 */
	public Object getProperty(Object key) {
		if( key instanceof IPropertySet.Prop<?> ) {
			return getProperty((IPropertySet.Prop<?>)key);
		}
		return NOT_SUPPORTED;
	}

	/**
	 * Defaults do not count; only values stored through setProperty do.
	 */
	public <T> boolean isDefined(IPropertySet.Prop<T> prop){ return d_data.containsKey(prop.key); }
	
	private static final WeakHashMap<SlopeSpeed, WeakReference<SlopeSpeed>> s_slopeSpeedMap = new WeakHashMap<>();
	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		if( prop instanceof SlopeSpeedProp ) {
			SlopeSpeedProp sprop = (SlopeSpeedProp)prop;
			// A new SlopeSpeed is built on every call, and each profile function is evaluated
			// against this profile so that unset functions fall back to the level curve.
			SlopeSpeed sp = new SlopeSpeed(getProperty(sprop.fracUpProp), getProperty(sprop.fundUpProp).apply(this),
					getProperty(sprop.fracDownProp), getProperty(sprop.fundDownProp).apply(this));
			// Share one instance per distinct slope speed.
			synchronized( s_slopeSpeedMap ) {
				// Equal slope speeds share one instance. The weak keys, held only weakly by their
				// values too, let unused entries be collected. The lock is needed because
				// WeakHashMap is not thread-safe.
				WeakReference<SlopeSpeed> ref = s_slopeSpeedMap.get(sp);
				SlopeSpeed csp = ref != null ? ref.get() : null;
				if( csp == null ) s_slopeSpeedMap.put(sp, new WeakReference<>(sp));
				return (T)(csp != null ? csp : sp);
			}
		}
		// containsKey is checked rather than comparing get with null, so an explicitly stored null
		// is returned instead of the default.
		if( d_data.containsKey(prop.key) ) return (T)d_data.get(prop.key);
		return prop.defVal;
	}
	
	/**
	 * Reads this profile's value for the property (explicit or default) and lets the property
	 * write it onto the occupant; the property must also be an IPropertySet.Prop.
	 */
	@SuppressWarnings("unchecked")
	public <T> void applyToOcc(Occupant o, Random r, IOccProp<T> prop) {
		assert prop instanceof IPropertySet.Prop<?>;
		prop.apply(o, r, getProperty((IPropertySet.Prop<T>)prop));
	}
	
	/**
	 * Applies every occupant property accepted by the predicate, in the sorted order of
	 * ALL_OCC_PROPS.
	 */
	public <T> void applyToOcc(Occupant o, Random r, Predicate<? super IOccProp<?>> pred) {
		ALL_OCC_PROPS.stream().filter(pred).forEach(pr -> applyToOcc(o, r, pr));
	}
	
	/**
	 * Draws from this profile's value for the property, using that property's seed.
	 */
	public <T> T getDistVal(Prop<? extends IDistributedVal<T>> prop, Random rand, long rseed) {
		return getDistVal(getProperty(prop), prop.seed, rand, rseed);
	}

	/**
	 * Reseeding with rseed XOR pseed before each draw gives the same result for the same occupant
	 * and property, whatever order the draws happen in.
	 */
	public static <T> T getDistVal(IDistributedVal<T> val, long pseed, Random rand, long rseed) {
		assert val != null;
		rand.setSeed(rseed^pseed);
		return val.getValue(rand);
	}

	/**
	 * Seeds exactly as PROP_SPACING's apply step does. For the same occupant seed it therefore
	 * returns the same raw spacing value that was applied to that occupant.
	 */
	public UnitDouble getSpacingVal(Random rand, long rseed) {
		Spacing spacing = getProperty(PROP_SPACING);
		assert spacing != null;
		rand.setSeed(rseed^PROP_SPACING.seed);
		return spacing.val.getValue(rand);
	}
	
	/**
	 * Pairs how a spacing value is interpreted with the distribution it is drawn from; equality
	 * needs the same type and an equal curve.
	 */
	public static class Spacing implements java.io.Serializable {

		static final long serialVersionUID = 1L;
		
		public final SpacingType type; 
		public final ICurve val;
		
		public Spacing(SpacingType type, ICurve val) {
			this.type = type;
			this.val = val;
		}
		
		@Override
		public boolean equals(Object that) {
			return that == this || (that instanceof Spacing && ((Spacing)that).type == type && 
					((Spacing)that).val.equals(val));
		}
		@Override
		public int hashCode() {
			return 0xa234ff3e^Objects.hash(type, val);
		}
		@Override
		public String toString() {
			return String.format("%s=%s", type.desc, val.toString());
		}
	}

	/**
	 * Each type turns an occupant radius and a spacing value into an edge gap in metres.
	 * COMFORT_DIST passes the value through; DENSITY reads occupants per square metre.
	 */
	public static enum SpacingType {
		COMFORT_DIST("Comfort Distance", (r,s) -> s),
		DENSITY("From Queue Density",
			(r,s) -> new UnitDouble(getComfortDistanceFromDensity(s.getValue(Unit.ONE.divide(SI.METER.pow(2))), r.getValue(SI.METER)), SI.METER)),
		/**
		 * Inverts the area per occupant into a density, e.g. 0.5 m² becomes 2 per m², then uses
		 * the same density formula.
		 */
		AREA("From Queue Area",
			(r,s) -> new UnitDouble(getComfortDistanceFromDensity(1.0/s.getValue(SI.METER.pow(2)), r.getValue(SI.METER)), SI.METER));

		public final String desc;
		public final ComfortDistFunc comfortDist;
		SpacingType(String desc, ComfortDistFunc comfortDist) {
			this.desc = desc;
			this.comfortDist = comfortDist;
		}
	}
	private interface ComfortDistFunc {
		abstract UnitDouble get(UnitDouble occRad, UnitDouble spacingVal);
	}

	/**
	 * Returns the gap for a given radius. With the occupant's own radius and seed it matches the
	 * comfort distance PROP_SPACING stores.
	 */
	public UnitDouble getComfortDistance(Random rand, long rseed, UnitDouble pedRad) {
		Spacing spacing = getProperty(PROP_SPACING);
		UnitDouble spacingVal = getSpacingVal(rand, rseed);
		return spacing.type.comfortDist.get(pedRad, spacingVal);
	}

	/**
	 * Both level and slope speed-density properties get a single predefined choice, the default
	 * curve from getSFPEFundamentalCurve(0.15). The first two bound entries are zero and the last
	 * two are null.
	 */
	private static Function1dProp newFundamentalProp(String key, String desc, String longDesc, IFunction1d def, BiConsumer<Occupant, IFunction1d> applyToOcc) {
		@SuppressWarnings("unchecked")
		Pair<String, IFunction1d>[] predef = new Pair[]{
			new Pair<>("SFPE", getSFPEFundamentalCurve(0.15))
		};
		return new Function1dProp(key, def, applyToOcc, desc,  longDesc,
				new UnitDouble[]{new UnitDouble(0, Unit.ONE), new UnitDouble(0, Unit.ONE), null, null}, predef);
	}

	/**
	 * The default function itself is the only predefined choice. Bound entries 0 and 2 are zero;
	 * the others are null.
	 */
	private static Function1dProp newSlopeProp(String key, String desc, String longDesc, IFunction1d def, BiConsumer<Occupant, IFunction1d> applyToOcc) {
		@SuppressWarnings("unchecked")
		Pair<String, IFunction1d>[] predef = new Pair[]{
				new Pair<>("SFPE", def)
				};
			return new Function1dProp(key, def, applyToOcc, desc,  longDesc, 
					new UnitDouble[]{new UnitDouble(0, Unit.ONE), null, new UnitDouble(0, Unit.ONE), null}, predef
			);
	}
	
	// Gap between occupant edges for a given occupant density.
	private static double getComfortDistanceFromDensity(double density, double pedRad) {
		// 2/(√density·12^¼) is the centre spacing of a triangular lattice with that density, since
		// such a lattice holds 2/(√3·s²) points per unit area. Subtracting the diameter leaves the
		// edge gap: density 1 per m² with radius 0.2279 m gives 1.0746 − 0.4558 ≈ 0.619 m. High
		// densities can make it negative.
		return (2/(Math.sqrt(density)*Math.pow(12.0, 1.0/4.0)))-2*pedRad;
	}

	/**
	 * Keys that are not property descriptors are silently ignored.
	 */
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object key, T val) {
		if( key instanceof IPropertySet.Prop<?> ){
			setProperty((IPropertySet.Prop<T>)key, val);
		}
	}

	/**
	 * Stores under the descriptor's key, so later reads through any descriptor with the same key
	 * see this value.
	 */
	public <T> void setProperty(IPropertySet.Prop<T> key, T val){
		d_data.put(key.key, val);
	}

	public String getName(){ return getProperty(PROP_NAME); }
	public void setName(String name) { setProperty(PROP_NAME, name); }

	public String toString(){
		return "OccProfile[name="+getName()+"]";
	}

	/**
	 * Counts only explicitly set entries.
	 */
	public int getNumLocal(){ return d_data.size(); }
	
	public static void sortOccProps(List<? extends IOccProp<?>> occProps) {
		// The diameter must be applied before the spacing, which depends on the radius.
		Collections.sort(occProps, (a,b) -> {
			// All other pairs compare equal.
			if( a == PROP_DIAMETER && b == PROP_SPACING ) return -1;
			if( a == PROP_SPACING && b == PROP_DIAMETER ) return 1;
			return 0;
		});
	}
	
	/**
	 * Starts empty, so every property reads its default until it is set.
	 */
	public OccProfileSim(){
		d_data = new ListMap<Object, Object>();
	}

	/**
	 * Compares only explicit entries: setting a value equal to the default makes a profile unequal
	 * to one that left it unset.
	 */
	public boolean equals(Object that){
		return that == this || (that instanceof OccProfileSim &&
					((OccProfileSim)that).d_data.equals(d_data));
	}

	public int hashCode(){
		return d_data.hashCode();
	}

	/**
	 * Runs during static initialization; every public static property field must already be
	 * assigned by then.
	 */
	private static List<IPropertySet.Prop<?>> getAllPropTypes() {
		return IPropertySet.getAllDeclaredPublicStaticProps(OccProfileSim.class);
	}
	/**
	 * Later entries with the same key replace earlier ones.
	 */
	private static LinkedHashMap<Object, IPropertySet.Prop<?>> getAllPropTypesMap(Collection<IPropertySet.Prop<?>> props) {
		LinkedHashMap<Object, IPropertySet.Prop<?>> ret = new LinkedHashMap<>();
		for( IPropertySet.Prop<?> prop : props ) {
			ret.put(prop.key, prop);
		}
		return ret;
	}
	
	/**
	 * Full avatar paths for the same names that getDefault3dModels returns bare; the default model
	 * urn draws from these.
	 */
	public static Collection<String> getDefaultAvatars() {
		return Arrays.asList(
			bea("BMan0001"),
			bea("BMan0002"),
			bea("BMan0003"),
			bea("BMan0012"),
			bea("BWom0001"),
			bea("BWom0002"),
			bea("BWom0011"),
			bea("CMan0001"),
			bea("CMan0002"),
			bea("CMan0003"),
			bea("CMan0012"),
			bea("CWom0001"),
			bea("CWom0018"),
			bea("CWom0019")
		);
	}

	public static Collection<String> getDefault3dModels() {
		return Arrays.asList(
			"BMan0001",
			"BMan0002",
			"BMan0003",
			"BMan0012",
			"BWom0001",
			"BWom0002",
			"BWom0011",
			"CMan0001",
			"CMan0002",
			"CMan0003",
			"CMan0012",
			"CWom0001",
			"CWom0018",
			"CWom0019"
		);
	}

	/**
	 * A vehicle body gives twice its unattached radius; otherwise the upper end of the diameter
	 * distribution is used, in metres.
	 */
	public double getMaxOccWidth() {
		VehicleBody vb = getProperty(PROP_VEHICLE_BODY);
		if( vb != null ) {
			return vb.radiusUnattached*2.0;
		}
		return getProperty(PROP_DIAMETER).getMax().getValue(SI.METER);
	}

	/**
	 * Same as getMaxOccWidth but takes the lower end of the diameter distribution; with a vehicle
	 * body both return one value.
	 */
	public double getMinOccWidth() {
		VehicleBody vb = getProperty(PROP_VEHICLE_BODY);
		if( vb != null ) {
			return vb.radiusUnattached*2.0;
		}
		return getProperty(PROP_DIAMETER).getMin().getValue(SI.METER);
	}
	
	/**
	 * Empty for descriptors that are not this class's Prop, such as Function1dProp, which has no
	 * seed.
	 */
	@SuppressWarnings("unchecked")
	public static<T> Optional<Prop<T>> toProfProp(IPropertySet.Prop<T> prop) {
		if( prop instanceof OccProfileSim.Prop<?> ) {
			return  Optional.of((Prop<T>)prop);
		} else {
			return Optional.empty();
		}
	}
	
	private static final int CROSSOVER_SIZE = 5;
	private static final Random s_curveSeedGen = new Random();

	/**
	 * Draws from one shared static generator, so seeds differ between calls but cannot be
	 * reproduced between runs.
	 */
	public static long newSeed() {
		return theUtil.randomSeed(s_curveSeedGen);
	}

	/**
	 * Draws from the curve with the property seed XOR the occupant seed, converts the result to
	 * the given unit and passes the plain number to the setter.
	 */
	private static <T extends ICurve> ApplyToOcc<T> applyCurveToOcc(Unit<?> unit, ApplyDoubleToOcc setter) {
		return (rand, prop, val, p) -> setter.accept(p, getDistVal(val, prop.seed, rand, p.rseed).get(unit));
	}
	
	/**
	 * Passes the profile value through unchanged, without touching the Random.
	 */
	private static <T> ApplyToOcc<T> applyDirectToOcc(BiConsumer<Occupant, T> setter) {
		return (rand, prop, val, p) -> setter.accept(p, val);
	}
	
	/**
	 * Draws one item from the distribution, seeded per occupant and property, and hands it to the
	 * setter.
	 */
	private static <T, T2 extends IDistributedVal<T>> ApplyToOcc<T2> applyDistToOcc(BiConsumer<Occupant, T> setter) {
		return (rand, prop, val, p) -> setter.accept(p, getDistVal(val, prop.seed, rand, p.rseed));
	}
	
	public static IFunction1d getSFPEFundamentalCurve(double fsfpe) {
		// Full speed up to a density of 0.55, then a linear drop down to the fraction fsfpe.
		double slope = -0.31158486587794304;
		// The second x is where the line through (0.55, 1) with this slope reaches fsfpe. For 0.15
		// that is (0.15 − 1.1714)/(−0.3116) ≈ 3.28, and checking, 1 − 0.3116 × (3.28 − 0.55) ≈
		// 0.15.
		double[] xs = new double[]{
			0.55,
			(fsfpe - (1.0 - slope*0.55))/slope
		};
		double[] ys = new double[]{
			1.0,
			fsfpe
		};
		// Built from just the two breakpoints (0.55, 1) and (x, fsfpe); the function's behaviour
		// outside them is decided by the function class.
		return new PiecewiseFunction1d(xs, ys, false);
	}

}
