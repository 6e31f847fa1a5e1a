/*
 * Serialises an Njp13ForwardRequest into a list of NJP13 request packets. The first packet, of
 * sub-type NJP_FORWARD_REQUEST, holds the method code, URI, remote address and host, server name
 * and port, and SSL flag. After those come the optional attributes, a -1 terminator, the HTTP
 * headers and a second -1 terminator. When an entry does not fit, the current packet's payload
 * length is marked, it is stored, and writing continues in a packet of sub-type
 * NJP_FORWARD_REQUEST_HEADER_CHUNK. Only the final packet is marked as last, and reuse empties the
 * vector and resets packet_ptr.
 */
package jp.norsavia.firecat.njp.client;

import java.util.Vector;

import jp.norsavia.firecat.njp.Njp13Constants;
import jp.norsavia.firecat.njp.Njp13ForwardRequest;
import jp.norsavia.firecat.njp.Njp13Helper;
import jp.norsavia.firecat.njp.Njp13Packet;
import jp.norsavia.firecat.njp.Njp13ParseException;
import jp.norsavia.util.IReusableObj;

/**
 * The Class Njp13ForwardRequestPacketizer.
 */
public class Njp13ForwardRequestPacketizer implements Njp13Constants, IReusableObj {

  /**
   * Packets in send order. parseRequest only appends, so reuse must be called before the same
   * instance handles another request.
   */
  Vector njp13Packet_vector = null;
  int packet_ptr=0;

  /**
   * Instantiates a new njp13 forward request packetizer.
   */
  public Njp13ForwardRequestPacketizer() {
    njp13Packet_vector = new Vector();
  }

  public void reuse() {
    njp13Packet_vector.removeAllElements();
    packet_ptr = 0;
  }

