/*
 * Immediate idle goal that tags or untags the agent with a set of tags. Its instance is reached at
 * once, and the change is applied in end, stamped with the current sim time. Equality and hashing
 * use the operator and the tag set.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

import thunderheadeng.util.Sets;
import thunderheadeng.util.TriConsumer;

public class ChangeTagGoal implements IIdleGoal, Serializable {
    private static final long serialVersionUID = 1L;
    public final Collection<Tag> tags;
    public final Op operator;

    public ChangeTagGoal(Op op, Tag... tags) {
        this(op, Sets.fromArrayLHS(tags));
    }
    
    public ChangeTagGoal(Op op, Collection<Tag> tags) {
        this.tags = tags;
        this.operator = op;
    }
    
    /**
     * Shorthand for adding the given tags.
     */
    public static ChangeTagGoal tag(Tag... tags) {
        return new ChangeTagGoal(Op.TAG, tags);
    }
    
    /**
     * Shorthand for removing the given tags.
     */
    public static ChangeTagGoal untag(Tag... tags) {
        return new ChangeTagGoal(Op.UNTAG, tags);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two goals are equal when they have the same operator and GoalUtil.setsEqual accepts
        // their tag collections.
        return obj == this ||
                obj instanceof ChangeTagGoal &&
                ((ChangeTagGoal) obj).operator.equals(operator) &&
                GoalUtil.setsEqual(((ChangeTagGoal) obj).tags, tags);
    }
    
    @Override
    public int hashCode() {
        // Since + binds tighter than ^, this is the constant XOR (operator hash + set hash).
        return 0x12398fa ^ operator.hashCode() + GoalUtil.setHashCode(tags);
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }
    
    public static class Instance implements IIdleGoalInstance {
        final static long serialVersionUID = 1L;
        private ChangeTagGoal changeTagGoal;

        public Instance(ChangeTagGoal changeTagGoal) {
            this.changeTagGoal = changeTagGoal;
        }
        
        @Override
        public IIdleGoal getGoal() {
            return changeTagGoal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            // Reached at once; the tag work happens in end.
            return true;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
        }
        
        @Override
        public void end(KB kb, OccAgent agent) {
            // The interface's default end runs first, then the operator is applied to each tag.
            IIdleGoalInstance.super.end(kb, agent);
            for (Tag tag : changeTagGoal.tags) {
                changeTagGoal.operator.func.accept(kb, tag, agent);
            }
        }

        @Override
        public double getEndTime(KB kb) {
            // No end time applies because the goal finishes immediately.
            return Double.POSITIVE_INFINITY;
        }
    }
    
    /**
     * Each operator carries its action on the Tag, applied at the current sim time.
     */
    public static enum Op {
        TAG((kb, tag, agent) -> tag.tag(kb.getCurrentSimTime(), agent)),
        UNTAG((kb, tag, agent) -> tag.untag(kb.getCurrentSimTime(), agent))
        ;
        
        public final TriConsumer<KB, Tag, OccAgent> func;
        
        private Op(TriConsumer<KB,Tag,OccAgent> func) {
            this.func = func;
        }
    }
}
