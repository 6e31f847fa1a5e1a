/*
 * Holds an ordered list of packets for one request and reads them back through a cursor.
 * nextPacket returns the packet at the cursor and advances it, and resetToFirstPacket rewinds so
 * the list can be read again.
 */
package jp.norsavia.firecat.njp;

import java.util.Vector;

public class GenericNjp13Request implements Njp13Request, Njp13Constants
{
	int req_type = 0;
	Vector njp13Packet_vector = null;
	int packet_read_ptr = 0;
	
	public GenericNjp13Request() {
		njp13Packet_vector = new Vector();
	}
	
	public void addPacket(Njp13Packet njp13Packet) {
		njp13Packet_vector.add(njp13Packet);
	}
	
	public int getReq_type() {
		return req_type;
	}
	
	public void setReq_type(int req_type) {
		this.req_type = req_type;
	}
	
	public boolean hasNextPacket() {
		boolean ret_bool = false;
		if (packet_read_ptr<njp13Packet_vector.size()) {
			ret_bool = true;
		}
		return ret_bool;
	}
	
	/**
	 * Check hasNextPacket first. Past the end, Vector.elementAt throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Njp13Packet nextPacket() {
		return (Njp13Packet) njp13Packet_vector.elementAt(packet_read_ptr++);
	}
	
	public void resetToFirstPacket() {
		packet_read_ptr = 0;
	}
	
	public String getAttr(String attr_name)
	{
		return null;
	}
	
	public String getRemote_addr()
	{
		return null;
	}
}
