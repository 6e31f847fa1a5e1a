/*
 * Reads one request off a connection and turns it into an Njp13Request. handleInitialRequest reads
 * the fixed 10-byte header of the first packet into that packet's own buffer, checks its type, and
 * reads its payload with fillPacketByteBuffer. It then reads and discards further packets until
 * one is flagged last. The header's sub type picks a process method; reload and shutdown get a
 * request from the shared factory, and shutdown first writes a text notice back to the client. Any
 * I/O failure, including a stream that ends early, comes out as Njp13ParseException.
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

public class Njp13RequestProcessor implements Njp13Constants {
	
	Njp13CommonRequestFactory njp13CommonRequestFactory = new Njp13CommonRequestFactory();
	private INjp13RequestHandler forward_requestHandler = null;
	private INjp13RequestHandler reload_configRequestHandler = null;
	private INjp13RequestHandler shutdown_serverRequestHandler = null;
	private INjp13RequestHandler pingRequestHandler = null;
	private INjp13RequestHandler quick_pingRequestHandler = null;
	
	public Njp13Request handleInitialRequest (InputStream serverRequestInputStream, OutputStream serverResponseOutputStream) throws Njp13ParseException {
		
		Njp13Packet firstPacket = new Njp13Packet();
		int packet_type = 0;
		int bytes_read = 0;
		int payload_length = 0;
		int request_type = 0;
		boolean fg_last_packet; 
		Njp13Request ret_njp13Request = null;
		
		try {
			byte[] byte_buff = firstPacket.getByteBuffer();
			
			// read may return fewer bytes than asked, so this loops until all 10 header bytes are
			// in; for example, reads returning 7 then 3 end it with bytes_read at 10, the value
			// later handed to the process methods.
			while(bytes_read < 10) {
				int n = serverRequestInputStream.read(byte_buff, bytes_read, 10 - bytes_read);
				if (n < 0) {
					throw new IOException("Unexpected end of stream");
				}
				bytes_read += n;
			}
			
			packet_type = firstPacket.getPacket_type();
			request_type = firstPacket.getPacket_sub_type();
			fg_last_packet = firstPacket.getIs_last_packet();
			payload_length = firstPacket.getPayload_length();

			
			// Any other packet type rejects the whole request before its payload is read.
			if (packet_type != 4660) {
				throw new Njp13ParseException("Wrong packet_type: " + packet_type);
			}
			
			AppLogger.out.printlnDebug("packet_type: " + packet_type);
			AppLogger.out.printlnDebug("payload_length: " + payload_length);
			AppLogger.out.printlnDebug("request_type: " + request_type);
			
			
			// Starts at offset 10 because the header is already in the buffer, so only the payload
			// is read in after it.
			fillPacketByteBuffer(
					serverRequestInputStream, 
					serverResponseOutputStream, 
					firstPacket, 
					10);
			
			// Continuation packets are read up to the last one; their bodies are not used here
			while (!fg_last_packet) {
				Njp13Packet nextPacket = new Njp13Packet();
				// This call reads from offset 0 up to the length the fresh packet reports before
				// it holds data; the next call recomputes the length from the header now in the
				// buffer and reads the rest of that packet's payload.
				fillPacketByteBuffer(serverRequestInputStream, serverResponseOutputStream, nextPacket, 0);
				fillPacketByteBuffer(serverRequestInputStream, serverResponseOutputStream, nextPacket, 10);
				fg_last_packet = nextPacket.getIs_last_packet();
			}

			// Dispatch uses the first packet's sub type only; a sub type matching no case leaves
			// the result null.
			switch(request_type) {
			case NJP_RELOAD_CONFIG:
				ret_njp13Request = processReload_config(serverRequestInputStream, serverResponseOutputStream, firstPacket, bytes_read);
				break;
			case NJP_SHUTDOWN_SERVER:
				ret_njp13Request = processShutdown_server(serverRequestInputStream, serverResponseOutputStream, firstPacket, bytes_read);
				break;
			case NJP_FORWARD_REQUEST:
				ret_njp13Request = processForward_request(serverRequestInputStream, serverResponseOutputStream, firstPacket, bytes_read);
				break;
			case NJP_PING:
				ret_njp13Request = processPing(serverRequestInputStream, serverResponseOutputStream, firstPacket, bytes_read);
				break;
			case NJP_QUICK_PING:
				ret_njp13Request = processQuick_ping(serverRequestInputStream, serverResponseOutputStream, firstPacket, bytes_read);
				break;
			default:
				break;
			}
			
		} catch (IOException ioe) {
			// Only the message text of the IOException is carried over, not the exception itself
			// as a cause.
			throw new Njp13ParseException("Cannot parse Njp13Request: " + ioe.getMessage());
		}

		
		
		return ret_njp13Request;
		
	}
	
	private Njp13Request processForward_request(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet firstPacket, int bytes_read)  throws IOException {

		return null;
	}
	
	private Njp13Request processReload_config(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet firstPacket, int bytes_read) throws IOException {
		return njp13CommonRequestFactory.createRequest(NJP_RELOAD_CONFIG);
	}
	
	private Njp13Request processShutdown_server(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet firstPacket, int bytes_read) throws IOException {
		
		
		String temp_msg = "Exit request received. njp13RequestProcessor.processShutdownServer()\n";
		// The notice reaches the client before the request object is built, encoded with the
		// platform default charset that getBytes() uses.
		serverResponseOutputStream.write(temp_msg.getBytes());
		AppLogger.out.printlnDebug(temp_msg);
		
		return njp13CommonRequestFactory.createRequest(NJP_SHUTDOWN_SERVER);
	}
	
	private Njp13Request processPing(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet firstPacket, int bytes_read) throws IOException {
		
		

		
		return null;
	}
	
	private Njp13Request processQuick_ping(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet firstPacket, int bytes_read)  throws IOException {

		return null;
	}
	
	/**
	 * Reads into the packet's buffer, starting at start_bytes_read, until it holds header plus
	 * payload, payload_length + 10 bytes; with payload_length 6 and a start of 10 it stops at 16.
	 * The length is taken from the packet when the method is called, so the header must already be
	 * in the buffer for it to be right.
	 */
	private void fillPacketByteBuffer(InputStream serverRequestInputStream, OutputStream serverResponseOutputStream, Njp13Packet njp13Packet, int start_bytes_read) throws IOException {
		
		int packet_length = njp13Packet.getPayload_length() + 10;
		
		for(int bytes_read = start_bytes_read; bytes_read < packet_length; ) {
			int n = serverRequestInputStream.read(njp13Packet.getByteBuffer(), bytes_read, packet_length - bytes_read);
			if (n < 0) {
				throw new IOException("Unexpected end of stream");
			}
			bytes_read += n;
		}
		
	}

}
