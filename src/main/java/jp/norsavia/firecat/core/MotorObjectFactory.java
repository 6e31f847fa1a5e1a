/*
 * Creates server objects by logical name, using two property tables that map names to class names.
 * The base table, ObjectFactory.properties under the base config path, must exist. The custom
 * table, CustomObjectFactory.properties under the deploy path, is loaded only if present.
 * createObject looks a name up in the base table first, falls back to the custom table, and asks
 * MotorContextCore to instantiate the resulting class. It throws WebletRtException when no class
 * is mapped or when instantiation returns null.
 */
package jp.norsavia.firecat.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.weppli.WebletRtException;

public class MotorObjectFactory
{
    String obj_factory_conf_file_name = "ObjectFactory.properties";
    String real_base_context_obj_factory_conf_path = "";
    Properties objFactoryProperties = null;
    
    String custom_obj_factory_conf_file_name = "CustomObjectFactory.properties";
    String real_deploy_context_custom_obj_factory_conf_path = "";
    Properties customObjFactoryProperties = null;
    
    MotorContextCore motorContextCore = null;

    public MotorObjectFactory(MotorContextCore motorContextCore, String real_base_context_conf_path, String real_deploy_context_conf_path)
    {
        this.motorContextCore = motorContextCore;
    
        // Paths are plain string concatenation, so both config paths must end with a separator:
        // "conf/" gives "conf/ObjectFactory.properties".
        this.real_base_context_obj_factory_conf_path = real_base_context_conf_path + this.obj_factory_conf_file_name;
        this.real_deploy_context_custom_obj_factory_conf_path = real_deploy_context_conf_path + this.custom_obj_factory_conf_file_name;

        try
        {
            File obj_factory_confFile = FileManager.me.createFileObjWithRawPathUsingUri(this.real_base_context_obj_factory_conf_path);
            this.objFactoryProperties = new Properties();
            FileInputStream obj_factory_conf_fileInputStream = new FileInputStream(obj_factory_confFile);
            this.objFactoryProperties.load(obj_factory_conf_fileInputStream);
        }
        catch(IOException ioe)
        {
            // A missing or unreadable base table is fatal and surfaces as an unchecked
            // WebletRtException.
            throw new WebletRtException(ioe);
        }
        
        try
        {
            File custom_obj_factory_confFile = FileManager.me.createFileObjWithRawPathUsingUri(this.real_deploy_context_custom_obj_factory_conf_path);
            // A missing custom table is not an error. customObjFactoryProperties then stays null,
            // and createObject checks for that.
            if(custom_obj_factory_confFile.exists())
            {
                this.customObjFactoryProperties = new Properties();
                FileInputStream custom_obj_factory_conf_fileInputStream = new FileInputStream(custom_obj_factory_confFile);
                this.customObjFactoryProperties.load(custom_obj_factory_conf_fileInputStream);
            }
        }
        catch(IOException ioe)
        {
            throw new WebletRtException(ioe);
        }        
    }
    
    public Object createObject(String obj_name)
    {
        Object ret_obj = null;
        
        // Base entries win: a name defined in both tables resolves to the class named in
        // ObjectFactory.properties.
        String obj_class_name = this.objFactoryProperties.getProperty(obj_name);
        
        if(obj_class_name == null && this.customObjFactoryProperties != null)
        {
            obj_class_name = this.customObjFactoryProperties.getProperty(obj_name);
        }
        
        if(obj_class_name == null)
        {
            throw new WebletRtException("Unknown Server Object: " + obj_name);
        }
        
        // No created object is cached here; each call asks MotorContextCore again.
        ret_obj = motorContextCore.instantiateObject(obj_class_name);
        if(ret_obj == null)
        {
            throw new WebletRtException("Could not create Server Object: " + obj_name);
        }
        
        return ret_obj;
    }
}
