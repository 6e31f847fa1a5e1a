/*
 * Loads a context configuration XML file and pushes it into a RootCarton inside a begin, update
 * and commit sequence, rolling the carton back if any step fails. init must run first: it reads
 * the file path from the init attributes and creates the carton only when that path is specified
 * and the file exists at that moment. When the carton is not created, every later refresh does
 * nothing. handleRefresh, init and destroy all lock this instance. The previously parsed document
 * is kept alongside the current one.
 */
package jp.norsavia.firecat.host;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.norsavia.firecat.config.IRefreshHandler;
import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.host.carton.RootCarton;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class HostContextConfigManager implements IRefreshHandler {

  private AttrContext initAttrContext = null;
  String app_home = "";
  String context_config_file_path = "";
  String file_separator = System.getProperty("file.separator");
  Document context_configDoc = null;
  Document context_configDoc_old = null;
  RootCarton contextRootCarton = null;

  /**
   * Makes init a one-time step; later calls are ignored even if they pass different attributes.
   */
  private boolean fg_class_inited = false;

  public HostContextConfigManager() {
    super();
  }

  public void init(AttrContext p_initAttrContext) {

    synchronized (this) {
      if (fg_class_inited == false) {

        this.initAttrContext = p_initAttrContext;

        this.context_config_file_path = initAttrContext.getAttrAsStr("context_config_file_path");

        boolean is_context_config_file_specified = isSpecified(this.context_config_file_path);
        // If the file is missing when init runs, contextRootCarton stays null, and no later
        // refresh will load it even after the file appears.
        if (is_context_config_file_specified
            && FileManager.me.createFileObjWithRawPathUsingUri(this.context_config_file_path).exists()) {
          contextRootCarton = new RootCarton();
          contextRootCarton.init(p_initAttrContext.createCopy());
        }
        fg_class_inited = true;
      }
    }
  }

  public Document getContextConfigDoc() {
    return this.context_configDoc;
  }

  public Document getOldContextConfigDoc() {
    return this.context_configDoc_old;
  }

  /**
   * Builds a new parser factory on every call and returns the DOM tree; parse and configuration
   * errors propagate to the caller unchanged.
   */
  public Document parse(String file_path_name) throws SAXException, IOException,
      ParserConfigurationException {

    Document ret_doc = null;

    DocumentBuilderFactory docFactoryBuilder = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities
    docFactoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docFactoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder docBuilder = docFactoryBuilder.newDocumentBuilder();

    ret_doc = docBuilder.parse(FileManager.me.createFileObjWithRawPathUsingUri(file_path_name));

    return ret_doc;

  }

  /**
   * Does nothing until init has created the carton.
   */
  public void updateContextConfig() throws ConfigException {
    try {
      if (this.contextRootCarton != null) {
        // The shift happens before parsing, so a failed parse leaves both document fields pointing
        // at the same previous document.
        this.context_configDoc_old = this.context_configDoc;
        this.context_configDoc = parse(this.context_config_file_path);
        // The carton must be begun before updateConfig and committed after it; a failure at any
        // point, parsing included, goes to the handlers below.
        contextRootCarton.beginConfig();
        contextRootCarton.updateConfig(this.context_configDoc);
        contextRootCarton.commitConfig();
      }
    } catch (ConfigException ce) {
      contextRootCarton.rollbackConfig();
      throw ce;
    } catch (Exception e) {
      contextRootCarton.rollbackConfig();
      throw new ConfigException(e);
    }
  }

  /**
   * コンフィグ更新通知を受けます.
   * 処理はupdateContextConfigに委譲します.
   * ただし，重複起動を回避するためにﾛｯｸをかけて，排他的に処理されるようにします.
   * 
   * @param eventContext AttrContext 更新対象情報
   */
  public void handleRefresh(AttrContext eventContext) throws ConfigException {
    synchronized (this) {
      updateContextConfig();
    }
  }

  /**
   * Returns false for null, for the empty string and for the literal text "null". Input is not
   * trimmed, so " " counts as specified.
   */
  public boolean isSpecified(String str) {
    boolean result = false;
    if (str != null) {
      if (!str.equals("") && !str.equals("null")) {
        result = true;
      }
    }
    return result;
  }

  /**
   * The carton is released only if init created it; the stored documents are left in place.
   */
  public void destroy() {
    synchronized (this) {
      if (contextRootCarton != null) {
        contextRootCarton.destroy();
      }
    }
  }
  
}
