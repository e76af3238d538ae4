package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;


import thunderheadeng.geometry.AABox;

/**
 * Writes the occupant density (persons per m^2 of walkable floor) of the user's density regions to
 * its own CSV, "&lt;out_snapshot_base&gt;_density.csv", at the CSV interval, counting the occupants
 * in the nodes' density fields. The file is continued after a snapshot is resumed.
 */
public class DensityWriter implements Closeable, Serializable
{
	static final long serialVersionUID = 1L;

	private static final double TOL = 1e-6;

	private final Param d_param;
	private final List<DRegion> d_regions = new ArrayList<>();
	/**
	 * The stream is serialized with the writer, so after a resume the same file continues at the
	 * recorded length; d_out is transient and needs open() again.
	 */
	private SerializedOutputStream d_stream;
	private transient PrintStream d_out;

	/** Writer whose file name comes from the parameters. */
	public DensityWriter(Param param)
	{
		d_param = param;
	}

	/** Adds one region column; nodes null means the nodes are found from the box. */
	public void addRegion(String name, AABox area, Collection<ANode> nodes)
	{
		d_regions.add(new DRegion(name, area, nodes));
	}

	/** Adds every node overlapping the regions to {@code into}. */
	public void getNodes(KB kb, Set<ANode> into)
	{
		for (DRegion r : d_regions)
			into.addAll(r.getNodes(kb));
	}

	/** Opens the output file (continuing it after a resume). */
	public void open() throws FileNotFoundException
	{
		// A stream is made only the first time; after a resume the restored one is reused with its
		// length.
		if (d_stream == null)
			d_stream = new SerializedOutputStream(d_param.out_snapshot_base + "_density.csv");
		d_out = Output.openTxtStream(d_stream);
	}

	/** Writes the header row. */
	public void writeHeader()
	{
		d_out.print("\"time(s)\"");
		for (DRegion r : d_regions)
			d_out.print(",\"" + r.name + " (pers/m^2)\"");
		d_out.println();
		d_out.flush();
	}

	/** Writes one row of region densities at time t. */
	public void writeFrame(KB kb, double t)
	{
		// Locale.ENGLISH keeps '.' as the decimal mark, so the commas only separate columns.
		d_out.printf(Locale.ENGLISH, "%.4f", t);
		for (DRegion r : d_regions)
		{
			int count = 0;
			for (ANode n : r.getNodes(kb))
				count += ((ANode.DensityField) n.getDensityField()).countIn(r.box);
			double area = r.getArea(kb);
			// A region with no floor area gets an empty cell instead of a division by zero.
			// Example: 12 occupants on 8 m^2 give 1.5000.
			d_out.print(area > 0.0 ? String.format(Locale.ENGLISH, ",%.4f", count / area) : ",");
		}
		d_out.println();
		// Each row is flushed so it reaches the file before a snapshot counts it.
		d_out.flush();
	}

	@Override
	public void close()
	{
		Output.close(d_out);
		d_out = null;
	}

	/**
	 * One density region: a named box, its nodes and its walkable floor area.
	 */
	private static class DRegion implements Serializable
	{
		static final long serialVersionUID = 1L;

		final String name;
		final AABox box;
		private List<ANode> d_nodes;
		/**
		 * NaN marks the area as not yet computed; once computed it is cached, and later mesh
		 * changes are not seen.
		 */
		private double d_area = Double.NaN;

		DRegion(String name, AABox box, Collection<ANode> nodes)
		{
			this.name = name;
			this.box = box;
			// The given nodes are copied; null means they are found once from the box by bounds
			// overlap and then cached.
			d_nodes = (nodes == null ? null : new ArrayList<>(nodes));
		}

		List<ANode> getNodes(KB kb)
		{
			if (d_nodes == null)
			{
				d_nodes = new ArrayList<>();
				for (ANode n : kb.getNodes())
				{
					AABox b = n.getGeometryBounds();
					if (b != null && b.intersects(box))
						d_nodes.add(n);
				}
			}
			return d_nodes;
		}

		/**
		 * The plan area of the region nodes' floor triangles within the box (triangle centres
		 * inside its z range).
		 */
		double getArea(KB kb)
		{
			if (Double.isNaN(d_area))
			{
				d_area = 0.0;
				for (ANode n : getNodes(kb))
				{
					for (Tri tri : n.getMesh())
					{
						double z = (tri.v[0].p.z + tri.v[1].p.z + tri.v[2].p.z) / 3.0;
						// A triangle is kept or dropped whole by its centroid's z; only x and y
						// are clipped.
						if (z < box.getMinZ() - TOL || z > box.getMaxZ() + TOL)
							continue;
						List<double[]> poly = new ArrayList<>();
						for (int i = 0; i < 3; i++)
							poly.add(new double[] { tri.v[i].p.x, tri.v[i].p.y });
						// Clips the triangle to the box's four sides in xy, one side at a time.
						poly = clip(poly, 0, box.getMinX(), 1);
						poly = clip(poly, 0, box.getMaxX(), -1);
						poly = clip(poly, 1, box.getMinY(), 1);
						poly = clip(poly, 1, box.getMaxY(), -1);
						double a = 0.0;
						for (int i = 0; i < poly.size(); i++)
						{
							double[] p = poly.get(i);
							double[] q = poly.get((i + 1) % poly.size());
							// Shoelace sum; abs makes the winding irrelevant. Example: (0,0),
							// (2,0), (0,2) gives 4, so area 2. A polygon clipped away entirely
							// adds 0.
							a += p[0] * q[1] - q[0] * p[1];
						}
						d_area += Math.abs(a) * 0.5;
					}
				}
			}
			return d_area;
		}

		/** Keeps the part of the polygon where sign * (p[axis] - bound) >= 0. */
		private static List<double[]> clip(List<double[]> poly, int axis, double bound, int sign)
		{
			List<double[]> out = new ArrayList<>();
			for (int i = 0; i < poly.size(); i++)
			{
				double[] p = poly.get(i);
				double[] q = poly.get((i + 1) % poly.size());
				double dp = sign * (p[axis] - bound);
				double dq = sign * (q[axis] - bound);
				// Points on the bound count as inside.
				if (dp >= 0)
					out.add(p);
				if ((dp >= 0) != (dq >= 0))
				{
					// The signs differ here, so dp - dq is never 0. Example: x from 0 to 4, bound
					// 1, sign 1 gives dp -1, dq 3, s 0.25, x 1.
					double s = dp / (dp - dq);
					out.add(new double[] { p[0] + s * (q[0] - p[0]), p[1] + s * (q[1] - p[1]) });
				}
			}
			return out;
		}
	}
}
