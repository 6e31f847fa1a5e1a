/*
 * Owns the server's subsystem managers and brings them up in two phases. init stores the start-up
 * context, wraps the incoming shutdown handler in a ShutdownHandlerProxy, reads the privilege key
 * and app home, and constructs each manager, a refresh proxy over the ConfigManager and a base
 * file priority card. initBaseConfig then initializes each manager with its own createCopy of the
 * stored context, registers the base card, and brings the ConfigManager up with that card before
 * it loads the base configuration. Both phases lock on the instance and are guarded by flags, so
 * repeated calls do nothing.
 */
package jp.norsavia.firecat.core;

import jp.norsavia.firecat.config.ConfigManager;
import jp.norsavia.firecat.config.IRefreshHandler;
import jp.norsavia.firecat.config.RefreshHandlerProxy;
import jp.norsavia.firecat.connector.ConnectorManager;
import jp.norsavia.firecat.host.HostManager;
import jp.norsavia.firecat.logger.LoggerManager;
import jp.norsavia.firecat.priority.FilePriorityCard;
import jp.norsavia.firecat.priority.PriorityManager;
import jp.norsavia.firecat.security.MotorSecurityManager;
import jp.norsavia.firecat.session.SessionManager;
import jp.norsavia.firecat.time.MotorTimeManager;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

public class MotorManager
{
    private static String motor_name = "ns-firecat";
    private static int motor_major_version = 1;
    private static int motor_minor_version = 0;
    private static int motor_revision     = 0;
    /**
     * Built at class load from the fields above, for example "ns-firecat/1.0.x". The revision is
     * not included; a literal "x" stands in its place.
     */
    private static String motor_info = motor_name + "/" + motor_major_version + "." + motor_minor_version + ".x";


    /**
     * Stays empty until init copies in the app_home attribute.
     */
    private String app_home = "";

    private IShutdownHandler iShutdownHandler = null;
    private IRefreshHandler iRefreshHandler = null;

    private AttrContext initAttrContext = null;
    private boolean fg_class_inited = false;
    private Object privilege_key_obj = null;

    private ConfigManager configManager = null;
    private ConnectorManager connectorManager = null;
    private HostManager hostManager = null;
    private LoggerManager loggerManager = null;
    private MotorSecurityManager motorSecurityManager = null;
    private MotorTimeManager motorTimeManager = null;
    private SessionManager sessionManager = null;
    private PriorityManager priorityManager = null;
    /**
     * Guard for initBaseConfig. It is set only after every step succeeds, so if a step throws, a
     * later call repeats the whole sequence.
     */
    private boolean fg_class_initedialized_base_config = false;

    private MotorContextCore motorContextCore = null;
    private FilePriorityCard baseFilePriorityCard;;

    /**
     * Package-private, so only code in this package, such as MotorCore, can create one.
     */
    MotorManager(){
    }

    public void init(AttrContext initContext)
    {
        synchronized (this)
        {
            if (fg_class_inited == false)
            {
                // The context is kept by reference and changed just below. initBaseConfig later
                // hands out copies of it through createCopy.
                this.initAttrContext = initContext;

                // Wraps the handler that MotorCore placed and writes the proxy back, so managers
                // initialized later from this context see the proxy rather than the original
                // handler.
                this.iShutdownHandler = new ShutdownHandlerProxy((IShutdownHandler)initContext.getAttr("iShutdownHandler"));
                initContext.setAttr("iShutdownHandler", this.iShutdownHandler);

                this.privilege_key_obj = initContext.getAttr("privilege_key_obj");

                this.app_home = initContext.getAttrAsStr("app_home");

                // Construction only. No manager is initialized until initBaseConfig runs.
                this.motorContextCore = new MotorContextCore();
                this.loggerManager = new LoggerManager();
                this.motorTimeManager = new MotorTimeManager();
                this.motorSecurityManager = new MotorSecurityManager();
                this.connectorManager = new ConnectorManager();
                this.hostManager = new HostManager();
                this.sessionManager = new SessionManager();
                this.configManager = new ConfigManager();

                // Must come after ConfigManager is created, because the proxy is built around it.
                this.iRefreshHandler = new RefreshHandlerProxy(this.configManager);
                // This card is registered with PriorityManager and passed to ConfigManager in
                // initBaseConfig.
                this.baseFilePriorityCard = new FilePriorityCard("0", "0");
                this.priorityManager = new PriorityManager();

                fg_class_inited = true;
            }
        }
    }

    /**
     * The version values are static, so every instance reports the same values.
     */
    public String getMotorInfo(){
        return motor_info;
    }

    public int getMotorMajorVersion(){
        return motor_major_version;
    }
    public int getMotorMinorVersion(){
        return motor_minor_version;
    }
    public int getMotorRevision(){
        return motor_revision;
    }

    public void initBaseConfig() throws ConfigException
    {
        synchronized (this){
            // init must have run first; otherwise the managers and the stored context are null,
            // and the first step throws NullPointerException.
            if (this.fg_class_initedialized_base_config == false)
            {
                // Runs in a fixed order: the time manager is activated before security and the
                // later managers, and the base card is registered with PriorityManager before
                // ConfigManager receives it.
                this.motorContextCore.init((AttrContext)this.initAttrContext.createCopy());
                this.loggerManager.init((AttrContext)this.initAttrContext.createCopy());
                this.motorTimeManager.init((AttrContext)this.initAttrContext.createCopy());
                this.motorTimeManager.activate();
                this.motorSecurityManager.init((AttrContext)this.initAttrContext.createCopy());
                this.connectorManager.init((AttrContext)this.initAttrContext.createCopy());
                this.hostManager.init((AttrContext)this.initAttrContext.createCopy());
                this.sessionManager.init((AttrContext)this.initAttrContext.createCopy());
                this.priorityManager.init((AttrContext)this.initAttrContext.createCopy());
                this.priorityManager.addFilePriorityCard(this.baseFilePriorityCard);
                // Only ConfigManager's copy of the context carries file_priority_card, the same
                // card registered just above.
                AttrContext temp_initAttrContext = (AttrContext)initAttrContext.createCopy();
                temp_initAttrContext.setAttr("file_priority_card", this.baseFilePriorityCard);
                this.configManager.init(temp_initAttrContext);
                // The base configuration is loaded only after ConfigManager has been initialized
                // with the card.
                this.configManager.updateBaseConfig();

                this.fg_class_initedialized_base_config = true;
            }
        }
    }

    public MotorContextCore getMotorContextCore()
    {
        return this.motorContextCore;
    }

    public String getApp_home()
    {
        return this.app_home;
    }

    public ConfigManager getConfigManager()
    {
        return this.configManager;
    }

    public PriorityManager getPriorityManager()
    {
        return this.priorityManager;
    }

    public ConnectorManager getConnectorManager()
    {
        return this.connectorManager;
    }

    public HostManager getHostManager()
    {
        return this.hostManager;
    }

    public LoggerManager getLoggerManager()
    {
        return this.loggerManager;
    }

    public MotorSecurityManager getMotorSecurityManager()
    {
        return this.motorSecurityManager;
    }

    public MotorTimeManager getMotorTimeManager()
    {
        return this.motorTimeManager;
    }

    public SessionManager getSessionManager()
    {
        return this.sessionManager;
    }

    /**
     * Returns the proxy created in init, not the handler that MotorCore supplied. It is null
     * before init.
     */
    public IShutdownHandler getShutdownHandler()
    {
        return this.iShutdownHandler;
    }

    public IRefreshHandler getRefreshHandler()
    {
        return this.iRefreshHandler;
    }
}
