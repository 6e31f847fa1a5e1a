/*
 * Renders a self-closing HTML img element. The required src attribute is shifted by adjustDir when
 * it is relative, following the directory depth difference stored on the request. It can then
 * receive session info, and is written with the tag's remaining attributes. No end-tag handler is
 * defined here, because the element closes itself.
 */
package jp.norsavia.firecat.nsp.ntag.implicit.html;

import jp.norsavia.firecat.nsp.ANspTag;
import jp.norsavia.weppli.nsp.ntag.TagRtException;

public class ImageTag extends ANspTag {

	@Override
	public int handleStartTag() 
	{
		// Defaults to 0 when the request attribute is absent. A non-numeric value throws
		// NumberFormatException from parseInt.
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
		
		if(!src.startsWith("/") && !src.startsWith("http://") && !src.startsWith("https://"))
		{
			src=this.adjustDir(src,template_dir_order_diff);
		}
		
		if(append_session_info!=null && append_session_info.equals("true"))
		{
			src=response.appendSessionInfo(src);
		}
			
		getParentBodyBuffer().println("<img src=\""+src+"\"");
		
		String[] attr_keys = this.tagAttrContext.getAttrKeys();
		String[] attr_vals = this.tagAttrContext.getAttrValues();
		
		// Attribute keys and values are read as parallel arrays. src and append_session_info are
		// excluded so they are not emitted twice.
		for(int i=0;i<attr_keys.length;i++)
		{
			if(!"src".equals(attr_keys[i]) && !"append_session_info".equals(attr_keys[i]))
			{
				getParentBodyBuffer().println(" "+attr_keys[i]+"=\""+attr_vals[i]+"\"");
			}
		}
		getParentBodyBuffer().println("/>");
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
		
		// Example: diff 1 gives "img/x.png" -> "../img/x.png". Diff -3 on "../../x.png" removes
		// two prefixes and then stops changing the path.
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
