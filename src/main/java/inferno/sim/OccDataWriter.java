/*
 * Writes one CSV-style text file per occupant: a quoted two-line header of column names and units,
 * then one row per writeFrame call. Each row holds fixed columns addressed by static indices, then
 * one 1/0 column per tag the occupant could carry, then one column per supported environment
 * quantity. The print stream and tag list are transient, so after deserialization the tags are
 * rebuilt in readObject and open must be called again before writing. Expected order is open,
 * writeHeader, repeated writeFrame, then close.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tag;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.IGoal;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TriConsumer;

public class OccDataWriter implements Serializable, Closeable
{
	private static final long serialVersionUID = 1L; //increment when the structure of this class itself changes (i.e. variable added)
	/**
	 * Static initializers run in source order, so T is 0, ID is 1 and so on up to LOC at 9, giving
	 * s_numCols 10; header and rows both use these constants, which keeps them aligned.
	 */
	private static int s_col = 0;
	private static final int T = s_col++;
	private static final int ID = s_col++;
	private static final int NAME = s_col++;
	private static final int ACTIVE = s_col++;
	private static final int X = s_col++;
	private static final int Y = s_col++;
	private static final int Z = s_col++;
	private static final int V = s_col++;
	private static final int DIST = s_col++;
	private static final int LOC = s_col++;
	private static final int s_numCols = s_col;
	
	private KB d_kb;
	private OccAgent d_oa;
	private SerializedOutputStream d_stream;
	private transient PrintStream d_out;
	
	/**
	 * Tags to write. Recomputed after deserialization.
	 */
	private transient List<Tag> d_tags;
	
	public OccDataWriter(KB kb, OccAgent oa)
	{
		d_kb = kb;
		d_oa = oa;
		d_out = null;
		
		
		String fileName = kb.getParams().out_occ_individual;
		// For example id 42 and name bob give 00042_bob, which replaces every {id} in the
		// configured path.
		String idName = String.format("%05d_%s", d_oa.getOcc().id, d_oa.getOcc().name);
		fileName = fileName.replace("{id}", idName);
		
		d_stream = new SerializedOutputStream(fileName);
		// Computed once; writeHeader and writeFrame both iterate this list in the same order so
		// tag columns line up.
		d_tags = calcPossibleTags(kb, oa);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// defaultReadObject must run first because it restores d_kb and d_oa, which the tag
		// calculation reads.
		d_tags = calcPossibleTags(d_kb, d_oa);
	}
	
	/**
	 * Calculate tags that this occupant could ever have: the room tags plus any tags its behavior can apply.
	 */
	private List<Tag> calcPossibleTags(KB kb, OccAgent oa)
	{
		Set<Tag> tags = new LinkedIdentityHashSet<>();
		// Room tags go in before behavior tags, and the set's iteration order becomes the column
		// order.
		tags.addAll(kb.getRoomTags());
		
		for(IGoal g : oa.getOcc().behavior)
		{
			if(g instanceof ChangeTagGoal)
			{
				ChangeTagGoal cg = (ChangeTagGoal)g;
				// Goals with any other operator add nothing.
				if(cg.operator == ChangeTagGoal.Op.TAG)
				{
					tags.addAll(cg.tags); //see if it's a tag (not a untag)
				}
			}
		}
		
		return new ArrayList<>(tags);
	}
	
	public OccAgent getAgent()
	{
		return d_oa;
	}

	public void open(Param params) throws FileNotFoundException
	{
		d_out = Output.openTxtStream(d_stream);
	}
	
	@Override
	public void close()
	{
		Output.close(d_out);
	}
	
	/**
	 * Prefills so fixed columns can be filled by index with set; extra columns are then appended
	 * with add.
	 */
	private static <T> List<T> initList(int size, T val)
	{
		List<T> list = new ArrayList<>(size);
		for(int i=0; i < size; i++)
			list.add(val);
		
		return list;
	}
	
	private static String escape(String s)
	{
		// Doubles inner quotes and wraps the result, so a"b becomes "a""b".
		s = s.replace("\"", "\"\"");
		s = "\"" + s + "\"";
		return s;
	}
	
	/**
	 * Writes the column name line and the unit line.
	 */
	public void writeHeader()
	{
		List<String> columns = initList(s_numCols, "");
		List<String> units = initList(s_numCols, "");
		
		TriConsumer<Integer, String, String> setColumn = (i, name, unit) -> {
			columns.set(i, name);
			units.set(i, unit);
		};
		
		setColumn.accept(T, 		"t", 			"s");
		setColumn.accept(ID, 		"id", 			"");
		setColumn.accept(NAME, 		"name", 		"");
		setColumn.accept(ACTIVE, 	"active", 		"");
		setColumn.accept(X, 		"x", 			"m");
		setColumn.accept(Y, 		"y", 			"m");
		setColumn.accept(Z, 		"z", 			"m");
		setColumn.accept(V, 		"v", 			"m/s");
		setColumn.accept(DIST, 		"distance", 	"m");
		setColumn.accept(LOC, 		"location", 	"");
		
		// Tag columns follow LOC, then quantity columns; writeFrame appends its cells in this same
		// order.
		for(Tag tag : d_tags)
		{
			columns.add(tag.name);
			units.add("");
		}
		
		for(OccEnvData.QInfo q : d_kb.getOccEnvData().getSupportedQuantities().values())
		{
			columns.add(q.fdsName);
			units.add(q.unit);
		}
		
		// Every header cell is quoted, so an empty unit is written as "".
		columns.replaceAll(OccDataWriter::escape);
		units.replaceAll(OccDataWriter::escape);
		
		
		String sLine = String.join(",", columns);
		String sUnit = String.join(",", units);
		
		d_out.println(sLine);
		d_out.println(sUnit);
		d_out.flush();
	}
	
	/**
	 * Returns tag which was unexpectedly applied to the agent
	 */
	private Tag getUnexpectedTag()
	{
		// Returns the first non-predefined tag on the agent that is absent from d_tags, or null if
		// there is none.
		for(Tag t : d_kb.getTags())
		{
			if(t.predefined)
				continue; //don't care
			
			if(t.isTagged(d_oa) && !d_tags.contains(t))
				return t;
		}
		
		return null;
	}
	
	
	private static String strFormatValue(String format, String noValue, double value)
	{
		// The English locale forces a '.' decimal point, so a number never adds a stray comma to
		// the row.
		return Double.isNaN(value) ? noValue : String.format(Locale.ENGLISH, format, value);
	}
	private static String format(boolean b)
	{
		return b ? "1" : "0";
	}
	
	private static String format(String s)
	{
		return escape(s);
	}
	
	private static String format(int i)
	{
		return Integer.toString(i);
	}
	
	private static String format(double d)
	{
		// NaN becomes a single space; otherwise six decimals, so 1.5 gives 1.500000.
		return strFormatValue("%f", " ", d);
	}
	
	/**
	 * The cell lambdas pass Object, so this picks the overload by runtime type; null becomes an
	 * empty cell and other types use toString.
	 */
	private static String format(Object obj)
	{
		if(obj instanceof Double)
			return format((double)(Double)obj);
		if(obj instanceof Boolean)
			return format((boolean)(Boolean)obj);
		if(obj instanceof String)
			return format((String)obj);
		if(obj == null)
			return "";
		return obj.toString();
	}

	
	public void writeFrame(double t)
	{
		String n = d_oa.getOcc().name;
		ANode node = d_oa.getOcc().curNode;
		String loc = node == null ? "" : node.name;
		
		// Every fixed index is set below; a cell left null would be joined as the text null.
		List<String> dat = initList(s_numCols, null);
		
		BiConsumer<Integer, Object> setCell = (i, s) -> {	dat.set(i, format(s)); 	};
		Consumer<Object> addCell = s -> {	dat.add(format(s)); 	};
		
		// t is boxed to Double, so it is written through the %f format.
		setCell.accept(T, 	t);
		setCell.accept(ID, 	d_oa.getId());
		setCell.accept(NAME, 	n);
		setCell.accept(ACTIVE, d_oa.isActive());
		setCell.accept(X, 	d_oa.getPos().x);
		setCell.accept(Y, 	d_oa.getPos().y);
		setCell.accept(Z, 	d_oa.getPos().z);
		setCell.accept(V, 	d_oa.getVel().length());
		setCell.accept(DIST,  d_oa.getOcc().totalDistanceMeters);
		setCell.accept(LOC, 	loc);
		
		// Only checked when assertions are enabled; otherwise an unexpected tag just gets no
		// column.
		assert getUnexpectedTag() == null : "The agent was tagged with an unexpected tag: " + getUnexpectedTag();
		
		for(Tag tag : d_tags)
			addCell.accept(tag.isTagged(d_oa));
		
		
		OccEnvData oenv = d_kb.getOccEnvData();
		Map<?, OccEnvData.QInfo> quantities = oenv.getSupportedQuantities();
		Map<OccEnvData.QInfo, ?> values = oenv.getValues(d_oa);
		for(OccEnvData.QInfo quantity : quantities.values())
		{
			// Past the FDS end time the cells are empty, yet the column count stays the same.
			if(t < d_kb.getFdsOutputData().getEndTime())
				addCell.accept(values.get(quantity));
			else
				addCell.accept(null); //write empty data if we're simulating longer than fds data
		}
	
		d_out.println(String.join(",", dat));
		// Flushing after each row keeps the file current while the simulation runs.
		d_out.flush();
	}
	
	private static boolean isNumeric(String s)
	{
		NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
		ParsePosition pos = new ParsePosition(0);
		f.parse(s,  pos);
		return s.length() == pos.getIndex();
	}
	
	

}
