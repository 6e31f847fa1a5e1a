/*
 * Single call taking a request and response; IFilter.handleFilter receives one.
 */
package jp.norsavia.weppli;

public interface IFilterChain
{
    public void handleFilter(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse);
}
