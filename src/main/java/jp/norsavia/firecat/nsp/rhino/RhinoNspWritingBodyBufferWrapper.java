/*
 * Exposes an ANspBodyBuffer to server scripts through a fixed set of write, print, flush and
 * buffer-query methods. Each method forwards its arguments to the wrapped buffer unchanged and
 * returns the buffer's result. The constructor also builds a RhinoNspBodyBufferWrapper that pairs
 * this object with the same buffer, and getRhinoNspBodyBufferWrapper returns that object.
 */
package jp.norsavia.firecat.nsp.rhino;

import jp.norsavia.weppli.nsp.ANspBodyBuffer;

public class RhinoNspWritingBodyBufferWrapper 
{
    public static String CRLF = "\r\n";

    ANspBodyBuffer nspBodyBuffer = null;
    RhinoNspBodyBufferWrapper rhinoBodyBuffer = null;

    public RhinoNspWritingBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer)
    {
        this.nspBodyBuffer = nspBodyBuffer;
        // The companion wrapper receives a reference to this object along with the same underlying
        // buffer, so both wrappers write into one buffer.
        rhinoBodyBuffer = new RhinoNspBodyBufferWrapper(this, nspBodyBuffer);
    }

    /**
     * The declared return type is ANspBodyBuffer, so the companion wrapper created in the
     * constructor is the object returned, typed as that base class.
     */
    public ANspBodyBuffer getRhinoNspBodyBufferWrapper()
    {
        return rhinoBodyBuffer;
    }

    public void write(int param_char)
    {
        nspBodyBuffer.write(param_char);
    }

    public void write(String param_str)
    {
        nspBodyBuffer.write(param_str);
    }

    public void write(String param_str, int off, int len)
    {
        nspBodyBuffer.write(param_str, off, len);
    }

    public void write(char[] char_arr)
    {
        nspBodyBuffer.write(char_arr);
    }

    public void write(char[] char_arr, int off, int len)
    {
        nspBodyBuffer.write(char_arr, off, len);
    }

    public void flush()
    {
        nspBodyBuffer.flush();
    }

    public void close()
    {
        nspBodyBuffer.close();
    }

    public void resetBuffer()
    {
        nspBodyBuffer.resetBuffer();
    }

    public void resetBufferWithNoException()
    {
        nspBodyBuffer.resetBufferWithNoException();
    }

    public int getBufferSize()
    {
        return nspBodyBuffer.getBufferSize();
    }

    public int getBufferSizeRemaining()
    {
        return nspBodyBuffer.getBufferSizeRemaining();
    }

    public boolean isAutoFlush()
    {
        return nspBodyBuffer.isAutoFlush();
    }

    /**
     * Only boolean and Object overloads of print exist here. Any other value the script prints
     * goes through print(Object) on the wrapped buffer.
     */
    public void print(boolean param_bool)
    {
        nspBodyBuffer.print(param_bool);
    }

    public void print(Object param_obj)
    {
        nspBodyBuffer.print(param_obj);
    }

    public void println()
    {
        nspBodyBuffer.println();
    }

    public void println(Object param_obj)
    {
        nspBodyBuffer.println(param_obj);
    }

    public void println(boolean param_bool)
    {
        nspBodyBuffer.println(param_bool);
    }
}
