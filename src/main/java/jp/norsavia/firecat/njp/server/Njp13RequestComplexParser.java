/*
 * Reads one NJP13 request header from a server input stream and turns it into a request object
 * chosen by the request type the header carries. parse fills the packet's byte buffer with six
 * bytes and reads the header fields through the packet. It rejects any packet type other than
 * 4660, then dispatches on request_type to a private handler that gets the streams, the packet and
 * the count of bytes already read. Reload and shutdown requests are built through a shared
 * factory; every other type leaves the result null.
 */
package jp.norsavia.firecat.njp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.njp.Njp13CommonRequestFactory;
import jp.norsavia.firecat.njp.Njp13Constants;
import jp.norsavia.firecat.njp.Njp13Packet;
import jp.norsavia.firecat.njp.Njp13ParseException;
import jp.norsavia.firecat.njp.Njp13Request;
import jp.norsavia.util.IReusableObj;

public class Njp13RequestComplexParser implements Njp13Constants, IReusableObj {
	
	/**
	 * One factory instance serves every call, so all reload and shutdown requests come from it.
	 */
	Njp13CommonRequestFactory njp13CommonRequestFactory = new Njp13CommonRequestFactory();
	
	/**
	 * No per-call state lives in fields, so reuse has nothing to reset.
	 */
	public void reuse() {}
	
	public Njp13Request parse (InputStream serverRequestInputStream, OutputStream serverResponseOutputStream) throws Njp13ParseException {
		
		Njp13Packet firstPacket = new Njp13Packet();
		int packet_type = 0;
		int bytes_read = 0;
		int payload_length = 0;
		int request_type = 0;
		boolean fg_last_packet; 
		Njp13Request ret_njp13Request = null;
		
		try {
			
			byte[] byte_buff = firstPacket.getByteBuffer();
			
			// Read the 6-byte header
			while(bytes_read < 6) {
				// read may return fewer bytes than asked, so each pass asks only for the remainder
				// at offset bytes_read until all six are in; a negative count means the peer
				// closed the stream mid-header.
				int n = serverRequestInputStream.read(byte_buff, bytes_read, 6 - bytes_read);
				if (n < 0) {
					throw new Njp13ParseException("Connection closed while reading header");
				}
				bytes_read += n;
			}
			
			// The fields are read in this fixed sequence; fg_type_req_received and reserved are
			// read even though they are unused.
			packet_type = firstPacket.readInt();
			request_type = firstPacket.readInt();
			fg_last_packet  = firstPacket.readBool();
			@SuppressWarnings("unused")
			boolean fg_type_req_received = firstPacket.readBool();
			payload_length = firstPacket.readInt();
			@SuppressWarnings("unused")
			int reserved = firstPacket.readInt();
			
			// A wrong packet type ends parsing with Njp13ParseException before request_type is
			// acted on.
			if (packet_type != 4660) {
				throw new Njp13ParseException("Wrong packet_type: " + packet_type);
			}
			
			AppLogger.out.printlnDebug("packet_type: " + packet_type);
			AppLogger.out.printlnDebug("payload_length: " + payload_length);
			AppLogger.out.printlnDebug("request_type: " + request_type);

			// bytes_read, which is six after the header loop, goes to each handler as the count of
			// bytes already in the packet's buffer.
			switch(request_type) {
			case NJP_RELOAD_CONFIG:
				ret_njp13Request = processReloadConfig(serverRequestInputStream, serverResponseOutputStream, firstPacket, bytes_read);
				break;
			case NJP_SHUTDOWN_SERVER:
				ret_njp13Request = processShutdownServer(serverRequestInputStream, serverResponseOutputStream, firstPacket, bytes_read);
				break;
			case NJP_FORWARD_REQUEST:
				ret_njp13Request = processForwardRequest(serverRequestInputStream, serverResponseOutputStream, firstPacket, bytes_read);
				break;
			// Both ping kinds return null, as does any request_type without a case, so callers
			// must handle a null result.
			case NJP_PING:
				ret_njp13Request = null;
				break;
			case NJP_QUICK_PING:
				ret_njp13Request = null;
				break;
			default:
				break;
			}
			
		} catch (IOException ioe) {
			// I/O failures are rethrown as Njp13ParseException carrying only the message, so
			// callers catch a single exception type.
			throw new Njp13ParseException("Cannot parse Njp13Request: " + ioe.getMessage());
		}

		
		
		return ret_njp13Request;
		
	}
	
	private Njp13Request processForwardRequest(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet firstPacket, int bytes_read)  throws IOException {
		
		

		
		return null;
	}
	
	private Njp13Request processReloadConfig(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet firstPacket, int bytes_read) throws IOException {
		
		AppLogger.out.printlnDebug("Reload request received.\n");
		// Reload writes nothing to the response stream; it only returns the factory-built request.
		return njp13CommonRequestFactory.createRequest(NJP_RELOAD_CONFIG);
	}
	
	private Njp13Request processShutdownServer(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet firstPacket, int bytes_read) throws IOException {
		
		
		String temp_msg = "Shutdown request received.\n";
		// The acknowledgement is written to the response stream, encoded with the platform default
		// charset, before the request is returned.
		serverResponseOutputStream.write(temp_msg.getBytes());
		AppLogger.out.printlnDebug(temp_msg);
		
		return njp13CommonRequestFactory.createRequest(NJP_SHUTDOWN_SERVER);
	}
	
	private void fillByteBuffer(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet njp13Packet, int bytes_read) throws IOException {
		
		// The target length is the int the packet gives for position 2 plus 4; if that int is 20,
		// the loop reads until 24 bytes are in the buffer, starting at bytes_read so that bytes
		// already present are not read again.
		int packet_length = njp13Packet.getInt(2) + 4;
		
		while(bytes_read < packet_length) {
			int n = serverRequestInputStream.read(njp13Packet.getByteBuffer(), bytes_read, packet_length - bytes_read);
			if (n < 0) {
				throw new IOException("Unexpected end of stream");
			}
			bytes_read += n;
		}
		
	}

}
