/*
 * Loads the settings of one web application ("Weppli") element under a host, binds them to a
 * WeppliContextCore, and builds a configuration object for each child element. init stores the
 * init context, works out the child priority and registers four attributes with their defaults.
 * processBeforeUpdateChildNodes finds the host's context for the mapping derived from
 * idt_web_context_path, or creates one. It then pushes the base path and the two flags into that
 * context and refreshes or reloads it. Child cartons get weppliContextCore as their listener, so
 * it must be set before createNewHotConfigObj runs, or they receive null. InitStrAttr children
 * report back through attrChanged and attrRemoved, which forward to the context's init attributes.
 */
package jp.norsavia.firecat.host.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.config.carton.ContentTypeMapCarton;
import jp.norsavia.firecat.config.carton.FilterCarton;
import jp.norsavia.firecat.config.carton.FilterMapCarton;
import jp.norsavia.firecat.config.carton.InitStrAttrCarton;
import jp.norsavia.firecat.config.carton.NCronCarton;
import jp.norsavia.firecat.config.carton.PageletCarton;
import jp.norsavia.firecat.config.carton.PageletMapCarton;
import jp.norsavia.firecat.config.carton.TagManagerCarton;
import jp.norsavia.firecat.config.carton.WebletCarton;
import jp.norsavia.firecat.config.carton.WebletMapCarton;
import jp.norsavia.firecat.host.HostContextCore;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.firecat.weppli.carton.AWeppliCarton;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * ウェブアプリケーションの設定をロードするクラス
 */
