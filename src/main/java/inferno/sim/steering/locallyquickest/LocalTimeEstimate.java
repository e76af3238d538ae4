package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import thunderheadeng.util.Pair;

/**
 * Estimates time to reach and pass a local target, split into walking time and queueing time.
 */
public abstract class LocalTimeEstimate implements Serializable {
	public abstract double getTravelTime(KB kb, OccAgent agent, double localPathDist);
	public abstract double getQueueTime(KB kb, OccAgent agent, WingedEdge localTarget,
			DoorDir localDoorDir, double length, double pathWantsToUse,
			double arrivalTime, double curTime);
	public abstract void clearMemory(WingedEdge localTarget, DoorDir localDoorDir);
	public abstract void clearAllMemory();
	
	public static class QueueSizes extends LocalTimeEstimate {

		private static final long serialVersionUID = 2393774088912982239L;
		
		/**
		 * Last flowrate estimated while the agent was already queued, per door and direction;
		 * reused when no arrival time is known.
		 */
		private Map<Pair<WingedEdge, DoorDir>, Double> d_flowrateMem = new HashMap<>();

		
		@Override
		public void clearAllMemory() {
			d_flowrateMem = new HashMap<>();
		}
		
		@Override
		public void clearMemory(WingedEdge localTarget, DoorDir localDoorDir) {
			d_flowrateMem.remove(new Pair<>(localTarget, localDoorDir));
		}
		
		

		@Override
		public double getTravelTime(KB kb, OccAgent agent, double localPathDist) {
			if (kb.getParams().reactive_steering) {
				// Reactive steering uses the agent's free speed; otherwise speed is reduced by
				// room density, e.g. 20 occupants in 40 area gives density 0.5.
				return localPathDist / agent.getOcc().maxVel;
			} else {
				ANode curRoom = agent.getOcc().curNode;
				double numOccupants = curRoom.getCorrespondingNumOccupants();
				double vel = OccAgent.getMaxVel(kb, agent.getOcc(), numOccupants / curRoom.getArea(), null);
				return localPathDist / vel;
			}
		}

		@Override
		public double getQueueTime(KB kb, OccAgent agent, WingedEdge localTarget,
				DoorDir localDoorDir, double distToLocalTarget, double pathWantsToUse,
				double arrivalTime, double curTime) {
			DoorQueueEstimate doorQueue = kb.getPathEstimates().getQueue(localTarget);
			DoorQueueEstimate.OccQueue q = doorQueue.getQueue(localDoorDir);
			int qPos = q.getQueuePosition(agent, distToLocalTarget);
			// A negative position encodes the insertion point as -(pos)-1, so -4 becomes 3.
			if (qPos < 0) qPos = -qPos - 1; //use curPos rather than asking to join queue.
			
			if (kb.getParams().reactive_steering) {
				return getLocalPathTimeSteering(kb, agent, localTarget, localDoorDir, distToLocalTarget, pathWantsToUse, qPos, arrivalTime, curTime);
			} else {
				return getLocalPathTimeSFPE(kb, agent, localTarget, localDoorDir, distToLocalTarget, pathWantsToUse, qPos);
			}
		}

		public double getLocalPathTimeSteering(KB kb,
				OccAgent agent, WingedEdge localTarget, DoorDir localDoorDir,
				double distToLocalTarget, double pathWantsToUse, int qPos, double arrivalTime, double curTime) {
			double time = 0;
			DoorQueueEstimate doorQueue = kb.getPathEstimates().getQueue(localTarget);
			DoorQueueEstimate.OccQueue q = doorQueue.getQueue(localDoorDir);

			final boolean hasArrivalTime = !Double.isInfinite(arrivalTime);
			int quTop = q.getQueueBegin();
			final boolean isQueuing = DoorQueueEstimate.OccQueue.isQueuing(kb, agent, localTarget.data.node);
			// With a known arrival time and the agent queuing, it is treated as the queue head if
			// it is ahead of the recorded head.
			if (hasArrivalTime && isQueuing) {
				if ((quTop == -1 || qPos < quTop))
					quTop = qPos;
			}
			
			FlowrateEval flows = evalFlowrate(kb, localTarget, localDoorDir, agent, hasArrivalTime, quTop, qPos);

			double flowAvail;
			// Not yet in the queue: time is people ahead divided by flow, e.g. 4 ahead plus self
			// at 2.5 per unit gives 2.
			if (quTop == -1 || qPos < quTop) {
				if (flows.maxFlowrate == 0)
					time = Double.POSITIVE_INFINITY;
				else {
					flowAvail = flows.maxFlowrate;
	
					if (!hasArrivalTime) {
						// with no arrival time, reuse the flowrate remembered for this door and direction, if any
						flowAvail = d_flowrateMem.getOrDefault(new Pair<>(localTarget, localDoorDir), flowAvail);
					}
					double personsAhead = qPos;
					if (flows.includeSelf)
						++personsAhead;
					// A zero flow means the door passes nobody, so the wait is infinite rather
					// than a division by zero.
					if (flowAvail == 0)
						time = Double.POSITIVE_INFINITY;
					else
						time = (personsAhead) / flowAvail;
				}
			} else {
				// already in the queue: estimate from the flowrate the door is likely to give
				double flowEstimate = getFlowratePotential(kb, localTarget, q, agent, flows.minFlowrate, flows.maxFlowrate);
				int thisQpos = qPos;

				if (flows.includeSelf) {
					++thisQpos;
				}
				
				if (flowEstimate == 0)
					time = Double.POSITIVE_INFINITY;
				else
					time = thisQpos / flowEstimate;
				// Remembered so a later call without arrival time reuses the in-queue estimate.
				d_flowrateMem.put(new Pair<>(localTarget, localDoorDir), flowEstimate);
			}

			return time;
		}

