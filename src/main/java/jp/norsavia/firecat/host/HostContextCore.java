/*
 * Holds one virtual host's runtime state: its base, deploy and binf directories, a class loader
 * over its class and jar repositories, and its filter, end-point filter and content-type mappings.
 * init links the instance to its MotorContextCore, registers it as that context's filter listener,
 * and copies the motor's current filter infos and maps into local priority-keyed caches and
 * mappers. Later changes arrive through the listener methods, which update the local copies and
 * pass the change on to listeners registered on this host. rebuildContextPath must run before the
 * repository and class loader methods, because they read the resolved base directory.
 */
package jp.norsavia.firecat.host;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.firecat.config.ILoadingMapInfo;
import jp.norsavia.firecat.config.IPriorityInfo;
import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorContextCore;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.filter.FilterPrioritizedLoadingCache;
import jp.norsavia.firecat.filter.IEndPointFilterInfoActionListener;
import jp.norsavia.firecat.filter.IEndPointFilterMapInfoActionListener;
import jp.norsavia.firecat.filter.IFilterInfoActionListener;
import jp.norsavia.firecat.filter.IFilterMapInfoActionListener;
import jp.norsavia.firecat.loader.FirecatContextClassLoader;
import jp.norsavia.firecat.loader.IRepository;
import jp.norsavia.firecat.loader.RepositoryFactory;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.nsp.ntag.ITagManagerInfoActionListener;
import jp.norsavia.firecat.page.IContentTypeMapInfo;
import jp.norsavia.firecat.page.IContentTypeMapInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.firecat.priority.PriorityManager;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.ObjVector;
import jp.norsavia.util.PriorityAndRegExPrecisionSortedParamMapper;
import jp.norsavia.util.SortedAttrMapper;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.config.ConfigException;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IHostContext;
import jp.norsavia.weppli.IMotorContext;

/**
 * Serves as one host's context and also as a listener on the motor context, so the motor can push
 * filter and end-point filter changes into this host's own caches. Outside code can be handed the
 * HostContextProxy from getProxy instead of this object.
 */
public class HostContextCore  implements IHostContext

