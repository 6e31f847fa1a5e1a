package jp.norsavia.firecat.logger.carton;

import jp.norsavia.firecat.config.HotAttrContainer;
import jp.norsavia.firecat.config.HotConfigObjContainer;
import jp.norsavia.firecat.config.IHotConfigurableObj;
import jp.norsavia.firecat.config.LoadingInfoImpl;
import jp.norsavia.firecat.config.LoadingMapInfoImpl;
import jp.norsavia.firecat.config.carton.AChildlessCartonBase;
import jp.norsavia.firecat.filter.IFilterInfoActionListener;
import jp.norsavia.firecat.filter.IFilterMapInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.IStrAttrActionListener;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * AccessLogger要素の設定から、アクセスログフィルタの定義とマップを登録する
 *
 */
public class AccessLoggerCarton extends AChildlessCartonBase
	implements IStrAttrActionListener {

	private AttrContext initAttrContext	= null;
	/**
	 * Parent hierarchy priority plus one, as a decimal string. For example, a parent value of "2"
	 * gives "3". It is passed to both the filter info and the map info.
	 */
	private String hierarchy_priority_str	= "";
	/**
	 * Guards init, so a second call leaves the first configuration in place.
	 */
	private boolean fg_class_inited		= false;

	private IFilterInfoActionListener iFilterInfoActionListener = null;
	private IFilterMapInfoActionListener iFilterMapInfoActionListener = null;

	/**
	 * Current filter info. It is null until the first processAfterUpdateChildNodes, and
	 * attrChanged and attrRemoved depend on that having run.
	 */
	private LoadingInfoImpl loadingInfoImpl 	= null;
	/**
	 * Previous filter info for the current config pass, kept so rollback can restore it. It is
	 * cleared at the start of each pass and after a rollback.
	 */
	private LoadingInfoImpl old_loadingInfoImpl	= null;
	/**
	 * Built once and never replaced, so later changes to priorities or idt_name do not reach the
	 * mapping.
	 */
	private LoadingMapInfoImpl loadingMapInfoImpl	= null;
	// LoadingMapInfoImplは削除時に参照するため保持し続ける
	private boolean fg_loading_map_info_registered = false;

	private FilePriorityCard filePriorityCard = null;

	private boolean fg_loading_init_attr_context_update	= false;

 	//カートンが持つポリシーたち
	private  String loading_class_name	= "jp.norsavia.firecat.logger.AccessLogFilter";
	private String loading_info_map_pattern	= "/*";

	public AccessLoggerCarton() {
		super();

	}

	@Override
	public void init(AttrContext p_initAttrContext) {
		synchronized(this) {
			if(this.fg_class_inited == false) {

				this.initAttrContext		= p_initAttrContext;
				// The context value must be a String holding an integer, or the cast or parseInt
				// throws.
				hierarchy_priority_str	= ( Integer.parseInt((String)p_initAttrContext.getAttr("parent_hierarchy_priority"))+1)+"";

				//通知系デリゲートオブジェクトをこのインスタンスに設定してもらう。
				this.iFilterInfoActionListener = (IFilterInfoActionListener)p_initAttrContext.getAttr( "iFilterInfoActionListener" );

				this.iFilterMapInfoActionListener = (IFilterMapInfoActionListener)p_initAttrContext.getAttr( "iFilterMapInfoActionListener" );

				this.filePriorityCard = (FilePriorityCard)p_initAttrContext.getAttr("file_priority_card");

				this.idt_attr_name	= "idt_name";
				this.element_name	= "AccessLogger";

				this.hotAttrContainer = new HotAttrContainer();

				// Each attribute is declared with a default value and a string, boolean or integer
				// checker. For example, filename defaults to access_log and add_timestamp to true.
				this.hotAttrContainer.addNewAttr("idt_name"			, "DEFAULT_ACCESS_LOGGER"	, strValChecker);
				this.hotAttrContainer.addNewAttr("filename"			, "access_log"		, strValChecker);
				this.hotAttrContainer.addNewAttr("filename_prefix"	, ""			, strValChecker);
				this.hotAttrContainer.addNewAttr("filename_suffix"	, ".log"		, strValChecker);
				this.hotAttrContainer.addNewAttr("file_directory"	, ""			, strValChecker);
				this.hotAttrContainer.addNewAttr("log_format_type"	, ""			, strValChecker);
				this.hotAttrContainer.addNewAttr("custom_log_format", ""			, strValChecker);
				this.hotAttrContainer.addNewAttr("add_timestamp"	, "true"		, boolValChecker);
				this.hotAttrContainer.addNewAttr("do_flush"			, "false"		, boolValChecker);
				this.hotAttrContainer.addNewAttr("priority"			, "0"			, intValChecker);
				this.hotAttrContainer.addNewAttr("sib_priority"		, "0"			, intValChecker);
				this.hotAttrContainer.addNewAttr("fg_delegate"		, "false"		, boolValChecker);
				this.hotAttrContainer.addNewAttr("fg_hanging_token_part_of_path_info", "false"		, boolValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer();
				this.fg_class_inited	= true;
			}
		}
	}

	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {

		// Only text and comment nodes are accepted, and for them null is returned. Any other child
		// throws a ConfigException naming the node.
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;

		//テキストとコメント以外の子ノードは許可しない
		if( new_node_name.equals("#text")	||
			new_node_name.equals("#comment")
		) {
		} else {
			throw new ConfigException("Unexpected Node: "+newNode.getNodeName());
		}

		return ret_hotConfigurable;
	}

	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {

		// Rebuilds only on the first pass or when some attribute changed. Otherwise the registered
		// filter and mapping stay as they are.
		if(loadingInfoImpl == null || hotAttrContainer.hasChange() == true){

			String temp_idt_name				= hotAttrContainer.getAttrValue("idt_name");
			String temp_delegate_priority_str	= "0";
			String temp_usr_specified_priority_str = hotAttrContainer.getAttrValue("priority");
			String temp_sib_priority_str		= hotAttrContainer.getAttrValue("sib_priority");
			boolean temp_fg_hanging_token_part_of_path_info	= false;

			// An exact "true" gives delegate priority "1"; anything else keeps "0".
			if(hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
				temp_delegate_priority_str = "1";
			}

			if(hotAttrContainer.getAttrValue("fg_hanging_token_part_of_path_info").equals("true")) {
				temp_fg_hanging_token_part_of_path_info = true;
			}


			//**フィルタ**
			this.old_loadingInfoImpl	= loadingInfoImpl;
			// A new object is built each time, so the previous one stays intact for
			// updateFilterInfo and for rollback.
			this.loadingInfoImpl		= new LoadingInfoImpl(
				temp_idt_name ,
				this.filePriorityCard,
				temp_delegate_priority_str,
				temp_usr_specified_priority_str,
				this.hierarchy_priority_str,
				temp_sib_priority_str
			);

			//クラス指定
			loadingInfoImpl.setLoadClassName(loading_class_name);

			//初期化属性を設定
			loadingInfoImpl.setAttr("filename"	, hotAttrContainer.getAttrValue("filename")	 );
			// Only the file and format attributes are copied for the loaded filter class. The
			// priority, delegate and path-flag values go into the constructors instead.
			loadingInfoImpl.setAttr("filename_prefix"	, hotAttrContainer.getAttrValue("filename_prefix")	 );
			loadingInfoImpl.setAttr("filename_suffix"	, hotAttrContainer.getAttrValue("filename_suffix")	 );
			loadingInfoImpl.setAttr("file_directory"	, hotAttrContainer.getAttrValue("file_directory")	 );

			loadingInfoImpl.setAttr("log_format_type"	, hotAttrContainer.getAttrValue("log_format_type")	 );
			loadingInfoImpl.setAttr("custom_log_format"	, hotAttrContainer.getAttrValue("custom_log_format")		 );
			loadingInfoImpl.setAttr("add_timestamp"		, hotAttrContainer.getAttrValue("add_timestamp")	 );
			loadingInfoImpl.setAttr("do_flush"			, hotAttrContainer.getAttrValue("do_flush")	 );


			// The first build adds the filter. Later builds pass old and new so the listener
			// replaces one with the other.
			if(old_loadingInfoImpl!=null) {
				iFilterInfoActionListener.updateFilterInfo(this.old_loadingInfoImpl, this.loadingInfoImpl);
			} else {
				iFilterInfoActionListener.addFilterInfo(loadingInfoImpl);
			}

			// The mapping is created only once per instance, using the idt_name from that first
			// pass as both its filter name and mapping name.
			if(   fg_loading_map_info_registered == false ) {
				//**フィルタマップ**

				//**取得**
				this.loadingMapInfoImpl = new LoadingMapInfoImpl(
					temp_idt_name,
					temp_idt_name,
					this.loading_info_map_pattern,
					this.filePriorityCard,
					temp_delegate_priority_str,
					temp_usr_specified_priority_str,
					this.hierarchy_priority_str,
					temp_sib_priority_str,
					temp_fg_hanging_token_part_of_path_info
				);

				//**リスナ登録**
				iFilterMapInfoActionListener.addFilterMapInfo(this.loadingMapInfoImpl);
				fg_loading_map_info_registered	= true;
			}
		}
	}

	@Override
	protected void processDestroy() {

		this.iFilterInfoActionListener.removeFilterInfo(this.loadingInfoImpl);
		if( this.fg_loading_map_info_registered == true ) {
			this.iFilterMapInfoActionListener.removeFilterMapInfo(this.loadingMapInfoImpl);
		}
	}

	@Override
	protected void processBeginConfig() {
		// Clearing this means a rollback only reverts a swap made during this pass.
		this.old_loadingInfoImpl = null;
	}

	@Override
	protected void processRollbackConfig() {
		//更新の場合だけ

		if(this.old_loadingInfoImpl!=null) {
			// The arguments are reversed from the forward update, so the listener replaces the new
			// info with the old one.
			iFilterInfoActionListener.updateFilterInfo(this.loadingInfoImpl, this.old_loadingInfoImpl);
			this.loadingInfoImpl = this.old_loadingInfoImpl;
			this.old_loadingInfoImpl = null;
		}

		if(this.fg_loading_init_attr_context_update) {
			this.fg_loading_init_attr_context_update = false;
		}
	}


	@Override
	public void attrChanged(String key, String value) {

		if(this.fg_loading_init_attr_context_update == false ) {
			this.fg_loading_init_attr_context_update	= true;
		}

		// Writes directly into the current filter info, not into hotAttrContainer.
		this.loadingInfoImpl.setAttr(key, value);
	}

	@Override
	public void attrRemoved(String key) {
		this.loadingInfoImpl.removeAttr(key);
	}

}
