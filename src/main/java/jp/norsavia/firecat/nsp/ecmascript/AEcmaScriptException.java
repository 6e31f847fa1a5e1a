/*
 * Abstract checked exception whose reason becomes the message; subclasses report line, short
 * message and cause.
 */
package jp.norsavia.firecat.nsp.ecmascript;

public abstract class AEcmaScriptException extends Exception {
    public AEcmaScriptException(String reason)
    {
        super(reason);
    }

    abstract public int getLineNumber();
    abstract public String getSimpleMessage();
    abstract public Throwable getOriginatingException();
}
