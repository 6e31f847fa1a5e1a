/*
 * Routes a request to another resource in the same web-application context, either replacing the
 * response output (forward) or adding to it (include). Each instance holds a target URI, a
 * dispatch-parameter set the caller can edit before dispatching, and a filter chain or an endpoint
 * filter supplied through the setters. Each dispatch wraps the caller's request and response in
 * adjusting proxies and passes them to invoke, which uses the filter chain when one is attached
 * and the endpoint filter otherwise. The setters must run before forward or include, and parameter
 * edits must happen before dispatch to reach the request proxy.
 */
package jp.norsavia.firecat.dispatcher;

import jp.norsavia.firecat.filter.IEndPointFilter;
import jp.norsavia.firecat.http.util.WebUri;
import jp.norsavia.firecat.weppli.WeppliContextCore;
import jp.norsavia.util.StrParamContext;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;

public class
InternalRequestDispatcherImpl

    implements IInternalRequestDispatcher
{



    /**
     * Package-visible; when non-null, invoke sends every dispatch here and the endpoint filter is
     * not used.
     */
    IFilterChain attachedFilterChain = null;
    /**
     * Read by invoke only while attachedFilterChain is null; one of the two must be set before
     * forward or include, or invoke dereferences null.
     */
    IEndPointFilter attachedEndPointFilter = null;


    private WebUri adjustedWebUri = null;

    private WeppliContextCore weppliContextCore = null;
    /**
     * Null until the first dispatch-param method runs. forward and include pass whatever is here
     * at call time, so the request proxy receives null if no parameter method was called.
     */
    private StrParamContext dispatchParamContext = null;



    public
    InternalRequestDispatcherImpl( WeppliContextCore weppliContextCore, WebUri adjustedWebUri )
    {

        this.adjustedWebUri = adjustedWebUri;
        this.weppliContextCore = weppliContextCore;

    }



    public String
    getDispatchParam( String param_name )
    {

        // Each parameter accessor first goes through prepareDispatchParamContext, so reading an
        // unset name works against an empty context rather than a null field.
        prepareDispatchParamContext();
        return dispatchParamContext.getParam( param_name );

    }



    public void
    addDispatchParam( String param_name, String param_value )
    {

        prepareDispatchParamContext();
        dispatchParamContext.addParam( param_name, param_value );

    }



    public void
    setDispatchParam( String param_name, String param_value )
    {

        prepareDispatchParamContext();
        dispatchParamContext.setParam( param_name, param_value );

    }



    public void
    removeDispatchParam( String param_name )
    {

        prepareDispatchParamContext();
        dispatchParamContext.removeParam( param_name );

    }



    public String[]
    getUniqueDispatchParamNames()
    {

        prepareDispatchParamContext();
        return dispatchParamContext.getUniqueParamKeys();

    }




    public void
    setAttachedFilterChain( IFilterChain attachedFilterChain )
    {

        this.attachedFilterChain = attachedFilterChain;

    }



    public void
    setAttachedEndPointFilter( IEndPointFilter attachedEndPointFilter )
    {

        this.attachedEndPointFilter = attachedEndPointFilter;

    }



    public void
    forward( IHttpWebletRequest request, IHttpWebletResponse response )
    {


        // Discards anything the caller already buffered before the target writes, so forwarded
        // output starts from an empty buffer.
        response.resetBuffer();

        AdjustedHttpWebletRequestProxy2 adjustedW3cHttpWebletRequestProxy =
            new AdjustedHttpWebletRequestProxy2(
                 request, weppliContextCore,
                 this.adjustedWebUri, this.dispatchParamContext );

        AdjustedHttpWebletResponseProxy adjustedW3cHttpWebletResponseProxy =
            new AdjustedHttpWebletResponseProxy( response, true );

        invoke(
            adjustedW3cHttpWebletRequestProxy,
            adjustedW3cHttpWebletResponseProxy );

        adjustedW3cHttpWebletResponseProxy.endResponse();

    }



    public void
    include( IHttpWebletRequest request, IHttpWebletResponse response )
    {


        AdjustedHttpWebletRequestProxy2 adjustedW3cHttpWebletRequestProxy =
            new AdjustedHttpWebletRequestProxy2(
                 request, weppliContextCore,
                 this.adjustedWebUri, this.dispatchParamContext );

        AdjustedHttpWebletResponseProxy adjustedW3cHttpWebletResponseProxy =
            new AdjustedHttpWebletResponseProxy( response, false );

        invoke(
            adjustedW3cHttpWebletRequestProxy,
            adjustedW3cHttpWebletResponseProxy );


    }



    /** フィルタチェーンがあればそれに、なければエンドポイントフィルタにリクエストを渡す。 */
    public void
    invoke(
         IHttpWebletRequest iHttpWebletRequest,
         IHttpWebletResponse iHttpWebletResponse )
    {

        if ( attachedFilterChain != null )
            {
                attachedFilterChain.handleFilter( iHttpWebletRequest, iHttpWebletResponse );
            }
        else
            {
                attachedEndPointFilter.service( iHttpWebletRequest, iHttpWebletResponse );
            }

    }



    private void
    prepareDispatchParamContext()
    {

        if ( dispatchParamContext == null )
            {
                dispatchParamContext = new StrParamContext();
            }


    }




}
