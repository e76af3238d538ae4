/*
 * Keeps occupant agents in an R-tree under bounding boxes enlarged by the distance each agent
 * could cover over several time steps, so a stored box stays valid for a while. Each step, update
 * finds the agents whose current box has left their stored box and reinserts only those, or clears
 * and rebuilds the whole tree when too many need it. The overridden find re-tests partial matches
 * against each agent's current box before the caller sees them. testCyl builds a vertical cylinder
 * test, optionally clipped by planes, and occOverlapsOthers uses AgentOverlapResult to stop a
 * search at the first body overlap.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.geom.Inter2D;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Locates occupants in the simulation such that nearby occupants can be found
 * quickly.
 * 
 */
public class OccLocator extends RTree<OccAgent> implements Serializable {
	private static final long serialVersionUID = -2774551795712987515L;

	/**
	 * Number of steps of motion a stored box covers; at 1.2 m/s and a 0.1 s step the box grows by
	 * 1.2 * 0.1 * 20 = 2.4 m on every side.
	 */
	private static final double NUM_PREDICT_TIMESTEPS = 20;

	// abandons update logic and recreates tree if rebuilding needs to be done
	// more often than crossoverFactor * occs size
	private final double crossoverFactor = .63;

	public OccLocator() {
		super();
	}

	/**
	 * Stores the agent under its enlarged bounds, so needsUpdate only reports it again once its
	 * tight box leaves that margin.
	 */
	public void insert(OccAgent occ, double simTimeStep) {
		AABox bounds = getFuzzyBounds(occ, simTimeStep);
		insert(bounds, occ);
	}

	/**
	 * Example: with 100 agents the crossover is 63, so finding 64 moved agents triggers a full
	 * rebuild. An empty tree returns every agent, which always exceeds the crossover, so the first
	 * call builds the tree from scratch. In the other branch each agent must be removed before
	 * reinsertion because the tree holds it under its old bounds.
	 */
	public void update(KB kb, Collection<OccAgent> occs, double simTimeStep) {
		double crossover = crossoverFactor * occs.size();
		// The limit is truncated to an int, so 63.7 becomes 63.
		Collection<OccAgent> toUpdate = getUpdateAgents(kb, occs, simTimeStep, (int) crossover);
		if (toUpdate.size() > crossover) {
			clear();
			for (OccAgent occAgent : occs) {
				insert(occAgent, simTimeStep);
			}
		} else {
			for (OccAgent occAgent : toUpdate) {
				remove(occAgent);
				insert(occAgent, simTimeStep);
			}
		}
	}

	/**
	 * True when the agent has no stored bounds in the tree, or when its current tight box is not
	 * wholly inside the stored one.
	 */
	private boolean needsUpdate(double currTime, OccAgent occ) {
		AABox bbox = getBounds(occ);
		if (bbox == null) {
			return true;
		} else {
			Occupant o = occ.getOcc();
			AABox currBbox = o.getBoundingBox(false);
			Containment containsNew = bbox.test(currBbox);
			return containsNew != Containment.INSIDE;
		}
	}

	/**
	 * Scanning stops once the list holds limit + 1 agents, which is already enough for update to
	 * choose a rebuild, so the remaining agents are not checked.
	 */
	private Collection<OccAgent> getUpdateAgents(KB kb, Collection<OccAgent> occs, double simTimeStep, int limit) {
		if (isEmpty()) {
			return occs;
		}

		double currTime = kb.getCurrentSimTime();
		double lastTime = currTime - simTimeStep;
		List<OccAgent> toUpdate = new ArrayList<OccAgent>(occs.size());
		for (OccAgent occ : occs) {
			if (needsUpdate(lastTime, occ)) {
				toUpdate.add(occ);
				if (toUpdate.size() > limit) {
					break;
				}
			}
		}

		return toUpdate;
	}

