/*
 * Keeps a per-instance table that maps a tag prefix to a tag manager class name, stored as
 * attributes of a StrAttrContext. Each query, addition and removal goes directly to that table.
 */
package jp.norsavia.firecat.core;

import jp.norsavia.util.StrAttrContext;

/**
 * Maps tag prefixes to the class names of their tag managers.
 */
public class MotorContextTagManager
{
    StrAttrContext ns_classnameAttrContext = null;
    MotorContextCore motorContextCore = null;

    public MotorContextTagManager(MotorContextCore motorContextCore)
    {
        this.ns_classnameAttrContext = new StrAttrContext();
        this.motorContextCore = motorContextCore;
    }

    public boolean hasTagManagerInfo(String prefix)
    {
        return ns_classnameAttrContext.hasAttr(prefix);
    }

    public String getTagManagerClassNameForPrefix(String prefix)
    {
        // The value is cast to String. Use hasTagManagerInfo to tell an unregistered prefix apart
        // from a registered one.
        return (String)ns_classnameAttrContext.getAttr(prefix);
    }

    public void setTagManagerInfo(String prefix, String classname)
    {
        ns_classnameAttrContext.setAttr(prefix, classname);
    }

    public void removeTagManagerInfo(String prefix)
    {
        ns_classnameAttrContext.removeAttr(prefix);
    }

}
