/*
 * Adapts a weppli request to the MultipartRequest parser: configureRequest passes the request's
 * content type, length, body stream and charset to initParser with the given size limit, and
 * rethrows IOException unchecked as WebletIoRtException.
 */
package jp.norsavia.firecat.util.multipartrequest;

import java.io.IOException;

import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.WebletIoRtException;

public class WebletMultipartRequest extends MultipartRequest{

	public WebletMultipartRequest() {
		super();
	}

	public void configureRequest(IHttpWebletRequest iHttpWebletRequest,int max_file_size ) {
		
		try{
		    initParser(null,
				    iHttpWebletRequest.getContentType(),
				    iHttpWebletRequest.getContentLength(),
			    iHttpWebletRequest.getBodyInputStream(),
			    true,
			    null,
			    max_file_size,
			    iHttpWebletRequest.getCharset()
		     );
		}catch(IOException ioe){
			
			throw new WebletIoRtException(ioe);
		}
	}
}