, IFilterInfoActionListener, IFilterMapInfoActionListener, IEndPointFilterInfoActionListener, IEndPointFilterMapInfoActionListener, ITagManagerInfoActionListener, IContentTypeMapInfoActionListener{
	
	/**
	 * Kept after init so that updateContextConfig can copy it when it builds the host
	 * configuration manager.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * Set at the end of init; a second init call sees true and does nothing, so repeated calls
	 * cannot rebuild or re-register anything.
	 */
	private boolean fg_class_inited = false;
	/**
	 * Runtime attributes set through setAttr; these are separate from the string-only init
	 * attributes in initStrAttrContext.
	 */
	private AttrContext hostAttrContext = null;
	private StrAttrContext initStrAttrContext = null;
	private MotorManager motorManager = null;
	private HostManager hostManager = null;
	private HostSessionManager hostSessionManager = null;
	/**
	 * Created lazily by updateContextConfig on the first call that finds binf configuration
	 * allowed; null until then.
	 */
	private HostContextConfigManager local_hostContextConfigManager = null;
	private PriorityManager priorityManager = null;
	/**
	 * Maps URI mappings to WeppliContextCore instances; getWeppliContextCoreForUri resolves a
	 * request URI against these mappings.
	 */
	private SortedAttrMapper weppliContextMapper = null;
	/**
	 * Holds the loading infos of ordinary filters under their verified priority strings;
	 * getMappedFilters looks filter instances up here by load name.
	 */
	private FilterPrioritizedLoadingCache filterPrioritizedLoadingCache = null;
	/**
	 * Maps URL patterns to ILoadingMapInfo entries, each added with the priority string from
	 * getVerifiedPriorityStr.
	 */
	private PriorityAndRegExPrecisionSortedParamMapper filterNameMapper = null;
	/**
	 * Listeners registered on this host that receive forwarded filter info changes.
	 */
	private ObjVector filterActionListenerVector = null;
	private ObjVector filterMapActionListenerVector = null;
	private FilterPrioritizedLoadingCache endPointFilterPrioritizedLoadingCache = null;
	private PriorityAndRegExPrecisionSortedParamMapper endPointFilterNameMapper = null;
	private ObjVector endPointFilterActionListenerVector = null;
	private ObjVector endPointFilterMapActionListenerVector = null;
	private PriorityAndRegExPrecisionSortedParamMapper contentTypeMapper = null;
	/**
	 * Null means no "*" entry has been added here, so getDefaultContentType falls back to the
	 * motor context's default.
	 */
	private String specified_default_content_type = null;
	/**
	 * Null means no "*.nsp" entry has been added here, so getDefaultNspContentType falls back to
	 * the motor context.
	 */
	private String specified_default_nsp_content_type = null;
	private String hostname = "";
	/**
	 * The hostname with dots replaced by underscores, filled by init.
	 */
	private String hostname_in_package_name_format = "";
	/**
	 * Resolved URI of the base directory; null means it has not been resolved yet or the last
	 * attempt failed, which forces rebuildContextPath to resolve it again.
	 */
	private URI unresolved_real_base_pathUri = null;
	private File unresolved_real_base_pathDir = null;
	/**
	 * The base_path value that unresolved_real_base_pathUri was last built from;
	 * rebuildContextPath compares the two to tell whether the configured path has changed.
	 */
	private String curr_base_path = "";
	private URI unresolved_real_deploy_pathUri = null;
	private File unresolved_real_deploy_pathDir = null;
	/**
	 * The deploy_path value last resolved; cleared to "" when that directory is missing, so the
	 * next rebuildContextPath call tries again.
	 */
	private String curr_deploy_path = "";
	/**
	 * File name appended to the config directory by getUnresolvedRealBaseContextConfigFilePath.
	 */
	private String context_config_filename = "host.xml";
	private String base_path = "";
	private boolean fg_allow_binf_conf = false;
	private boolean fg_allow_binf_class_loading = false;
	/**
	 * Binf directory relative to the resolved base path unless it starts with "/".
	 */
	private String binf_path = "HOST_BINF/";
	/**
	 * Defaults used under the binf directory when the matching binf_* override below is not
	 * specified in the sense of isSpecified.
	 */
	private String binf_relative_repository_class_path_def = "classes/";
	private String binf_relative_repository_lib_path_def = "lib/";
	private String binf_relative_context_conf_path_def = "conf/";
	/**
	 * Override for the class directory; empty means the default "classes/" under the binf
	 * directory is used.
	 */
	private String binf_repository_class_path = "";
	private String binf_repository_lib_path = "";
	private String binf_context_conf_path = "";
	/**
	 * Priority card with values "2","0", given to the host configuration manager by
	 * updateContextConfig and registered with the priority manager in init.
	 */
	private FilePriorityCard baseFilePriorityCard = null;
	private String deploy_path = "";
	/**
	 * Priority card with values "2","1"; init registers it with the priority manager next to the
	 * base card.
	 */
	private FilePriorityCard deployFilePriorityCard = null;
	/**
	 * Base repositories keyed by the class directory's repository URI string or by each jar path;
	 * refreshContextRepositoriesAndClassLoader uses these keys to skip jars it already has.
	 */
	private AttrContext baseRepositories = null;
	/**
	 * Passed to the class loader as its second repository set; the rebuild methods in this class
	 * fill only baseRepositories.
	 */
	private AttrContext deployRepositories = null;
	private MotorContextCore motorContextCore = null;
	private FirecatContextClassLoader firecatContextClassLoader = null;
	private HostContextProxy hostContextProxy = null;
	private HostContextTagManager hostContextTagManager = null;
	/**
	 * Linking takes effect only when the motor context also allows it; see
	 * isAllowContextResourceLinking.
	 */
	private boolean fg_allow_linking = false;
	private boolean fg_allow_motor_context_access = false;
	
	/**
	 * Thread that holds the lock taken by lock(); null when nobody holds it.
	 */
	private Thread lockingThread = null;
	
	/**
	 * Zero-length arrays used only as element-type tokens, so the mappers and caches can return
	 * typed arrays that the casts below accept.
	 */
	private IFilterInfoActionListener[] iFilterInfoActionListener_typeArr = new IFilterInfoActionListener[0];
	private IFilterMapInfoActionListener[] iFilterMapInfoActionListener_typeArr = new IFilterMapInfoActionListener[0];
	private IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_typeArr = new IEndPointFilterInfoActionListener[0];
	private IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_typeArr = new IEndPointFilterMapInfoActionListener[0];
	private ILoadingInfo[] iLoadingInfo_typeArr = new ILoadingInfo[0];
	private ILoadingMapInfo[] iLoadingMapInfo_typeArr = new ILoadingMapInfo[0];
	private IRepository[] iRepository_typeArr = new IRepository[0];
	private WeppliContextCore[] weppliContextCore_typeArr = new WeppliContextCore[0];
	
	
	/**
	 * Wires this host into the motor: it reads "hostname", "motorContextCore" and
	 * "privilege_key_obj" from the init context, registers the hostname with the host manager,
	 * then builds the filter and end-point filter structures from a snapshot of the motor's
	 * current infos. Because this snapshot is taken only once, later motor changes reach this host
	 * only through the listener callbacks it registers here.
	 */
	public void init(AttrContext p_initAttrContext){
		synchronized(this){
			
			if(fg_class_inited != true){
				initAttrContext = p_initAttrContext;
				
				hostContextProxy = new HostContextProxy(this);
				
				// hostname must be present; the next line dereferences it, so a missing "hostname"
				// attribute ends init with a NullPointerException before fg_class_inited is set.
				hostname = (String)p_initAttrContext.getAttr("hostname");
				
				hostname_in_package_name_format = hostname.replace('.','_');
				
				motorContextCore = (MotorContextCore)p_initAttrContext.getAttr("motorContextCore");
				
				// Needs motorContextCore, so the motor context has to be read first; the tag
				// manager is built on top of the motor's own tag manager.
				hostContextTagManager = new HostContextTagManager(this, motorContextCore.getMotorContextTagManager());
				
				// Registering as a listener lets the motor call addFilterInfo, updateFilterMapInfo
				// and the others on this host whenever its own filter setup changes.
				motorContextCore.addFilterActionListener(this);
				motorContextCore.addFilterMapActionListener(this);
				motorContextCore.addEndPointFilterActionListener(this);
				motorContextCore.addEndPointFilterMapActionListener(this);
				
				// The privilege key object from the init context is what this call uses to get the
				// motor manager, which then supplies the host and priority managers.
				motorManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));
				
				hostManager = motorManager.getHostManager();
				
				// Maps the primary hostname to this context; addHostAlias adds further names with
				// the same call.
				hostManager.setHostMapping(hostname, this);
				
				hostSessionManager = new HostSessionManager();	
				
				priorityManager = motorManager.getPriorityManager();
				
				// The session manager gets its own copy, so anything it stores in the context does
				// not change initAttrContext.
				AttrContext temp_initAttrContext = p_initAttrContext.createCopy();
				
				hostSessionManager.init(temp_initAttrContext);
				
				weppliContextMapper = new SortedAttrMapper(false);
				
				filterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(
					false,
					false
				);
				
				filterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
				
				// The cache is given this host as its wrapping context; its class loader is set
				// later by rebuildContextClassLoader.
				filterPrioritizedLoadingCache.setWrappingContext(this);
				
				filterActionListenerVector = new ObjVector();
				filterMapActionListenerVector = new ObjVector();
				
				ILoadingInfo[] iLoadingInfo_arr = motorContextCore.getAllFilterInfo();
				
				int elem_count = iLoadingInfo_arr.length;
				// Seeds the local filter cache with each motor filter info under its verified
				// priority; a rejected priority card throws ConfigRtException and stops init.
				for(int i = 0; i < elem_count; i++){
					filterPrioritizedLoadingCache.addCachedObjInfo(
						iLoadingInfo_arr[i], 
						getVerifiedPriorityStr(iLoadingInfo_arr[i])
					);
				}
				
				ILoadingMapInfo[] iLoadingMapInfo_arr = motorContextCore.getAllFilterMapInfo();

				//add filter maps
				elem_count = iLoadingMapInfo_arr.length;
				// Seeds the filter name mapper with each motor filter map under its own URL
				// pattern and priority string.
				for(int i = 0; i < elem_count; i++){
					String map_pattern = iLoadingMapInfo_arr[i].getMap_pattern();
					iLoadingMapInfo_arr[i].getFilePriorityCard();
						
					filterNameMapper.addMap(
						map_pattern, 
						iLoadingMapInfo_arr[i],
						getVerifiedPriorityStr(
							iLoadingMapInfo_arr[i]
						)
					);
				}
				
				
				endPointFilterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(
					false,
					false
				);
				
				endPointFilterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
				
				endPointFilterPrioritizedLoadingCache.setWrappingContext(this);
				
				endPointFilterActionListenerVector = new ObjVector();
				endPointFilterMapActionListenerVector = new ObjVector();
				
				iLoadingInfo_arr = motorContextCore.getAllEndPointFilterInfo();
				
				elem_count = iLoadingInfo_arr.length;
				// End-point filters go through the same two steps as ordinary filters but into
				// their own cache and mapper, so the two kinds never mix in lookups.
				for(int i = 0; i < elem_count; i++){
					endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
						iLoadingInfo_arr[i], 
						getVerifiedPriorityStr(iLoadingInfo_arr[i])
					);
				}
				
				iLoadingMapInfo_arr = motorContextCore.getAllEndPointFilterMapInfo();

				//add end point filter maps
				elem_count = iLoadingMapInfo_arr.length;
				for(int i = 0; i < elem_count; i++){
					String map_pattern = iLoadingMapInfo_arr[i].getMap_pattern();
						
					endPointFilterNameMapper.addMap(
						map_pattern, 
						iLoadingMapInfo_arr[i],
						getVerifiedPriorityStr(
							iLoadingMapInfo_arr[i]
						)
					);
				}
				
				// Filled only by addContentTypeMapInfo; init copies no content types from the
				// motor, and unmatched lookups fall back to it in getMappedContentType.
				contentTypeMapper = new PriorityAndRegExPrecisionSortedParamMapper(
					false,
					false
				);
				
				baseRepositories = new AttrContext();
				deployRepositories = new AttrContext();
				hostAttrContext = new AttrContext();
				initStrAttrContext = new StrAttrContext();
				
				// Both cards are registered with the priority manager, which
				// getVerifiedPriorityStr consults when it checks an info's card.
				baseFilePriorityCard = new FilePriorityCard("2","0");
				
				deployFilePriorityCard = new FilePriorityCard("2","1");
				
				priorityManager.addFilePriorityCard(baseFilePriorityCard);
				priorityManager.addFilePriorityCard(deployFilePriorityCard);
				
				// Set last, so an exception anywhere above leaves the flag false and a later init
				// call runs the whole setup again.
				fg_class_inited = true;
			}
		}
	}
	
	public HostContextTagManager getHostContextTagManager(){
		return hostContextTagManager;
	}
	
	public IHostContext getProxy(){
		return hostContextProxy;
	}
	
	/**
	get the motor context for this host
	*/
	public IMotorContext getMotorContext(){
		if(fg_allow_motor_context_access == true){
			return motorContextCore.getProxy();
		}
		return null;
	}
	
	/**
	check access to motor context is allowed in this host
	*/
	public boolean isMotorContextAccessAllowed(){
		return fg_allow_motor_context_access;
	}
	
	public void setMotorContextAccessAllowed(boolean fg_allow_motor_context_access){
		this.fg_allow_motor_context_access = fg_allow_motor_context_access;
	}
	
	public Object getAttr(String param_attr_name){
		return hostAttrContext.getAttr(param_attr_name);
	}
	
	public String[] getAttrNames(){
		return hostAttrContext.getAttrKeys();
	}
	
	public void setAttr(String param_attr_name, Object param_attr_value){
		hostAttrContext.setAttr(param_attr_name, param_attr_value);
	}
	
	public void removeAttr(String param_attr_name){
		hostAttrContext.removeAttr(param_attr_name);
	}
		
	/**
	 * Reads are not synchronized, while setInitAttr and removeInitAttr lock the instance.
	 */
	public String getInitAttr(String param_attr_name){
		return initStrAttrContext.getAttr(param_attr_name);
	}
	
	public void setInitAttr(String param_attr_name, String param_attr_value){
		synchronized(this){
			initStrAttrContext.setAttr(param_attr_name, param_attr_value);
		}
	}
	
	public String[] getInitAttrNames(){
		return initStrAttrContext.getAttrKeys();
	}
	
	public void removeInitAttr(String param_attr_name){
		synchronized(this){
			initStrAttrContext.removeAttr(param_attr_name);
		}
	}
	
	
	public HostSessionManager getHostSessionManager(){
		return hostSessionManager;
	}	
	
	public String getHostname(){
		return hostname;
	}
	
	public String getHostname_in_package_name_format(){
		return hostname_in_package_name_format;
	}
	
	/**
	 * Aliases share the host manager's hostname table, so this returns true for the primary
	 * hostname too.
	 */
	public boolean hasHostAlias(String alias_hostname){
		return hostManager.hasHostMapping(alias_hostname);
	}
	
	public void addHostAlias(String alias_hostname){
		hostManager.setHostMapping(alias_hostname, this);
	}
	
	public void removeHostAlias(String alias_hostname){
		hostManager.removeHostMapping(alias_hostname, this);
	}
	
	public WeppliContextCore getWeppliContextCoreWithMapping(String mapping){
		return (WeppliContextCore)weppliContextMapper.getAttr(mapping);
	}
	
	/**
	 * Resolves a full URI against the registered mappings, whereas getWeppliContextCoreWithMapping
	 * needs the exact mapping key.
	 */
	public WeppliContextCore getWeppliContextCoreForUri(String uri){
		return (WeppliContextCore)weppliContextMapper.getMappedAttr(uri);
	}
	
	public void setWeppliContextCoreMapping(String mapping, WeppliContextCore weppliContextCore){
		weppliContextMapper.setMap(mapping, weppliContextCore);
	}
	
	/**
	 * Removes the mapping only when it still points to the given context, so a context cannot drop
	 * a mapping that has since been taken over by another one.
	 */
	public void removeWeppliContextCoreMapping(String mapping, WeppliContextCore weppliContextCore){
		if(weppliContextMapper.getAttr(mapping) == weppliContextCore){
			weppliContextMapper.removeMap(mapping);
		}
	}
	
	/**
	 * A relative base_path is placed under the motor's deploy path, and a trailing "/" is always
	 * added. Example: motor deploy path "/srv/fc/" and base_path "hosts/a" give
	 * "/srv/fc/hosts/a/"; base_path "/data/a" stays absolute and gives "/data/a/".
	 */
	public String getUnresolvedRealBasePath(){
		String ret_str = base_path;
		if(GenUtils.strStartsWith(ret_str,"/") == false){
			ret_str = motorContextCore.getUnresolvedRealDeployPath() + ret_str;
		}
		if(GenUtils.strEndsWith(ret_str,"/") == false){
			ret_str = ret_str+"/";
		}	
		return ret_str;
	}
	
	/**
	 * A relative deploy_path is placed under this host's resolved base path, so changing base_path
	 * also moves a relative deploy directory.
	 */
	public String getUnresolvedRealDeployPath(){
		String ret_str = deploy_path;
		if(GenUtils.strStartsWith(ret_str,"/") == false){
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}
		if(GenUtils.strEndsWith(ret_str,"/") == false){
			ret_str = ret_str+"/";
		}	
		return ret_str;
	}
	
	/**
	 * With the default "HOST_BINF/" and a base of "/srv/fc/hosts/a/", this returns
	 * "/srv/fc/hosts/a/HOST_BINF/".
	 */
	public String getUnresolvedBinfPath(){
		String ret_str = binf_path;
		if(GenUtils.strStartsWith(ret_str,"/") == false){
			ret_str = getUnresolvedRealBasePath() + ret_str;
		}
		if(GenUtils.strEndsWith(ret_str,"/") == false){
			ret_str = ret_str+"/";
		}
		return ret_str;
	}
	
	/**
	 * An unspecified override (null, "" or "null") falls back to "conf/" under the binf directory.
	 * A specified relative override goes under the binf directory, and an absolute one is used as
	 * given.
	 */
	public String getUnresolvedRealBaseContextConfigPath(){
		String ret_str = binf_context_conf_path;
		if(isSpecified(ret_str)){
			if(GenUtils.strStartsWith(ret_str,"/") == false){
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else{
			ret_str = getUnresolvedBinfPath() + binf_relative_context_conf_path_def;
		}
		if(GenUtils.strEndsWith(ret_str,"/") == false){
			ret_str = ret_str+"/";
		}
		return ret_str;
	}
	
	/**
	 * Same resolution as the config path, using binf_repository_class_path with "classes/" as the
	 * default.
	 */
	public String getUnresolvedRealBaseRepositoryClassPath(){
		String ret_str = binf_repository_class_path;
		if(isSpecified(ret_str)){
			if(GenUtils.strStartsWith(ret_str,"/") == false){
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else{
			ret_str = getUnresolvedBinfPath() + binf_relative_repository_class_path_def;
		}
		if(GenUtils.strEndsWith(ret_str,"/") == false){
			ret_str = ret_str+"/";
		}
		return ret_str;
	}
	
	/**
	 * Same resolution again, using binf_repository_lib_path with "lib/" as the default.
	 */
	public String getUnresolvedRealBaseRepositoryLibPath(){
		String ret_str = binf_repository_lib_path;
		if(isSpecified(ret_str)){
			if(GenUtils.strStartsWith(ret_str,"/") == false){
				ret_str = getUnresolvedBinfPath() + ret_str;
			}
		}
		else{
			ret_str = getUnresolvedBinfPath() + binf_relative_repository_lib_path_def;
		}
		if(GenUtils.strEndsWith(ret_str,"/") == false){
			ret_str = ret_str+"/";
		}	
		return ret_str;
	}
	
	/**
	 * With all defaults and base "/srv/fc/hosts/a/", this gives
	 * "/srv/fc/hosts/a/HOST_BINF/conf/host.xml".
	 */
	public String getUnresolvedRealBaseContextConfigFilePath(){
		return getUnresolvedRealBaseContextConfigPath() + context_config_filename;
	}
	
	/**
	 * Turns base_path and deploy_path into canonical directories, but only when a path has changed
	 * since the last success or has never been resolved. It throws ConfigRtException when a
	 * directory is missing; URI and IO failures are wrapped the same way.
	 */
	public void rebuildContextPath(){
		synchronized(this){
			try{
				boolean fg_base_path_rebuilt = false;
				
				// Re-resolves when nothing is cached yet or when setBase_path changed the value
				// since the last resolution.
				if( 
					unresolved_real_base_pathUri == null ||
					base_path.equals(curr_base_path) == false
				){
					fg_base_path_rebuilt = true;
				
					curr_base_path = base_path;
				
					unresolved_real_base_pathUri = FileManager.me.createUriObjWithRawPath(
						getUnresolvedRealBasePath()
					);
				
					unresolved_real_base_pathDir = FileManager.me.createFileObjWithUri(
						unresolved_real_base_pathUri);
					
					// Canonicalizing resolves "..", "." and symbolic links, so the existence check
					// and the repository code work on the real directory.
					unresolved_real_base_pathDir = unresolved_real_base_pathDir.getCanonicalFile();
					
					if(unresolved_real_base_pathDir.exists() == false){
						// Clearing the cache markers makes the next call retry instead of keeping
						// a directory that does not exist.
						unresolved_real_base_pathUri = null;
						curr_base_path = "";
						throw new ConfigRtException("Host Context base_path does not exist at path: "+unresolved_real_base_pathDir.toString());
					}
				}
				// The deploy path is re-resolved whenever the base was, because a relative
				// deploy_path is built on top of the base path.
				if(
					unresolved_real_deploy_pathUri == null ||
					deploy_path.equals(curr_deploy_path) == false ||
					fg_base_path_rebuilt == true
				){
					curr_deploy_path = deploy_path;
				
					unresolved_real_deploy_pathUri = FileManager.me.createUriObjWithRawPath(
						getUnresolvedRealDeployPath()
					);
					
					unresolved_real_deploy_pathDir = FileManager.me.createFileObjWithUri(
						unresolved_real_deploy_pathUri
					);
					
					unresolved_real_deploy_pathDir = unresolved_real_deploy_pathDir.getCanonicalFile();
					
					if(unresolved_real_deploy_pathDir.exists() == false){
						unresolved_real_deploy_pathUri = null;
						curr_deploy_path = "";
						throw new ConfigRtException("Host Context deploy_path does not exist at path: "+unresolved_real_deploy_pathDir.toString());
					}
				}
			}
			catch(URISyntaxException use){
				throw new ConfigRtException(use);
			}
			catch(IOException ioe){
				throw new ConfigRtException(ioe);
			}
		}
	}
	
	/**
	 * Adds repositories for jars that appeared in the binf lib directory since the last build and
	 * passes them to the current class loader. Jars already present in baseRepositories are
	 * skipped, and nothing is removed; reloadContextRepositoriesAndClassLoader does a full
	 * rebuild. It uses unresolved_real_base_pathDir and firecatContextClassLoader, so
	 * rebuildContextPath and a class loader build must have run first.
	 */
	public void refreshContextRepositoriesAndClassLoader(){
		if(this.isAllowBinfClassLoading() == true){
			String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(
				unresolved_real_base_pathDir,
				getUnresolvedRealBaseRepositoryLibPath(),
				isAllowContextResourceLinking()
			);
			if(base_repository_lib_path_arr != null){
				int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
				for(int i = 0; i < base_repository_lib_repository_count; i++){
					// Jar paths are the keys, so a jar seen in an earlier build or refresh is not
					// wrapped or added twice.
					if(baseRepositories.hasAttr(
						base_repository_lib_path_arr[i]
					) == false){
						IRepository iRepository = RepositoryFactory.createJarRepository(
							unresolved_real_base_pathDir,
							base_repository_lib_path_arr[i],
							isAllowContextResourceLinking()
						);
						baseRepositories.setAttr(base_repository_lib_path_arr[i], iRepository);
						
						firecatContextClassLoader.addSelfRepository(iRepository);
							
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds everything in a fixed order: it destroys the old repositories and class loader,
	 * builds new repositories, builds the loader over them, and then asks each mapped
	 * WeppliContextCore to reload too. The loader must come after the repositories because it
	 * takes a snapshot of them when it is created.
	 */
	public void reloadContextRepositoriesAndClassLoader(){
		synchronized(this){
			//unbuild repositories
			clearContextRepositories();
			//dispose classloader tree
			clearContextClassLoader();
			//rebuild
			rebuildContextRepositories();
			//rebuild class loader tree
			rebuildContextClassLoader();
			//pass reload down mapping context cores
			WeppliContextCore[] weppliContextCore_arr = (WeppliContextCore[])weppliContextMapper.getMapAttrValuesAsArr(weppliContextCore_typeArr);
			// Child contexts reload after this host's new loader exists, so they can use it as
			// their parent.
			int context_count = weppliContextCore_arr.length;
			for(int i = 0; i < context_count; i++){
				weppliContextCore_arr[i].reloadContextRepositoriesAndClassLoader();
			}
		}
	}
	
	/**
	 * Destroys each repository before the maps are emptied, so no repository object is dropped
	 * while still open.
	 */
	private void clearContextRepositories(){
		
		IRepository iRepository = null;
		int repository_count = baseRepositories.size();
		
		for(int i = 0; i < repository_count; i++){
			iRepository = (IRepository)baseRepositories.getValueAt(i);
			iRepository.destroy();
		}
		
		baseRepositories.removeAllAttrs();

		repository_count = deployRepositories.size();
		for(int i = 0; i < repository_count; i++){
			iRepository = (IRepository)deployRepositories.getValueAt(i);
			iRepository.destroy();
		}
		
		deployRepositories.removeAllAttrs();
	}
	
	/**
	 * After this call getClassLoader returns null until rebuildContextClassLoader runs.
	 */
	private void clearContextClassLoader(){
		if(firecatContextClassLoader != null){
			firecatContextClassLoader.destroy();
			firecatContextClassLoader = null;
		}
	}
	
	/**
	 * When binf class loading is off, the repository maps stay empty and the new class loader gets
	 * no host repositories. Otherwise the class directory is added under its repository URI
	 * string, if the factory returns one, and each jar in the lib directory is added under its
	 * path.
	 */
	private void rebuildContextRepositories(){
		synchronized(this){
			if(isAllowBinfClassLoading() == true){
							
				IRepository class_pathRepository = RepositoryFactory.createDirRepository(
					unresolved_real_base_pathDir,
					getUnresolvedRealBaseRepositoryClassPath(),
					isAllowContextResourceLinking()
				);
				if(class_pathRepository != null){
					baseRepositories.setAttr(class_pathRepository.getRepositoryUri().toString(), class_pathRepository);
				}
				
				AppLogger.out.printlnDebug("getUnresolvedRealBaseRepositoryLibPath(): "+getUnresolvedRealBaseRepositoryLibPath());
				
				String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(
					unresolved_real_base_pathDir,
					getUnresolvedRealBaseRepositoryLibPath(),
					isAllowContextResourceLinking()
				);
				
				if(base_repository_lib_path_arr != null){
					int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
					for(int i = 0; i < base_repository_lib_repository_count; i++){
						AppLogger.out.printlnDebug("base_repository_lib_path_arr["+i+"]: "+base_repository_lib_path_arr[i]);
						baseRepositories.setAttr(
							base_repository_lib_path_arr[i], RepositoryFactory.createJarRepository(
								unresolved_real_base_pathDir,
								base_repository_lib_path_arr[i],
								isAllowContextResourceLinking()
							)
						);
					}
				}
			}
		}
	}
	
	/**
	 * Creating a new loader and clearing both filter caches means filter instances loaded by the
	 * old loader are discarded and loaded again through the new one on the next lookup.
	 */
	private void rebuildContextClassLoader(){
		synchronized(this){
			//build class loader from the repositories and hand it to the filter caches
			firecatContextClassLoader = new FirecatContextClassLoader(
				(IRepository[])baseRepositories.getAttrValuesAsArr(iRepository_typeArr),
				(IRepository[])deployRepositories.getAttrValuesAsArr(iRepository_typeArr),
				getParentClassLoader(),
				true
			);
			filterPrioritizedLoadingCache.clearAllCachedObjs();
			filterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);
			endPointFilterPrioritizedLoadingCache.clearAllCachedObjs();
			endPointFilterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);
		}
	}
	
	public ClassLoader getClassLoader(){
		return firecatContextClassLoader;
	}
	
	/**
	parent classloader for this host context
	*/
	public ClassLoader getParentClassLoader(){
		return motorContextCore.getClassLoader();
	}
	
	/**
	true only if linking is allowed both in this host and in the motor context
	*/
	public boolean isAllowContextResourceLinking(){
		boolean ret_bool = false;
		if(fg_allow_linking == true && 
		   motorContextCore.isAllowContextResourceLinking() == true
		){
			ret_bool = true;
		}
		return ret_bool;
	}
	
	public boolean getAllow_linking(){
		return fg_allow_linking;
	}
	
	public void setAllow_linking(boolean fg_allow_linking){
		this.fg_allow_linking = fg_allow_linking;
	}
	
	public boolean isAllowBinfConf(){
		return fg_allow_binf_conf;
	}
	
	/**
	 * Returns the same flag as isAllowBinfConf and getAllow_binf_conf.
	 */
	public boolean isAllowContextConf(){
		return fg_allow_binf_conf;
	}
	
	public boolean getAllow_binf_conf(){
		return fg_allow_binf_conf;
	}
	
	public void setAllow_binf_conf(boolean fg_allow_binf_conf){
		this.fg_allow_binf_conf = fg_allow_binf_conf;
	}
	
	public boolean isAllowBinfClassLoading(){
		return fg_allow_binf_class_loading;
	}
	
	/**
	 * Returns the same flag as isAllowBinfClassLoading; it controls whether any binf repositories
	 * are built.
	 */
	public boolean isAllowClassLoading(){
		return fg_allow_binf_class_loading;
	}
	
	public boolean getAllow_binf_class_loading(){
		return fg_allow_binf_class_loading;
	}
	
	public void setAllow_binf_class_loading(boolean fg_allow_binf_class_loading){
		this.fg_allow_binf_class_loading = fg_allow_binf_class_loading;
	}
		
	public String getBase_path(){
		return base_path;
	}
	
	/**
	 * Takes effect only at the next rebuildContextPath, which notices the change by comparing
	 * against curr_base_path.
	 */
	public void setBase_path(String base_path){
		this.base_path = base_path;
	}
	
	public String getDeploy_path(){
		return deploy_path;
	}
	
	public void setDeploy_path(String deploy_path){
		this.deploy_path = deploy_path;
	}
	
	public String getBinf_path(){
		return binf_path;
	}
	
	public void setBinf_path(String binf_path){
		this.binf_path = binf_path;
	}
	
	public String getBinf_repository_class_path(){
		return binf_repository_class_path;
	}
	
	public void setBinf_repository_class_path(String binf_repository_class_path){
		this.binf_repository_class_path = binf_repository_class_path;
	}
	
	public String getBinf_repository_lib_path(){
		return binf_repository_lib_path;
	}
	
	public void setBinf_repository_lib_path(String binf_repository_lib_path){
		this.binf_repository_lib_path = binf_repository_lib_path;
	}
	
	public String getBinf_context_conf_path(){
		return binf_context_conf_path;
	}
	
	public void setBinf_context_conf_path(String binf_context_conf_path){
		this.binf_context_conf_path = binf_context_conf_path;
	}
	
	/**
	 * Null until rebuildContextPath has resolved the base directory, and reset to null when that
	 * directory was found missing.
	 */
	public URI getContextHomeUri(){
		return unresolved_real_base_pathUri;
	}
	
	/**
	******************
	*Instantiates class
	*
	*@param class_name Class name string
	*@return object, object instance
	*/
	public Object instantiateObject(String class_name){
		Object ret_obj = null;
			
		try{
			Class clazz = java.lang.Class.forName(class_name, true, getClassLoader());
			ret_obj = clazz.newInstance();
			if (ret_obj == null) throw new ConfigRtException("Class not found: " + class_name);
		}
		catch (java.lang.ExceptionInInitializerError eiie){ret_obj = null;}
		catch(java.lang.NoClassDefFoundError ncdfe){ret_obj = null;}
		catch (java.lang.InstantiationException ie){ret_obj = null;}
		catch (java.lang.IllegalAccessException iae){ret_obj = null;}
		catch (java.lang.ClassNotFoundException cnfe){ret_obj = null;}	
		return ret_obj;
	}
	
	
	/**
	 * When binf configuration is allowed, it reads the host configuration file, creating the
	 * config manager on the first call with this host, the resolved file path and the base
	 * priority card added to a copy of the init context. When binf configuration is not allowed,
	 * it destroys an existing manager instead.
	 */
	public void updateContextConfig()throws ConfigException{
		synchronized(this){
			if(isAllowBinfConf() == true){
				if(local_hostContextConfigManager == null){
					AttrContext temp_initAttrContext = initAttrContext.createCopy();
				
					temp_initAttrContext.setAttr("hostContextCore", this);
					// The path comes from getUnresolvedRealBaseContextConfigFilePath, so a later
					// change to binf_context_conf_path does not reach a manager that already
					// exists.
					temp_initAttrContext.setAttr("context_config_file_path", getUnresolvedRealBaseContextConfigFilePath());
					temp_initAttrContext.setAttr("file_priority_card", baseFilePriorityCard);
				
					local_hostContextConfigManager = new HostContextConfigManager();	
					local_hostContextConfigManager.init(temp_initAttrContext);
				}
				local_hostContextConfigManager.updateContextConfig();
			}		
			else{
				if(local_hostContextConfigManager != null){
					local_hostContextConfigManager.destroy();
				}
			}	
		}
	}
	
	/**
	 * Collects every filter whose map pattern matches the mapping, in the order the mapper returns
	 * them, and fetches each instance from the cache by its load name. No match gives null rather
	 * than an empty array, and a map whose filter info is not cached throws ConfigRtException.
	 */
	public IFilter[] getMappedFilters(String mapping){
		synchronized (this){
			IFilter[] ret_filter_arr = (IFilter[])null;
			ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[])filterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
			int size = iLoadingMapInfo_arr.length;
			AppLogger.out.printlnDebug("mapped filters found: "+size);
			AppLogger.out.printlnDebug("total filterMapInfos available: "+filterNameMapper.getMapParamKeys().length);
			AppLogger.out.printlnDebug("total filterInfos available: "+filterPrioritizedLoadingCache.getAllCachedObjInfos().length);
			if(size != 0){
				ret_filter_arr = new IFilter[size];
				for(int i = 0; i < size; i++){
					ret_filter_arr[i] = filterPrioritizedLoadingCache.getFilter(
						iLoadingMapInfo_arr[i].getLoad_idt_name()
					);
					if(ret_filter_arr[i] == null){
						throw new ConfigRtException("Cached Filter not found: "+iLoadingMapInfo_arr[i].getLoad_idt_name());
					}
				}
			}
			return ret_filter_arr;
		}
	}
	
	public ILoadingInfo[] getAllFilterInfo(){
		return (ILoadingInfo[])filterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
	}
	
	/**
	 * Called by the motor for a motor-side change; it removes the info locally and then forwards
	 * the removal to this host's listeners.
	 */
	public void removeFilterInfo(ILoadingInfo filterLoadingInitContext){
		removeFilterInfo(filterLoadingInitContext, true);
	}
	
	public void removeFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners){
		synchronized(this){
			filterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);
			if(fg_notify_action_listeners == true){
				IFilterInfoActionListener[] iFilterInfoActionListener_arr = (IFilterInfoActionListener[])filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);
				int elem_count = iFilterInfoActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iFilterInfoActionListener_arr[i].removeFilterInfo(filterLoadingInitContext);
				}
			}
		}
	}
	
	public void addFilterInfo(ILoadingInfo filterLoadingInitContext){
		addFilterInfo(filterLoadingInitContext, true);
	}
	
	/**
	 * Delegates to updateFilterInfo with a null old info, which is the plain-add case there, and
	 * passes false so listeners get an add event rather than an update.
	 */
	public void addFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners){
		synchronized(this){
			updateFilterInfo(null, filterLoadingInitContext, false);
			if(fg_notify_action_listeners == true){
				IFilterInfoActionListener[] iFilterInfoActionListener_arr = (IFilterInfoActionListener[])filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);
				int elem_count = iFilterInfoActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iFilterInfoActionListener_arr[i].addFilterInfo(filterLoadingInitContext);
				}
			}
		}
	}
	
	public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext){
		updateFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
	}
	
	/**
	 * When the old info is cached it is replaced under the new info's priority; when the old info
	 * is null the new one is simply added. When a non-null old info is not cached, nothing changes
	 * locally, but listeners are still told about the update.
	 */
	public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners){
		synchronized(this){
			if(filterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext)){
				filterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);
				filterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
			}
			else{
				if(old_filterLoadingInitContext == null){
					filterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
				}
			}
			if(fg_notify_action_listeners == true){
				IFilterInfoActionListener[] iFilterInfoActionListener_arr = (IFilterInfoActionListener[])filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);
				int elem_count = iFilterInfoActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iFilterInfoActionListener_arr[i].updateFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext);
				}
			}
		}
	}
	
	public ILoadingMapInfo[] getAllFilterMapInfo(){
		return (ILoadingMapInfo[])filterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
	}
	
	public void addFilterMapInfo(ILoadingMapInfo filterMapInfo){
		addFilterMapInfo(filterMapInfo, true);
	}
	
	/**
	 * A pattern and info pair that is already mapped is not added again, so the same add arriving
	 * twice leaves one entry; listeners are notified either way.
	 */
	public void addFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners){
		synchronized(this){
			String map_pattern = filterMapInfo.getMap_pattern();
			if(filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo) == false){
				filterNameMapper.addMap(map_pattern, 
					filterMapInfo,
					getVerifiedPriorityStr(filterMapInfo)
				);
			}
			if(fg_notify_action_listeners == true){
				IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr = (IFilterMapInfoActionListener[])filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
				int elem_count= iFilterMapInfoActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iFilterMapInfoActionListener_arr[i].addFilterMapInfo(filterMapInfo);
				}
			}
		}
	}
	
	public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo){
		removeFilterMapInfo(filterMapInfo, true);
	}
	
	/**
	 * Only the given info is removed from its pattern, so other maps that share the same pattern
	 * stay in place.
	 */
	public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners){
		synchronized(this){
			String map_pattern = filterMapInfo.getMap_pattern();
			if(filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo) == true){
				filterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
			}
			if(fg_notify_action_listeners == true){
				IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr = (IFilterMapInfoActionListener[])filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
				int elem_count= iFilterMapInfoActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iFilterMapInfoActionListener_arr[i].removeFilterMapInfo(filterMapInfo);
				}
			}
		}
	}
	
	public void updateFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo){
		updateFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
	}
	
	/**
	 * The inner remove and add pass false so listeners get one update event instead of separate
	 * remove and add events. As with filter infos, an old map that is not present and not null
	 * leaves the mapper unchanged.
	 */
	public void updateFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners){
		synchronized(this){
			if(filterNameMapper.hasMapWithValue(old_filterMapInfo)){
				removeFilterMapInfo(old_filterMapInfo, false);
				addFilterMapInfo(filterMapInfo, false);
			}
			else{
				if(old_filterMapInfo == null){
					addFilterMapInfo(filterMapInfo, false);
				}
			}
			if(fg_notify_action_listeners == true){
				IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr = (IFilterMapInfoActionListener[])filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
				int elem_count= iFilterMapInfoActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iFilterMapInfoActionListener_arr[i].updateFilterMapInfo(old_filterMapInfo, filterMapInfo);
				}
			}
		}
	}
	
	/**
	 * Duplicate registrations are ignored, so a listener is called once per event however often it
	 * was added.
	 */
	public void addFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener){
		if(filterActionListenerVector.contains(iFilterInfoActionListener) == false){
			filterActionListenerVector.addObj(iFilterInfoActionListener);
		}
	}
	
	public void removeFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener){
		if(filterActionListenerVector.contains(iFilterInfoActionListener) == true){
			filterActionListenerVector.removeObj(iFilterInfoActionListener);
		}
	}
	
	public void addFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener){
		if(filterMapActionListenerVector.contains(iFilterMapInfoActionListener) == false){
			filterMapActionListenerVector.addObj(iFilterMapInfoActionListener);
		}
	}
	
	public void removeFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener){
		if(filterMapActionListenerVector.contains(iFilterMapInfoActionListener) == true){
			filterMapActionListenerVector.removeObj(iFilterMapInfoActionListener);
		}
	}
	
	/**
	 * Same lookup as getMappedFilters, against the end-point mapper and cache: no match gives null
	 * and a missing cached filter throws.
	 */
	public IFilter[] getMappedEndPointFilters(String mapping){
		synchronized (this){
			IFilter[] ret_filter_arr = (IFilter[])null;
			ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[])endPointFilterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
			int size = iLoadingMapInfo_arr.length;
			if(size != 0){
				ret_filter_arr = new IFilter[size];
				for(int i = 0; i < size; i++){
					ret_filter_arr[i] = endPointFilterPrioritizedLoadingCache.getFilter(
						iLoadingMapInfo_arr[i].getLoad_idt_name()
					);
					if(ret_filter_arr[i] == null){
						throw new ConfigRtException("Cached endPointFilter not found: "+iLoadingMapInfo_arr[i].getLoad_idt_name());
					}
				}
			}
			return ret_filter_arr;
		}
	}
	
	public ILoadingInfo[] getAllEndPointFilterInfo(){
		return (ILoadingInfo[])endPointFilterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
	}
	
	public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext){
		removeEndPointFilterInfo(filterLoadingInitContext, true);
	}
	
	public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners){
		synchronized(this){
			endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);
			if(fg_notify_action_listeners == true){
				IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr = (IEndPointFilterInfoActionListener[])endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
				int elem_count = iEndPointFilterActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iEndPointFilterActionListener_arr[i].removeEndPointFilterInfo(filterLoadingInitContext);
				}
			}
		}
	}
	
	public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext){
		addEndPointFilterInfo(filterLoadingInitContext, true);
	}
	
	/**
	 * Mirrors addFilterInfo for end-point filters, delegating the add to updateEndPointFilterInfo
	 * with a null old info.
	 */
	public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners){
		synchronized(this){
			updateEndPointFilterInfo(null, filterLoadingInitContext, false);
			if(fg_notify_action_listeners == true){
				IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr = (IEndPointFilterInfoActionListener[])endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
				int elem_count = iEndPointFilterActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iEndPointFilterActionListener_arr[i].addEndPointFilterInfo(filterLoadingInitContext);
				}
			}
		}
	}
	
	public void updateEndPointFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext){
		updateEndPointFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
	}
	
	/**
	 * Same replace-or-add rules as updateFilterInfo, applied to the end-point cache.
	 */
	public void updateEndPointFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners){
		synchronized(this){
			if(endPointFilterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext)){
				endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);
				endPointFilterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
			}
			else{
				if(old_filterLoadingInitContext == null){
					endPointFilterPrioritizedLoadingCache.addCachedObjInfo(filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
				}
			}
			if(fg_notify_action_listeners == true){
				IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr = (IEndPointFilterInfoActionListener[])endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
				int elem_count = iEndPointFilterActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iEndPointFilterActionListener_arr[i].updateEndPointFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext);
				}
			}
		}
	}
	
	public ILoadingMapInfo[] getAllEndPointFilterMapInfo(){
		return (ILoadingMapInfo[])endPointFilterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
	}
	
	public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo){
		addEndPointFilterMapInfo(filterMapInfo, true);
	}
	
	/**
	 * Same rules as addFilterMapInfo, applied to the end-point mapper and its listeners.
	 */
	public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners){
		synchronized(this){
			String map_pattern = filterMapInfo.getMap_pattern();
			if(endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo) == false){
				endPointFilterNameMapper.addMap(map_pattern, 
					filterMapInfo,
					getVerifiedPriorityStr(filterMapInfo)
				);
			}
			if(fg_notify_action_listeners == true){
				IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr = (IEndPointFilterMapInfoActionListener[])endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
				int elem_count= iEndPointFilterMapActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iEndPointFilterMapActionListener_arr[i].addEndPointFilterMapInfo(filterMapInfo);
				}
			}
		}
	}
	
	public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo){
		removeEndPointFilterMapInfo(filterMapInfo, true);
	}
	
	public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners){
		synchronized(this){
			String map_pattern = filterMapInfo.getMap_pattern();
			if(endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo) == true){
				endPointFilterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
			}
			if(fg_notify_action_listeners == true){
				IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr = (IEndPointFilterMapInfoActionListener[])endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
				int elem_count= iEndPointFilterMapActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iEndPointFilterMapActionListener_arr[i].removeEndPointFilterMapInfo(filterMapInfo);
				}
			}
		}
	}
	
	public void updateEndPointFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo){
		updateEndPointFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
	}
	
	/**
	 * Same rules as updateFilterMapInfo: a single update event, and no local change when a
	 * non-null old map is not present.
	 */
	public void updateEndPointFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners){
		synchronized(this){
			if(endPointFilterNameMapper.hasMapWithValue(old_filterMapInfo)){
				removeEndPointFilterMapInfo(old_filterMapInfo, false);
				addEndPointFilterMapInfo(filterMapInfo, false);
			}
			else{
				if(old_filterMapInfo == null){
					addEndPointFilterMapInfo(filterMapInfo, false);
				}
			}
			if(fg_notify_action_listeners == true){
				IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr = (IEndPointFilterMapInfoActionListener[])endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
				int elem_count= iEndPointFilterMapActionListener_arr.length;
				for(int i = 0; i < elem_count; i++){
					iEndPointFilterMapActionListener_arr[i].updateEndPointFilterMapInfo(old_filterMapInfo, filterMapInfo);
				}
			}
		}
	}
	
	public void addEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener){
		if(endPointFilterActionListenerVector.contains(iEndPointFilterActionListener) == false){
			endPointFilterActionListenerVector.addObj(iEndPointFilterActionListener);
		}
	}
	
	public void removeEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener){
		if(endPointFilterActionListenerVector.contains(iEndPointFilterActionListener) == true){
			endPointFilterActionListenerVector.removeObj(iEndPointFilterActionListener);
		}
	}
	
	public void addEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener){
		if(endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener) == false){
			endPointFilterMapActionListenerVector.addObj(iEndPointFilterMapActionListener);
		}
	}
	
	public void removeEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener){
		if(endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener) == true){
			endPointFilterMapActionListenerVector.removeObj(iEndPointFilterMapActionListener);
		}
	}
	
	/**
	 * A "*" entry added on this host wins; otherwise the motor context's default is used.
	 */
	public String getDefaultContentType(){
		if(specified_default_content_type != null){
			return specified_default_content_type;
		}
		return motorContextCore.getDefaultContentType();
		
	}
	
	public String getDefaultNspContentType(){
		if(specified_default_nsp_content_type != null){
			return specified_default_nsp_content_type;
		}
		return motorContextCore.getDefaultNspContentType();
		
	}
	
	/**
	 * Returns the content type of the best entry that matches the mapping on this host, or asks
	 * the motor context when none matches. The "*" and "*.nsp" defaults are not consulted here;
	 * they are reached only through getDefaultContentType and getDefaultNspContentType.
	 */
	public String getMappedContentType(String mapping){
		
		synchronized(this){
			String ret_content_type = null;
			ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[])filterNameMapper.getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
			IContentTypeMapInfo contentTypeMapInfo = (IContentTypeMapInfo)contentTypeMapper.getMappedParam(mapping);
			if(contentTypeMapInfo != null){
				ret_content_type = contentTypeMapInfo.getContentType();
			}
			else{
				ret_content_type = motorContextCore.getMappedContentType(mapping);
			}
			
			return ret_content_type;
		}
	}
	
	/**
	 * Sorts each extension in the info: "*" sets the host default, "*.nsp" sets the default for
	 * nsp pages, and any other extension is mapped with the info's verified priority. Example: an
	 * info with extensions "*" and "*.css" and type "text/css" sets the host default to "text/css"
	 * and maps "*.css" to that info.
	 */
	public void addContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo){
		synchronized(this){
			if(contentTypeMapInfo != null){
			String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
			int ext_type_count = ext_type_arr.length;
			for(int i = 0; i < ext_type_count; i++){
				if(ext_type_arr[i].equals("*")){
					specified_default_content_type = contentTypeMapInfo.getContentType();
				}
				else{
					if(ext_type_arr[i].equals("*.nsp")){
						specified_default_nsp_content_type = contentTypeMapInfo.getContentType();
					}
					else{
						if(contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo) == false){
							contentTypeMapper.addMap(ext_type_arr[i], 
								contentTypeMapInfo,
								getVerifiedPriorityStr(contentTypeMapInfo)
							);
						}
					}
				}
			}//end for
			}
		}
	}
	
	/**
	 * A "*" or "*.nsp" extension clears the matching default no matter which info set it. Other
	 * extensions are removed only where the pair with this exact info exists.
	 */
	public void removeContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo){
		synchronized(this){
			if(contentTypeMapInfo != null){
			String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
			int ext_type_count = ext_type_arr.length;
			for(int i = 0; i < ext_type_count; i++){
				if(ext_type_arr[i].equals("*")){
					specified_default_content_type = null;
				}
				else{
					if(ext_type_arr[i].equals("*.nsp")){
						specified_default_nsp_content_type = null;
					}
					else{
						if(contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo) == true){
							contentTypeMapper.removeMapWithValue(ext_type_arr[i], contentTypeMapInfo);
						}
					}
				}
			}//end for
			}
		}
	}
	
	
	/**
	 * Runs remove and then add inside one lock, so no other synchronized method of this host sees
	 * the state between the two steps.
	 */
	public void updateContentTypeMapInfo(IContentTypeMapInfo old_contentTypeMapInfo, IContentTypeMapInfo contentTypeMapInfo){
		synchronized(this){
			removeContentTypeMapInfo(old_contentTypeMapInfo);
			addContentTypeMapInfo(contentTypeMapInfo);
		}
	}
	
	/**
	 * The info's identifier name is used as the tag prefix. A prefix that is already registered
	 * keeps its existing class name, so adding a second info with the same prefix changes nothing.
	 */
	public void addTagManagerInfo(ILoadingInfo tagManagerLoadingInfo){
			String prefix = tagManagerLoadingInfo.getIdt_Name();
			if(hostContextTagManager.hasTagManagerInfo(prefix) == false){
				hostContextTagManager.setTagManagerInfo(
					prefix, 
					tagManagerLoadingInfo.getLoadClassName()
				);
			}
	}
	
	public void removeTagManagerInfo(ILoadingInfo tagManagerLoadingInfo){
		String prefix = tagManagerLoadingInfo.getIdt_Name();
		if(hostContextTagManager.hasTagManagerInfo(prefix) == true){
			hostContextTagManager.removeTagManagerInfo(prefix);
		}
	}
	
	public void updateTagManagerInfo(ILoadingInfo old_tagManagerLoadingInfo, ILoadingInfo tagManagerLoadingInfo){
		removeTagManagerInfo(old_tagManagerLoadingInfo);
		addTagManagerInfo(tagManagerLoadingInfo);
	}
	
	
	/**
	 * Checks the info's file priority card with the priority manager and throws ConfigRtException
	 * if it is rejected; otherwise it joins six parts with dots: delegate, card priority, card
	 * sub-priority, user priority, hierarchy and sibling. Example: delegate "1", card "2"/"0",
	 * user "5", hierarchy "3", sibling "0" give "1.2.0.5.3.0".
	 */
	public String getVerifiedPriorityStr(IPriorityInfo iPriorityInfo){
		FilePriorityCard temp_filePriorityCard = iPriorityInfo.getFilePriorityCard();
		
		//verify file priority card
		if(priorityManager.verifyFilePriorityCard(temp_filePriorityCard)== false){
			throw new ConfigRtException("filePriorityCard not acceptable");
		}
		
		return iPriorityInfo.getDelegate_priority_str()
								+"."
								+temp_filePriorityCard.getPriority_str()
								+"."
								+temp_filePriorityCard.getSub_priority_str()
								+"."
								+iPriorityInfo.getUsr_specified_priority_str()
								+"."
								+iPriorityInfo.getHierarchy_priority_str()
								+"."
								+iPriorityInfo.getSib_priority_str();
	}
	
	/**
	******************
	*checks if str is specified. If null, empty or "null", return false.
	*
	*@param str String to check
	*@return true if the str is not null, empty or "null"
	*/
	public boolean isSpecified(String str){
		boolean result = false;
		
		if(str != null){
			if(str.equals("") == false && str.equals("null") ==false){
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Removes the primary hostname mapping and the four filter listener registrations made in
	 * init.
	 */
	public void destroy(){
		hostManager.removeHostMapping(hostname, this);
		motorContextCore.removeFilterActionListener(this);
		motorContextCore.removeFilterMapActionListener(this);
		motorContextCore.removeEndPointFilterActionListener(this);
		motorContextCore.removeEndPointFilterMapActionListener(this);
	}

	
	//reentrant lock held by a single thread; others wait until it is released
	public void lock(){
		boolean fg_locked = false;
		Thread currThread = Thread.currentThread();
		
		synchronized(this){
			while(fg_locked == false){
				if(lockingThread == null){
					lockingThread = currThread;
					fg_locked = true;
				}
				else if(lockingThread == currThread){
					fg_locked = true;
				}
				else{
					try{
						// wait releases the monitor, so the owner can enter unlock, clear
						// lockingThread and wake this thread, which then checks the loop again.
						wait();
					}
					catch(java.lang.InterruptedException ie){
						throw new RuntimeException(ie);
					}
				}
			}
		}
	}
	
	/**
	 * Calls from a thread that does not own the lock are ignored. notifyAll wakes every thread
	 * waiting in lock, and the first to re-enter the loop takes ownership.
	 */
	public void unlock(){
		Thread currThread = Thread.currentThread();
		if(lockingThread == currThread){
			synchronized(this){
				lockingThread = null;
				notifyAll();
			}
		}
	}

	/**
	 * Object creation is handed to the motor context; the host's own class loader is not involved
	 * here, unlike instantiateObject.
	 */
	public Object createObject(String obj_name){
		return motorContextCore.createObject(obj_name);
	}
}
