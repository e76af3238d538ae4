package inferno.data2;

import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * A state machine that cycles READY, MOVING_TO_PICKUP, PICKUP, MOVING_TO_DISCHARGE, DISCHARGING
 * and back to READY, serving one active pickup level at a time and always unloading at the single
 * discharge node.
 */
public class Elevator implements Serializable
{
	private static final long serialVersionUID = 3777956873954926895L;
	
	/**
	 * Doors closed with no active level
	 */
	public static final int STATE_READY = 0;
	
	/**
	 * Doors closed while elevator is traveling to the active pickup
	 * level, which may be either the "dischargeFloor" or the "pickupFloor"
	 */
	public static final int STATE_MOVING_TO_PICKUP = 1;
	
	/**
	 * Doors open at "pickupFloor"
	 */
	public static final int STATE_PICKUP = 2;
	
	/**
	 * Doors closed while elevator is traveling to "dischargeFloor"
	 */
	public static final int STATE_MOVING_TO_DISCHARGE = 3;
	
	/**
	 * Doors open at "dischargeFloor"
	 */
	public static final int STATE_DISCHARGING = 4;
	
	/**
	 * Levels whose tFirstAvailable is still in the future; update moves each one into the
	 * in-service map once simulation time reaches that value.
	 */
	private final Map<Integer, ElevatorLevel> d_outOfServiceLevels;
	
	private final Map<Integer, ElevatorLevel> d_inServiceLevels;
	
	/**
	 * The active level for the current state.  During PICKUP, MOVING_TO_DISCHARGE,
	 * and DISCHARGING states, it is the PICKUP level.  It is null during READY state.
	 */
	private ElevatorLevel d_activeLevel;
	
	/**
	 * This node is moved by animation offsets while the elevator travels, so its doors-closed
	 * estimate is rewritten on every state change.
	 */
	private final ANode d_dischargeNode;
	
	private ElevatorLevel d_dischargeLevel;
	
	private double d_openTime;
	
	private double d_closeDelay;
	
	/**
	 * The maximum distance of the first queued occupant from a pickup door
	 * at which it is considered to be entering.
	 */
	private double d_detectEnteringOccDist;
	
	/**
	 * The level Comparator.  Initially, this will have no top priority
	 * floors and therefore sorts levels from highest to lowest.
	 */
	private Comparator<ElevatorLevel> d_prioritySorter;
	
	private double d_rFactor;
	private double d_maxDensity;
	
	/**
	 * {@link #STATE_READY}, {@link #STATE_MOVING_TO_PICKUP}, ...
	 */
	private int d_state;
	
	/**
	 * The simulation time of the last update, or NaN before the first update.
	 */
	private double d_tLastUpdate;
	
	/**
	 * Time remaining until the elevator is open for pickup.
	 */
	private double d_tRemPickup;
	
	/**
	 * Time remaining until the elevator discharges.
	 */
	private double d_tRemDischarge;
	
	/**
	 * The time at which the pickup door will close during STATE_PICKUP.
	 * It is extended to closeDelay after the last occupant entered, and
	 * while occupants are entering or waiting to enter.
	 */
	private double d_tPickupClose;
	
	/**
	 * The vector from the active pickup node to the discharge node, used to
	 * transform the occupants on board while moving to discharge.
	 */
	private Vector3d d_currentDischargeVector;
	
