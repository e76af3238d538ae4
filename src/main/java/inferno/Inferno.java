/*
 * Launches a simulation from its one argument. A file ending in .snapshot is deserialized straight
 * into an Engine. Any other file is parsed as a model, and each output path the model leaves null
 * defaults to a name built from the file path without its extension. The engine is then run and
 * main waits for it.
 */
package inferno;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

import thunderheadeng.util.TeciProps;

/**
 * Starts the simulator: parses the given model file, or reads back the engine of a
 * {@code .snapshot} file, then runs the engine and waits for it.
 */
public class Inferno {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -jar inferno.jar <model file | .snapshot file>");
			System.exit(2);
		}
		String file = args[0];
		Engine engine;
		if (file.endsWith(".snapshot")) {
			try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
				engine = (Engine) in.readObject();
			}
		} else {
			SimpleParser parser;
			try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
				parser = new SimpleParser(in);
				try {
					parser.run();
				} catch (Exception e) {
					// Exit code 1 marks a parse failure, apart from the usage error's 2; the
					// parser's last line shows where parsing stopped.
					System.err.printf("Error on line %d: %s%n%s%n", parser.getLastLineN(), parser.getLastLine(), e);
					System.exit(1);
					// The return keeps engine definitely assigned for the compiler, since it
					// cannot know System.exit never returns.
					return;
				}
			}
			Param p = parser.getParam();
			// Example: "models/a.b/run.txt" gives "models/a.b/run", and a name with no dot after
			// its last separator stays as it is.
			String base = file.replaceFirst("\\.[^.\\\\/]*$", "");
			if (p.out_snapshot_base == null) p.out_snapshot_base = base;
			if (p.out_occ_time_history == null) p.out_occ_time_history = base + "_occupants.bin";
			if (p.out_geom_time_history == null) p.out_geom_time_history = base + "_geometry.bin";
			if (p.out_room_usage == null) p.out_room_usage = base + "_rooms.csv";
			if (p.out_door_usage == null) p.out_door_usage = base + "_doors.csv";
			if (p.out_occ_individual == null) p.out_occ_individual = base + "_occ_{id}.csv";
			if (p.out_summary == null) p.out_summary = base + "_summary.txt";
			if (p.out_report == null) p.out_report = base + "_report.html";
			if (p.out_performance == null) p.out_performance = base + "_performance.txt";
			engine = new Engine(new TeciProps(), parser.getKB(), p, null);
		}
		engine.run();
		engine.waitUntilFinished(100);
	}
}
