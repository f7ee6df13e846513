package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.Connection;

/**
 * A local protocol link, opened by connect: it sends and receives messages, or carries a stream
 * through its input reader and output stream.
 */
public abstract interface ServerConnection {
  
  public abstract String connect();
  
  public abstract void send(Value message);
  
  public abstract void setListener(QueuedTask listener);
  
  public abstract void close();
  
  public abstract Connection getConnection();
  
  public abstract ServerConnection newConnection(String url, String versions);
  
  public abstract DataReader openInput();
  
  public abstract DataOutputStream openOutput();
}
