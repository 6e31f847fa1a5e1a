package jp.norsavia.firecat.nsp.rhino.fesiext;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import FESI.Data.ESBoolean;
import FESI.Data.ESNull;
import FESI.Data.ESNumber;
import FESI.Data.ESObject;
import FESI.Data.ESString;
import FESI.Data.ESUndefined;
import FESI.Data.ESValue;
import FESI.Interpreter.Evaluator;

/**
 * Result of ESDatabase.executeRetrieval. Columns are numbered from 1. next() moves to the next
 * row; the row after it is read ahead so that hasMoreRows() can answer. Failures do not throw:
 * the method returns false (or null) and the message is kept for getLastError().
 */
public class ESRowSet extends ESObject
{
	private Statement statement=null;
	private ResultSet resultSet=null;
	private ResultSetMetaData metaData=null;
	/**
	 * Empty until the metadata is read, so the column count is 0 when that fails.
	 */
	private String[] column_names=new String[0];
	private Object[] row=null;
	private boolean fg_has_more_rows=false;
	private String last_error=null;

	public ESRowSet(ESObject prototype, Evaluator evaluator, Statement statement, ResultSet resultSet)
	{
		super(prototype, evaluator);
		this.statement=statement;
		this.resultSet=resultSet;
		try
		{
			metaData=resultSet.getMetaData();
			column_names=new String[metaData.getColumnCount()];
			for (int i=0; i < column_names.length; i++)
			{
				// Labels (a column alias when one is given) rather than table column names; JDBC
				// numbers columns from 1.
				column_names[i]=metaData.getColumnLabel(i + 1);
			}
			// Reads the first row ahead, so hasMoreRows() is already true or false before next()
			// is called.
			fg_has_more_rows=resultSet.next();
		}
		catch (SQLException e)
		{
			last_error=e.getMessage();
		}
	}

	public ESValue getLastError()
	{
		return last_error == null ? new ESNull() : new ESString(last_error);
	}

	/** The java.sql.ResultSetMetaData of the result. */
	public Object getMetaData()
	{
		return metaData;
	}

	/** Closes the result set and its statement. */
	public ESValue release()
	{
		// After release, next() returns false and no row is current.
		fg_has_more_rows=false;
		row=null;
		try
		{
			resultSet.close();
		}
		catch (SQLException e)
		{
		}
		ESDatabase.closeQuietly(statement);
		return new ESUndefined();
	}

	public int getColumnCount()
	{
		return column_names.length;
	}

	public boolean hasMoreRows()
	{
		return fg_has_more_rows;
	}

	/** Moves to the next row; false when there is none. */
	public ESValue next()
	{
		last_error=null;
		if (!fg_has_more_rows)
		{
			row=null;
			return new ESBoolean(false);
		}
		try
		{
			// Values are copied out before the result set moves on to the read-ahead row.
			row=new Object[column_names.length];
			for (int i=0; i < row.length; i++)
			{
				row[i]=resultSet.getObject(i + 1);
			}
			// Reads the following row ahead.
			fg_has_more_rows=resultSet.next();
			return new ESBoolean(true);
		}
		catch (SQLException e)
		{
			last_error=e.getMessage();
			fg_has_more_rows=false;
			row=null;
			return new ESBoolean(false);
		}
	}

	public ESValue getColumnName(int idx)
	{
		return checkIndex(idx) ? new ESString(column_names[idx - 1]) : new ESNull();
	}

	public ESValue getColumnDatatypeNumber(int idx)
	{
		if (checkIndex(idx))
		{
			try
			{
				// Metadata is numbered from 1 as well, so idx is passed unchanged.
				return new ESNumber(metaData.getColumnType(idx));
			}
			catch (SQLException e)
			{
				last_error=e.getMessage();
			}
		}
		return new ESNull();
	}

	public ESValue getColumnDatatypeName(int idx)
	{
		if (checkIndex(idx))
		{
			try
			{
				return new ESString(metaData.getColumnTypeName(idx));
			}
			catch (SQLException e)
			{
				last_error=e.getMessage();
			}
		}
		return new ESNull();
	}

	/**
	 * Value of a column of the current row, by name (case-insensitive) or by number. Strings,
	 * numbers, booleans and SQL NULL become FESI values; other values (dates, bytes) are returned
	 * as Java objects. Null when there is no such column or no current row.
	 */
	public Object getColumnItem(String name)
	{
		int idx=0;
		// The first matching column wins; the loop ends once idx is set.
		for (int i=0; i < column_names.length && idx == 0; i++)
		{
			if (column_names[i].equalsIgnoreCase(name))
			{
				idx=i + 1;
			}
		}
		// A name matching no column is taken as a column number only when it has 1 to 9 digits, so
		// parseInt cannot overflow (at most 999999999). A column literally named "2" wins over
		// column number 2.
		if (idx == 0 && !name.matches("[0-9]{1,9}"))
		{
			last_error="No column " + name;
			return null;
		}
		if (idx == 0)
		{
			idx=Integer.parseInt(name);
		}
		if (!checkIndex(idx))
		{
			return null;
		}
		if (row == null)
		{
			last_error="No current row";
			return null;
		}
		Object value=row[idx - 1];
		if (value == null)
		{
			return new ESNull();
		}
		if (value instanceof String)
		{
			return new ESString((String) value);
		}
		if (value instanceof Number)
		{
			// Every number becomes a double, so e.g. a long above 2^53 is rounded.
			return new ESNumber(((Number) value).doubleValue());
		}
		if (value instanceof Boolean)
		{
			return new ESBoolean(((Boolean) value).booleanValue());
		}
		return value;
	}

	private boolean checkIndex(int idx)
	{
		// Sets the error or clears the previous one.
		last_error=(idx < 1 || idx > column_names.length) ? "No column " + idx : null;
		return last_error == null;
	}
}
