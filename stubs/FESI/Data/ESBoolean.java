// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

public final class ESBoolean extends ESValue
{
	private final boolean value;

	public ESBoolean(boolean value)
	{
		this.value = value;
	}

	public boolean booleanValue()
	{
		return value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}
}
