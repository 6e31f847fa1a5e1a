/*
 * Gives a page a per-request view of its weppli context, request and response, plus an attribute
 * store of its own. The ADJUSTED_REQUEST CGI variable is checked once, at construction. If it
 * equals exactly "true", every path, query and weblet getter reads a matching ADJUSTED_ CGI
 * variable instead of asking the request. Otherwise each getter delegates to the request's own
 * method. The choice holds for the object's lifetime, and getPathInfoAsStrArr splits whichever
 * path info applies into segments.
 */
package jp.norsavia.firecat.page;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.GenUtils;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.IWeppliContext;
import jp.norsavia.weppli.nsp.IPageContext;

public class PageContextImpl implements IPageContext
{
	/**
	 * Page attributes live only in this object, apart from any attributes of the request or the
	 * weppli context.
	 */
	private AttrContext pageAttrContext = new AttrContext();
	
	private IWeppliContext iWeppliContext = null;
	private IHttpWebletRequest iHttpWebletRequest = null;
	private IHttpWebletResponse iHttpWebletResponse = null;
	
	/**
	 * Set only by the constructor, so the mode cannot change after the object is built.
	 */
	boolean fg_is_adjusted_request = false;
	
	public PageContextImpl(IWeppliContext iWeppliContext,IHttpWebletRequest iHttpWebletRequest,IHttpWebletResponse iHttpWebletResponse)
	{
		this.iWeppliContext = iWeppliContext;
		this.iHttpWebletRequest = iHttpWebletRequest;
		this.iHttpWebletResponse = iHttpWebletResponse;
		
		// The comparison is case-sensitive, so "True" or "TRUE" leave the request unadjusted.
		String fg_is_adjusted_request_str = iHttpWebletRequest.getCgiVar("ADJUSTED_REQUEST");
		
		if(fg_is_adjusted_request_str != null && fg_is_adjusted_request_str.equals("true"))
		{
			fg_is_adjusted_request = true;
		}
	}
	
	public Object getAttr(String param_attr_name)
	{
		return pageAttrContext.getAttr(param_attr_name);
	}
	
	public String[] getAttrNames()
	{
		return pageAttrContext.getAttrKeys();
	}
	
	public void removeAttr(String param_attr_name)
	{
		pageAttrContext.removeAttr(param_attr_name);
	}

	public void setAttr(String param_attr_name, Object param_attr_value)
	{
		pageAttrContext.setAttr(param_attr_name, param_attr_value);
	}

	public IHttpWebletRequest getRequest()
	{
		return this.iHttpWebletRequest;
	}

	public IHttpWebletResponse getResponse()
	{
		return this.iHttpWebletResponse;
	}

	public IWeppliContext getWeppliContext()
	{
		return this.iWeppliContext;
	}

	public boolean isAdjustedRequest()
	{
		return this.fg_is_adjusted_request;
	}

	/**
	 * In adjusted mode the value comes only from the named CGI variable; the request's own value
	 * is never used as a fallback, even when that variable is absent.
	 */
	public String getRequestUriPath()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_REQUEST_URI_PATH");
		}
		else
		{
			return iHttpWebletRequest.getRequestUriPath();
		}
	}

	public String getRequestUrlPath()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_REQUEST_URL_PATH");
		}
		else
		{
			return iHttpWebletRequest.getRequestUrlPath();
		}
	}

	public String getRawPathInfo()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_RAW_PATH_INFO");
		}
		else
		{
			return iHttpWebletRequest.getRawPathInfo();
		}
	}

	public String getPathInfo()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_PATH_INFO");
		}
		else
		{
			return iHttpWebletRequest.getPathInfo();
		}
	}
	
	/**
	 * Path info must not be null here, since its length is read first; empty path info yields an
	 * empty array.
	 */
	public String [] getPathInfoAsStrArr()
	{
		String [] ret_arr = (String[])null;
		String path_info_str = getPathInfo();
		
		if(path_info_str.length() > 0)
		{
			if(path_info_str.endsWith("/"))
			{
				// Only one trailing slash is dropped, so "/a/b/" is split as "/a/b", while "/a//"
				// becomes "/a/".
				path_info_str = path_info_str.substring(0, path_info_str.length() - 1);
			}
			
			ret_arr = GenUtils.parseDelimitedToStrArray(path_info_str, "/");
		}
		else
		{
			ret_arr = new String[0];
		}
		
		return ret_arr;
	}

	public String getQueryString()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_QUERY_STRING");
		}
		else
		{
			return iHttpWebletRequest.getQueryString();
		}
	}
	
	public String getWebletFullPath()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_WEBLET_FULL_PATH");
		}
		else
		{
			return this.iHttpWebletRequest.getWebletFullPath();
		}
	}

	public String getWeppliContextPath()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_WEPPLI_CONTEXT_PATH");
		}
		else
		{
			return this.iHttpWebletRequest.getWeppliContextPath();
		}
	}

	public String getWebletDirPathRelativeToWeppliContext()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_WEBLET_DIR_PATH_RELATIVE_TO_WEPPLI_CONTEXT");
		}
		else
		{
			return this.iHttpWebletRequest.getWebletDirPathRelativeToWeppliContext();
		}
	}

	public String getWebletName()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_WEBLET_NAME");
		}
		else
		{
			return this.iHttpWebletRequest.getWebletName();
		}
	}

	public String getRawPathTranslated()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_RAW_PATH_TRANSLATED");
		}
		else
		{
			return this.iHttpWebletRequest.getRawPathTranslated();
		}
	}

	public String getPathTranslated()
	{
		if(this.fg_is_adjusted_request)
		{
			return this.iHttpWebletRequest.getCgiVar("ADJUSTED_PATH_TRANSLATED");
		}
		else
		{
			return this.iHttpWebletRequest.getPathTranslated();
		}
	}
}
