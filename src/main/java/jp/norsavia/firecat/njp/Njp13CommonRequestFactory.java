/*
 * Builds a request of exactly one packet for the two control types it knows. The packet is reset
 * as a request packet, given the type as its sub-type, marked last, and then has its payload
 * length marked. The request carries the same type.
 */
package jp.norsavia.firecat.njp;

public class Njp13CommonRequestFactory implements Njp13Constants {
	/**
	 * Any other code, including NJP_PING or NJP_FORWARD_REQUEST, returns null, so callers must
	 * check the result.
	 */
	public GenericNjp13Request createRequest(int request_type) {
		GenericNjp13Request ret_request = null;
		
		if (request_type == NJP_RELOAD_CONFIG) {
			ret_request = createReload_configRequest();
		} else if (request_type == NJP_SHUTDOWN_SERVER) {
			ret_request = createShutdownRequest();
		}
		
		return ret_request;
	}
	
	private GenericNjp13Request createReload_configRequest() {
		Njp13Packet njp13Packet = new Njp13Packet();
		njp13Packet.resetRequestPacket();
		njp13Packet.setPacket_sub_type(NJP_RELOAD_CONFIG);
		njp13Packet.markAsLast();
		njp13Packet.markPayload_length();
		
		GenericNjp13Request genericNjp13Request = new GenericNjp13Request();
		genericNjp13Request.setReq_type(NJP_RELOAD_CONFIG);
		genericNjp13Request.addPacket(njp13Packet);
		return genericNjp13Request;
	}
	
	private GenericNjp13Request createShutdownRequest() {
		Njp13Packet njp13Packet = new Njp13Packet();
		njp13Packet.resetRequestPacket();
		njp13Packet.setPacket_sub_type(NJP_SHUTDOWN_SERVER);
		njp13Packet.markAsLast();
		njp13Packet.markPayload_length();
		
		GenericNjp13Request genericNjp13Request = new GenericNjp13Request();
		genericNjp13Request.setReq_type(NJP_SHUTDOWN_SERVER);
		genericNjp13Request.addPacket(njp13Packet);
		return genericNjp13Request;
	}
}
