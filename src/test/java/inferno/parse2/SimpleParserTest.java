/*
 * Tests SimpleParser by turning model text into UTF-8 bytes, running the parser and checking the
 * KB it builds. Every test starts from one classpath model that uses every section and derives
 * variants by plain string replacement: dropping a seed, deleting the occupant lines, breaking a
 * goal, door direction or triangle index, adding an unknown section or moving an occupant off the
 * mesh. Small helpers find nodes by name and reduce collections to their runtime classes, so that
 * both the kinds of objects and their order are checked. Parse errors are expected as IOException,
 * and console messages are captured by redirecting System.out and System.err.
 */
package inferno.parse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.Elevator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.Tag;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitTime;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.VehicleAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The parse job: a model that uses every section gives a full knowledge base, and bad input gives
 * the parser's errors.
 */
public class SimpleParserTest {

    /**
     * The resource is read whole as UTF-8, and try-with-resources closes the stream;
     * getResourceAsStream returns null when the resource is absent, and readAllBytes then throws
     * NullPointerException.
     */
    private static String model() throws IOException {
        try (InputStream in = SimpleParserTest.class.getResourceAsStream("/model/parse_all_sections.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * run must come before getKB, and any exception from run reaches the caller unchanged, which
     * is what expectError relies on.
     */
    private static KB parse(String text) throws Exception {
        SimpleParser parser = new SimpleParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        parser.run();
        return parser.getKB();
    }

    /**
     * Names must match exactly, and the first match wins; Optional.get throws
     * NoSuchElementException for an unknown name, so a missing node fails the test.
     */
    private static ANode node(KB kb, String name) {
        return kb.getNodes().stream().filter(n -> n.name.equals(name)).findFirst().get();
    }

    /**
     * Keeps iteration order and duplicates, so equal lists mean the same kinds in the same
     * sequence, e.g. two ChangeTagGoal entries in a row.
     */
    private static List<Class<?>> classes(Iterable<?> items) {
        List<Class<?>> list = new ArrayList<>();
        for (Object o : items) {
            list.add(o.getClass());
        }
        return list;
    }

    @Test
    public void parsesEverySectionIntoTheKB() throws Exception {
        KB kb = parse(model());

        assertEquals(0.05, kb.getParams().dt_init, 0);
        assertTrue(kb.getParams().reactive_steering);

        // nodes, doors and stairs, registered so that the KB is valid
        assertEquals(8, kb.getNodes().size());
        assertTrue(kb.isValid());
        // The list order is part of the check: Door A, then Exit, then Door S.
        assertEquals(Arrays.asList(node(kb, "Door A"), node(kb, "Exit"), node(kb, "Door S")), kb.getDoorNodes());
        assertEquals(Arrays.asList(node(kb, "Stair")), kb.getStairNodes());
        assertEquals(0.9, node(kb, "Stair").stairData.speedDown, 0);
        assertEquals(DoorDir.POSITIVE, node(kb, "Door A").getOnewayDir());
        assertEquals(DoorDir.NEGATIVE, node(kb, "Door S").getOnewayDir());
        assertTrue(node(kb, "Exit").isExitDoor());
        // assertSame requires the shared UNLIMITED instance itself, not merely an equal flow rate.
        assertSame(IDoorFlowrate.UNLIMITED, node(kb, "Exit").doorQueue.getFlowrate());
        assertEquals(1.5, node(kb, "Door S").doorQueue.getMaxFlowrate(kb, DoorDir.POSITIVE), 0);
        assertSame(node(kb, "Car 1"), kb.getAnimatedNode(2));

        // mesh, node triangles, areas and door edges
        assertEquals(12, kb.getMesh().getTris().length);
        assertEquals(4, node(kb, "Room A").getMesh().size());
        // Areas are floating-point results, hence the 1e-9 tolerance instead of an exact match.
        assertEquals(16.0, node(kb, "Room A").getArea(), 1e-9);
        assertEquals(4.0, node(kb, "Corridor").getArea(), 1e-9);
        assertEquals(1, node(kb, "Door A").getDoorEdges().size());
        assertEquals(2, node(kb, "Room A").getDoorEdges().size());
        assertEquals(3.0, node(kb, "Car 1").getGeometryBounds().getMinZ(), 0);

        // occupants with their profile values; a vehicle body gives a VehicleAgent
        List<Occupant> occs = kb.getOccs();
        assertEquals(2, occs.size());
        Occupant ann = occs.get(0);
        assertEquals("Ann", ann.name);
        assertEquals(7, ann.rseed);
        assertEquals(1.5f, ann.maxVel, 0);
        assertEquals(0.25, ann.radius, 1e-9);
        assertEquals(0.5f, ann.reacTime, 0);
        assertEquals(0, ann.outputTimeHistory);
        assertSame(node(kb, "Room A"), ann.curNode);
        assertTrue(ann.bodyShape instanceof CylinderShape);
        assertTrue(occs.get(1).bodyShape instanceof PolygonShape);
        assertEquals(2, kb.getAgents().size());
        assertTrue(kb.getAgents().get(1) instanceof VehicleAgent);

        // behaviours: one goal per keyword
        assertEquals(Arrays.asList(ExitGoal.class), classes(ann.behavior));
        // There are 21 entries, one per behaviour keyword of the second occupant in file order,
        // WaitTime among them.
        assertEquals(Arrays.asList(ChangeTagGoal.class, ChangeTagGoal.class, WaitUntilTaggedGoal.class,
                PointGoal.class, PointGoal.class, RoomGoal.class, ExitGoal.class, ElevatorGoal.class,
                ElevatorGoal.class, WaitGoal.class, WaitGoal.class, WaitIntervalGoal.class, WaitTime.class,
                WaitUntilInsideGoal.class, WaitForCounterGoal.class, ChangeCounterGoal.class,
                SetOccPropGoal.class, WaitForAssistanceGoal.class, DetachGoal.class,
                AssistOccupantsGoal.class, FillRoomGoal.class), classes(occs.get(1).behavior));

        // events in time order; the blockage keeps its mesh triangles
        assertEquals(Arrays.asList(5.0, 8.0, 10.0, 15.0, 20.0), new ArrayList<>(kb.getEvents().keySet()));
        // Values come in key order, so each class lines up with a time: SetDoorClosed at 5,
        // SetSpeedModifier at 8, AddBlockage at 10, SetDoorClosed at 15 and RemoveBlockage at 20.
        assertEquals(Arrays.asList(EngineOp.SetDoorClosed.class, EngineOp.SetSpeedModifier.class,
                EngineOp.AddBlockage.class, EngineOp.SetDoorClosed.class, EngineOp.RemoveBlockage.class),
                classes(kb.getEvents().values()));
        assertArrayEquals(new int[] { 4, 5 }, kb.getBlockages().get(0).getTriIds());

        // elevators, cameras, sources, teams, tags, regions, meta
        Elevator elevator = kb.getElevatorControl().getElevator(0);
        assertSame(node(kb, "Car 0"), elevator.getDischargeNode());
        assertEquals(Arrays.asList(1), elevator.getTopPriorityFloors());
        assertEquals(2, elevator.getLevels().size());
        assertEquals(2, kb.getCameras().size());
        assertEquals(2, kb.getCameraAgents().size());
        assertEquals(1, kb.getOccSources().size());
        assertEquals("Helpers", kb.getAssistedEvacTeams().get(0).teamName);
        Tag roomTag = node(kb, "Room A").getTags().iterator().next();
        assertEquals("Office", roomTag.name);
        assertTrue(kb.getRoomTags().contains(roomTag));
        Tag declared = kb.getTags().stream().filter(t -> t.name.equals("Office")).findFirst().get();
        assertEquals("office staff", declared.desc);
        // Identity, not just equal names: the tag attached to the node is the very Tag object
        // declared in the model.
        assertSame("the node holds the declared tag", declared, roomTag);
        assertEquals("Lobby", kb.getDensityRegions().get(0).name);
        assertEquals(Arrays.asList("made for the parser test"), kb.getMetaData());
    }

    /**
     * An occupant line without a seed gets the same seed on every parse; the smallest body area
     * counts a source profile's disc.
     */
    @Test
    public void parseIsRepeatableAndCountsSourceBodies() throws Exception {
        // Removes the explicit seed entry so the parser must choose one; two separate parses
        // giving equal seeds shows that choice does not vary between parses.
        String text = model().replace("\"rseed\":8,", "");
        assertEquals(parse(text).getOccs().get(1).rseed, parse(text).getOccs().get(1).rseed);
        // without the occupants, only the source's profile (0.5 m across) is left
        KB kb = parse(text.replaceAll("\n[01]: \\{\"name\":\"(Ann|Bob)\".*", ""));
        assertEquals(0, kb.getOccs().size());
        // A 0.5 m disc has radius 0.25, so the expected area is pi × 0.0625 ≈ 0.19635 m².
        assertEquals(Math.PI * 0.25 * 0.25, kb.getMinOccArea(), 1e-9);
    }

    /**
     * fail throws AssertionError, which this catch does not take, so a parse that succeeds still
     * fails the test; the message is looked for in the exception text and in its cause's text,
     * since it may sit in either.
     */
    private static void expectError(String text, String message) throws Exception {
        try {
            parse(text);
            fail("no error for " + message);
        } catch (IOException ex) {
            String all = ex.toString() + (ex.getCause() != null ? ex.getCause().toString() : "");
            assertTrue(all, all.contains(message));
        }
    }

    @Test
    public void badInputGivesTheParserErrors() throws Exception {
        String model = model();
        expectError(model.replace("GOTO EXIT any", "FLY_AWAY"), "Unknown goal: FLY_AWAY");
        expectError(model.replace("1.5 dir-", "1.5 dir*"), "Unknown door direction: dir*");
        // The mesh has 12 triangles, so valid indices run 0 to 11 and 12 is the first out of
        // range.
        expectError(model.replace("FACTOR 0.5 0 1", "FACTOR 0.5 0 12"), "Invalid tri index: 12");
    }

    @Test
    public void unknownSectionIsSkippedAndOccupantOffTheMeshIsDropped() throws Exception {
        // String.replace changes every occurrence of that location; the checks below show only Ann
        // is dropped, so Ann alone stood there.
        String text = model().replace("[meta]", "[bogus]\nsome line\n[meta]")
                .replace("\"loc\":\"1 1 0\"", "\"loc\":\"50 50 0\"");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Both streams are restored in finally, so later tests print normally even when parse
        // throws.
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        KB kb;
        try {
            System.setOut(new PrintStream(out, true));
            System.setErr(new PrintStream(err, true));
            kb = parse(text);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        assertTrue(out.toString().contains("Unrecognized section: [bogus]"));
        // Lines under an unknown header are reported and ignored until the next header.
        assertTrue(out.toString().contains("Ignoring Line: some line"));
        assertTrue(err.toString().contains("Invalid occupant specified"));
        assertEquals(1, kb.getOccs().size());
        assertEquals("Bob", kb.getOccs().get(0).name);
        // The meta section after the bogus one is still read, so parsing resumes at the next
        // recognised header.
        assertEquals(Arrays.asList("made for the parser test"), kb.getMetaData());
    }
}
