/*
 * Renders an HTML anchor from a page tag. handleStartTag requires an href attribute and rewrites
 * it if it is relative, through adjustDir, using the template directory depth difference read from
 * the request. It can then append session info, and writes the opening a element with every other
 * attribute copied as given. handleEndTag writes the matching close.
 */
package jp.norsavia.firecat.nsp.ntag.implicit.html;

import jp.norsavia.firecat.nsp.ANspTag;
import jp.norsavia.weppli.nsp.ntag.TagRtException;

public class AnchorTag extends ANspTag{
	
	@Override
	public int handleStartTag()
	{

		// Stays 0 when the request attribute is not specified. A non-numeric value makes parseInt
		// throw NumberFormatException.
		int template_dir_order_diff=0;
		String template_dir_order_diff_str=(String)request.getAttr("Motor.template_dir_order_diff");
		if(isSpecified(template_dir_order_diff_str)){
			template_dir_order_diff=Integer.parseInt(template_dir_order_diff_str);			
		}

		
		String append_session_info=this.tagAttrContext.getAttr("append_session_info");

		String href=this.tagAttrContext.getAttr("href");

		if(!isSpecified(href))
		{
			throw new TagRtException("href is required");
		}
				
		// Only relative paths are shifted. Root-relative paths and absolute http or https URLs are
		// written unchanged.
		if(!href.startsWith("/") && !href.startsWith("http://") && !href.startsWith("https://"))
		{
			href=this.adjustDir(href,template_dir_order_diff);
		}
		
		// Any value other than exactly "true", including null, leaves the href without session
		// info.
		if(append_session_info!=null && append_session_info.equals("true"))
		{
			href=response.appendSessionInfo(href);
		}
		
		getParentBodyBuffer().println("<a href=\""+href+"\"");
		
		String[] attr_keys = this.tagAttrContext.getAttrKeys();
		String[] attr_vals = this.tagAttrContext.getAttrValues();
		
		// Keys and values are matched by index. href and append_session_info are skipped because
		// they were already handled above.
		for(int i=0;i<attr_keys.length;i++)
		{
			if(!"href".equals(attr_keys[i]) && !"append_session_info".equals(attr_keys[i]))
			{
				getParentBodyBuffer().println(" "+attr_keys[i]+"=\""+attr_vals[i]+"\"");
			}
		}
		getParentBodyBuffer().println(">");
		return(1);
	}

	@Override
	public int handleEndTag()
	{
		getParentBodyBuffer().println("</a>");

		return(1);
	}
	
	// Prepends or strips "../" once per level of template directory depth difference
	public String adjustDir(String dir_path,int dir_order_diff)
	{
		if(dir_path==null)
		{
			return null;
		}
		
		String ret_str=dir_path;
		
		// Example: diff 2 turns "a.html" into "../../a.html". Diff -2 on "../a.html" strips the
		// one prefix, and the second pass finds none, giving "a.html".
		if(dir_order_diff>0)
		{
			for(int i=0;i<dir_order_diff;i++)
			{
				ret_str="../"+ret_str;
			}
		}
		else if(dir_order_diff<0)
		{
			for(int i=0;i<-dir_order_diff;i++)
			{
				if(ret_str.startsWith("../"))
				{
					ret_str=ret_str.substring(3);
				}
			}			
		}
		return ret_str;
	}

}
