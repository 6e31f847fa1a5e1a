/*
 * Holds the state of one web application context inside a host: its URI path, base and deploy
 * directories, class loader, attributes, listeners, and the filters, end-point filters, weblets,
 * pagelets, content types and tag managers registered for it. init must run first. It reads the
 * host core from its argument, maps the context path into the host, subscribes to the host's
 * filter and end-point filter changes, and copies the host's current entries into this context's
 * caches and mappers. Path setters take effect only through rebuildContextPath, which resolves the
 * directories that reloadContextRepositoriesAndClassLoader then uses to build repositories and a
 * class loader for every loading cache. Requests pass through mapInitReqUri, which fills a WebUri
 * from the deploy directory, and then getInternalRequestDispatcher, which picks the end-point
 * filter and attaches the mapped filter chain.
 */
package jp.norsavia.firecat.weppli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.firecat.config.ILoadingMapInfo;
import jp.norsavia.firecat.config.IPriorityInfo;
import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.firecat.dispatcher.IInternalRequestDispatcher;
import jp.norsavia.firecat.dispatcher.InternalRequestDispatcherImpl;
import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.filter.FilterChainImpl;
import jp.norsavia.firecat.filter.FilterPrioritizedLoadingCache;
import jp.norsavia.firecat.filter.IEndPointFilter;
import jp.norsavia.firecat.filter.IEndPointFilterInfoActionListener;
import jp.norsavia.firecat.filter.IEndPointFilterMapInfoActionListener;
import jp.norsavia.firecat.filter.IFilterInfoActionListener;
import jp.norsavia.firecat.filter.IFilterMapInfoActionListener;
import jp.norsavia.firecat.host.HostContextCore;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.listener.IHttpSessionContextAttrEventListener;
import jp.norsavia.firecat.listener.IHttpSessionContextEventListener;
import jp.norsavia.firecat.listener.IWeppliContextAttrEventListener;
import jp.norsavia.firecat.listener.IWeppliContextEventListener;
import jp.norsavia.firecat.listener.WeppliContextAttrEvent;
import jp.norsavia.firecat.loader.FirecatContextClassLoader;
import jp.norsavia.firecat.loader.IRepository;
import jp.norsavia.firecat.loader.RepositoryFactory;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.nsp.ntag.ITagManagerInfoActionListener;
import jp.norsavia.firecat.page.IContentTypeMapInfo;
import jp.norsavia.firecat.page.IContentTypeMapInfoActionListener;
import jp.norsavia.firecat.pagelet.IPageletInfoActionListener;
import jp.norsavia.firecat.pagelet.IPageletMapInfoActionListener;
import jp.norsavia.firecat.pagelet.PageletPrioritizedLoadingNoCache;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.firecat.priority.PriorityManager;
import jp.norsavia.firecat.weblet.IWebletInfoActionListener;
import jp.norsavia.firecat.weblet.IWebletMapInfoActionListener;
import jp.norsavia.firecat.weblet.WebletPrioritizedLoadingCache;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.ObjVector;
import jp.norsavia.util.PriorityAndRegExPrecisionSortedParamMapper;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IHostContext;
import jp.norsavia.weppli.IHttpSessionContext;
import jp.norsavia.weppli.IRequestDispatcher;
import jp.norsavia.weppli.IWeblet;
import jp.norsavia.weppli.IWeppliContext;

import org.w3c.www.mime.Utils;

/**
 * Implements the filter and end-point filter listener interfaces so the host core, which init
 * subscribes it to, can push changes into this context's own caches and mappers. The same
 * listener-shaped methods, plus those for weblets, pagelets, tag managers and content types, also
 * serve as this context's API for editing its own entries. Each of them can forward the change to
 * listeners registered here.
 */
