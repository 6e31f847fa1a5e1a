/*
 * Static registry that hands out a single MotorManager guarded by a privilege key. The key can be
 * set only while none is set yet. The manager can then be set once by a caller that passes that
 * same key, and after that it can be read only by callers that pass it. Keys are compared by
 * reference, so only the exact key object matches.
 */
package jp.norsavia.firecat.core;

import jp.norsavia.util.LockKeyObj;
import jp.norsavia.util.SyncLockObj;

public class Motor
{
    public static String PRIVILEGE_MASTER_KEY = "master_key";

    private static MotorManager motorManager = null;
    private static Object privilegeKey = null;

    private static SyncLockObj staticSyncLock = new SyncLockObj();

    /**
     * The first caller wins: once a key is set, later calls return false and leave the existing
     * key in place.
     */
    public static boolean setPrivilegeKey(Object newPrivilegeKey)
    {
        synchronized(staticSyncLock)
        {
            boolean ret_bool = false;

            if(privilegeKey == null)
            {
                privilegeKey = newPrivilegeKey;
                ret_bool = true;
            }

            return ret_bool;
        }
    }

    // Only a caller holding the privilege key gets the manager; others get null.
    public static MotorManager getMotorManager(Object requestedKey)
    {
        MotorManager ret_obj = null;

        // Before any key is set, a null argument matches the null key, but the result is still
        // null, because setMotorManager needs a key before it will store a manager.
        if(privilegeKey == requestedKey)
        {
            ret_obj = motorManager;
        }

        return ret_obj;
    }

    public static boolean setMotorManager(MotorManager newMotorManager, LockKeyObj requestedKey)
    {
        synchronized(staticSyncLock)
        {
            boolean ret_bool = false;

            // The null check stops a null argument from matching an unset key. The motorManager ==
            // null check lets the manager be installed only once.
            if(privilegeKey != null && privilegeKey == requestedKey && motorManager == null)
            {
                motorManager = newMotorManager;
                ret_bool = true;
            }

            return ret_bool;
        }
    }
}