		private static double getFlowratePotential(KB kb, WingedEdge localTarget,
				DoorQueueEstimate.OccQueue q, OccAgent agent, double minFlow, double maxFlow) {
			
			double likelyFlow1 = q.getFlowrate().getOptimistic();
			
			if (likelyFlow1 > maxFlow) {
				likelyFlow1 = maxFlow;
			} else if (likelyFlow1 < minFlow) {
				likelyFlow1 = minFlow;
			}
			// Flow below 1% of nominal is treated as no flow, giving an infinite wait.
			if (likelyFlow1 < 0.01 * q.getFlowrate().getNominal()) {
				likelyFlow1 = 0;
			}
			return likelyFlow1;
		}

		private static class FlowrateEval {
			public final double minFlowrate;
			public final double maxFlowrate;
			public final boolean includeSelf;
			
			public FlowrateEval(double minFlowrate, double maxFlowrate,
					boolean includeSelf) {
				super();
				this.minFlowrate = minFlowrate;
				this.maxFlowrate = maxFlowrate;
				this.includeSelf = includeSelf;
			}
		}
		
		private static FlowrateEval evalFlowrate(KB kb, WingedEdge localTarget,
				DoorDir localDoorDir, OccAgent agent, boolean hasArrivalTime,
				int quTop, int qPos) {
			boolean includeSelf = true;
			double residualCapcity = 0;
			DoorQueueEstimate doorQueue = kb.getPathEstimates().getQueue(localTarget);
			DoorQueueEstimate.OccQueue q = doorQueue.getQueue(localDoorDir);
			
			final double nominal = q.getFlowrate().getNominal();
			double minFlow = nominal;
			// Actual above nominal means the limit lies elsewhere; actual is used for both bounds
			// and self is not counted.
			if (minFlow < q.getFlowrate().getActual()) {
				//bottleneck somewhere else, don't use our nominal, or we will think we'll get in quicker
				// but it's not dangerous to be overly optimistic (ie eventually things will settle and we'll get there)
				return new FlowrateEval(q.getFlowrate().getActual(), q.getFlowrate().getActual(), false);
			}
			
			double minProp = kb.getParams().min_flowrate_factor;
			
			DoorQueueEstimate.OccQueue oppQu = doorQueue.getQueue(localDoorDir.opposite());
			{
				int oppBegin = oppQu.getQueueBegin();
				double oppActual = oppQu.getFlowrate().getActual();
				// An opposing head within 2.5 distance with equal or lower priority is given the
				// door: no residual capacity and a floor of 0.1% of nominal.
				if (isSignificantCounterflow(kb, agent, oppQu, oppActual, oppBegin, 0.001)){
					// if it's a significant flow through a door at a future time, assume we'll allow it as much flow as we can get through in the opposite direction
					// because agents can't stop themselves when they are already committed to going through the door  
					//TODO - consider if the time that they're going to want to go through is long in the future - although I think realistically we are forced to assume they are. Otherwise they could get in a never ending deadlock.
					residualCapcity = 0;
					minProp = 0.001;
					includeSelf = true;
				} else {
					residualCapcity = nominal - oppActual;
					// Otherwise the residual is nominal minus the opposing flow, and if any
					// opposing queue is significant the floor drops to 0.1% too.
					if (isSignificantCounterflow(kb, agent, oppQu, oppActual, oppQu.size() > 0 ? 0 : -1, minProp * nominal)){
						// if it's a significant flow through a door, assume that we'll put in a lot of the flow capacity of the opposite 
						// direction earlier than we can use it, because we're allowing agents who are already committed to going through the
						// other door (or infinitely far away and we can't discrimate) to go in before them.
						includeSelf = true;
						minProp = 0.001;
					}
				}
			}
			
			double minFlow2 = Math.max(q.getFlowrate().getActual(), minProp * nominal);
			// The maximum never falls below the minimum, so minFlowrate <= maxFlowrate.
			residualCapcity = Math.max(residualCapcity, minFlow2);
			return new FlowrateEval(minFlow2, residualCapcity, includeSelf);
		}
		


		private static boolean isSignificantCounterflow(KB kb, OccAgent agent, DoorQueueEstimate.OccQueue oppQ,
				double oppActual, int oppBegin, double minProp) {
			// Counterflow only matters when the opposing head is near the door and the agent does
			// not outrank it.
			if (oppBegin != -1 && oppQ.get(oppBegin).dist <= 2.5 && oppActual >= minProp) {
				int cmpPriority = OccPriority.compareLevels(
						agent.getPriority(kb),
						oppQ.get(oppBegin).occ.getPriority(kb));
				return cmpPriority >= 0;
			} else {
				return false;
			}
		}

		public double getLocalPathTimeSFPE(KB kb, OccAgent agent, WingedEdge localTarget, 
				DoorDir localDoorDir, double length, double pathWantsToUse, int qPos) {
			// Simple model: people ahead over nominal door flow, ignoring counterflow and self.
			return qPos / localTarget.data.node.doorQueue.getNominalFlowrate(kb, localDoorDir);
		}
	}
}
