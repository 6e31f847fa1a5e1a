/*
 * Sends one HTTP/1.0 GET over a plain socket and returns the response body as a string.
 * sendRequest writes the request text, lets the W3C MimeParser consume the status line and
 * headers, and scans the headers for chunked transfer encoding. It then reads the rest of the
 * stream into a growable buffer and decodes it with the given charset or the platform default. A
 * 3xx status skips the read and returns the fixed text "No Body". Any failure is wrapped in
 * WebletRtException, and the socket is closed in every case.
 */
package jp.norsavia.firecat.http.w3c;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Enumeration;

import jp.norsavia.util.unsync.UnsyncReuseableByteBuffer;
import jp.norsavia.weppli.WebletRtException;

import org.w3c.www.http.ChunkedInputStream;
import org.w3c.www.http.HttpResponseMessage;
import org.w3c.www.http.MimeParserResponseFactory;
import org.w3c.www.mime.MimeParser;

public class W3cHttpClient {

	/**
	 * Size of the scratch array filled by each body read; the body itself can grow past this in
	 * the reusable buffer.
	 */
	final static int REQ_BUFF_SIZE = 2 * 1024;
	final static String EOL = "\r\n";
	/**
	 * Read timeout in milliseconds (60 seconds), so a stalled server ends the body read with an
	 * exception.
	 */
	final static int client_socket_timeout = 60 * 1000;

	/**
	 * TODO: URIエンコード
	 */
	public static String sendRequest(String req_uri, String server_host,
			int server_port, String charset) {
		String ret_str = "";

		byte[] req_buff = new byte[REQ_BUFF_SIZE];

		Socket clientSocket = null;

		// The Host header carries both host and port; req_uri is inserted as given, with no
		// encoding applied.
		String req_msg_str = "GET "
			+ req_uri
			+ " HTTP/1.0"
			+ EOL
			+ "Host: "
			+ server_host
			+ ":"
			+ server_port
			+ EOL
			+ "User-Agent: firecatreader/0.5"
			+ EOL
			+ EOL
			+ EOL;

		try {
			boolean has_EOF = false;

			clientSocket = new Socket(server_host, server_port);

			InputStream proxyTargetResponseInputStream = clientSocket.getInputStream();
			PrintStream proxyTargetRequestOutputStream = new PrintStream(clientSocket
				.getOutputStream());

			clientSocket.setSoTimeout(client_socket_timeout);
			clientSocket.setTcpNoDelay(true);

			/** Send the HTTP request */
			proxyTargetRequestOutputStream.print(req_msg_str + EOL + EOL);

			MimeParser mimeParser = new MimeParser(proxyTargetResponseInputStream,
				new MimeParserResponseFactory());

			// Parsing leaves the socket stream positioned at the start of the body, which the
			// reads below continue from.
			HttpResponseMessage w3cResponseMsg = (HttpResponseMessage) mimeParser.parse();
			Enumeration headerNameEnum = w3cResponseMsg.enumerateParsedHeaderNames();
			int status_code = w3cResponseMsg.getStatus();

			boolean fg_chunked_encoding = false;

			while (headerNameEnum.hasMoreElements()) {
				String temp_name = (String) headerNameEnum.nextElement();

				String temp_value = w3cResponseMsg.getValue(temp_name);

				// Only a value that is exactly "chunked", ignoring case, turns on chunk decoding.
				if (temp_name.equalsIgnoreCase("Transfer-Encoding") && temp_value.equalsIgnoreCase("chunked")) {
					fg_chunked_encoding = true;
				}
			}

			boolean fg_has_body = true;

			// 3xx status codes are treated as having no body
			if (status_code > 299 && status_code < 400) {
				fg_has_body = false;
			}

			if (fg_has_body) {
				// If response has content, get the entire content
				InputStream readIn = proxyTargetResponseInputStream;

				if (fg_chunked_encoding) {
					readIn = new ChunkedInputStream(new BufferedInputStream(
						proxyTargetResponseInputStream));
				}

				UnsyncReuseableByteBuffer responseBuffer = new UnsyncReuseableByteBuffer();

				int read_byte_count = 0;

				// Loops until read returns -1; a read that waits longer than the socket timeout
				// throws and ends up in the catch below.
				while ((read_byte_count = readIn.read(req_buff)) != -1) {
					responseBuffer.append(req_buff, 0, read_byte_count);
				}

				byte[] byte_buff_arr = responseBuffer.getByteArr();

				// With a null charset the platform default decodes the bytes; an unknown charset
				// name throws, and the exception is wrapped below.
				if (charset != null) {
					ret_str = new String(byte_buff_arr, charset);
				}else{
					ret_str = new String(byte_buff_arr);
				}
			}else{
				// no body
				ret_str = "No Body";
			}
		} catch (Exception e) {
			throw new WebletRtException(e);
		} finally {
			// The close happens on success and on failure, and a close error is dropped so it
			// cannot replace the result or the wrapped exception.
			try {
				if (clientSocket != null) {
					clientSocket.close();
				}
			} catch (IOException ioe) {}
		}

		return ret_str;
	}
}
