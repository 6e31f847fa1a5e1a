package jp.norsavia.weppli;

/**
 * Config handed to an IFilter at initConfig: its name, init parameters and the surrounding
 * context.
 */
public interface IFilterConfig {

	/**
	 * Returns the filter-name of this filter.
	 */
	public String getFilterName();

	/**
	 * <p/>
	 * Returns a String containing the value of the named
	 * initialization parameter, or null if the
	 * parameter does not exist.
	 *
	 * @param name Represents the name of the inital parameter
	 *             whose value is required.
	 * @return A String which represents the inital parameter.
	 */
	public String getInitAttr(String name);

	/**
	 * <p/>
	 * Returns the names of the initialization parameters as a String array,
	 * or an empty array if there are no initialization parameters.
	 *
	 * @return A String array which represents the names of the
	 *         initialization parameters.
	 * @see IWeppliContext
	 */
	public String[] getInitAttrNames();

	/**
	 * Gets the weppli context.
	 *
	 * @return Returns the context of the Weppli.
	 */
	public Object getContext();
}
