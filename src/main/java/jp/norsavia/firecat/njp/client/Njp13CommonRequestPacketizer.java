/*
 * Serialises a common request's attribute names and values into a list of NJP13 request packets.
 * Each attribute is written as byte 31 followed by its name and its value. When an attribute would
 * not fit, the current packet is closed and writing continues in a new packet of sub-type 33. A -1
 * byte ends the list, and only the final packet is marked as last. The packet vector grows with
 * each call; reuse empties it and resets packet_ptr.
 */
package jp.norsavia.firecat.njp.client;

import java.util.Vector;

import jp.norsavia.firecat.njp.Njp13CommonRequest;
import jp.norsavia.firecat.njp.Njp13Constants;
import jp.norsavia.firecat.njp.Njp13Packet;
import jp.norsavia.firecat.njp.Njp13ParseException;
import jp.norsavia.util.IReusableObj;

public class Njp13CommonRequestPacketizer implements Njp13Constants, IReusableObj {
  
  /**
   * Packets in the order they were built. parseRequest only appends to this vector, so reuse is
   * needed between two requests.
   */
  Vector njp13Packet_vector = null;
  int packet_ptr=0;

  public Njp13CommonRequestPacketizer() {
    njp13Packet_vector = new Vector();
  }

  public void reuse() {
    njp13Packet_vector.removeAllElements();
    packet_ptr = 0;
  }
  
  public void parseRequest(Njp13CommonRequest njp13CommonRequest)
      throws Njp13ParseException {
    Njp13Packet njp13Packet = new Njp13Packet();
    njp13Packet.resetRequestPacket();
    njp13Packet.setPacket_sub_type(njp13CommonRequest.getReq_type());
    String[] attr_names = njp13CommonRequest.getAllAttr_names();
    String[] attr_values = njp13CommonRequest.getAllAttr_values();

    // The loop is bounded by the names array, so attr_values must have at least as many entries.
    int arr_size = attr_names.length;
    for (int i=0; i < arr_size; i++) {
      String attr_name = attr_names[i];
      String attr_value = attr_values[i];
      // The space check counts string lengths in characters plus 6. For example, name "a" with
      // value "bc" needs 6+1+2=9 bytes of remaining space.
      int required_size = 6 + attr_name.length() + attr_value.length();
      // start a continuation packet when the attribute does not fit
      if (njp13Packet.getRemaining_length() < required_size) {
        // The full packet's payload length is fixed before it is stored. The new packet gets
        // sub-type 33 instead of the request's own type.
        njp13Packet.markPayload_length();
        njp13Packet_vector.add(njp13Packet);
        njp13Packet = new Njp13Packet();
        njp13Packet.resetRequestPacket();
        njp13Packet.setPacket_sub_type(33);
      }
      njp13Packet.appendByte((byte) 31);
      njp13Packet.appendStr(attr_name);
      njp13Packet.appendStr(attr_value);

    }
     // The -1 byte terminates the attribute list; it starts a continuation packet when the
     // current one is already full.
     if (njp13Packet.getRemaining_length() < 1) {
       njp13Packet.markPayload_length();
       njp13Packet_vector.add(njp13Packet);
       njp13Packet = new Njp13Packet();
       njp13Packet.resetRequestPacket();
       njp13Packet.setPacket_sub_type(33);
     }
     njp13Packet.appendByte((byte) -1);
     njp13Packet.markPayload_length();
     // Only this final packet is marked as last, after its payload length is fixed.
     njp13Packet.markAsLast();
     njp13Packet_vector.add(njp13Packet);
  }

}
