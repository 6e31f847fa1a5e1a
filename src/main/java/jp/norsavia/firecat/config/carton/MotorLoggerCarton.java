/*
 * Applies a "MotorLogger" element's attributes to the shared AppLogger file persistor. init
 * registers the file name, prefix, suffix, directory and timestamp flag with defaults. After child
 * nodes are updated, the values are read and the persistor is reconfigured only when AppLogger
 * reports they differ from its current setup.
 */
package jp.norsavia.firecat.config.carton;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.util.AttrContext;
import jp.norsavia.util.config.ConfigException;

public class MotorLoggerCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;
	
	@Override
	public void init(AttrContext attrContext) {
		synchronized(this) {
			if(!fg_class_inited) {
				initAttrContext = attrContext;
				// The int is incremented before concatenation, so a parent of "1" gives "2".
				hierarchy_priority_str = Integer.parseInt((String)attrContext.getAttr("parent_hierarchy_priority")) + 1 + "";
				
				idt_attr_name = "idt_class_name";
				element_name = "MotorLogger";
				hotAttrContainer.addNewAttr("idt_class_name", "jp.norsavia.firecat.logger.AppLogger", strValChecker);
				hotAttrContainer.addNewAttr("filename", "persistant_event_log", strValChecker);
				hotAttrContainer.addNewAttr("filename_prefix", "", strValChecker);
				hotAttrContainer.addNewAttr("filename_suffix", ".log", strValChecker);
				hotAttrContainer.addNewAttr("file_directory", "logs/", strValChecker);
				hotAttrContainer.addNewAttr("add_timestamp", "true", boolValChecker);
			
				fg_class_inited = true;
			}
		}
	}

	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		
	}
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		String filename = hotAttrContainer.getAttrValue("filename");
		String filename_prefix = hotAttrContainer.getAttrValue("filename_prefix");
		String filename_suffix = hotAttrContainer.getAttrValue("filename_suffix");
		String file_directory = hotAttrContainer.getAttrValue("file_directory");
		String add_timestamp = hotAttrContainer.getAttrValue("add_timestamp");
		boolean add_timestamp_bool = false;
		// Only the exact string "true" enables timestamps; any other value leaves them off.
		if(add_timestamp.equals("true")) {
			add_timestamp_bool = true;
		}
		
		// Skips reconfiguring when AppLogger reports no difference from its current persistor
		// settings.
		if(AppLogger.out.hasChangesForFilePersistor(filename, filename_prefix, filename_suffix, file_directory, add_timestamp_bool)) {
			AppLogger.out.configureFilePersistor(filename, filename_prefix, filename_suffix, file_directory, add_timestamp_bool);
		}
	}
	
	@Override
	protected void processDestroy() {
		
	}


}
