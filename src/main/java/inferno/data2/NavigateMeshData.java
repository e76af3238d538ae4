package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Vector3d;

/**
 * Per-direction steering data: one DirData per candidate direction, each holding a cost and a max
 * speed for every Behavior.
 */
public class NavigateMeshData implements Serializable {
	
	private ArrayList<DirData> data = new ArrayList<DirData>();
	private Collection<OccAgent> highCostOccs;
	
	public enum Behavior {
		SEEK("seek"),
		SEEKSEP("seekSep"),
		SEEKWALLSEP("seekWallSep"),
		SEP("sep"),
		AVOIDWALLS("avoidWalls"),
		AVOIDOCCS("avoidOccs"),
		LANEBEHAVIOR("laneBehavior"),
		CORNERBEHAVIOR("cornerBehavior"),
		PASS("pass"),
		ADDITIONAL("cc");
	
	
		public final String desc;
		private Behavior(String desc) {
			this.desc = desc;
		}
	}
	
	public Collection<OccAgent> getHighCostOccs() {
		return this.highCostOccs;
	}
	
	public void setHighCostOccs(Collection<OccAgent> highCostOccs) {
		this.highCostOccs = highCostOccs;
	}
	
	public ArrayList<DirData> getData() {
		return data;
	}
	
	/**
	 * Add a direction to consider
	 * 
	 * @param dir
	 */
	public void addDir(Vector3d dir) {
		data.add(new DirData(dir));
	}
	
	/**
	 * Add some data in. It goes into the last DirData.
	 * 
	 * @param behavior
	 * @param cost
	 * @param maxSpeed
	 */
	public void addData(Behavior behavior, double cost, double maxSpeed) {
		// addDir must be called first; on an empty list get(-1) throws IndexOutOfBoundsException.
		DirData dirData = data.get(data.size()-1);

		// ADDITIONAL costs accumulate, all others overwrite
		int behInt = behavior.ordinal(); //int value of enum Behavior
		// The first ADDITIONAL cost replaces the NaN marker, because NaN plus a cost would stay
		// NaN.
		if(behavior == Behavior.ADDITIONAL && !Double.isNaN(dirData.costs[behInt])) {
			dirData.costs[behInt] += cost;
		} else {
			dirData.costs[behInt] = cost;
		}
		
		dirData.maxSpeeds[behInt] = maxSpeed;
		
		// totalMaxSpeed starts at positive infinity, so the first call sets it to that call's
		// maxSpeed.
		dirData.totalMaxSpeed = Math.min(dirData.totalMaxSpeed,maxSpeed);  //min
		dirData.totalCost += cost;  //sum
	}
	
	private int bestDirIndex;
	
	public int getBestDirIndex() {
		return bestDirIndex;
	}
	
	public void setBestDirIndex(int v) {
		bestDirIndex = v;
	}
	
	/**
	 * This is an inner class, so each instance carries its enclosing NavigateMeshData, and that
	 * object is serialized along with it.
	 */
	public class DirData implements Serializable {
		public Vector3d dir;
		public double[] costs;
		public double[] maxSpeeds;
		public double totalCost;
		public double totalMaxSpeed;
		
		public DirData(Vector3d dir) {
			this.dir = dir;
			
			// one entry per Behavior
			costs = new double[Behavior.values().length];
			maxSpeeds = new double[Behavior.values().length];
			totalMaxSpeed = Double.POSITIVE_INFINITY;
			
			// NaN marks entries that have not been set
			Arrays.fill(costs, Double.NaN);
			Arrays.fill(maxSpeeds, Double.NaN);
		}
	}
}
