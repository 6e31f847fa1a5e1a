package jp.norsavia.weppli;

/**
 * Per-weblet configuration given to IWeblet.initConfig; also the route to the weppli context.
 */
public interface IWebletConfig
{
    /**
     * Method returns the weblet's name.
     *
     * @return weblet's name.
     */
    public String getWebletName();

    /**
     * Returns a String containing the value of the named
     * initialization parameter, or null if the
     * parameter does not exist.
     *
     * @param var_name - Represents the name of the inital parameter
     *             whose value is required.
     * @return a String which represents the inital parameter.
     */
    public String getInitAttr(String var_name);


    /**
     * Returns an array of String representations of names of
     * the weblet's initialization parameters,
     * or an empty array if the WebletConfig has no initialization parameters.
     *
     * @return A String array which represents the names of the weblet's
     *         initialization parameters.
     */
    public String[] getInitAttrNames();

    /**
     * Returns a IWeppliContext object of this weblet.
     *
     * @return returns a IWeppliContext object of this weblet.
     */
    public IWeppliContext getWeppliContext();

}
