/*
 * Wraps a JDBC Driver for FESI scripts. The constructor loads the driver class, possibly from a
 * separate jar. connect opens one Connection and keeps it in a field. executeRetrieval and
 * executeCommand run SQL on that connection. The connection comes from the Driver object directly,
 * not through DriverManager. connect, disconnect and every call that passes through checkConnected
 * reset last_error, so getLastError reports only the latest of those calls. A retrieval hands its
 * open Statement and ResultSet to an ESRowSet, whose release closes them; a command closes its own
 * statement.
 */
package jp.norsavia.firecat.nsp.rhino.fesiext;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import FESI.Data.ESBoolean;
import FESI.Data.ESNull;
import FESI.Data.ESNumber;
import FESI.Data.ESObject;
import FESI.Data.ESString;
import FESI.Data.ESUndefined;
import FESI.Data.ESValue;
import FESI.Interpreter.Evaluator;

/**
 * JDBC connection object behind the script "Database" object. Failures do not throw: the method
 * returns false (or null) and the message is kept for getLastError().
 */
public class ESDatabase extends ESObject
{
	/**
	 * Handed to every ESRowSet built by executeRetrieval; it stays null on the prototype object.
	 */
	private ESObject esRowSetPrototype=null;
	private Driver driver=null;
	private Connection connection=null;
	/**
	 * Set only by the constructor when loading fails; connect copies it into last_error so the
	 * load failure is reported again on every attempt.
	 */
	private String driver_error=null;
	private String last_error=null;

	/** Prototype object: no driver. */
	public ESDatabase(ESObject prototype, Evaluator evaluator)
	{
		super(prototype, evaluator);
	}

	public ESDatabase(ESObject prototype, Evaluator evaluator, ESObject esRowSetPrototype,
			String driver_name)
	{
		this(prototype, evaluator, esRowSetPrototype, driver_name, null);
	}

	/** Loads the driver class, from the jar at driver_path when one is given. */
	public ESDatabase(ESObject prototype, Evaluator evaluator, ESObject esRowSetPrototype,
			String driver_name, String driver_path)
	{
		super(prototype, evaluator);
		this.esRowSetPrototype=esRowSetPrototype;
		try
		{
			ClassLoader loader=getClass().getClassLoader();
			if (driver_path != null)
			{
				// The URLClassLoader delegates to this class's own loader first, so a driver class
				// visible there is taken from there and not from the jar.
				loader=new URLClassLoader(new URL[] { new File(driver_path).toURI().toURL() }, loader);
			}
			// Any failure here, including a class that does not implement Driver (a
			// ClassCastException), lands in the catch and leaves driver null.
			driver=(Driver) Class.forName(driver_name, true, loader).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			driver_error="Cannot load driver " + driver_name + ": " + e;
			last_error=driver_error;
		}
	}

	/** Message of the last failure, or null when the last call succeeded. */
	public ESValue getLastError()
	{
		return last_error == null ? new ESNull() : new ESString(last_error);
	}

	/** arguments: url [, user [, password]]. Returns true or false. */
	public ESValue connect(ESValue[] arguments)
	{
		// driver_error is null after a successful load, so this drops the message left by an
		// earlier call.
		last_error=driver_error;
		if (driver == null)
		{
			return new ESBoolean(false);
		}
		if (arguments.length == 0)
		{
			last_error="Missing database URL";
			return new ESBoolean(false);
		}
		Properties props=new Properties();
		if (arguments.length > 1)
		{
			props.setProperty("user", arguments[1].toString());
		}
		if (arguments.length > 2)
		{
			props.setProperty("password", arguments[2].toString());
		}
		try
		{
			// Any earlier connection is closed first, so a failed connect leaves the object
			// disconnected, not on the old connection.
			release();
			connection=driver.connect(arguments[0].toString(), props);
			// Under the JDBC contract, a driver returns null for a URL it does not handle, rather
			// than throwing.
			if (connection == null)
			{
				last_error="The driver does not accept the URL " + arguments[0];
			}
		}
		catch (SQLException e)
		{
			last_error=e.getMessage();
		}
		// The result is true only when a connection was obtained; a call with just a URL passes
		// empty Properties, so no user or password is sent.
		return new ESBoolean(connection != null);
	}

	public ESValue disconnect()
	{
		last_error=null;
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
				last_error=e.getMessage();
			}
			// The connection is dropped even when close failed; the result is false only in that
			// case, and true when there was nothing to close.
			connection=null;
		}
		return new ESBoolean(last_error == null);
	}

	/** Closes the connection, ignoring errors. */
	public ESValue release()
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
			}
			connection=null;
		}
		return new ESUndefined();
	}

	/** The java.sql.DatabaseMetaData of the connection, or null. */
	public Object getMetaData()
	{
		if (!checkConnected())
		{
			return null;
		}
		try
		{
			return connection.getMetaData();
		}
		catch (SQLException e)
		{
			last_error=e.getMessage();
			return null;
		}
	}

	/** arguments: sql. Returns an ESRowSet, or false. */
	public ESValue executeRetrieval(ESValue[] arguments)
	{
		// checkConnected runs first and clears last_error, so a message set by checkSql is not
		// overwritten.
		if (!checkConnected() || !checkSql(arguments))
		{
			return new ESBoolean(false);
		}
		Statement statement=null;
		try
		{
			statement=connection.createStatement();
			ResultSet resultSet=statement.executeQuery(arguments[0].toString());
			// On success the statement stays open, because the ESRowSet owns it and the result set
			// until its release is called.
			return new ESRowSet(esRowSetPrototype, evaluator, statement, resultSet);
		}
		catch (SQLException e)
		{
			last_error=e.getMessage();
			closeQuietly(statement);
			return new ESBoolean(false);
		}
	}

	/** arguments: sql. Returns the update count, or false. */
	public ESValue executeCommand(ESValue[] arguments)
	{
		if (!checkConnected() || !checkSql(arguments))
		{
			return new ESBoolean(false);
		}
		Statement statement=null;
		try
		{
			statement=connection.createStatement();
			return new ESNumber(statement.executeUpdate(arguments[0].toString()));
		}
		catch (SQLException e)
		{
			last_error=e.getMessage();
			return new ESBoolean(false);
		}
		finally
		{
			// The update count is already taken, so the statement is closed on success and on
			// failure alike.
			closeQuietly(statement);
		}
	}

	private boolean checkConnected()
	{
		// Clearing last_error on success makes this the reset point for getMetaData and both
		// execute methods.
		last_error=connection == null ? "Not connected" : null;
		return connection != null;
	}

	private boolean checkSql(ESValue[] arguments)
	{
		if (arguments.length == 0)
		{
			last_error="Missing SQL statement";
		}
		return arguments.length > 0;
	}

	/**
	 * Package-private so that ESRowSet.release can close the statement it was handed.
	 */
	static void closeQuietly(Statement statement)
	{
		if (statement != null)
		{
			try
			{
				statement.close();
			}
			catch (SQLException e)
			{
			}
		}
	}
}
