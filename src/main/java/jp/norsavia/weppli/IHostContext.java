package jp.norsavia.weppli;

/**
 * Context on the host level. Holds attributes and init parameters
 * and may give access to the motor context.
 */
public interface IHostContext {
    /**
     * Callers check this before getMotorContext(), which sits a level above the host.
     */
    public boolean isMotorContextAccessAllowed();

    /**
     * Meant to be used only when isMotorContextAccessAllowed() returns true.
     */
    public IMotorContext getMotorContext();

    /**
     * <p/>
     * Returns a String containing the value of the named
     * initialization parameter, or null if the
     * parameter does not exist.
     *
     * @param name Name of the init parameter.
     * @return a String representation of the value. Null if no such value exists.
     */
    public String getInitAttr(String name);

    /**
     * <p/>
     * Returns the names of the context's initialization parameters as a String array,
     * or an empty array if the context has no initialization parameters.
     *
     * @return The init attrs.
     * @see IWeppliContext
     */
    public String[] getInitAttrNames();

    /**
     * <p/>
     * Returns the value of a context attribute as a Object
     * or null if no attribute of the given name exists.
     *
     * @param name Name of the attribute.
     * @return A Object which represents the value of attribute 'name'.
     *         Null if no such attribute exists.
     * @see IHostContext
     */
    public Object getAttr(String name);

    /**
     * Returns an array containing the attribute names
     * available within this context.
     *
     * @return Attribute names.
     */
    public String[] getAttrNames();

    /**
     * Removes the attribute with the given name from
     * this context. After removal, subsequent calls to
     * {@link #getAttr} to retrieve the attribute's value
     * will return null.
     *
     * @param var_name Name of the attribute to be removed.
     * @see IHostContext
     */
    public void removeAttr(String var_name);

    /**
     * <p/>
     * Binds an attribute in this context. Any attribute
     * bound with the same name as
     * a previous attribute is replaced.
     *
     * @param var_name Name of the attribute to be bound.
     * @param var_obj  Object value of the attribute to be bound.
     * @see IWeppliContext
     */
    public void setAttr(String var_name, Object var_obj);

    /**
     * locks the HostContext object.
     */
    public void lock();

    /**
     * unlocks the HostContext object.
     */
    public void unlock();
}
