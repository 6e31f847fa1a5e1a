/*
 * Loads the main XML configuration and applies it to a RootCarton as one transaction. init must
 * run first: it reads app_home once, builds the path app_home/conf/motor.xml and creates the root
 * carton. Each call to handleRefresh re-parses that file and runs begin, update and commit on the
 * root. Any failure rolls the root back and comes out as a ConfigException. The root carton is
 * destroyed through destroy.
 */
package jp.norsavia.firecat.config;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.norsavia.firecat.config.carton.RootCarton;
import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;
import jp.norsavia.util.config.ConfigRtException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ConfigManager implements IRefreshHandler{
	private AttrContext initAttrContext      = null;
	String app_home                          = "";
	String base_config_url_str               = "";
	String file_separator                    = System.getProperty("file.separator");
	Document base_configDoc                  = null;
	Document base_configDoc_old              = null;
	RootCarton baseRootCarton                = null;
	private boolean fg_class_inited          = false;

	public void init(AttrContext attrContext){
		synchronized(this){
			// Only the first call takes effect; later calls keep the first context.
			if(!this.fg_class_inited){
				this.initAttrContext = attrContext;
				this.app_home = attrContext.getAttrAsStr("app_home");
				// The flag is still false at this point, so a later init can try again after
				// app_home is provided.
				if(this.app_home == null){throw new ConfigRtException("app.home not found.");}
				this.base_config_url_str = this.app_home + this.file_separator + "conf" + this.file_separator + "motor.xml";

				this.baseRootCarton = new RootCarton();
				this.baseRootCarton.init(attrContext.createCopy());
	
				this.fg_class_inited = true;
			}
		}
	}

	public Document getBase_configDoc(){
		return this.base_configDoc;
	}
	public Document getBase_configDoc_old(){
		return this.base_configDoc_old;
	}

	public Document parse(String file_path_name) throws SAXException, IOException, ParserConfigurationException, URISyntaxException{
		Document ret_doc = null;

		DocumentBuilderFactory docFactoryBuilder = DocumentBuilderFactory.newInstance();
		// no external entities are resolved while reading the config
		docFactoryBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactoryBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactoryBuilder.newDocumentBuilder();
		// FileManager turns the path string into a file object before it is parsed.
		ret_doc = docBuilder.parse(FileManager.me.createFileObjWithRawPathUsingUri(file_path_name));
		return ret_doc;
	}

	public void updateBaseConfig() throws ConfigException{
		try{
			this.base_configDoc_old = this.base_configDoc;
			// If parsing throws, beginConfig has not run yet, so the rollback in the catch has no
			// effect.
			this.base_configDoc = this.parse(this.base_config_url_str);

			this.baseRootCarton.beginConfig();
			// The whole Document is handed over, not its root element.
			this.baseRootCarton.updateConfig(this.base_configDoc);
			this.baseRootCarton.commitConfig();
		}catch(ConfigException ce){
			this.baseRootCarton.rollbackConfig();
			throw ce;
		}catch(Exception e){
			this.baseRootCarton.rollbackConfig();
			throw new ConfigException(e);
		}
	}


	public void handleRefresh(AttrContext eventContext) throws ConfigException{
		// The lock keeps two refreshes from running the parse and transaction at the same time.
		synchronized(this){
			this.updateBaseConfig();
		}
	}


	public void destroy(){
		synchronized (this){
			this.baseRootCarton.destroy();
		}
	}
}
