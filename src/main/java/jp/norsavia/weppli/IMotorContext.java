package jp.norsavia.weppli;

/**
 * Context of the motor. Holds attributes and init parameters.
 */
public interface IMotorContext {
	/**
	 * @param name - Name of the init parameter.
	 * @return a String representation of the value. Null if no such value exists.
	 */
	public String getInitAttr(String name);

	/**
	 * @return an array representing the init attrs.
	 * @see IWeppliContext
	 */
	public String[] getInitAttrNames();

	/**
	 * @param name - Name of the attribute.
	 * @return a Object which represents the value of attribute "name".
	 *         Null if no such attribute exists.
	 * @see IMotorContext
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
	 * @param name - Name of the attribute to be removed.
	 * @see IMotorContext
	 */
	public void removeAttr(String name);

	/**
	 * <p/>
	 * Binds an attribute in this context. Any attribute
	 * bound with the same name as
	 * a previous attribute is replaced.
	 *
	 * @param name     - Name of the attribute to be bound.
	 * @param var_obj  - Object value of the attribute to be bound.
	 * @see IWeppliContext
	 */
	public void setAttr(String name, Object var_obj);

	/**
	 * locks the MotorContext object.
	 */
	public void lock();

	/**
	 * unlocks the MotorContext object.
	 */
	public void unlock();
}
