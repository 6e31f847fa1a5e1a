/*
 * Holds one motor context's state: attributes, pattern-mapped filter and end-point filter
 * registries backed by loading caches, content-type mappings, tag manager entries, and a class
 * loader built from repositories under a resolved base directory. init must run first, since the
 * mappers, caches, listener lists and managers are created there. rebuildContextPath then resolves
 * the base and deploy directories, and reloadContextRepositoriesAndClassLoader builds repositories
 * and the loader before cascading to every host context. Each add, remove and update listener
 * method changes the local registry, then forwards the event to registered listeners unless its
 * flag is false. lock and unlock give an owner-thread lock that is separate from the object
 * monitor.
 */
package jp.norsavia.firecat.core;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.firecat.config.ILoadingMapInfo;
import jp.norsavia.firecat.config.IPriorityInfo;
import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.filter.FilterPrioritizedLoadingCache;
import jp.norsavia.firecat.filter.IEndPointFilterInfoActionListener;
import jp.norsavia.firecat.filter.IEndPointFilterMapInfoActionListener;
import jp.norsavia.firecat.filter.IFilterInfoActionListener;
import jp.norsavia.firecat.filter.IFilterMapInfoActionListener;
import jp.norsavia.firecat.host.HostContextCore;
import jp.norsavia.firecat.host.HostManager;
import jp.norsavia.firecat.loader.FirecatContextClassLoader;
import jp.norsavia.firecat.loader.IRepository;
import jp.norsavia.firecat.loader.RepositoryFactory;
import jp.norsavia.firecat.nsp.ntag.ITagManagerInfoActionListener;
import jp.norsavia.firecat.page.IContentTypeMapInfo;
import jp.norsavia.firecat.page.IContentTypeMapInfoActionListener;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.firecat.priority.PriorityManager;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.ObjVector;
import jp.norsavia.util.PriorityAndRegExPrecisionSortedParamMapper;
import jp.norsavia.util.StrAttrContext;
import jp.norsavia.util.config.ConfigRtException;
import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IMotorContext;

/**
 * Besides serving as the context, the class implements the same listener interfaces it dispatches
 * to, so configuration sources can feed it events directly, and it relays each event to its own
 * registered listeners.
 */
