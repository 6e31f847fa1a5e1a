/*
 * A hot-configurable object that also hands out a context object.
 */
package jp.norsavia.firecat.config;

public interface IContextCarton
		extends IHotConfigurableObj
	{
	public Object getContext();
	}
