package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.Connection;

/**
 * A configurable server link providing a connection, a session reader and an output stream.
 */
public abstract interface ServerConnection {
  
  public abstract String getName();
  
  public abstract void configure(Value settings);
  
  public abstract void setListener(QueuedTask listener);
  
  public abstract void close2();
  
  public abstract Connection openConnection();
  
  public abstract ServerConnection withParams(String key, String value);
  
  public abstract DataReader getSession();
  
  public abstract DataOutputStream openOutput();
}
