/*
 * Base IWeblet that stores the config from initConfig; destroy and the hook are empty, and name
 * and description return fixed defaults unless overridden.
 */
package jp.norsavia.weppli;

/**
 * @see IWeblet
 */
public abstract class AWeblet implements IWeblet {
    protected IWebletConfig iWebletConfig = null;
    protected String weblet_name = "Unnamed Weblet";

    public AWeblet() {
    }

    public void initConfig(IWebletConfig iWebletConfig) {
        this.iWebletConfig = iWebletConfig;
        // Called after the field is set, so an override can already use getWebletConfig().
        handleAfterInitConfig();

    }

    public void handleAfterInitConfig() {

    }

    public void destroy() {

    }


    public IWebletConfig getWebletConfig() {
        return this.iWebletConfig;
    }

    public String getWebletName() {
        return this.weblet_name;
    }

    public String getWebletDescription() {
        return "No description.";
    }

}
