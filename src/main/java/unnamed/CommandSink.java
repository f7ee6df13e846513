package unnamed;

/**
 * Receiver for command entries and command dispatch.
 */
public interface CommandSink {
 public void addEntry(String text, int n, String n2, QueuedTask task);
 public void addCommand(String key, QueuedTask task);
 public boolean handleCommand(int n, QueuedTask task);
 public void setState(int n);
 public void setObserver(ScriptModule module);
}
