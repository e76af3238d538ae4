/*
 * Runs the example once in a @BeforeClass method, calling the Engine's own writers in the order of
 * its loop and reaching its private fields and methods through reflection, because the loop itself
 * does not run here. The model is first altered to write CSV data every second, enable fire data
 * from a generated case and add a density region. After the run, every output file except the
 * snapshot is read into a map by name. The tests then only read the shared static state that run
 * fills in: the stepper, those file lines, the positions at the snapshot and the room CSV's length
 * at that moment.
 */
package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.io.SerializedOutputStream;
import inferno.io.fdsout.SmvTest;
import inferno.parse2.SimpleParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.Test;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The example stepped to its end with the Engine's own writers, written in the order of its loop:
 * CSV frames every second, a density region round two occupants, PLOT3D fire data, and a snapshot
 * at t = 3 s.
 */
public class OutputsTest
{
	/**
	 * Holds the finished run; every test reads its time, KB and parameters.
	 */
	private static SimStepper s;
	/**
	 * Maps each output file name, with any leading "run_" removed, to its lines; .snapshot files
	 * are left out.
	 */
	private static Map<String, List<String>> files = new HashMap<>();
	/**
	 * Maps occupant id to location at the snapshot step; it stays empty until then, which makes
	 * the snapshot happen once.
	 */
	private static Map<Integer, Point3d> snapPos = new HashMap<>();
	/**
	 * Counts the room CSV's lines just before the snapshot, so snapshotResumes can compare the
	 * prefix written up to then.
	 */
	private static int roomLinesAtSnap;

	/**
	 * Looks only at fields declared on Engine itself; the unchecked cast means a wrong type
	 * surfaces as ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception
	{
		Field f = Engine.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/**
	 * The parameter types must match the declaration exactly; exceptions thrown by the target
	 * method arrive wrapped in InvocationTargetException.
	 */
	private static Object call(Engine e, String name, Class<?>[] types, Object... args) throws Exception
	{
		Method m = Engine.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(e, args);
	}

