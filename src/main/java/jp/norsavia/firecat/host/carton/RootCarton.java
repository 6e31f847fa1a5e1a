/*
 * Top-level carton matched against the DOM document node itself. It has no attributes and does no
 * processing of its own. Its only children are Host elements; each becomes a HostCarton that is
 * initialized, configured from its node and committed before it is returned. Text and comment
 * nodes are skipped, and any other element name raises a ConfigException. init runs once per
 * instance and derives the priority passed to each host.
 */
package jp.norsavia.firecat.host.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.config.carton.ACartonBase;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * ルートの設定ノードからHostCartonを生成する、Hotコンテナ
 */
public class RootCarton extends ACartonBase
{
	/******************************************************
	 * 
	 *            フィールド
	 * 
	 *****************************************************/
	
	/* init引数格納用 */
	private AttrContext initAttrContext = null;

	/* init引数から抽出した代入済みの変数 */
	private String hierarchy_priority_str = "";
	
	/**
	 * Set at the end of init so that later init calls return without doing anything.
	 */
	private boolean fg_class_inited = false;
	

	/******************************************************
	 * 
	 *                IHotConfigurableオーバーライドメソッド
	 * 
	 *******************************************************/
	/* public、protected */
	public void init(AttrContext p_initAttrContext)
	{
    	synchronized(this)
    	{
			// クラス初期化済みの時は何もしない
			if(fg_class_inited)
				return;
	    	
			initAttrContext = p_initAttrContext;

			// For example, a parent priority of "0" gives hosts the priority "1".
			hierarchy_priority_str = Integer.parseInt((String)p_initAttrContext.getAttr("parent_hierarchy_priority")) + 1 + "";
			
			/* このクラスでは変数なし */
			element_name = "#document";
			hotAttrContainer = new HotAttrContainer();
			hotConfigObjContainer = new HotConfigObjContainer();
			
    		/* クラス初期化フラグをオンにする */
    		fg_class_inited = true;
    	}
	}


	/* protected */
	/* Carton独自の処理無し */
	protected void processBeforeUpdateChildNodes()
	throws ConfigException
	{
		// 何もしない
	}


	/* Carton独自の処理無し */
	protected void processAfterUpdateChildNodes()
	throws ConfigException
	{
		// 何もしない
	}


	/** HostノードからHostCartonを生成し、設定を確定する。
	 * 
	 * @return IHotConfigurableObj
	 * @throws ConfigException 想定外のノードの場合。
	 */
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
	throws ConfigException
	{
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		
		/* TEXTノード、コメントノード */
		if(new_node_name.equals("#text") || new_node_name.equals("#comment")){}
		else if(new_node_name.equals("Host"))
		{
			// Copied per Host so that the priority override does not alter the stored
			// initAttrContext.
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new HostCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
			// Committed here, so each host's configuration is final by the time it is returned.
			ret_hotConfigurable.commitConfig();
		}
		else
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		
		return ret_hotConfigurable;
	}


	/** 処理無し
	 * 
	 */
	protected void processDestroy(){}
}
