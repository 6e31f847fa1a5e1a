package jp.norsavia.weppli;

/**
 * The authenticated user making a request.
 *
 * @see java.security.Principal
 */
public interface IUserPrincipal {
	/**
	 *  Get the name of this <code>Principal</code>.
	 *  @return a <code>String</code> representing the name of this <code>Principal</code>.
	 *  @see java.security.Principal
	 */
	public String getName();
}
