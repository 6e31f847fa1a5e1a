/*
 * Keeps page-execution attributes in three scopes. A fixed store lasts for the object's life; a
 * stack of nested scopes has the current scope on top; and the buried scope is the one just
 * beneath the top. pushContext starts a fresh, empty top scope and buries the previous one.
 * popContext discards the top and recomputes both references from the stack.
 */
package jp.norsavia.firecat.page;

import jp.norsavia.util.AttrContext;
import jp.norsavia.util.ObjStack;

public class PageExecContext
{
	private ObjStack contextStack = null;
	private AttrContext currContext = null;
	/**
	 * Null while only one level exists; in that state getBuriedAttr returns null and setBuriedAttr
	 * silently drops the value.
	 */
	private AttrContext buriedContext = null;
	private AttrContext fixedContext = null;

	public PageExecContext()
	{
		contextStack = new ObjStack();
		currContext = new AttrContext();
		fixedContext = new AttrContext();
		// The base scope is pushed here, so the level count starts at 1.
		contextStack.pushObj(currContext);
	}
	
	public Object getFixedAttr(String key)
	{
		return fixedContext.getAttr(key);
	}
	
	public void setFixedAttr(String key,Object value)
	{
		fixedContext.setAttr(key, value);
	}
	
	public Object getBuriedAttr(String key)
	{
		Object ret_obj = null;
		
		if(buriedContext != null)
			ret_obj = buriedContext.getAttr(key);
		
		return ret_obj;
	}
	
	public void setBuriedAttr(String key,Object value)
	{
		if(buriedContext != null)
			buriedContext.setAttr(key, value);
	}

	public Object getAttr(String key)
	{
		return currContext.getAttr(key);
	}

	public void setAttr(String key,Object value)
	{
		currContext.setAttr(key, value);
	}
	
	public AttrContext getCurrContext()
	{
		return currContext;
	}

	public void pushContext()
	{
		buriedContext = currContext;
		
		currContext = new AttrContext();
		contextStack.pushObj(currContext);
	}
	
	/**
	 * Each pop should match an earlier push so the base scope stays. For example, after two pushes
	 * the size is 3; one pop leaves size 2, with current at index 1 and buried at index 0.
	 */
	public void popContext()
	{
		contextStack.popObj();
		currContext = (AttrContext)contextStack.getCurrentObj();
		
		int context_count = contextStack.size();
		
		if(context_count > 1)
			buriedContext = (AttrContext)contextStack.getObjAt(context_count - 2);
		else
			buriedContext = null;
	}

	public int getContextLevelCount()
	{
		return contextStack.size();
	}
}