public class HostConfigWeppliCarton extends AWeppliCarton implements IStrAttrActionListener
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

	/* インスタンス変数 */
	private WeppliContextCore weppliContextCore = null;
	/**
	 * Parent host carton taken from the "hostCarton" init attribute; it supplies the
	 * HostContextCore when the context is first looked up or created.
	 */
	private IHostCarton iHostCarton = null;
	
	/**
	 * Makes init a one-time step per instance: later calls return at once and ignore the context
	 * they are given.
	 */
	private boolean fg_class_inited = false;
	
	/******************************************************
	 * 
	 *               IHotConfigurableオーバーライドメソッド
	 * 
	 *****************************************************/
	
	/* public、protected */
	
	public void init(AttrContext p_initAttrContext)
	{
    	// Locking on this keeps two concurrent init calls from both passing the flag check.
    	synchronized(this)
    	{
			// クラス初期化済みの時は何もしない
			if(fg_class_inited)
				return;
	    	
			initAttrContext = p_initAttrContext;

			// A child sits one level below its parent, so a parent priority of "2" gives "3" here.
			// A missing or non-numeric value throws before the flag is set, so init can be
			// retried.
			hierarchy_priority_str = Integer.parseInt((String)p_initAttrContext.getAttr("parent_hierarchy_priority")) + 1 + "";
			iHostCarton = (IHostCarton)p_initAttrContext.getAttr("hostCarton");
			
			// The context path is the attribute that identifies this element, and "Weppli" is the
			// element name it is matched against.
			idt_attr_name = "idt_web_context_path";
			element_name = "Weppli";
			hotAttrContainer = new HotAttrContainer();
			hotAttrContainer.addNewAttr("idt_web_context_path", "/", strValChecker);
			hotAttrContainer.addNewAttr("base_path", "WWWROOT/", strValChecker);
			hotAttrContainer.addNewAttr("fg_allow_linking", "false", boolValChecker);
			hotAttrContainer.addNewAttr("fg_allow_host_context_access", "false", boolValChecker);
			
			hotConfigObjContainer = new HotConfigObjContainer();
			
    		/* クラス初期化フラグをオンにする */
    		fg_class_inited = true;
    	}
	}


	/**
	 * Stays null until the first processBeforeUpdateChildNodes call has found or created the
	 * context.
	 */
	public WeppliContextCore getWeppliContextCore()
	{
		return weppliContextCore;
	}


	/* protected */
	
	/** 
	 * processBeforeUpdateChildNodes。コントロールファイルの設定を、
	 * インスタンス変数に反映させるメソッド。
	 */
	protected void processBeforeUpdateChildNodes()
	throws ConfigException
	{
		try
		{
			AppLogger.out.printlnDebug("Updating HostConfigWeppliCarton...");

			/*** 参照アトリビュートの取得 ***/
			String base_path = hotAttrContainer.getAttrValue("base_path");
			// Only the exact string "true" turns a flag on below; any other value sets it off.
			String fg_allow_linking = hotAttrContainer.getAttrValue("fg_allow_linking");
			String fg_allow_host_context_access = hotAttrContainer.getAttrValue("fg_allow_host_context_access");
			
			boolean fg_weppli_context_created = false;

			// The context is resolved only once, so later updates keep using it even if
			// idt_web_context_path changes.
			if(weppliContextCore == null)
			{
				HostContextCore hostContextCore = iHostCarton.getHostContextCore();
				
				String idt_web_context_path = hotAttrContainer.getAttrValue("idt_web_context_path");
				
				/* 末尾が"*"でなければ、必要なら"/"を追加してから"*"を追加 */
				String weppli_context_uri_path_map = idt_web_context_path;
				if(!weppli_context_uri_path_map.endsWith("*"))
				{
					if(!weppli_context_uri_path_map.endsWith("/"))
						weppli_context_uri_path_map += "/";
					weppli_context_uri_path_map += "*";
				}
				
				/* 既にインストール済みのコンテキストインスタンスがないか見てみる */
				weppliContextCore = hostContextCore.getWeppliContextCoreWithMapping(weppli_context_uri_path_map);
				// Reuses a context the host already has under the same mapping; a new one is built
				// only when none exists.
				if(weppliContextCore == null)
				{
					// Works on a copy so that hostContextCore and web_context_path are not written
					// into the stored initAttrContext that child cartons copy from.
					AttrContext temp_initAttrContext = initAttrContext.createCopy();
					temp_initAttrContext.setAttr("hostContextCore", hostContextCore);
					temp_initAttrContext.setAttr("web_context_path", idt_web_context_path);
					
					weppliContextCore = new WeppliContextCore();
					weppliContextCore.init(temp_initAttrContext);
					
					fg_weppli_context_created = true;
				}
			}
			
			// Applied on every update, so an edited base path also reaches a reused context.
			weppliContextCore.setBase_path(base_path);
			
			// Read before the flag is overwritten so that a change in linking can be detected
			// below.
			boolean fg_prev_allow_linking = weppliContextCore.getAllow_linking(); 
			if(fg_allow_linking.equals("true"))
				weppliContextCore.setAllow_linking(true);
			else
				weppliContextCore.setAllow_linking(false);
			
			if(fg_allow_host_context_access.equals("true"))
				weppliContextCore.setHostContextAccessAllowed(true);
			else
				weppliContextCore.setHostContextAccessAllowed(false);
			
			// Runs after the base path and flags are set so the rebuilt path reflects them.
			weppliContextCore.rebuildContextPath();
			
			// A reused context whose linking flag is unchanged only gets a repository refresh. A
			// newly created context, or a change such as false to true, gets a full reload.
			if(!fg_weppli_context_created && (fg_prev_allow_linking == weppliContextCore.getAllow_linking()))
				weppliContextCore.refreshContextRepositoriesAndClassLoader();	// リポジトリの更新をする
			else
				weppliContextCore.reloadContextRepositoriesAndClassLoader();	// 全パターンの更新をする。
		}
		catch(Exception e)
		{
			// Any failure in the steps above is reported as a ConfigException wrapping the cause.
			throw new ConfigException(e);
		}
	}


	protected void processAfterUpdateChildNodes()
	throws ConfigException
	{
		try
		{
			AppLogger.out.printlnDebug("End HostConfigWeppliCarton update.");
		}
		catch(Exception e)
		{
			throw new ConfigException("Creation of HostConfigWeppliCarton"
								+" - " + hotAttrContainer.getAttrValue("idt_weppli_name") + " failed: "
								+ e.getMessage());
		}
	}


	/** 子ノードに対応する設定オブジェクトを生成し、設定する。
	 * 
	 */
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
	throws ConfigException
	{
		// Picks the carton class from the child element name. Text and comment nodes produce no
		// object.
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		
		/* TEXTノード、コメントノード */
		if(new_node_name.equals("#text") || new_node_name.equals("#comment")){}	
		else if(new_node_name.equals("Filter"))
		{
			// Each branch follows the same pattern. It copies the init context, names
			// weppliContextCore as the listener, drops hostContextCore and sets the child
			// priority, then calls init, beginConfig and updateConfig in that order.
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new FilterCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("FilterMap"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new FilterMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("ContentTypeMap"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new ContentTypeMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("Weblet"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iWebletInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new WebletCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("WebletMap"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iWebletMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new WebletMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("Pagelet"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iPageletInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new PageletCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("PageletMap"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iPageletMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new PageletMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("NCron"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// NCron receives the context under the key "weppliContextCore" rather than under a
			// listener key.
			temp_initAttrContext.setAttr("weppliContextCore", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new NCronCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("TagManager"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iTagManagerInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				
			ret_hotConfigurable = new TagManagerCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("InitStrAttr"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			// The listener here is this carton, so the child's key/value changes reach the context
			// through attrChanged and attrRemoved.
			temp_initAttrContext.setAttr("iStrAttrActionListener", this);
				
			ret_hotConfigurable = new InitStrAttrCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else
		{
			// Any element name not handled above makes the whole update fail.
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}
		
		// Null for text and comment nodes.
		return ret_hotConfigurable;
	}


	protected void processDestroy()
	{
		// Destroys the context whether this carton created it or found it already installed on the
		// host.
		weppliContextCore.destroy();
	}
	
	
	/******************************************************
	 * 
	 *               IStrAttrActionListenerオーバーライドメソッド
	 * 
	 *****************************************************/
	public void attrChanged(String key, String value)
	{
		// Stores the changed pair as an init attribute of the context.
		weppliContextCore.setInitAttr(key, value);
	}
	
	
	public void attrRemoved(String key)
	{
		weppliContextCore.removeInitAttr(key);
	}

}
