// Stand-in for FESI (not the real library; written from this project's callers): hands the work on to Rhino.
package FESI.jslib;

/**
 * Java-side view of a script's global object.
 */
public interface JSGlobalObject
{
	Object eval(String script) throws JSException;

	Object getMember(String name);

	void setMember(String name, Object value);
}