public class WeppliContextCore 
			 implements 
			 		IWeppliContext,
			 		IFilterInfoActionListener,
				 	IFilterMapInfoActionListener,
					IEndPointFilterInfoActionListener,
					IEndPointFilterMapInfoActionListener,
				 	IWebletInfoActionListener,
					IWebletMapInfoActionListener,
					IPageletInfoActionListener,
					IPageletMapInfoActionListener,
					ITagManagerInfoActionListener,
				 	IContentTypeMapInfoActionListener {
	
	/**
	 * The attribute set handed to init, stored as given. The session manager receives a copy with
	 * two extra entries instead.
	 */
	private AttrContext initAttrContext									= null;

	/**
	 * Guard for init. It is set only after every set-up step has run, so a call that threw part
	 * way leaves it false and a later init starts over, while a call after success does nothing.
	 */
	private boolean fg_class_inited										= false;
	/**
	 * Returned unchanged by getMajorVersion, as minor_ver_int is by getMinorVersion. No code in
	 * this class assigns either one.
	 */
	private int major_ver_int											= 1;
	private int minor_ver_int											= 0;
	/**
	 * Context attributes read by getAttr and changed by setAttr and removeAttr, which also notify
	 * the attribute listeners.
	 */
	private AttrContext weppliAttrContext								= null;
	/**
	 * Init parameters exposed through getInitAttr and its siblings. init seeds this with the
	 * host's hostname in package-name format.
	 */
	private StrAttrContext initStrAttrContext							= null;
	private String file_separator										= System.getProperty("file.separator");
	private MotorManager motorManager									= null;
	private PriorityManager priorityManager								= null;
	/**
	 * Created in init and fed listeners by createAndAddListener. It also answers the three session
	 * lookup methods near the end of the class.
	 */
	private WeppliSessionManager weppliSessionManager					= null;
	
	/**
	 * Holds the filter loading infos, keyed for lookup by load identity name. It is cleared and
	 * given the new class loader on each reload.
	 */
	private FilterPrioritizedLoadingCache filterPrioritizedLoadingCache	= null;
	/**
	 * Maps URI patterns to filter ILoadingMapInfo entries. getMappedFilters turns each matched
	 * entry into a filter through the cache above.
	 */
	private PriorityAndRegExPrecisionSortedParamMapper filterNameMapper	= null;
	private ObjVector filterActionListenerVector						= null;
	private ObjVector filterMapActionListenerVector						= null;

	/**
	 * Same role as the filter cache, but for end-point filters. Unlike the others, init sets this
	 * object, not the proxy, as its wrapping context.
	 */
	private FilterPrioritizedLoadingCache endPointFilterPrioritizedLoadingCache	
																		= null;
	private PriorityAndRegExPrecisionSortedParamMapper endPointFilterNameMapper	
																		= null;
	private ObjVector endPointFilterActionListenerVector				= null;
	private ObjVector endPointFilterMapActionListenerVector				= null;
	
	/**
	 * Maps extension patterns to IContentTypeMapInfo. The two patterns "*" and "*.nsp" never enter
	 * it; they set the specified defaults below instead.
	 */
	private PriorityAndRegExPrecisionSortedParamMapper contentTypeMapper
																		= null;
																		
	/**
	 * Set when a content type map info lists "*", or "*.nsp" for the next field. Null means the
	 * getters fall back to the host's value.
	 */
	private String 	specified_default_content_type						= null;
	private String 	specified_default_nsp_content_type					= null;

	/**
	 * Weblet infos and their URI-pattern mapper. They work the same way as the filter pair above.
	 */
	private WebletPrioritizedLoadingCache webletPrioritizedLoadingCache	= null;
	private PriorityAndRegExPrecisionSortedParamMapper webletNameMapper	= null;

	private ObjVector webletActionListenerVector						= null;
	private ObjVector webletMapActionListenerVector						= null;

	/**
	 * Pagelet infos. This loader yields a URI path per name rather than a cached instance, as
	 * getMappedPageletUriPath shows.
	 */
	private PageletPrioritizedLoadingNoCache pageletPrioritizedLoadingNoCache
																		= null;
	
	private PriorityAndRegExPrecisionSortedParamMapper pageletNameMapper	
																		= null;

	private ObjVector pageletActionListenerVector						= null;
	private ObjVector pageletMapActionListenerVector					= null;

	/**
	 * The host this context lives in, taken from init's "hostContextCore" attribute. Defaults for
	 * linking, class loading, content types and the parent class loader all come from it.
	 */
	private HostContextCore hostContextCore								= null;

	/**
	 * Maps a listener class name to the instance createAndAddListener built, so removeListener can
	 * find and unregister it by name.
	 */
	private AttrContext contextEventListenerCache						= null;
	private ObjVector weppliContextAttrEventListeners					= null;
	private ObjVector weppliContextEventListeners						= null;
	
	/**
	 * Context URI path from init's "web_context_path" attribute. mapInitReqUri rejects any URI
	 * that does not start with it.
	 */
	private String weppli_context_uri_path								= "";
	
	/**
	 * The deploy path string rebuildContextPath last computed. It is returned by
	 * getRoot_real_path.
	 */
	private String weppli_context_root_real_path						= "";
	
	/**
	 * The host mapping key built from the context path in init. destroy must use the same key to
	 * unmap.
	 */
	private String weppli_context_uri_path_map							= "*";

	/**
	 * The base directory as a URI and as a canonical File, set by rebuildContextPath. The URI is
	 * reset to null when the directory is missing, so the next rebuild retries.
	 */
	private URI unresolved_real_base_pathUri							= null;
	private File unresolved_real_base_pathDir							= null;
	/**
	 * The base_path value that was last resolved successfully. Comparing against it lets
	 * rebuildContextPath skip work when base_path has not changed.
	 */
	private String curr_base_path										= "";
	
	/**
	 * The deploy directory as a URI and File. The File is what resource lookups and
	 * getRoot_real_pathFile use.
	 */
	private URI unresolved_real_deploy_pathUri 							= null;
	private File unresolved_real_deploy_pathDir							= null;
	private String curr_deploy_path										= "";
	
	private String context_config_filename								= "weppli.xml";
	
	/**
	 * Taken as relative to the host's deploy path unless it starts with "/"; see
	 * getUnresolvedRealBasePath.
	 */
	private String base_path											= "";	

	private boolean fg_allow_binf_conf									= false;
	private boolean fg_allow_binf_class_loading							= false;

	private String binf_path											= "WEPPLI_BINF";
	
	private String binf_relative_repository_class_path_def				= "classes/";
	private String binf_relative_repository_lib_path_def				= "lib/";
	private String binf_relative_context_conf_path_def					= "conf/";
	
	/**
	 * Empty until set. These are passed, relative to the base directory, to RepositoryFactory when
	 * repositories are built.
	 */
	private String binf_repository_class_path							= "";
	private String binf_repository_lib_path								= "";
	private String binf_context_conf_path								= "";
	
	/**
	 * Priority cards made in init and handed to the priority manager there.
	 */
	private FilePriorityCard baseFilePriorityCard						= null;
	
	/**
	 * Taken as relative to the resolved base path unless it starts with "/"; see
	 * getUnresolvedRealDeployPath.
	 */
	private String deploy_path											= "";
	private FilePriorityCard deployFilePriorityCard						= null;
	
	/**
	 * Maps a jar path or directory URI string to its IRepository. clearContextRepositories
	 * destroys every value before emptying the map.
	 */
	private AttrContext baseRepositories								= null;
	private AttrContext deployRepositories								= null;
	
	/**
	 * Null until reloadContextRepositoriesAndClassLoader first runs, and briefly null again during
	 * each reload.
	 */
	private FirecatContextClassLoader firecatContextClassLoader			= null;
	
	/**
	 * Facade passed to the filter, weblet and pagelet caches as their wrapping context, and
	 * returned by getProxy.
	 */
	private WeppliContextProxy weppliContextProxy						= null;
	
	private WeppliContextTagManager weppliContextTagManager				= null;
	
	/**
	 * Only one half of the linking rule. isAllowContextResourceLinking also requires the host to
	 * allow linking.
	 */
	private boolean fg_allow_linking									= false;
	
	/**
	 * Decides whether getRequestDispatcher attaches the full filter chain or only the end-point
	 * filter.
	 */
	private boolean fg_attach_filter_chain_with_dispatcher				= false;
	
	private boolean fg_allow_host_context_access						= false;

	/**
	 * Thread that holds the lock taken by lock(), or null when the lock is free. It is changed
	 * only while holding this object's monitor.
	 */
	private Thread lockingThread										= null;

	/**
	 * Zero-length typed arrays passed to the *AsArr calls. The casts on their results rely on the
	 * returned array having that component type.
	 */
	private IFilterInfoActionListener[] iFilterInfoActionListener_typeArr
																		= new IFilterInfoActionListener[0];
	private IFilterMapInfoActionListener[] iFilterMapInfoActionListener_typeArr
																		= new IFilterMapInfoActionListener[0];
	
	private IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_typeArr
																		= new IEndPointFilterInfoActionListener[0];
	private IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_typeArr
																		= new IEndPointFilterMapInfoActionListener[0];

	private IWebletInfoActionListener[] iWebletInfoActionListener_typeArr
																		= new IWebletInfoActionListener[0];
	private IWebletMapInfoActionListener[] iWebletMapInfoActionListener_typeArr
																		= new IWebletMapInfoActionListener[0];

	private IPageletInfoActionListener[] iPageletInfoActionListener_typeArr
																		= new IPageletInfoActionListener[0];
	private IPageletMapInfoActionListener[] iPageletMapInfoActionListener_typeArr
																		= new IPageletMapInfoActionListener[0];

	private ILoadingInfo[] iLoadingInfo_typeArr							= new ILoadingInfo[0];

	private ILoadingMapInfo[] iLoadingMapInfo_typeArr					= new ILoadingMapInfo[0];

	private IRepository[] iRepository_typeArr							= new IRepository[0];

	private IWeppliContextAttrEventListener[] iWeppliContextAttrEventListener_typeArr
									= new IWeppliContextAttrEventListener[0];

	private String[] str_typeArr										= new String[0];
	
	/**
	 * Leaves every field at its default. init must run before nearly every other method, since
	 * they dereference objects that init creates.
	 */
	public WeppliContextCore() {
	}
	
	public void init(AttrContext p_initAttrContext) {
		
		// The whole set-up runs under the monitor, so other synchronized methods never see a
		// half-built context.
		synchronized(this) {

			if (!fg_class_inited) {
				
				initAttrContext = p_initAttrContext;

				weppliContextProxy = new WeppliContextProxy(this);

				// This attribute must hold the host core, because it is dereferenced at once in
				// the next statement.
				hostContextCore = (HostContextCore) 
				p_initAttrContext.getAttr("hostContextCore");
				
				weppliContextTagManager = new WeppliContextTagManager(
										this, 
										hostContextCore.getHostContextTagManager());
				
				motorManager = Motor.getMotorManager(
										p_initAttrContext.getAttr(
										"privilege_key_obj"));
				
				weppli_context_uri_path = (String) 
				p_initAttrContext.getAttr("web_context_path");
				
				weppli_context_uri_path_map = weppli_context_uri_path;
				
				if (!weppli_context_uri_path_map.endsWith("*")) {
					
					if (!weppli_context_uri_path_map.endsWith("/")) {
					
						weppli_context_uri_path_map += "/";
					
					}
					
					weppli_context_uri_path_map += "*";
				
				}

				hostContextCore.setWeppliContextCoreMapping(
				weppli_context_uri_path_map, this);
				
				// From here on, filter and end-point filter changes made in the host call this
				// object's listener methods.
				hostContextCore.addFilterActionListener(this);
				hostContextCore.addFilterMapActionListener(this);
				
				hostContextCore.addEndPointFilterActionListener(this);
				hostContextCore.addEndPointFilterMapActionListener(this);
				
				// The session manager gets the init attributes plus this context and the host's
				// session manager.
				AttrContext temp_initAttrContext = (AttrContext)
				p_initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iWeppliContext", this);
				temp_initAttrContext.setAttr("hostSessionManager", 
											 hostContextCore.getHostSessionManager());

				weppliSessionManager = new WeppliSessionManager();
				weppliSessionManager.init(temp_initAttrContext);
				
				// This must be set before the loops below, because getVerifiedPriorityStr calls
				// the priority manager for every inherited entry.
				priorityManager = motorManager.getPriorityManager();
				
				filterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(
					false, false);
				
				filterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
				
				// The filter cache wraps the proxy, while the end-point cache further down wraps
				// this object directly.
				filterPrioritizedLoadingCache.setWrappingContext(weppliContextProxy);
				
				filterActionListenerVector = new ObjVector();
				filterMapActionListenerVector = new ObjVector();
				
				ILoadingInfo[] iLoadingInfo_arr = hostContextCore.getAllFilterInfo();
				int elem_count = iLoadingInfo_arr.length;
				
				AppLogger.out.printlnDebug("inherited filterInfos from HostContextCore count: " + elem_count);
				
				// Each inherited host filter gets this context's priority string. A card that the
				// priority manager rejects throws ConfigRtException here, aborting init with
				// fg_class_inited still false.
				for (int i = 0; i < elem_count; i++) {
					
					filterPrioritizedLoadingCache.addCachedObjInfo(
														iLoadingInfo_arr[i], 
														getVerifiedPriorityStr(iLoadingInfo_arr[i]));
					
				}

				ILoadingMapInfo[] iLoadingMapInfo_arr = hostContextCore.getAllFilterMapInfo();
				
				AppLogger.out.printlnDebug(
				"inherited filterMapInfos from HostContextCore count: " + iLoadingMapInfo_arr.length);
				
				elem_count = iLoadingMapInfo_arr.length;

				// Inherited map entries are keyed by their own map pattern, so host-level patterns
				// apply unchanged inside this context.
				for (int i = 0; i < elem_count; i++) {
					
					String map_pattern = 
					iLoadingMapInfo_arr[i].getMap_pattern();
					
					filterNameMapper.addMap(
							map_pattern,
							iLoadingMapInfo_arr[i],
							getVerifiedPriorityStr(iLoadingMapInfo_arr[i]));
					
				}

				endPointFilterNameMapper = 
				new PriorityAndRegExPrecisionSortedParamMapper(
				false, false);
				
				endPointFilterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
				endPointFilterPrioritizedLoadingCache.setWrappingContext(this);
				
				endPointFilterActionListenerVector = new ObjVector();
				endPointFilterMapActionListenerVector = new ObjVector();
				
				iLoadingInfo_arr = hostContextCore.getAllEndPointFilterInfo();
				elem_count = iLoadingInfo_arr.length;
				
				// End-point filter infos and maps are inherited the same way as plain filters.
				for (int i = 0; i < elem_count; i++) {
					
					endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
														iLoadingInfo_arr[i], 
														getVerifiedPriorityStr(iLoadingInfo_arr[i]));
					
				}
				
				iLoadingMapInfo_arr = 
				hostContextCore.getAllEndPointFilterMapInfo();
				elem_count = iLoadingMapInfo_arr.length;

				for (int i = 0; i < elem_count; i++) {
					
					String map_pattern = 
					iLoadingMapInfo_arr[i].getMap_pattern();
					
					endPointFilterNameMapper.addMap(
							map_pattern,
							iLoadingMapInfo_arr[i],
							getVerifiedPriorityStr(iLoadingMapInfo_arr[i]));
					
				}

				// The content type, weblet and pagelet structures start empty: nothing is copied
				// from the host. Content type lookups fall back to the host when they find nothing
				// here.
				contentTypeMapper = 
				new PriorityAndRegExPrecisionSortedParamMapper(
				false, false);
				
				webletNameMapper = 
				new PriorityAndRegExPrecisionSortedParamMapper(
				false, false);
				
				webletPrioritizedLoadingCache = new WebletPrioritizedLoadingCache();
				
				webletPrioritizedLoadingCache.setWrappingContext(weppliContextProxy);
				
				webletActionListenerVector = new ObjVector();
				
				webletMapActionListenerVector = new ObjVector();
				
				pageletNameMapper = 
				new PriorityAndRegExPrecisionSortedParamMapper(
				false, false);

				pageletPrioritizedLoadingNoCache = 
				new PageletPrioritizedLoadingNoCache();
				
				pageletPrioritizedLoadingNoCache.setWrappingContext(weppliContextProxy);
				
				pageletActionListenerVector = new ObjVector();
				
				pageletMapActionListenerVector = new ObjVector();
				
				baseRepositories = new AttrContext();
				deployRepositories = new AttrContext();
				
				weppliAttrContext = new AttrContext();
				
				initStrAttrContext = new StrAttrContext();
				
				initStrAttrContext.setAttr("hostname_in_package_name_format", 
									 getHostname_in_package_name_format());
				
				contextEventListenerCache = new AttrContext();
				
				weppliContextAttrEventListeners = 
				new ObjVector();
				
				weppliContextEventListeners = 
				new ObjVector();
				
				// The base and deploy cards differ only in their second argument, and both are
				// given to the priority manager.
				baseFilePriorityCard = new FilePriorityCard("3", "0");
				
				deployFilePriorityCard = new FilePriorityCard("3", "1");
				
				priorityManager.addFilePriorityCard(baseFilePriorityCard);
				priorityManager.addFilePriorityCard(deployFilePriorityCard);
				
				fg_class_inited = true;
			
			}
		
		} // sync...
	
	}
	
	public WeppliContextTagManager getWeppliContextTagManager() {
	
		return weppliContextTagManager;
	
	}
	
	public IWeppliContext getProxy() {
	
		return weppliContextProxy;
	
	}

	public IHostContext getHostContext() {
		
		// Returns the host's proxy only when access was allowed through
		// setHostContextAccessAllowed. Otherwise it returns null.
		if (fg_allow_host_context_access) {
			
			return hostContextCore.getProxy();
			
		}
		
		return null;
		
	}

	public boolean isHostContextAccessAllowed() {
		
		return fg_allow_host_context_access;
		
	}

	public void setHostContextAccessAllowed(boolean fg_allow_host_context_access) {
		
		this.fg_allow_host_context_access = fg_allow_host_context_access;
		
	}

	public String getWeb_context_path() {
		
		return weppli_context_uri_path;
		
	}

	public String getRoot_real_path() {
		
		return weppli_context_root_real_path;
		
	}

	/**
	 * Returns the deploy directory, not the base directory. It is null until rebuildContextPath
	 * has succeeded.
	 */
	public File getRoot_real_pathFile() {
	
		return unresolved_real_deploy_pathDir;
	
	}
	
	/**
	 * Loads and initializes the class through this context's loader, then calls its no-argument
	 * constructor. Each of the caught loading or instantiation errors yields null rather than an
	 * exception; exceptions thrown by the constructor itself are not caught here. Before the class
	 * loader exists, getClassLoader returns null, and Class.forName then uses the bootstrap
	 * loader.
	 */
	public Object instantiateObject(String class_name) 
	{
		Object ret_obj = null;

		try
		{
			Class clazz = Class.forName(class_name, true, getClassLoader());
			
			ret_obj = clazz.newInstance();
			
			if (ret_obj == null) {
				throw new ConfigRtException(
					"Class not found: " +
					class_name);
			}

		}
		catch (ExceptionInInitializerError eiie)
		{
			ret_obj = null;
		}
		catch (NoClassDefFoundError ncdfe)
		{
			ret_obj = null;
		}
		catch (InstantiationException ie)
		{
			ret_obj = null;
		}
		catch (IllegalAccessException iae)
		{
			ret_obj = null;
		}
		catch (ClassNotFoundException cnfe)
		{
			ret_obj = null;
		}

		return ret_obj;

	}

	/**
	 * Instantiates a listener by class name and registers it where its type belongs. It returns
	 * the new instance, or null when that class name is already registered. The cache keyed by
	 * class name keeps each listener class to at most one instance per context.
	 */
	public Object createAndAddListener(String class_name) {

		synchronized(this) {

			Object ret_obj = null;
			
			if (!contextEventListenerCache.hasAttr(class_name)) {
				
				try {
					
					ret_obj = instantiateObject(class_name);
					
					if (ret_obj == null) {
						throw new ConfigRtException(
							"Class not found: " +
							class_name);
					}
					
					// The checks run in a fixed order, so an object implementing several of these
					// interfaces is registered only under the first match. removeListener uses the
					// same order, so it unregisters from the same place.
					if (ret_obj instanceof IWeppliContextEventListener) {
						addWeppliContextEventListener((IWeppliContextEventListener)ret_obj);
						
					}
					else if (ret_obj instanceof IWeppliContextAttrEventListener) {
						addWeppliContextAttrEventListener((IWeppliContextAttrEventListener)ret_obj);
						
					}
					else if (ret_obj instanceof IHttpSessionContextEventListener) {
						weppliSessionManager.addHttpSessionContextEventListener((IHttpSessionContextEventListener)ret_obj);
						
					}
					else if (ret_obj instanceof IHttpSessionContextAttrEventListener) {
						weppliSessionManager.addHttpSessionContextAttrEventListener((IHttpSessionContextAttrEventListener)ret_obj);
						
					}
					else {
						// This throws before the cache entry is written, so an unsupported class
						// is not recorded and a later call tries to load it again.
						throw new ConfigRtException(
							"Unsupported listener for the Weppli context: " +
							class_name);
						
					}
					
					contextEventListenerCache.setAttr(class_name, ret_obj);
					
				} catch (ClassCastException cce) {
					
					throw new ConfigRtException(cce);
					
				}
				
			}
			
			return ret_obj;
			
		} // sync...
		
	}
	
	/**
	 * Unregisters the instance cached under class_name and returns it, or returns null when no
	 * such name was cached.
	 */
	public Object removeListener(String class_name) {
		
		synchronized(this) {
	
			Object ret_obj = null;
			
			if (contextEventListenerCache.hasAttr(class_name)) {
				
				ret_obj = contextEventListenerCache.getAttr(class_name);
				
				if (ret_obj instanceof IWeppliContextEventListener) {
					removeWeppliContextEventListener((IWeppliContextEventListener)ret_obj);
					
				}
				else if (ret_obj instanceof IWeppliContextAttrEventListener) {
					removeWeppliContextAttrEventListener((IWeppliContextAttrEventListener)ret_obj);
					
				}
				else if (ret_obj instanceof IHttpSessionContextEventListener) {
					weppliSessionManager.removeHttpSessionContextEventListener(
						(IHttpSessionContextEventListener)ret_obj);
					
				}
				else if (ret_obj instanceof IHttpSessionContextAttrEventListener) {
					weppliSessionManager.removeHttpSessionContextAttrEventListener(
						(IHttpSessionContextAttrEventListener)ret_obj);
					
				}
				
				contextEventListenerCache.removeAttr(class_name);
				
			}
			
			return ret_obj;
		
		} // sync...
		
	}
	
	public void addWeppliContextEventListener(IWeppliContextEventListener iWeppliContextEventListener) {
		
		synchronized(this) {
		
			// A listener that is already present is not added again, so it is never notified
			// twice.
			if (weppliContextEventListeners.indexOf(iWeppliContextEventListener) == -1) {
				
				weppliContextEventListeners.addObj(iWeppliContextEventListener);
				
			}
		
		} // sync...
		
	}

	public void removeWeppliContextEventListener(IWeppliContextEventListener iWeppliContextEventListener) {
		
		synchronized(this) {
			
			weppliContextEventListeners.removeObj(iWeppliContextEventListener);
		
		} // sync...
		
	}
	
	public void addWeppliContextAttrEventListener(IWeppliContextAttrEventListener iWeppliContextAttrEventListener) {
		
		synchronized(this) {
		
			if (weppliContextAttrEventListeners.indexOf(iWeppliContextAttrEventListener) == -1) {
				
				weppliContextAttrEventListeners.addObj(iWeppliContextAttrEventListener);
				
			}
			
		} // sync...
		
	}
	
	public void removeWeppliContextAttrEventListener(IWeppliContextAttrEventListener iWeppliContextAttrEventListener) {
		
		synchronized(this) {
		
			weppliContextAttrEventListeners.removeObj(iWeppliContextAttrEventListener);
			
		} // sync...
		
	}
	
	/**
	 * Resolves base_path into an absolute string ending in "/". A relative value is prefixed with
	 * the host's deploy path: with a host deploy path of "/srv/host/" and base_path "ctx", the
	 * result is "/srv/host/ctx/".
	 */
	public String getUnresolvedRealBasePath() {
		
		String ret_str = base_path;
		
		if (!GenUtils.strStartsWith(ret_str, "/")) {
		
			ret_str = (hostContextCore.getUnresolvedRealDeployPath())
					+ ret_str;
			
		}
		
		if (!GenUtils.strEndsWith(ret_str, "/")) {
			
			ret_str += "/";
			
		}
		
		return ret_str;
	
	}

	/**
	 * Resolves deploy_path against the resolved base path. Continuing the example above,
	 * deploy_path "web" gives "/srv/host/ctx/web/", while an absolute deploy_path only gains a
	 * trailing "/".
	 */
	public String getUnresolvedRealDeployPath() {
		
		String ret_str = deploy_path;
		
		if (!GenUtils.strStartsWith(ret_str, "/")) {
		
			ret_str = getUnresolvedRealBasePath() 
					+ ret_str;
			
		}
		
		if (!GenUtils.strEndsWith(ret_str, "/")) {
			
			ret_str += "/";
			
		}
		
		return ret_str;
	
	}
	
	/**
	 * Must run after the path setters and before repositories are built, since those read the
	 * directory this sets. A missing directory throws ConfigRtException; IO and URI errors are
	 * wrapped in the same exception type.
	 */
	public void rebuildContextPath() {
		
		synchronized(this) {
			
		try {

			boolean fg_base_path_rebuilt = false;
				
			// The base is recomputed only on the first call or when base_path has changed since
			// the last successful resolve.
			if (unresolved_real_base_pathUri  == null
			|| !base_path.equals(curr_base_path)) {
				
				fg_base_path_rebuilt = true;
				
				curr_base_path = base_path;
				
				unresolved_real_base_pathUri = 
				FileManager.me.createUriObjWithRawPath(
				getUnresolvedRealBasePath());
				
				unresolved_real_base_pathDir = 
				FileManager.me.createFileObjWithUri(
				unresolved_real_base_pathUri);
				
				// Only the base directory is made canonical. This resolves links and "." or ".."
				// segments, while the deploy File below is kept as built.
				unresolved_real_base_pathDir = 
				unresolved_real_base_pathDir.getCanonicalFile();
				
				if (!unresolved_real_base_pathDir.exists()) {
					
					// Clearing the URI and the remembered path makes the next call retry instead
					// of trusting a directory that is missing.
					unresolved_real_base_pathUri = null;
					
					curr_base_path = "";
					
					throw new ConfigRtException(
					"Weppli Context base_path does not exist at path: " +
					unresolved_real_base_pathDir.toString());
					
				}
				
			}
			
			// A rebuilt base forces the deploy path to be rebuilt too, because a relative
			// deploy_path is resolved against the base.
			if (unresolved_real_deploy_pathUri == null 
			|| !deploy_path.equals(
			curr_deploy_path) || fg_base_path_rebuilt) {
				
				curr_deploy_path = deploy_path;
				
				unresolved_real_deploy_pathUri = 
				FileManager.me.createUriObjWithRawPath(
				getUnresolvedRealDeployPath());
				
				unresolved_real_deploy_pathDir = 
				FileManager.me.createFileObjWithUri(
				unresolved_real_deploy_pathUri);
				
				if (!unresolved_real_deploy_pathDir.exists()) {
				
					unresolved_real_deploy_pathUri = null;
					
					curr_deploy_path = "";
					
					throw new ConfigRtException(
					"Weppli Context deploy_path does not exist at path: " +
					unresolved_real_deploy_pathDir.toString());
					
				}
			
			}
			
			// This runs only when both directories resolved, so a failed call leaves the previous
			// root path in place.
			weppli_context_root_real_path = 
				getUnresolvedRealDeployPath();
				
		} catch (URISyntaxException use) {
			
			throw new ConfigRtException(use);
			
		} catch (IOException ioe) {
			
			throw new ConfigRtException(ioe);
			
		}
		
		} // sync...
	
	}
	
	/**
	 * Adds to the live class loader any base lib jars that are not yet known, leaving existing
	 * repositories and cached objects alone. The class loader and the base directory must already
	 * exist, so a full reload and rebuildContextPath must have run first. Jars that disappeared
	 * from the directory are not dropped here.
	 */
	public void refreshContextRepositoriesAndClassLoader() {
		
		if (isAllowBinfClassLoading()) {
			
			String[] base_repository_lib_path_arr =
			RepositoryFactory.getJarPathsFromDir(
			unresolved_real_base_pathDir,
			getBinf_repository_lib_path(),
			isAllowContextResourceLinking());
			
			if (base_repository_lib_path_arr != null) {
					
				int base_repository_lib_repository_count = 
				base_repository_lib_path_arr.length;
				
				for (int i = 0; i < base_repository_lib_repository_count; i++) {
					
					// Jars are keyed by path, so a jar that is already registered is skipped
					// rather than loaded twice.
					if (!baseRepositories.hasAttr(
					base_repository_lib_path_arr[i])) {
						
						IRepository iRepository = 
						RepositoryFactory.createJarRepository(
						unresolved_real_base_pathDir, 
						base_repository_lib_path_arr[i], 
						isAllowContextResourceLinking());
						
						baseRepositories.setAttr(
						base_repository_lib_path_arr[i], 
						iRepository);
						
						firecatContextClassLoader.addSelfRepository(iRepository);
						
					}
					
				}
					
			}
			
		}
		
	}
	
	/**
	 * The order matters: old repositories are destroyed and the loader discarded, then new
	 * repositories are built, and only then the new loader, which takes them as its contents.
	 */
	public void reloadContextRepositoriesAndClassLoader() {
	
		synchronized(this) {
	
			clearContextRepositories();
		
			clearContextClassLoader();

			rebuildContextRepositories();
			
			rebuildContextClassLoader();
			
		} // sync...
		
	}
	
	/**
	 * Destroys every repository before emptying each map, so nothing stays open after a reload.
	 */
	private void clearContextRepositories() {
		
		// clear base repositories
		int repository_count = baseRepositories.size();
		
		IRepository iRepository = null;
		
		for (int i = 0; i < repository_count; i++) {
			
			iRepository = (IRepository) baseRepositories.getValueAt(i);
			iRepository.destroy();
			
		}
		
		baseRepositories.removeAllAttrs();

		// clear deploy repositories
		repository_count = deployRepositories.size();
		
		for (int i = 0; i < repository_count; i++) {
			
			iRepository = (IRepository) deployRepositories.getValueAt(i);
			iRepository.destroy();
			
		}
		
		deployRepositories.removeAllAttrs();
		
	}

	private void clearContextClassLoader() {
		
		if (firecatContextClassLoader != null) {
			
			firecatContextClassLoader.destroy();
			
			firecatContextClassLoader = null;
			
		}
		
	}
	
	private void rebuildContextRepositories() {
		
		synchronized(this) {
		
		// build base repositories
		// # firecat_home/sys/lib/WEPPLI_SHARE
		String weppli_share_lib_dir_path = FileManager.me.getAppHomePathStr();

		if (!weppli_share_lib_dir_path.endsWith("/")) {

			weppli_share_lib_dir_path += "/";

		}

		// The shared jar directory sits under the application home. For example, a home of
		// "/opt/fc" gives "/opt/fc/sys/lib/WEPPLI_SHARE/".
		weppli_share_lib_dir_path += "sys/lib/WEPPLI_SHARE/";

		String[] weppli_share_repository_lib_path_arr =
			RepositoryFactory.getJarPathsFromDir(
				null,
				weppli_share_lib_dir_path,
				true );

				// Shared jars are added even when class loading from the context directory is off.
				// They are given no base directory, and linking is forced on for them whatever the
				// context or host flags say.
				if (weppli_share_repository_lib_path_arr != null) {

					int weppli_share_repository_lib_repository_count = weppli_share_repository_lib_path_arr.length;

					for (int i = 0; i < weppli_share_repository_lib_repository_count; i++) {

						baseRepositories.setAttr(
							weppli_share_repository_lib_path_arr[i],
							RepositoryFactory.createJarRepository(
											null,
											weppli_share_repository_lib_path_arr[i],
											true));

					}

				}
		
		if (isAllowBinfClassLoading()) {
			
			IRepository class_pathRepository = 
			RepositoryFactory.createDirRepository(
			unresolved_real_base_pathDir, 
			getBinf_repository_class_path(), 
			isAllowContextResourceLinking());
			
			if (class_pathRepository != null) {
				
				// The class directory repository is keyed by its URI string, while jars are keyed
				// by their path.
				baseRepositories.setAttr(
				class_pathRepository.getRepositoryUri().toString(), 
				class_pathRepository);
				
			}
			
			String[] base_repository_lib_path_arr =
			RepositoryFactory.getJarPathsFromDir(
			unresolved_real_base_pathDir,
			getBinf_repository_lib_path(),
			isAllowContextResourceLinking());
			
			if (base_repository_lib_path_arr != null) {
					
				int base_repository_lib_repository_count = 
				base_repository_lib_path_arr.length;
				
				for (int i = 0; i < base_repository_lib_repository_count; i++) {
					
					baseRepositories.setAttr(
					base_repository_lib_path_arr[i], 
					RepositoryFactory.createJarRepository(
					unresolved_real_base_pathDir, 
					base_repository_lib_path_arr[i], 
					isAllowContextResourceLinking()));
					
				}
					
			}
			
		}
		
		}
		
	}
	
	private void rebuildContextClassLoader() {
		
		synchronized(this) {
		
		// The host's class loader is the parent, so classes the context does not hold are looked
		// up through the host.
		firecatContextClassLoader = 
		new FirecatContextClassLoader(
		(IRepository[]) baseRepositories.getAttrValuesAsArr(
		iRepository_typeArr), 
		(IRepository[]) deployRepositories.getAttrValuesAsArr(
		iRepository_typeArr), 
		getParentClassLoader(), 
		true);
		
		// Each cache is cleared before it gets the new loader, so objects loaded by the previous
		// loader are not served again and are loaded afresh through the new one.
		filterPrioritizedLoadingCache.clearAllCachedObjs();
		filterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);
		
		endPointFilterPrioritizedLoadingCache.clearAllCachedObjs();
		endPointFilterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);
		
		webletPrioritizedLoadingCache.clearAllCachedObjs();
		webletPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);

		pageletPrioritizedLoadingNoCache.clearAllCachedObjs();
		pageletPrioritizedLoadingNoCache.setClassLoader(firecatContextClassLoader);
		
		}
		
	}
	
	public ClassLoader getClassLoader() {
		
		return (ClassLoader) firecatContextClassLoader;
		
	}

	public ClassLoader getParentClassLoader() {
		
		return hostContextCore.getClassLoader();
		
	}
	
	/**
	 * Linking is allowed only when both this context and the host allow it.
	 */
	public boolean isAllowContextResourceLinking() {
	
		boolean ret_bool = false;
		
		if (fg_allow_linking
		&& hostContextCore.isAllowContextResourceLinking()) {
			
			ret_bool = true;
			
		}
	
		return ret_bool;
	
	}
	
	public boolean getAllow_linking() {
		
		return fg_allow_linking;
		
	}
	
	public void setAllow_linking(boolean fg_allow_linking) {
		
		this.fg_allow_linking = fg_allow_linking;
		
	}
	
	public boolean isAllowBinfConf() {
		
		return fg_allow_binf_conf;
		
	}

	/**
	 * Reports the same flag as isAllowBinfConf and getAllow_binf_conf.
	 */
	public boolean isAllowContextConf() {
		
		return fg_allow_binf_conf;
		
	}

	public boolean getAllow_binf_conf() {
		
		return fg_allow_binf_conf;
		
	}
	
	public void setAllow_binf_conf(boolean fg_allow_binf_conf) {
		
		this.fg_allow_binf_conf = fg_allow_binf_conf;
		
	}
	
	/**
	 * Loading classes from the context directory requires both the context flag and the host's
	 * class-loading permission.
	 */
	public boolean isAllowBinfClassLoading() {
		
		if (fg_allow_binf_class_loading
		&& hostContextCore.isAllowClassLoading()) return true;
		
		return false;
		
	}
	
	public boolean isAllowClassLoading() {
		
		return isAllowBinfClassLoading();
	
	}
	
	public boolean getAllow_binf_class_loading() {
		
		return fg_allow_binf_class_loading;
		
	}
	
	public void setAllow_binf_class_loading(boolean fg_allow_binf_class_loading) {
		
		this.fg_allow_binf_class_loading = fg_allow_binf_class_loading;
		
	}

	public String getBase_path() {
		
		return base_path;
		
	}
	
	public void setBase_path(String base_path) {
		
		this.base_path = base_path;
		
	}
	
	public String getDeploy_path() {
		
		return deploy_path;
		
	}
	
	public void setDeploy_path(String deploy_path) {
		
		this.deploy_path = deploy_path;
		
	}
	
	public String getBinf_path() {
	
		return binf_path;
	
	}
	
	public void setBinf_path(String binf_path) {
	
		this.binf_path = binf_path;
	
	}
	
	public String getBinf_repository_class_path() {

		return binf_repository_class_path;

	}
	
	public void setBinf_repository_class_path(String binf_repository_class_path) {

		this.binf_repository_class_path = binf_repository_class_path;

	}

	public String getBinf_repository_lib_path() {

		return binf_repository_lib_path;

	}
	
	public void setBinf_repository_lib_path(String binf_repository_lib_path) {

		this.binf_repository_lib_path = binf_repository_lib_path;

	}

	public String getBinf_context_conf_path() {

		return binf_context_conf_path;

	}
	
	public void setBinf_context_conf_path(String binf_context_conf_path) {

		this.binf_context_conf_path = binf_context_conf_path;

	}

	/**
	 * Returns the base directory URI, which is null before rebuildContextPath or after a failed
	 * base resolve.
	 */
	public URI getContextHomeUri() {
		
		return unresolved_real_base_pathUri;
		
	}
	
	/**
	 * Fills a WebUri from its normalized URI. It splits off the query and path parameter, sets the
	 * scan path, asks FileManager which file or virtual path under the deploy directory matches,
	 * and derives the weblet name, relative directory, relative path and full path from that. A
	 * URI outside the context path throws IllegalArgumentException.
	 */
	public void mapInitReqUri(WebUri webUri) {
	
		String temp_uri = webUri.getNormalized_uri();
	
		int str_ptr = -1;
	
		if (GenUtils.strStartsWith(temp_uri, weppli_context_uri_path)) {
			
			webUri.setWeppli_context_path(weppli_context_uri_path);
			
			temp_uri = temp_uri.substring(weppli_context_uri_path.length());
			
			// The query is cut at the first '?', before any ';', so the path parameter is found
			// only in what precedes the query. Example: with context path "/app/", "a/b;x=1?q=2"
			// gives query "q=2", path param "x=1", scan path "/app/a/b".
			if ((str_ptr = temp_uri.indexOf("?")) != -1) {
				
				if (str_ptr + 1 < temp_uri.length()) {
					
					webUri.setQuery_string(
					temp_uri.substring(str_ptr + 1));
					
				}
			
				temp_uri = temp_uri.substring(0, str_ptr);
				
			}

			if ((str_ptr = temp_uri.lastIndexOf(";")) != -1) {
				
				if (str_ptr + 1 < temp_uri.length()) {
				
					webUri.setPath_param_string(
					temp_uri.substring(str_ptr + 1));
					
				}
				
				temp_uri = temp_uri.substring(0, str_ptr);
				
			}
			
			// The scan path keeps the context path, as the weblet full path does, so map
			// patterns and the end-point filters' context-relative cut work on full URI paths.
			webUri.setMap_scan_path(weppli_context_uri_path + temp_uri);
			
			// The rest of the URI is resolved against the deploy directory. The returned context
			// carries every result, flags included, as strings.
			StrAttrContext ret_context = 
			FileManager.me.findActualPath(getUnresolvedRealDeployPath(), temp_uri);

			String actual_path = ret_context.getAttr("actual_path");
			boolean fg_is_directory = false;
			
			// A flag counts as set only when it is the exact string "true"; any other value means
			// false.
			if (((String)ret_context.getAttr("fg_is_directory")).equals("true")) {
				
				fg_is_directory = true;
				
			}

			String virtual_path = ret_context.getAttr("virtual_path");
			boolean fg_is_virtual_path = false;

			if (((String)ret_context.getAttr("fg_is_virtual_path")).equals("true")) {
				
				fg_is_virtual_path = true;
				
			}

			webUri.setFg_is_directory(fg_is_directory);			
			webUri.setActual_obj_name(ret_context.getAttr("actual_obj_name"));
			
			if (((String)ret_context.getAttr("fg_path_really_exists")).equals("true")) {
				
				webUri.setFg_path_really_exists(true);
				
			}
			else {

				webUri.setFg_path_really_exists(false);
				
			}
			
			webUri.setPath_info(ret_context.getAttr("path_info"));

			AppLogger.out.printlnDebug("getUnresolvedRealDeployPath(): "
					+ getUnresolvedRealDeployPath());
			AppLogger.out.printlnDebug("virtual_path: "
					+ virtual_path);
			AppLogger.out.printlnDebug("actual_path: "
					+ actual_path);

			AppLogger.out.printlnDebug("path_info: "
					+ ret_context.getAttr("path_info"));
			AppLogger.out.printlnDebug("fg_path_really_exists: "
					+ ret_context.getAttr("fg_path_really_exists"));

			AppLogger.out.printlnDebug("fg_is_virtual_path: " + fg_is_virtual_path);
			
			// A virtual path, when reported, wins over the actual path for naming the weblet. Both
			// branches split the name the same way.
			if (fg_is_virtual_path) {
				
				// Nothing is set when the path is empty or is the deploy directory itself.
				// Otherwise the deploy prefix is cut off: with deploy "/srv/ctx/" and path
				// "/srv/ctx/docs/a.html" the relative path is "docs/a.html", the name "a.html" and
				// the directory "docs/". A path without a slash, such as "a.html", gives directory
				// "".
				if (virtual_path.length() != getUnresolvedRealDeployPath().length()
				&& virtual_path.length() != 0) {
					
					String tempStr = virtual_path.substring(getUnresolvedRealDeployPath().length());

					webUri.setWeblet_context_relative_path(tempStr);
					
					if (fg_is_directory) {

						webUri.setWeblet_context_relative_dir(tempStr);

					}
					else {
					
						int tmp_last_idx = tempStr.lastIndexOf((int) '/');
					
						if (tmp_last_idx != -1) {
					
							webUri.setWeblet_name(tempStr.substring(tmp_last_idx + 1));
							webUri.setWeblet_context_relative_dir(tempStr.substring(0, tmp_last_idx + 1)); // ends with '/'
					
						}
						else {
					
							webUri.setWeblet_name(tempStr);
							webUri.setWeblet_context_relative_dir("");
					
						}
					
					}
					
				}
				
			}
			else {
				
				if (actual_path.length() != getUnresolvedRealDeployPath().length()
				&& actual_path.length() != 0) {
					
					String tempStr = actual_path.substring(getUnresolvedRealDeployPath().length());
					
					webUri.setWeblet_context_relative_path(tempStr);

					// For a directory, the whole relative path is the relative directory and no
					// weblet name is set.
					if (fg_is_directory) {

						webUri.setWeblet_context_relative_dir(tempStr);

					}
					else {
					
						int tmp_last_idx = tempStr.lastIndexOf((int) '/');
					
						if (tmp_last_idx != -1) {
					
							webUri.setWeblet_name(tempStr.substring(tmp_last_idx + 1));
							webUri.setWeblet_context_relative_dir(tempStr.substring(0, tmp_last_idx + 1)); // ends with '/'
					
						}
						else {
					
							webUri.setWeblet_name(tempStr);
							webUri.setWeblet_context_relative_dir("");
					
						}
					
					}
					
				}
				
			}
			
			AppLogger.out.printlnDebug("********** Initial Request Uri **********");
			AppLogger.out.printlnDebug("getUnresolvedRealDeployPath(): "
					+ getUnresolvedRealDeployPath());
			AppLogger.out.printlnDebug("actual_path: "
					+ actual_path);
			AppLogger.out.printlnDebug("fg_path_really_exists: "
					+ webUri.getFg_path_really_exists());

			// The full path joins the context path and the relative path. For example, "/app/" and
			// "docs/a.html" give "/app/docs/a.html", which getInternalRequestDispatcher uses to
			// select the mapped filters.
			webUri.setWeblet_full_path(
					webUri.getWeppli_context_path()
					+ webUri.getWeblet_context_relative_path());

			AppLogger.out.printlnDebug("raw_uri: "
					+ webUri.getRaw_uri());

			AppLogger.out.printlnDebug("normalized_uri: "
					+ webUri.getNormalized_uri());
					
			AppLogger.out.printlnDebug("map_scan_path: "
					+ webUri.getMap_scan_path());
	
			AppLogger.out.printlnDebug("weppli_context_path: "
					+ webUri.getWeppli_context_path());

			AppLogger.out.printlnDebug("weblet_context_relative_path: "
					+ webUri.getWeblet_context_relative_path());

			AppLogger.out.printlnDebug("path_info: "
					+ webUri.getPath_info());

			AppLogger.out.printlnDebug("path_param: "
					+ webUri.getPath_param_string());

			AppLogger.out.printlnDebug("query_String: "
					+ webUri.getQuery_string());

			AppLogger.out.printlnDebug("weblet_full_path: "
					+ webUri.getWeblet_full_path());
					
			AppLogger.out.printlnDebug("weblet_name: "
					+ webUri.getWeblet_name());

			AppLogger.out.printlnDebug("weblet_context_relative_dir: "
					+ webUri.getWeblet_context_relative_dir());
			
			AppLogger.out.printlnDebug("/********* Initial Request Uri **********");
			
		
		} else {
			
			throw new IllegalArgumentException("Context Path mismatch: " +
											   weppli_context_uri_path + ", " + temp_uri );
			
		}

	}

	/**
	 * These getters read the attribute stores without taking this object's monitor, unlike the
	 * setters.
	 */
	public Object getAttr (String name) {
		
		return weppliAttrContext.getAttr(name);
		
	}
	
	public String[] getAttrNames () {

		return weppliAttrContext.getAttrKeys();
		
	}
	
	public String getInitAttr (String name) {
		
		return (String) initStrAttrContext.getAttr(name);
		
	}
	
	public void setInitAttr (String name, String value) {
		
		synchronized(this) {
			
			initStrAttrContext.setAttr(name, value);
			
		} // sync...
		
	}
	
	public String[] getInitAttrNames () {
		
		return initStrAttrContext.getAttrKeys();
		
	}
	
	public void removeInitAttr (String param_attr_name) {
		
		synchronized(this) {
			
			initStrAttrContext.removeAttr(param_attr_name);
			
		} // sync...
		
	}
	
	public int getMajorVersion () {
		
		return major_ver_int;

	}
	
	public String getMimeType (String filename) {
		
		return Utils.guessContentTypeFromName(filename);
		
	}
	
	public int getMinorVersion () {
		
		return minor_ver_int;

	}
	
	public IRequestDispatcher getNamedDispatcher(String name) {
		
		return null;

	}
	
	public IRequestDispatcher getNamedDispatcher(String name, String dispatch_param_query_str) {
		
		return null;

	}
	
	/**
	 * Null or empty input is returned as is. Otherwise the result is the canonical path of the
	 * resolved file, or null when making it canonical throws IOException.
	 */
	public String getResolvedRealPath(String virtualPath) {

		synchronized(this) {
			
			if ((virtualPath == null) 
			|| (virtualPath.equals(""))) return virtualPath;
			
			String ret_str = null;

			try {

				ret_str = getReal_pathFile(virtualPath).getCanonicalPath();				

			}
			catch (IOException ioe) {

				ret_str = null;

			}

			return ret_str;
		
		} // sync...
		
	}
	
	/**
	 * Like getResolvedRealPath, but it returns the path as built, without making it canonical.
	 */
	public String getUnresolvedRealPath(String virtualPath) {

		synchronized(this) {
		
			if ((virtualPath == null) 
			|| (virtualPath.equals(""))) return virtualPath;
			
			String ret_str = null;

			ret_str = getReal_pathFile(virtualPath).getPath();				

			return ret_str;
		
		} // sync...
		
	}
	
	/**
	 * Builds the file for a virtual path under the deploy directory. When linking is not allowed,
	 * the file is returned only if its canonical path equals its raw path; otherwise, and on
	 * IOException, the result is null.
	 */
	public File getReal_pathFile(String virtualPath) {
		
		File real_pathFile = 
		FileManager.me.createFileObj(
		unresolved_real_deploy_pathDir,
		virtualPath);
		
		AppLogger.out.printlnDebug("unresolved_real_deploy_pathDir: " 
							+ unresolved_real_deploy_pathDir); 
		
		AppLogger.out.printlnDebug("virtualPath: " 
							+ virtualPath); 
		
		// without linking, a path that resolves elsewhere (e.g. through a link) is rejected
		if (!isAllowContextResourceLinking()) {

			try {
				
				String temp_actual_path = real_pathFile.getCanonicalPath();
				String temp_virtual_path = real_pathFile.getPath();
				
				// Both strings get a trailing "/" for directories, so a slash present on only one
				// side cannot cause a mismatch.
				if (real_pathFile.isDirectory()) {
					
					if (!temp_actual_path.endsWith("/")) {
					
						temp_actual_path += "/";
						
					}
					
					if (!temp_virtual_path.endsWith("/")) {
					
						temp_virtual_path += "/";
						
					}
					
				}
				
				AppLogger.out.printlnDebug("temp_actual_path: " 
									+ temp_actual_path); 

				AppLogger.out.printlnDebug("temp_virtual_path: " 
									+ temp_virtual_path); 

				// Any difference between the two paths, for example from a symbolic link or a ".."
				// segment left in the raw path, rejects the file.
				if (!temp_actual_path.equals(temp_virtual_path)) {
					
					real_pathFile = null;
					
				}
				
			}
			catch (IOException ioe) {

				real_pathFile = null;
				AppLogger.out.printDebug(ioe);

			}
			
		}
		
		return real_pathFile;

	}
	
	/**
	 * Turns a context-relative path into a dispatcher. The path must start with "/". The result is
	 * null when mapping finds no execution target, because the target-must-exist flag is passed as
	 * true.
	 */
	public IRequestDispatcher getRequestDispatcher(String uri_path) {

		if (uri_path == null) {
			throw new IllegalArgumentException("getRequestDispatcher(): Uri path not specified.");
		}

		if (!(uri_path.startsWith("/"))) {
			throw new IllegalArgumentException("uri_path must start with a '/'.");
		}

		String temp_str = weppli_context_uri_path;
			
		// The leading "/" is dropped before appending. For example, with context path "/app/",
		// "/x/y" gives "/app/x/y", and "/" alone gives "/app/".
		if (!uri_path.equals("/")) { temp_str += uri_path.substring(1); }
	
		WebUri uri_pathWebUri = new WebUri(temp_str);
	
		AppLogger.out.printlnDebug("********************");
		AppLogger.out.printlnDebug("Before adjusting Uri");
	
		mapInitReqUri(uri_pathWebUri);
	
		AppLogger.out.printlnDebug("After adjusting Uri");
		AppLogger.out.printlnDebug("********************");
	
		return getInternalRequestDispatcher(uri_pathWebUri, fg_attach_filter_chain_with_dispatcher, true);
		
	}
	
	/**
	 * Chooses the end-point filter for an already mapped URI and builds the dispatcher. It returns
	 * null when the URI has no execution target and the caller asked for a target to exist.
	 */
	public IInternalRequestDispatcher getInternalRequestDispatcher(
		WebUri mappedInitReqUri,
		boolean fg_attach_filter_chain,
		boolean fg_create_dispatcher_only_if_execution_target_exists) {

		IEndPointFilter[] iEndPointFilter_arr = getAllEndPointFilters();
		IEndPointFilter targetEndPointFilter = null;

		int end_point_filter_count = (iEndPointFilter_arr == null) ? 0 : iEndPointFilter_arr.length;
		
		// End-point filters are tried in the order the cache returns them. The first one whose
		// processRequestUri returns true wins, and the rest are not consulted.
		for (int i = 0; i < end_point_filter_count; i++) {
			
			AppLogger.out.printlnDebug("trying " + iEndPointFilter_arr[i]);
			
			if (iEndPointFilter_arr[i].processRequestUri(mappedInitReqUri)) {
				
				targetEndPointFilter = iEndPointFilter_arr[i];
				
				break;
				
			}
			
		}

		IInternalRequestDispatcher ret_InternalRequestDispatcher = null;
		
		// The end-point filter loop above has already run at this point, since it runs whether or
		// not a dispatcher is built.
		if (mappedInitReqUri.getFg_execution_target_exists()
		|| !fg_create_dispatcher_only_if_execution_target_exists) {
			
			ret_InternalRequestDispatcher = 
			new InternalRequestDispatcherImpl(this, mappedInitReqUri);
			
			// With a chain, the filters mapped to the weblet full path run ahead of the chosen
			// end-point filter. Without one, only the end-point filter, possibly null, is
			// attached.
			if (fg_attach_filter_chain) {
				
				IFilter[] iFilter_arr =
				getMappedFilters(mappedInitReqUri.getWeblet_full_path());

				FilterChainImpl filterChainImpl = new FilterChainImpl(iFilter_arr);
				
				filterChainImpl.setEndPointFilter(targetEndPointFilter);
				
				ret_InternalRequestDispatcher.setAttachedFilterChain(filterChainImpl);
				
			}
			else {
				
				ret_InternalRequestDispatcher.setAttachedEndPointFilter(targetEndPointFilter);
				
			}
			
		}
		
		return ret_InternalRequestDispatcher;
		
	}
	
	/**
	 * Paths must be absolute within the context, so anything not starting with "/" gives null.
	 * Null also comes back when getReal_pathFile rejects the path or the URL cannot be built.
	 */
	public URL getResourceUrl(String virtualPath) {
		
		synchronized(this) {
	
			if (!GenUtils.strStartsWith(virtualPath, "/")) return null;
			
			URL ret_url = null;
			
			try {
	
				ret_url = getStaticResource(virtualPath);
	
			}
			catch (MalformedURLException mue) {
	
				ret_url = null;
	
			}
			catch (URISyntaxException use) {
	
				ret_url = null;
	
			}
	
			return ret_url;
		
		} // sync...
		
	}
	
	/**
	 * The stream comes from the URL found by getResourceUrl, and the caller owns it and must close
	 * it. Any lookup or open failure yields null instead.
	 */
	public InputStream getResourceAsStream(String virtualPath) {
		
		synchronized(this) {
	
		if (!GenUtils.strStartsWith(virtualPath, "/")) return null;
		
		InputStream ret_inputStream = null;
		
		try {
		
			URL resourceUrl = getResourceUrl(virtualPath);
			
			if (resourceUrl != null) {
			
				ret_inputStream = resourceUrl.openStream();
				
			}

		} catch (MalformedURLException mue) {
			
			ret_inputStream = null;
			
		} catch (IOException ioe) {
			
			ret_inputStream = null;
			
		}
		
		return ret_inputStream;
	
		} // sync...
		
	}
	
	/**
	 * Lists one directory under the deploy directory and returns context-relative names. For
	 * example, "/img" becomes "/img/", and the entry "a.png" is returned as "/img/a.png". It
	 * returns null when the prefix is not absolute or does not name a directory.
	 */
	public String[] getResourcePaths(String pathPrefix) {
		
		synchronized(this) {
			
		if (!GenUtils.strStartsWith(pathPrefix, "/")) return null;
		
		String path_prefix = pathPrefix;
		if (!GenUtils.strEndsWith(path_prefix, "/")) {
			
			path_prefix += "/";
			
		}
			
		File resourceFile = FileManager.me.createFileObj(
							unresolved_real_deploy_pathDir, path_prefix);
	
		String[] ret_list = (String[]) null;
		
		if (resourceFile.isDirectory()) {
			
			ret_list = resourceFile.list();
			
			int name_count = ret_list.length;
			
			for (int i = 0; i < name_count; i++) {
				
				ret_list[i] = path_prefix + ret_list[i];
				
			}
			
		}
	
		return ret_list;
		
		} // sync...
		
	}
	
	public IWeppliContext getWeppliContext(String uri_path) {
			
		return null;
		
	}
	
	public String getWeppliName() {
			
		return "A Weppli.";
		
	}
	
	public void log(String message) {
		
		synchronized(this) {
		
			AppLogger.out.persistln(message);
        
		} // sync...
        
    }
    
    public void log(String message, Throwable t) {
        
        synchronized(this) {
		
			AppLogger.out.persistln(message);
			AppLogger.out.persist(t);
        
		} // sync...
        
    }
    
	/**
	 * With listeners present, the old value is read before removal so each removal event can carry
	 * it. Without listeners, the attribute is simply removed.
	 */
	public void removeAttr(String name) {
		
		synchronized(this) {
			
		int listener_count = weppliContextAttrEventListeners.size();
				
		if (listener_count != 0) {
		
			Object oldValue = weppliAttrContext.getAttr(name);
				
			weppliAttrContext.removeAttr(name);
					
			// The listener array is taken while holding the monitor, so listeners added or removed
			// during notification do not affect this round.
			IWeppliContextAttrEventListener[] weppliContextAttrEventListener_arr = 
			(IWeppliContextAttrEventListener[]) weppliContextAttrEventListeners.getAllObjsAsArr(
					iWeppliContextAttrEventListener_typeArr);
						
			WeppliContextAttrEvent weppliContextAttrEvent = new WeppliContextAttrEvent(this, name, oldValue);
						
			for (int i = 0; i < listener_count; i++) {
					
				weppliContextAttrEventListener_arr[i].weppliContextAttrRemoved(weppliContextAttrEvent);
						
			}
				
		}
		else {
				
			weppliAttrContext.removeAttr(name);
				
		}
			
		} // sync...
		
	}
	
	/**
	 * Each listener gets either an added event or a replaced event, and the event carries the new
	 * value. Whether a name is new is decided before the store is changed.
	 */
	public void setAttr(String name, Object value) {
		
		synchronized(this) {
			
		int listener_count = weppliContextAttrEventListeners.size();
				
		if (listener_count != 0) {
				
			boolean fg_added = false;
				
			if (!weppliAttrContext.hasAttr(name)) fg_added = true;
					
			weppliAttrContext.setAttr(name, value);
					
			IWeppliContextAttrEventListener[] weppliContextAttrEventListener_arr = 
			(IWeppliContextAttrEventListener[]) weppliContextAttrEventListeners.getAllObjsAsArr(
					iWeppliContextAttrEventListener_typeArr);
					
			WeppliContextAttrEvent weppliContextAttrEvent = new WeppliContextAttrEvent(this, name, value);

			for (int i = 0; i < listener_count; i++) {
				
				if (fg_added) {
					
					weppliContextAttrEventListener_arr[i].weppliContextAttrAdded(weppliContextAttrEvent);
						
				}
				else {
							
					weppliContextAttrEventListener_arr[i].weppliContextAttrReplaced(weppliContextAttrEvent);
						
				}
					
			}
						
		}
		else {
				
			weppliAttrContext.setAttr(name, value);
				
		}
			
		} // sync...
		
	}
	
	/**
	 * Creation and renewal hold this object's monitor, while
	 * getValidHttpSessionContextForSession_id goes to the session manager without it.
	 */
	public IHttpSessionContext getNewHttpSessionContext() {
		
		synchronized(this) {
		
			return weppliSessionManager.getNewHttpSessionContext();
		
		} // sync...
	
	}
	
	public boolean checkAndRenewHttpSessionContextForSession_id(String session_id) {
	
		synchronized(this) {
	
			return weppliSessionManager.checkAndRenewHttpSessionContextForSession_id(session_id);
	
		} // sync...
	
	}
	
	public IHttpSessionContext getValidHttpSessionContextForSession_id(String session_id) {
	
		return weppliSessionManager.getValidHttpSessionContextForSession_id(session_id);
	
	}
	
	/**
	 * Converts the checked file to a file URL, or returns null when getReal_pathFile rejected the
	 * path.
	 */
	private URL getStaticResource(String path) throws MalformedURLException, URISyntaxException {
	
		URL ret_url = null;
	
		File real_pathFile = getReal_pathFile(path);
		
		if (real_pathFile != null) {
	
			ret_url = real_pathFile.toURI().toURL();
		
		}
	
		return ret_url;
	
	}
	
	/**
	 * Returns the filters whose patterns match the given path, in the mapper's order, or null when
	 * none match. A mapped load name that is missing from the cache throws ConfigRtException
	 * rather than being skipped.
	 */
	public IFilter[] getMappedFilters(String mapping) {
		
		synchronized(this) {

		IFilter[] ret_filter_arr = (IFilter[]) null;
		
		ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[]) 
				filterNameMapper.getAllMappedParamsForKeyAsArr(mapping, 
				iLoadingMapInfo_typeArr);
		
		int size = iLoadingMapInfo_arr.length;
		if (size != 0) {
			
			ret_filter_arr = new IFilter[size];
			for (int i = 0; i < size; i++) {
				
				ret_filter_arr[i] = 
				filterPrioritizedLoadingCache.getFilter(
						iLoadingMapInfo_arr[i].getLoad_idt_name());
				
				if (ret_filter_arr[i] == null) {
					
					throw new ConfigRtException(
							"Cached Filter not found: " +
							iLoadingMapInfo_arr[i].getLoad_idt_name());
					
				}
				
			}
			
		}
		
		return ret_filter_arr;
		
		} // sync...
		
	}
	
	public ILoadingInfo[] getAllFilterInfo() {
		
		return (ILoadingInfo[])
		filterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(
		iLoadingInfo_typeArr);
	
	}
	
	public void removeFilterInfo(ILoadingInfo filterLoadingInitContext) {
		
		removeFilterInfo(filterLoadingInitContext,
						 true);
		
	}

	/**
	 * Removes the info from the cache and, when asked, passes the same info to each registered
	 * filter listener.
	 */
	public void removeFilterInfo(ILoadingInfo filterLoadingInitContext,
								 boolean fg_notify_action_listeners) {
		
		synchronized(this) {
			
		filterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);
		
		if (fg_notify_action_listeners) {
		
			IFilterInfoActionListener[] iFilterInfoActionListener_arr =
					(IFilterInfoActionListener[])
					filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);

			int elem_count = iFilterInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iFilterInfoActionListener_arr[i].removeFilterInfo(filterLoadingInitContext);

			}
		
		}
					
		} // sync...

	}
	
	public void addFilterInfo(ILoadingInfo filterLoadingInitContext) {
		
		addFilterInfo(filterLoadingInitContext, true);
		
	}
	
	/**
	 * Stores the info by calling updateFilterInfo with no old entry and notification off.
	 * Listeners then receive an add rather than an update.
	 */
	public void addFilterInfo(ILoadingInfo filterLoadingInitContext,
							  boolean fg_notify_action_listeners) {
		
		synchronized(this) {
			
		updateFilterInfo(null, filterLoadingInitContext, false);
		
		if (fg_notify_action_listeners) {
		
			IFilterInfoActionListener[] iFilterInfoActionListener_arr =
					(IFilterInfoActionListener[])
					filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);

			int elem_count = iFilterInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iFilterInfoActionListener_arr[i].addFilterInfo(filterLoadingInitContext);

			}
						  
		} 
					  
		} // sync...

	}

	public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext,
			ILoadingInfo filterLoadingInitContext) {
		
		updateFilterInfo(old_filterLoadingInitContext,
						  filterLoadingInitContext,
						  true);
						  
	}
	
	/**
	 * There are three cases. A cached old info is swapped for the new one; a null old info means
	 * the new one is simply added; an old info that is not cached leaves the cache unchanged.
	 * Listeners are notified in every case when the flag is set, even when the cache was left
	 * alone.
	 */
	public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext,
			ILoadingInfo filterLoadingInitContext,
			boolean fg_notify_action_listeners) {

		synchronized(this) {

		if (filterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext)) {

			filterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);

			filterPrioritizedLoadingCache.addCachedObjInfo(
														filterLoadingInitContext,
														getVerifiedPriorityStr(filterLoadingInitContext));

		}
		else if (old_filterLoadingInitContext == null) {

			filterPrioritizedLoadingCache.addCachedObjInfo(
														filterLoadingInitContext,
														getVerifiedPriorityStr(filterLoadingInitContext));

		}

		if (fg_notify_action_listeners) {

			IFilterInfoActionListener[] iFilterInfoActionListener_arr =
													(IFilterInfoActionListener[])
													filterActionListenerVector.getAllObjsAsArr(iFilterInfoActionListener_typeArr);

			int elem_count = iFilterInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iFilterInfoActionListener_arr[i].updateFilterInfo(old_filterLoadingInitContext,
														   filterLoadingInitContext);

			}

		}

		} // sync...

	}

	public ILoadingMapInfo[] getAllFilterMapInfo() {
		
		return (ILoadingMapInfo[]) filterNameMapper.getMapParamValuesAsArr(
			iLoadingMapInfo_typeArr);
	
	}
	
	public void addFilterMapInfo(ILoadingMapInfo filterMapInfo) {
		
		addFilterMapInfo(filterMapInfo, true);
		
	}
	
	/**
	 * The same pattern and info pair is never stored twice, but listeners are still told about the
	 * add.
	 */
	public void addFilterMapInfo(ILoadingMapInfo filterMapInfo,
								 boolean fg_notify_action_listeners) {
		
		synchronized(this) {
							 
		String map_pattern = filterMapInfo.getMap_pattern();
		
		if (!filterNameMapper.hasMapWithKeyAndValue(map_pattern,
													filterMapInfo)) {
			
			filterNameMapper.addMap(map_pattern, 
									filterMapInfo,
									getVerifiedPriorityStr(filterMapInfo));
			
		}
		
		if (fg_notify_action_listeners) {
		
			IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr =
					(IFilterMapInfoActionListener[])
					filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);

			int elem_count = iFilterMapInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iFilterMapInfoActionListener_arr[i].addFilterMapInfo(filterMapInfo);

			}
						 
		}
							
		} // sync...
		
	}

	public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo) {
		
		removeFilterMapInfo(filterMapInfo, true);
	
	}

	public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo,
								    boolean fg_notify_action_listeners) {
		
		synchronized(this) {
			
		String map_pattern = filterMapInfo.getMap_pattern();
		
		if (filterNameMapper.hasMapWithKeyAndValue(map_pattern,
												   filterMapInfo)) {

			filterNameMapper.removeMapWithValue(map_pattern,
												filterMapInfo);
		}
		
		if (fg_notify_action_listeners) {
		
			IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr =
					(IFilterMapInfoActionListener[])
					filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);

			int elem_count = iFilterMapInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iFilterMapInfoActionListener_arr[i].removeFilterMapInfo(filterMapInfo);

			}

		}

		} // sync...
						   
	}
	
	public void updateFilterMapInfo(ILoadingMapInfo old_filterMapInfo,
			ILoadingMapInfo filterMapInfo) {
		
		updateFilterMapInfo(old_filterMapInfo,
				 		    filterMapInfo,
						    true);
						  
	}
	
	/**
	 * An old entry found under any pattern is removed, and the new one is then added under its own
	 * pattern. A null old entry means a plain add, and an unknown old entry changes nothing. Inner
	 * calls run with notification off, so listeners get exactly one update event.
	 */
	public void updateFilterMapInfo(ILoadingMapInfo old_filterMapInfo,
						ILoadingMapInfo filterMapInfo,
						boolean fg_notify_action_listeners) {
	
		synchronized(this) {
			
		if (filterNameMapper.hasMapWithValue(old_filterMapInfo)) {
		
			removeFilterMapInfo(old_filterMapInfo, false);
			addFilterMapInfo(filterMapInfo, false);

		}
		else if (old_filterMapInfo == null) {
		
			addFilterMapInfo(filterMapInfo, false);

		}

		if (fg_notify_action_listeners) {

			IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr =
					(IFilterMapInfoActionListener[])
					filterMapActionListenerVector.getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);

			int elem_count = iFilterMapInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iFilterMapInfoActionListener_arr[i].updateFilterMapInfo(old_filterMapInfo,
														 		 filterMapInfo);

			}

		}

		} // sync...

	}

	/**
	 * Registration ignores duplicates, so a listener receives each change only once.
	 */
	public void addFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener) {

		if (!filterActionListenerVector.contains(iFilterInfoActionListener)) {

			filterActionListenerVector.addObj(iFilterInfoActionListener);

		}
		
	}

	public void removeFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener) {

		if (filterActionListenerVector.contains(iFilterInfoActionListener)) {

			filterActionListenerVector.removeObj(iFilterInfoActionListener);

		}
		
	}

	public void addFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener) {

		if (!filterMapActionListenerVector.contains(iFilterMapInfoActionListener)) {

			filterMapActionListenerVector.addObj(iFilterMapInfoActionListener);

		}
		
	}

	public void removeFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener) {

		if (filterMapActionListenerVector.contains(iFilterMapInfoActionListener)) {

			filterMapActionListenerVector.removeObj(iFilterMapInfoActionListener);

		}
		
	}

	/**
	 * Returns null when no end point filters are cached. getInternalRequestDispatcher treats null
	 * as no filters.
	 */
	public IEndPointFilter[] getAllEndPointFilters() {
		
		synchronized(this) {
			
			IEndPointFilter[] ret_end_point_filter_arr = null;
			
			ILoadingInfo[] iLoadingInfo_arr = getAllEndPointFilterInfo();
			
			int size = iLoadingInfo_arr.length;
			if (size != 0) {
				
				ret_end_point_filter_arr = new IEndPointFilter[size];
				for (int i = 0; i < size; i++) {
					
					ret_end_point_filter_arr[i] =
							(IEndPointFilter)
							endPointFilterPrioritizedLoadingCache.getFilter(
																iLoadingInfo_arr[i].getIdt_Name());
					
					if (ret_end_point_filter_arr[i] == null) {
						
						throw new ConfigRtException(
								"Cached endPointFilter not found: " +
								iLoadingInfo_arr[i].getIdt_Name());
						
					}

				}
				
			}
			
			return ret_end_point_filter_arr;
		
		} // sync...
		
	}

	/**
	 * Works like getMappedFilters, but against the end-point mapper and cache. It returns null
	 * when nothing matches.
	 */
	public IEndPointFilter[] getMappedEndPointFilters(String mapping) {
		
		synchronized(this) {
	
		IEndPointFilter[] ret_end_point_filter_arr = (IEndPointFilter[]) null;
		
		ILoadingMapInfo[] iLoadingMapInfo_arr =
				(ILoadingMapInfo[])
				endPointFilterNameMapper.getAllMappedParamsForKeyAsArr(
																	mapping,
																	iLoadingMapInfo_typeArr);
		
		int size = iLoadingMapInfo_arr.length;
		if (size != 0) {
			
			ret_end_point_filter_arr = new IEndPointFilter[size];
			for (int i = 0; i < size; i++) {
				
				ret_end_point_filter_arr[i] =
						(IEndPointFilter)
						endPointFilterPrioritizedLoadingCache.getFilter(
													iLoadingMapInfo_arr[i].getLoad_idt_name());
				
				if (ret_end_point_filter_arr[i] == null) {
					
					throw new ConfigRtException(
							"Cached endPointFilter not found: " +
							iLoadingMapInfo_arr[i].getLoad_idt_name());
					
				}
				
			}
			
		}
		
		return ret_end_point_filter_arr;
		
		} // sync...
		
	}
	
	/**
	 * Lists every end-point filter info, whether it came from the host in init or was added here.
	 * getAllEndPointFilters builds its filters from this list.
	 */
	public ILoadingInfo[] getAllEndPointFilterInfo() {
	
		return (ILoadingInfo[])
		endPointFilterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(
		iLoadingInfo_typeArr);
	
	}

	public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext) {
		
		removeEndPointFilterInfo(
							filterLoadingInitContext,
							true);
		
	}
	
	public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext,
										 boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);

		if (fg_notify_action_listeners) {

			IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr =
												(IEndPointFilterInfoActionListener[])
												endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);

			int elem_count = iEndPointFilterActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iEndPointFilterActionListener_arr[i].removeEndPointFilterInfo(filterLoadingInitContext);

			}

		}
		
		} // sync...	

	}

	public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext) {
		
		addEndPointFilterInfo(
							 filterLoadingInitContext,
							 true);
		
	}

	/**
	 * Follows the same add-through-update pattern as addFilterInfo, but for the end-point cache
	 * and its listeners.
	 */
	public void addEndPointFilterInfo(
									 ILoadingInfo filterLoadingInitContext,
									 boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		updateEndPointFilterInfo(
								null,
								filterLoadingInitContext,
								false);

		if (fg_notify_action_listeners) {

			IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr =
											(IEndPointFilterInfoActionListener[])
											endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);

			int elem_count = iEndPointFilterActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iEndPointFilterActionListener_arr[i].addEndPointFilterInfo(filterLoadingInitContext);

			}
			
		}
		
		} // sync...
		
	}

	public void updateEndPointFilterInfo(
									    ILoadingInfo old_filterLoadingInitContext,
									    ILoadingInfo filterLoadingInitContext) {
		
		updateEndPointFilterInfo(
								 old_filterLoadingInitContext,
								 filterLoadingInitContext,
								 true);
								 
	}

	/**
	 * Has the same three cases as updateFilterInfo, applied to the end-point cache.
	 */
	public void updateEndPointFilterInfo(
									    ILoadingInfo old_filterLoadingInitContext,
									    ILoadingInfo filterLoadingInitContext,
									    boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		if (endPointFilterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext)) {

			endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);

			endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
																filterLoadingInitContext,
																getVerifiedPriorityStr(filterLoadingInitContext));

		}
		else if (old_filterLoadingInitContext == null) {

			endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
														filterLoadingInitContext,
														getVerifiedPriorityStr(filterLoadingInitContext));

		}

		if (fg_notify_action_listeners) {

			IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr =
					(IEndPointFilterInfoActionListener[])
					endPointFilterActionListenerVector.getAllObjsAsArr(iEndPointFilterActionListener_typeArr);

			int elem_count = iEndPointFilterActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iEndPointFilterActionListener_arr[i].updateEndPointFilterInfo(
																		  old_filterLoadingInitContext,
																		  filterLoadingInitContext);

			}

		}
		
		} // sync...
		
	}

	public ILoadingMapInfo[] getAllEndPointFilterMapInfo() {
		
		return (ILoadingMapInfo[]) endPointFilterNameMapper.getMapParamValuesAsArr(
			iLoadingMapInfo_typeArr);
	
	}
	
	public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo) {
		
		addEndPointFilterMapInfo(filterMapInfo, true);
		
	}
		
	public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo,
										 boolean fg_notify_action_listeners) {
		
		synchronized(this) {											 
		
		String map_pattern = filterMapInfo.getMap_pattern();
		
		if (!endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern,
															filterMapInfo)) {

			endPointFilterNameMapper.addMap(
									       map_pattern, 
									       filterMapInfo,
										   getVerifiedPriorityStr(filterMapInfo));
			
		}
		
		if (fg_notify_action_listeners) {
		
			IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr =
													(IEndPointFilterMapInfoActionListener[])
													endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);

			int elem_count = iEndPointFilterMapActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iEndPointFilterMapActionListener_arr[i].addEndPointFilterMapInfo(filterMapInfo);

			}

		}
		
		} // sync...	
	
	}
	
	public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo) {
		
		removeEndPointFilterMapInfo(filterMapInfo, true);
	
	}

	public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo,
											boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		String map_pattern = filterMapInfo.getMap_pattern();
		
		if (endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern,
														   filterMapInfo)) {

			endPointFilterNameMapper.removeMapWithValue(map_pattern,
														filterMapInfo);								
		}
		
		if (fg_notify_action_listeners) {
		
			IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr =
					(IEndPointFilterMapInfoActionListener[])
					endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);

			int elem_count = iEndPointFilterMapActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iEndPointFilterMapActionListener_arr[i].removeEndPointFilterMapInfo(filterMapInfo);

			}

		}
							
		} // sync...
		
	}

	public void updateEndPointFilterMapInfo(
										    ILoadingMapInfo old_filterMapInfo,
										    ILoadingMapInfo filterMapInfo) {
		
		updateEndPointFilterMapInfo(
									old_filterMapInfo,
									filterMapInfo,
									true);
									
	}

	/**
	 * Has the same remove-then-add rules as updateFilterMapInfo, applied to end-point mappings.
	 */
	public void updateEndPointFilterMapInfo(
										    ILoadingMapInfo old_filterMapInfo,
										    ILoadingMapInfo filterMapInfo,
										    boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		if (endPointFilterNameMapper.hasMapWithValue(old_filterMapInfo)) {

			removeEndPointFilterMapInfo(old_filterMapInfo, false);
			addEndPointFilterMapInfo(filterMapInfo, false);

		}
		else if (old_filterMapInfo == null) {

			addEndPointFilterMapInfo(filterMapInfo, false);

		}

		if (fg_notify_action_listeners) {

			IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr =
												   (IEndPointFilterMapInfoActionListener[])
												   endPointFilterMapActionListenerVector.getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);

			int elem_count = iEndPointFilterMapActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iEndPointFilterMapActionListener_arr[i].updateEndPointFilterMapInfo(
																				old_filterMapInfo,
																				filterMapInfo);

			}

		}
		
		} // sync...

	}

	public void addEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener) {

		if (!endPointFilterActionListenerVector.contains(iEndPointFilterActionListener)) {

			endPointFilterActionListenerVector.addObj(iEndPointFilterActionListener);

		}
		
	}

	public void removeEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener) {

		if (endPointFilterActionListenerVector.contains(iEndPointFilterActionListener)) {

			endPointFilterActionListenerVector.removeObj(iEndPointFilterActionListener);

		}
		
	}

	public void addEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener) {

		if (!endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener)) {

			endPointFilterMapActionListenerVector.addObj(iEndPointFilterMapActionListener);

		}
		
	}

	public void removeEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener) {

		if (endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener)) {

			endPointFilterMapActionListenerVector.removeObj(iEndPointFilterMapActionListener);

		}
		
	}

	/**
	 * A "*" default set on this context wins. Otherwise the host's default is used, and
	 * getDefaultNspContentType works the same way for "*.nsp".
	 */
	public String getDefaultContentType() {
	
		if (specified_default_content_type != null) {
		
			return specified_default_content_type;
			
		}
	
		return hostContextCore.getDefaultContentType();
	
	}

	public String getDefaultNspContentType() {
	
		if (specified_default_nsp_content_type != null) {
		
			return specified_default_nsp_content_type;
			
		}
	
		return hostContextCore.getDefaultNspContentType();
	
	}
	
	/**
	 * Returns the content type mapped here for the given key, and falls back to the host's mapping
	 * when this context has none.
	 */
	public String getMappedContentType(String mapping) {
		
		synchronized(this) {

		String ret_content_type = null;

		ILoadingMapInfo[] iLoadingMapInfo_arr =
				(ILoadingMapInfo[])
				filterNameMapper.getAllMappedParamsForKeyAsArr(
																	mapping,
																	iLoadingMapInfo_typeArr);

		IContentTypeMapInfo contentTypeMapInfo =
				(IContentTypeMapInfo) contentTypeMapper.getMappedParam(mapping);

		if (contentTypeMapInfo != null) {

			ret_content_type = contentTypeMapInfo.getContentType();

		}
		else {

			ret_content_type = hostContextCore.getMappedContentType(mapping);

		}

		return ret_content_type;
		
		} // sync...
	}
	
	/**
	 * Each extension pattern of the info is handled on its own. For example, patterns {"*",
	 * "html"} set this context's default and map "html"; a pattern and info pair already present
	 * is not added again.
	 */
	public void addContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo) {
	
		synchronized(this) {
	
		if (contentTypeMapInfo != null) {
			
			String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
			
			int ext_type_count = ext_type_arr.length;
	
			for (int i = 0; i < ext_type_count; i++) {
				
				if (ext_type_arr[i].equals("*")) {
					
					specified_default_content_type = contentTypeMapInfo.getContentType();
										
				}
				else if (ext_type_arr[i].equals("*.nsp")) {
					
					specified_default_nsp_content_type = contentTypeMapInfo.getContentType();
										
				}
				else if (!contentTypeMapper.hasMapWithKeyAndValue(
		                                             		     ext_type_arr[i],
		                                                 		 contentTypeMapInfo)) {
	
					contentTypeMapper.addMap(
									 		  ext_type_arr[i],
									 		  contentTypeMapInfo,
											  getVerifiedPriorityStr(contentTypeMapInfo));
	
				}
	
			}
			
		}
		
		} // sync...
	
	}

	/**
	 * Listing "*" or "*.nsp" clears this context's default, even if a different info set it. Other
	 * patterns are unmapped only when paired with this same info.
	 */
	public void removeContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo) {
	
		synchronized(this) {
	
		if (contentTypeMapInfo != null) {
	
			String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
	
			int ext_type_count = ext_type_arr.length;
	
			for (int i = 0; i < ext_type_count; i++) {
				
				if (ext_type_arr[i].equals("*")) {
					
					specified_default_content_type = null;
										
				}
				else if (ext_type_arr[i].equals("*.nsp")) {
					
					specified_default_nsp_content_type = null;
										
				}
				else if (contentTypeMapper.hasMapWithKeyAndValue(
															     ext_type_arr[i],
				                                                 contentTypeMapInfo)) {
	
					contentTypeMapper.removeMapWithValue(
															  ext_type_arr[i],
				                                             contentTypeMapInfo);
	
				}
	
			}
	
		}
				
		} // sync...
		
	}

	/**
	 * Replaces by removing the old info and adding the new one. A null argument is skipped by the
	 * null checks in both calls.
	 */
	public void updateContentTypeMapInfo(
												 IContentTypeMapInfo old_contentTypeMapInfo,
												 IContentTypeMapInfo contentTypeMapInfo) {
	
		synchronized(this) {
	
		removeContentTypeMapInfo(old_contentTypeMapInfo);
		addContentTypeMapInfo(contentTypeMapInfo);
		
		} // sync...
	
	}
	
	/**
	 * A mapping must exist for the key, because the mapper's result is dereferenced without a
	 * check.
	 */
	public IWeblet getMappedWeblet(String mapping) {
		
		ILoadingMapInfo iLoadingMapInfo =
				(ILoadingMapInfo) webletNameMapper.getMappedParam(mapping);

		return
				webletPrioritizedLoadingCache.getWeblet(
														iLoadingMapInfo.getLoad_idt_name());
	
	}
	
	public ILoadingMapInfo getMappedWebletInfo(String mapping) {
		
		return
				(ILoadingMapInfo) webletNameMapper.getMappedParam(mapping);
	
	}
	
	/**
	 * Returns every weblet matching the key, or null when none match. A mapped name missing from
	 * the cache throws ConfigRtException.
	 */
	public IWeblet[] getMappedWeblets(String mapping) {
		
		synchronized(this) {
		
		IWeblet[] ret_weblet_arr = (IWeblet[]) null;
		
		ILoadingMapInfo[] iLoadingMapInfo_arr =
				(ILoadingMapInfo[]) webletNameMapper.getAllMappedParamsForKeyAsArr(
					mapping,
					iLoadingMapInfo_typeArr);
		
		int size = iLoadingMapInfo_arr.length;
		
		if (size != 0) {
			
			ret_weblet_arr = new IWeblet[size];
			
			for (int i = 0; i < size; i++) {
				
				ret_weblet_arr[i] = 
				webletPrioritizedLoadingCache.getWeblet(
											iLoadingMapInfo_arr[i].getLoad_idt_name());
				
				if (ret_weblet_arr[i] == null) {
					
					throw new ConfigRtException(
							"Cached Weblet not found: " +
							iLoadingMapInfo_arr[i].getLoad_idt_name());
					
				}
				
			}
			
		}
		
		return ret_weblet_arr;
		
		} // sync...
		
	}

	public ILoadingMapInfo[] getMappedWebletInfos(String mapping) {
		
		return
				(ILoadingMapInfo[]) webletNameMapper.getAllMappedParamsForKeyAsArr(
					mapping,
					iLoadingMapInfo_typeArr);
	
	}
	
	public ILoadingInfo[] getAllWebletInfo() {
	
		return (ILoadingInfo[])
		webletPrioritizedLoadingCache.getAllCachedObjInfosAsArr(
		iLoadingInfo_typeArr);
	
	}
	
	public void removeWebletInfo(ILoadingInfo webletLoadingInitContext) {
		
		removeWebletInfo(webletLoadingInitContext,
						 true);
		
	}
	
	public void removeWebletInfo(ILoadingInfo webletLoadingInitContext,
								 boolean fg_notify_action_listeners) {
		
		synchronized(this) {
			
		webletPrioritizedLoadingCache.removeCachedObjInfo(webletLoadingInitContext);
		
		if (fg_notify_action_listeners) {
		
			IWebletInfoActionListener[] iWebletInfoActionListener_arr =
					(IWebletInfoActionListener[])
					webletActionListenerVector.getAllObjsAsArr(iWebletInfoActionListener_typeArr);

			int elem_count = iWebletInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iWebletInfoActionListener_arr[i].removeWebletInfo(webletLoadingInitContext);

			}

		}

		} // sync...
		
	}
	
	public void addWebletInfo(ILoadingInfo webletLoadingInitContext) {
		
		addWebletInfo(webletLoadingInitContext, true);
		
	}
	
	public void addWebletInfo(ILoadingInfo webletLoadingInitContext,
						      boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		updateWebletInfo(null,
						webletLoadingInitContext,
						false);

		if (fg_notify_action_listeners) {

			IWebletInfoActionListener[] iWebletInfoActionListener_arr =
					(IWebletInfoActionListener[])
					webletActionListenerVector.getAllObjsAsArr(iWebletInfoActionListener_typeArr);

			int elem_count = iWebletInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iWebletInfoActionListener_arr[i].addWebletInfo(webletLoadingInitContext);

			}

		}
		
		} // sync...
		
	}

	public void updateWebletInfo(ILoadingInfo old_webletLoadingInitContext,
						     	 ILoadingInfo webletLoadingInitContext) {
		
		updateWebletInfo(old_webletLoadingInitContext,
						 webletLoadingInitContext,
						 true);
						 
	}
	
	public void updateWebletInfo(ILoadingInfo old_webletLoadingInitContext,
							     ILoadingInfo webletLoadingInitContext,
							     boolean fg_notify_action_listeners) {

		synchronized(this) {

		if (webletPrioritizedLoadingCache.hasCachedObjInfo(old_webletLoadingInitContext)) {

			webletPrioritizedLoadingCache.removeCachedObjInfo(old_webletLoadingInitContext);

			webletPrioritizedLoadingCache.addCachedObjInfo(
														webletLoadingInitContext,
														getVerifiedPriorityStr(webletLoadingInitContext));

		}
		else if (old_webletLoadingInitContext == null) {

			webletPrioritizedLoadingCache.addCachedObjInfo(
														webletLoadingInitContext,
														getVerifiedPriorityStr(webletLoadingInitContext));

		}

		if (fg_notify_action_listeners) {

			IWebletInfoActionListener[] iWebletInfoActionListener_arr =
													(IWebletInfoActionListener[])
													webletActionListenerVector.getAllObjsAsArr(iWebletInfoActionListener_typeArr);

			int elem_count = iWebletInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iWebletInfoActionListener_arr[i].updateWebletInfo(old_webletLoadingInitContext,
															      webletLoadingInitContext);

			}

		}

		} // sync...

	}
	
	public ILoadingMapInfo[] getAllWebletMapInfo() {
		
		return (ILoadingMapInfo[]) webletNameMapper.getMapParamValuesAsArr(
			iLoadingMapInfo_typeArr);
	
	}
	
	public void addWebletMapInfo(ILoadingMapInfo webletMapInfo) {
		
		addWebletMapInfo(webletMapInfo, true);
		
	}
	
	public void addWebletMapInfo(ILoadingMapInfo webletMapInfo,
						      	 boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		String map_pattern = webletMapInfo.getMap_pattern();

		AppLogger.out.printlnDebug("weblet map_pattern: " + map_pattern);
		
		if (!webletNameMapper.hasMapWithKeyAndValue(map_pattern,
													webletMapInfo)) {

			webletNameMapper.addMap(
							       map_pattern, 
							       webletMapInfo,
								   getVerifiedPriorityStr(webletMapInfo));
			
		}

		if (fg_notify_action_listeners) {
		
			IWebletMapInfoActionListener[] iWebletMapInfoActionListener_arr =
											(IWebletMapInfoActionListener[])
											webletMapActionListenerVector.getAllObjsAsArr(iWebletMapInfoActionListener_typeArr);

			int elem_count = iWebletMapInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iWebletMapInfoActionListener_arr[i].addWebletMapInfo(webletMapInfo);

			}

		}
		
		} // sync...
		
	}
	
	public void removeWebletMapInfo(ILoadingMapInfo webletMapInfo) {
		
		removeWebletMapInfo(webletMapInfo, true);
	
	}

	public void removeWebletMapInfo(ILoadingMapInfo webletMapInfo,
								    boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		String map_pattern = webletMapInfo.getMap_pattern();
		
		if (webletNameMapper.hasMapWithKeyAndValue(map_pattern,
												   webletMapInfo)) {

			webletNameMapper.removeMapWithValue(map_pattern,
												webletMapInfo);

		}
		
		if (fg_notify_action_listeners) {
		
			IWebletMapInfoActionListener[] iWebletMapInfoActionListener_arr =
					(IWebletMapInfoActionListener[])
					webletMapActionListenerVector.getAllObjsAsArr(iWebletMapInfoActionListener_typeArr);

			int elem_count = iWebletMapInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iWebletMapInfoActionListener_arr[i].removeWebletMapInfo(webletMapInfo);

			}

		}

		} // sync...
		
	}

	public void updateWebletMapInfo(
								    ILoadingMapInfo old_webletMapInfo,
								    ILoadingMapInfo webletMapInfo) {
		
		updateWebletMapInfo(
							old_webletMapInfo,
							webletMapInfo,
							true);
							
	}

	public void updateWebletMapInfo(
								    ILoadingMapInfo old_webletMapInfo,
								    ILoadingMapInfo webletMapInfo,
								    boolean fg_notify_action_listeners) {
		
		synchronized(this) {							    
		
		if (webletNameMapper.hasMapWithValue(old_webletMapInfo)) {

			removeWebletMapInfo(old_webletMapInfo, false);
			addWebletMapInfo(webletMapInfo, false);

		}
		else if (old_webletMapInfo == null) {

			addWebletMapInfo(webletMapInfo, false);

		}

		if (fg_notify_action_listeners) {

			IWebletMapInfoActionListener[] iWebletMapInfoActionListener_arr =
											(IWebletMapInfoActionListener[])
											webletMapActionListenerVector.getAllObjsAsArr(iWebletMapInfoActionListener_typeArr);

			int elem_count = iWebletMapInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iWebletMapInfoActionListener_arr[i].updateWebletMapInfo(
																		old_webletMapInfo,
																		webletMapInfo);

			}

		}
		
		} // sync...

	}

	public void addWebletActionListener(IWebletInfoActionListener iWebletInfoActionListener) {

		if (!webletActionListenerVector.contains(iWebletInfoActionListener)) {

			webletActionListenerVector.addObj(iWebletInfoActionListener);

		}
		
	}

	public void removeWebletActionListener(IWebletInfoActionListener iWebletInfoActionListener) {

		if (webletActionListenerVector.contains(iWebletInfoActionListener)) {

			webletActionListenerVector.removeObj(iWebletInfoActionListener);

		}
		
	}

	public void addWebletMapActionListener(IWebletMapInfoActionListener iWebletMapInfoActionListener) {

		if (!webletMapActionListenerVector.contains(iWebletMapInfoActionListener)) {

			webletMapActionListenerVector.addObj(iWebletMapInfoActionListener);

		}
		
	}

	public void removeWebletMapActionListener(IWebletMapInfoActionListener iWebletMapInfoActionListener) {

		if (webletMapActionListenerVector.contains(iWebletMapInfoActionListener)) {

			webletMapActionListenerVector.removeObj(iWebletMapInfoActionListener);

		}
		
	}

	/**
	 * A pagelet mapping must exist for the key, since the result is dereferenced at once. The
	 * loader returns a URI path for the mapped name, not an instance.
	 */
	public String getMappedPageletUriPath(String mapping) {
		
		ILoadingMapInfo iLoadingMapInfo =
				(ILoadingMapInfo) pageletNameMapper.getMappedParam(mapping);

		return
				pageletPrioritizedLoadingNoCache.getPageletUriPath(
														iLoadingMapInfo.getLoad_idt_name());
	
	}
	
	public ILoadingMapInfo getMappedPageletInfo(String mapping) {
		
		return
				(ILoadingMapInfo) pageletNameMapper.getMappedParam(mapping);
	
	}
	
	public ILoadingMapInfo[] getMappedPageletInfos(String mapping) {
		
		return
				(ILoadingMapInfo[]) pageletNameMapper.getAllMappedParamsForKeyAsArr(
					mapping,
					iLoadingMapInfo_typeArr);
	
	}
	
	public ILoadingInfo[] getAllPageletInfo() {
		
		return (ILoadingInfo[])
		pageletPrioritizedLoadingNoCache.getAllCachedObjInfosAsArr(
		iLoadingInfo_typeArr);
	
	}
	
	public void removePageletInfo(ILoadingInfo pageletLoadingInitContext) {
		
		removePageletInfo(pageletLoadingInitContext,
						  true);
		  
	}

	public void removePageletInfo(ILoadingInfo pageletLoadingInitContext,
								  boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		pageletPrioritizedLoadingNoCache.removeCachedObjInfo(pageletLoadingInitContext);
		
		if (fg_notify_action_listeners) {
		
			IPageletInfoActionListener[] iPageletInfoActionListener_arr =
					(IPageletInfoActionListener[])
					pageletActionListenerVector.getAllObjsAsArr(iPageletInfoActionListener_typeArr);

			int elem_count = iPageletInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iPageletInfoActionListener_arr[i].removePageletInfo(pageletLoadingInitContext);

			}

		}

		} // sync...
		
	}
	
	public void addPageletInfo(ILoadingInfo pageletLoadingInitContext) {
		
		addPageletInfo(pageletLoadingInitContext, true);
		
	}

	public void addPageletInfo(ILoadingInfo pageletLoadingInitContext,
							   boolean fg_notify_action_listeners) {
		
		synchronized(this) {							   
		
		updatePageletInfo(null,
						pageletLoadingInitContext,
						false);

		if (fg_notify_action_listeners) {

			IPageletInfoActionListener[] iPageletInfoActionListener_arr =
					(IPageletInfoActionListener[])
					pageletActionListenerVector.getAllObjsAsArr(iPageletInfoActionListener_typeArr);

			int elem_count = iPageletInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iPageletInfoActionListener_arr[i].addPageletInfo(pageletLoadingInitContext);

			}

		}

		} // sync...
		
	}

	public void updatePageletInfo(ILoadingInfo old_pageletLoadingInitContext,
						     	  ILoadingInfo pageletLoadingInitContext) {
		
		updatePageletInfo(old_pageletLoadingInitContext,
						 pageletLoadingInitContext,
						 true);
						 
	}
		
	public void updatePageletInfo(ILoadingInfo old_pageletLoadingInitContext,
							      ILoadingInfo pageletLoadingInitContext,
							      boolean fg_notify_action_listeners) {

		synchronized(this) {

		if (pageletPrioritizedLoadingNoCache.hasCachedObjInfo(old_pageletLoadingInitContext)) {

			pageletPrioritizedLoadingNoCache.removeCachedObjInfo(old_pageletLoadingInitContext);

			pageletPrioritizedLoadingNoCache.addCachedObjInfo(
															 pageletLoadingInitContext,
															 getVerifiedPriorityStr(pageletLoadingInitContext));

		}
		else if (old_pageletLoadingInitContext == null) {

			pageletPrioritizedLoadingNoCache.addCachedObjInfo(pageletLoadingInitContext,
														      getVerifiedPriorityStr(pageletLoadingInitContext));

		}

		if (fg_notify_action_listeners) {

			IPageletInfoActionListener[] iPageletInfoActionListener_arr =
													(IPageletInfoActionListener[])
													pageletActionListenerVector.getAllObjsAsArr(iPageletInfoActionListener_typeArr);

			int elem_count = iPageletInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iPageletInfoActionListener_arr[i].updatePageletInfo(old_pageletLoadingInitContext,
															      pageletLoadingInitContext);

			}

		}

		} // sync...

	}

	public ILoadingMapInfo[] getAllPageletMapInfo() {
		
		return (ILoadingMapInfo[]) pageletNameMapper.getMapParamValuesAsArr(
			iLoadingMapInfo_typeArr);
	
	}
	
	public void addPageletMapInfo(ILoadingMapInfo pageletMapInfo) {
		
		addPageletMapInfo(pageletMapInfo, true);
		
	}

	public void addPageletMapInfo(ILoadingMapInfo pageletMapInfo,
							  	  boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		String map_pattern = pageletMapInfo.getMap_pattern();

		AppLogger.out.printlnDebug("pagelet map_pattern: " + map_pattern);
		
		if (!pageletNameMapper.hasMapWithKeyAndValue(map_pattern,
										   			 pageletMapInfo)) {

			pageletNameMapper.addMap(
							        map_pattern, 
							        pageletMapInfo,
									getVerifiedPriorityStr(pageletMapInfo));
			
		}

		if (fg_notify_action_listeners) {
		
			IPageletMapInfoActionListener[] iPageletMapInfoActionListener_arr =
											(IPageletMapInfoActionListener[])
											pageletMapActionListenerVector.getAllObjsAsArr(iPageletMapInfoActionListener_typeArr);

			int elem_count = iPageletMapInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iPageletMapInfoActionListener_arr[i].addPageletMapInfo(pageletMapInfo);

			}

		}
		
		} // sync...
		
	}

	public void removePageletMapInfo(ILoadingMapInfo pageletMapInfo) {
		
		removePageletMapInfo(pageletMapInfo, true);
	
	}

	public void removePageletMapInfo(ILoadingMapInfo pageletMapInfo,
								     boolean fg_notify_action_listeners) {
		
		synchronized(this) {
		
		String map_pattern = pageletMapInfo.getMap_pattern();
		
		if (pageletNameMapper.hasMapWithKeyAndValue(map_pattern,
											        pageletMapInfo)) {

			pageletNameMapper.removeMapWithValue(map_pattern,
												 pageletMapInfo);

		}

		if (fg_notify_action_listeners) {
		
			IPageletMapInfoActionListener[] iPageletMapInfoActionListener_arr =
					(IPageletMapInfoActionListener[])
					pageletMapActionListenerVector.getAllObjsAsArr(iPageletMapInfoActionListener_typeArr);

			int elem_count = iPageletMapInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iPageletMapInfoActionListener_arr[i].removePageletMapInfo(pageletMapInfo);

			}

		}
		
		} // sync...
		
	}

	public void updatePageletMapInfo(ILoadingMapInfo old_pageletMapInfo,
						        	 ILoadingMapInfo pageletMapInfo) {
		
		updatePageletMapInfo(old_pageletMapInfo,
						     pageletMapInfo,
						     true);
						     
	}
		
	public void updatePageletMapInfo(ILoadingMapInfo old_pageletMapInfo,
							     	 ILoadingMapInfo pageletMapInfo,
							     	 boolean fg_notify_action_listeners) {

		synchronized(this) {

		if (pageletNameMapper.hasMapWithValue(old_pageletMapInfo)) {

			removePageletMapInfo(old_pageletMapInfo, false);
			addPageletMapInfo(pageletMapInfo, false);

		}
		else if (old_pageletMapInfo == null) {

			addPageletMapInfo(pageletMapInfo, false);

		}

		if (fg_notify_action_listeners) {

			IPageletMapInfoActionListener[] iPageletMapInfoActionListener_arr =
													 (IPageletMapInfoActionListener[])
													 pageletMapActionListenerVector.getAllObjsAsArr(iPageletMapInfoActionListener_typeArr);

			int elem_count = iPageletMapInfoActionListener_arr.length;

			for (int i = 0; i < elem_count; i++) {

				iPageletMapInfoActionListener_arr[i].updatePageletMapInfo(
																		  old_pageletMapInfo,
																		  pageletMapInfo);

			}

		}

		} // sync...

	}

	public void addPageletActionListener(IPageletInfoActionListener iPageletInfoActionListener) {

		if (!pageletActionListenerVector.contains(iPageletInfoActionListener)) {

			pageletActionListenerVector.addObj(iPageletInfoActionListener);

		}
		
	}

	public void removePageletActionListener(IPageletInfoActionListener iPageletInfoActionListener) {

		if (pageletActionListenerVector.contains(iPageletInfoActionListener)) {

			pageletActionListenerVector.removeObj(iPageletInfoActionListener);

		}
		
	}

	public void addPageletMapActionListener(IPageletMapInfoActionListener iPageletMapInfoActionListener) {

		if (!pageletMapActionListenerVector.contains(iPageletMapInfoActionListener)) {

			pageletMapActionListenerVector.addObj(iPageletMapInfoActionListener);

		}
		
	}

	public void removePageletMapActionListener(IPageletMapInfoActionListener iPageletMapInfoActionListener) {

		if (pageletMapActionListenerVector.contains(iPageletMapInfoActionListener)) {

			pageletMapActionListenerVector.removeObj(iPageletMapInfoActionListener);

		}
		
	}

	/**
	 * Tag managers are keyed by the info's identity name, used as the tag prefix. An existing
	 * prefix is kept and not overwritten.
	 */
	public void addTagManagerInfo(ILoadingInfo tagManagerLoadingInfo) {

		String prefix = tagManagerLoadingInfo.getIdt_Name();

		if (!weppliContextTagManager.hasTagManagerInfo(prefix)) {

			weppliContextTagManager.setTagManagerInfo(
														prefix,
														tagManagerLoadingInfo.getLoadClassName());

		}

	}

	public void removeTagManagerInfo(ILoadingInfo tagManagerLoadingInfo) {

		String prefix = tagManagerLoadingInfo.getIdt_Name();

		if (weppliContextTagManager.hasTagManagerInfo(prefix)) {

			weppliContextTagManager.removeTagManagerInfo(prefix);

		}

	}

	/**
	 * Removing first lets an update change the class registered under the same prefix, which
	 * addTagManagerInfo alone would refuse to do.
	 */
	public void updateTagManagerInfo(ILoadingInfo old_tagManagerLoadingInfo,
									 ILoadingInfo tagManagerLoadingInfo) {

		removeTagManagerInfo(old_tagManagerLoadingInfo);

		addTagManagerInfo(tagManagerLoadingInfo);

	}

	/**
	 * Builds a dotted priority key from six parts, after the priority manager has accepted the
	 * info's card; a rejected card throws ConfigRtException. For example, delegate "1", card
	 * priority "3", card sub priority "0", user "5", hierarchy "2" and sibling "0" give
	 * "1.3.0.5.2.0".
	 */
	public String getVerifiedPriorityStr(IPriorityInfo iPriorityInfo) {

		FilePriorityCard temp_filePriorityCard = iPriorityInfo.getFilePriorityCard();

		if (!priorityManager.verifyFilePriorityCard(temp_filePriorityCard)) {

			throw new ConfigRtException ("filePriorityCard not acceptable");

		}

		return iPriorityInfo.getDelegate_priority_str() + "."
		       + temp_filePriorityCard.getPriority_str() + "."
			   + temp_filePriorityCard.getSub_priority_str() + "."
			   + iPriorityInfo.getUsr_specified_priority_str() + "."
			   + iPriorityInfo.getHierarchy_priority_str() + "."
			   + iPriorityInfo.getSib_priority_str();

	}

	public String getHostname() {
		
		return hostContextCore.getHostname();
	
	}

	public String getHostname_in_package_name_format() {
		
		return hostContextCore.getHostname_in_package_name_format();
	
	}
	
	/**
	 * Unmaps this context from the host and removes the listeners registered with the host in
	 * init.
	 */
	public void destroy() {

		hostContextCore.removeWeppliContextCoreMapping(
				weppli_context_uri_path_map,
				this);
		hostContextCore.removeFilterActionListener(this);
		hostContextCore.removeFilterMapActionListener(this);
		hostContextCore.removeEndPointFilterActionListener(this);
		hostContextCore.removeEndPointFilterMapActionListener(this);
	
	}
	
	/**
	 * Takes a per-context lock that is separate from the monitor-guarded methods. A thread that
	 * already holds it returns at once, but holds are not counted, so one unlock releases it
	 * however many times lock was called. An interrupt while waiting is rethrown as
	 * RuntimeException.
	 */
	public void lock() {
		
		boolean fg_locked = false;
		
		Thread currThread = Thread.currentThread();
		
		synchronized(this) {
			
			// The owner is checked again after every wake-up, because notifyAll wakes all waiting
			// threads and only one of them can take the free lock.
			while(!fg_locked) {
			
				if (lockingThread == null) {
					
					lockingThread = currThread;
					fg_locked = true;
					
				}
				else if (lockingThread == currThread) {
					
					fg_locked = true;
					
				}
				else {
					
					try {
					
					wait();
					
					} catch (InterruptedException ie) {
					
						throw new RuntimeException(ie);
					
					}

				}
		
			}

		} // sync...
	
	}
	
	/**
	 * Only the owning thread can release the lock; a call from any other thread does nothing.
	 * Clearing the owner and calling notifyAll happen under the monitor, so threads waiting in
	 * lock wake and try again.
	 */
	public void unlock() {
		
		Thread currThread = Thread.currentThread();
		
		if (lockingThread == currThread) {
	
			synchronized(this) {
				
				lockingThread = null;
				
				notifyAll();
			
			} // sync...
		
		}
	
	}
	
	public Object createObject(String obj_name) {
		
		return hostContextCore.createObject(obj_name);
		
	}
	
}
