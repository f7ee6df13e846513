/*
 * Lazily creates the provider by loading an implementation class by name and instantiating it. Any
 * failure is logged and leaves the instance null.
 */
package unnamed;

public abstract class CellLocationProvider {
  
  private static boolean initialized = false;
  
  private static CellLocationProvider instance = null;
  
  public static CellLocationProvider getInstance() {
    if (!initialized) {
      try {
        Class cls = Class.forName("mango.client.opt.location.yukon.SUPLConnection");
        instance = (CellLocationProvider) cls.newInstance();
        Logger.logInfo("CellLocation.getInstance() created");
      } catch (Throwable t) {
        Logger.logInfo("CellLocation.getInstance(): " + t.toString());
      } finally {
        // This is set in finally, so loading is tried only once, even after a failure, and later
        // calls return the cached result.
        initialized = true;
      } 
    }
    return instance;
  }
}
