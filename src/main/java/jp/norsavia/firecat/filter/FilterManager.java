/*
 * Sets up filter management state in its constructor: it keeps the given privilege key context,
 * obtains a motor manager using the master key stored in that context, and creates an empty
 * ordered parameter mapper.
 */
package jp.norsavia.firecat.filter;

import jp.norsavia.firecat.core.Motor;
import jp.norsavia.firecat.core.MotorManager;
import jp.norsavia.util.ObjAttrContext;
import jp.norsavia.util.OrderedParamMapper;

public class FilterManager {
    
    private OrderedParamMapper filterMapper = null;
    private ObjAttrContext privilegeKeyContext = null;
    /**
     * Read from the system property once per instance.
     */
    private String        file_separator = System.getProperty("file.separator");
    private MotorManager  motorManager = null;
    
    public FilterManager(ObjAttrContext privilegeKeyContext){
        this.privilegeKeyContext = privilegeKeyContext;
        motorManager = Motor.getMotorManager(privilegeKeyContext.getAttr(Motor.PRIVILEGE_MASTER_KEY));
        filterMapper = new OrderedParamMapper();
    }

}
