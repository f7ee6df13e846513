package unnamed;

import java.io.InputStream;

/**
 * Provides resources, stores, strings and network requests.
 */
public abstract interface ResourceProvider {
  
  public abstract ItemInfo openStore(String name, String path);
  
  public abstract RingList getStore();
  
  public abstract boolean hasResource(String name);
  
  public abstract void request(String name, String url, String method, String data, boolean cached, QueuedTask handle);
  
  public abstract void fetch(String name, String url, boolean cached, QueuedTask handle);
  
  public abstract String getProperty(String key);
  
  public abstract String getString(int id);
  
  public abstract Session getResource(String name);
  
  public abstract InputStream openStream(String name, String url, String method, int size);
}
