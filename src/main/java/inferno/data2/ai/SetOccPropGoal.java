/*
 * Applies a fixed value to an occupant property as an immediate idle goal. The instance reports
 * itself reached at once with an end time of now. Its steering is the default idle behavior
 * wrapped so that ChangePropOp runs afterwards and writes the value onto the occupant. Because
 * prop is transient, custom serialization writes the property's key and, when reading, looks it
 * back up in OccProfileSim.PROP_TYPES_MAP and restores the final field reflectively.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.Random;
import java.util.function.BiConsumer;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

/**
 * An idle goal which sets a property on an Occupant.
 * Will overwrite anything.
 *
 */
@SuppressWarnings("unused")
public class SetOccPropGoal<T> implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The assert guards the cast to IPropertySet.Prop that writeObject relies on to reach the key.
     */
    public SetOccPropGoal(OccProfileSim.IOccProp<T> prop, T value)
    {
        // the prop's key is used for serialization
        assert (prop instanceof IPropertySet.Prop);
        this.prop = prop;
        this.value = value;
    }

    public final transient OccProfileSim.IOccProp<T> prop;

    public final T value;

    
    @Override
    public boolean equals(Object obj)
    {
        return (obj == this)
                || (obj instanceof SetOccPropGoal<?>)
                && (((SetOccPropGoal<?>)obj).prop.equals(this.prop))
                && (Objects.equals(((SetOccPropGoal<?>)obj).value, this.value));
    }

    
    @Override
    public int hashCode()
    {
        // Addition binds tighter than XOR, so this is the constant XOR (prop hash + value hash). A
        // null value contributes 0 through Objects.hashCode.
        return 0x98F3E ^ this.prop.hashCode() + Objects.hashCode(this.value);
    }

    
    @Override
    public boolean isImmediate()
    {
        return true;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // The key follows the default fields, and readObject must read in the same order: default
        // fields first, then the key.
        out.writeObject(((IPropertySet.Prop<?>)prop).key);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        Object key = in.readObject();

        // The key is resolved back to the shared property instance in the registry. With asserts
        // disabled, a missing key leaves p null and the cast passes null through.
        IPropertySet.Prop<?> p = OccProfileSim.PROP_TYPES_MAP.get(key);
        assert (p != null);
        assert (p instanceof OccProfileSim.IOccProp);
        @SuppressWarnings("unchecked")
        OccProfileSim.IOccProp<T> type = (OccProfileSim.IOccProp<T>)p;
        try {
            // Reflection is needed because prop is final. Any failure is only printed, not
            // rethrown, so the object is still returned.
            theUtil.assignFinalField(this, SetOccPropGoal.class, "prop", type);
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        return new SetOccPropGoal.Instance<T>(this);
    }

    public static class Instance<T> implements IIdleGoalInstance
    {
        private static final long serialVersionUID = 1L;
        public Instance(SetOccPropGoal<T> g)
        {
            d_goal = g;
        }

        @Override
        public IIdleGoal getGoal()
        {
            return (d_goal);
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            // Having started is as finished
            return (true);
        }

        @Override
        public void doorCrossed(OccAgent me, DoorQueue crossedDoor)
        {
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent me)
        {
            // The interface's default idle steering is kept as the base behavior. The property
            // change is attached to run after it.
            ISteeringBehavior idle = IIdleGoalInstance.super.generateSteeringBehavior(kb, me);

            ChangePropOp cpo = new ChangePropOp(d_goal);
            return (new PostOpSteeringBehavior(idle, cpo));
        }

        private SetOccPropGoal<T> d_goal;

        @Override
        public double getEndTime(KB kb)
        {
            // Returning the current time makes the goal due immediately.
            return (kb.getCurrentSimTime()); // discharge urgently
        }
    }

    /**
     * Holds the goal rather than the prop because prop is transient and is only restored through
     * the goal's own readObject.
     */
    private static class ChangePropOp implements BiConsumer<KB,OccAgent>,Serializable
    {
        private static final long serialVersionUID = 1L;

        // Note goal reference required for trimmed serialization
        public final SetOccPropGoal<?> goal;

        public ChangePropOp(SetOccPropGoal<?> g)
        {
            goal = g;
        }

        /**
         * The wildcard goal forces an unchecked cast to Object. A new unseeded Random is passed on
         * each application.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void accept(KB kb, OccAgent me)
        {
            ((OccProfileSim.IOccProp<Object>)this.goal.prop).apply(me.getOcc(), new Random(), goal.value);
        }
    }
}
