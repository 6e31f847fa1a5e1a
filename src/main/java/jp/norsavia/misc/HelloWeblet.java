package jp.norsavia.misc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.weppli.AWeblet;
import jp.norsavia.weppli.IHttpWebletRequest;
import jp.norsavia.weppli.IHttpWebletResponse;
import jp.norsavia.weppli.WebletOutputWriter;

/**
 * HelloWeblet
 * A simple Weblet that will say hello, pick up the config file and list the items from the database.
 *
 */

public class HelloWeblet extends AWeblet
{

   @Override
   public void handleRequest( IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse )
   {
      // Set the character set for response
      iHttpWebletResponse.setCharset( "Shift_JIS" );
      WebletOutputWriter outWriter = iHttpWebletResponse.getBodyWriter();

      AppLogger.out.printlnDebug( "Saying something from Weblet..." );
      outWriter.println( "Hello from: " + getWebletConfig().getWebletName() + "<br/>" );
      outWriter.println( "Config from: " + getWebletConfig().getInitAttr( "config_from" ) + "<br/>" );
      // A request parameter can come from the URI e.g. http://localhost/mywebapp/myweblet?param1=1&param2=2
      // or it can come from a form that has been submitted e.g <input name="param1" type="text">
      // where whatever text is entered it will be returned under the name/value pair of param1
      outWriter.println( "param1: " + escapeHtml( iHttpWebletRequest.getReqParam( "param1" ) ) + "<br/>" );

      // Attribute values are written without escaping, so they show as they stand in the config.
      String[] init_attr_key_arr = getWebletConfig().getInitAttrNames();
      int init_attr_key_count = init_attr_key_arr.length;
      for( int i = 0; i < init_attr_key_count; i++ )
      {
         outWriter.println( init_attr_key_arr[i] + ": " + getWebletConfig().getInitAttr( init_attr_key_arr[i] ) );
      }

      Connection conn = null;
      try
      {
         // Loads the driver class by name so it is found at run time; a missing driver ends up in
         // ClassNotFoundException.
         Class.forName( "org.postgresql.Driver" ).newInstance();
         conn = DriverManager.getConnection( getWebletConfig().getInitAttr( "db_url" ), "postgres", "" );
         Statement stmt = conn.createStatement();

         ResultSet rs = stmt.executeQuery( "SELECT * FROM item" );

         while( rs.next() )
         {
            outWriter.println( "" + rs.getString( "item_name" ) + "<br />" );
         }
      }
      catch( InstantiationException e )
      {
         System.err.println( "Could not instiate pool!" + e.getMessage() );
      }
      catch( IllegalAccessException e )
      {
         System.err.println( "Illegal access of pool!" + e.getMessage() );
      }
      catch( ClassNotFoundException e )
      {
         System.err.println( "Could not load database driver!\n" );
         e.printStackTrace();

      }
      catch( SQLException e )
      {
         e.printStackTrace();
      }
      finally
      {
         // Closing the connection also closes its statement and result set, on failure too.
         if( conn != null ) try { conn.close(); } catch( SQLException e ) { e.printStackTrace(); }
      }

   }

   // Escapes text for output inside HTML; null stays null
   private static String escapeHtml( String text )
   {
      if( text == null ) return null;
      // Input length is only a starting capacity; each escaped character makes the output longer.
      StringBuilder sb = new StringBuilder( text.length() );
      for( int i = 0; i < text.length(); i++ )
      {
         char c = text.charAt( i );
         switch( c )
         {
            // Ampersand is mapped like the others in a single pass, so the entities added here are
            // never escaped a second time.
            case '&': sb.append( "&amp;" ); break;
            case '<': sb.append( "&lt;" ); break;
            case '>': sb.append( "&gt;" ); break;
            case '"': sb.append( "&quot;" ); break;
            case '\'': sb.append( "&#39;" ); break;
            default: sb.append( c );
         }
      }
      return sb.toString();
   }
}
