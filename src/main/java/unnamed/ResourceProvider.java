package unnamed;

import java.io.InputStream;

/**
 * The phone's MIDlet suites and files: finds and lists suites, installs, downloads, opens content
 * with its handler, and reads files and suite resources.
 */
public abstract interface ResourceProvider {
  
  public abstract ItemInfo findSuite(String vendor, String suiteName);
  
  public abstract RingList listSuites();
  
  public abstract boolean handleContent(String url);
  
  public abstract void install(String jadUrl, String tmpJadUrl, String tmpJarUrl, String contentType, boolean hasDrm, QueuedTask handle);
  
  public abstract void download(String url, String path, boolean hasDrm, QueuedTask handle);
  
  public abstract String getContentType(String url);
  
  public abstract String getSystemPath(int id);
  
  public abstract Session openFile(String url);
  
  public abstract InputStream openStreamFromMidlet(String vendor, String suiteName, String path, int flags);
}
