/*
 * Wraps another IMotorContext and forwards every attribute, init-attribute and lock call to it
 * unchanged. Callers can therefore hold the proxy rather than a direct reference to the wrapped
 * context.
 */
package jp.norsavia.firecat.core;

import jp.norsavia.weppli.IMotorContext;

public class MotorContextProxy implements IMotorContext
{
    /**
     * Set only by the constructor. If it is null, every forwarded call throws
     * NullPointerException.
     */
    private IMotorContext wrappedMotorContext = null;

    public MotorContextProxy(IMotorContext wrappedMotorContext)
    {
        this.wrappedMotorContext = wrappedMotorContext;
    }

    public Object getAttr(String attrName)
    {
        return wrappedMotorContext.getAttr(attrName);
    }

    public String[] getAttrNames()
    {
        return wrappedMotorContext.getAttrNames();
    }

    public String getInitAttr(String initAttrName)
    {
        return wrappedMotorContext.getInitAttr(initAttrName);
    }

    public String[] getInitAttrNames()
    {
        return wrappedMotorContext.getInitAttrNames();
    }

    /**
     * lock and unlock go straight to the wrapped context, so pairing them is up to the caller,
     * just as it would be with the wrapped context.
     */
    public void lock()
    {
        wrappedMotorContext.lock();
    }

    public void removeAttr(String attrName)
    {
        wrappedMotorContext.removeAttr(attrName);
    }

    public void setAttr(String attrName, Object attrValue)
    {
        wrappedMotorContext.setAttr(attrName, attrValue);
    }

    public void unlock()
    {
        wrappedMotorContext.unlock();
    }

}
