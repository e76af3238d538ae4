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

	/** The rendered table text. */
	@Override
	public String toString()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