	@BeforeClass
	public static void run() throws Exception
	{
		File smv = SmvTest.writeCase(Files.createTempDirectory("smv").toFile(), false);
		// The "[param]" header must be followed by a bare newline for the extra settings to be
		// inserted; the appended json section defines the density region "west" from (-1, 0, -1)
		// to (1.5, 4, 1).
		String model = new String(Files.readAllBytes(new File("examples/two_rooms.txt").toPath()), StandardCharsets.UTF_8)
			.replace("[param]\n", "[param]\ndt_csv_data 1\nsmvDataEnable true\nsmvDataFilePath " + smv + "\n")
			+ "\n[json]\n{\"density-regions\": [{\"name\": \"west\", \"min\": \"-1 0 -1\", \"max\": \"1.5 4 1\"}]}\n";
		SimpleParser parser = new SimpleParser(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)));
		parser.run();
		// Set on every agent before the SimStepper is built from this KB, so that each occupant
		// has a data writer.
		for (OccAgent a : parser.getKB().getAgents())
			a.getOcc().outputTimeHistory = 1;
		s = new SimStepper(parser.getKB());
		KB kb = s.kb;
		Engine e = s.engine;
		PrintStream room = Output.openTxtStream((SerializedOutputStream) field(e, "d_roomUsageStream"));
		PrintStream door = Output.openTxtStream((SerializedOutputStream) field(e, "d_doorUsageStream"));
		RoomUsageWriter rw = field(e, "d_roomUsageWriter");
		DoorUsageWriter dw = field(e, "d_doorUsageWriter");
		OccVisWriter ov = field(e, "d_occHistWriter");
		GeomVisWriter gv = field(e, "d_geomHistWriter");
		Map<OccAgent, OccDataWriter> occW = field(e, "d_occDataWriters");
		Collection<DensityWriter> dens = field(e, "d_densityWriters");
		// A copy is needed because the loop removes finished writers from the map; every writer is
		// closed from this copy at the end.
		List<OccDataWriter> allOccW = new ArrayList<>(occW.values());
		s.start();
		// Collects the nodes touched by any density region, once each, so their density fields can
		// be refreshed before each density frame.
		LinkedIdentityHashSet<ANode> regionNodes = new LinkedIdentityHashSet<>();
		for (DensityWriter w : dens)
		{
			w.open();
			w.getNodes(kb, regionNodes);
		}
		// Refreshed before the headers and frame 0, so the first density row reflects the starting
		// positions.
		regionNodes.forEach(n -> n.updateDensityField(kb));
		ov.writeHeader(kb);
		gv.writeHeader(kb);
		rw.writeHeader(room);
		dw.writeHeader(door);
		for (OccDataWriter w : allOccW)
		{
			w.open(s.param);
			w.writeHeader();
			w.writeFrame(0);
		}
		dens.forEach(w -> w.writeHeader());
		ov.writeFrame(kb, 0, kb.getAgents());
		gv.writeFrame(kb, 0);
		rw.writeFrame(room, 0);
		dw.writeFrame(door, 0);
		dens.forEach(w -> w.writeFrame(kb, 0));
		double nextCsv = 1.0;
		// Stops once no agent is active and every source has finished, or at 120 s if that comes
		// first.
		while (!(kb.getActiveAgents().isEmpty() && kb.checkOccSourcesFinished()) && s.t() < 120)
		{
			s.step();
			double t = s.t();
			ov.writeFrame(kb, t, kb.getAgents());
			// Pruning comes after the occupant frame, so agents that finished in this step still
			// appear in it.
			kb.pruneFinishedAgents();
			gv.writeFrame(kb, t);
			// The 1e-9 tolerance covers accumulated time error: a step landing at 0.9999999999
			// still writes the 1 s frame. nextCsv then moves to 2, 3 and so on.
			if (t >= nextCsv - 1e-9)
			{
				regionNodes.forEach(n -> n.updateDensityField(kb));
				rw.writeFrame(room, t);
				dw.writeFrame(door, t);
				for (Iterator<OccDataWriter> it = occW.values().iterator(); it.hasNext();)
				{
					OccDataWriter w = it.next();
					w.writeFrame(t);
					if (w.getAgent().isDone())
						it.remove();
				}
				dens.forEach(w -> w.writeFrame(kb, t));
				nextCsv += 1.0;
			}
			// The empty map guards this branch, so only the first step at or after 3 s takes the
			// snapshot.
			if (snapPos.isEmpty() && t >= 3.0)
			{
				for (OccAgent a : kb.getAllAgentsEver())
					snapPos.put(a.getId(), new Point3d(a.getOcc().loc));
				roomLinesAtSnap = lines(s.param.out_room_usage).size();
				e.scheduleSnapshot();
				// checkSnapshot is invoked directly, since nothing else would act on the scheduled
				// snapshot here.
				call(e, "checkSnapshot", new Class<?>[0]);
			}
		}
		// Final rows at the end time; together with the header and the frames at 0, 1, … they give
		// the row count checked below.
		rw.writeFrame(room, s.t());
		dw.writeFrame(door, s.t());
		occW.values().forEach(w -> w.writeFrame(s.t()));
		dens.forEach(w -> w.writeFrame(kb, s.t()));
		ov.close();
		gv.close();
		Output.close(room);
		Output.close(door);
		allOccW.forEach(w -> w.close());
		dens.forEach(w -> w.close());
		PrintStream sum = Output.openTxtStream(s.param.out_summary);
		call(e, "printSummary", new Class<?>[] { PrintStream.class, KB.class }, sum, kb);
		Output.close(sum);
		call(e, "createReport", new Class<?>[] { KB.class, String.class }, kb, s.param.out_report);
		PrintStream cum = OccDataCumulativeWriter.open(s.param);
		OccDataCumulativeWriter.write(cum, kb, kb.getOccStats());
		OccDataCumulativeWriter.close(cum);
		// Collects every output file in the snapshot's directory, which is why the snapshot itself
		// is filtered out.
		for (File f : new File(s.param.out_snapshot_base).getParentFile().listFiles())
			if (!f.getName().endsWith(".snapshot"))
				files.put(f.getName().replaceFirst("^run_", ""), lines(f.getPath()));
	}

	private static List<String> lines(String file) throws Exception
	{
		return Files.readAllLines(new File(file).toPath());
	}

	private static String[] cells(String line)
	{
		// The limit of -1 keeps trailing empty cells, so column indices stay aligned; quotes and
		// spaces are stripped from each cell.
		return Arrays.stream(line.split(",", -1)).map(c -> c.trim().replace("\"", "")).toArray(String[]::new);
	}

	/** Row i+1 of each usage CSV is the frame at i s, then the end; counts follow the occupants. */
	@Test
	public void usageCsvsHaveARowPerIntervalAndCountTheOccupants()
	{
		List<String> room = files.get("rooms.csv"), door = files.get("doors.csv");
		int n = room.size();
		assertEquals(n, door.size());
		// Rows are the header, the frames at 0 through floor(t) and the end row; a run ending at
		// 7.4 s gives 1 + 8 + 1 = 10 = 7 + 3.
		assertEquals((int) Math.floor(s.t() + 1e-9) + 3, n);
		for (int i = 1; i < n - 1; i++)
		{
			assertEquals(i - 1, Double.parseDouble(cells(room.get(i))[0]), 1e-6);
			assertEquals(i - 1, Double.parseDouble(cells(door.get(i))[0]), 1e-6);
		}
		assertEquals(Arrays.asList("time(s)", "Corridor", "Room A"), Arrays.asList(cells(room.get(0))));
		assertEquals(Arrays.asList("0.0000", "0", "3"), Arrays.asList(cells(room.get(1))));
		// Only the two room columns are compared, skipping the time cell.
		assertEquals(Arrays.asList("0", "0"), Arrays.asList(cells(room.get(n - 1))).subList(1, 3));
		List<String> head = Arrays.asList(cells(door.get(0)));
		String[] last = cells(door.get(n - 1));
		// Columns are found by header name rather than by position.
		assertEquals("0", last[head.indexOf("Remaining (Total)")]);
		assertEquals("3", last[head.indexOf("Exited (Total)")]);
		assertEquals("3", last[head.indexOf("Door A")]);
		assertEquals("3", last[head.indexOf("Exit")]);
	}

	/**
	 * The Engine's summary gives the completion-time min, max and average of the exits; the
	 * report and the cumulative data hold them too.
	 */
	@Test
	public void summaryGivesCompletionTimes() throws Exception
	{
		Tag exited = s.kb.getPredefTag(PredefTag.EXITED);
		List<Double> times = new ArrayList<>();
		for (OccAgent a : s.kb.getAllAgentsEver())
			times.add(exited.getInfo(a).tLastTagged);
		assertEquals(3, times.size());
		assertTrue(times.stream().allMatch(Double::isFinite));
		String sum = String.join("\n", files.get("summary.txt"));
		// Cuts the text to this section, so the Min, Max and Average labels found next belong to
		// it and not to earlier ones.
		sum = sum.substring(sum.indexOf("Completion Times for All"));
		double max = times.stream().mapToDouble(d -> d).max().getAsDouble();
		assertEquals(times.stream().mapToDouble(d -> d).min().getAsDouble(), figure(sum, "Min:"), 0.05);
		assertEquals(max, figure(sum, "Max:"), 0.05);
		assertEquals(times.stream().mapToDouble(d -> d).average().getAsDouble(), figure(sum, "Average:"), 0.05);
		String report = String.join("\n", files.get("report.html"));
		// The report shows the maximum rounded to one decimal, hence the %.1f format.
		assertTrue(report, report.contains("<th align=\"left\">Exit Time (s) Max</th><td>" + String.format("%.1f", max)));
		List<String> cum = files.get("occ_cumulative.csv");
		// The cumulative file's third line, fourth cell, is compared with the first agent's exit
		// time.
		assertEquals(times.get(0), Double.parseDouble(cells(cum.get(2))[3]), 0.001);
	}

	/** A run cut short: the travel distances take in only the occupants that completed. */
	@Test
	public void travelDistancesLeaveOutTheIncomplete() throws Exception
	{
		SimStepper cut = SimStepper.parse("examples/two_rooms.txt");
		cut.start();
		// Steps until the first of the three agents finishes, leaving a run that is cut short.
		while (cut.kb.getActiveAgents().size() == 3)
			cut.step();
		OccAgent done = cut.kb.getAllAgentsEver().stream().filter(OccAgent::isDone).findFirst().get();
		OccStats.QuantityStats travel = cut.kb.getOccStats().getTravelDistanceStats(cut.kb);
		assertEquals(done, travel.maxElement);
		// With one completed occupant, min and max are the same value and the maximum belongs to
		// that occupant.
		assertEquals(travel.min, travel.max, 0.0);
	}

	private static double figure(String text, String label)
	{
		// Uses the first occurrence of the label and parses the first whitespace-separated token
		// after it.
		String rest = text.substring(text.indexOf(label) + label.length()).trim();
		return Double.parseDouble(rest.split("\\s+")[0]);
	}

	/** The box round occupants 1 and 2, partly off the floor (1.5 m x 4 m on it), starts at 2 / 6 pers/m^2. */
	@Test
	public void densityOfTheRegion()
	{
		List<String> dens = files.get("density.csv");
		assertEquals("west (pers/m^2)", cells(dens.get(0))[1]);
		// Two occupants in the region gives 2 / 6.0 ≈ 0.3333 pers/m² in the first data row.
		assertEquals(2 / 6.0, Double.parseDouble(cells(dens.get(1))[1]), 1e-4);
		assertEquals(0.0, Double.parseDouble(cells(dens.get(dens.size() - 1))[1]), 0.0);
	}

	/** The fire data (20 + x + t at floor level) sampled at occupant 1 each step. */
	@Test
	public void occupantDataHoldsTheSensorValue()
	{
		List<String> occ = files.get("occ_00000_Occupant 1.csv");
		List<String> head = Arrays.asList(cells(occ.get(0)));
		int col = head.indexOf("TEMPERATURE");
		// The second line holds units, so the TEMPERATURE column reads "C" there.
		assertEquals("C", cells(occ.get(1))[col]);
		int checked = 0;
		// Data rows start at the fourth line, after the header, the units and one more line.
		for (String line : occ.subList(3, occ.size()))
		{
			String[] c = cells(line);
			double t = Double.parseDouble(c[0]), x = Double.parseDouble(c[head.indexOf("x")]);
			// For example, at t = 2 and x = 1.5 the expected value is 23.5, within 0.1.
			assertEquals(20 + x + t, Double.parseDouble(c[col]), 0.1);
			checked++;
		}
		assertTrue(checked >= 3);
	}

	/** The snapshot at 3 s reads back with the positions then, and its room CSV continues there. */
	@Test
	public void snapshotResumes() throws Exception
	{
		Engine e;
		try (ObjectInputStream in = new ObjectInputStream(
				new BufferedInputStream(new FileInputStream(s.param.out_snapshot_base + ".snapshot"))))
		{
			// Reads back a whole Engine, including its writers and output streams, as they were at
			// 3 s.
			e = (Engine) in.readObject();
		}
		for (OccAgent a : e.getKB().getAllAgentsEver())
			assertEquals(snapPos.get(a.getId()), a.getOcc().loc);
		assertEquals(3, snapPos.size());
		// Reopening the restored stream and writing one frame rewrites the rooms file on disk;
		// files still holds the full run's copy, so the other tests are unaffected.
		PrintStream room = Output.openTxtStream((SerializedOutputStream) field(e, "d_roomUsageStream"));
		((RoomUsageWriter) field(e, "d_roomUsageWriter")).writeFrame(room, 3.5);
		Output.close(room);
		List<String> now = lines(s.param.out_room_usage);
		e.scheduleSnapshot();
		call(e, "checkSnapshot", new Class<?>[0]);
		// The file now equals the full run's first lines up to the snapshot, plus exactly one new
		// row; rows the run wrote after 3 s are gone.
		assertEquals(files.get("rooms.csv").subList(0, roomLinesAtSnap), now.subList(0, roomLinesAtSnap));
		assertEquals(roomLinesAtSnap + 1, now.size());
		assertTrue(now.get(roomLinesAtSnap).startsWith("3.5000,"));
	}
}
