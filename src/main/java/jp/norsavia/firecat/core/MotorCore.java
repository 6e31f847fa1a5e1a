/*
 * Boots the server core. It claims the privilege key in Motor, settles the application home path,
 * builds a MotorManager from the start-up attributes and registers it in Motor, then has it load
 * its base configuration. Each failing step logs STARTUP_FAILED and routes an exit status through
 * the shutdown handler chain instead of throwing. Shutdown events received by this object go on to
 * the handler given at construction. The filter-info listener callbacks do nothing.
 */
package jp.norsavia.firecat.core;

import java.io.File;
import jp.norsavia.firecat.config.ILoadingInfo;
import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.filter.IFilterInfoActionListener;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.security.ServerSecurityException;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.util.LockKeyObj;
import jp.norsavia.util.config.ConfigException;
import jp.norsavia.util.config.ConfigRtException;

public class MotorCore implements IShutdownHandler, IFilterInfoActionListener
{
    private MotorManager motorManager = null;
    private LockKeyObj privilegeKey = null;
    private IShutdownHandler iShutdownHandler = null;

    public MotorCore(AttrContext initContext, IShutdownHandler shutdownHandler)
    {
        AttrContext initAttrContext = (AttrContext)(initContext.createCopy());

        this.iShutdownHandler = shutdownHandler;
        // A fresh key object. Motor compares keys by reference, so only this instance can unlock
        // the manager registered below.
        this.privilegeKey = new LockKeyObj();

        // Fails if a key was already set in Motor, for example by an earlier MotorCore.
        if(!Motor.setPrivilegeKey(this.privilegeKey))
        {
            AppLogger.out.printlnErr("STARTUP_FAILED!");
            AppLogger.out.printErr(new ConfigRtException("FATAL_ERROR: privilegeKey cannot be set by MotorCore."));

            exit(-1);

        }

        // Optional. When it is absent, the logger keeps its current verbosity.
        String verbosity_level = (String)initAttrContext.getAttrAsStr("verbosity_level");
        if(verbosity_level != null)
        {
            AppLogger.out.changeVerbosity_level(verbosity_level);
        }

        String app_home = (String)initAttrContext.getAttrAsStr("app_home");
        // Without an app_home attribute, the FileManager's own path is used and given a trailing
        // slash, for example "/srv/app" becomes "/srv/app/".
        if(app_home == null)
        {
            Object obj = FileManager.me.getAppHomePathStr();
            app_home = (String) obj;
            if(!(GenUtils.strEndsWith((app_home), "/")))
            {
                app_home = app_home + "/";
            }
            initAttrContext.setAttr("app_home", app_home);
        }
        else
        {
            // Served paths are checked against their canonical form, so a relative app home such
            // as "firecat_home/" is made absolute (and normalized) from the working folder.
            app_home = new File(app_home).toPath().toAbsolutePath().normalize() + "/";
            initAttrContext.setAttr("app_home", app_home);
        }
        // Both branches end with a trailing slash, and the resolved value goes into both the
        // context and FileManager.
        FileManager.me.setAppHomePathStr(app_home);

        try{
                // The key and this object, acting as shutdown handler, reach MotorManager inside
                // the context. MotorManager wraps the handler in a ShutdownHandlerProxy.
                initAttrContext.setAttr("privilege_key_obj", privilegeKey);
                initAttrContext.setAttr("iShutdownHandler", this);

                motorManager = new MotorManager();
                // MotorManager.init runs its body only once per instance, and a second call does
                // nothing.
                motorManager.init((AttrContext)initAttrContext.createCopy());
        }
        catch(ConfigRtException ce)
        {
            AppLogger.out.printlnErr("STARTUP_FAILED!");
            AppLogger.out.printlnErr("FATAL_ERROR-");
            AppLogger.out.printErr(ce);

            exit(-1);
        }

        // Registration happens only after init has constructed the subsystems, so Motor never
        // hands out a manager whose fields are still null.
        if(!Motor.setMotorManager(motorManager, privilegeKey))
        {
            AppLogger.out.printlnErr("STARTUP_FAILED!");
            AppLogger.out.printErr(new ConfigRtException("FATAL_ERROR: motorManager cannot be set by MotorCore."));

            exit(-1);
        }

        try
        {
            // Initializes the subsystems that init constructed. A ConfigException here is treated
            // as fatal.
            motorManager.initBaseConfig();
        }
        catch(ConfigException ce)
        {
            AppLogger.out.printlnErr("STARTUP_FAILED!");
            AppLogger.out.printlnErr("FATAL_ERROR-");
            AppLogger.out.printErr(ce);

            exit(-1);
        }
    }

    /**
     * Does not end the process itself. It puts exit_status into a new event context as a string
     * (-1 becomes "-1") and passes it to handleShutdown. With no handler it does nothing, and
     * control always returns to the caller.
     */
    private void exit(int exit_status) throws ServerSecurityException
    {
        if(this.iShutdownHandler != null)
        {
            AttrContext eventContext = new AttrContext();
            eventContext.setAttr("exit_status", exit_status + "");
            this.handleShutdown(eventContext);
        }
    }

    /**
     * Forwards to the construction-time handler. When that handler is null, this only logs the
     * debug line.
     */
    public void handleShutdown(AttrContext eventContext) throws ServerSecurityException
    {
        AppLogger.out.printlnDebug("jp.norsavia.firecat.core:MotorCore: Shutdown call received.");
        if(this.iShutdownHandler != null)
        {
            this.iShutdownHandler.handleShutdown(eventContext);
        }
    }

    public void removeFilterInfo(ILoadingInfo filterLoadingInitContext)
    {
    }

    public void addFilterInfo(ILoadingInfo filterLoadingInitContext)
    {
    }

    public void updateFilterInfo(ILoadingInfo old_filterLoadingInitContext,ILoadingInfo filterLoadingInitContext)
    {
    }
}
