/*
 * Unchecked config exception thrown when a hot update fails; all four constructors pass the
 * message and cause straight to ConfigRtException.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.util.config.ConfigRtException;

public class CartonConfigRtException extends ConfigRtException{
  public CartonConfigRtException(){
    return;
  }

  public CartonConfigRtException(String msg_str){
    super(msg_str);
  }

  public CartonConfigRtException(String msg_str, Throwable wrapped_e){
    super(msg_str, wrapped_e);
  }

  public CartonConfigRtException(Throwable wrapped_e){
    super(wrapped_e);
  }


}
