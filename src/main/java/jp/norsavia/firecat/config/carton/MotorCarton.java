/*
 * Keeps the Motor element's configuration live and applies it to the MotorContextCore. init runs
 * once, registers five attributes with their defaults and checkers, and obtains the MotorManager.
 * processBeforeUpdateChildNodes fetches the core on its first run, sets allow_linking from the
 * attributes, rebuilds the context path, and then either refreshes or reloads the class loader.
 * createNewHotConfigObj turns each child element into a child carton. Each child gets a copy of
 * the init context with a priority one higher and, in most branches, the core as its listener. The
 * child is initialised and updated at once. InitStrAttr events come back through attrChanged and
 * attrRemoved and are stored on the core.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorContextCore;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * Motorのコンフィグを動的に更新するためのクラス。<br>
 *
 */
public class MotorCarton extends ACartonBase implements
		IStrAttrActionListener {

	// このクラスの初期化時に渡されるAttrContext
	private AttrContext initAttrContext = null;
	/**
	 * Hierarchy priority given to every child carton, stored as a decimal string one above the
	 * parent's value. It stays empty until init succeeds.
	 */
	private String hierarchy_priority_str = "";
	
	// モータマネージャーへの参照
	private MotorManager motorManager = null;
	/**
	 * Fetched from the MotorManager on the first processBeforeUpdateChildNodes call and reused
	 * after that. It is null before then, and attrChanged, attrRemoved and the listener-passing
	 * branches of createNewHotConfigObj all read it.
	 */
	private MotorContextCore motorContextCore = null;
	
	// このクラスの初期化を一度だけにするためのフラグ
	private boolean fg_class_inited = false;
	
	public MotorCarton() {
	}
	
	/**
	 * 初期化処理。
	 * @param attrContext
	 */
	@Override
	public void init(AttrContext attrContext) {
		// Locking on this and testing the flag make init run only once. A second call, even from
		// another thread, is ignored, so the first AttrContext, attribute set and manager stay in
		// place.
		synchronized (this) {
			if( fg_class_inited == false ) {
				this.initAttrContext = attrContext;
				
				// The int addition happens before the string concatenation, so a parent value of
				// "2" gives 3 and then "3", not "21". A missing or non-numeric value makes
				// parseInt throw NumberFormatException, and init stops before the flag is set.
				this.hierarchy_priority_str = 
					 Integer.parseInt((String)attrContext.getAttr("parent_hierarchy_priority")) + 1 + "";
				this.element_name = "Motor";
		
				// 属性情報をコンテインするためのハッシュを初期化
				hotAttrContainer = new HotAttrContainer();
				
				// 属性を初期設定
				hotAttrContainer.addNewAttr("notify_email", "",strValChecker);
				hotAttrContainer.addNewAttr("notify_email_server", "",strValChecker);
				// Boolean attributes use boolValChecker and string attributes use strValChecker.
				// The middle argument is the value each attribute starts with.
				hotAttrContainer.addNewAttr("fg_do_gc_daily","false",boolValChecker);
				hotAttrContainer.addNewAttr("gc_execution_time","06:00:00",strValChecker);
				hotAttrContainer.addNewAttr("fg_allow_linking","false",boolValChecker);
	
				// 子孫ノードをコンテインするためのコンテナ
				hotConfigObjContainer = new HotConfigObjContainer();
	
				// モータマネージャーを取得
				motorManager = Motor.getMotorManager(attrContext.getAttr("privilege_key_obj"));
				// The flag is set only after every step above has succeeded, so if any step fails
				// part way, a later init call can try again.
				fg_class_inited = true;
			}
			
		}
	}
	
	/**
	 * Returns null until processBeforeUpdateChildNodes has fetched the core. MotorConfigHostCarton
	 * calls this when it builds its HostContextCore.
	 */
	public MotorContextCore getMotorContextCore() {
		return this.motorContextCore;
	}

	/**
	 * Applies the Motor element's own attributes in this order: fetch the core once, push
	 * allow_linking, rebuild the context path, then refresh or reload the loader.
	 */
	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		// XML Configuration中に置かれているタグに関する処理を行う
		String notify_email = hotAttrContainer.getAttrValue("notify_email");
		
		String notify_email_server = hotAttrContainer.getAttrValue("notify_email_server");
		
		String fg_do_gc_daily = hotAttrContainer.getAttrValue("fg_do_gc_daily");
		
		String gc_execution_time = hotAttrContainer.getAttrValue("gc_execution_time");
		
		String fg_allow_linking = hotAttrContainer.getAttrValue("fg_allow_linking");
		
		// Example: on the first run this becomes true, so the loader is reloaded. On a later run
		// where fg_allow_linking goes from "false" to "true", the comparison fails and the loader
		// is also reloaded. Only a later run with linking unchanged takes the refresh path.
		boolean fg_motor_context_created = false;
		if( motorContextCore == null ) {
			motorContextCore = motorManager.getMotorContextCore();
			fg_motor_context_created = true;
		}
		
		// 現在のallow_linkingの状態を取得
		boolean fg_prev_allow_linking = motorContextCore.getAllow_linking();
		
		// allow_linkingの値を設定
		if( fg_allow_linking.equals("true") == true ) {
			// Only the exact string "true" enables linking. "TRUE", "yes" or an empty value all
			// give false.
			motorContextCore.setAllow_linking(true);
		}
		else {
			motorContextCore.setAllow_linking(false);
		}
		// ContextPathの再構築
		motorContextCore.rebuildContextPath();
		
		// ローダの再取得
		// ContextCoreを新しく作成した場合は通常の方法でローダを取得
		// 以前に作成したContextCoreのローダを更新する場合
		// allow_linkingの状態が変更されていなければローダを使いまわす
		// allow_linkingの状態が変更された場合はローダの再構築が必要
		if( fg_motor_context_created == false
			&& fg_prev_allow_linking == motorContextCore.getAllow_linking() ) {
			// ローダの使いまわし
			motorContextCore.refreshContextRepositoriesAndClassLoader();
		}
		else {
			// ローダの再構築
			motorContextCore.reloadContextRepositoriesAndClassLoader();
		}
	}

	/**
	 * No work is done here after the children are updated. Unlike the Host carton, this carton
	 * makes no updateContextConfig call on its core.
	 */
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		// 子要素の更新後に行う処理はない
	}

	/**
	 * 
	 * @param newNode
	 * @throws ConfigException
	 */
	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
		
		// 新しい要素のタグ名を取得
		String new_node_name = newNode.getNodeName();
		
		// Stays null for #text and #comment nodes, so whitespace and comments between child
		// elements produce no carton and this method returns null for them.
		IHotConfigurableObj ret_hotConfigurable = null;
		
		// 作成するコンフィグオブジェクトの種類を判別
		if( new_node_name.equals("#text") == true || new_node_name.equals("#comment") == true ) {
			// do nothing
		}
		else if( new_node_name.equals("Host") == true ) {
			// Hostコンフィグオブジェクトの場合
			
			// Hostコンフィグオブジェクトを作成するための AttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// The Host child reads this carton back under the key motorCarton and calls
			// getMotorContextCore on it when it creates its HostContextCore.
			temp_initAttrContext.setAttr("motorCarton",this);
			// Every branch sets its keys on its own createCopy of initAttrContext rather than on
			// initAttrContext itself.
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);

			// 内部クラスの作成
			ret_hotConfigurable = new MotorConfigHostCarton();
			
			// 内部クラスにAttrContextを渡して初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// 内部クラスのコンフィグ更新処理の開始
			ret_hotConfigurable.beginConfig();
			
			// コンフィグの更新を依頼
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("MotorLogger") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// As in every branch, the child is initialised, then beginConfig and updateConfig run
			// on the new node before it is returned, so an exception from any of them leaves this
			// method.
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// MotorLoggerのコンフィグオブジェクトを作成
			ret_hotConfigurable = new MotorLoggerCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("WebConnector") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// WebConnectorCartonのインスタンスを作成
			ret_hotConfigurable = new WebConnectorCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("SslConnector") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// SslConnectorCartonのインスタンスを作成
			ret_hotConfigurable = new SslConnectorCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("NjpConnector") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// NjpConnectorCartonのインスタンスを作成
			ret_hotConfigurable = new NjpConnectorCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("Filter") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// Filter and map children get the MotorContextCore as their listener. The value is
			// null if processBeforeUpdateChildNodes has not run yet.
			temp_initAttrContext.setAttr("iFilterInfoActionListener",motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// FilterCartonのインスタンスを作成
			ret_hotConfigurable = new FilterCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("FilterMap") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener",motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// FilterMapCartonのインスタンスを作成
			ret_hotConfigurable = new FilterMapCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("EndPointFilter") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iEndPointFilterInfoActionListener",motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// EndPointFilterCartonのインスタンスを作成
			ret_hotConfigurable = new EndPointFilterCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("EndPointFilterMap") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iEndPointFilterMapInfoActionListener",motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// EndPointFilterMapCartonのインスタンスを作成
			ret_hotConfigurable = new EndPointFilterMapCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("ContentTypeMap") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener",motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// ContentTypeMapCartonのインスタンスを作成
			ret_hotConfigurable = new ContentTypeMapCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("TagManager") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iTagManagerInfoActionListener",motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// TagManagerCartonのインスタンスを作成
			ret_hotConfigurable = new TagManagerCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("InitStrAttr") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// The InitStrAttr child gets this carton as its IStrAttrActionListener, so its changes
			// arrive in attrChanged and attrRemoved and are stored on the MotorContextCore.
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// イベントを受け取るリスナーとして自分を設定
			temp_initAttrContext.setAttr("iStrAttrActionListener",this);
			
			// InitStrAttrCartonのインスタンスを作成
			ret_hotConfigurable = new InitStrAttrCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else {
			// Any element name not handled above stops the update with a ConfigException that
			// names it, for example "Unexpected Node: Foo".
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}
		// Null only for text and comment nodes. Any other returned child has already been
		// initialised and updated.
		return ret_hotConfigurable;
	}

	/**
	 * Nothing is released for the Motor element itself. The core came from the MotorManager and is
	 * not destroyed here.
	 */
	@Override
	protected void processDestroy() {
	}
	
	/**
	 * リスナー側での変更があった場合に呼び出されるメソッド
	 */
	@Override
	public void attrChanged(String key, String value) {
		// 値を保存
		this.motorContextCore.setInitAttr(key, value);
	}

	/**
	 * Forwards a removal in the same way as attrChanged. Both throw NullPointerException if called
	 * before the core has been fetched.
	 */
	@Override
	public void attrRemoved(String key) {
		this.motorContextCore.removeInitAttr(key);
	}

}
