package jp.norsavia.weppli;

/**
 * Moves a request to another weblet. forward hands over the response; include embeds the target's
 * output in the current one.
 */
public interface IRequestDispatcher {

    /**
     * Dispatch params set on this dispatcher travel with the forwarded or included request.
     */
    public void forward(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse);

    public void include(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse);

    /**
     * @param var_name Name of the dispatch param whose value is required.
     * @see #setDispatchParam
     */
    public String getDispatchParam(String var_name);


    /**
     * Adds a dispatch param.
     *
     * @param var_name    Name of the dispatch param.
     * @param var_obj_new Value of the dispatch param to be added.
     * @see #setDispatchParam
     */
    public void addDispatchParam(String var_name, String var_obj_new);

    /**
     * @param var_name    Name of the dispatch param.
     * @param var_obj_new Value of the dispatch param to be set.
     * @see #getDispatchParam
     */
    public void setDispatchParam(String var_name, String var_obj_new);

    /**
     * Removes the dispatch param with the given name.
     *
     * @param var_name Name of the dispatch param to be removed.
     * @see #setDispatchParam
     */
    public void removeDispatchParam(String var_name);

    /**
     * Provides access to the names of all the dispatch params.
     *
     * @return Returns the unique names of the dispatch params.
     * @see #addDispatchParam
     */
    public String[] getUniqueDispatchParamNames();

}
