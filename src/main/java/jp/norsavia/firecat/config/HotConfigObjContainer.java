package jp.norsavia.firecat.config;

import java.util.Vector;

import jp.norsavia.util.GenericNodeList;
import jp.norsavia.util.OrderedObjDictionary;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A container for IHotConfigurableObj's.<br>
 * <br>
 * An IHotConfigurableObj matches a <code>Node</code> when the node name equals
 * its element name and, if it has an identity attribute, the node's attribute
 * value equals its identity attribute value.<br>
 * <br>
 * Changes made between beginConfig() and commitConfig()/rollbackConfig()
 * are recorded so they can be committed or undone.<br>
 *
 */
public class HotConfigObjContainer
	{
	/* String=> key_name, IHotConfigurableObj=> obj */
	OrderedObjDictionary objDictionary = null;

	// Rollback Info
	Vector newHotConfigObjVector;
	/**
	 * Objects removed during an open transaction; they are destroyed only on commit, so a rollback
	 * can put them back.
	 */
	Vector oldHotConfigObjVector;
	/**
	 * Snapshot of the dictionary keys taken at beginConfig(); rollbackConfig() uses it to pick
	 * which objects to roll back.
	 */
	private Object[] old_configObjKey_arr = null;
	private Object[] old_configObj_arr = null;
	/**
	 * True between beginConfig() and commitConfig()/rollbackConfig(); adds and removes are
	 * recorded only while it is set.
	 */
	boolean fg_in_config_tx = false;

	public HotConfigObjContainer()
		{
		this.objDictionary = new OrderedObjDictionary();
		this.oldHotConfigObjVector = new Vector();
		this.newHotConfigObjVector = new Vector();
		}

	/** -- Container Config TX -- **/

	public void beginConfig()
		{
		synchronized( this )
			{
			if( !this.fg_in_config_tx )
				{
				// Taken only when no transaction is open, so a nested beginConfig() keeps the
				// first snapshot.
				this.old_configObjKey_arr = this.objDictionary.getKeys();
				this.old_configObj_arr = this.objDictionary.getValues();
				this.fg_in_config_tx = true;
				}
			}
		}

	/**
	 * Commits every object currently held, then destroys the ones removed during the transaction.
	 * Does nothing when no transaction is open.
	 */
	public void commitConfig()
		{
		synchronized( this )
			{
			if( this.fg_in_config_tx )
				{
				int size = this.objDictionary.size();

				for( int i = 0; i < size; ++i )
					{
					// call IHotConfigurableObj's commit
					( (IHotConfigurableObj)this.objDictionary.getValueAt( i ) ).commitConfig();
					}

				// Delete ALL removed hotConfigObjs
				this.destroyHotConfigObjInVector( this.oldHotConfigObjVector );

				// Cleared after destroying so a later transaction does not destroy the same
				// objects twice.
				this.oldHotConfigObjVector.removeAllElements();
				this.newHotConfigObjVector.removeAllElements();

				// clear old objs;
				this.old_configObjKey_arr = null;
				this.old_configObj_arr = null;

				this.fg_in_config_tx = false;
				}
			}
		}

	/**
	 * Rolls back only objects whose key was in the snapshot and is still present, then destroys
	 * objects added during the transaction. Removed objects are put back into the dictionary and
	 * added objects are taken out of it first.
	 */
	public void rollbackConfig()
		{
		synchronized( this )
			{
			if( this.fg_in_config_tx )
				{
				// Take newly made objs out of the dictionary
				for( int i = 0; i < this.newHotConfigObjVector.size(); i++ )
					{
					this.objDictionary.removeValue( this.getKey_nameForIHotConfigurableObj(
							(IHotConfigurableObj)this.newHotConfigObjVector.get( i ) ) );
					}

				// Put removed objs back into the dictionary
				for( int i = 0; i < this.oldHotConfigObjVector.size(); i++ )
					{
					IHotConfigurableObj removedHotConfigObj = (IHotConfigurableObj)this.oldHotConfigObjVector.get( i );
					if( !this.newHotConfigObjVector.contains( removedHotConfigObj ) )
						{
						this.objDictionary.setValue( this.getKey_nameForIHotConfigurableObj( removedHotConfigObj ),
								removedHotConfigObj );
						}
					}

				// The snapshot array is non-null here because fg_in_config_tx is only set together
				// with it.
				int size = this.old_configObjKey_arr.length;

				for( int i = 0; i < size; i++ )
					{
					IHotConfigurableObj existingHotConfigObj = (IHotConfigurableObj)
							this.objDictionary.getValue( this.old_configObjKey_arr[i] );

					// Rollback the existing element
					if( existingHotConfigObj != null )
						{
						existingHotConfigObj.rollbackConfig();
						}

					}

				// Delete ALL Newly Made Stuff
				this.destroyHotConfigObjInVector( this.newHotConfigObjVector );

				this.oldHotConfigObjVector.removeAllElements();
				this.newHotConfigObjVector.removeAllElements();

				// clear old objs;
				this.old_configObjKey_arr = null;
				this.old_configObj_arr = null;

				this.fg_in_config_tx = false;
				}
			}

		}

	/**
	 * Returns the held objects that match some node in the list, in node order.
	 */
	public HotConfigObjList getExistingHotConfigObjListFromNodeList( NodeList nodeList )
		{
		// Use GenericHotConfigObjList
		GenericHotConfigObjList genericHotConfigObjList = new GenericHotConfigObjList();

		int size = nodeList.getLength();

		for( int i = 0; i < size; ++i )
			{
			IHotConfigurableObj hotConfigObj = this.getHotConfigObjForNode( nodeList.item( i ) );

			// this is an already existing ReConfig
			if( hotConfigObj != null )
				{
				genericHotConfigObjList.add( hotConfigObj );
				}
			}
		return genericHotConfigObjList;
		}

	public NodeList getExistingHotConfigNodeListFromNodeList( NodeList nodeList )
		{
		GenericNodeList genericHotConfigNodeList = new GenericNodeList();

		int size = nodeList.getLength();
		for( int i = 0; i < size; i++)
			{
			IHotConfigurableObj hotConfigObj = this.getHotConfigObjForNode( nodeList.item( i ) );

			// this is an already existing ReConfig
			if( hotConfigObj != null )
				{
				genericHotConfigNodeList.add( nodeList.item( i ) );
				}
			}
		return genericHotConfigNodeList;
		}

	/**
	 * Returns held objects with no matching node in the list, i.e. those dropped from the new
	 * configuration.
	 */
	public HotConfigObjList getDeletedHotConfigObjListFromNodeList( NodeList nodeList )
		{
		// Use GenericHotConfigObjList
		GenericHotConfigObjList genericHotConfigObjList = new GenericHotConfigObjList();

		int size = this.objDictionary.size();

		for( int i = 0; i < size; ++i )
			{
			IHotConfigurableObj hotConfigObj = (IHotConfigurableObj)this.objDictionary.getValueAt( i );

			Node existing_node = this.getNodeFromNodeListForHotConfigObj( nodeList , hotConfigObj );

			// No node found for the existing old hotConfigObj. This Obj is removed.
			if( existing_node == null )
				{
				genericHotConfigObjList.add( hotConfigObj );
				}
			}

		return genericHotConfigObjList;
		}

	/**
	 * Nodes that match no held object; these still need an object to be built.
	 */
	public NodeList getNewHotConfigNodeListFromNodeList( NodeList nodeList )
		{
		GenericNodeList genericNodeList = new GenericNodeList();

		int size = nodeList.getLength();

		for( int i = 0; i < size; ++i )
			{
			IHotConfigurableObj hotConfigObj = this.getHotConfigObjForNode( nodeList.item( i ) );

			// No IHotConfigurableObj for this node, this is a new one
			if( hotConfigObj == null )
				{
				genericNodeList.add( nodeList.item( i ) );
				}
			}

		return genericNodeList;
		}

	/**
	 * Destroys each object in the vector; the caller clears the vector afterwards.
	 */
	private void destroyHotConfigObjInVector( Vector configObjVector )
		{
		int size = configObjVector.size();

		for( int i = 0; i < size; i++)
			{
			// destroy each Obj
			( (IHotConfigurableObj)configObjVector.get(i) ).destroy();
			}
		}

	/**
	 * Adds every obj in the array.
	 *
	 * @param hotConfigObj_arr
	 */
	public void addNewHotConfigObj( IHotConfigurableObj[] hotConfigObj_arr )
			throws ConfigException
		{
		synchronized( this )
			{
			// add all hotConfigObj in the array
			for( int i = 0; i < hotConfigObj_arr.length; i++ )
				{
				this.addNewHotConfigObj( hotConfigObj_arr[i] );
				}
			}
		}

	/**
	 * Adds the obj; throws if an obj with the same key already exists.
	 *
	 * @param hotConfigObj
	 * @throws jp.norsavia.util.config.ConfigException
	 */
	public void addNewHotConfigObj( IHotConfigurableObj hotConfigObj )
			throws ConfigException
		{
		synchronized( this )
			{
			// Key is element name + "." + identity value, e.g. "servlet.main", or
			// "servlet.default" when the identity value is null.
			String hotConfigObj_key_name = this.getKey_nameForIHotConfigurableObj( hotConfigObj );

			// check for duplicate
			if( this.objDictionary.hasKey( hotConfigObj_key_name ) )
				{
				String i18n_str = "Duplicate Node At: ";
				throw new ConfigException( i18n_str + hotConfigObj_key_name );
				}

			// No duplication
			this.objDictionary.setValue( hotConfigObj_key_name, hotConfigObj );

			// record the modification
			if( this.fg_in_config_tx ) this.newHotConfigObjVector.add( hotConfigObj );
			}
		}

	public void removeHotConfigObjs( HotConfigObjList hotConfigObjList )
		{
		// remove all configObj in HotConfigObjList
		synchronized( this )
			{
			int size = hotConfigObjList.getLength();

			for( int i = 0; i < size; i++ )
				{
				this.removeHotConfigObj( hotConfigObjList.getItemAt( i ) );
				}
			}
		}

	public void removeHotConfigObj( IHotConfigurableObj hotConfigObj )
		{
		synchronized( this )
			{
			this.objDictionary.removeValue( this.getKey_nameForIHotConfigurableObj(hotConfigObj) );

			// record the deletion
			if( this.fg_in_config_tx ) this.oldHotConfigObjVector.add( hotConfigObj );
			}
		}

	/**
	 * Calls updateConfig() for every node in the list.
	 *
	 * @param hotNodeList
	 */
	public void updateConfigs( NodeList hotNodeList ) throws ConfigException
		{
		synchronized( this )
			{
			int size = hotNodeList.getLength();

			for( int i = 0; i < size; i++ )
				{
				this.updateConfig( hotNodeList.item(i) );
				}
			}
		}

	/**
	 * Starts the object's own transaction before updating it; nodes matching no held object are
	 * silently skipped.
	 */
	public void updateConfig( Node configNode ) throws ConfigException
		{
		synchronized( this )
			{
			try
				{
				// Find the existing HotConfigurableObj by attr for the node
				IHotConfigurableObj hotConfigObj = this.getHotConfigObjForNode( configNode );

				// Found an configurable object.
				if( hotConfigObj != null )
					{
					hotConfigObj.beginConfig();
					hotConfigObj.updateConfig( configNode );
					}
				}
			catch( ConfigException ce )
				{
				throw ce;
				}
			}
		}

	/**
	 * Builds the dictionary key: element name, ".", then the identity attribute value or "default".
	 * @return String
	 */
	public String getKey_nameForIHotConfigurableObj( IHotConfigurableObj hotConfigObj )
		{
		String idt_attr_value = hotConfigObj.getIdt_attr_value();
		// A null identity value maps to "default", so two objects without identity and the same
		// element name collide as duplicates.
		if( idt_attr_value == null ) idt_attr_value = "default";
		return hotConfigObj.getElement_name() + "." + idt_attr_value;
		}

	public IHotConfigurableObj getHotConfigObjForNode( Node configNode )
		{
		synchronized( this )
			{
			IHotConfigurableObj ret_hotConfigObj = null;

			String config_node_name = configNode.getNodeName();

			int size = this.objDictionary.size();
			for( int i = 0; i < size; i++ )
				{
				// Name match
				IHotConfigurableObj temp_hotConfigObj = (IHotConfigurableObj)this.objDictionary.getValueAt( i );

				// Returns the first match in dictionary order; an object without an identity
				// attribute matches any node of that element name.
				if( config_node_name.equals( temp_hotConfigObj.getElement_name() ) )
					{
					// Node name Passed,But no idt_attr !!
					if( !temp_hotConfigObj.hasIdt_attr() )
						{
						ret_hotConfigObj = temp_hotConfigObj;
						return ret_hotConfigObj;
						}

					// 2nd Pass
					String config_node_value = ( (Element)configNode).getAttribute( temp_hotConfigObj.getIdt_attr_name() );

					// DOM getAttribute returns "" for a missing attribute, so a node lacking it
					// matches only an object whose identity value is "".
					if( config_node_value.equals( temp_hotConfigObj.getIdt_attr_value() ) )
						{
						ret_hotConfigObj = temp_hotConfigObj;
						return ret_hotConfigObj;
						}
					}
				}

			// No match Found
			return ret_hotConfigObj;
			}
		}

	/**
	 * Mirror of getHotConfigObjForNode: finds the first node in the list matching the given
	 * object.
	 */
	public Node getNodeFromNodeListForHotConfigObj( NodeList nodeList, IHotConfigurableObj hotConfigObj )
		{
		synchronized( this )
			{
			Node ret_node = null;

			int size = nodeList.getLength();
			for( int i = 0; i < size; i++ )
				{
				ret_node =  nodeList.item( i );

				String ret_node_name = ret_node.getNodeName();

				// Name match
				if( ret_node_name.equals( hotConfigObj.getElement_name() ) )
					{
					// Node name Passed,But no idt_attr !!
					if( !hotConfigObj.hasIdt_attr() )
						return ret_node;

					// 2nd Pass
					String ret_node_value = ( (Element)ret_node ).getAttribute( hotConfigObj.getIdt_attr_name() );

					if( ret_node_value.equals( hotConfigObj.getIdt_attr_value() ) )
						return ret_node;
					}
				}

			// No match Found
			return null;
			}
		}

	/**
	 * Destroys every held object but leaves the dictionary and any open transaction state
	 * unchanged, and takes no lock.
	 */
	public void destroy()
		{
		int size = this.objDictionary.size();

		for( int i = 0; i < size; i++ )
			{
			( (IHotConfigurableObj)this.objDictionary.getValueAt( i ) ).destroy();
			}
		}

	}
