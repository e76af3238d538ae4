/*
 * Reads a bracket-sectioned, line-oriented text model into a KB knowledge base and its Param
 * settings. A header line such as "[navmesh]" selects the section, and each later line that is not
 * blank and does not start with '#' goes to that section's parser. Some sections are parsed at
 * once, such as nodes, doors, vertices, mesh triangles, elevators, cameras and counters. Others
 * are kept as raw lines in ParseData: edges, blockages, occupant shapes, assisted-evacuation
 * teams, behaviors, profiles, occupant sources, occupants and events. finishParsing then builds
 * the navigation mesh and replays those lines in a fixed order, because later groups refer by list
 * index to items built by earlier ones.
 */
package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Counter;
import inferno.data2.DoorDir;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.Region;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedModifier;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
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
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.BehaviorSim;
import inferno.sim.ElevatorControl;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAdder;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.steering.ITpSource;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;
import inferno.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Color3b;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Each instance carries the state of one stream: d_version, d_triFileOrder and both pools build up
 * while run executes. Use it by constructing it over a stream, calling run, and then reading getKB
 * and getParam.
 */
public class SimpleParser {

    /**
     * Format versions read from the [version] section. In this class only VERSION_004 is compared,
     * in parseBlockage, where it decides whether a material index comes before the duration.
     */
    private static final int VERSION_001 = 1;
    private static final int VERSION_002 = 2;
    private static final int VERSION_003 = 3;
    private static final int VERSION_004 = 4;
    public static final int VERSION_005 = 5;
    public static final int VERSION_006 = 6;
    public static final int VERSION_007 = 7;

    private final InputStream d_is;

    private final KB d_kb;
    private final Param d_param;
    private long d_lastLineN;
    private String d_lastLine;
    /**
     * Stays VERSION_001 when the file has no [version] section. Blockage lines are parsed only in
     * finishParsing, after the whole stream is read, so they see the last version value in the
     * file wherever it appears.
     */
    private int d_version = VERSION_001;
    /**
     * Maps the 0-based count of triangles accepted so far to the builder triangle. Keys come from
     * the map's size, so a rejected triangle uses no key and the next accepted one takes the
     * number it would have had. Triangles from [geommesh] take keys from the same count.
     */
    private final Map<Integer, MeshBuilder.MTri> d_triFileOrder;

    /**
     * Interning pools: finalizePoolItem hands back the first equal instance stored, so occupants
     * with equal colors or equal slope-speed sets share one object.
     */
    private final Map<Color3b, Color3b> d_colorPool;
    /**
     * Seeded below with the two known stair and ramp speeds, so an occupant whose SlopeSpeed
     * equals one of them gets that shared instance.
     */
    private final Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedPool;

    /**
     * Units passed to UnitDouble.getValue in parseOccFromJson when a profile default is a
     * UnitDouble: lengths in metres, speeds in metres per second, times in seconds.
     */
    public static final Unit LENGTH_UNIT = SI.METER;

