package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.ITimeEstimate;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An operation run by the engine thread between steps: scripted events and requests from other
 * threads. Also used as a wait/notify monitor by Engine.pushOp.
 */
public abstract class EngineOp implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Performs the operation on the engine thread. */
	public abstract void run(Engine engine);

	/**
	 * Several ops due at the same time, run in order.
	 */
	public static class MultiOp extends EngineOp
	{
		static final long serialVersionUID = 1L;

		/** The ops in run order; later events are appended. */
		public final List<EngineOp> ops;

		public MultiOp(EngineOp... ops)
		{
			// The ops are copied into a growable list so that later events due at the same time
			// can be appended.
			this.ops = new ArrayList<>(Arrays.asList(ops));
		}

		@Override
		public void run(Engine engine)
		{
			// Ops run strictly in list order, so an op sees the effects of those before it.
			for (EngineOp op : ops)
				op.run(engine);
		}
	}

	/**
	 * Event "add_blockage": puts a blockage into effect.
	 */
	public static class AddBlockage extends EngineOp
	{
		static final long serialVersionUID = 1L;

		private final Blockage d_blockage;

		public AddBlockage(Blockage b)
		{
			d_blockage = b;
		}

		@Override
		public void run(Engine engine)
		{
			Tri[] tris = engine.getKB().getMesh().getTris();
			// blockCount is a counter, so overlapping blockages stack. A triangle stays blocked
			// until every blockage on it is removed, which needs each add to be matched by one
			// remove.
			for (int id : d_blockage.getTriIds())
				tris[id].blockCount++;
		}
	}

	/**
	 * Event "remove_blockage": takes a blockage out of effect.
	 */
	public static class RemoveBlockage extends EngineOp
	{
		static final long serialVersionUID = 1L;

		private final Blockage d_blockage;

		public RemoveBlockage(Blockage b)
		{
			d_blockage = b;
		}

		@Override
		public void run(Engine engine)
		{
			Tri[] tris = engine.getKB().getMesh().getTris();
			for (int id : d_blockage.getTriIds())
				tris[id].blockCount--;
		}
	}

	/**
	 * Events "open_door" and "close_door": sets a door's closed state (null opens it).
	 */
	public static class SetDoorClosed extends EngineOp
	{
		static final long serialVersionUID = 1L;

		private final ANode d_door;
		private final ITimeEstimate d_closedFor;

		public SetDoorClosed(ANode door, ITimeEstimate closedFor)
		{
			d_door = door;
			d_closedFor = closedFor;
		}

		@Override
		public void run(Engine engine)
		{
			// A null closedFor opens the door.
			d_door.setClosed(d_closedFor);
		}
	}

	/**
	 * Event "set_speed_mod": applies a speed modifier to a list of triangles.
	 */
	public static class SetSpeedModifier extends EngineOp
	{
		static final long serialVersionUID = 1L;

		private final List<Tri> d_tris;
		private final SpeedModifier d_modifier;

		public SetSpeedModifier(List<Tri> tris, SpeedModifier modifier)
		{
			d_tris = tris;
			d_modifier = modifier;
		}

		@Override
		public void run(Engine engine)
		{
			// Every listed triangle shares the same modifier object, which replaces any modifier
			// it had before.
			for (Tri t : d_tris)
				t.speedMod = d_modifier;
		}
	}
}
