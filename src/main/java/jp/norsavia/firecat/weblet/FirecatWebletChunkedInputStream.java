/*
 * Reads the request body through a ReuseableChunkedInputStream layered over the raw server input,
 * exposed as a FirecatWebletInputStream.
 */
package jp.norsavia.firecat.weblet;

import java.io.InputStream;

import jp.norsavia.firecat.http.util.ReuseableChunkedInputStream;

public class FirecatWebletChunkedInputStream extends FirecatWebletInputStream {

	public FirecatWebletChunkedInputStream(InputStream serverInputStream) {
		super(new ReuseableChunkedInputStream(serverInputStream));
	}
}
