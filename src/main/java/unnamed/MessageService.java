package unnamed;

/**
 * Text message service: sends, receives once, listens on a port and stops listening, and clears
 * the callbacks of a module that stops.
 */
public interface MessageService {
 public void sendMessage(String number, int port, String text, QueuedTask callback);
 public void receiveMessage(String url, QueuedTask callback);
 /**
  * listen answers with a boolean; stopListening takes the same port.
  */
 public boolean listen(int port, QueuedTask callback);
 public void stopListening(int port);
 public void cancelCallbacks(ScriptModule module);
}