	/**
	 * @param dischargeNode
	 * @param openTime
	 * @param closeDelay
	 * @param rFactor		The radius factor that will be set for the elevator nodes
	 * @param maxDensity	The maximum density used when computing the maximum load
	 * 						of the elevator nodes
	 */
	public Elevator(ANode dischargeNode, double openTime, double closeDelay,
			double rFactor, double maxDensity)
	{
		this.d_dischargeNode = dischargeNode;
		this.d_openTime = openTime;
		this.d_closeDelay = closeDelay;
		d_rFactor = rFactor;
		d_maxDensity = maxDensity;

		// An empty priority list makes the sorter fall back to ordering purely by elevation,
		// highest first.
		this.d_prioritySorter = new PrioritySorter(Collections.<Integer>emptyList());
		
		// Distance in the same units as the door queue estimates; an occupant first in queue
		// within this range holds the pickup doors open.
		d_detectEnteringOccDist = 7.0;
		
		//be sure to use LinkedHashMap to preserve ordering!
		d_outOfServiceLevels = new LinkedHashMap<Integer, ElevatorLevel>();
		// Insertion order is kept here too, so levels enter service in the order they were added.
		d_inServiceLevels = new LinkedHashMap<Integer, ElevatorLevel>();
		d_activeLevel = null;

		d_state = STATE_READY;
		// NaN marks that no update has run yet; the first update takes the current time as its
		// baseline, so its elapsed time is zero.
		d_tLastUpdate = Double.NaN;
		d_currentDischargeVector = null;
	}
	
	/**
	 * The time for doors to open and close.
	 * @return
	 */
	public double getOpenTime()
	{
		return d_openTime;
	}
	
	/**
	 * The hold time between the last person entering and the pickup door
	 * closing.
	 * @return
	 */
	public double getCloseDelay()
	{
		return d_closeDelay;
	}
	
	/**
	 * The radius factor that will be set for the elevator nodes
	 * @return
	 */
	public double getSizeFactor()
	{
		return d_rFactor;
	}
	
	/**
	 * The maximum density used when computing the maximum load
	 * of the elevator nodes
	 * @return
	 */
	public double getMaxDensity()
	{
		return d_maxDensity;
	}
	
	/**
	 * Specifies the floors that have top priority.  The first floor in the list has the
	 * highest priority, the second floor in the list has second priority, and so on.  Floors
	 * without specified priorities are also sorted but after all top priority floors, from
	 * highest to lowest.
	 * <p>This method does not update any previously created {@link #getFloorSorter()}.
	 * @param priorityFloors
	 */
	public void setTopPriorityFloors(List<Integer> priorityFloors)
	{
		this.d_prioritySorter = new PrioritySorter(priorityFloors);
	}
	
	/**
	 * The levels which were specified as having top priority via {@link #setTopPriorityFloors(List)}.
	 * @return
	 */
	public List<Integer> getTopPriorityFloors()
	{
		return Collections.unmodifiableList(((PrioritySorter)d_prioritySorter).d_priorityFloors);
	}
	
	/**
	 * A Comparator which sorts ElevatorLevels based on their priority for
	 * being considered an active pickup for this elevator; levels that compare
	 * lower have higher priority.
	 * <p>The returned comparator is created using {@link #setTopPriorityFloors}.
	 * It is not updated if the top priority floors are changed after calling this method.
	 * @return
	 */
	public Comparator<ElevatorLevel> getFloorSorter()
	{
		return d_prioritySorter;
	}
	
	/**
	 * Initializes ANodes, doors, etc.
	 */
	public void init(KB kb)
	{
		// The discharge node gets no initial closed estimate, so its doors start open.
		configureElevatorNode(d_dischargeNode, null, d_rFactor, d_maxDensity);
		
		for (ElevatorLevel level : d_inServiceLevels.values())
		{
			ITimeEstimate closeTimeStart = getDefaultTimeEstimate(level);
			// Each pickup node starts closed until its first available time plus one full pickup
			// trip.
			configureElevatorNode(level.pickupNode, closeTimeStart, d_rFactor, d_maxDensity);
		}
		
		for (ElevatorLevel level : d_outOfServiceLevels.values())
		{
			ITimeEstimate closeTimeStart = getDefaultTimeEstimate(level);
			configureElevatorNode(level.pickupNode, closeTimeStart, d_rFactor, d_maxDensity);
		}
	}

	private ITimeEstimate getDefaultTimeEstimate(ElevatorLevel level)
	{
		// For a level in service from the start (tFirstAvailable 0) this estimate resolves to the
		// current time plus the full pickup time.
		ITimeEstimate closeTimeStart = new ITimeEstimate.Specific(level.tFirstAvailable);
		return new ITimeEstimate.FutureFixed(closeTimeStart, level.getPickupTimeTot(this));
	}
	
