// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.Data;

/**
 * Root of the script values the Database extension passes around.
 */
public abstract class ESValue
{
}
