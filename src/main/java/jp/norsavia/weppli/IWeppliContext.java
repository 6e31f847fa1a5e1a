package jp.norsavia.weppli;

import java.io.InputStream;
import java.net.URL;

/**
 * This iWeppliContext object is responsible for managing the collection of all welets residing
 * in a weppli.
 */
public interface IWeppliContext {

    /**
     * Name of the weppli this context belongs to.
     */
    public String getWeppliName();
    /**
     * Returns the value of the attribute with the given name.
     *
     * @param varName - name of the attribute.
     * @return the value of the attribute, or null if no such attribute exists.
     * @see #setAttr
     */
    public Object getAttr(String varName);

    /**
     * Returns an array of the attribute names.
     *
     * @return an array of attribute names.
     */
    public String[] getAttrNames();

    /**
     * Removes the attribute with the given name.
     *
     * @param varName - Name of the attribute to be removed.
     * @see #setAttr
     */
    public void removeAttr(String varName);

    /**
     * Binds an attribute in this context.
     *
     * @param varName Name of the attribute to be set.
     * @param varObjNew Object value of the attribute to be set.
     */
    public void setAttr(String varName, Object varObjNew);

    /**
     * Gets the IWeppliContext object associated with the Weppli specified by name.
     *
     * @param webletName - name of the Weppli.
     * @return returns an object of type IWeppliContext.
     */
    public IWeppliContext getWeppliContext(String webletName);

    /**
     * Returns the MIME type for the given filename.
     *
     * @param fileName - name of a file to be checked for MIME type.
     * @return MIME type String if the mime type is known, otherwise null is returned.
     */
    public String getMimeType(String fileName);

    /**
     * Gets the list of all the resource paths under specified path in given folder.
     *
     * @param folderPathStr a String representing a folder
     * @return list of all paths (resource + folders) contained in folder specified.
     */
    public String[] getResourcePaths(String folderPathStr);

    /**
     * Gets the URL to resource mentioned in resourcePathStr.
     *
     * @param resourcePathStr a String representation of the resourcePathStr.
     * @return a URL which points to the weblet resource specified or null if no such resource was found.
     */
    public URL getResourceUrl(String resourcePathStr);

    /**
     * Gets an InputStream for the resource mentioned in resourcePathStr.
     *
     * @param resourcePathStr - path of a resource in weppli context.
     * @return a InputStream which can be used to read from the
     *         web-resource specified or null if no such resource was found.
     */
    public InputStream getResourceAsStream(String resourcePathStr);

    /**
     * Returns a IRequestDispatcher object for the given weblet path.
     *
     * @param webletPathStr - path of the weblet to dispatch to.
     * @return returns an object of type IRequestDispatcher.
     * @see IRequestDispatcher
     */
    public IRequestDispatcher getRequestDispatcher(String webletPathStr);

    /**
     * Returns a String containing the value of the named
     * initialization parameter, or null if the
     * parameter does not exist.
     *
     * @param param_name Name of the init parameter.
     * @return a String representation of the value. Null if no such value exists.
     */
    public String getInitAttr(String param_name);

    /**
     * Returns the names of the context's initialization parameters as a String array,
     * or an empty array if the WeppliContext has no initialization parameters.
     *
     * @return an array representing the init attrs.
     * @see IWeppliContext
     */
    public String[] getInitAttrNames();

    /**
     * Checks whether or not access from the weppli context to the host context is allowed.
     *
     * @return returns true if access to the host context is allowed, false otherwise.
     */
    public boolean isHostContextAccessAllowed();

    /**
     * Returns the host context.
     *
     * @return the host context.
     */
    public IHostContext getHostContext();

    /**
     * Locks this context object. It needs to be locked before calling any methods on the object and
     * unlocked afterwards.
     */
    public void lock();

    /**
     * Unlocks this context object.
     */
    public void unlock();

    /**
     * Creates an object of the given class name.
     */
    public Object createObject(String fullClassPathStr);

    /**
     * Writes the message (and the stack trace) to the event log.
     */
    public void log(String message);

    public void log(String message, Throwable t);
}
