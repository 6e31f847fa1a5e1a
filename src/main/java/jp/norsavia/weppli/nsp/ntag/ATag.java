package jp.norsavia.weppli.nsp.ntag;

import jp.norsavia.weppli.nsp.ANspBodyBuffer;

/**
 * Base of the NSP tags. The page script sets the parent tag and the parent body buffer (where the
 * tag prints), then writes the tag body into getBodyBuffer(). The handle* results are compared
 * with the constants below.
 */
public abstract class ATag implements ITag
{
	/**
	 * Values the handle* methods return: skip the body, go on, or evaluate the body once more.
	 */
	public static final int SKIP_TAG_BODY_EVAL = 0;
	public static final int CONT_EVAL = 1;
	public static final int EVAL_TAG_BODY_AGAIN = 2;

	protected TagBodyBuffer bodyBuffer = null;
	protected ANspBodyBuffer parentBodyBuffer = null;
	protected ITag parentTag = null;

	public ATag()
	{
		// Every tag starts with its own in-memory body buffer, so getBodyBuffer() is not null
		// unless a subclass replaces the field.
		bodyBuffer = new TagBodyBuffer();
	}

	public ANspBodyBuffer getBodyBuffer()
	{
		return bodyBuffer;
	}

	public ANspBodyBuffer getParentBodyBuffer()
	{
		return parentBodyBuffer;
	}

	public void setParentBodyBuffer(ANspBodyBuffer parentBodyBuffer)
	{
		this.parentBodyBuffer = parentBodyBuffer;
	}

	public ITag getParentTag()
	{
		return parentTag;
	}

	public void setParentTag(ITag parentTag)
	{
		this.parentTag = parentTag;
	}
}
