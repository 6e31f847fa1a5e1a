/*
 * Read-only view of a request: type, remote address, named attributes.
 */
package jp.norsavia.firecat.njp;

public interface Njp13Request
{
public int getReq_type();
public String getRemote_addr();
public String getAttr(String attr_name);
}