	/**
	 * Bounding box of the occupant grown by the distance it may travel over
	 * several time steps.
	 */
	public static AABox getFuzzyBounds(OccAgent occ, double simTimeStep) {
		Occupant occupant = occ.getOcc();
		AABox bbox = occupant.getBoundingBox(false);
		// With zero velocity the stretch is zero and the stored box equals the tight box.
		double speed = occ.getVel().length();
		double stretch = speed * simTimeStep * NUM_PREDICT_TIMESTEPS;
		double minX = bbox.getMinX() - stretch;
		double minY = bbox.getMinY() - stretch;
		double minZ = bbox.getMinZ() - stretch;
		double maxX = bbox.getMaxX() + stretch;
		double maxY = bbox.getMaxY() + stretch;
		double maxZ = bbox.getMaxZ() + stretch;
		bbox.set(minX, minY, minZ, maxX, maxY, maxZ);
		return bbox;
	}

	/**
	 * Searches with the occupant's margin-enlarged box at loc, and returns true once any other
	 * agent's body overlaps the occupant's body moved to loc.
	 */
	public boolean occOverlapsOthers(Occupant occ, Point3d loc, double timeAhead) {
		AABox bbox = occ.getBoundingBox(loc, true);
		AgentOverlapResult result = new AgentOverlapResult(occ, loc);
		try {
			find(bbox, result);
		} catch (CancellationException ce) {
			// thrown by AgentOverlapResult to stop the search on the first overlap
		}
		return result.getIsect();
	}

	/**
	 * Matches from the tree are against stored, enlarged boxes. INSIDE results pass through
	 * unchanged; any other result is re-tested against the agent's current margin-enlarged box,
	 * and only positive re-test results reach the caller, with the new containment.
	 */
	@Override
	public void find(ITest<AABox> test, final IResult<? super OccAgent> result) {
		super.find(test, new IResult<OccAgent>() {
			public void mark(OccAgent occ, Containment containment) {
				if (containment == Containment.INSIDE) {
					result.mark(occ, containment);
				} else {
					AABox bbox = occ.getOcc().getBoundingBox(true);
					Containment newContainment = test.test(bbox);
					if (newContainment.positive) {
						result.mark(occ, newContainment);
					}

				}
			}
		});
	}

	/**
	 * The vertical range reaches below the feet and above the head by length minus the enclosing
	 * radius. Example: length 2, radius 0.25, z 0 and height 1.83 give z from -1.75 to 3.58 and
	 * rsq 4.
	 */
	public static ITest<AABox> testCyl(OccAgent searcher, double length, Plane3d... boundsToTest) {
		double rad = searcher.getCollisionShape().getEnclosingRadius();
		double radiusSub = length - rad;
		double minZSearch = searcher.getPos().z - radiusSub;
		double maxZSearch = searcher.getPos().z + searcher.getOcc().height + radiusSub;
		double rsq = length * length;
		return testCyl(searcher.getPos(), rsq, minZSearch, maxZSearch, boundsToTest);
	}

	public static ITest<AABox> testCyl(final Point3d loc, final double rsq, final double minZ, final double maxZ,
			final Plane3d... boundsToTest) {
		return new ITest<AABox>() {
			@Override
			public Containment test(AABox instance) {
				return testNearOcc(instance, loc, rsq, minZ, maxZ, boundsToTest);
			}
		};
	}


	/**
	 * Applies the z slab, the circle in x and y, and then the planes, in that order. Any OUTSIDE
	 * ends the test at once, and INSIDE needs all three to report INSIDE; every other mix gives
	 * INTERSECTS.
	 */
	private static Containment testNearOcc(AABox bbox, Point3d loc, double rsq, double minZ, double maxZ,
			Plane3d... boundsToTest) {
		Point3d min = bbox.getMin();
		Point3d max = bbox.getMax();
		int numContainmentTests = 0;
		Containment zConts = planesContainAABB(minZ, maxZ, min.z, max.z);
		if (zConts == Containment.OUTSIDE) {
			return Containment.OUTSIDE;
		} else if (zConts == Containment.INSIDE) {
			numContainmentTests++;
		}
		Containment circleConts = infCylContainsAABB(min.x, min.y, max.x, max.y, loc.x, loc.y, rsq);
		if (circleConts == Containment.OUTSIDE) {
			return Containment.OUTSIDE;
		} else if (circleConts == Containment.INSIDE) {
			numContainmentTests++;
		}
		Containment polyConts = testConvexHull(min, max, boundsToTest);
		if (polyConts == Containment.OUTSIDE) {
			return polyConts;
		} else if (polyConts == Containment.INSIDE) {
			numContainmentTests++;
		}
		if (numContainmentTests == 3) {
			return Containment.INSIDE;
		}
		return Containment.INTERSECTS;
	}

