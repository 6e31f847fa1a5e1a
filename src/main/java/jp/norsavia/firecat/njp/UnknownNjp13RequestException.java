/*
 * Checked exception with an optional message and no fields of its own.
 */
package jp.norsavia.firecat.njp;

public class UnknownNjp13RequestException extends Exception
{
public UnknownNjp13RequestException()
  {    
  }   

public UnknownNjp13RequestException(String msg_str)
  {    
  super(msg_str);
  }
}
