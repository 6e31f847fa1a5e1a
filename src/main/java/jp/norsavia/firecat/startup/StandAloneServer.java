/*
 * Starts the server from the command line and ends the process when asked to shut down. main logs
 * each argument and packs them into an AttrContext: the first argument goes under "command_str"
 * and later "-name=value" arguments become attributes. When at least one argument was given, main
 * constructs a MotorCore with that context and a new instance of this class as its shutdown
 * handler. handleShutdown is the callback side: it turns the event's exit_status into an int and
 * passes it to System.exit.
 */
package jp.norsavia.firecat.startup;

import jp.norsavia.firecat.core.IShutdownHandler;
import jp.norsavia.firecat.core.MotorCore;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.firecat.security.ServerSecurityException;
import jp.norsavia.util.AttrContext;

public class StandAloneServer implements IShutdownHandler
{
	// ---------------------------------------------------------------------- //
	// constants.                                                             //
	// ---------------------------------------------------------------------- //
	// ---------------------------------------------------------------------- //
	// private variables.                                                     //
	// ---------------------------------------------------------------------- //
	
	// ---------------------------------------------------------------------- //
	// protected variables.                                                   //
	// ---------------------------------------------------------------------- //
	
 // ---------------------------------------------------------------------- //
 // private methods.                                                       //
 // ---------------------------------------------------------------------- //
 public void handleArgs(String[] args)
 {
 
 }
 
 // ---------------------------------------------------------------------- //
 // protected methods.                                                     //
 // ---------------------------------------------------------------------- //
	
 // ---------------------------------------------------------------------- //
 // public methods.                                                        //
 // ---------------------------------------------------------------------- //
 public void start()
 {
 
 }
 
 public void run()
 {
 
 }
	
 public static void main(String[] args)
 {
		for (int i = 0; i < args.length; i++)
		{
		 AppLogger.out.printlnDebug("Arg" + i + ": " + args[i]);
		}

		AttrContext initAttrContext = new AttrContext();

		String config_qs = "";
  boolean has_config = false;

		// With no arguments nothing is stored and has_config stays false, so no MotorCore is
		// created and main returns quietly.
		if (args.length != 0)
		{
		 has_config = true;
		 
			initAttrContext.setAttr("command_str", args[0]);

			String attribute_name = null;
			String attribute_value = null;
			int split_index = -1;

			// Starts at index 1 because args[0] is already stored as command_str. Example: "start
			// -port=8080 -x trace" stores command_str=start and port=8080, while "-x" (no '=') and
			// "trace" (no hyphen) are skipped.
			for (int i = 1; i < args.length; i++)
			{
				// arguments that start with hyphens are the key-value pairs.
				if (args[i].charAt(0) == '-')
				{
					// indexOf finds the first '=', so "-a=b=c" gives name "a" and value "b=c";
					// substring(1, ...) drops the leading hyphen.
					split_index = args[i].indexOf('=');
					if (split_index != -1)
					{
						attribute_name = args[i].substring(1, split_index);
						attribute_value = args[i].substring(split_index + 1);
						initAttrContext.setAttr(attribute_name, attribute_value);
					}
				}
			}
		}
		
		
		if (has_config == true)
		{

			try
			{
				// STARTUP_OK is logged only when this constructor returns without throwing; any
				// exception logs STARTUP_FAILED and its stack trace instead.
				MotorCore motorCore = new MotorCore(initAttrContext, new StandAloneServer());
				AppLogger.out.printlnErr("STARTUP_OK");
			}
			catch (Exception e)
			{
				AppLogger.out.printlnErr("STARTUP_FAILED");
				e.printStackTrace();
			}			
		}
 }


 public void handleShutdown(AttrContext eventContext) throws ServerSecurityException
 {
		// Holding this object's monitor makes concurrent shutdown events run one at a time.
		synchronized (this)
		{
			String exit_status = "0";
			// A null event keeps the default "0", so the process exits with status 0.
			if (eventContext != null)
			{
				exit_status = (String) eventContext.getAttr("exit_status");
			}

			int exit_status_int = 0;

			try
			{
				// Example: "3" exits with status 3. For "abc", or a null value from getAttr,
				// parseInt throws, and the method raises ServerSecurityException without exiting.
				exit_status_int = Integer.parseInt(exit_status);
			}
			catch (NumberFormatException nfe)
			{
				throw new ServerSecurityException("Bad exit status: " + exit_status);
			}
			AppLogger.out.printlnErr("SERVER_STOPPED");
			AppLogger.out.printlnErr("exit_status_int: " + exit_status_int);
			System.exit(exit_status_int);
		}
 }
}