	/**
	 * With no planes the result is INSIDE, so the hull never stops the overall result from being
	 * INSIDE. A single plane with the box wholly on its outer side rejects it.
	 */
	private static Containment testConvexHull(Point3d aMin, Point3d aMax, Plane3d... p) {
		if (p.length == 0) { // no poly filtering, just circle filtering
			return Containment.INSIDE;
		}
		Point3d b = new Point3d();
		int numInsides = 0;
		for (int i = 0; i < p.length; i++) {
			Containment containment = testPlane(aMin, aMax, p[i], b);
			if (containment == Containment.OUTSIDE) {
				return containment;
			} else if (containment == Containment.INSIDE) {
				numInsides++;
			}
		}
		if (numInsides == p.length) {
			return Containment.INSIDE;
		} else {
			return Containment.INTERSECTS;
		}
	}

	/**
	 * A corner counts as inside when plane.dot is at most zero. aBelow counts the leading inside
	 * corners, so any mix of sides returns INTERSECTS as soon as it shows: an inside corner 0 with
	 * an outside corner 1 fails at j = 1. b is scratch space reused across corners.
	 */
	private static Containment testPlane(Point3d aMin, Point3d aMax, Plane3d plane, Point3d b) {
		int aBelow = 0;
		for (int j = 0; j < 8; j++) {
			getPoint(aMin, aMax, j, b);
			boolean below = plane.dot(b) <= 0;
			if (below) {
				if (aBelow != j) {
					return Containment.INTERSECTS;
				} else {
					aBelow++;
				}
			} else if (aBelow > 0) {
				return Containment.INTERSECTS;
			}
		}
		if (aBelow == 0) {
			return Containment.OUTSIDE;
		} else {
			assert aBelow == 8;
			return Containment.INSIDE;
		}
	}

	/**
	 * Bit 2 of i picks x, bit 1 picks y and bit 0 picks z, with 0 meaning min and 1 meaning max; i
	 * = 5 is binary 101, giving (max x, min y, max z). Indices outside 0 to 7 leave b unchanged.
	 */
	private static void getPoint(Point3d aMin, Point3d aMax, int i, Point3d b) {
		switch (i) {
		case 0:
			b.set(aMin.x, aMin.y, aMin.z);
			break;
		case 1:
			b.set(aMin.x, aMin.y, aMax.z);
			break;
		case 2:
			b.set(aMin.x, aMax.y, aMin.z);
			break;
		case 3:
			b.set(aMin.x, aMax.y, aMax.z);
			break;
		case 4:
			b.set(aMax.x, aMin.y, aMin.z);
			break;
		case 5:
			b.set(aMax.x, aMin.y, aMax.z);
			break;
		case 6:
			b.set(aMax.x, aMax.y, aMin.z);
			break;
		case 7:
			b.set(aMax.x, aMax.y, aMax.z);
			break;

		}
	}

	/**
	 * Closed intervals, so touching ends count as overlap. Search [0, 3] with box [2.5, 4] gives
	 * INTERSECTS; box [3.5, 4] gives OUTSIDE.
	 */
	private static Containment planesContainAABB(double minZSearch, double maxZSearch, double minZ, double maxZ) {
		if (minZSearch <= maxZ && minZ <= maxZSearch) {
			if (minZSearch <= minZ && maxZ <= maxZSearch) {
				return Containment.INSIDE;
			}
			return Containment.INTERSECTS;
		} else {
			return Containment.OUTSIDE;
		}
	}