	/**
	 * Configures the node for this elevator (discharge or pickup): its doors closed
	 * estimate, radius modifier and maximum number of occupants.
	 */
	private void configureElevatorNode(ANode node,
			ITimeEstimate initAsUnavailableForCloseTimeStart, Double radiusModifier, double maxDensity)
	{
		node.setDoorsClosed(initAsUnavailableForCloseTimeStart);
		node.setRadiusModifier(radiusModifier);
		//ensure non-zero so that elevators always have a capacity
		
		int maxOcc = KnownFuncs.maxPersons(node.getArea(), maxDensity);
		
		// Without this clamp a tiny node would hold nobody and the elevator could never carry
		// anyone.
		node.setMaxOccupants(Math.max(1, maxOcc));
	}
	
	/**
	 * Adds an elevator level, which may be for either pickup or discharge.
	 * If the pickup node of the new level is the discharge node of the
	 * elevator, then the level is marked as the discharge level.
	 * @param level
	 */
	public void addLevel(ElevatorLevel level)
	{
		// Levels with tFirstAvailable of zero or less are in service immediately; all others wait
		// for update.
		if (level.tFirstAvailable <= 0.0)
			d_inServiceLevels.put(level.levelId, level);
		else
			d_outOfServiceLevels.put(level.levelId, level);
		
		// Reference comparison: the level counts as the discharge level only when it uses this
		// very node object.
		if (level.pickupNode == d_dischargeNode)
		{
			this.d_dischargeLevel = level;
		}
	}
	
	/**
	 * Gets a new list of all levels, in-service levels first; may change after
	 * beginning a simulation if {@link #update(KB)} is called and a level
	 * is first available in the future.
	 * @see #getInServiceLevels()
	 * @see #getOutServiceLevels()
	 * @return
	 */
	public List<ElevatorLevel> getLevels()
	{
		List<ElevatorLevel> levels = new ArrayList<ElevatorLevel>(d_inServiceLevels.size() + d_outOfServiceLevels.size());
		for (ElevatorLevel level : d_inServiceLevels.values())
		{
			levels.add(level);
		}
		for (ElevatorLevel level : d_outOfServiceLevels.values())
		{
			levels.add(level);
		}
		return levels;
	}
	
	/**
	 * The ANode that is both a pickup node and the node at which the elevator 
	 * discharges all occupants.
	 * @return
	 */
	public ANode getDischargeNode()
	{
		return d_dischargeNode;
	}
	
	/**
	 * Gets the level at which the discharge node is located.  If no level has
	 * the discharge node as its pickup node, then the result will be the same
	 * as {@link #getActiveLevel()}.
	 * @return
	 */
	public ElevatorLevel getDischargeLevel()
	{
		// Falls back to the active level, which is null in READY, so callers must handle a null
		// result.
		return d_dischargeLevel != null ? d_dischargeLevel : d_activeLevel;
	}
	
	/**
	 * The current active level.  During the {@link #STATE_PICKUP}, {@link #STATE_MOVING_TO_DISCHARGE}, 
	 * and {@link #STATE_DISCHARGING} states, this is the level for which this elevator is currently 
	 * picking up occupants.  During {@link #STATE_READY}, it is null.
	 * @return
	 */
	public ElevatorLevel getActiveLevel()
	{
		return d_activeLevel;
	}
	
	/**
	 * Gets the current state of the elevator (STATE_READY, etc.).
	 * @return
	 */
	public int getState()
	{
		return d_state;
	}
	
	/**
	 * Gets a level given its levelId, which may be either in service or out of service.
	 * @param levelId
	 * @return
	 */
	public ElevatorLevel getLevel(int levelId)
	{
		Integer key = levelId;
		ElevatorLevel result = d_inServiceLevels.get(key);
		if (result != null)
			return result;
		return d_outOfServiceLevels.get(key);
	}

