package inferno;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The start, run as a child process on the shipped example: it parses the model and stops at
 * the licence check.
 */
public class InfernoStartTest {

	@Test
	public void startParsesTheExampleAndStopsAtTheLicence() throws Exception {
		// a copy in a fresh directory, so the outputs named after the model land there
		Path dir = Files.createTempDirectory("inferno-start");
		Path model = dir.resolve("two_rooms.txt");
		// The path is relative to the working directory, so the test runs from the project root.
		Files.copy(Paths.get("examples", "two_rooms.txt"), model);

		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// A separate process with the same Java and class path as the test.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "inferno.Inferno",
				model.toString()).redirectErrorStream(true).start();
		// Reads all output before waiting, so the child never blocks on a full pipe. Error output
		// is merged into it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor returns false if the child is still running after the timeout.
		assertTrue(p.waitFor(2, TimeUnit.MINUTES));

		for (String line : new String[] { "reading nodes", "reading doors", "reading verts", "reading navmesh",
				"reading edges", "reading profiles", "reading behaviors", "reading occupants",
				"mesh has 6 triangles", "unable to start license manager" }) {
			assertTrue(line + " missing in:\n" + out, out.contains(line));
		}

		for (File f : dir.toFile().listFiles()) {
			f.delete();
		}
		dir.toFile().delete();
	}
}
