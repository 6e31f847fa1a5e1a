/*
 * Gives a tag a private attribute store plus holders for the request, response, page context and
 * weppli context. The attribute methods delegate to an AttrContext created with each object. The
 * four context getters return null until the caller has set them, so the caller must set them
 * before the tag runs.
 */
package jp.norsavia.firecat.nsp.ntag;

import jp.norsavia.util.AttrContext;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IWeppliContext;
import jp.norsavia.weppli.nsp.IPageContext;
import jp.norsavia.weppli.nsp.ntag.ITagContext;

/*
 * An implementation class for ITagContext
 */
public class TagContextImpl implements ITagContext {

	/**
	 * Created here and never replaced, so attributes last as long as this object.
	 */
	private AttrContext tagAttrContext = new AttrContext();
	private IWeppliContext iWeppliContext = null;
	private IPageContext iPageContext = null;
	private IHttpWebletRequest iHttpWebletRequest = null;
	private IHttpWebletResponse iHttpWebletResponse = null;

	public Object getAttr(String param_attr_name) {
		return tagAttrContext.getAttr(param_attr_name);
	}

	public String[] getAttrNames() {
		return tagAttrContext.getAttrKeys();
	}

	public void removeAttr(String param_attr_name) {
		tagAttrContext.removeAttr(param_attr_name);
	}

	public void setAttr(String param_attr_name, Object param_attr_value) {
		tagAttrContext.setAttr(param_attr_name, param_attr_value);
	}

	/*
	 * methods accessing outside object beans
	 */
	public IHttpWebletRequest getRequest() {
		return iHttpWebletRequest;
	}

	public void setRequest(IHttpWebletRequest iHttpWebletRequest) {
		this.iHttpWebletRequest = iHttpWebletRequest;
	}

	public IHttpWebletResponse getResponse() {
		return iHttpWebletResponse;
	}

	public void setResponse(IHttpWebletResponse iHttpWebletResponse) {
		this.iHttpWebletResponse = iHttpWebletResponse;
	}

	public IPageContext getPageContext() {
		return iPageContext;
	}

	public void setPageContext(IPageContext iPageContext) {
		this.iPageContext = iPageContext;
	}

	public IWeppliContext getWeppliContext() {
		return iWeppliContext;
	}

	public void setWeppliContext(IWeppliContext iWeppliContext) {
		this.iWeppliContext = iWeppliContext;
	}

}
