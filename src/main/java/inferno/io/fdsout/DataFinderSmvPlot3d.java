package inferno.io.fdsout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Point3d;

/**
 * A DataFinder for the PLOT3D data listed in a fire-simulation visualisation (.smv) file. It reads
 * the meshes (GRID with TRNX, TRNY and TRNZ node coordinates) and the PL3D entries (time and mesh
 * number, .q file name, then five quantities as long label, short label and unit). The .q files
 * are Fortran-unformatted: the node counts, four header reals, then the node values of every
 * quantity in single precision; they are read when first sampled.
 */
public class DataFinderSmvPlot3d extends DataFinder {
	static final long serialVersionUID = 1L;

	/**
	 * Every PL3D entry lists exactly this many quantities, three lines each.
	 */
	private static final int NUM_QUANTITIES = 5;
	/**
	 * Points within 1e-6 outside a mesh face still count as inside, against rounding.
	 */
	private static final double TOL = 1e-6;

	private final List<Grid> d_grids = new ArrayList<>();
	/** The PL3D entries by time. */
	private final TreeMap<Double, List<Entry>> d_frames = new TreeMap<>();
	private final Map<String, Quantity> d_quantities = new LinkedHashMap<>();
	/**
	 * Not serialized: null after a restore and rebuilt lazily by load. Entry does not override
	 * equals, so values are cached per Entry object.
	 */
	private transient Map<Entry, float[]> d_data;

