package jp.norsavia.weppli;

/**
 * Provides access to session state for a particular client.
 *
 * @see jp.norsavia.weppli.AWeblet
 */
public interface IHttpSessionContext {
	/**
	 * returns creation time of this session context.
	 *
	 * @return A 'long' value which represents the creation time of this session context.
	 */
	public long getCreationTime();

	/**
	 * returns the id of this session context.
	 *
	 * @return A String value which represents the session id of this session context.
	 */
	public String getSessionId();

	/**
	 * returns the last accessed time of this session context.
	 *
	 * @return A 'long' value which represents the last accessed time of this session context.
	 */
	public long getLastAccessedTime();

	/**
	 * returns MaxInactiveInterval time of this session context.
	 *
	 * @return A 'long' value which represents the MaxInactiveInterval time of this session context.
	 */
	public long getMaxInactiveInterval();

	/**
	 * Mark this session context as invalid. By calling this method user can invalidated the
	 * session context immediately without waiting for it to expire.
	 */
	public void invalidate();

	/**
	 * @return true if this session context is new for the client related to this object,
	 *         false otherwise.
	 */
	public boolean isNew();

	/**
	 * Gets the weppli context associated with this session context.
	 *
	 * @return Weppli context associated with this session context.
	 * @see IWeppliContext
	 */
	public Object getContext();

	/**
	 * returns the value of the given attribute name of this session context.
	 *
	 * @param name Attribute name whose value is required.
	 * @return An Object representation of the value of the
	 *         given attribute name of this session context.
	 */
	public Object getAttr(String name);

	/**
	 * @return it returns an array of attribute names available in this session context.
	 */
	public String[] getAttrNames();

	/**
	 * Sets an attribute within this session context.
	 *
	 * @param name        Name of the attribute to be set.
	 * @param attr_value_obj Object value of the attribute to be set.
	 */
	public void setAttr(String name, Object attr_value_obj);

	/**
	 * removes an attribute from this session context.
	 *
	 * @param name Name of the attribute to be removed.
	 */
	public void removeAttr(String name);

	/**
	 * Locks the session context. A session context should be locked before calling
	 * any methods on it and unlocked afterwards.
	 * <p/>
	 * A session context need not be locked if it is newly created and not yet attached
	 * with any anchors of the outside world.
	 */
	public void lock();

	/**
	 * Unlocks the session context. A session context should be locked before calling
	 * any methods on it and unlocked afterwards. A session context need not be locked
	 * if it is newly created and not yet attached with any anchors of the outside world.
	 */
	public void unlock();
}