public class MotorContextCore
    implements
        IMotorContext,
        IFilterInfoActionListener, IFilterMapInfoActionListener,
        IEndPointFilterInfoActionListener, IEndPointFilterMapInfoActionListener,
        ITagManagerInfoActionListener,
        IContentTypeMapInfoActionListener 
{
    /**
     * Kept from init; its privilege_key_obj attribute is what selects the motor manager.
     */
    private AttrContext initAttrContext = null;
    
    /**
     * Checked inside init's synchronized block to decide whether the context's structures are
     * built.
     */
    private boolean fg_class_inited = false;
    
    /**
     * Runtime attributes, read and written through getAttr, setAttr and removeAttr; they are
     * separate from the string-only init attributes below.
     */
    private AttrContext motorAttrContext = null;
    private StrAttrContext initStrAttrContext = null;

    /**
     * Holds filter load infos keyed so that getFilter can resolve an ILoadingMapInfo's load name
     * to a filter instance; it is emptied and given the new class loader on every class loader
     * rebuild.
     */
    private FilterPrioritizedLoadingCache filterPrioritizedLoadingCache = null;
    /**
     * Maps a map pattern to the ILoadingMapInfo entries registered under it; getMappedFilters
     * queries it with a request mapping.
     */
    private PriorityAndRegExPrecisionSortedParamMapper filterNameMapper = null;
    /**
     * Listeners that receive forwarded filter-info events; the flag-taking methods read a snapshot
     * of this list before dispatching.
     */
    private ObjVector filterActionListenerVector = null;
    private ObjVector filterMapActionListenerVector = null;

    /**
     * End-point counterparts of the four filter fields above, with the same roles, kept apart so
     * end-point filters resolve independently of ordinary filters.
     */
    private FilterPrioritizedLoadingCache endPointFilterPrioritizedLoadingCache = null;
    private PriorityAndRegExPrecisionSortedParamMapper endPointFilterNameMapper = null;
    private ObjVector endPointFilterActionListenerVector = null;
    private ObjVector endPointFilterMapActionListenerVector = null;

    /**
     * Maps extension patterns to IContentTypeMapInfo; the "*" and "*.nsp" patterns are never
     * stored here, because they set the default overrides instead.
     */
    private PriorityAndRegExPrecisionSortedParamMapper contentTypeMapper = null;
    
    /**
     * Fallback returned by getDefaultContentType while no "*" content-type mapping has set
     * specified_default_content_type.
     */
    private String DEFAULT_CONTENT_TYPE = "content/unknown";
    private String specified_default_content_type = null;
    
    /**
     * Fallback for getDefaultNspContentType while no "*.nsp" mapping has set the override below
     * it.
     */
    private String DEFAULT_NSP_CONTENT_TYPE = "text/html; charset=ISO-8859-1";
    private String specified_default_nsp_content_type = null;

    private HostManager hostManager = null;
    private MotorManager motorManager = null;
    private PriorityManager priorityManager = null;
    
    /**
     * Base directory as a URI and as its canonical File, both set by rebuildContextPath; a null
     * URI makes the next rebuild resolve the base again.
     */
    private URI unresolved_real_base_pathUri = null;
    private File unresolved_real_base_pathDir = null;
    
    /**
     * The base_path value the URI above was last resolved from; rebuildContextPath compares it
     * with base_path to see whether the base directory changed.
     */
    private String curr_base_path = "";
    
    /**
     * Deploy directory counterparts, also set by rebuildContextPath and reset to null when the
     * deploy directory is missing.
     */
    private URI unresolved_real_deploy_pathUri = null;
    private File unresolved_real_deploy_pathDir = null;
    
    /**
     * The deploy_path last resolved, compared the same way to detect a change.
     */
    private String curr_deploy_path = "";

    private String context_config_filename = "motor.xml";
    /**
     * Taken relative to the motor manager's app home unless it starts with "/"; setBase_path keeps
     * it ending in "/".
     */
    private String base_path = "";
    
    /**
     * Both paths are relative to the resolved base directory: the first is turned into a directory
     * repository, the second is scanned for jar repositories.
     */
    private String base_repository_class_path = "MOTOR_BINF/classes/";
    private String base_repository_lib_path = "MOTOR_BINF/lib/";
    /**
     * Relative to the base path unless it starts with "/", as getUnresolvedRealBaseContextConfPath
     * resolves it.
     */
    private String base_context_conf_path = "sys/conf/";
    private FilePriorityCard baseFilePriorityCard = null;
    
    /**
     * Relative to the base path unless absolute; the deploy conf path below is in turn relative to
     * this one.
     */
    private String deploy_path = "WEBHOST/";
    private String deploy_context_conf_path = "../conf/";
    private FilePriorityCard deployFilePriorityCard = null;
    
    /**
     * Repositories owned by this context. Directory repositories are keyed by URI string and jar
     * repositories by the path string RepositoryFactory returns; clearContextRepositories destroys
     * every entry.
     */
    private AttrContext baseRepositories = null;
    private AttrContext deployRepositories = null;
    
    /**
     * Passed to every RepositoryFactory call that creates or scans repositories.
     */
    private boolean fg_allow_linking = false;
    
    /**
     * Null until rebuildContextClassLoader runs, and null again after clearContextClassLoader.
     */
    private FirecatContextClassLoader firecatContextClassLoader = null;
    
    /**
     * Wraps this core and is what getProxy hands out.
     */
    private MotorContextProxy motorContextProxy = null;
    private MotorContextTagManager motorContextTagManager = null;
    
    /**
     * Built in init with the two conf paths as they resolve at that moment.
     */
    private MotorObjectFactory motorObjectFactory = null;

    /**
     * Thread that currently owns lock(), or null when free; only lock and unlock touch it.
     */
    private Thread lockingThread = null;
    
    /**
     * Zero-length arrays passed to the ...AsArr helpers, whose results are cast to these array
     * types.
     */
    private IFilterInfoActionListener[] iFilterInfoActionListener_typeArr =
        new IFilterInfoActionListener[0];
    private IFilterMapInfoActionListener[] iFilterMapInfoActionListener_typeArr = 
        new IFilterMapInfoActionListener[0];
    private IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_typeArr =
        new IEndPointFilterInfoActionListener[0];
    private IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_typeArr = 
        new IEndPointFilterMapInfoActionListener[0];
    
    private ILoadingInfo[] iLoadingInfo_typeArr = new ILoadingInfo[0];
    private ILoadingMapInfo[] iLoadingMapInfo_typeArr = new ILoadingMapInfo[0];
    private IRepository[] iRepository_typeArr = new IRepository[0];

    
    /**
     * Builds every per-context structure under the monitor, so two threads cannot both pass the
     * guard. The motor manager is fetched first because hostManager, priorityManager and the
     * conf-path helpers used for the object factory all call it.
     */
    public void init(AttrContext p_initAttrContext)
    {
        synchronized (this) {
            if (! fg_class_inited) {
                initAttrContext = p_initAttrContext;
                
                motorContextProxy = new MotorContextProxy(this);
                
                // The privilege key comes from the caller's init attributes; getApp_home on this
                // manager anchors every relative path this class derives.
                motorManager = Motor.getMotorManager(
                        p_initAttrContext.getAttr("privilege_key_obj"));
                
                motorContextTagManager = new MotorContextTagManager(this);
                
                hostManager = motorManager.getHostManager();
                priorityManager = motorManager.getPriorityManager();
                
                filterNameMapper  = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
                filterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
                // Each cache gets this context as its wrapping context, and the same is done for
                // the end-point cache below.
                filterPrioritizedLoadingCache.setWrappingContext(this);
                filterActionListenerVector = new ObjVector();
                filterMapActionListenerVector = new ObjVector();
                
                endPointFilterNameMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
                endPointFilterPrioritizedLoadingCache = new FilterPrioritizedLoadingCache();
                endPointFilterPrioritizedLoadingCache.setWrappingContext(this);
                endPointFilterActionListenerVector = new ObjVector();
                endPointFilterMapActionListenerVector = new ObjVector();
                
                contentTypeMapper = new PriorityAndRegExPrecisionSortedParamMapper(false, false);
                
                baseRepositories = new AttrContext();
                deployRepositories = new AttrContext();
                
                motorAttrContext = new AttrContext();
                initStrAttrContext = new StrAttrContext();
                
                baseFilePriorityCard = new FilePriorityCard("1", "0");
                deployFilePriorityCard = new FilePriorityCard("1", "1");
                
                // The conf paths are computed here from the current base_path and deploy_path.
                // With app home "/opt/app/" and default paths they are "/opt/app/sys/conf/" and
                // "/opt/app/WEBHOST/../conf/"; setting the paths after init does not reach the
                // factory.
                motorObjectFactory = new MotorObjectFactory(
                    this,
                    getUnresolvedRealBaseContextConfPath(),
                    getUnresolvedRealDeployContextConfPath()
                    );
            }
        }
    }
    
    public MotorContextTagManager getMotorContextTagManager()
    {
        return this.motorContextTagManager;
    }
    
    /**
     * Returns the proxy built in init, or null before init.
     */
    public IMotorContext getProxy()
    {
        return this.motorContextProxy;
    }
    
    @Override
    public Object getAttr(String param_attr_name)
    {
        return motorAttrContext.getAttr(param_attr_name);
    }
    
    @Override
    public String[] getAttrNames()
    {
        return motorAttrContext.getAttrKeys();
    }
    
    @Override
    public void setAttr(String param_attr_name, Object param_attr_value)
    {
        motorAttrContext.setAttr(param_attr_name, param_attr_value);
    }
    
    @Override
    public void removeAttr(String param_attr_name)
    {
        motorAttrContext.removeAttr(param_attr_name);
    }
    
    /**
     * Reads the string-only init attributes, which setInitAttr fills; these are distinct from the
     * runtime attributes.
     */
    @Override
    public String getInitAttr(String param_attr_name)
    {
        return initStrAttrContext.getAttr(param_attr_name);
    }
    
    /**
     * Writes under the monitor, as does removeInitAttr, while the readers delegate directly to the
     * StrAttrContext.
     */
    public void setInitAttr(String param_attr_name, String param_attr_value)
    {
        synchronized (this) {
            initStrAttrContext.setAttr(param_attr_name, param_attr_value);
        }
    }
    
    public void removeInitAttr(String param_attr_name)
    {
        synchronized (this) {
            initStrAttrContext.removeAttr(param_attr_name);
        }
    }
    
    @Override
    public String[] getInitAttrNames()
    {
        return initStrAttrContext.getAttrKeys();
    }

    /**
     * Adds only jars that appeared in the lib directory since the last rebuild, feeding each new
     * repository into the existing class loader. The class loader must already exist, so this
     * depends on a prior reloadContextRepositoriesAndClassLoader.
     */
    public void refreshContextRepositoriesAndClassLoader()
    {
        String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(
                unresolved_real_base_pathDir, base_repository_lib_path, fg_allow_linking);
        
        if (base_repository_lib_path_arr != null) {
            int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
            for (int i = 0; i < base_repository_lib_repository_count; i++) {
                // The jar path is the key that rebuildContextRepositories also uses. If a.jar is
                // already registered and the directory now holds a.jar and b.jar, only b.jar is
                // created and added.
                if (! baseRepositories.hasAttr(base_repository_lib_path_arr[i])) {
                    IRepository iRepository = RepositoryFactory.createJarRepository(
                            unresolved_real_base_pathDir, base_repository_lib_path_arr[i],
                            fg_allow_linking);
                    
                    baseRepositories.setAttr(
                        base_repository_lib_path_arr[i],
                        iRepository
                    );
                    
                    firecatContextClassLoader.addSelfRepository(iRepository);
                }
            }
        }

    }
    
    /**
     * An absolute conf path is kept as is, and a relative one is prefixed with the base path; a
     * trailing "/" is then ensured. "sys/conf/" under base "/opt/app/" gives "/opt/app/sys/conf/".
     */
    public String getUnresolvedRealBaseContextConfPath()
    {
        String ret_str = base_context_conf_path;
          
        if (! GenUtils.strStartsWith(ret_str, "/"))
        {
            ret_str = getUnresolvedRealBasePath() + ret_str;
        }
          
        if (! GenUtils.strEndsWith(ret_str, "/"))
        {
            ret_str = ret_str + "/";
        }
        
        return ret_str;
    }

    /**
     * Resolved like the base conf path but against the deploy path; ".." segments are left in
     * place. "../conf/" under "/opt/app/WEBHOST/" gives "/opt/app/WEBHOST/../conf/".
     */
    public String getUnresolvedRealDeployContextConfPath()
    {
        String ret_str = deploy_context_conf_path;
          
        if (! GenUtils.strStartsWith(ret_str, "/"))
        {
            ret_str = getUnresolvedRealDeployPath() + ret_str;
        }
          
        if (! GenUtils.strEndsWith(ret_str, "/"))
        {
            ret_str = ret_str + "/";
        }
        
        return ret_str;
    }

    /**
     * A relative base_path is appended to the app home. With app home "/opt/app/" and base_path
     * "ctx/" the result is "/opt/app/ctx/"; an empty base_path yields the app home itself, with
     * "/" appended if it lacks one.
     */
    public String getUnresolvedRealBasePath()
    {
        String ret_str = base_path;
        
        if (! GenUtils.strStartsWith(ret_str, "/"))
        {
            ret_str = motorManager.getApp_home() + ret_str;
        }
          
        if (! GenUtils.strEndsWith(ret_str, "/"))
        {
            ret_str = ret_str + "/";
        }
          
        return ret_str;
    }
    
    /**
     * A relative deploy_path is appended to the resolved base path, so default "WEBHOST/" under
     * base "/opt/app/" gives "/opt/app/WEBHOST/".
     */
    public String getUnresolvedRealDeployPath()
    {
        String ret_str = deploy_path;
        
        if (! GenUtils.strStartsWith(ret_str, "/"))
        {
            ret_str = getUnresolvedRealBasePath() + ret_str;
        }
        
        if (! GenUtils.strEndsWith(ret_str, "/"))
        {
            ret_str = ret_str + "/";
        }
        
        return ret_str;
    }
    
    /**
     * Resolves each directory only when it was never resolved or its configured path changed since
     * the last success. URISyntaxException and IOException from resolution are rethrown as
     * ConfigRtException.
     */
    public void rebuildContextPath()
    {
        synchronized (this) {
            try {
                boolean fg_base_path_rebuilt = false;
                if (unresolved_real_base_pathUri == null ||
                    ! base_path.equals(curr_base_path))
                {
                    // Recorded so the deploy directory is re-resolved too, because a relative
                    // deploy path is built on top of the base path.
                    fg_base_path_rebuilt = true;
                    curr_base_path = base_path;
                    unresolved_real_base_pathUri =
                        FileManager.me.createUriObjWithRawPath(getUnresolvedRealBasePath());
                    unresolved_real_base_pathDir = 
                        FileManager.me.createFileObjWithUri(unresolved_real_base_pathUri);
                    // Canonicalizing removes ".." and similar segments, so the existence check and
                    // the stored File refer to the real location.
                    unresolved_real_base_pathDir = unresolved_real_base_pathDir.getCanonicalFile();
                        
                    // Clearing the URI and the remembered path makes the next call try again
                    // instead of treating the failed path as current; the deploy step below is
                    // skipped because the exception leaves the method.
                    if (! unresolved_real_base_pathDir.exists()) {
                        unresolved_real_base_pathUri = null;
                        curr_base_path = "";
                        throw new ConfigRtException(
                            "Motor Context base_path does not exist at path: " +
                            unresolved_real_base_pathDir.toString()
                        );
                    }
                }
                // Rebuilt when unresolved, when deploy_path changed, or when the base was just
                // rebuilt. A new base "/srv/" with deploy "WEBHOST/" moves the deploy directory to
                // "/srv/WEBHOST/" even though deploy_path is unchanged.
                if (unresolved_real_deploy_pathUri == null ||
                    ! deploy_path.equals(curr_deploy_path) ||
                    fg_base_path_rebuilt)
                {
                    curr_deploy_path = deploy_path;
                    unresolved_real_deploy_pathUri =
                        FileManager.me.createUriObjWithRawPath(getUnresolvedRealDeployPath());
                    unresolved_real_deploy_pathDir = 
                        FileManager.me.createFileObjWithUri(unresolved_real_deploy_pathUri);
                    unresolved_real_deploy_pathDir = unresolved_real_deploy_pathDir.getCanonicalFile();
                    
                    // Same reset-then-throw handling as for the base directory, so a later call
                    // retries the deploy directory.
                    if (! unresolved_real_deploy_pathDir.exists()) {
                        unresolved_real_deploy_pathUri = null;
                        curr_deploy_path = "";
                        throw new ConfigRtException(
                            "Motor Context deploy_path does not exist at path: " +
                            unresolved_real_deploy_pathDir.toString()
                        );
                    }
                }
                
            } catch (URISyntaxException use) {
                throw new ConfigRtException(use);
            } catch (IOException ioe) {
                throw new ConfigRtException(ioe);
            }
        }
    }
    
    /**
     * The order matters: old repositories and loader are torn down, new repositories are built,
     * and only then is the loader created from them. Each host context reloads last, after this
     * context's loader exists. rebuildContextPath must already have resolved the base directory.
     */
    public void reloadContextRepositoriesAndClassLoader()
    {
        synchronized (this) {
            clearContextRepositories();
            clearContextClassLoader();
            
            rebuildContextRepositories();
            rebuildContextClassLoader();
            
            HostContextCore[] hostContextCore_arr = hostManager.getAllHostContextCores();
            
            int context_count = hostContextCore_arr.length;
            
            for (int i = 0; i < context_count; i++) {
                hostContextCore_arr[i].reloadContextRepositoriesAndClassLoader();
            }
        }
    }
    
    /**
     * Destroys every base and deploy repository before emptying both maps, so no destroyed
     * repository stays registered.
     */
    private void clearContextRepositories()
    {
        int repository_count = baseRepositories.size();
        
        IRepository iRepository = null;
        
        for (int i = 0; i < repository_count; i++) {
            iRepository = (IRepository) baseRepositories.getValueAt(i);
            iRepository.destroy();
        }
        baseRepositories.removeAllAttrs();
        
        repository_count = deployRepositories.size();
        
        for (int i = 0; i < repository_count; i++) {
            iRepository = (IRepository) deployRepositories.getValueAt(i);
            iRepository.destroy();
        }
        deployRepositories.removeAllAttrs();
    }
    
    /**
     * Destroys the loader and nulls the field, so getClassLoader returns null until
     * rebuildContextClassLoader runs.
     */
    private void clearContextClassLoader()
    {
        synchronized (this) {
            if (firecatContextClassLoader != null) {
                firecatContextClassLoader.destroy();
                firecatContextClassLoader = null;
            }
        }
    }
    
    /**
     * The class directory repository is registered only when the factory returns one, keyed by its
     * URI string; each jar in the lib directory is keyed by its path string, which lets
     * refreshContextRepositoriesAndClassLoader recognise it later.
     */
    private void rebuildContextRepositories()
    {
        synchronized (this) {
            IRepository class_pathRepository = RepositoryFactory.createDirRepository(
                    unresolved_real_base_pathDir, base_repository_class_path, fg_allow_linking);
            
            if (class_pathRepository != null) {
                baseRepositories.setAttr(
                        class_pathRepository.getRepositoryUri().toString(),
                        class_pathRepository);
            }
            
            String[] base_repository_lib_path_arr = RepositoryFactory.getJarPathsFromDir(
                    unresolved_real_base_pathDir, base_repository_lib_path, fg_allow_linking);
            
            if (base_repository_lib_path_arr != null) {
                int base_repository_lib_repository_count = base_repository_lib_path_arr.length;
                for (int i = 0; i < base_repository_lib_repository_count; i++) {
                    baseRepositories.setAttr(
                        base_repository_lib_path_arr[i],
                        RepositoryFactory.createJarRepository(
                                    unresolved_real_base_pathDir, base_repository_lib_path_arr[i],
                                    fg_allow_linking)
                    );
                }
            }
        }
    }
    
    /**
     * The loader is built from the current repository maps with the system class loader as parent.
     * Both filter caches are then emptied and pointed at it, so no filter instance loaded through
     * the previous loader stays cached.
     */
    private void rebuildContextClassLoader()
    {
        synchronized (this) {
            firecatContextClassLoader = new
                FirecatContextClassLoader(
                    (IRepository[]) baseRepositories.getAttrValuesAsArr(iRepository_typeArr),
                    (IRepository[]) deployRepositories.getAttrValuesAsArr(iRepository_typeArr),
                    getParentClassLoader(),
                    true);
            
            filterPrioritizedLoadingCache.clearAllCachedObjs();
            filterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);
    
            endPointFilterPrioritizedLoadingCache.clearAllCachedObjs();
            endPointFilterPrioritizedLoadingCache.setClassLoader(firecatContextClassLoader);
        }
    }
    
    public ClassLoader getClassLoader()
    {
        return firecatContextClassLoader;
    }
    
    /**
     * Always the system class loader, used as the parent of every context loader this class
     * builds.
     */
    public ClassLoader getParentClassLoader()
    {
        return ClassLoader.getSystemClassLoader();
    }
    
    /**
     * Both getters return the same flag; setting it affects only repositories created afterwards.
     */
    public boolean isAllowContextResourceLinking()
    {
        return fg_allow_linking;
    }

    public boolean getAllow_linking()
    {
        return fg_allow_linking;
    }

    public void    setAllow_linking(boolean fg_allow_linking)
    {
        this.fg_allow_linking = fg_allow_linking;
    }

    public String  getBase_path()
    {
        return base_path;
    }

    /**
     * Ensures the trailing slash, so "ctx" is stored as "ctx/". Nothing is re-resolved here;
     * rebuildContextPath notices the change by comparing with curr_base_path.
     */
    public void    setBase_path(String base_path)
    {
        if (! GenUtils.strEndsWith(base_path, "/")) {
            this.base_path = base_path + "/";
        } else {
            this.base_path = base_path;
        }
    }

    public String  getDeploy_path()
    {
        return deploy_path;
    }

    /**
     * Stored without normalization; getUnresolvedRealDeployPath adds the trailing slash when the
     * path is resolved.
     */
    public void    setDeploy_path(String deploy_path)
    {
        this.deploy_path = deploy_path;
    }

    /**
     * The resolved base directory URI, or null before a successful rebuildContextPath or after the
     * base directory was found missing.
     */
    public URI getContextHomeUri()
    {
        return unresolved_real_base_pathUri;
    }
    
    /**
     * Loads and initializes the class through the context class loader, then calls its no-argument
     * constructor. Class-not-found, linkage, static initializer, access and instantiation failures
     * all return null instead of throwing. When the loader is still null, Class.forName uses the
     * bootstrap loader.
     */
    public Object instantiateObject(String class_name)
    {
        Object ret_obj = null;
        
        try {
            Class clazz = Class.forName(class_name, true, getClassLoader());
            
            ret_obj = clazz.newInstance();
            
            if (ret_obj == null) {
                throw new ConfigRtException("Class not found: " + class_name);
            }
        } catch (java.lang.ExceptionInInitializerError eiie) {
            ret_obj = null;
        } catch (java.lang.NoClassDefFoundError  ncdfe) {
            ret_obj = null;
        } catch (java.lang.InstantiationException ie) {
            ret_obj = null;
        } catch (java.lang.IllegalAccessException iae) {
            ret_obj = null;
        } catch (java.lang.ClassNotFoundException cnfe) {
            ret_obj = null;
        }
        
        return ret_obj;
    }
    
    /**
     * Returns null rather than an empty array when no map entry matches. Otherwise each matched
     * entry's load name is resolved in the filter cache, in the order the mapper returns them. If
     * entries "auth" and "log" match but "log" is not cached, a ConfigRtException is thrown.
     */
    public IFilter[] getMappedFilters(String mapping)
    {
        synchronized (this) {
            IFilter[] ret_filter_arr = (IFilter[]) null;
            
            ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[]) filterNameMapper.
            getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
            
            int size = iLoadingMapInfo_arr.length;
            
            if (size != 0) {
                ret_filter_arr = new IFilter[size];
                for (int i = 0; i < size; i++) {
                    ret_filter_arr[i] =
                        filterPrioritizedLoadingCache.getFilter(iLoadingMapInfo_arr[i].getLoad_idt_name());
                    
                    if (ret_filter_arr[i] == null) {
                        throw new
                            ConfigRtException("Cached Filter not found: " +
                            iLoadingMapInfo_arr[i].getLoad_idt_name());
                    }
                }
            }
            
            return ret_filter_arr;
        }
    }

    public ILoadingInfo[] getAllFilterInfo()
    {
        return (ILoadingInfo[])
            filterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
    }
    
    @Override
    public void removeFilterInfo(ILoadingInfo filterLoadingInitContext)
    {
        removeFilterInfo(filterLoadingInitContext, true);
    }
    
    /**
     * Removes the info from the cache and then forwards the same removal to each listener; the
     * one-argument form always notifies.
     */
    public void removeFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            filterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);
            
            if (fg_notify_action_listeners) {
                IFilterInfoActionListener[] iFilterInfoActionListener_arr =
                    (IFilterInfoActionListener[]) filterActionListenerVector.
                    getAllObjsAsArr(iFilterInfoActionListener_typeArr);
                
                int elem_count = iFilterInfoActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iFilterInfoActionListener_arr[i].
                    removeFilterInfo(filterLoadingInitContext);
                }
            }
        }
    }
    
    @Override
    public void addFilterInfo(ILoadingInfo filterLoadingInitContext)
    {
        addFilterInfo(filterLoadingInitContext, true);
    }
    
    /**
     * Delegates to updateFilterInfo with a null old info and notification off, so priority
     * verification and cache insertion live in one place. Listeners then receive an add event, not
     * an update.
     */
    public void addFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            updateFilterInfo(null, filterLoadingInitContext, false);
            
            if (fg_notify_action_listeners) {
                IFilterInfoActionListener[] iFilterInfoActionListener_arr =
                    (IFilterInfoActionListener[]) filterActionListenerVector.
                    getAllObjsAsArr(iFilterInfoActionListener_typeArr);
                
                int elem_count = iFilterInfoActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iFilterInfoActionListener_arr[i].
                    addFilterInfo(filterLoadingInitContext);
                }
            }
        }
    }
    
    @Override
    public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext)
    {
        updateFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
    }
    
    /**
     * Three cases: a cached old info is replaced by the new one; a null old info means a plain
     * add; a non-null old info that is not cached changes nothing locally. Listeners are notified
     * in all three cases when the flag is set.
     */
    public void updateFilterInfo(
        ILoadingInfo old_filterLoadingInitContext,
        ILoadingInfo filterLoadingInitContext,
        boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            if (filterPrioritizedLoadingCache.hasCachedObjInfo(
                old_filterLoadingInitContext))
            {
                // The priority string is computed after this removal, so if getVerifiedPriorityStr
                // rejects the new info's card, neither the old nor the new info remains cached.
                filterPrioritizedLoadingCache.removeCachedObjInfo(
                    old_filterLoadingInitContext);
                filterPrioritizedLoadingCache.addCachedObjInfo(
                    filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
            } else if (old_filterLoadingInitContext == null) {
                filterPrioritizedLoadingCache.addCachedObjInfo(
                    filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
            }
            
            if (fg_notify_action_listeners) {
                IFilterInfoActionListener[] iFilterInfoActionListener_arr =
                    (IFilterInfoActionListener[]) filterActionListenerVector.
                    getAllObjsAsArr(iFilterInfoActionListener_typeArr);
                
                int elem_count = iFilterInfoActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iFilterInfoActionListener_arr[i].
                    updateFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext);
                }
            }
        }
    }
    
    public ILoadingMapInfo[] getAllFilterMapInfo()
    {
        return (ILoadingMapInfo[])
            filterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
    }
    
    @Override
    public void addFilterMapInfo(ILoadingMapInfo filterMapInfo)
    {
        addFilterMapInfo(filterMapInfo, true);
    }
    
    /**
     * Entries are keyed by the info's own map pattern. An identical pattern and info pair is not
     * added twice, yet listeners are still notified even when nothing was added.
     */
    public void addFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            String map_pattern = filterMapInfo.getMap_pattern();
            
            if (! filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo)) {
                filterNameMapper.addMap(map_pattern, filterMapInfo, getVerifiedPriorityStr(filterMapInfo));
            }
            
            if (fg_notify_action_listeners) {
                IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr =
                    (IFilterMapInfoActionListener[]) filterMapActionListenerVector.
                    getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
                
                int elem_count = iFilterMapInfoActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iFilterMapInfoActionListener_arr[i].
                    addFilterMapInfo(filterMapInfo);
                }
            }
        }
    }
    
    @Override
    public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo)
    {
        removeFilterMapInfo(filterMapInfo, true);
    }
    
    /**
     * Removes only the exact pattern and info pair; listeners are notified whether or not a pair
     * was present.
     */
    public void removeFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            String map_pattern = filterMapInfo.getMap_pattern();
            
            if (filterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo)) {
                filterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
            }
            
            if (fg_notify_action_listeners) {
                IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr =
                    (IFilterMapInfoActionListener[]) filterMapActionListenerVector.
                    getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
                
                int elem_count = iFilterMapInfoActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iFilterMapInfoActionListener_arr[i].removeFilterMapInfo(filterMapInfo);
                }
            }
        }
    }
    
    @Override
    public void updateFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo)
    {
        updateFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
    }
    
    /**
     * Presence of the old entry is tested under any key. The inner calls pass false, so listeners
     * see one update event rather than a remove followed by an add; Java monitors are reentrant,
     * so the nested synchronized blocks do not block.
     */
    public void updateFilterMapInfo(
            ILoadingMapInfo old_filterMapInfo,
            ILoadingMapInfo filterMapInfo,
            boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            if (filterNameMapper.hasMapWithValue(old_filterMapInfo)) {
                removeFilterMapInfo(old_filterMapInfo, false);
                addFilterMapInfo(filterMapInfo, false);
            } else if (old_filterMapInfo == null) {
                addFilterMapInfo(filterMapInfo, false);
            }
            
            if (fg_notify_action_listeners) {
                IFilterMapInfoActionListener[] iFilterMapInfoActionListener_arr =
                    (IFilterMapInfoActionListener[]) filterMapActionListenerVector.
                    getAllObjsAsArr(iFilterMapInfoActionListener_typeArr);
                
                int elem_count = iFilterMapInfoActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iFilterMapInfoActionListener_arr[i].updateFilterMapInfo(old_filterMapInfo, filterMapInfo);
                }
            }
        }
    }

    /**
     * contains is checked first, so registering the same listener twice leaves one entry and it is
     * notified once per event. The other three listener lists follow the same rule.
     */
    public void addFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener)
    {
        if (! filterActionListenerVector.contains(iFilterInfoActionListener)) {
            filterActionListenerVector.addObj(iFilterInfoActionListener);
        }
    }
    
    public void removeFilterActionListener(IFilterInfoActionListener iFilterInfoActionListener)
    {
        if (filterActionListenerVector.contains(iFilterInfoActionListener)) { 
            filterActionListenerVector.removeObj(iFilterInfoActionListener);
        }
    }

    public void addFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener)
    {
        if (! filterMapActionListenerVector.contains(iFilterMapInfoActionListener)) {
            filterMapActionListenerVector.addObj(iFilterMapInfoActionListener);
        }
    }
    
    public void removeFilterMapActionListener(IFilterMapInfoActionListener iFilterMapInfoActionListener)
    {
        if (filterMapActionListenerVector.contains(iFilterMapInfoActionListener)) { 
            filterMapActionListenerVector.removeObj(iFilterMapInfoActionListener);
        }
    }

    /**
     * Mirrors getMappedFilters over the end-point mapper and cache, with the same null result when
     * nothing matches and the same exception when a mapped name has no cached filter.
     */
    public IFilter[] getMappedEndPointFilters(String mapping)
    {
        synchronized (this) {
            IFilter[] ret_filter_arr = (IFilter[]) null;
            
            ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[]) endPointFilterNameMapper.
            getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
            
            int size = iLoadingMapInfo_arr.length;
            
            if (size != 0) {
                ret_filter_arr = new IFilter[size];
                for (int i = 0; i < size; i++) {
                    ret_filter_arr[i] =
                        endPointFilterPrioritizedLoadingCache.getFilter(
                                iLoadingMapInfo_arr[i].getLoad_idt_name());
                    
                    if (ret_filter_arr[i] == null) {
                        throw new
                            ConfigRtException("Cached endPointFilter not found: " +
                            iLoadingMapInfo_arr[i].getLoad_idt_name());
                    }
                }
            }
            
            return ret_filter_arr;
        }
    }
    
    public ILoadingInfo[] getAllEndPointFilterInfo()
    {
        return (ILoadingInfo[])
            endPointFilterPrioritizedLoadingCache.getAllCachedObjInfosAsArr(iLoadingInfo_typeArr);
    }
    
    @Override
    public void removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext)
    {
        removeEndPointFilterInfo(filterLoadingInitContext, true);
    }
    
    /**
     * Same remove-then-notify steps as removeFilterInfo, applied to the end-point cache and
     * listeners.
     */
    public void   
    removeEndPointFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(filterLoadingInitContext);
            
            if (fg_notify_action_listeners) {
                IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr =
                    (IEndPointFilterInfoActionListener[]) endPointFilterActionListenerVector.
                    getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
                
                int elem_count = iEndPointFilterActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iEndPointFilterActionListener_arr[i].removeEndPointFilterInfo(filterLoadingInitContext);
                }
            }
        }
    }
    
    @Override
    public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext)
    {
        addEndPointFilterInfo(filterLoadingInitContext, true);
    }
    
    /**
     * Routed through updateEndPointFilterInfo with a null old info, like addFilterInfo, then
     * announced to listeners as an add.
     */
    public void addEndPointFilterInfo(ILoadingInfo filterLoadingInitContext, boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            updateEndPointFilterInfo(null, filterLoadingInitContext, false);
            
            if (fg_notify_action_listeners) {
                IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr =
                    (IEndPointFilterInfoActionListener[]) endPointFilterActionListenerVector.
                    getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
                
                int elem_count = iEndPointFilterActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iEndPointFilterActionListener_arr[i].addEndPointFilterInfo(filterLoadingInitContext);
                }
            }
        }
    }
    
    @Override
    public void updateEndPointFilterInfo(
        ILoadingInfo old_filterLoadingInitContext, ILoadingInfo filterLoadingInitContext)
    {
        updateEndPointFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext, true);
    }
    
    /**
     * Same three cases as updateFilterInfo. A rejected priority card after the old info's removal
     * leaves neither info in the end-point cache.
     */
    public void updateEndPointFilterInfo(
        ILoadingInfo old_filterLoadingInitContext,
        ILoadingInfo filterLoadingInitContext,
        boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            if (endPointFilterPrioritizedLoadingCache.hasCachedObjInfo(old_filterLoadingInitContext)) {
                endPointFilterPrioritizedLoadingCache.removeCachedObjInfo(old_filterLoadingInitContext);
                endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
                    filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
            } else if (old_filterLoadingInitContext == null) {
                endPointFilterPrioritizedLoadingCache.addCachedObjInfo(
                    filterLoadingInitContext, getVerifiedPriorityStr(filterLoadingInitContext));
            }
            
            if (fg_notify_action_listeners) {
                IEndPointFilterInfoActionListener[] iEndPointFilterActionListener_arr =
                    (IEndPointFilterInfoActionListener[]) endPointFilterActionListenerVector.
                    getAllObjsAsArr(iEndPointFilterActionListener_typeArr);
                
                int elem_count = iEndPointFilterActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iEndPointFilterActionListener_arr[i].
                    updateEndPointFilterInfo(old_filterLoadingInitContext, filterLoadingInitContext);
                }
            }
        }
    }
    
    public ILoadingMapInfo[] getAllEndPointFilterMapInfo()
    {
        return
            (ILoadingMapInfo[])
                endPointFilterNameMapper.getMapParamValuesAsArr(iLoadingMapInfo_typeArr);
    }
    
    @Override
    public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo)
    {
        addEndPointFilterMapInfo(filterMapInfo, true);
    }
    
    /**
     * Same duplicate check on pattern and info as addFilterMapInfo; listeners are notified even
     * for a duplicate.
     */
    public void addEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            String map_pattern = filterMapInfo.getMap_pattern();
            if (! endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo)) {
                endPointFilterNameMapper.addMap(map_pattern, filterMapInfo, getVerifiedPriorityStr(filterMapInfo));
            }
            
            if (fg_notify_action_listeners) {
                IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr =
                    (IEndPointFilterMapInfoActionListener[]) endPointFilterMapActionListenerVector.
                    getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
                
                int elem_count = iEndPointFilterMapActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iEndPointFilterMapActionListener_arr[i].addEndPointFilterMapInfo(filterMapInfo);
                }
            }
        }
    }

    @Override
    public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo)
    {
        removeEndPointFilterMapInfo(filterMapInfo, true);
    }
    
    public void removeEndPointFilterMapInfo(ILoadingMapInfo filterMapInfo, boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            String map_pattern = filterMapInfo.getMap_pattern();
            
            if (endPointFilterNameMapper.hasMapWithKeyAndValue(map_pattern, filterMapInfo)) {
                endPointFilterNameMapper.removeMapWithValue(map_pattern, filterMapInfo);
            }
            
            if (fg_notify_action_listeners) {
                IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr =
                    (IEndPointFilterMapInfoActionListener[]) endPointFilterMapActionListenerVector.
                    getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
                
                int elem_count = iEndPointFilterMapActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iEndPointFilterMapActionListener_arr[i].removeEndPointFilterMapInfo(filterMapInfo);
                }
            }
        }
    }
    
    @Override
    public void updateEndPointFilterMapInfo(ILoadingMapInfo old_filterMapInfo, ILoadingMapInfo filterMapInfo)
    {
        updateEndPointFilterMapInfo(old_filterMapInfo, filterMapInfo, true);
    }
    
    /**
     * As in updateFilterMapInfo, the inner calls suppress notification, so end-point map listeners
     * get a single update event.
     */
    public void updateEndPointFilterMapInfo(
        ILoadingMapInfo old_filterMapInfo,
        ILoadingMapInfo filterMapInfo,
        boolean fg_notify_action_listeners)
    {
        synchronized (this) {
            if (endPointFilterNameMapper.hasMapWithValue(old_filterMapInfo)) {
                removeEndPointFilterMapInfo(old_filterMapInfo, false);
                addEndPointFilterMapInfo(filterMapInfo, false);
            } else if (old_filterMapInfo == null) {
                addEndPointFilterMapInfo(filterMapInfo, false);
            }
            
            if (fg_notify_action_listeners) {
                IEndPointFilterMapInfoActionListener[] iEndPointFilterMapActionListener_arr =
                    (IEndPointFilterMapInfoActionListener[]) endPointFilterMapActionListenerVector.
                    getAllObjsAsArr(iEndPointFilterMapActionListener_typeArr);
                
                int elem_count = iEndPointFilterMapActionListener_arr.length;
                
                for (int i = 0; i < elem_count; i++) {
                    iEndPointFilterMapActionListener_arr[i].
                        updateEndPointFilterMapInfo(old_filterMapInfo, filterMapInfo);
                }
            }
        }
    }

    public void addEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener)
    {
        if (! endPointFilterActionListenerVector.contains(iEndPointFilterActionListener)) {
            endPointFilterActionListenerVector.addObj(iEndPointFilterActionListener);
        }
    }
    
    public void removeEndPointFilterActionListener(IEndPointFilterInfoActionListener iEndPointFilterActionListener)
    {
        if (endPointFilterActionListenerVector.contains(iEndPointFilterActionListener)) { 
            endPointFilterActionListenerVector.removeObj(iEndPointFilterActionListener);
        }
    }

    public void addEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener)
    {
        if (! endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener)) {
            endPointFilterMapActionListenerVector.addObj(iEndPointFilterMapActionListener);
        }
    }

    public void removeEndPointFilterMapActionListener(IEndPointFilterMapInfoActionListener iEndPointFilterMapActionListener)
    {
        if (endPointFilterMapActionListenerVector.contains(iEndPointFilterMapActionListener)) { 
            endPointFilterMapActionListenerVector.removeObj(iEndPointFilterMapActionListener);
        }
    }
    
    /**
     * The last "*" mapping added wins; removing any mapping that lists "*" reverts to the built-in
     * fallback.
     */
    public String getDefaultContentType()
    {
        if (specified_default_content_type != null) {
            return specified_default_content_type;
        }
        return DEFAULT_CONTENT_TYPE;
    }
    
    public String getDefaultNspContentType()
    {
        if (specified_default_nsp_content_type != null) {
            return specified_default_nsp_content_type;
        }
        return DEFAULT_NSP_CONTENT_TYPE;
    }
    
    /**
     * Only the content-type mapper decides the result. It returns null when no extension pattern
     * matches, leaving the choice of a default to the caller.
     */
    public String getMappedContentType(String mapping)
    {
        synchronized (this) {
            String ret_content_type = null;
            
            ILoadingMapInfo[] iLoadingMapInfo_arr = (ILoadingMapInfo[]) filterNameMapper.
                getAllMappedParamsForKeyAsArr(mapping, iLoadingMapInfo_typeArr);
            
            
            IContentTypeMapInfo contentTypeMapInfo =
                (IContentTypeMapInfo) contentTypeMapper.getMappedParam(mapping);
            
            if (contentTypeMapInfo != null) {
                ret_content_type = contentTypeMapInfo.getContentType();
            }
            
            return ret_content_type;
        }
    }
    
    /**
     * A null info is ignored. Given ext types {"*.html", "*"} with content type "text/html",
     * "*.html" is mapped with a verified priority and the default content type becomes
     * "text/html". "*.nsp" sets the NSP default instead and is never mapped.
     */
    @Override
    public void addContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo)
    {
        synchronized (this) {
            if (contentTypeMapInfo != null) {
                String[] ext_type_arr = contentTypeMapInfo.getExtTypes();
                
                int ext_type_count = ext_type_arr.length;
                for (int i = 0; i < ext_type_count; i++) {
                    if (ext_type_arr[i].equals("*")) {
                        specified_default_content_type = contentTypeMapInfo.getContentType();
                    } else if (ext_type_arr[i].equals("*.nsp")) {
                        specified_default_nsp_content_type = contentTypeMapInfo.getContentType();
                    } else if (! contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo)) {
                        contentTypeMapper.addMap(ext_type_arr[i], contentTypeMapInfo, getVerifiedPriorityStr(contentTypeMapInfo));
                    }
                }
            }
        }
    }
    
    /**
     * Removing an info that lists "*" or "*.nsp" clears that override even if a different info had
     * set it. Other patterns are removed only when this exact pattern and info pair is mapped.
     */
    @Override
    public void removeContentTypeMapInfo(IContentTypeMapInfo contentTypeMapInfo)
    {
        synchronized (this) {
            if (contentTypeMapInfo != null) {
                String[] ext_type_arr = contentTypeMapInfo.getExtTypes();

                int ext_type_count = ext_type_arr.length;
                
                for (int i = 0; i < ext_type_count; i++) {
                    if (ext_type_arr[i].equals("*")) {
                        specified_default_content_type = null;
                    } else if (ext_type_arr[i].equals("*.nsp")) {
                        specified_default_nsp_content_type = null;
                    } else if (contentTypeMapper.hasMapWithKeyAndValue(ext_type_arr[i], contentTypeMapInfo)) {
                        contentTypeMapper.removeMapWithValue(ext_type_arr[i], contentTypeMapInfo);
                    }
                }
            }
        }
    }
    
    /**
     * Remove-then-add under the monitor; a null old info is skipped by the null check in
     * removeContentTypeMapInfo.
     */
    @Override
    public void updateContentTypeMapInfo(IContentTypeMapInfo old_contentTypeMapInfo, IContentTypeMapInfo contentTypeMapInfo)
    {
        synchronized (this) {
            removeContentTypeMapInfo(old_contentTypeMapInfo);
            addContentTypeMapInfo(contentTypeMapInfo);
        }
    }
    
    /**
     * The info's identifier name is used as the tag prefix. A prefix that is already registered
     * keeps its existing class name, so replacing one requires updateTagManagerInfo.
     */
    @Override
    public void addTagManagerInfo(ILoadingInfo tagManagerLoadingInfo)
    {
        String prefix = tagManagerLoadingInfo.getIdt_Name();
        
        if (! motorContextTagManager.hasTagManagerInfo(prefix)) {
            motorContextTagManager.setTagManagerInfo(prefix, tagManagerLoadingInfo.getLoadClassName());
        }
    }
    
    @Override
    public void removeTagManagerInfo(ILoadingInfo tagManagerLoadingInfo)
    {
        String prefix = tagManagerLoadingInfo.getIdt_Name();
        
        if (motorContextTagManager.hasTagManagerInfo(prefix)) {
            motorContextTagManager.removeTagManagerInfo(prefix);
        }
    }
    
    /**
     * Removes by the old info's prefix first, so the add is not skipped as a duplicate when both
     * infos share a prefix.
     */
    @Override
    public void updateTagManagerInfo(ILoadingInfo old_tagManagerLoadingInfo, ILoadingInfo tagManagerLoadingInfo)
    {
        removeTagManagerInfo(old_tagManagerLoadingInfo);
        addTagManagerInfo(tagManagerLoadingInfo);
    }
    
    /**
     * Throws ConfigRtException when the priority manager rejects the info's card; otherwise it
     * joins six components with dots. Delegate "2", card priority "1", sub priority "0", user "5",
     * hierarchy "3" and sibling "0" give "2.1.0.5.3.0".
     */
    public String getVerifiedPriorityStr(IPriorityInfo iPriorityInfo)
    {
        FilePriorityCard temp_filePriorityCard = iPriorityInfo.getFilePriorityCard();
        
        if (! priorityManager.verifyFilePriorityCard(temp_filePriorityCard)) {
            throw new 
                ConfigRtException("filePriorityCard not acceptable");
        }
        
        return
            iPriorityInfo.getDelegate_priority_str() + "." +
            temp_filePriorityCard.getPriority_str() + "." +
            temp_filePriorityCard.getSub_priority_str() + "." +
            iPriorityInfo.getUsr_specified_priority_str() + "." +
            iPriorityInfo.getHierarchy_priority_str() + "." +
            iPriorityInfo.getSib_priority_str();
    }
    
    public void destroy()
    {
        
    }

    // Re-entrant lock: waits until no other thread holds the context.
    @Override
    public void lock()
    {
        // Holds no count: however many times the owner calls lock, a single unlock releases it.
        // Other methods synchronize only on the monitor and never consult lockingThread, so
        // holding this lock does not block them.
        boolean fg_locked = false;
        Thread currThread = Thread.currentThread();
        
        synchronized (this) {
            // The loop re-checks after every wake-up, because notifyAll wakes all waiters and only
            // the first to re-enter claims lockingThread. wait releases the monitor, which lets
            // the owner's unlock get in.
            while (! fg_locked) {
                if (lockingThread == null) {
                    lockingThread = currThread;
                    fg_locked = true;
                } else if (lockingThread == currThread) {
                    fg_locked = true;
                } else {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        // Interruption while waiting is rethrown unchecked, and the thread leaves
                        // without owning the lock.
                        throw new RuntimeException(ie);
                    }
                }
            }
        }
    }
    
    @Override
    public void unlock()
    {
        // A call from a thread that does not own the lock does nothing. The owner's call clears
        // ownership and wakes every waiting thread.
        Thread currThread = Thread.currentThread();
        if (lockingThread == currThread) {
            synchronized (this) {
                lockingThread = null;
                notifyAll();
            }
        }
    }
    
    /**
     * Delegates to the factory built in init, which received the conf paths as they resolved at
     * that time.
     */
    public Object createObject(String obj_name)
    {
        Object ret_obj =
            motorObjectFactory.createObject(obj_name);
        
        return ret_obj;
    }
}