    public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);

    public static final Unit TIME_UNIT = SI.SECOND;

    /**
     * Only stores the stream; nothing is read until run.
     */
    public SimpleParser(InputStream in) {
        super();
        d_is = in;
        d_lastLineN = 0;
        d_lastLine = null;
        d_param = new Param();
        // The KB receives the same Param object that [param] lines update later through
        // parseParam.
        d_kb = new KB(d_param);
        d_triFileOrder = new HashMap<>();
        d_colorPool = new HashMap<>();
        d_slopeSpeedPool = new HashMap<>();
        d_slopeSpeedPool.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
        d_slopeSpeedPool.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);
    }

    public KB getKB() {
        return d_kb;
    }

    public Param getParam() {
        return d_param;
    }

    /**
     * A 1-based count of every line read, blank and comment lines included. After a failure inside
     * the read loop it gives the line being handled. A failure in finishParsing leaves it at the
     * last line of the stream.
     */
    public long getLastLineN() {
        return d_lastLineN;
    }

    /**
     * The trimmed text of the last line read, or null before run.
     */
    public String getLastLine() {
        return d_lastLine;
    }

    /**
     * First phase: a single pass over the stream that sends each line to its section's handler. At
     * the end it calls finishParsing. Exceptions from any section parser propagate and stop the
     * read.
     */
    public void run() throws Exception {
        State state = State.UNKNOWN;
        Scanner scanner = new Scanner(d_is, "UTF-8");

        final ParseData data = new ParseData(d_kb);

        while (scanner.hasNext()) {
            // Trimming lets indented lines work, and means a header is recognized when '[' is the
            // first non-blank character.
            final String line = scanner.nextLine().trim();
            d_lastLineN++;
            d_lastLine = line;

            // Skipped lines still advance d_lastLineN, so reported line numbers match the file.
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }

            // are we changing state?
            if (line.startsWith("[")) {
                // The header text between the first and last characters is matched against each
                // State token, ignoring case. "[Nodes]" gives "Nodes", which matches NODES. A
                // header without its closing bracket, such as "[nodes", gives "node", which
                // matches nothing. Its lines then fall to UNKNOWN and are echoed until the next
                // header.
                state = State.UNKNOWN;
                String token = line.substring(1, line.length() - 1);

                for (State test : State.values()) {
                    if (test.token.equalsIgnoreCase(token)) {
                        state = test;
                        break;
                    }
                }

                // Every header, recognized or not, prints one progress line to standard output.
                String msg = state != State.UNKNOWN ? "reading " + state.token : "Unrecognized section: " + line;
                System.out.println(msg);
                continue;
            }

            // if we're starting mesh data, then create the MeshBuilder
            if (state == State.NAVMESH && data.navmb == null) {
                // Builders are created on the first data line of their section, so a file with no
                // [navmesh] lines leaves navmb null. Both builders get the same vertex list,
                // pList, which [verts] lines append to.
                data.navmb = new MeshBuilder(data.pList);
            } else if (state == State.GEOMMESH && data.geommb == null) {
                data.geommb = new MeshBuilder(data.pList);
            }

            switch (state) {
                case VERSION:
                    // A later [version] line replaces an earlier one.
                    d_version = parseVersion(line);
                    break;

                case MATERIALS: {
                    // Materials, curves, functions and counters are added in file order, and later
                    // sections refer to them by their 0-based position in these lists.
                    Material mat = parseMat(line);
                    data.mats.add(mat);
                    break;
                }
                case CURVES: {
                    ICurve curve = parseCurve(line, true);
                    data.curves.add(curve);
                    break;
                }
                case FUNCTIONS: {
                    IFunction1d func = parseFunction(line);
                    data.functions.add(func);
                    break;
                }
                case NODES:
                    // Nodes are parsed here, so [nodes] must come before any section that looks
                    // nodes up by index during the read: doors, stairs, navmesh, elevators.
                    parseNode(line, data.tags);
                    break;

                case DOORS:
                    parseDoor(line);
                    break;

                case OCCS: {
                    // Occupants are added once the mesh is built
                    // at the end of the file.
                    data.occLines.add(line);
                    break;
                }

                case VERTS: {
                    Point3d p = parseVert(line);
                    data.pList.add(p);
                    break;
                }

                case NAVMESH: {
                    // Also records the triangle's file position in d_triFileOrder when the builder
                    // accepts it.
                    parseMeshTri(data.navmb, line);
                    break;
                }

                case GEOMMESH: {
                    // Triangles added here also take keys in d_triFileOrder, from the same running
                    // count as navmesh triangles.
                    parseMeshTri(data.geommb, line);
                    break;
                }

                case PARAM: {
                    parseParam(line);
                    break;
                }

                case PROFILES: {
                    // Profiles are parsed once the mesh is built
                    // at the end of the file.
                    data.profLines.add(line);
                    break;
                }

                case BEHAVIORS: {
                    // Behaviors are parsed once the mesh is built
                    // at the end of the file.
                    data.behaviorLines.add(line);
                    break;
                }

                case TAGS: {
                    // Tags are parsed as they are read, before the [nodes] section that names
                    // them, so a node and the knowledge base hold the same declared tag. A declared
                    // tag replaces any tag of the same name, including a predefined one.
                    data.tags.add(parseTag(line));
                    break;
                }

                case EDGES: {
                    // Edges are added once all triangles are read,
                    // at the end of the file.
                    data.edgeLines.add(line);
                    break;
                }

                case STAIRS:
                    parseStair(line);
                    break;

                case ELEVATOR_DISCHARGE:
                    parseElevator(line);
                    break;

                case ELEVATOR_LEVEL_DATA:
                    parseElevatorLevelData(line);
                    break;

                case ELEVATOR_LINKS:
                    parseElevatorLink(line);
                    break;

                case ELEVATOR_PRIORITY:
                    parseElevatorPriority(line);
                    break;

                case BLOCKAGES:
                    // Blockage lines check their triangle indexes against the finished mesh, so
                    // they wait for finishParsing.
                    data.blockagesLines.add(line);
                    break;

                case CAMERAS:
                    parseCamera(line);
                    break;

                case EVENTS:
                    // Events refer to blockages, doors and mesh triangles, so they are handled
                    // last in finishParsing.
                    data.evtLines.add(line);
                    break;

                case JSON:
                    parseJSON(line);
                    break;

                case META:
                    parseMeta(line);
                    break;

                case ASSISTED_EVAC_TEAMS:
                    data.aeGoalsLines.add(line);
                    break;

                case OCCSHAPES:
                    data.occShapeLines.add(line);
                    break;

                case OCC_SOURCES:
                    data.occSourcesLines.add(line);
                    break;

                case COUNTERS: {
                    Counter counter = parseCounter(line);
                    data.counters.add(counter);
                    break;
                }

                case UNKNOWN:
                    // Lines under an unrecognized header are echoed to standard output and
                    // otherwise dropped.
                    System.out.println("Ignoring Line: " + line);
                    break;

                default:
                    break;
            }
        }

        // The geometry builder is filled during the read but finishParsing reads only navmb, so
        // only this warning comes of it.
        if (data.geommb != null) {
            System.err.println("WARNING: Section geommesh is deprecated and will be ignored.");
        }

        finishParsing(data);
    }

    /**
     * Second phase. Each step builds what the next one looks up by index or needs the finished
     * mesh for, so the order of the blocks below matters. It reads navmb and the buffered line
     * lists from data and fills the knowledge base.
     */
    public void finishParsing(final ParseData data) throws IOException {
        MeshBuilder navmb = data.navmb;
        TagGenerator tags = data.tags;

        // convert the blockage triangle indexes from the values in the
        // file to actual indexes into the mesh
        for (Blockage b : d_kb.getBlockages()) {
            int[] origTriIds = b.getTriIds();
            for (int i = 0; i < origTriIds.length; i++) {
                int origTriInx = origTriIds[i];
                MeshBuilder.MTri tri = d_triFileOrder.get(origTriInx);
                origTriIds[i] = navmb.indexOf(tri);
            }
        }

        // Edges are added to the builder before the mesh is finished.
        for (String line : data.edgeLines) {
            // parseEdge looks door nodes up in d_kb.getNodes(), which [nodes] filled during the
            // read.
            parseEdge(navmb, line);
        }

        // finish is given an empty list and a metre unit source. The triangle count is printed
        // through d_param.out, not System.out.
        Mesh mesh = navmb.finish(new ArrayList<>(), new ConstantUnitSrc(SI.METER));
        d_param.out.println("mesh has " + mesh.getTris().length + " triangles");
        // From here on, getTris, GOTO POINT goals and the OccAdder below can reach the triangles
        // through d_kb.getMesh().
        d_kb.setMesh(mesh);

        // Blockages are based on the mesh, so they should be added now.
        for (String line : data.blockagesLines) {
            // parseBlockage checks each triangle number against this mesh, so a number past the
            // last triangle fails here with an IOException.
            parseBlockage(line, data.mats);
        }

        // Now that the mesh is loaded, we can get the occupant goals and occupants
        // The goals can use the occupant shapes.
        final List<VehicleBody> occShapes = new ArrayList<>(data.occShapeLines.size());
        // Shapes are numbered by their order in [occshapes], from 0. Profiles and occupants name a
        // shape by that number.
        for (String line : data.occShapeLines) {
            VehicleBody occShape = parseOccShape(line);
            occShapes.add(occShape);
        }

        final HashMap<Integer, String> aeTeamMap = new HashMap<>();
        final List<AssistedEvacTeam> aeTeams = new ArrayList<>();
        // aeTeams keeps file order, and ASSIST and GET_ASSISTANCE goals index that list. aeTeamMap
        // instead keys each name by the id written before the line's ':'. A repeated id keeps the
        // later name.
        for (String line : data.aeGoalsLines) {
            final AssistedEvacTeam team = parseAssistedEvacData(line);
            aeTeams.add(team);
            aeTeamMap.put(team.teamId, team.teamName);
        }

        // Add the teams to the knowledge base now; the behaviors need to know
        // the teams in order to add their goals.
        d_kb.setAssistedEvacTeams(aeTeams);

        // Now we can parse the profiles, occupants, and behaviors
        final ParseProfileInfo profileInfo = new ParseProfileInfo(data.functions, data.curves, occShapes, aeTeamMap);

        // Shares the function, curve and shape lists of profileInfo, and adds the teams, counters
        // and tag generator that goal commands look up.
        final ParseGoalInfo goalInfo = new ParseGoalInfo(profileInfo, aeTeams, data.counters, tags);

        for (String line : data.behaviorLines) {
            // Behaviors are parsed before profiles, but neither refers to the other here. Occupant
            // sources and occupants below need both lists complete.
            BehaviorSim behavior = parseBehavior(line, goalInfo);
            data.behaviors.add(behavior);
        }

        for (String line : data.profLines) {
            OccProfileSim profile = parseProfile(line, profileInfo);
            data.profiles.add(profile);
        }

        for (String line : data.occSourcesLines) {
            OccSource source = parseOccSource(line, data.functions, data.profiles, data.behaviors);
            // A source line whose JSON cannot be parsed prints a stack trace, gives null and is
            // skipped.
            if (source != null) {
                d_kb.addOccSource(source);
            }
        }

        // Both generators start from seed 0, so the same file gives the same draws on every load.
        // genRnd supplies seeds to occupants with no rseed, and priRnd feeds default priorities.
        // Draws are taken in line order, so inserting an occupant line changes the values drawn
        // for the lines after it.
        Random genRnd = new Random(0);
        Random priRnd = new Random(0);

        // One adder, built on the finished mesh, takes every occupant, and adder.finish runs only
        // after the last occupant line.
        final OccAdder adder = new OccAdder(d_kb.getMesh());
        for (String line : data.occLines) {
            Occupant occ = parseOccFromJson(line, adder, genRnd, priRnd, data.profiles, data.behaviors, data.functions, occShapes, aeTeamMap);
            // A rejected occupant is only reported, and parsing goes on with the next line.
            if (occ == null) {
                System.err.println("Invalid occupant specified: " + line);
            }
        }

        adder.finish(d_kb);

        // Tags first seen in node lines or goal scripts were created on demand by
        // TagGenerator.getTag. finish passes the ones that are not predefined to the knowledge
        // base before init.
        tags.finish(d_kb);

        // init comes after mesh, blockages, occupants, sources and tags are in the knowledge base,
        // and before any event is added.
        d_kb.init();
        
        // add the events now that the mesh and occs are in place
        for (String line : data.evtLines) {
            parseEvent(line);
        }

    }

    /**
     * Reads one [occupant-sources] line, "id:{json}". bounds.min and bounds.max are point strings,
     * and flowrate indexes the function list. profiles.urn and behaviors.urn are arrays of one-key
     * objects whose key is a list index and whose value is its weight: [{"0":0.75},{"2":0.25}]
     * weights profile 0 at 0.75 and profile 2 at 0.25. The optional component is a node index.
     */
    private OccSource parseOccSource(String string, List<IFunction1d> functions, List<OccProfileSim> profiles, List<BehaviorSim> behaviors) {

        int startIdx = string.indexOf(':');
        JSONParser parser = new JSONParser();
        try {
            JSONObject obj = (JSONObject) parser.parse(string.substring(startIdx + 1));
            String name = (String) obj.get("name");
            // A missing name becomes the empty string.
            if (name == null) {
                name = "";
            }

            JSONObject bounds = (JSONObject) obj.get("bounds");
            // The point strings are split on parentheses, commas and spaces, and the first three
            // numbers are used as x, y and z.
            Point3d min = parsePoint3d(new TokenIterator(getTokens((String) bounds.get("min"), "(), ", false)));
            Point3d max = parsePoint3d(new TokenIterator(getTokens((String) bounds.get("max"), "(), ", false)));
            AABox shape = new AABox(min, max);

            // json-simple returns JSON integers as Long, so the flowrate index is unboxed from
            // Long and narrowed to int.
            IFunction1d flowrate = functions.get((int) (long) (Long) obj.get("flowrate"));

            JSONObject probData = (JSONObject) obj.get("profiles");
            Map<OccProfileSim, Double> profileWeights = new LinkedIdentityHashMap<>();
            for (Object elem : (JSONArray) probData.get("urn")) {
                JSONObject jelem = (JSONObject) elem;
                // Each entry's single key is parsed as the list index, then the weight is fetched
                // again under that index written back as a decimal string. Keys must therefore be
                // plain decimal numbers, and weights must be JSON decimals, since they are cast to
                // Double.
                int id = Integer.parseInt((String) jelem.keySet().iterator().next());
                profileWeights.put(profiles.get(id), (Double) jelem.get("" + id));
            }
            IUrn profileUrn = UrnUtil.newUrn(profileWeights);

            probData = (JSONObject) obj.get("behaviors");
            Map<BehaviorSim, Double> behaviorWeights = new LinkedIdentityHashMap<>();
            for (Object elem : (JSONArray) probData.get("urn")) {
                JSONObject jelem = (JSONObject) elem;
                int id = Integer.parseInt((String) jelem.keySet().iterator().next());
                behaviorWeights.put(behaviors.get(id), (Double) jelem.get("" + id));
            }
            IUrn behaviorUrn = UrnUtil.newUrn(behaviorWeights);

            // enforceFlowrate must be present as a JSON boolean, since it is unboxed straight into
            // a primitive.
            boolean enforceFlowrate = (Boolean) obj.get("enforceFlowrate");

            // The component key is optional; without it the source gets a null component.
            Long componentId = (Long) obj.get("component");
            ANode component = null;
            if (componentId != null) {
                component = d_kb.getNodes().get((int) (long) componentId);
            }

            return new OccSource(name, shape, flowrate, profileUrn, behaviorUrn, enforceFlowrate, component, d_kb);
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The first number after the "id:" prefix is the counter's starting value. Counters are
     * indexed by their order in [counters], and WAIT_COUNTER and CHANGE_COUNTER use that order.
     */
    public Counter parseCounter(String string) {
        final TokenIterator it = new TokenIterator(getTokens(string, " ,=", true));
        double value = it.nextDouble();
        return new Counter(value);
    }

    /**
     * The id before ':' becomes the team id. Everything after it is split on spaces, commas and
     * '=' into keyword/value pairs, as in "4: goals=3|7 name=Lift". Without a name keyword the
     * team's name is null.
     */
    public AssistedEvacTeam parseAssistedEvacData(String string) {
        final String[] tokens = getTokens(string, " ,=", true);

        int startIdx = string.indexOf(':');
        final int teamId = Integer.parseInt(string.substring(0, startIdx));
        final List<Integer> goals = new ArrayList<Integer>();
        String name = null;
        for (int i = 0; i < tokens.length; i++) {
            switch (tokens[i]) {
                case "goals":
                    i += 1;
                    // The goals value is split on '|', so "3|7" gives goals 3 and 7. "NA" means no
                    // goals.
                    final String[] goalTokens = getTokens(tokens[i], "|", false);
                    if (goalTokens[0].equals("NA")) {
                        continue;
                    }
                    for (int x = 0; x < goalTokens.length; x++) {
                        goals.add(Integer.parseInt(goalTokens[x]));
                    }
                    break;

                case "name": {
                    i += 1;
                    name = tokens[i];
                    break;
                }

                default:
                    // An unknown keyword only warns and does not consume its value, so the value
                    // is read as the next keyword and usually warns as well.
                    System.err.printf("warning: %s \"%s\" (ignored)\n", "unknown assisted evacuation parameter", tokens[i]);
            }
        }

        return new AssistedEvacTeam(name, goals, teamId);
    }

    /**
     * The whole trimmed line must be one integer, such as "7". Anything else throws
     * NumberFormatException and stops run.
     */
    public int parseVersion(String line) {
        return Integer.parseInt(line);
    }

    /**
     * Format "id: name mass heatCap". From VERSION_004 on, blockages refer to materials by their
     * order in this section.
     */
    public Material parseMat(String line) {
        String[] tokens = getTokens(line, true);
        String name = tokens[0];
        double mass = Double.parseDouble(tokens[1]);
        double heatCap = Double.parseDouble(tokens[2]);
        return new Material(name, mass, heatCap);
    }

    /**
     * JSON that cannot be parsed gives an IOException. An unknown "type" reaches the final return
     * null; with assertions enabled it fails first.
     */
    public IFunction1d parseFunction(String line) throws IOException {

        final int startIdx = line.indexOf(':');
        final JSONParser parser = new JSONParser();

        try {
            final JSONObject obj = (JSONObject) parser.parse(line.substring(startIdx + 1));

            final String type = (String) obj.get("type");

            // "const" takes a number val. "pw" takes arrays x and y and a required extrapolate
            // flag. Every number must be a JSON decimal such as 2.0, because json-simple returns
            // whole numbers like 2 as Long and the cast to Double fails.
            if (type.equalsIgnoreCase("const")) {
                final double val = (Double) obj.get("val");
                return new ConstFunction1d(val);
            } else if (type.equalsIgnoreCase("pw")) {
                final JSONArray jx = (JSONArray) obj.get("x");
                final JSONArray jy = (JSONArray) obj.get("y");
                final boolean extrapolate = (Boolean) obj.get("extrapolate");

                final double[] x = new double[jx.size()];
                for (int i = 0; i < x.length; i++) {
                    x[i] = (Double) jx.get(i);
                }

                final double[] y = new double[jy.size()];
                for (int i = 0; i < y.length; i++) {
                    y[i] = (Double) jy.get(i);
                }

                return new PiecewiseFunction1d(x, y, extrapolate);
            } else {
                assert false;
            }
        } catch (ParseException ex) {
            throw new IOException(ex);
        }

        return null;
    }

    /**
     * Builds a distribution curve from JSON whose type is cc, logNorm, stdNorm or unif, ignoring
     * case. Each value is a unit string read by Global.parseUnitDouble. removeIdx drops the "id:"
     * prefix of [curves] lines; with false, startIdx is -1 and substring(0) keeps the whole line,
     * as parseSpacingCurve needs. Malformed JSON or unit text prints a stack trace and gives null.
     */
    public static ICurve parseCurve(String line, boolean removeIdx) throws IOException {

        // With removeIdx set, a line with no ':' also gives -1 and is parsed whole.
        final int startIdx = removeIdx ? line.indexOf(':') : -1;

        final JSONParser parser = new JSONParser();

        try {
            final JSONObject obj = (JSONObject) parser.parse(line.substring(startIdx + 1));

            final String type = (String) obj.get("type");

            if (type.equalsIgnoreCase("cc")) {
                UnitDouble val = Global.parseUnitDouble((CharSequence) obj.get("val"));
                return new ConstantCurve(val);
            } else if (type.equalsIgnoreCase("logNorm")) {
                UnitDouble mean = Global.parseUnitDouble((CharSequence) obj.get("mean"));
                UnitDouble stDev = Global.parseUnitDouble((CharSequence) obj.get("stDev"));
                UnitDouble min = Global.parseUnitDouble((CharSequence) obj.get("min"));
                UnitDouble max = Global.parseUnitDouble((CharSequence) obj.get("max"));
                return new LogNormCurve(min, max, mean, stDev);
            } else if (type.equalsIgnoreCase("stdNorm")) {
                UnitDouble mean = Global.parseUnitDouble((CharSequence) obj.get("mean"));
                UnitDouble stDev = Global.parseUnitDouble((CharSequence) obj.get("stDev"));
                UnitDouble min = Global.parseUnitDouble((CharSequence) obj.get("min"));
                UnitDouble max = Global.parseUnitDouble((CharSequence) obj.get("max"));
                return new StdNormCurve(min, max, mean, stDev);
            } else if (type.equalsIgnoreCase("unif")) {
                UnitDouble min = Global.parseUnitDouble((CharSequence) obj.get("min"));
                UnitDouble max = Global.parseUnitDouble((CharSequence) obj.get("max"));
                return new UniformCurve(min, max);
            } else {
                assert false;
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (java.text.ParseException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Format: name, one ignored token, an animation id, then optional keyword pairs, of which only
     * "tags" is read. Lines are split with '\' escapes, and with parentheses grouping, so
     * "tags=(a, b)" stays one value. A name wrapped in double quotes loses them. Other code finds
     * nodes by index in d_kb.getNodes().
     */
    public void parseNode(String line, TagGenerator tags) throws IOException {
        final TokenIterator it = new TokenIterator(getTokens(line, " ,=", true, true, true, true));

        String name = it.next();
        if (name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }

        final ANode node = new ANode(name);
        d_kb.addNode(node);

        // skip the next token
        it.next();

        int animationId = Integer.parseInt(it.next());
        node.setAnimationId(animationId);

        while (it.hasMore()) {
            // Keywords other than "tags" are skipped alone, so their value is then read as a
            // keyword.
            switch (it.next().toLowerCase()) {
                case "tags":
                    // Node lines may not use predefined tags. The set keeps first-seen order and
                    // drops repeats, and an empty set leaves the node's tags unset.
                    Set<Tag> set = getTags(it.next(), tags, false);
                    if (!set.isEmpty()) {
                        node.setTags(new ArrayList<>(set));
                    }
                    break;
            }
        }
    }

    /**
     * Format "id: node width side0 side1 flowrate [direction]". "-" for a side means no node on
     * that side, and "-" for the flowrate means none. Nodes are looked up by index, so [nodes]
     * must come earlier in the file.
     */
    public void parseDoor(String line) throws IOException {
        TokenIterator it = new TokenIterator(getTokens(line, true));
        int nodeId = it.nextInt();
        ANode node = d_kb.getNodes().get(nodeId);

        double width = it.nextDouble();
        String token = it.next();
        ANode node0 = null;
        if (!token.equals("-")) {
            node0 = d_kb.getNodes().get(Integer.parseInt(token));
        }

        token = it.next();
        ANode node1 = null;
        if (!token.equals("-")) {
            node1 = d_kb.getNodes().get(Integer.parseInt(token));
        }

        IDoorFlowrate flowrate = parseFlowrate(it);
        DoorDir dir = parseDoorDir(it);

        // The queue data is created from the sides, flowrate and width before the direction is
        // set.
        node.createDoorQueueData(d_kb, getParam(), node0, node1, flowrate, width);
        node.setDoorDir(dir);
    }

    private IDoorFlowrate parseFlowrate(TokenIterator it) throws IOException {
        String token = it.next();
        if (token.equals("-")) {
            return null;
        }

        Double flowrate = Double.parseDouble(token);
        // Double.parseDouble accepts "Infinity" and "-Infinity", and both map to UNLIMITED. Any
        // finite value, zero included, gives a fixed rate.
        return Double.isInfinite(flowrate) ? IDoorFlowrate.UNLIMITED : new IDoorFlowrate.Fixed(flowrate);
    }

    private DoorDir parseDoorDir(TokenIterator it) throws IOException {
        // The direction is optional: a missing token or "-" gives null. Only "dir+" and "dir-" are
        // accepted, case-sensitive, and anything else throws an IOException naming the token.
        if (!it.hasMore()) {
            return null;
        }

        String token = it.next();
        if (token.equals("-")) {
            return null;
        }

        if (token.equals("dir+")) {
            return DoorDir.POSITIVE;
        }

        if (token.equals("dir-")) {
            return DoorDir.NEGATIVE;
        }

        String fmt = "Unknown door direction: %s";
        throw new IOException(String.format(fmt, token));
    }

    /**
     * Format "id: node up down": the stair node's upward and downward speeds.
     */
    public void parseStair(String line) {
        String[] tokens = getTokens(line, true);
        int nodeId = Integer.parseInt(tokens[0]);

        ANode node = d_kb.getNodes().get(nodeId);

        double speedUp = Double.parseDouble(tokens[1]);
        double speedDown = Double.parseDouble(tokens[2]);

        node.createStairData(d_kb, speedUp, speedDown);
    }

    /**
     * Reads keyword-driven fields after "id:", split on spaces, commas and '='.
     * "type=poly,0.3,3,0,0,0,1,0,0,0,1,0" gives collision radius 0.3 and a three-point polygon.
     * Defaults when a keyword is absent: radius 1, no points, no attached positions, NORMAL
     * animation, origin and avatar offset at the origin, and a null model.
     */
    public VehicleBody parseOccShape(String string) {
        final TokenIterator tokens = new TokenIterator(getTokens(string, " ,=", true));
        double collRad = 1;
        Point3d[] points = new Point3d[0];
        List<Point3d> attachedAgentPositions = Collections.emptyList();
        VehicleBody.AnimType animType = VehicleBody.AnimType.NORMAL;
        String modelName = null;
        Supplier<Point3d> nextPnt = () -> {
            double x = tokens.nextDouble();
            double y = tokens.nextDouble();
            double z = tokens.nextDouble();
            return new Point3d(x, y, z);
        };
        // A polygon is a point count followed by that many x y z triples, all taken from the same
        // token stream.
        Supplier<Point3d[]> nextPolygon = () -> {
            final int numPoints = tokens.nextInt();
            final Point3d[] points1 = new Point3d[numPoints];
            for (int x = 0; x < numPoints; x++) {
                points1[x] = nextPnt.get();
            }
            return points1;
        };
        Point3d occAvatarOffset = GeomConstants.PNT3D_ORIGIN;
        Point3d origin = GeomConstants.PNT3D_ORIGIN;

        while (tokens.hasMore()) {

            // Keywords are matched ignoring case. An unknown keyword is skipped alone, so its
            // values are then read as keywords.
            switch (tokens.next().toLowerCase()) {
                case "attachedagentspositions":
                    attachedAgentPositions = Arrays.asList(nextPolygon.get());
                    break;

                case "anim":
                    // Animation values other than wheelchair and bed leave the type as it was.
                    switch (tokens.next().toLowerCase()) {
                        case "wheelchair":
                            animType = VehicleBody.AnimType.WHEELCHAIR;
                            break;

                        case "bed":
                            animType = VehicleBody.AnimType.BED;
                            break;

                        default:
                            break;
                    }
                    break;

                case "type":
                    // Only the exact value "poly" reads a radius and polygon. Any other type value
                    // is consumed alone, so its arguments are read as keywords.
                    switch (tokens.next()) {
                        case "poly":
                            collRad = tokens.nextDouble();
                            points = nextPolygon.get();
                            break;
                    }

                    break;

                case "occavataroffset":
                    occAvatarOffset = nextPnt.get();
                    break;

                case "origin":
                    origin = nextPnt.get();
                    break;

                case "model":
                    modelName = tokens.next();
                    // The placeholder "<shape>" is stored as the empty string, not null.
                    if (modelName.equals("<shape>")) {
                        modelName = "";
                    }
                    break;

            }
        }

        return new VehicleBody(origin, points, collRad, attachedAgentPositions, animType, occAvatarOffset, modelName);
    }

    /**
     * Without a unit, a UnitDouble default is read with getValueNoUnit.
     */
    private Object getOccProp(JSONObject occ, Random genRnd, long seed, String name, OccProfileSim prof, OccProfileSim.Prop prop, Class<?> cls) {
        return getOccProp(occ, genRnd, seed, name, prof, prop, cls, null);
    }

    /**
     * An explicit comfortDist, as a JSON number or numeric string, takes precedence. Otherwise the
     * profile draws one from this occupant's seed, given the occupant radius in metres, and the
     * result is read in metres.
     */
    private float getComfortDist(JSONObject occ, Random genRnd, long seed, OccProfileSim prof, double radius) {
        Object obj = occ.get("comfortDist");
        if (obj instanceof Number) {
            return ((Number) obj).floatValue();
        } else if (obj instanceof String) {
            return Float.parseFloat((String) obj);
        }

        return (float) prof.getComfortDistance(genRnd, seed, new UnitDouble(radius, SI.METER)).get(SI.METER);
    }

    private Object getOccProp(JSONObject occ, Random genRnd, long seed, String name, OccProfileSim prof, OccProfileSim.Prop prop, Class<?> cls, Unit unit) {
        return getOccProp(occ.get(name), genRnd, seed, prof, prop, cls, unit);

    }

    /**
     * Resolves one occupant property. A value present in the JSON is used as given. Otherwise the
     * profile supplies it, drawn with genRnd and seed when the property is distributed. With a
     * null prop there is no fallback, so the JSON must hold the value.
     */
    private Object getOccProp(Object value, Random genRnd, long seed, OccProfileSim prof, OccProfileSim.Prop prop, Class<?> cls, Unit unit) {
        if (value == null) {
            if (prop != null) {
                if (prop.isDistributed()) {
                    value = prof.getDistVal(prop, genRnd, seed);
                } else {
                    value = prof.getProperty(prop);
                }

                // The extra-output flag is a boolean in the profile but is stored on the occupant
                // as 1 or 0.
                if (prop == OccProfileSim.PROP_PRINT_EXTRA_OUTPUT) {
                    value = ((boolean) value ? 1 : 0);
                } else if (value instanceof OccProfileSim.Spacing) {
                    value = prof.getSpacingVal(genRnd, seed);
                }

                if (value instanceof UnitDouble) {
                    // A UnitDouble default becomes a plain number in the requested unit. A speed
                    // default is returned in metres per second whatever unit the profile used.
                    value = unit != null ? ((UnitDouble) value).getValue(unit) : ((UnitDouble) value).getValueNoUnit();
                }
            }
        }
        // Coercion is skipped when the value already has class cls. Integer has no branch, so a
        // JSON 1 arrives as Long and the caller reads it through Number.intValue.
        if (cls != null && !cls.equals(value.getClass())) {
            boolean isStr = value.getClass().equals(String.class);
            // A JSON Long 2 becomes 2.0 and the string "1.5" becomes 1.5. Float works the same
            // way.
            if (cls.equals(Double.class)) {
                value = isStr ? Double.parseDouble((String) value) : ((Number) value).doubleValue();
            } else if (cls.equals(Float.class)) {
                value = isStr ? Float.parseFloat((String) value) : ((Number) value).floatValue();
            } else if (cls.equals(Boolean.class)) {
                // Only string values are converted to Boolean. Boolean.parseBoolean gives true
                // only for "true", ignoring case.
                value = Boolean.parseBoolean((String) value);
            } else if (cls.equals(Point3f.class)) {
                // A color string such as "(1, 0.5, 0)" becomes Point3f(1, 0.5, 0).
                final StringTokenizer st = new StringTokenizer((String) value, "(), ");
                value = new Point3f(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()),
                        Float.parseFloat(st.nextToken()));
            }
        }
        return value;
    }

    /**
     * Builds one occupant from "id:{json}". profile and behavior are list indexes, loc is "x y z",
     * rseed is optional, and every other property key is optional, with the profile as the
     * fallback. All properties are set on the object returned by adder.add. Returns null only when
     * the adder rejects the occupant; JSON errors become IOException.
     */
    public Occupant parseOccFromJson(String string, OccAdder adder, Random genRnd, Random priRnd,
            List<OccProfileSim> profiles, List<BehaviorSim> behaviors,
            List<IFunction1d> functions,
            List<VehicleBody> vshapes, HashMap<Integer, String> aeTeamMap) throws IOException {

        int startIdx = string.indexOf(':');
        JSONParser parser = new JSONParser();
        try {
            JSONObject obj = (JSONObject) parser.parse(string.substring(startIdx + 1));
            // getOccProp and the orientation sample with this generator, reseeded from the
            // per-occupant seed before each draw. When "rseed" is missing a seed is drawn from the
            // fixed-seed genRnd, so the same file gives the same occupants on every run.
            final Random rnd = new Random();
            // The indexes follow the order of [profiles] and [behaviors] lines, from 0.
            OccProfileSim prof = profiles.get((int) (long) (Long) obj.get("profile"));
            Long occSeed = (Long) obj.get("rseed");
            if (occSeed == null) {
                occSeed = theUtil.randomSeed(genRnd);
            }
            String name = (String) obj.get("name");
            BehaviorSim behavior = behaviors.get((int) (long) (Long) obj.get("behavior"));
            String locStr = (String) obj.get("loc");
            // loc is split on spaces only. "1.0 2.0 0.0" works, but "1.0,2.0,0.0" is one token and
            // fails in parseDouble.
            StringTokenizer tokenizer = new StringTokenizer(locStr, " ");
            Point3d loc = new Point3d(Double.parseDouble(tokenizer.nextToken()), Double.parseDouble(tokenizer.nextToken()),
                    Double.parseDouble(tokenizer.nextToken()));

            Occupant occ = adder.add(name, occSeed, prof, behavior, loc, d_kb);
            if (occ == null) {
                return null;
            }

            String model = (String) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_OCCMODEL.key, prof, OccProfileSim.PROP_OCCMODEL, String.class);
            // The text "<null>" means no avatar model.
            occ.avatar = model.equals("<null>") ? null : model;

            occ.maxVel = (float) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_MAXVEL.key, prof, OccProfileSim.PROP_MAXVEL, Float.class, VEL_UNIT);
            // accelFactor holds the reciprocal of the acceleration time: 0.5 s gives 2.0 per
            // second, and a zero time gives float infinity.
            occ.accelFactor = 1f / (float) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_ACCEL_TIME.key, prof, OccProfileSim.PROP_ACCEL_TIME, Float.class, TIME_UNIT);
            double diam = (double) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_DIAMETER.key, prof, OccProfileSim.PROP_DIAMETER, Double.class, LENGTH_UNIT);
            // The property is a diameter, and radius is half of it: 0.45 m gives 0.225 m.
            occ.radius = 0.5f * diam;
            occ.initCylinderShape();
            occ.height = (float) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_HEIGHT.key, prof, OccProfileSim.PROP_HEIGHT, Float.class, LENGTH_UNIT);
            Point3f color = (Point3f) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_COLOR.key, prof, OccProfileSim.PROP_COLOR, Point3f.class);
            // Color components are floats, turned into bytes by theUtil.toCCb and then interned,
            // so equal colors share one Color3b.
            occ.visColor = finalizeColor(new Color3b(theUtil.toCCb(color.x), theUtil.toCCb(color.y), theUtil.toCCb(color.z)));
            // prop is null here, so reacTime has no profile fallback and must be given in the
            // JSON.
            occ.reacTime = (float) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_REAC_TIME.key, prof, null, Float.class, TIME_UNIT);
            // A NaN priority level is the marker for a drawn priority further down.
            double prioLvl = (double) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_PRIORITY_LEVEL.key, prof, OccProfileSim.PROP_PRIORITY_LEVEL, Double.class);
            occ.minSqueezeFactor = (float) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_MIN_SQUEEZE_FACTOR.key, prof, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR, Float.class, Unit.ONE);
            occ.persistTime = (float) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_PERSIST_TIME.key, prof, OccProfileSim.PROP_PERSIST_TIME, Float.class, TIME_UNIT);
            occ.collisionResponseTime = (float) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_COLLISION_RESPONSE_TIME.key, prof, OccProfileSim.PROP_COLLISION_RESPONSE_TIME, Float.class, TIME_UNIT);
            // Read after radius, because the profile's comfort distance is computed from it.
            occ.comfortDist = getComfortDist(obj, rnd, occSeed, prof, occ.radius);
            occ.slowFactor = (float) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_SLOW_FACTOR.key, prof, OccProfileSim.PROP_SLOW_FACTOR, Float.class, Unit.ONE);

            occ.reqAssistedBy = (Boolean) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_ASSIST.key, prof, OccProfileSim.PROP_ASSIST, Boolean.class);
            occ.requiresAssistance = (Boolean) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_REQUIRES_ASSISTANCE.key, prof, OccProfileSim.PROP_REQUIRES_ASSISTANCE, Boolean.class);
            occ.canUseStairs = (Boolean) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_CAN_USE_STAIRS.key, prof, OccProfileSim.PROP_CAN_USE_STAIRS, Boolean.class);
            occ.obeyOnewayDoors = (Boolean) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_OBEY_ONEWAY_DOORS.key, prof, OccProfileSim.PROP_OBEY_ONEWAY_DOORS, Boolean.class);
            occ.walkOnMovingTerrain = (Boolean) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_WALK_ON_ESCALATORS.key, prof, OccProfileSim.PROP_WALK_ON_ESCALATORS, Boolean.class);

            occ.localQueueTimeFactor = (Double) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR.key, prof, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR, Double.class, Unit.ONE);
            occ.localTravelTimeFactor = (Double) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR.key, prof, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR, Double.class, Unit.ONE);
            occ.tailTimeFactor = (Double) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_TAIL_TIME_FACTOR.key, prof, OccProfileSim.PROP_TAIL_TIME_FACTOR, Double.class, Unit.ONE);
            occ.currDoorFactor = (Double) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_CURR_DOOR_PREF.key, prof, OccProfileSim.PROP_CURR_DOOR_PREF, Double.class, Unit.ONE);
            // prop is also null here, so this value must be in the JSON.
            occ.distTravelledFactor = (Double) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY.key, prof, null, Double.class, LENGTH_UNIT);
            occ.boundaryLayer = (float) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_BOUNDARY_LAYER.key, prof, OccProfileSim.PROP_BOUNDARY_LAYER, Float.class, LENGTH_UNIT);
            // Read as a Number so both the profile's Integer 1 or 0 and a JSON Long work.
            occ.outputTimeHistory = ((Number) getOccProp(obj, rnd, occSeed, (String) OccProfileSim.PROP_PRINT_EXTRA_OUTPUT.key, prof, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, Integer.class, Unit.ONE)).intValue();

            // Function-valued properties are indexes into functions, and a missing key falls back
            // to the profile. The stair and ramp fundamentals come from profile properties applied
            // to the profile itself, which may give null.
            IFunction1d fundamental = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_FUNDAMENTAL.key));
            if (fundamental == null) {
                fundamental = prof.getProperty(OccProfileSim.PROP_FUNDAMENTAL);
            }
            IFunction1d stairSpeedUp = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_STAIR_SPEED_UP.key));
            if (stairSpeedUp == null) {
                stairSpeedUp = prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP);
            }
            IFunction1d stairFundUp = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP.key));
            if (stairFundUp == null) {
                stairFundUp = prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP).apply(prof);
            }
            IFunction1d stairSpeedDown = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_STAIR_SPEED_DOWN.key));
            if (stairSpeedDown == null) {
                stairSpeedDown = prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN);
            }
            IFunction1d stairFundDown = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN.key));
            if (stairFundDown == null) {
                stairFundDown = prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN).apply(prof);
            }
            IFunction1d rampSpeedUp = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_RAMP_SPEED_UP.key));
            if (rampSpeedUp == null) {
                rampSpeedUp = prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP);
            }
            IFunction1d rampFundUp = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP.key));
            if (rampFundUp == null) {
                rampFundUp = prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP).apply(prof);
            }
            IFunction1d rampSpeedDown = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_RAMP_SPEED_DOWN.key));
            if (rampSpeedDown == null) {
                rampSpeedDown = prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN);
            }
            IFunction1d rampFundDown = safeGetFunc(functions, obj.get((String) OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN.key));
            if (rampFundDown == null) {
                rampFundDown = prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN).apply(prof);
            }

            Long vshape = (Long) obj.get((String) OccProfileSim.PROP_VEHICLE_BODY.key);

            // initOrient is a space-separated vector string. Without it, an angle is drawn from
            // the profile with the occupant seed, and the +x unit vector is rotated by it about
            // the origin with Inter.rotateTuple2D.
            String initOrient = (String) obj.get((String) OccProfileSim.PROP_INIT_ORIENT.key);
            if (initOrient != null) {
                final StringTokenizer st = new StringTokenizer(initOrient, " ");
                occ.orient = new Vector3d(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
                        Double.parseDouble(st.nextToken()));
            } else {
                UnitDouble angle = prof.getDistVal(OccProfileSim.PROP_INIT_ORIENT, rnd, occSeed);
                double theta = angle.getValue(SI.RADIAN);
                Vector3d orient = new Vector3d(1.0, 0.0, 0.0);
                Inter.rotateTuple2D(orient, (float) theta, new Point3d(0.0, 0.0, 0.0));
                occ.orient = orient;
            }

            // A stair or ramp fundamental still null after the profile falls back to the
            // level-ground fundamental.
            if (stairFundUp == null) {
                stairFundUp = fundamental;
            }
            if (stairFundDown == null) {
                stairFundDown = fundamental;
            }
            if (rampFundUp == null) {
                rampFundUp = fundamental;
            }
            if (rampFundDown == null) {
                rampFundDown = fundamental;
            }
            occ.fundamental = fundamental;
            // Each SlopeSpeed is interned, so occupants with equal settings share one instance,
            // which may be one of the two pool seeds.
            occ.stairSpeed = finalizeSlopeSpeed(new SlopeSpeed(stairSpeedUp, stairFundUp, stairSpeedDown, stairFundDown));
            occ.rampSpeed = finalizeSlopeSpeed(new SlopeSpeed(rampSpeedUp, rampFundUp, rampSpeedDown, rampFundDown));
            occ.rseed = occSeed != null ? occSeed : theUtil.randomSeed(genRnd);

            // With no priority level given, OccPriority.init is called with 0 and a fresh priRnd
            // draw. Only such occupants consume draws, in line order.
            occ.priority = Double.isNaN(prioLvl) ? OccPriority.init(0, priRnd.nextDouble()) : prioLvl;

            // An explicit body index takes precedence over the profile's shape. With neither,
            // bodyShape is not set here.
            VehicleBody shape;
            if (vshape != null) {
                shape = vshapes.get((int) (long) vshape);
            } else {
                shape = prof.getProperty(OccProfileSim.PROP_VEHICLE_BODY);
            }
            if (shape != null) {
                occ.bodyShape = new PolygonShape(occ.loc, occ.orient, occ.id, shape);
            }

            return occ;
        } catch (ParseException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Gives null for a missing reference. Otherwise the JSON integer, a Long, indexes dict.
     */
    private IFunction1d safeGetFunc(List<IFunction1d> dict, Object ref) {
        if (ref == null) {
            return null;
        }
        int idx = (int) (long) (Long) ref;
        return dict.get(idx);
    }

    private SlopeSpeed finalizeSlopeSpeed(SlopeSpeed ss) {
        return finalizePoolItem(d_slopeSpeedPool, ss);
    }

    private Color3b finalizeColor(final Color3b c) {
        return finalizePoolItem(d_colorPool, c);
    }

    /**
     * putIfAbsent gives the earlier equal value, or null when item was just stored. Either way the
     * caller gets the pooled instance, which relies on the element type's equals and hashCode.
     */
    private <T> T finalizePoolItem(final Map<T, T> pool,
            final T item) {
        T value = pool.putIfAbsent(item, item);
        return value != null ? value : item;
    }

    private static byte parseColorComp(String token) {
        return (byte) (255 * Float.parseFloat(token));
    }

    /**
     * Format "id: x y z". Vertices are numbered by their order, and mesh triangle lines refer to
     * them by that number.
     */
    public Point3d parseVert(String line) {
        String[] tokens = getTokens(line, true);

        double x = Double.parseDouble(tokens[0]);
        double y = Double.parseDouble(tokens[1]);
        double z = Double.parseDouble(tokens[2]);

        return new Point3d(x, y, z);
    }

    /**
     * Format "id: node terrain v1 v2 v3". Terrain is open, stair or ramp, ignoring case; any other
     * word gives a null terrain. Returns false after printing the triangle's would-be position
     * when addTri gives null. run does not check the result.
     */
    public boolean parseMeshTri(final MeshBuilder mb, final String line) {
        String[] tokens = getTokens(line, true);

        boolean okay = true;
        int idx = 0;

        String nodeid = tokens[idx++];

        Tri.Terrain terrain = null;
        String terrainToken = tokens[idx++];
        if (terrainToken.equalsIgnoreCase("open")) {
            terrain = Tri.Terrain.OPEN;
        } else if (terrainToken.equalsIgnoreCase("stair")) {
            terrain = Tri.Terrain.STAIR;
        } else if (terrainToken.equalsIgnoreCase("ramp")) {
            terrain = Tri.Terrain.RAMP;
        }

        int v1 = Integer.parseInt(tokens[idx++]);
        int v2 = Integer.parseInt(tokens[idx++]);
        int v3 = Integer.parseInt(tokens[idx++]);

        int iNodeId = Integer.parseInt(nodeid);
        ANode node = d_kb.getNodes().get(iNodeId);

        MeshBuilder.MTri tri = mb.addTri(node, terrain, v1, v2, v3);

        if (tri != null) {
            // If the first three triangles are accepted they get keys 0, 1 and 2. If the second is
            // rejected, the third takes key 1.
            d_triFileOrder.put(d_triFileOrder.size(), tri);
        } else {
            System.err.printf("[SimpleParser.parseMeshTri()] unable to add triangle %s%n",
                    d_triFileOrder.size());
            okay = false;
        }

        return okay;
    }

    private Point3d parsePoint3d(TokenIterator it) throws IOException {
        double x = it.nextDouble(), y = it.nextDouble(), z = it.nextDouble();
        return new Point3d(x, y, z);

    }

    private Vector3d parseVector3d(TokenIterator it) throws IOException {
        double x = it.nextDouble(), y = it.nextDouble(), z = it.nextDouble();
        return new Vector3d(x, y, z);

    }

    private Point2d parsePoint2d(TokenIterator it) throws IOException {
        double x = it.nextDouble(), y = it.nextDouble();
        return new Point2d(x, y);

    }

    private double[] parseDoubles(TokenIterator it, int count) throws IOException {
        double[] vals = new double[count];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = it.nextDouble();
        }
        return vals;
    }

    private static Point3d parsePoint3d(String s) {
        return parsePoint3d(s, "() ,");

    }

    /**
     * Only the first three values are read, as x, y and z, and any further values are ignored.
     */
    private static Point3d parsePoint3d(String s, String delims) {

        List<String> vals = CSVLineParser.parse(s, delims, "");

        double x = Double.parseDouble(vals.get(0));
        double y = Double.parseDouble(vals.get(1));
        double z = Double.parseDouble(vals.get(2));

        return new Point3d(x, y, z);

    }

    private static Vector3d parseVector3d(String s, String delims) {

        List<String> vals = CSVLineParser.parse(s, delims, "");

        double x = Double.parseDouble(vals.get(0));
        double y = Double.parseDouble(vals.get(1));
        double z = Double.parseDouble(vals.get(2));

        return new Vector3d(x, y, z);

    }

    private static void throwexc(String fmt, Object... args) throws IOException {
        throw new IOException(String.format(fmt, args));
    }

    /**
     * Used by the default GOTO branch. "nearest" or "any", ignoring case, gives null. Otherwise
     * the text is split on parentheses, commas and spaces into node indexes: "(3, 5)" gives nodes
     * 3 and 5, in a read-only collection.
     */
    private Collection<ANode> parseNodeList(String s) {

        if (s.equalsIgnoreCase("nearest") || s.equalsIgnoreCase("any")) {
            return null;
        }

        List<String> tokens = CSVLineParser.parse(s, "() ,", "");

        Collection<ANode> result = new ArrayDeque<>();

        for (String token : tokens) {
            int id = Integer.parseInt(token);
            result.add(d_kb.getNodes().get(id));
        }

        return Collections.unmodifiableCollection(result);
    }

    private static String format(Point3d p) {
        return String.format("(%.2f, %.2f, %.2f)", p.x, p.y, p.z);
    }

    /**
     * One pair of outer parentheses is removed, then names are split on spaces and commas, with
     * quotes and parentheses grouping and '\' escaping. Each name goes through TagGenerator, so a
     * name seen for the first time becomes a new tag that is not predefined. Goals pass
     * allowPredef true; node lines pass false and get an IOException for a predefined name.
     */
    private static Set<Tag> getTags(String s, TagGenerator tags, boolean allowPredef) throws IOException {

        if (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1);
        }

        // use CSVLineParser to handle the \" and \\ escapes
        List<String> tokens = CSVLineParser.parse(new ArrayList<>(), s, " ,", "\"\"()", null, '\\', 0);
        TokenIterator it = new TokenIterator(tokens);

        Set<Tag> set = new LinkedHashSet<>();

        while (it.hasMore()) {
            // unknown names create a new tag; pre-defined tags are rejected unless allowed
            Tag tag = tags.getTag(it.next());
            if (tag.predefined && !allowPredef) {
                throwexc("May not used pre-defined tag: %s", tag.name);
            }
            set.add(tag);
        }

        return set;
    }

    /**
     * Parses one goal command from a behavior script. The command word is matched ignoring case,
     * and each branch takes its own arguments from the same iterator. goals holds the goals
     * already parsed for this script, which DETACH_ASSISTANTS searches.
     */
    private IGoal parseGoal(String line, ParseGoalInfo goalInfo, List<IGoal> goals) throws IOException {

        // Splits on spaces and commas with parentheses and double quotes grouping and '\'
        // escaping, so in "GOTO POINT (1, 2, 0) 0.5" the point stays one token.
        List<String> tokens = CSVLineParser.parse(new ArrayList<>(), line, " ,", "()\"\"", null, '\\', 3);

        TokenIterator it = new TokenIterator(tokens);

        JSONParser parser = new JSONParser();

        String command = it.next();

        switch (command.toUpperCase()) {
            case "GOTO": {
                String token = it.next();
                switch (token.toUpperCase()) {
                    case "POINT": {
                        // The grouped point is split by parsePoint3d, and r goes to PointGoal as
                        // its radius. A point with no mesh triangle under it throws an IOException
                        // that names the point.
                        Point3d p = parsePoint3d(it.next());
                        double r = it.nextDouble();

                        // find the tri we're going to
                        Mesh mesh = d_kb.getMesh();
                        Tri tri = mesh.getTri(p);
                        if (tri == null) {
                            String fmt = "GOTO POINT, %s, is not located on navigation mesh.";
                            throwexc(Intl.intl(fmt), format(p));
                        }

                        return new PointGoal(new ITpSource.ConstTpSource(new TriPoint(tri, p)), r);
                    }

                    case "OCCUPANT": {
                        int idx = it.nextInt();
                        double r = it.nextDouble();
                        // The occupant index and the knowledge base are both handed to
                        // AgentTpSource.
                        return new PointGoal(new ITpSource.AgentTpSource(d_kb, idx), r);
                    }

                    case "EXIT": {
                        Collection<ANode> nodes = parseNodeList(it);
                        return new ExitGoal(nodes);
                    }

                    case "ROOM": {
                        Collection<ANode> nodes = parseNodeList(it);
                        return new RoomGoal(nodes);
                    }

                    case "ELEVATOR": {
                        // curr peeks without consuming. "ANY" selects every elevator the control
                        // holds; otherwise every remaining token is an elevator id.
                        boolean any = it.curr().equalsIgnoreCase("ANY");
                        List<Elevator> elevators;
                        if (any) {
                            elevators = d_kb.getElevatorControl().getElevators();
                        } else {
                            List<Elevator> tmp = new ArrayList<>();
                            while (it.hasMore()) {
                                int cid = it.nextInt();
                                Elevator evtr = d_kb.getElevatorControl().getElevator(cid);
                                tmp.add(evtr);
                            }
                            elevators = Collections.unmodifiableList(tmp);
                        }
                        return new ElevatorGoal(d_kb, any, elevators);
                    }

                    default: {
                        // A token that is not a keyword is read as a node list: "GOTO (2, 4)"
                        // gives an exit goal for nodes 2 and 4, and "GOTO ANY" one with a null
                        // list.
                        Collection<ANode> nodes = parseNodeList(token);
                        return new ExitGoal(nodes);
                    }
                }
            }

            case "WAIT":
                // Three forms. "WAIT CURVE n" samples curve n. "WAIT 5" reads 5 directly. "WAIT
                // POINT (1,2,0) 5" first skips "POINT" and the point, leaving only "5", so the
                // same duration path reads it.
                String pointCurve = it.curr();
                if (pointCurve.equalsIgnoreCase("POINT")) {
                    // skip the "POINT" token and the point argument
                    it.next();
                    it.next();
                }

                if (pointCurve.equalsIgnoreCase("CURVE")) {
                    // Eat the "CURVE" token
                    it.next();
                    return new WaitGoal(goalInfo.curves.get(it.nextInt()));
                } else {
                    // skip a leading token if present; the next one is the duration
                    if (it.getRemaining() >= 2) {
                        it.next();
                    }
                    double duration = it.nextDouble();
                    return new WaitGoal(duration);
                }

            case "WAIT_INTERVAL": {
                double interval = it.nextDouble();
                return new WaitIntervalGoal(interval);
            }

            case "WAIT_TIME": {
                double sec = it.nextDouble();
                return new WaitTime(sec);
            }

            case "WAIT_UNTIL_INSIDE": {
                // Every remaining token is a node index.
                Collection<ANode> roomIds = new ArrayList<>();

                while (it.hasMore()) {
                    int id = it.nextInt();
                    ANode node = d_kb.getNodes().get(id);
                    roomIds.add(node);
                }

                return new WaitUntilInsideGoal(roomIds);
            }

            case "TAG": {
                Set<Tag> tags = getTags(it.next(), goalInfo.tags, true);
                return new ChangeTagGoal(ChangeTagGoal.Op.TAG, tags);
            }

            case "UNTAG": {
                Set<Tag> tags = getTags(it.next(), goalInfo.tags, true);
                return new ChangeTagGoal(ChangeTagGoal.Op.UNTAG, tags);
            }

            case "WAIT_UNTIL_ALL_TAGGED": {
                Set<Tag> tags = getTags(it.next(), goalInfo.tags, true);
                // At least one tag is required. The goal's third predicate is built from the set
                // with Filters.accept, and the other two accept everything.
                if (tags.isEmpty()) {
                    throw new IOException("No tags specified");
                }

                Predicate taggedAll = Filters.accept(tags);

                return new WaitUntilTaggedGoal(Predicates.alwaysTrue(), Predicates.alwaysTrue(), taggedAll);
            }

            // Format "WAIT_COUNTER idx op value" with op one of <, <=, ==, >, >=. "WAIT_COUNTER 0
            // >= 10" builds a GEQUAL comparison against 10 for counter 0. BigDecimal.valueOf goes
            // through Double.toString, so 0.1 is compared as exactly 0.1.
            case "WAIT_COUNTER": {
                Counter counter = goalInfo.counters.get(it.nextInt());
                String cond = it.next();
                double val = it.nextDouble();

                ComparePredicate.Type type;
                switch (cond) {
                    case "<":
                        type = ComparePredicate.Type.LESS;
                        break;

                    case "<=":
                        type = ComparePredicate.Type.LEQUAL;
                        break;

                    case "==":
                        type = ComparePredicate.Type.EQUAL;
                        break;

                    case ">":
                        type = ComparePredicate.Type.GREATER;
                        break;

                    case ">=":
                        type = ComparePredicate.Type.GEQUAL;
                        break;

                    default:
                        String fmt = "Unknown counter condition: %s";
                        throw new IOException(String.format(fmt, cond));
                }

                ComparePredicate pred = new ComparePredicate(type, BigDecimal.valueOf(val));
                return new WaitForCounterGoal(counter, pred);
            }

            // The op is matched ignoring case, as a symbol or a word: "CHANGE_COUNTER 1 sub 2"
            // builds a SUBTRACT of 2 on counter 1.
            case "CHANGE_COUNTER": {

                Counter counter = goalInfo.counters.get(it.nextInt());
                String op = it.next();
                double val = it.nextDouble();

                BigDecimalOp.Type type;
                switch (op.toLowerCase()) {
                    case "+":
                    case "add":
                        type = BigDecimalOp.Type.ADD;
                        break;

                    case "-":
                    case "sub":
                    case "subtract":
                        type = BigDecimalOp.Type.SUBTRACT;
                        break;

                    case "*":
                    case "mul":
                    case "multiply":
                        type = BigDecimalOp.Type.MULTIPLY;
                        break;

                    case "/":
                    case "div":
                    case "divide":
                        type = BigDecimalOp.Type.DIVIDE;
                        break;

                    default:
                        String fmt = "Unknown counter op: %s";
                        throw new IOException(String.format(fmt, op));
                }

                BigDecimalOp f = new BigDecimalOp(type, BigDecimal.valueOf(val));
                return new ChangeCounterGoal(counter, f);
            }

            // Takes a profile property key and a JSON object whose "val" holds the new value. The
            // key must be in PROP_TYPES_MAP and the property must be an IOccProp. The value goes
            // through parseProfileProp, the same conversion [profiles] lines use.
            case "SET_PROP": {

                String propName = it.next();
                String rawVal = it.next();

                IPropertySet.Prop<?> prop = OccProfileSim.PROP_TYPES_MAP.get(propName);
                if (prop == null) {
                    String fmt = "Unknown profile property: %s";
                    throw new IOException(String.format(fmt, propName));
                }

                if (!(prop instanceof OccProfileSim.IOccProp)) {
                    throwexc("Profile property cannot be changed: %s", propName);
                }

                try {
                    JSONObject obj = (JSONObject) parser.parse(rawVal);
                    Object val = obj.get("val");
                    Object value = parseProfileProp(prop, val, goalInfo);
                    OccProfileSim.IOccProp occProp = (OccProfileSim.IOccProp) prop;
                    return new SetOccPropGoal(occProp, value);
                } catch (ParseException ex) {
                    throw new IOException(ex);
                }
            }

            case "DETACH_ASSISTANTS": {
                // Takes the teams of the first WaitForAssistanceGoal met in Util.reverseStream
                // over this script's earlier goals. With none, the team set is empty.
                Collection<AssistedEvacTeam> teams = Util.reverseStream(goals)
                        .filter(g -> g instanceof WaitForAssistanceGoal)
                        .map(g -> ((WaitForAssistanceGoal) g).teams)
                        .findFirst().orElse(Collections.emptySet());

                return new DetachGoal(teams);
            }

            case "ASSIST": {
                int idx = it.nextInt();
                // The index follows the order of [assisted-evac-teams] lines, not the id written
                // before each line's ':'.
                AssistedEvacTeam team = goalInfo.teams.get(idx);
                return new AssistOccupantsGoal(team);
            }

            case "GET_ASSISTANCE": {
                // Every remaining token is a team index in file order.
                List<AssistedEvacTeam> teams = new ArrayList<>();

                while (it.hasMore()) {
                    int idx = it.nextInt();
                    AssistedEvacTeam team = goalInfo.teams.get(idx);
                    teams.add(team);
                }

                return new WaitForAssistanceGoal(teams.toArray(new AssistedEvacTeam[0]));
            }

            case "FILL_ROOM": {
                // Every FILL_ROOM command gets the same shared goal instance.
                return FillRoomGoal.INSTANCE;
            }

            default: {
                String fmt = "Unknown goal: %s";
                throw new IOException(String.format(fmt, command));
            }
        }
    }

    /**
     * Consumes the rest of the line. "nearest" or "any" gives null and leaves later tokens unread.
     * Otherwise the first token and every remaining one are node indexes, so "EXIT 3 7" gives
     * nodes 3 and 7. first holds the already-read token so the loop handles it before reading
     * more.
     */
    private Collection<ANode> parseNodeList(TokenIterator it) {

        String token = it.next();

        if (token.equalsIgnoreCase("nearest") || token.equalsIgnoreCase("any")) {
            return null;
        }

        Integer first = Integer.parseInt(token);
        Collection<ANode> list = new ArrayList<>();

        while (first != null || it.hasMore()) {
            int i = first != null ? first : it.nextInt();
            first = null;
            list.add(d_kb.getNodes().get(i));
        }

        return list;
    }

    /**
     * A [behaviors] line holds one JSON object after "id:", with name and script. The script is
     * split on ';' into goal commands, parsed in order, each seeing the goals before it. Any
     * failure, an unknown goal included, is wrapped in an IOException.
     */
    public BehaviorSim parseBehavior(String string, ParseGoalInfo goalInfo) throws IOException {

        try {

            // With no delimiter characters, tokens[0] holds the JSON text after the prefix.
            String[] tokens = getTokens(string, "", true, true, true);
            JSONParser parser = new JSONParser();
            JSONObject behObj = (JSONObject) parser.parse(tokens[0]);

            final String name = (String) behObj.get("name");

            String script = (String) behObj.get("script");
            String[] scriptTokens = this.getTokens(script, ";", false, true, true);

            ArrayList<IGoal> goals = new ArrayList<>();

            for (String token : scriptTokens) {
                goals.add(parseGoal(token, goalInfo, goals));
            }

            goals.trimToSize();

            final List<IGoal> goalSequence = Collections.unmodifiableList(goals);

            return new BehaviorSim(name, goalSequence);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Line "id:{json}" with keys name, desc and predefined. Malformed JSON becomes an IOException.
     */
    public Tag parseTag(String line) throws IOException {
        int startIdx = line.indexOf(':');
        String json = line.substring(startIdx + 1);
        JSONParser parser = new JSONParser();
        try {
            JSONObject obj = (JSONObject) parser.parse(json);
            return new Tag((String) obj.get("name"), (String) obj.get("desc"), (Boolean) obj.get("predefined"));
        } catch (ParseException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Only keys listed in PROP_TYPES_MAP are read. JSON keys outside the map are ignored, and
     * absent ones are not set on the new profile.
     */
    public OccProfileSim parseProfile(String string, ParseProfileInfo info) throws IOException {

        int startIdx = string.indexOf(':');
        JSONParser parser = new JSONParser();

        try {
            JSONObject obj = (JSONObject) parser.parse(string.substring(startIdx + 1));

            OccProfileSim profile = new OccProfileSim();
            for (Map.Entry e : OccProfileSim.PROP_TYPES_MAP.entrySet()) {
                Object value = obj.get(e.getKey());

                if (value == null) {
                    continue;
                }

                Object value2 = parseProfileProp((IPropertySet.Prop) e.getValue(), value, info);
                profile.setProperty((IPropertySet.Prop) e.getValue(), value2);
            }
            return profile;
        } catch (ParseException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * String values are returned unchanged, except colors, which become Point3f. Index-valued
     * properties pick from the function, curve or shape lists, and urn properties read weighted
     * arrays. A value that matches none of these cases yields the property's default.
     */
    private static Object parseProfileProp(IPropertySet.Prop<?> prop, Object value, ParseProfileInfo info) {

        if (prop == OccProfileSim.PROP_COLOR) {
            assert value instanceof String;
            final StringTokenizer st = new StringTokenizer((String) value, "(), ");
            return new Point3f(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()),
                    Float.parseFloat(st.nextToken()));
        }

        if (value instanceof String) {
            return value;
        }

        // Indexes arrive from JSON as Long and are narrowed to int.
        if (prop instanceof IFunction1d || prop instanceof OccProfileSim.Function1dProp) {
            long index = (Long) value;
            return info.functions.get((int) index);
        }
        if (prop instanceof OccProfileSim.Prop && ((OccProfileSim.Prop) prop).isAssignableFrom(ICurve.class)) {
            long index = (Long) value;
            return info.curves.get((int) index);
        }
        if (prop instanceof OccProfileSim.Prop && ((OccProfileSim.Prop) prop).isAssignableFrom(IUrn.class)) {
            return parseOrderedUrn((JSONArray) value);
        }
        if (prop instanceof OccProfileSim.Prop && ((OccProfileSim.Prop) prop).isAssignableFrom(VehicleBody.class)) {
            if (value != null) {
                long index = (Long) value;
                return info.occShapes.get((int) index);
            }
        } else if (prop.equals(OccProfileSim.PROP_SPACING)) {
            try {
                return parseSpacingCurve(value.toString());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return prop.defVal;
    }

    /**
     * Expects {"type": <SpacingType name>, "val": {curve json}}. valueOf needs the exact enum
     * constant name, case included. val is passed to parseCurve as bare JSON, with no index
     * prefix.
     */
    private static OccProfileSim.Spacing parseSpacingCurve(String json) throws IOException {

        JSONParser parser = new JSONParser();
        try {
            JSONObject jobject = (JSONObject) parser.parse(json);

            OccProfileSim.SpacingType type = OccProfileSim.SpacingType.valueOf((String) jobject.get("type"));
            ICurve val = parseCurve(jobject.get("val").toString(), false);

            return new OccProfileSim.Spacing(type, val);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a weighted urn from an array of one-key objects, keeping array order. An empty array
     * gives null. Weights must be JSON decimals, since each is cast to Double.
     */
    private static IUrn parseOrderedUrn(JSONArray array) {

        if (array.size() == 0) {
            return null;
        }

        String key1 = (String) ((JSONObject) array.get(0)).keySet().iterator().next();

        BiConsumer<JSONArray, Map<String, Double>> populateStr2Dbl = (jArray, map) -> {
            for (int i = 0; i < jArray.size(); i++) {
                JSONObject obj = (JSONObject) jArray.get(i);
                assert obj.keySet().size() == 1;
                String key = (String) obj.keySet().iterator().next();
                map.put(key, (Double) obj.get(key));
            }
        };
        BiConsumer<JSONArray, Map<Integer, Double>> populateInt2Dbl = (jArray, map) -> {
            for (int i = 0; i < jArray.size(); i++) {
                JSONObject obj = (JSONObject) jArray.get(i);
                assert obj.keySet().size() == 1;
                String key = (String) obj.keySet().iterator().next();
                map.put(Integer.parseInt(key), (Double) obj.get(key));
            }
        };
        BiConsumer<JSONArray, Map<Boolean, Double>> populateBol2Dbl = (jArray, map) -> {
            for (int i = 0; i < jArray.size(); i++) {
                JSONObject obj = (JSONObject) jArray.get(i);
                assert obj.keySet().size() == 1;
                String key = (String) obj.keySet().iterator().next();
                map.put(Boolean.parseBoolean(key), (Double) obj.get(key));
            }
        };
        // the key type is decided by the first entry
        if (isNonNegativeInteger(key1)) {
            Map<Integer, Double> map = new LinkedHashMap<>();
            populateInt2Dbl.accept(array, map);
            return UrnUtil.newUrn(map);
        } else if (key1.equals("true") || key1.equals("false")) {
            Map<Boolean, Double> map = new LinkedHashMap<>();
            populateBol2Dbl.accept(array, map);
            return UrnUtil.newUrn(map);
        } else {
            Map<String, Double> map = new LinkedHashMap<>();
            populateStr2Dbl.accept(array, map);
            return UrnUtil.newUrn(map);
        }
    }

    /**
     * "-1" and non-numbers give false, so such keys lead to a string-keyed urn.
     */
    private static boolean isNonNegativeInteger(final String str) {
        try {
            return 0 <= Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Format "id: node skyhook doorOpen prepare doorClose". The elevator is added to the control,
     * and later elevator sections look it up by number with getElevator.
     */
    public void parseElevator(String line) throws IOException {
        String[] tokens = getTokens(line, true);

        int nodeIdx = Integer.parseInt(tokens[0]);
        ANode node = d_kb.getNodes().get(nodeIdx);
        double skyhookTime = Double.parseDouble(tokens[1]);
        double doorOpenTime = Double.parseDouble(tokens[2]);
        double prepareTime = Double.parseDouble(tokens[3]);
        double doorCloseTime = Double.parseDouble(tokens[4]);

        Elevator e = new Elevator(node, skyhookTime, doorOpenTime, prepareTime, doorCloseTime);
        d_kb.getElevatorControl().addElevator(e);
    }

    /**
     * No prefix is dropped, so the first token is the elevator number itself. Lines of 7 or more
     * tokens carry door open and close times after the floor. A 6-token line such as "0 12 3 1.5
     * 2.0 8" gives elevator 0, door node 12, floor 3, arrival 1.5, departure 2.0, capacity 8, and
     * door times of 0.
     */
    public void parseElevatorLevelData(String line) throws IOException {
        String[] tokens = getTokens(line, false);

        Iterator<String> it = Arrays.asList(tokens).iterator();

        int elevatorIdx = Integer.parseInt(it.next());
        int doorIdx = Integer.parseInt(it.next());
        ANode node = d_kb.getNodes().get(doorIdx);

        int floorId = Integer.parseInt(it.next());

        double doorOpenTime, doorCloseTime;
        if (tokens.length >= 7) {
            doorOpenTime = Double.parseDouble(it.next());
            doorCloseTime = Double.parseDouble(it.next());
        } else {
            doorOpenTime = doorCloseTime = 0;
        }
        double arrivalTime = Double.parseDouble(it.next());
        double departTime = Double.parseDouble(it.next());
        double capacity = Double.parseDouble(it.next());

        ElevatorLevel level = new ElevatorLevel(floorId, node,
                doorOpenTime, doorCloseTime, arrivalTime, departTime,
                capacity);

        ElevatorControl ctrl = d_kb.getElevatorControl();
        Elevator elevator = ctrl.getElevator(elevatorIdx);
        elevator.addLevel(level);
    }

    /**
     * Every number on the line, in order, joins one chain passed to linkElevators.
     */
    public void parseElevatorLink(String line) throws IOException {
        String[] tokens = getTokens(line, false);

        ElevatorControl ctrl = d_kb.getElevatorControl();
        Deque<Elevator> chain = new ArrayDeque<>();

        for (String token : tokens) {
            int elevId = Integer.parseInt(token);
            Elevator e = ctrl.getElevator(elevId);
            chain.add(e);
        }

        d_kb.getElevatorControl().linkElevators(chain);
    }

    /**
     * The first token is the elevator number and the rest are its top-priority floors in order. A
     * line with only the number gives an empty list.
     */
    public void parseElevatorPriority(String line) {
        String[] tokens = getTokens(line, false);

        int elevId = Integer.parseInt(tokens[0]);

        List<Integer> priFloors = new ArrayList<>();
        for (int i = 1; i < tokens.length; i++) {
            int floor = Integer.parseInt(tokens[i]);
            priFloors.add(floor);
        }

        Elevator e = d_kb.getElevatorControl().getElevator(elevId);
        e.setTopPriorityFloors(priFloors);
    }

    /**
     * Reads up to maxCount of the remaining tokens as integers. Callers pass Integer.MAX_VALUE to
     * take the rest of the line.
     */
    private static int[] parseIndexes(TokenIterator it, int maxCount) {

        final int count = Math.min(it.getRemaining(), maxCount);

        final int[] indexes = new int[count];

        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = it.nextInt();
        }

        return indexes;
    }

    /**
     * Format "id: name [material] duration tri...". The material index is read only when the
     * file's version is at least 4, and -1 gives no material. The triangle numbers are checked
     * against the finished mesh, then stored as given. The blockage id is its position in the
     * knowledge base's list.
     */
    public void parseBlockage(String line, List<Material> mats) throws IOException {

        TokenIterator tokens = new TokenIterator(getTokens(line, true));

        String name = tokens.next();

        int matId = -1;
        if (d_version >= VERSION_004) {
            matId = tokens.nextInt();
        }

        double dur = tokens.nextDouble();

        int[] indexes = parseIndexes(tokens, Integer.MAX_VALUE);
        // validates the indexes
        getTris(indexes);

        Material mat = matId == -1 ? null : mats.get(matId);

        int id = getKB().getBlockages().size();

        Blockage b = new Blockage(id, name, mat, dur, indexes);

        getKB().addBlockage(b);
    }

    public void parseCamera(String line) throws IOException {

        // Parentheses are delimiters here, so a point may be written "(1, 2, 3)". Fields in order:
        // name, type, fov, location, reference point, up vector, zoom, zoom location (x y) and the
        // security flag.
        TokenIterator tokens = new TokenIterator(getTokens(line, " ,()", true));

        Camera c = new Camera(getKB().getCameras().size()); // camera id is the index in a list

        c.set(Camera.PROP_NAME, tokens.next());

        // "2D" gives ORTHO, and any other word gives PERSPECTIVE.
        Camera.Type type = tokens.next().equals("2D") ? Camera.Type.ORTHO : Camera.Type.PERSPECTIVE;
        c.set(Camera.PROP_TYPE, type);

        double fov = tokens.nextDouble();
        c.set(Camera.PROP_FOV, fov);

        Point3d loc = parsePoint3d(tokens);
        c.set(Camera.PROP_LOC, loc);
        Point3d ref = parsePoint3d(tokens);
        c.set(Camera.PROP_REF, ref);

        Vector3d up = parseVector3d(tokens);
        c.set(Camera.PROP_UP, up);

        double zoom = tokens.nextDouble();
        c.set(Camera.PROP_ZOOM, zoom);

        Point2d ap = parsePoint2d(tokens);
        c.set(Camera.PROP_ZOOM_LOC, ap);

        // A non-zero flag adds an orientation vector and then pan, tilt and zoom specs, each of
        // min, max and speed.
        boolean ptz = tokens.nextInt() != 0;
        c.set(Camera.PROP_SECURITY, ptz);

        if (ptz) {
            Vector3d hpr = parseVector3d(tokens);
            c.set(Camera.PROP_PTZ_ORIENT, hpr);

            // pan
            Camera.PTZSpec spec = parsePTZSpec(tokens);
            c.set(Camera.PROP_PAN_INFO, spec);

            // tilt
            spec = parsePTZSpec(tokens);
            c.set(Camera.PROP_TILT_INFO, spec);

            // zoom
            spec = parsePTZSpec(tokens);
            c.set(Camera.PROP_ZOOM_INFO, spec);
        }

        getKB().addCamera(c);
    }

    private static Camera.PTZSpec parsePTZSpec(TokenIterator tokens) {
        double min = tokens.nextDouble();
        double max = tokens.nextDouble();
        double speed = tokens.nextDouble();
        return new Camera.PTZSpec(min, max, speed);
    }

    /**
     * The line is stored as given, already trimmed by run.
     */
    public void parseMeta(String line) {
        getKB().addMetaData(line);
    }

    /**
     * Format "time command args". Commands are matched ignoring case, and an unknown one throws
     * IllegalArgumentException. Each command adds its operation to the knowledge base at the given
     * time.
     */
    public void parseEvent(String line) throws IOException {
        BitSet quote = new BitSet();
        List<String> list = CSVLineParser.parse(line, " ,", "\"", quote);

        TokenIterator it = new TokenIterator(list);

        double time = it.nextDouble();
        String cmd = it.next();

        boolean byName;

        if (cmd.equalsIgnoreCase(CMD_ADD_BLOCKAGE)) {
            String token = it.next();
            // quote.get(2) refers to the third token, the blockage argument after the time and the
            // command. When it is set, the argument is looked up only as a name, so "5
            // add_blockage "7"" means the blockage named 7, not index 7.
            byName = quote.get(2);
            List<Blockage> blockages = findBlockages(token, byName);
            for (Blockage b : blockages) {
                d_kb.addEvent(time, new EngineOp.AddBlockage(b));
            }
        } else if (cmd.equalsIgnoreCase(CMD_REMOVE_BLOCKAGE)) {
            String token = it.next();
            byName = quote.get(2);
            List<Blockage> blockages = findBlockages(token, byName);
            for (Blockage b : blockages) {
                d_kb.addEvent(time, new EngineOp.RemoveBlockage(b));
            }
        } else if (cmd.equalsIgnoreCase(CMD_OPEN_DOOR) || cmd.equalsIgnoreCase(CMD_CLOSE_DOOR)) {
            // The argument is a node index. open_door passes null and close_door passes FOREVER.
            int idx = it.nextInt();
            ANode door = d_kb.getNodes().get(idx);
            // only handle infinite close time for now.
            ITimeEstimate closedFor = cmd.equalsIgnoreCase(CMD_OPEN_DOOR)
                    ? null
                    : ITimeEstimate.FOREVER;
            d_kb.addEvent(time, new EngineOp.SetDoorClosed(door, closedFor));
        } else if (cmd.equalsIgnoreCase(CMD_SET_SPEED_MOD)) {
            // CONSTANT or FACTOR, ignoring case, then a value, then triangle indexes into the
            // finished mesh, checked by getTris.
            String typeToken = it.next();
            double value = it.nextDouble();
            SpeedModifier.Type type;
            if (typeToken.equalsIgnoreCase("CONSTANT")) {
                type = SpeedModifier.Type.CONSTANT;
            } else if (typeToken.equalsIgnoreCase("FACTOR")) {
                type = SpeedModifier.Type.FACTOR;
            } else {
                String fmt = Intl.intl("Invalid speed modifier type: %s");
                throw new IOException(String.format(fmt, typeToken));
            }

            SpeedModifier m = new SpeedModifier(type, value);
            int[] indexes = parseIndexes(it, Integer.MAX_VALUE);
            List<Tri> tris = getTris(indexes);
            d_kb.addEvent(time, new EngineOp.SetSpeedModifier(tris, m));
        } else {
            throw new IllegalArgumentException("Unknown Command: " + cmd);
        }
    }

    public void parseJSON(String json) throws IOException {

        parseJSON(d_kb, json);
    }

    /**
     * Handles a [json] line. Optional "density-regions" entries each give a name and min and max
     * point strings. Optional "smv_pl3d" gives a file path, and then a "sensors" array is
     * required, each entry naming a quantity by its FDS or friendly name. An unknown quantity
     * throws IllegalArgumentException.
     */
    public static void parseJSON(KB kb, String json) throws IOException {

        JSONObject obj = (JSONObject) JSONValue.parse(json);

        Object array = obj.get("density-regions");
        if (array != null) {
            for (Object o : (JSONArray) array) {
                JSONObject densObj = (JSONObject) o;
                String name = (String) densObj.get("name");
                String sminPoint = (String) densObj.get("min");
                String smaxPoint = (String) densObj.get("max");
                Point3d min = parsePoint3d(sminPoint);
                Point3d max = parsePoint3d(smaxPoint);
                kb.addDensityRegion(new Region(name, new AABox(min, max)));
            }
        }

        Object smv = obj.get("smv_pl3d");
        if (smv != null) {
            String smvPath = (String) smv;
            File file = new File(smvPath);

            DataFinderSmvPlot3d finder = new DataFinderSmvPlot3d(file);
            DataInquisitor inq = new DataInquisitor(finder);

            KbLink link = new KbLink(inq);

            DataFinder.Quantity[] quantities = inq.getQuantities();

            for (Object o : (JSONArray) obj.get("sensors")) {
                JSONObject sensorObj = (JSONObject) o;
                String quant = (String) sensorObj.get("pl3d_quantity");
                String label = (String) sensorObj.get("label");

                DataFinder.Quantity quantity = null;
                for (DataFinder.Quantity q : quantities) {
                    // The first quantity matching either name is used.
                    if (q.fdsName.equals(quant) || q.friendlyName.equals(quant)) {
                        quantity = q;
                        break;
                    }
                }

                if (quantity == null) {
                    throw new IllegalArgumentException("Unknown Quantity: " + quant);
                } else {
                    link.addSensor(new KbLink.SensorInfo(quantity, label));
                }
            }

            kb.setFdsOutputData(link);
        }

    }

    /**
     *
     * @return the blockages with the given name if isName is set; otherwise the
     * blockage at the parsed index, falling back to a lookup by name when the
     * value is not a valid index
     */
    private List<Blockage> findBlockages(String value, boolean isName) {
        if (isName) {
            return d_kb.getBlockages(value);
        } else {
            try {
                int index = Integer.parseInt(value);
                // An index at or past the end is handled like a non-number: "9" with five
                // blockages is looked up as a name.
                if (index >= d_kb.getBlockages().size()) {
                    throw new NumberFormatException();
                }

                return Arrays.asList(d_kb.getBlockages().get(index));
            } catch (NumberFormatException ex) {
                // fall back to a lookup by name
                return d_kb.getBlockages(value);
            }
        }
    }

    /**
     * Any index outside 0 to length-1 throws an IOException naming it, so a list is returned only
     * when every index is valid.
     */
    private List<Tri> getTris(int[] indexes) throws IOException {
        Tri[] tris = d_kb.getMesh().getTris();
        List<Tri> list = new ArrayList<>(indexes.length);

        for (int idx : indexes) {
            if (idx >= tris.length || idx < 0) {
                String fmt = Intl.intl("Invalid tri index: %d");
                String msg = String.format(fmt, idx);
                throw new IOException(msg);
            }
            list.add(tris[idx]);
        }

        return list;
    }

    /**
     * Formats after the prefix are "door node a b", "exit_door node a b" and "boundary a b". The
     * type word is matched ignoring case, and any other word throws RuntimeException. Edges must
     * reach the builder before finish.
     */
    public void parseEdge(MeshBuilder builder, String string) {

        String[] tokens = getTokens(string, true);

        if (tokens[0].equalsIgnoreCase("door")) {
            // door
            builder.addDoorEdge(d_kb.getNodes().get(Integer.parseInt(tokens[1])), Integer.parseInt(tokens[2]),
                    Integer.parseInt(tokens[3]));
        } else if (tokens[0].equalsIgnoreCase("exit_door")) {
            // exit_door
            builder.addExitDoorEdge(d_kb.getNodes().get(Integer.parseInt(tokens[1])), Integer.parseInt(tokens[2]),
                    Integer.parseInt(tokens[3]));
        } else if (tokens[0].equalsIgnoreCase("boundary")) {
            // boundary
            builder.addBoundaryEdge(Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]));
        } else {
            throw new RuntimeException("unknown edge type: " + tokens[0]);
        }
    }

    /**
     * Line "key value" with no prefix removed. Tokens after the second are ignored.
     */
    public void parseParam(String string) {

        String[] tokens = getTokens(string, false);

        d_param.set(tokens[0], tokens[1]);
    }

    private String[] getTokens(String line, String delim, boolean dropPrefix) {
        return getTokens(line, delim, dropPrefix, false, false);
    }

    private String[] getTokens(String line, String delim, boolean dropPrefix, boolean useEscape, boolean useFlags) {
        return getTokens(line, delim, dropPrefix, useEscape, useFlags, false);
    }

    /**
     *
     * @param line
     * @param delim
     * @param dropPrefix if true, remove the text before the first ':'
     * @param useEscape if true, backslash is the escape character
     * @param useFlags if true, passes the option flags 3 to the line parser
     * @param parenQuotes if true, parentheses also group a token, besides double quotes
     * @return the tokens
     */
    private String[] getTokens(String line, String delim, boolean dropPrefix, boolean useEscape, boolean useFlags, boolean parenQuotes) {
        // Only the text after the first ':' is kept. A line with no ':' is kept whole, since
        // indexOf gives -1 and the substring starts at 0.
        if (dropPrefix) {
            line = line.substring(line.indexOf(':') + 1);
        }

        Character escape = useEscape ? Character.valueOf('\\') : null;
        int flags = 0;
        if (useFlags) {
            flags |= 3;
        }
        // Double quotes always group; parenQuotes adds parenthesis pairs.
        String quotes = parenQuotes ? "\"\"()" : "\"";

        List<String> tokens = CSVLineParser.parse(new ArrayList<>(), line, delim, quotes, null, escape, flags);
        return tokens.toArray(new String[tokens.size()]);
    }

    private String[] getTokens(String line, boolean dropPrefix) {
        return getTokens(line, " ,", dropPrefix);
    }

    private String[] removeEmpty(String[] tokens) {

        List<String> list = new ArrayList<>();
        for (String token : tokens) {
            if (token.length() > 0) {
                list.add(token);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Bundle of the index-addressed lists that profile values refer to. The fields hold the same
     * list objects that the read fills, not copies.
     */
    private static class ParseProfileInfo {

        public final List<IFunction1d> functions;
        public final List<ICurve> curves;
        public final List<VehicleBody> occShapes;
        public final HashMap<Integer, String> aeTeamNameMap;

        public ParseProfileInfo(List<IFunction1d> functions, List<ICurve> curves, List<VehicleBody> occShapes, HashMap<Integer, String> aeTeamMap) {
            this.functions = functions;
            this.curves = curves;
            this.occShapes = occShapes;
            this.aeTeamNameMap = aeTeamMap;
        }
    }

    /**
     * Name-to-tag registry for one parse. It starts with the knowledge base's predefined tags,
     * [tags] lines replace entries by name, and getTag creates a plain tag for an unknown name:
     * "exitA" becomes a tag named and described "exitA". Entries keep insertion order.
     */
    private static class TagGenerator {

        public final Map<String, Tag> tags;

        private static final Function<String, Tag> s_newTag = x -> new Tag(x, x, false);

        public TagGenerator(KB kb) {
            tags = new LinkedHashMap<>();
            for (PredefTag pt : PredefTag.values()) {
                add(kb.getPredefTag(pt));
            }
        }

        public void add(Tag t) {
            tags.put(t.name, t);
        }

        public Tag getTag(String name) {
            // A created tag is stored, so every later lookup of the same name returns that same
            // object.
            return tags.computeIfAbsent(name, s_newTag);
        }

        public void finish(KB kb) {
            // Only tags that are not predefined are passed on, since the knowledge base already
            // supplied the predefined ones.
            kb.addTags(theUtil.filter(tags.values(), t -> !t.predefined));
        }
    }

    /**
     * Adds, for goal commands, the teams in file order, the counters in file order and the shared
     * TagGenerator.
     */
    private static class ParseGoalInfo extends ParseProfileInfo {

        public final List<AssistedEvacTeam> teams;
        public final List<Counter> counters;
        public final TagGenerator tags;

        public ParseGoalInfo(ParseProfileInfo info, List<AssistedEvacTeam> teams, List<Counter> counters, TagGenerator tags) {
            super(info.functions, info.curves, info.occShapes, info.aeTeamNameMap);
            this.counters = counters;
            this.teams = teams;
            this.tags = tags;
        }
    }

    /**
     * Cursor over a fixed token list. next and the typed readers advance by one, curr peeks
     * without moving, and reading past the end throws the list's IndexOutOfBoundsException.
     * getRemaining counts the unread tokens.
     */
    private static class TokenIterator {

        public final List<String> tokens;
        public int tix;

        public TokenIterator(String[] ts) {
            this(Arrays.asList(ts), 0);
        }

        public TokenIterator(String[] ts, int tix) {
            this(Arrays.asList(ts), tix);
        }

        public TokenIterator(List<String> ts) {
            this(ts, 0);
        }

        public TokenIterator(List<String> ts, int inx) {
            super();
            tokens = ts;
            tix = inx;
        }

        public String curr() {
            return tokens.get(tix);
        }

        public String next() {
            return tokens.get(tix++);
        }

        public int nextInt() {
            return Integer.parseInt(next());
        }

        public double nextDouble() {
            return Double.parseDouble(next());
        }

        public float nextFloat() {
            return Float.parseFloat(next());
        }

        public long nextLong() {
            return Long.parseLong(next());
        }

        public boolean nextBoolean() {
            return Boolean.parseBoolean(next());
        }

        public boolean hasMore() {
            return tix < tokens.size();
        }

        public int getRemaining() {
            return tokens.size() - tix;
        }

        public void rewind(int n) {
            tix -= n;
        }
    }

    /**
     * Event command words, compared ignoring case in parseEvent.
     */
    private static final String CMD_ADD_BLOCKAGE = "add_blockage";
    private static final String CMD_REMOVE_BLOCKAGE = "remove_blockage";
    private static final String CMD_OPEN_DOOR = "open_door";
    private static final String CMD_CLOSE_DOOR = "close_door";
    private static final String CMD_SET_SPEED_MOD = "set_speed_mod";

    /**
     * State shared between run and finishParsing. It holds the lists filled directly during the
     * read, the raw lines of the deferred sections, and the behavior and profile lists that
     * finishParsing fills.
     */
    protected static class ParseData {

        /**
         * Vertex list shared by both mesh builders. Triangle lines refer to its entries by
         * position.
         */
        final ArrayList<Point3d> pList;
        MeshBuilder navmb;
        MeshBuilder geommb;
        final List<BehaviorSim> behaviors;
        final List<OccProfileSim> profiles;
        final List<Material> mats;
        final List<ICurve> curves;
        final List<IFunction1d> functions;
        final List<Counter> counters;
        final TagGenerator tags;

        final List<String> edgeLines;
        final List<String> occLines;
        final List<String> behaviorLines;
        final List<String> profLines;
        final List<String> evtLines;
        final List<String> aeGoalsLines;
        final List<String> occShapeLines;
        final List<String> occSourcesLines;
        final List<String> blockagesLines;

        public ParseData(KB kb) {
            pList = new ArrayList<>();
            navmb = null;
            geommb = null;
            behaviors = new ArrayList<>();
            profiles = new ArrayList<>();
            mats = new ArrayList<>();
            curves = new ArrayList<>();
            functions = new ArrayList<>();
            counters = new ArrayList<>();
            tags = new TagGenerator(kb);
            edgeLines = new ArrayList<>();
            occLines = new ArrayList<>();
            behaviorLines = new ArrayList<>();
            profLines = new ArrayList<>();
            evtLines = new ArrayList<>();
            aeGoalsLines = new ArrayList<>();
            occShapeLines = new ArrayList<>();
            occSourcesLines = new ArrayList<>();
            blockagesLines = new ArrayList<>();
        }

    }

    /**
     * Input sections. token is the header text inside the brackets, compared ignoring case, and
     * UNKNOWN's empty token matches the header "[]". FLOORS has no branch in run, so its lines are
     * read and dropped without a message.
     */
    private static enum State {

        UNKNOWN(""), VERSION("version"), PARAM("param"), MATERIALS("materials"), NODES("nodes"), DOORS("doors"),
        STAIRS("stairs"), OCCS("occupants"), VERTS("verts"), NAVMESH("navmesh"), GEOMMESH("geommesh"),
        PROFILES("profiles"), BEHAVIORS("behaviors"), TAGS("tags"), EDGES("edges"), FLOORS("floors"),
        ELEVATOR_DISCHARGE("elevator-discharge"), ELEVATOR_LEVEL_DATA("elevator-level-data"),
        ELEVATOR_LINKS("elevator-links"), ELEVATOR_PRIORITY("elevator-priority"),
        BLOCKAGES("blockages"), CAMERAS("cameras"), EVENTS("events"),
        JSON("json"), META("meta"), CURVES("curves"), FUNCTIONS("functions"), ASSISTED_EVAC_TEAMS("assisted-evac-teams"),
        OCCSHAPES("occshapes"), OCC_SOURCES("occupant-sources"), COUNTERS("counters");

        public final String token;

        private State(String s) {
            token = s;
        }

    }
}
