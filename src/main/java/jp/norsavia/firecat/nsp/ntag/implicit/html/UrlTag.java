/*
 * Resolves a URL the same way the anchor and image tags do, but writes only the resulting string
 * into the parent body. This lets it be placed inside another attribute or text. There are no
 * element delimiters and no extra attributes.
 */
package jp.norsavia.firecat.nsp.ntag.implicit.html;

import jp.norsavia.firecat.nsp.ANspTag;
import jp.norsavia.weppli.nsp.ntag.TagRtException;

public class UrlTag extends ANspTag{

	@Override
	public int handleStartTag() 
	{
		// Zero unless the request carries the depth difference. A non-numeric value fails in
		// parseInt.
		int template_dir_order_diff=0;
		String template_dir_order_diff_str=(String)request.getAttr("Motor.template_dir_order_diff");
		if(isSpecified(template_dir_order_diff_str)){
			template_dir_order_diff=Integer.parseInt(template_dir_order_diff_str);			
		}

		String append_session_info=this.tagAttrContext.getAttr("append_session_info");

		String src=this.tagAttrContext.getAttr("src");

		if(!isSpecified(src))
		{
			throw new TagRtException("src is required");
		}
		
		// Relative values are rebased with adjustDir. Absolute URLs and root-relative paths are
		// left as written.
		if(!src.startsWith("/") && !src.startsWith("http://") && !src.startsWith("https://"))
		{
			src=this.adjustDir(src,template_dir_order_diff);
		}
		
		if(append_session_info!=null && append_session_info.equals("true"))
		{
			src=response.appendSessionInfo(src);
		}
			
		// print writes the URL with no trailing line break.
		getParentBodyBuffer().print(src);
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
		
		// Example: diff 2 gives "p.html" -> "../../p.html". A negative diff strips only leading
		// "../" segments that are actually present.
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
