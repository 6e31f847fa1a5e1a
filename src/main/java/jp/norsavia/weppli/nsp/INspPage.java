package jp.norsavia.weppli.nsp;

import jp.norsavia.weppli.IWeblet;

/**
 * A compiled NSP page: a weblet (initConfig gets an NspConfig) that also gets the page tag manager
 * its script takes tags from.
 */
public interface INspPage extends IWeblet
{
	/**
	 * The manager the page script asks for tag instances by prefix and tag name.
	 */
	public void setPageTagManager(IPageTagManager iPageTagManager);
}
