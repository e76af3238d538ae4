package inferno.sim;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects rows of string cells and renders them as an aligned tab-separated table.
 */
public class TsvOutput
{
	private final List<String[]> d_rows = new ArrayList<>();

	/** Appends a row. */
	public void addRow(String[] cells)
	{
		d_rows.add(cells);
	}

	/** The rendered table text: each cell padded to its column's width, cells joined by tabs. */
	@Override
	public String toString()
	{
		List<Integer> widths = new ArrayList<>();
		for (String[] row : d_rows)
		{
			// Rows may differ in length. A row longer than all earlier ones adds its extra columns
			// here, one at a time.
			for (int i = 0; i < row.length; i++)
			{
				if (i == widths.size())
					widths.add(0);
				// Cells must not be null.
				widths.set(i, Math.max(widths.get(i), row[i].length()));
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String[] row : d_rows)
		{
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < row.length; i++)
			{
				if (i > 0)
					line.append('\t');
				// The width is at least 1, because a width of 0 would make an invalid format
				// string.
				line.append(String.format("%-" + Math.max(1, widths.get(i)) + "s", row[i]));
			}
			// This drops the padding after the last cell, along with any trailing blanks the cell
			// itself had.
			sb.append(line.toString().stripTrailing()).append(System.lineSeparator());
		}
		return sb.toString();
	}
}
