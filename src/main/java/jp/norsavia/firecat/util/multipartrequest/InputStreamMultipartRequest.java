/*
 * Lets a multipart request be set up from a body that is already available as an InputStream. The
 * body's content type, length, charset and maximum file size are handed to the inherited
 * initParser.
 */
package jp.norsavia.firecat.util.multipartrequest;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamMultipartRequest extends MultipartRequest
{
	// ---------------------------------------------------------------------- //
	// constants.                                                             //
	// ---------------------------------------------------------------------- //
	
	// ---------------------------------------------------------------------- //
	// private variables.                                                     //
	// ---------------------------------------------------------------------- //
	
	// ---------------------------------------------------------------------- //
	// protected variables.                                                   //
	// ---------------------------------------------------------------------- //
 
 // ---------------------------------------------------------------------- //
	// private methods.                                                      //
 // ---------------------------------------------------------------------- //
	
	// ---------------------------------------------------------------------- //
	// protected methods.                                                     //
	// ---------------------------------------------------------------------- //
 
 // ---------------------------------------------------------------------- //
 // public methods.                                                        //
 // ---------------------------------------------------------------------- //
 public void configureRequest(String content_type, int content_length, String charset, int max_file_size, InputStream inputStream)
 {
		try
		{
			// initParser takes its arguments in a different order from this method's parameters
			// (type, length, stream, then true, max size, charset). Keep the positions aligned
			// when either signature changes.
			initParser(null, content_type, content_length, inputStream, true, null, max_file_size, charset);
		}
		catch (IOException ioe)
		{
			// Rethrows the IOException wrapped in an unchecked RuntimeException with the original
			// as its cause, so callers need no checked handling.
			throw(new RuntimeException(ioe));
		}
	}
}
