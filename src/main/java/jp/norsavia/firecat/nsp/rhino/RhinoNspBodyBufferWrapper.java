/*
 * Wraps an ANspBodyBuffer and forwards each write, print, println, flush, close, reset and size
 * query to it unchanged. It also carries a RhinoNspWritingBodyBufferWrapper that callers fetch
 * through getRhinoNspWritingBodyBufferWrapper. The one-argument constructor creates that companion
 * around the same buffer.
 */
package jp.norsavia.firecat.nsp.rhino;

import jp.norsavia.weppli.nsp.ANspBodyBuffer;

public class RhinoNspBodyBufferWrapper extends ANspBodyBuffer
{
	public static String CRLF="\r\n";
	
	/**
	 * Target of every forwarding call. If it is null, each of those calls throws
	 * NullPointerException.
	 */
	ANspBodyBuffer nspBodyBuffer=null;
	
	/**
	 * Only stored and returned here. No method of this class writes through it.
	 */
	RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer=null;

	public RhinoNspBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer)
	{
		// Hands the same buffer to the new writing wrapper, so both objects hold one underlying
		// buffer.
		this(new RhinoNspWritingBodyBufferWrapper(nspBodyBuffer),nspBodyBuffer);
	}
	/**
	 * No check is made that the given writing wrapper wraps nspBodyBuffer. Callers must pair them
	 * themselves.
	 */
	public RhinoNspBodyBufferWrapper(RhinoNspWritingBodyBufferWrapper rhinoNspWritingBodyBuffer,ANspBodyBuffer nspBodyBuffer)
	{
		this.nspBodyBuffer=nspBodyBuffer;
		this.rhinoNspWritingBodyBuffer=rhinoNspWritingBodyBuffer;
	}
	
	
	public RhinoNspWritingBodyBufferWrapper getRhinoNspWritingBodyBufferWrapper()
	{
		return rhinoNspWritingBodyBuffer;
	}

	/**
	 * Writes pass straight through, with no buffering or character translation in this class.
	 */
	@Override
	public void write(int param_char){
		nspBodyBuffer.write(param_char);
	}
	
	@Override
	public void write(String param_str){
		nspBodyBuffer.write(param_str);
	}
	
	@Override
	public void write(String param_str, int off, int len){
		nspBodyBuffer.write(param_str,off,len);
	}
	
	@Override
	public void write(char[] char_arr){
		nspBodyBuffer.write(char_arr);
	}
	
	@Override
	public void write(char[] char_arr, int off, int len){
		nspBodyBuffer.write(char_arr,off,len);
	}
	
	/**
	 * Flush, close and reset act on the wrapped buffer itself, so they also affect anyone else
	 * holding it.
	 */
	@Override
	public void flush(){
		nspBodyBuffer.flush();
	}
	
	@Override
	public void close(){
		nspBodyBuffer.close();
	}
	
	@Override
	public void resetBuffer(){
		nspBodyBuffer.resetBuffer();
	}
	
	@Override
	public void resetBufferWithNoException(){
		nspBodyBuffer.resetBufferWithNoException();
	}
	
	/**
	 * Size figures come from the wrapped buffer, because this class keeps no buffer of its own.
	 */
	@Override
	public int getBufferSize(){
		return nspBodyBuffer.getBufferSize();
	}
	
	@Override
	public int getBufferSizeRemaining(){
		return nspBodyBuffer.getBufferSizeRemaining();
	}
	
	@Override
	public boolean isAutoFlush(){
		return nspBodyBuffer.isAutoFlush();
	}
	
	@Override
	public void print(char[] param_char_arr){
		nspBodyBuffer.print(param_char_arr);
	}
	
	@Override
	public void print(boolean param_bool){
		nspBodyBuffer.print(param_bool);
	}
	
	@Override
	public void print(Object param_obj){
		nspBodyBuffer.print(param_obj);
	}
	
	/**
	 * Line endings come from the wrapped buffer's println. CRLF is not applied by these methods.
	 */
	@Override
	public void println(){
		nspBodyBuffer.println();
	}
	
	@Override
	public void println(Object param_obj){
		nspBodyBuffer.println(param_obj);
	}
	
	@Override
	public void println(boolean param_bool){
		nspBodyBuffer.println(param_bool);
	}
	
	@Override
	public void println(char[] param_char_arr){
		nspBodyBuffer.println(param_char_arr);
	}
	
	@Override
	public void print(String param_str){
		nspBodyBuffer.print(param_str);
	}
	
	@Override
	public void println(String param_str){
		nspBodyBuffer.println(param_str);
	}
	
}
