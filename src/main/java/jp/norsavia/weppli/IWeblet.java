package jp.norsavia.weppli;

/**
 * A class which implements this interface can respond to
 * a model 1 architecture web application.
 */
public interface IWeblet {
    /**
     * Called with the config parameters of this weblet.
     *
     * @param iWebletConfig a WebletConfig object which gathers the weblets config parameter
     *                      into one place for easy access.
     */
    public void initConfig(IWebletConfig iWebletConfig);

    /**
     * Services the client requests.
     *
     * @param iHttpWebletRequest  a weppli agnostic wrapper for HttpServletRequest.
     * @param iHttpWebletResponse a weppli agnostic wrapper for HttpServletResponse.
     */

    public void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse);

    /**
     * Called when the weblet is taken out of service.
     */
    public void destroy();

    /**
     * Returns the name of this weblet.
     *
     * @return A String representation of the name of the weblet.
     */
    public String getWebletName();

    /**
     * Returns the description of this weblet.
     *
     * @return A String representation of the description of the weblet.
     */
    public String getWebletDescription();

    /**
     * Method returns the weblet config associated with this weblet.
     *
     * @return weblet config associated with this weblet.
     */
    public IWebletConfig getWebletConfig();

}
