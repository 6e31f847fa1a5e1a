// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

/**
 * Script null; Utils maps it to Java null.
 */
public final class ESNull extends ESValue
{
	public String toString()
	{
		return "null";
	}
}