	/**
	 * Reads the PL3D entries listed in the given .smv file.
	 */
	public DataFinderSmvPlot3d(File smvFile) throws IOException {
		// .q file names are resolved against the .smv file's directory.
		File dir = smvFile.getAbsoluteFile().getParentFile();
		try (BufferedReader in = new BufferedReader(new FileReader(smvFile))) {
			String line;
			while ((line = in.readLine()) != null) {
				String key = line.trim().split("\\s+")[0];
				if (key.equals("GRID")) {
					String[] n = next(in);
					// The line after GRID gives the cell counts; each axis gets one more node than
					// cells (10 cells, 11 nodes).
					d_grids.add(new Grid(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2])));
				} else if (key.matches("TRN[XYZ]") && !d_grids.isEmpty()) {
					// X, Y and Z map to axis 0, 1 and 2 of the most recent GRID; TRN lines before
					// any GRID are ignored.
					int axis = key.charAt(3) - 'X';
					Grid g = d_grids.get(d_grids.size() - 1);
					// The first line gives a count of lines to skip; then one line per node
					// carries the coordinate in its second column.
					int skip = Integer.parseInt(next(in)[0]);
					for (int i = 0; i < skip; i++)
						next(in);
					for (int i = 0; i < g.coords[axis].length; i++)
						g.coords[axis][i] = Double.parseDouble(next(in)[1]);
				} else if (key.equals("PL3D")) {
					String[] tm = next(in);
					double t = Double.parseDouble(tm[0]);
					// Mesh numbers are 1-based, default 1; the entry stores them 0-based.
					int mesh = tm.length > 1 ? Integer.parseInt(tm[1]) : 1;
					String file = next(in)[0];
					String[] names = new String[NUM_QUANTITIES];
					for (int i = 0; i < NUM_QUANTITIES; i++) {
						String longLabel = in.readLine().trim();
						String shortLabel = in.readLine().trim();
						String unit = in.readLine().trim();
						names[i] = longLabel;
						// The first entry listing a long label fixes its short label and unit;
						// LinkedHashMap keeps first-seen order for getQuantities.
						d_quantities.putIfAbsent(longLabel, new Quantity(longLabel, shortLabel, unit));
					}
					Entry e = new Entry(new File(dir, file).getPath(), mesh - 1, names);
					// Meshes written at the same time share one frame; TreeMap keeps times
					// ascending. Keys are exact doubles, so times differing only by rounding
					// become separate frames.
					d_frames.computeIfAbsent(t, x -> new ArrayList<>()).add(e);
				}
			}
		}
	}

	private static String[] next(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null)
			throw new IOException("unexpected end of the .smv file");
		return line.trim().split("\\s+");
	}

	@Override
	public Quantity[] getQuantities() {
		return d_quantities.values().toArray(new Quantity[0]);
	}

	@Override
	public double[] getTimes() {
		// Rebuilt on every call, including every getValue.
		return d_frames.keySet().stream().mapToDouble(Double::doubleValue).toArray();
	}

	@Override
	public double getValue(Quantity q, int ix, Point3d p) throws IOException {
		// ix must lie in 0..getTimes().length-1.
		List<Entry> entries = d_frames.get(getTimes()[ix]);
		// The first entry, in .smv order, whose mesh contains p and that lists q wins; overlapping
		// meshes resolve to the earlier one.
		for (Entry e : entries) {
			int n = 0;
			while (n < e.quantities.length && !e.quantities[n].equals(q.fdsName))
				n++;
			Grid g = d_grids.get(e.mesh);
			if (n < e.quantities.length && g.contains(p))
				return g.interpolate(load(e, g), n, p);
		}
		return Double.NaN;
	}

	/** The node values of the entry's .q file, read once. */
	private float[] load(Entry e, Grid g) throws IOException {
		if (d_data == null)
			d_data = new HashMap<>();
		float[] values = d_data.get(e);
		if (values == null) {
			ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(new File(e.file).toPath()));
			// the first record marker is 12 (three node counts); it tells the byte order
			buf.order(ByteOrder.LITTLE_ENDIAN);
			// A Fortran record starts with its 4-byte length; the first holds three ints, so it
			// reads 12 in the file's byte order, else big-endian is assumed.
			if (buf.getInt(0) != 12)
				buf.order(ByteOrder.BIG_ENDIAN);
			// Skips the leading marker; the trailing one is skipped after the node counts.
			buf.getInt();
			int nx = buf.getInt(), ny = buf.getInt(), nz = buf.getInt();
			if (nx != g.coords[0].length || ny != g.coords[1].length || nz != g.coords[2].length)
				throw new IOException(e.file + ": node counts do not match the mesh");
			buf.getInt();
			// The header record of four reals is skipped with its trailing marker.
			int len = buf.getInt();
			buf.position(buf.position() + len + 4);
			len = buf.getInt();
			// The data record's length in bytes gives the float count; the float view uses buf's
			// byte order and starts at the current position.
			values = new float[len / 4];
			buf.asFloatBuffer().get(values);
			d_data.put(e, values);
		}
		return values;
	}

	/**
	 * One PL3D entry: its .q file, mesh index and quantity names in file order.
	 */
	private static class Entry implements java.io.Serializable {
		static final long serialVersionUID = 1L;

		final String file;
		final int mesh;
		final String[] quantities;

		Entry(String file, int mesh, String[] quantities) {
			this.file = file;
			this.mesh = mesh;
			this.quantities = quantities;
		}
	}

	/**
	 * A rectilinear mesh: the node coordinates along each axis.
	 */
	private static class Grid implements java.io.Serializable {
		static final long serialVersionUID = 1L;

		final double[][] coords;

		Grid(int ibar, int jbar, int kbar) {
			// One more node than cells along each axis.
			coords = new double[][] { new double[ibar + 1], new double[jbar + 1], new double[kbar + 1] };
		}

		boolean contains(Point3d p) {
			double[] v = { p.x, p.y, p.z };
			for (int a = 0; a < 3; a++) {
				double[] c = coords[a];
				if (v[a] < c[0] - TOL || v[a] > c[c.length - 1] + TOL)
					return false;
			}
			return true;
		}

		/** Trilinear interpolation of quantity n at p from the node values. */
		double interpolate(float[] values, int n, Point3d p) {
			double[] v = { p.x, p.y, p.z };
			int[] cell = new int[3];
			double[] frac = new double[3];
			for (int a = 0; a < 3; a++) {
				double[] c = coords[a];
				int i = 0;
				// i stops at c.length-2, so i+1 is at most the last node; points beyond it use the
				// last cell.
				while (i < c.length - 2 && v[a] > c[i + 1])
					i++;
				cell[a] = i;
				// Clamping to [0,1] gives points within TOL outside the mesh the boundary value; a
				// single-node axis gets 0. Example: c={0,1,2}, v=1.5 gives i=1, frac 0.5.
				frac[a] = c.length < 2 ? 0.0 : Math.max(0.0, Math.min(1.0, (v[a] - c[i]) / (c[i + 1] - c[i])));
			}
			int nx = coords[0].length, ny = coords[1].length, nz = coords[2].length;
			double sum = 0.0;
			for (int corner = 0; corner < 8; corner++) {
				// The min keeps indices valid on a single-node axis.
				int i = Math.min(cell[0] + (corner & 1), nx - 1);
				int j = Math.min(cell[1] + ((corner >> 1) & 1), ny - 1);
				int k = Math.min(cell[2] + ((corner >> 2) & 1), nz - 1);
				// The eight corner weights sum to 1.
				double w = ((corner & 1) != 0 ? frac[0] : 1 - frac[0])
					* (((corner >> 1) & 1) != 0 ? frac[1] : 1 - frac[1])
					* (((corner >> 2) & 1) != 0 ? frac[2] : 1 - frac[2]);
				// x runs fastest, then y, z and the quantity. Example: nx=ny=nz=2, node (1,0,1) of
				// quantity 2 is at 1+2*(0+2*(1+2*2)) = 21.
				sum += w * values[i + nx * (j + ny * (k + nz * n))];
			}
			return sum;
		}
	}
}