	/**
	 * Levels which are currently in service.
	 * @return
	 */
	public Collection<ElevatorLevel> getInServiceLevels()
	{
		return d_inServiceLevels.values();
	}
	
	/**
	 * Levels which are not yet in service.
	 * @return
	 */
	public Collection<ElevatorLevel> getOutServiceLevels()
	{
		return d_outOfServiceLevels.values();
	}
	
	/**
	 * Updates this elevator's internal state and the locations of any
	 * agents on board at the current simulation time.  Pickups are begun or
	 * changed separately with {@link #beginPickup(KB, int)}
	 * or {@link #changePickupTo(KB, int)}.
	 * @param kb
	 */
	public void update(KB kb)
	{
		double tnow = kb.getCurrentSimTime();
		// Sets the baseline so the elapsed time in updateElevatorState is zero on the first call.
		if (Double.isNaN(this.d_tLastUpdate))
		{
			this.d_tLastUpdate = tnow;
		}
		assert(this.d_tLastUpdate <= tnow);
		
		// Levels must come into service before the state step so a level becoming available this
		// tick can be picked in the same tick.
		updateLevelsInService(kb);
		updateElevatorState(kb);
	}

	/**
	 * True if this level is in service.
	 * @param levelId
	 * @return
	 */
	public boolean isLevelInService(int levelId)
	{
		return d_inServiceLevels.containsKey(levelId);
	}
	
	/**
	 * Begins moving to pickup at the specified level, which must be an
	 * existing level for which {@link #isLevelInService(int)} is true.
	 * state must be {@link #STATE_READY}.
	 * @param kb
	 * @param levelId 
	 */
	public void beginPickup(KB kb, int levelId)
	{
		assert(d_state == STATE_READY);
		assert(isLevelInService(levelId));
		
		// Must be set before beginState, which reads the active level's pickup time.
		this.d_activeLevel = d_inServiceLevels.get(levelId);
		beginState(kb, STATE_MOVING_TO_PICKUP);
	}
	
	/**
	 * Changes the pickup level while in the process of moving to the current
	 * pickup level.  The previous level's doors are reset to their default estimate.
	 * @param kb
	 * @param levelId
	 */
	public void changePickupTo(KB kb, int levelId)
	{
		assert(d_state == STATE_MOVING_TO_PICKUP);
		assert(isLevelInService(levelId));

		final ElevatorLevel prevLevel = d_activeLevel;
		
		this.d_activeLevel = d_inServiceLevels.get(levelId);
		
		//so that the prevLevel elevator doors can be closed to agents
		//and this new level may start to be opened for agents...
		//adjust value for new level by the same time that was left
		double dt = prevLevel.getPickupTimeTot(this) - this.d_tRemPickup;
		
		// The new remaining time can be zero or negative when the new trip is shorter than the
		// time already spent; the next update then opens the doors at once.
		this.setTimesForBeginPickup(kb, this.d_activeLevel.getPickupTimeTot(this) - dt);
		
		//reset the previous level's doors to their default estimate
		if (prevLevel != null && prevLevel != this.d_activeLevel)
		{
			prevLevel.pickupNode.setDoorsClosed(getDefaultTimeEstimate(prevLevel));
		}
	}
	
	/**
	 * Gets the fraction of the total pickup time that has passed while moving
	 * to the {@link #getActiveLevel() active pickup level}.
	 * @return
	 */
	public double getPickupProgress()
	{
		assert(d_state == STATE_MOVING_TO_PICKUP);
		final double tTotal = d_activeLevel.getPickupTimeTot(this);
		

		// 0 just after departure, 1 on arrival; it can exceed 1 after changePickupTo leaves a
		// negative remaining time.
		return (tTotal - d_tRemPickup) / tTotal;
	}
	
	/**
	 * Gets whether the elevator is currently opening for pickup.
	 * @return
	 */
	public boolean isOpeningForPickup()
	{
		// The last openTime seconds of the pickup trip count as opening doors.
		return d_state == STATE_MOVING_TO_PICKUP && d_tRemPickup < d_activeLevel.openTime;
	}
	