  /**
   * Splits a forward request into njp13 packets.
   * 
   * @param njp13ForwardRequest
   *          the request
   * 
   * @throws Njp13ParseException
   *           the njp13 parse exception
   */
  public void parseRequest(Njp13ForwardRequest njp13ForwardRequest)
      throws Njp13ParseException {
    Njp13Packet njp13Packet = new Njp13Packet();
    njp13Packet.resetRequestPacket();
    njp13Packet.setPacket_sub_type(NJP_FORWARD_REQUEST);

    // The fixed fields are written with no space check, so together they must fit in the first
    // packet.
    njp13Packet.appendByte(Njp13Helper
        .getRequest_method_typeForName(njp13ForwardRequest
            .getMethod())); // mandatory
    // Req_req_uri
    // Mandatory
    njp13Packet.appendStr(njp13ForwardRequest
        .getReq_uri()); // mandatory

    njp13Packet.appendStr(njp13ForwardRequest
        .getRemote_addr()); // mandatory
    njp13Packet.appendStr(njp13ForwardRequest
        .getRemote_host()); // mandatory

    njp13Packet.appendStr(njp13ForwardRequest.getServer_name()); // mandatory
    njp13Packet.appendStr(njp13ForwardRequest.getServer_port()); // mandatory

    njp13Packet.appendBool(njp13ForwardRequest.getIs_ssl()); // mandatory

    // optinal attributes
    String[] opt_attr_names = njp13ForwardRequest
        .getAllOpt_attr_names();
    String[] opt_attr_values = njp13ForwardRequest
        .getAllOpt_attr_values();
    // Names and values are parallel arrays, read by the same index.
    int arr_size = opt_attr_names.length;
    for (int i=0; i < arr_size; i++) {
      String opt_attr_name = opt_attr_names[i];
      String opt_attr_value = opt_attr_values[i];
      // Attributes whose helper type is not 31 are written as the type byte plus the value; type
      // 31 entries also carry their name. For example, value "abc" needs 4+3=7 bytes, while name
      // "x-y" with value "abc" under type 31 needs 6+3+3=12.
      byte opt_attr_type = Njp13Helper
          .getRequest_attr_typeForName(opt_attr_name);
      if (opt_attr_type != 31) {
        int required_size = 4 + opt_attr_value.length();
        if (njp13Packet.getRemaining_length() < required_size) {
          njp13Packet.markPayload_length();
          njp13Packet_vector.add(njp13Packet);
          njp13Packet = new Njp13Packet();
          njp13Packet.resetRequestPacket();
          njp13Packet.setPacket_sub_type(NJP_FORWARD_REQUEST_HEADER_CHUNK);
        }
        njp13Packet.appendByte(opt_attr_type);
        njp13Packet.appendStr(opt_attr_value);

      } else {
        // optinal attribute with its attribute name
        int required_size = 6 + opt_attr_name.length() + opt_attr_value.length();
        if (njp13Packet.getRemaining_length() < required_size) {
          njp13Packet.markPayload_length();
          njp13Packet_vector.add(njp13Packet);
          njp13Packet = new Njp13Packet();
          njp13Packet.resetRequestPacket();
          njp13Packet.setPacket_sub_type(NJP_FORWARD_REQUEST_HEADER_CHUNK);
        }
        njp13Packet.appendByte(opt_attr_type);
        njp13Packet.appendStr(opt_attr_name);
        njp13Packet.appendStr(opt_attr_value);

      }

    }
     // The first -1 ends the attribute list. If not even one byte is left, it opens a continuation
     // packet, so the terminator always precedes the headers.
     if (njp13Packet.getRemaining_length() < 1) {
       njp13Packet.markPayload_length();
       njp13Packet_vector.add(njp13Packet);
       njp13Packet = new Njp13Packet();
       njp13Packet.resetRequestPacket();
       njp13Packet.setPacket_sub_type(NJP_FORWARD_REQUEST_HEADER_CHUNK);
     }
     njp13Packet.appendByte((byte) -1);

    String[] header_names = njp13ForwardRequest.getAllHeader_names();
    String[] header_values = njp13ForwardRequest.getAllHeader_values();
    // The same arr_size variable is reused for the header arrays, which are also parallel by
    // index.
    arr_size = header_names.length;
    for (int i=0; i < arr_size; i++) {
      String header_name = header_names[i];
      String header_value = header_values[i];
      byte header_type = Njp13Helper
          .getRequest_header_typeForName(header_name);
      // Headers follow the same pattern as attributes, with type 47 as the case that writes the
      // header name as well. For example, value "gzip" under a known type needs 4+4=8 bytes.
      if (header_type != 47) {
        int required_size = 4 + header_value.length();
        if (njp13Packet.getRemaining_length() < required_size) {
          njp13Packet.markPayload_length();
          njp13Packet_vector.add(njp13Packet);
          njp13Packet = new Njp13Packet();
          njp13Packet.resetRequestPacket();
          njp13Packet.setPacket_sub_type(NJP_FORWARD_REQUEST_HEADER_CHUNK);
        }
        njp13Packet.appendByte(header_type);
        njp13Packet.appendStr(header_value);

      } else {
        // http request header with its header name
        int required_size = 6 + header_name.length() + header_value.length();
        if (njp13Packet.getRemaining_length() < required_size) {
          njp13Packet.markPayload_length();
          njp13Packet_vector.add(njp13Packet);
          njp13Packet = new Njp13Packet();
          njp13Packet.resetRequestPacket();
          njp13Packet.setPacket_sub_type(NJP_FORWARD_REQUEST_HEADER_CHUNK);
        }
        njp13Packet.appendByte(header_type);
        njp13Packet.appendStr(header_name);
        njp13Packet.appendStr(header_value);

      }

    }

    // Second -1 terminator closes the header list; like the first, it starts a continuation
    // packet when the current one is already full.
    if (njp13Packet.getRemaining_length() < 1) {
      njp13Packet.markPayload_length();
      njp13Packet_vector.add(njp13Packet);
      njp13Packet = new Njp13Packet();
      njp13Packet.resetRequestPacket();
      njp13Packet.setPacket_sub_type(NJP_FORWARD_REQUEST_HEADER_CHUNK);
    }
    njp13Packet.appendByte((byte) -1);
     // The last packet gets its payload length and last flag before it is stored, even when it
     // holds only the final -1.
     njp13Packet.markPayload_length();
     njp13Packet.markAsLast();
     njp13Packet_vector.add(njp13Packet);
  }

}