	private static Containment infCylContainsAABB(double minX, double minY, double maxX, double maxY, double searchX,
			double searchY, double rsq) {
		// INSIDE needs all four corners in the circle; the min and max corners are tested first.
		// Exactly one of them inside gives INTERSECTS.
		double xsub1 = searchX - minX;
		double ysub1 = searchY - minY;
		double xsub2 = searchX - maxX;
		double ysub2 = searchY - maxY;
		double xsub1sq = xsub1 * xsub1;
		double ysub1sq = ysub1 * ysub1;
		double xsub2sq = xsub2 * xsub2;
		double ysub2sq = ysub2 * ysub2;
		boolean box1InCircle = xsub1sq + ysub1sq <= rsq;
		boolean box2InCircle = xsub2sq + ysub2sq <= rsq;
		if (box1InCircle && box2InCircle) {
			// Mixing the squared terms tests the other two corners, (minX, maxY) and (maxX, minY).
			boolean allInCircle = xsub1sq + ysub2sq <= rsq && xsub2sq + ysub1sq <= rsq;
			return allInCircle ? Containment.INSIDE : Containment.INTERSECTS;
		}
		if (!box1InCircle && !box2InCircle) {
			// both corners are out, but the box might poke into the circle
			// still. Compute nearest point to circle.
			double minDistSq = 0;
			// Along each axis the squared gap is added only when the centre lies outside the box's
			// extent, so a centre within the box gives 0. Example: centre (0, 0), box x [1, 2] and
			// y [-1, 1], rsq 1.21: both tested corners are out, minDistSq is 1, and the result is
			// INTERSECTS.
			if (searchX < minX) {
				minDistSq += xsub1sq;
			} else if (searchX > maxX) {
				minDistSq += xsub2sq;
			}
			if (searchY < minY) {
				minDistSq += ysub1sq;
			} else if (searchY > maxY) {
				minDistSq += ysub2sq;
			}
			if (theUtil.le(minDistSq, rsq, 1e-12)) {
				return Containment.INTERSECTS;
			} else {
				return Containment.OUTSIDE;
			}
		} else {
			return Containment.INTERSECTS;
		}
	}

	/**
	 * Result that stops a tree search with a CancellationException at the first other agent whose
	 * body overlaps the given occupant standing at loc. The occupant itself is skipped by identity.
	 */
	public static class AgentOverlapResult implements IResult<OccAgent> {
		private boolean isect = false;
		private Occupant occ;
		private IAgentBodyShape bodyShape;

		/**
		 * The occupant's body shape is moved to loc once here and reused for every mark.
		 */
		public AgentOverlapResult(Occupant occ, Point3d loc) {
			this.occ = occ;
			bodyShape = occ.bodyShape.moveTo(loc);
		}

		/**
		 * Cylinder pairs are compared as spheres with their enclosing radii, a cylinder against a
		 * polygon uses a 2D circle-polygon test, and two polygons use a coplanar convex polygon
		 * test. isect is overwritten on each call, but the throw on the first true leaves it true
		 * for occOverlapsOthers to read.
		 */
		public void mark(OccAgent occ2, Containment c) {
			if (occ2.getOcc() == occ) {
				return;
			}
			IAgentBodyShape b2 = occ2.getOcc().bodyShape;
			if (b2 instanceof CylinderShape) {
				if (bodyShape instanceof CylinderShape) {
					isect = Inter3D.sphereSphereIsect(bodyShape.getCenter(), bodyShape.getEnclosingRadius(),
							b2.getCenter(), b2.getEnclosingRadius(), 1e-06);
				} else {
					assert bodyShape instanceof PolygonShape;
					PolygonShape poly = (PolygonShape) bodyShape;
					isect = Inter2D.circlePolyIsect(b2.getCenter(), b2.getEnclosingRadius(), poly.getPoints());
				}
			} else {
				assert b2 instanceof PolygonShape;
				PolygonShape poly2 = (PolygonShape) b2;
				Point3d[] pts = poly2.getPoints();
				if (bodyShape instanceof CylinderShape) {
					isect = Inter2D.circlePolyIsect(bodyShape.getCenter(), bodyShape.getEnclosingRadius(), pts);
				} else {
					assert bodyShape instanceof PolygonShape;
					PolygonShape poly = (PolygonShape) bodyShape;
					Point3d[] pts2 = poly.getPoints();
					isect = Inter3D.testCoplanarCPolyCPoly(pts2, pts, 1e-06);
				}
			}
			if (isect) {
				throw new CancellationException();
			}
		}

		public boolean getIsect() {
			return isect;
		}
	}

	public static Predicate<OccAgent> exclude(final OccAgent occ, Predicate<OccAgent> prevFilter) {
		Filters.Reject<OccAgent> rejectFilter = Filters.reject(occ);
		return Predicates.and(rejectFilter, prevFilter);
	}

}
