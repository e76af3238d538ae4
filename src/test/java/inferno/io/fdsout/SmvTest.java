package inferno.io.fdsout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.vecmath.Point3d;

import org.junit.Test;

/**
 * The PLOT3D link: a .smv file with one mesh and two PL3D times, whose .q files hold
 * 20 + x + 2z + t + 1000n for quantity n at time t.
 */
public class SmvTest
{
	private static final String[] NAMES = { "TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV" };
	/**
	 * Z is unevenly spaced, so interpolation is checked on non-uniform cells.
	 */
	private static final double[] X = { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, Y = { 0, 1, 2, 3, 4 }, Z = { 0, 1, 3 };

	/** Writes case.smv and its .q files (little-endian unless big) into dir; returns the .smv. */
	public static File writeCase(File dir, boolean big) throws IOException
	{
		File smv = new File(dir, "case.smv");
		try (PrintWriter out = new PrintWriter(smv))
		{
			// Cell counts are one fewer than node counts: 8 4 2.
			out.printf("GRID mesh1%n %d %d %d 0%n", X.length - 1, Y.length - 1, Z.length - 1);
			double[][] c = { X, Y, Z };
			for (int a = 0; a < 3; a++)
			{
				out.printf("TRN%c%n 0%n", (char) ('X' + a));
				for (int i = 0; i < c[a].length; i++)
					out.printf(" %d %f%n", i, c[a][i]);
			}
			for (int f = 0; f < 2; f++)
			{
				// Times 0 and 100, each with its own .q file.
				out.printf("PL3D%n %.2f 1%n case_%d.q%n", 100.0 * f, f);
				for (String n : NAMES)
					out.printf(" %s%n %s%n %s%n", n, n.substring(0, 3).toLowerCase(), n.startsWith("T") ? "C" : "m/s");
				writeQ(new File(dir, "case_" + f + ".q"), 100.0 * f, big);
			}
		}
		return smv;
	}

	private static void writeQ(File file, double t, boolean big) throws IOException
	{
		int n = X.length * Y.length * Z.length * NAMES.length;
		// Four bytes per value. Each record is framed by its byte length before and after. n = 9 ×
		// 5 × 3 × 5 = 675.
		ByteBuffer b = ByteBuffer.allocate(4 * (3 + 3 + 6 + n + 2)).order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		b.putInt(12).putInt(X.length).putInt(Y.length).putInt(Z.length).putInt(12);
		// Four floats, the last being the time.
		b.putInt(16).putFloat(0).putFloat(0).putFloat(0).putFloat((float) t).putInt(16);
		b.putInt(4 * n);
		// x varies fastest and the quantity slowest.
		for (int q = 0; q < NAMES.length; q++)
			for (double z : Z)
				for (double y : Y)
					for (double x : X)
						b.putFloat((float) (20 + x + 2 * z + t + 1000 * q));
		b.putInt(4 * n);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			out.write(b.array());
		}
	}

	@Test
	public void samplesQuantityAtPointAndTime() throws IOException
	{
		File dir = Files.createTempDirectory("smv").toFile();
		// Big-endian, the byte order writeCase does not use by default.
		DataInquisitor inq = new DataInquisitor(new DataFinderSmvPlot3d(writeCase(dir, true)));
		DataFinder.Quantity[] qs = inq.getQuantities();
		assertEquals(5, qs.length);
		assertEquals("V-VELOCITY", qs[2].fdsName);
		assertEquals("v-v", qs[2].friendlyName);
		assertEquals("m/s", qs[2].unit);
		assertEquals(100.0, inq.getEndTime(), 0.0);
		// between nodes (z between the uneven 1 and 3), between the two times, and quantity 2
		assertEquals(20 + 2.25 + 2 * 2.5 + 40 + 2000, inq.getValue(qs[2], new Point3d(2.25, 1.5, 2.5), 40), 1e-3);
		// held at the last frame after the end; no data outside the mesh
		assertEquals(20 + 1 + 100, inq.getValue(qs[0], new Point3d(1, 1, 0), 250), 1e-3);
		assertTrue(Double.isNaN(inq.getValue(qs[0], new Point3d(9, 1, 0), 10)));
	}
}
