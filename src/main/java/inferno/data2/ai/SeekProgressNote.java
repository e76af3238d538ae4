package inferno.data2.ai;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

public class SeekProgressNote implements IProgressNote
{
    public SeekProgressNote(KB kb, OccAgent me, WingedEdge nextStep, double distToTarget, IProgressNote last)
    {
        d_nextDoorInPath = nextStep;
        Pair<Boolean, Double> pair = isMakingProgress(kb, me, last, nextStep, distToTarget);
        d_makingProgress = pair.v1;
        d_minDistToGoal = pair.v2;
    }
    
    /**
     * determine if this is making progress.
     * 
     * if the next door in the agent's list has changed since last time we observed that door,
     * then we reset our progression threshold for the new step in the path
     * 
     * otherwise, the next door is the same as last time, so if our target distance
     * is less than the smallest one seen so far, we've made progress
     *   otherwise, if the next door is closed but will open again, we count it as progress
     *   while we are within twice our radius of the door line
     */
    private static Pair<Boolean, Double> isMakingProgress(KB kb, OccAgent me, IProgressNote last, WingedEdge nextStep, double distToTarget)
    {
        if (!(last instanceof SeekProgressNote)){
            return new Pair<Boolean, Double>(true, distToTarget);
        } 
        
        SeekProgressNote lastNote = (SeekProgressNote)last;

        // Identity comparison: a different door object starts a new stage, even if its geometry is
        // the same.
        if(nextStep != lastNote.d_nextDoorInPath){
            return new Pair<Boolean, Double>(true, distToTarget);
        }
        // Progress only when strictly closer than the best so far; the minimum never grows within
        // a stage.
        if(distToTarget < lastNote.d_minDistToGoal){
            return new Pair<Boolean, Double>(true, distToTarget);
        }
        double minDistToTarget = lastNote.d_minDistToGoal;
        
        // A door that is closed but has a finite reopen time counts as progress near the door. The
        // best distance is kept either way.
        if( (nextStep != null) 
                && nextStep.data.node.isClosed(kb, me) 
                && !Double.isInfinite(nextStep.data.node.getNextOpenTime(kb, me)) )
        {
            double distToDoorLine = Inter3D.distSqToNearestPtOnLineSeg(nextStep.base.n1.p, nextStep.base.n2.p, me.getPos());
            distToDoorLine = Math.sqrt(distToDoorLine);
            // For example, with radius 0.25 the agent counts as progressing within 0.5 of the door
            // segment.
            if(distToDoorLine < me.getRadius()*2){
                return new Pair<Boolean, Double>(true, minDistToTarget);
            } else{
                return new Pair<Boolean, Double>(false, minDistToTarget);
            }
        } else{
            return new Pair<Boolean, Double>(false, minDistToTarget);
        }
    }
    
    public boolean isMakingProgress(KB kb, Object sender, IProgressNote previous)
    {
        return (d_makingProgress);
    }
    
    private final WingedEdge d_nextDoorInPath;
    private final boolean d_makingProgress;
    private final double d_minDistToGoal;
}
