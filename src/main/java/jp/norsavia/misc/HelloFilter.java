/*
 * Demo filter that writes a greeting, its config_from attribute, the context class loader and
 * every init attribute to the response, logs some of them, then ends the response. initConfig must
 * run before handleFilter, because it fills the fields read there. The filter chain is never
 * called, so nothing after this filter runs.
 */
package jp.norsavia.misc;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.weppli.IFilter;
import jp.norsavia.weppli.IFilterChain;
import jp.norsavia.weppli.IFilterConfig;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebletOutputWriter;

/**
 * HelloFilter
 * A simple filter that will say hello and possibly something from its config file.
 *
 */

public class HelloFilter implements IFilter
{

   String filter_name = "";
   Object contextObj = null;

   /**
    * Filled once in initConfig; handleFilter loops over this array rather than asking the config
    * again.
    */
   String[] init_attr_name_arr = null;

   IFilterConfig initConfig = null;

   @Override
   public void handleFilter( IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse, IFilterChain iFilterChain )
   {
      int i;
      WebletOutputWriter outWriter = iHttpWebletResponse.getBodyWriter();

      AppLogger.out.printlnDebug( "Saying something..." );

      AppLogger.out.printlnDebug( "Hello from: " + filter_name );

      AppLogger.out.printlnDebug( "Config from : " + initConfig.getInitAttr( "config_from" ) );

      outWriter.println( "Hello from: " + filter_name + "<br/>" );

      outWriter.println( "Config from : " + initConfig.getInitAttr( "config_from" ) + "<br/>" );
      
      outWriter.println( "Loaded by : " + Thread.currentThread().getContextClassLoader() + "<br/>" );

      // Show all the initialisation parameters from the config.
      int init_attr_name_count = init_attr_name_arr.length;
      // Each attribute is written as "name: value" with no <br/>, unlike the lines above.
      for( i = 0; i < init_attr_name_count; i++ )
      {
         outWriter.println( init_attr_name_arr[i] + ": " + initConfig.getInitAttr( init_attr_name_arr[i] ) );
      }

      // Finish the response.
      iHttpWebletResponse.endResponse();
   } // handleFilter( etc )

   @Override
   public void initConfig( IFilterConfig iFilterConfig )
   {
      // The config is kept whole, so handleFilter can look up attribute values by name on each
      // request.
      initConfig = iFilterConfig;
      filter_name = iFilterConfig.getFilterName();
      contextObj = iFilterConfig.getContext();
      init_attr_name_arr = iFilterConfig.getInitAttrNames();
   }

   /**
    * Nothing is held that needs releasing.
    */
   @Override
   public void destroy()
   {
   }

}
