/*
 * Abstract checked exception with a reason message, exposing an underlying AEcmaScriptException.
 */
package jp.norsavia.firecat.nsp.ecmascript;

public abstract class AJsException extends Exception {
    public AJsException(String reason)
    {
        super(reason);
    }

    abstract public AEcmaScriptException getOriginatingEcmaScriptException();
}
