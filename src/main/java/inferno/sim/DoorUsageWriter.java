/*
 * Writes a door-usage CSV: one header row, then one row per frame with time, remaining and exited
 * totals, and per-door columns. The constructor builds name-sorted door nodes and per-direction
 * usage snapshots once. writeHeader and writeFrame then walk these same lists with the same
 * first-seen-node rule, so each frame's values line up under the header columns. writeHeader must
 * be called before the first writeFrame for the file to have column names.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;

public class DoorUsageWriter implements Serializable
{
    static final long serialVersionUID = 1L;

    private static final int MIN_FLD_LEN = 6; // characters

    /**
     * Sorted case-insensitively by snapshot name; built once in the constructor and walked in the
     * same order by both writers.
     */
    private final List<DoorUsageSnapshot> d_sortedSnapshots;
    private final List<ANode> d_sortedNodes;
    private int d_initialOccupants;
    private double d_tPrevFrame;
    private KB d_kb;

    public DoorUsageWriter(KB kb)
    {
        d_kb = kb;
        // sort by name for a stable column order.
        List<ANode> doorNodes = new ArrayList<>(kb.getDoorNodes());
        Collections.sort(doorNodes, new Comparator<ANode>()
        {
            @Override
            public int compare(ANode a1, ANode a2)
            {
                return (a1.name.compareToIgnoreCase(a2.name));
            }
        });
        d_sortedNodes = doorNodes;

        // Capacity is only an initial guess, since interior doors add three snapshots each; the
        // list grows as needed and is trimmed afterwards.
        ArrayList<DoorUsageSnapshot> snapshots = new ArrayList<>(2 * kb.getDoorNodes().size());
        for(ANode node : kb.getDoorNodes())
            getSnapshots(node, snapshots);
        snapshots.trimToSize();
        Collections.sort(snapshots, new Comparator<DoorUsageSnapshot>()
        {
            @Override
            public int compare(DoorUsageSnapshot s1, DoorUsageSnapshot s2)
            {
                return (s1.name.compareToIgnoreCase(s2.name));
            }
        });
        d_sortedSnapshots = snapshots;
        d_initialOccupants = kb.getAgents().size();
        d_tPrevFrame = Double.NaN;
    }

    /**
     * Every header cell is double-quoted and followed by a comma, including the last one on the
     * row.
     */
    public void writeHeader(PrintStream out)
    {
        Consumer<Object> fprint = (o ->
        {
            String quoted =  ('"' + o.toString() + '"');
            out.printf(Locale.ENGLISH, "%s,", quoted);
        });

        fprint.accept(Header.TIME);
        fprint.accept(Header.REMAINING_TOTAL);
        fprint.accept(Header.EXITED_TOTAL);

        // Tracks nodes whose width and boundary columns are already written. They follow the first
        // snapshot of each node in sorted order. For door "D1" this is the bare "D1" snapshot,
        // since a shorter prefix sorts before "D1 [+X]".
        Set<ANode> printed = new HashSet<>();

        for(DoorUsageSnapshot snapshot : d_sortedSnapshots)
        {
            final String snapshotName = snapshot.name;

            fprint.accept(snapshotName);

            if(!printed.contains(snapshot.node))
            {
                fprint.accept(String.format("%s %s", snapshotName, Header.WIDTH));
                fprint.accept(String.format("%s %s", snapshotName, Header.TOTAL_BOUNDARY));
                printed.add(snapshot.node);
            }
        }

        // The queue column is written only for queueing doors, in door-name order.
        if(d_kb.hasQueueingDoors())
        {
            for(ANode node : d_sortedNodes)
                if(d_kb.isQueueingDoor(node))
                    fprint.accept(node.name + ' '
                            + Header.Q.val.fileStr);
        }

        out.println();
        out.flush();
    }

    /**
     * Must keep the same column order as writeHeader. Numeric fields are padded to roughly the
     * quoted header widths.
     */
    public void writeFrame(PrintStream out, double frameT)
    {
        int exited = 0;
        // Exit counts are summed over every door node, including doors that have no snapshot
        // columns.
        for(ANode nd : d_sortedNodes)
            exited += nd.getExitedVia();

        out.printf(Locale.ENGLISH, "%9.4f, ", frameT);
        // Counting against all agents ever created makes agents added during the run appear in the
        // remaining total.
        out.printf(Locale.ENGLISH, "%19d, ", d_kb.getAllAgentsEver().size() - exited);
        out.printf(Locale.ENGLISH, "%16d, ", exited);

        Set<ANode> printed = new HashSet<>();
        for(DoorUsageSnapshot snapshot : d_sortedSnapshots)
        {
            final String snapshotName = snapshot.name;
            int useCount = snapshot.updateUsage();
            // The +2 allows for the two quote characters around the header name. For "D1", max(6,
            // 4) gives a 6-wide field.
            final int fldLen = Math.max(MIN_FLD_LEN, snapshotName.length() + 2);

            out.printf(Locale.ENGLISH, "%" + fldLen + "d, ", useCount);

            if(!printed.contains(snapshot.node))
            {
                double width = 0;
                // Width is the summed length of all the node's door edges. It is written only once
                // per node, even when the node has three snapshots.
                for(WingedEdge edge : snapshot.node.getDoorEdges())
                    width += edge.base.n1.p.distance(edge.base.n2.p);
                double totalBoundary = width - snapshot.node.doorQueue.getEffWidth();
                // field widths match the " width(m)" and " total boundary(m)" header suffixes
                final int widthFldLen = Math.max(MIN_FLD_LEN, 2 + snapshotName.length() + 9);
                final int totalFldLen = Math.max(MIN_FLD_LEN, 2 + snapshotName.length() + 18);
                out.printf(Locale.ENGLISH, "%" + widthFldLen + ".3f, ", width);
                out.printf(Locale.ENGLISH, "%" + totalFldLen + ".3f, ", totalBoundary);
                printed.add(snapshot.node);
            }
        }

        if(d_kb.hasQueueingDoors())
        {
            for(ANode node : d_sortedNodes)
            {
                if(d_kb.isQueueingDoor(node))
                {
                    int len = (node.name + ' '
                            + Header.Q.val.fileStr).length();
                    final int fldLen = Math.max(MIN_FLD_LEN, len + 2);
                    out.printf(Locale.ENGLISH, "%" + fldLen + "d, ", node.getNumOccupants());
                }
            }
        }

        out.println();
        out.flush();
        this.d_tPrevFrame = frameT;
    }

    /**
     * Adds no snapshot for a door without a queue or door edges, one snapshot for an exit door,
     * and three for an interior door: POSITIVE, NEGATIVE and a combined one with a null direction.
     */
    private static void getSnapshots(ANode node, List<DoorUsageSnapshot> snapshots)
    {
        DoorQueue queue = node.doorQueue;
        final List<WingedEdge> doorEdges = node.getDoorEdges();
        if(queue == null || doorEdges.isEmpty())
        {
            // NO-OP
        }
        else
        {
            WingedEdge edge = doorEdges.get(0);
            // Only the first door edge decides whether the door is an exit and how its sides are
            // labelled.
            if(!edge.isExit())
            {
                // assert both rooms are non-null.
                assert(queue.getR1() != null && queue.getR2() != null);

                // label each side by the horizontal normal of the door edge.
                Vector3d dirVector = Util3D.vector(edge.base.n1.p, edge.base.n2.p);
                // Crossing +Z with the edge direction turns it 90 degrees in the floor plane. For
                // an edge from (0,0) to (1,0), this gives (0,1,0), so label1 is "[+Y]" and label2
                // is "[-Y]".
                Vector3d dir1 = Util3D.cross(GeomConstants.VEC3D_ZPOS, dirVector);
                String label1 = getLabel(dir1);
                dir1.negate();
                String label2 = getLabel(dir1);

                // After this swap, label1 names the side used for the POSITIVE snapshot.
                if(edge.getDestTri(DoorDir.POSITIVE) == edge.t2)
                {
                    String temp = label1;
                    label1 = label2;
                    label2 = temp;
                }

                String dirStr1 = String.format("%s %s", node.name, label1);
                String dirStr2 = String.format("%s %s", node.name, label2);
                String bothStr = node.name;
                snapshots.add(new DoorUsageSnapshot(node, dirStr1, DoorDir.POSITIVE));
                snapshots.add(new DoorUsageSnapshot(node, dirStr2, DoorDir.NEGATIVE));
                snapshots.add(new DoorUsageSnapshot(node, bothStr, null));
            }
            else
            {
                // The direction is taken relative to the outside (null triangle), and the column
                // carries the bare door name.
                DoorDir dir = edge.getDir((Tri) null);
                snapshots.add(new DoorUsageSnapshot(node, node.name, dir));
            }
        }
    }

    /**
     * The x tests run first, so a diagonal such as (0.707, 0.707) gets the X label. The Y labels
     * apply only when |x| is below 0.5, and anything not matching "[+Y]" falls through to "[-Y]".
     */
    private static String getLabel(Vector3d vec)
    {
        Vector2d dir = new Vector2d(vec.x, vec.y);
        dir.normalize();

        if(dir.x >= 0.5)
            return (Header.XP.val.fileStr);
        else if(dir.x < -0.5)
            return (Header.XN.val.fileStr);
        else if(dir.y >= 0.5)
            return (Header.YP.val.fileStr);
        else
            return (Header.YN.val.fileStr);
    }

    /**
     * Each constant wraps a localized column header. toString feeds the quoted header text, and
     * fileStr supplies the side and queue suffixes.
     */
    public static enum Header implements Supplier<WriterIntl.ColHeader>
    {
        // general
        TIME(WriterIntl.intl("time(s)")),
        REMAINING_TOTAL(WriterIntl.intl("Remaining (Total)")),
        EXITED_TOTAL(WriterIntl.intl("Exited (Total)")),
        WIDTH(WriterIntl.intl("width(m)")),
        TOTAL_BOUNDARY(WriterIntl.intl("total boundary(m)")),
        // queue info
        Q(WriterIntl.intl("(Q)")),
        // floor-relative directions
        XN(WriterIntl.intl("[-X]")),
        XP(WriterIntl.intl("[+X]")),
        YN(WriterIntl.intl("[-Y]")),
        YP(WriterIntl.intl("[+Y]"));

        public final WriterIntl.ColHeader val;

        Header(WriterIntl.ColHeader val) { this.val = val; }

        @Override
        public String toString() { return val.toString(); }
        @Override
        public WriterIntl.ColHeader get() { return (val); }
    }
}
