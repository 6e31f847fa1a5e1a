// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

public final class ESNumber extends ESValue
{
	private final double value;

	public ESNumber(double value)
	{
		this.value = value;
	}

	/**
	 * Whole numbers come back as Integer or Long, so that printing them gives "3", not "3.0".
	 */
	public Object toJavaObject()
	{
		if (value == (int) value)
			return Integer.valueOf((int) value);
		if (value == (long) value)
			return Long.valueOf((long) value);
		return Double.valueOf(value);
	}

	public String toString()
	{
		return toJavaObject().toString();
	}
}
