/*
 * Keeps one Host element's configuration live and applies it to a HostContextCore, one core per
 * carton. init runs once, reads the parent MotorCarton and registers ten attributes with their
 * defaults. processBeforeUpdateChildNodes creates the core on its first run from the parent's
 * MotorContextCore and idt_hostname. On every run it copies the path and flag attributes onto the
 * core, rebuilds the context path, and then refreshes or reloads the loader.
 * processAfterUpdateChildNodes then calls updateContextConfig. Child elements become cartons whose
 * listener is the host core and whose priority is one higher. InitStrAttr events land in the
 * core's init attributes.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.core.MotorContextCore;
import jp.norsavia.firecat.host.HostContextCore;
import jp.norsavia.firecat.host.carton.AHostCarton;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.logger.carton.AccessLoggerCarton;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * 設定ファイルに定義されたHostのコンフィグを変更するためのクラスです。
 * HostContextCoreクラスと1対1に対応します。
 *
 */
public class MotorConfigHostCarton extends AHostCarton implements
		IStrAttrActionListener {

	// このクラスの初期化時に渡されるAttrContext
	private AttrContext initAttrContext = null;
	/**
	 * Priority passed down to children, one above the value received from MotorCarton.
	 */
	private String hierarchy_priority_str = "";
	
	// このクラスが管理するhostContextCoreクラス
	private HostContextCore hostContextCore = null;
	
	// 親にあたるMotorCartonクラスへの参照
	private MotorCarton motorCarton = null;
	
	// このクラスの初期化を一度だけにするためのフラグ
	private boolean fg_class_inited = false;
	
	public MotorConfigHostCarton() {
		super();
	}
	
	/**
	 * 初期化処理。
	 * @param attrContext
	 */
	@Override
	public void init(AttrContext attrContext) {
		// Same one-shot guard as MotorCarton. Later init calls are ignored, and the flag is set
		// only after every step has succeeded, so a NumberFormatException from parseInt leaves
		// init open for another try.
		synchronized (this) {
			if( fg_class_inited == false ) {
				this.initAttrContext = attrContext;
	
				// AttrContextから親にあたるMotorCartonクラスへの参照を取得
				this.motorCarton = (MotorCarton)attrContext.getAttr("motorCarton");
				
				// 階層の優先度を親の値+1に設定
				this.hierarchy_priority_str = 
					 Integer.parseInt((String)attrContext.getAttr("parent_hierarchy_priority")) + 1 + "";
					
				// Marks idt_hostname as the identifying attribute. It starts as DEFAULT_HOST and
				// is read only when the core is first created.
				this.idt_attr_name = "idt_hostname";
				this.element_name = "Host";
		
				// 属性情報をコンテインするためのハッシュを初期化
				hotAttrContainer = new HotAttrContainer();
				
				// 属性を初期設定
				hotAttrContainer.addNewAttr("idt_hostname", "DEFAULT_HOST", strValChecker);
				// The path defaults end with a slash (DEFAULT/, HOST_BINF/), while the three binf
				// override paths start empty.
				hotAttrContainer.addNewAttr("base_path", "DEFAULT/", strValChecker);
				// The four boolean flags all start as "false" and are checked by boolValChecker.
				hotAttrContainer.addNewAttr("fg_allow_linking","false",boolValChecker);
				hotAttrContainer.addNewAttr("fg_allow_motor_context_access","false",boolValChecker);
				hotAttrContainer.addNewAttr("binf_path", "HOST_BINF/", strValChecker);
				hotAttrContainer.addNewAttr("fg_allow_binf_conf","false",boolValChecker);
				hotAttrContainer.addNewAttr("fg_allow_binf_class_loading","false",boolValChecker);
				hotAttrContainer.addNewAttr("binf_context_conf_path","",strValChecker);
				hotAttrContainer.addNewAttr("binf_repository_class_path","",strValChecker);
				hotAttrContainer.addNewAttr("binf_repository_lib_path","",strValChecker);
				
				// 子孫ノードをコンテインするためのコンテナ
				hotConfigObjContainer = new HotConfigObjContainer();
		
				fg_class_inited = true;
			}
		}
	}
	
	/**
	 * このクラスが管理するHostContextCoreクラスを取得します。
	 * @return
	 */
	@Override
	public HostContextCore getHostContextCore() {
		// Returns null until processBeforeUpdateChildNodes has created the core on its first run.
		return this.hostContextCore;
	}

	/**
	 * Copies the Host attributes onto the core before the child elements are handled. All values
	 * are read first, then applied one by one.
	 */
	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		// XML Configuration中に置かれているタグに関する処理を行う
		
		// コンフィグ中から必要な情報を取得してHostContextCoreクラスを設定
		try {
			AppLogger.out.printlnDebug("Updating MotorConfigHostCarton...");
			
			String base_path = hotAttrContainer.getAttrValue("base_path");
			
			String fg_allow_linking = hotAttrContainer.getAttrValue("fg_allow_linking");
			
			String fg_allow_motor_context_access = hotAttrContainer.getAttrValue("fg_allow_motor_context_access");
			
			// 新しくHostContextCoreを作成したかを表すフラグ
			// 以前に作成されたHostContextCoreを処理する場合にはfalseになる
			boolean fg_host_context_created = false;
			
			// binf関連の設定項目
			String binf_path = hotAttrContainer.getAttrValue("binf_path");
			
			String binf_context_conf_path = hotAttrContainer.getAttrValue("binf_context_conf_path");
			
			String binf_repository_class_path = hotAttrContainer.getAttrValue("binf_repository_class_path");
			
			String binf_repository_lib_path = hotAttrContainer.getAttrValue("binf_repository_lib_path");
			
			String fg_allow_binf_conf = hotAttrContainer.getAttrValue("fg_allow_binf_conf");
			
			String fg_allow_binf_class_loading = hotAttrContainer.getAttrValue("fg_allow_binf_class_loading");
			
			// 作成済みのHostContextCoreの有無を確認
			if( hostContextCore == null ) {
				// HostContextCoreが未作成なため、新しく作成
				
				// MotorContextCoreへの参照を取得
				MotorContextCore motorContextCore = motorCarton.getMotorContextCore();
				
				// HostContextCoreクラスに設定するhostnameを取得
				String idt_hostname = hotAttrContainer.getAttrValue("idt_hostname");
				
				// HostContextCoreの初期化に使用するAttrContextを作成
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				// The new core gets the parent's MotorContextCore, which is still null if
				// MotorCarton has not fetched it yet.
				temp_initAttrContext.setAttr("motorContextCore",motorContextCore);
				// The hostname is used only here, so a later change to idt_hostname is not applied
				// to an existing core.
				temp_initAttrContext.setAttr("hostname", idt_hostname);
				
				hostContextCore = new HostContextCore();
				
				hostContextCore.init(temp_initAttrContext);
				
				// Marks the core as new, which forces a loader reload instead of a refresh further
				// down.
				fg_host_context_created = true;
			}
			
			// 以下、HostContextCoreのプロパティを設定
			
			// HostContextCoreのターゲットBaseパスを設定 
			hostContextCore.setBase_path(base_path);
			
			AppLogger.out.printlnDebug("fg_allow_linking: " + fg_allow_linking);
			
			// 現在のallow_linkingの状態を取得
			boolean fg_prev_allow_linking = hostContextCore.getAllow_linking();
			
			// allow_linkingの値を設定
			if( fg_allow_linking.equals("true") == true ) {
				// As in MotorCarton, only the exact string "true" turns a flag on. Any other
				// value, including "True", sets it to false.
				hostContextCore.setAllow_linking(true);
			}
			else {
				hostContextCore.setAllow_linking(false);
			}
			
			AppLogger.out.printlnDebug("getAllow_linking(): " + this.hostContextCore.getAllow_linking());
			
			// MotorContextCore取得可能設定
			if( fg_allow_motor_context_access.equals("true") == true ) {
				hostContextCore.setMotorContextAccessAllowed(true);
			}
			else {
				hostContextCore.setMotorContextAccessAllowed(false);
			}
			
			// binf_path設定
			hostContextCore.setBinf_path(binf_path);
			
			// binf_context_conf_path設定
			hostContextCore.setBinf_context_conf_path(binf_context_conf_path);
			
			// binf_repository_class_path設定
			hostContextCore.setBinf_repository_class_path(binf_repository_class_path);
			
			// binf_repository_lib_path設定
			hostContextCore.setBinf_repository_lib_path(binf_repository_lib_path);
			
			// allow_binf_conf設定
			// "true"が設定された場合のみ、allow_binf_conf=trueとする
			// それ以外の場合はfalseとして処理する
			if( fg_allow_binf_conf.equals("true") == true ) {
				hostContextCore.setAllow_binf_conf(true);
			}
			else {
				hostContextCore.setAllow_binf_conf(false);
			}
			
			// allow_binf_class_loading設定
			// 以前の値を取得して保存
			boolean fg_prev_allow_binf_class_loading = hostContextCore.getAllow_binf_class_loading();
			
			// 新しい値を設定
			if( fg_allow_binf_class_loading.equals("true") == true ) {
				// The earlier class-loading value is compared after this assignment. Example: for
				// an existing core with linking unchanged and binf class loading going from false
				// to true, the third check fails and the loader is reloaded. If both flags are
				// unchanged, it is only refreshed. A new core is always reloaded.
				hostContextCore.setAllow_binf_class_loading(true);
			}
			else {
				hostContextCore.setAllow_binf_class_loading(false);
			}
			
			// ContextPathの再構築
			hostContextCore.rebuildContextPath();
			
			// ローダの再取得
			// HostContextCoreを新しく作成した場合は通常の方法でローダを取得
			// 以前に作成したContextCoreのローダを更新する場合
			// allow_linkingとallow_binf_class_loadingの状態が変更されていなければローダを使いまわす
			// いずれかの状態が変更された場合はローダの再構築が必要
			if( fg_host_context_created == false
				&& fg_prev_allow_linking == hostContextCore.getAllow_linking()
				&&  fg_prev_allow_binf_class_loading == hostContextCore.getAllow_binf_class_loading() ) {
				// ローダの使いまわし
				hostContextCore.refreshContextRepositoriesAndClassLoader();
			}
			else {
				// ローダの再構築
				hostContextCore.reloadContextRepositoriesAndClassLoader();
			}
			
		} catch (Exception e) {
			// Any exception thrown above, including a NullPointerException, is rethrown as a
			// ConfigException with the original as its cause.
			throw new ConfigException(e);
		}
	}

	/**
	 * Runs after the children have been handled. updateContextConfig applies the collected
	 * configuration to the core, and any exception is wrapped in a ConfigException.
	 */
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		// 子要素の更新後にContextCoreへコンフィグを適用する
		try {
			// hostContextCoreに対してアップデートコンフィグを呼び出す
			hostContextCore.updateContextConfig();
			AppLogger.out.printlnDebug("End MotorConfigHostCarton update.");
		} catch (Exception e) {
			throw new ConfigException(e);
		}
	}

	/**
	 * 
	 * @param newNode
	 * @throws ConfigException
	 */
	@Override
	protected IHotConfigurableObj createNewHotConfigObj(
			Node newNode) throws ConfigException {
		
		// 新しい要素のタグ名を取得
		String new_node_name = newNode.getNodeName();
		
		// Stays null for #text and #comment nodes, so those nodes yield no child carton.
		IHotConfigurableObj ret_hotConfigurable = null;
		
		// 作成するコンフィグオブジェクトの種類を判別
		if( new_node_name.equals("#text") == true || new_node_name.equals("#comment") == true ) {
			// do nothing
		}
		else if( new_node_name.equals("Weppli") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// The Weppli child receives this carton under the key hostCarton.
			temp_initAttrContext.setAttr("hostCarton",this);
			// Deletes any motorContextCore entry carried in the copied context, so this child
			// cannot read it from its init context.
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// MotorConfigWeppliCartonのインスタンスを作成
			ret_hotConfigurable = new MotorConfigWeppliCarton();
			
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
			// Host-level children register with this carton's HostContextCore, not with the
			// MotorContextCore. The core is null if processBeforeUpdateChildNodes has not run yet.
			temp_initAttrContext.setAttr("iFilterInfoActionListener",hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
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
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener",hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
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
		else if( new_node_name.equals("ContentTypeMap") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener",hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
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
			temp_initAttrContext.setAttr("iTagManagerInfoActionListener",hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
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
		else if( new_node_name.equals("HostAlias") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// HostAlias gets the core directly under the key hostContextCore, not as a listener
			// key.
			temp_initAttrContext.setAttr("hostContextCore",hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// HostAliasCartonのインスタンスを作成
			ret_hotConfigurable = new HostAliasCarton();
			
			// コンフィグオブジェクトの初期化
			ret_hotConfigurable.init(temp_initAttrContext);
			
			// コンフィグオブジェクトのコンフィグ開始処理を呼び出す
			ret_hotConfigurable.beginConfig();
			
			// コンフィグ更新メソッドを呼び出す
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if( new_node_name.equals("AccessLogger") == true ) {
			// コンフィグオブジェクトの作成のためのAttrContextを作成
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// AccessLogger receives the host core under both the filter and filter-map listener
			// keys.
			temp_initAttrContext.setAttr("iFilterInfoActionListener",hostContextCore);
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener",hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			
			// AccessLoggerCartonのインスタンスを作成
			ret_hotConfigurable = new AccessLoggerCarton();
			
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
			// reach attrChanged and attrRemoved and are stored on the host core.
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
			// Any other element name stops the update with a ConfigException naming the node.
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}
		
		return ret_hotConfigurable;
	}

	/**
	 * Destroys the core this carton created. This needs the core to exist, so destroying before
	 * the first update throws NullPointerException.
	 */
	@Override
	protected void processDestroy() {
		// HostContextCoreの破棄
		hostContextCore.destroy();
	}
	
	/**
	 * リスナー側での変更があった場合に呼び出されるメソッド
	 */
	@Override
	public void attrChanged(String key, String value) {
		// 値を保存
		this.hostContextCore.setInitAttr(key, value);
	}

	/**
	 * Both listener methods write to hostContextCore and require it to have been created already.
	 */
	@Override
	public void attrRemoved(String key) {
		this.hostContextCore.removeInitAttr(key);
	}

}
