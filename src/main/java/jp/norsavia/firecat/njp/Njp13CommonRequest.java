/*
 * Reusable request holding a type code, string attributes and a client address. reuse clears all
 * three so that a pooled instance starts empty.
 */
package jp.norsavia.firecat.njp;

import jp.norsavia.util.IReusableObj;
import jp.norsavia.util.StrAttrContext;

public class Njp13CommonRequest
implements Njp13Request, Njp13Constants, IReusableObj {

	int req_type = 0;

	StrAttrContext attrs = null;

	private String client_remote_addr = null;

	public Njp13CommonRequest() {
		attrs = new StrAttrContext();
	}

	public void reuse() {
		req_type = 0;
		attrs.removeAllAttrs();
		client_remote_addr = null;
	}

	public int getReq_type() {
		return req_type;
	}

	public void setReq_type(int req_type) {
		this.req_type = req_type;
	}

	public String getAttr(String attr_name) {
		String ret_str = null;
		ret_str = attrs.getAttr(attr_name);
		return ret_str;
	}

	public void setAttr(String attr_name, String attr_value) {
		this.attrs.setAttr(attr_name, attr_value);
	}

	public String[] getAllAttr_names() {
		return this.attrs.getAttrKeys();
	}

	public String[] getAllAttr_values() {
		return this.attrs.getAttrValues();
	}

	public String getRemote_addr()
	{
		return client_remote_addr;
	}

	public void setRemote_addr(String remote_addr) {
		// Write-once: after the address is set, later calls are ignored until reuse sets it back
		// to null, even when the new value differs.
		if (this.client_remote_addr == null) {
			this.client_remote_addr = remote_addr;
		}
	}

}
