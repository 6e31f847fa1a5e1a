package jp.norsavia.util;

/**
 * Hands out two labels in a fixed ratio: with (3, "A", 5, "B") each cycle of 8 calls gives "A"
 * three times, then "B" five times.
 */
public class RatioScheduler
{
	private final int first_count;
	private final String first_label;
	private final int cycle_len;
	private final String second_label;
	private int step = 0;

	public RatioScheduler(int first_count, String first_label, int second_count, String second_label)
	{
		this.first_count = first_count;
		this.first_label = first_label;
		this.cycle_len = first_count + second_count;
		this.second_label = second_label;
	}

	public String getNextRation()
	{
		String ret_label = (step < first_count) ? first_label : second_label;
		// step cycles from 0 to cycle_len - 1; the first first_count steps of each cycle give
		// first_label.
		step = (step + 1) % cycle_len;
		return ret_label;
	}
}
