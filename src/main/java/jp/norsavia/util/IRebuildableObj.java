package jp.norsavia.util;

/**
 * Component configured from an AttrContext that can be torn down and rebuilt.
 */
public interface IRebuildableObj
{
	public void init(AttrContext attrContext);

	/**
	 * StdThread.destroy() fills this role by shutting its worker down.
	 */
	public void destroy();

	public void rebuild();
}
