package jp.norsavia.firecat.config;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * An object configured from a config <code>Node</code> that can be updated
 * at runtime within a begin/commit/rollback transaction.
 * It is matched to nodes by element name and an optional identity attribute.
 */
public interface IHotConfigurableObj
	{
	/***
	 * Initialize IHotConfigurableObj with the given attributes.<br>
	 * <br>
	 * @param attrContext
	 **/
	public void init( AttrContext attrContext );

	/**
	 * Get the Node Instance that is employed to configure this Obj.
	 */
	public Node getConfigNode();

	/**
	 * Update this Obj from the given Node
	 */
	public void updateConfig( Node configNode )
			throws ConfigException;

	/**
	 * Per-object transaction steps, driven by HotConfigObjContainer in the same
	 * begin/commit/rollback order.
	 */
	public void beginConfig();
	public void commitConfig();
	public void rollbackConfig();

	// Used to find the handles
	public String getElement_name();
	/**
	 * When false, matching uses the element name alone and the identity name and value are not
	 * consulted.
	 */
	public boolean hasIdt_attr();
	public String getIdt_attr_name();
	public String getIdt_attr_value();

	// Destroy this context
	public void destroy();
	}
