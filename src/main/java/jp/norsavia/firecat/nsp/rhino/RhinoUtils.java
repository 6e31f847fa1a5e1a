/*
 * Static factories that wrap an ANspBodyBuffer for Rhino; generated page code calls
 * createRhinoNspWritingBodyBufferWrapper to point resOut at a tag's body buffer.
 */
package jp.norsavia.firecat.nsp.rhino;

import jp.norsavia.weppli.nsp.ANspBodyBuffer;

public class RhinoUtils {
	public static RhinoUtils instance = new RhinoUtils();
	public static RhinoNspBodyBufferWrapper createRhinoNspBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer) {
		return new RhinoNspBodyBufferWrapper(nspBodyBuffer);
	}
	
	public static RhinoNspWritingBodyBufferWrapper createRhinoNspWritingBodyBufferWrapper(ANspBodyBuffer nspBodyBuffer) {
		return new RhinoNspWritingBodyBufferWrapper(nspBodyBuffer);
	}
}
