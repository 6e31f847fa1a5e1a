// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

public final class ESString extends ESValue
{
	private final String value;

	public ESString(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return value;
	}
}