	/**
	 * Closes the discharge node's doors until after the pickup and discharge,
	 * and the active pickup node's doors until the time specified by tRem.
	 * 
	 * @param kb
	 * @param tRem will be set as d_tRemPickup
	 */
	private void setTimesForBeginPickup(KB kb, double tRem)
	{
		// Discharge doors stay shut through the pickup trip, the door open time at pickup and the
		// full discharge trip.
		double t = kb.getCurrentSimTime() + tRem + d_openTime +
			d_activeLevel.getDischargeTimeTot(this);
		this.d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(t));
		
		t = kb.getCurrentSimTime() + tRem;
		this.d_activeLevel.pickupNode.setDoorsClosed(new ITimeEstimate.Specific(t));
		
		this.d_tRemPickup = tRem;
	}
	
	private void beginState(KB kb, int state)
	{
		double t;
		
		// The state is set first so later offset calculations in the case below already see the
		// new state.
		d_state = state;
		switch (state)
		{
			case STATE_READY:
				// A null base gives the discharge node a rolling closed time one second after the
				// current time while idle.
				d_dischargeNode.setDoorsClosed(new ITimeEstimate.FutureFixed(null, 1.0));
				this.d_activeLevel = null;
				break;
			case STATE_MOVING_TO_PICKUP:
				setTimesForBeginPickup(kb, d_activeLevel.getPickupTimeTot(this));
				break;
			case STATE_PICKUP:
				t = kb.getCurrentSimTime() + d_openTime +
					d_activeLevel.getDischargeTimeTot(this);
				this.d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(t));

				//this is superceded by updates once opened wrt
				//last person entering and potentially close delay
				this.d_tPickupClose = kb.getCurrentSimTime() + d_openTime;
				
				updateElevatorPos(getElevatorOffset(kb));
				break;
			case STATE_MOVING_TO_DISCHARGE:
				t = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot(this);
				this.d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(t));
				
				// The pickup node stays unavailable until this trip ends, the doors open, and a
				// full return pickup trip passes.
				t = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot(this) +
					d_openTime;
				ITimeEstimate closeTimeStart = new ITimeEstimate.Specific(t);
				d_activeLevel.pickupNode.setDoorsClosed(
					new ITimeEstimate.FutureFixed(closeTimeStart, d_activeLevel.getPickupTimeTot(this)));
				
				this.d_tRemDischarge = d_activeLevel.getDischargeTimeTot(this);
				
				// Fixed for the whole descent; updateOccupantLoc adds the animated offset to it
				// each tick.
				this.d_currentDischargeVector = 
					getTeleportVector(d_activeLevel.pickupNode, this.d_dischargeNode);
				
				break;
			case STATE_DISCHARGING:
				// Null removes the closed estimate so agents can leave the discharge node.
				d_dischargeNode.setDoorsClosed(null);
				
				Vector3d offsetVect = getElevatorOffset(kb);
				updateElevatorPos(offsetVect);
				// On-board transforms must be current before performDischarge bakes them into
				// positions.
				updateOccupantLoc(offsetVect);
				
				performDischarge(kb);
				break;
		}
	}
	
	private void updateLevelsInService(KB kb)
	{
		final double tnow = kb.getCurrentSimTime();
		// The shared empty map stands in until the first match, so ticks with nothing to move
		// allocate nothing.
		Map<Integer,ElevatorLevel> toAdd = Collections.emptyMap();
		for (ElevatorLevel level : d_outOfServiceLevels.values())
		{
			if (level.tFirstAvailable <= tnow)
			{
				if (toAdd.isEmpty())
					toAdd = new LinkedHashMap<Integer,ElevatorLevel>();
				toAdd.put(level.levelId, level);
			}
		}
		
		if (!toAdd.isEmpty())
		{
			// Removal goes through the key set because the out-of-service map is iterated above
			// and cannot be changed inside that loop.
			d_outOfServiceLevels.keySet().removeAll(toAdd.keySet());
			d_inServiceLevels.putAll(toAdd);
		}
	}

	/**
	 * Updates this elevator state machine and the positions of its discharge 
	 * node occupants
	 * @param kb
	 */
	private void updateElevatorState(KB kb)
	{
		final double tnow = kb.getCurrentSimTime();
		
		double dt;
		if (Double.isNaN(this.d_tLastUpdate))
			dt = tnow;
		else
			dt = tnow - this.d_tLastUpdate;
		this.d_tLastUpdate = tnow;
		
		switch (d_state)
		{
			case STATE_READY:
				//nothing happens
				break;
			case STATE_MOVING_TO_PICKUP:
				this.d_tRemPickup -= dt;
				// Overshoot is not carried forward; the pickup starts on the first tick at or past
				// zero.
				if (this.d_tRemPickup <= 0)
				{
					beginState(kb, STATE_PICKUP);
				}
				else
				{
					updateElevatorPos(getElevatorOffset(kb));
				}
				break;
			case STATE_PICKUP:
				double tDetectEntered = detectOccEntered(kb);
				// The close time only ever moves later: the last entry time plus the close delay.
				this.d_tPickupClose = Math.max(this.d_tPickupClose, 
					tDetectEntered + d_closeDelay);
				
				double tDetectEntering = detectOccEntering(kb);
				this.d_tPickupClose = Math.max(this.d_tPickupClose,
					tDetectEntering + d_closeDelay);
				
				
				//regenerate the capacity-based doors closed estimates every cycle
				int maxPersons = KnownFuncs.maxPersons(d_activeLevel.pickupNode.getArea(),
					this.d_maxDensity);
				// Pickup doors are rebuilt each tick as capacity-based estimates, so they close to
				// any formation that no longer fits.
				for (WingedEdge doorEdge : d_activeLevel.pickupNode.getDoorEdges())
				{
					ITimeEstimate doorsClosed = new ITimeEstimate.VariableOccSize(d_activeLevel.pickupNode, 
						maxPersons, doorEdge.getDoorQueue());
					doorEdge.data.node.setClosed(doorsClosed);
				}
				
				
				// A tolerance of 1e-6 keeps rounding in the time sums from delaying departure by a
				// whole tick.
				if (theUtil.ge(kb.getCurrentSimTime(), d_tPickupClose, 1e-6))
				{
					beginState(kb, STATE_MOVING_TO_DISCHARGE);
				}
				break;
			case STATE_MOVING_TO_DISCHARGE:
				d_tRemDischarge -= dt;
				if (d_tRemDischarge <= 0)
				{
					beginState(kb, STATE_DISCHARGING);
				}
				else
				{
					Vector3d offsetVect = getElevatorOffset(kb);
					updateElevatorPos(offsetVect);
					updateOccupantLoc(offsetVect);
				}
				break;
			case STATE_DISCHARGING:
				//once no agents remain, return to ready
				if (d_dischargeNode.getCurrentUsage().isEmpty())
					beginState(kb, STATE_READY);
				break;
		}
	}

	
	/**
	 * Returns the time at which the last person entered the active pickup node.
	 * @param kb
	 * @return 
	 */
	private double detectOccEntered(KB kb)
	{
		ANode pickupNode = d_activeLevel.pickupNode;
		// Before anyone enters this may be a default value; the max with the preset close time
		// keeps it from shortening the hold.
		return pickupNode.getTimeLastPersonEntered();
	}

	/**
	 * Returns the current time if an occupant is entering or about to enter
	 * the active pickup node, or negative infinity otherwise.
	 * @param kb
	 * @return 
	 */
	private double detectOccEntering(KB kb)
	{
		final ANode pickupNode = d_activeLevel.pickupNode;
		
		//we're loading
		if (!pickupNode.getEnteringAgents().isEmpty())
			return kb.getCurrentSimTime();

		//full!
		if (!pickupNode.hasRoomForOneMore(kb))
			return Double.NEGATIVE_INFINITY;
		
		//is someone about to enter?
		for (WingedEdge e : pickupNode.getDoorEdges())
		{
			// Skips doors whose two sides are the same node and exit doors; only entry doors hold
			// the elevator.
			if (e.getNode1() != e.getNode2() && !e.isExit())
			{
				DoorQueueEstimate estimate = kb.getPathEstimates().getQueue(e);
				if (estimate != null)
				{
					DoorQueueEstimate.OccQueue q = estimate.getQueue(e.getDir(pickupNode));
					if (q.size() != 0 && q.get(0).dist <= this.d_detectEnteringOccDist)
					{
						if (kb.getParams().reactive_steering)
						{
							int beg = q.getQueueBegin();
							// With reactive steering the doors are held only when the queue start
							// is -1 or past the first slot.
							if (beg == -1 || beg > 0)
								return kb.getCurrentSimTime();
						}
						else
							return kb.getCurrentSimTime();
					}
				}
			}
		}
		
		return Double.NEGATIVE_INFINITY;
	}
	
	private Vector3d getElevatorOffset(KB kb)
	{
		Vector3d vect = getTeleportVector(this.d_dischargeNode, d_activeLevel.pickupNode);
		double t = 0.0;
		switch (d_state)
		{
			case STATE_READY:
				t = 0;
				break;
			case STATE_MOVING_TO_PICKUP:
				// Overshoot past arrival is clamped so the elapsed time never exceeds the total.
				double tPassed = d_activeLevel.getPickupTimeTot(this) - Math.max(0,this.d_tRemPickup);
				final double closeTime = getDischargeLevel().closeTime;
				final double startUp = closeTime + d_activeLevel.getPickupTime();
				if (tPassed > closeTime && tPassed < startUp)
				{
					// Moves linearly between the discharge level's closeTime and that plus the
					// travel time; halfway through the travel, t is 0.5.
					t = (tPassed - closeTime) / d_activeLevel.getPickupTime();
				}
				else if (tPassed >= startUp)
				{
					t = 1;
				}
				break;
			case STATE_PICKUP:
				t = 1;
				break;
			case STATE_MOVING_TO_DISCHARGE:
				tPassed = d_activeLevel.getDischargeTimeTot(this) - Math.max(0,d_tRemDischarge);
				final double stopDown = d_activeLevel.closeTime;
				final double open = stopDown + d_activeLevel.getDischargeTime();
				if (tPassed > stopDown && tPassed < open)
				{
					// Reverse of the pickup ramp: the offset shrinks from 1 to 0 while travelling
					// down.
					t = 1 - ((tPassed - stopDown) / d_activeLevel.getDischargeTime());
				}
				else if (tPassed <= stopDown)
				{
					t = 1.0;
				}
				break;
			case STATE_DISCHARGING:
				t = 0.0;
				break;
		}
		
		if (vect != null)
			return Util3D.scale(vect, t);
		else
			return this.d_dischargeNode.getAnimOffset();
	}
	
	/**
	 * Sets the discharge node's translation to offsetVect
	 * @param offsetVect
	 */
	private void updateElevatorPos(Vector3d offsetVect)
	{
		this.d_dischargeNode.setAnimationXform(offsetVect, this.d_dischargeNode.getAnimRot());
	}
	
	/**
	 * Sets each on-board agent's transform (not location) to a translation by
	 * the current discharge vector plus vect
	 * @param vect
	 */
	private void updateOccupantLoc(Vector3d vect)
	{
		// Occupants stay at their pickup positions and are drawn shifted by this transform until
		// performDischarge applies it.
		Vector3d loc = Util3D.add(this.d_currentDischargeVector, vect);
		final Matrix4d xform = Util.translateMat(loc.x, loc.y, loc.z);
		
		for (OccAgent that : d_activeLevel.pickupNode.getCurrentUsage())
			that.getOcc().xform = xform;
	}
	
	private void performDischarge(KB kb)
	{
		ANode pickupNode = this.getActiveLevel().pickupNode;
		ANode dischargeNode = this.getDischargeNode();
		
		// Moving an agent removes it from the pickup node's usage set, so a copy is iterated.
		for (OccAgent agent : new LinkedHashSet<OccAgent>(pickupNode.getCurrentUsage())) //copy since removed
		{
			Occupant occ = agent.getOcc();
			if (occ.xform != null)
			{
				// The transform is baked into the location and cleared so it is not applied twice.
				occ.loc = Util3D.xform(occ.xform, occ.loc);
				occ.xform = null;
			}
			// The triangle must match the new location before the agent moves to the discharge
			// node.
			occ.tri = kb.getMesh().getTri(occ.loc);
			
			agent.moveToNode(kb, null, dischargeNode, kb.getCurrentSimTime());
		}
	}
	
	/**
	 * Gets a vector from the minimum of the geometry bounds of fromNode to the
	 * minimum of the geometry bounds of toNode.
	 * @param fromNode
	 * @param toNode
	 * @return
	 */
	private Vector3d getTeleportVector(ANode fromNode, ANode toNode)
	{
		AABox bounds = fromNode.getGeometryBounds();
		
		AABox destBounds = toNode.getGeometryBounds();
		
		// A copy is made so subtracting does not change the box's own minimum point.
		Vector3d vect = new Vector3d(destBounds.getMin());
		vect.sub(bounds.getMin());
		
		return vect;
	}
	
	/**
	 * Returns a human-readable description of this elevator.  This only provides
	 * the current state and properties of the elevator, not its permanent state
	 * (i.e., doesn't mention levels).
	 */
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("Elevator[");
		
		b.append(String.format("discharge=%s", this.d_dischargeNode.name));
		b.append(", ");
		
		b.append(String.format("openTime=%.1f", this.d_openTime));
		b.append(", ");
		
		b.append("activeLevel=" + this.d_activeLevel);
		b.append(", ");
		
		b.append("d_state=");
		switch (d_state)
		{
			case STATE_READY:
				b.append("READY");
				break;
			case STATE_MOVING_TO_PICKUP:
				b.append("MOVING TO PICKUP -> ");
				b.append(this.d_activeLevel);
				break;
			case STATE_PICKUP:
				b.append("PICKUP");
				break;
			case STATE_MOVING_TO_DISCHARGE:
				b.append("MOVING TO DISCHARGE");
				break;
			case STATE_DISCHARGING:
				b.append("DISCHARGING");
				break;
			default:
				b.append("???|");
		}
		b.append(", ");
		
		b.append("d_offset=" + this.d_dischargeNode.getAnimOffset());
		
		b.append("]");
		return b.toString();
	}
	
	/**
	 * Used to sort ElevatorLevels by priority of which pickup node the elevator should
	 * service. It orders levels as follows:&lt;br/&gt;
	 * 1) by levels in order of priorityFloors.&lt;br/&gt;
	 * 2) by levels not in priorityFloors, from highest to lowest elevation.
	 */
	private static class PrioritySorter implements Comparator<ElevatorLevel>, Serializable
	{
		private static final long serialVersionUID = 8286020726476684997L;
		
		/**
		 * Contains levelId values in priority order.
		 */
		private List<Integer> d_priorityFloors;
		
		/**
		 * @param priorityFloors
		 */
		public PrioritySorter(List<Integer> priorityFloors)
		{
			// The list is stored as given, not copied, so later changes by the caller change the
			// ordering.
			this.d_priorityFloors = priorityFloors;
		}
		
		public int compare(ElevatorLevel o1, ElevatorLevel o2)
		{
			int i1 = this.d_priorityFloors.indexOf(o1.levelId);
			int i2 = this.d_priorityFloors.indexOf(o2.levelId);
			if (i1 != -1 && i2 != -1)
				return i1 - i2;
			else if (i1 != -1 && i2 == -1)
				return -1;
			else if (i1 == -1 && i2 != -1)
				return 1;
			//sort from highest to lowest, since elevator should prefer to
			//stop on higher floors first
			return -Double.compare(o1.pickupNode.getGeometryBounds().getMinZ(),
				o2.pickupNode.getGeometryBounds().getMinZ());
		}
	}
}
