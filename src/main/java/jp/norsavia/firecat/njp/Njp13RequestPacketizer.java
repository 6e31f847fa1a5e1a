/*
 * Yields a request as packets, with rewind and a request-type accessor.
 */
package jp.norsavia.firecat.njp;

public interface Njp13RequestPacketizer
{
public Njp13Packet nextPacket();
public boolean hasNextPacket();
public void resetToFirstPacket();
public int getRequest_type();
}
