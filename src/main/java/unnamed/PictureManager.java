/*
 * Holds the picture cache limits and the store opened under "pics". applySettings reads each
 * setting with the current value as its default, so an absent key keeps that value.
 */
package unnamed;

public final class PictureManager {
  
  public static PictureManager instance;
  
  int maxCached;
  
  int maxConcurrent;
  
  private boolean logEnabled;
  
  RmsStore picsDirectory;
  
  RingList cache = new RingList();
  
  PictureManager() {
    this.maxCached = 100;
    this.maxConcurrent = 3;
    this.logEnabled = true;
    this.cache = new RingList();
    this.picsDirectory = RmsStore.open("pics");
  }
  
  public final void log(String label, String value) {
    if (logEnabled) {
      Logger.logMessage(label + " " + value);
    }
  }
  
  void refreshDirectory() {
    if (picsDirectory.isClosed()) {
      picsDirectory = RmsStore.open("pics");
    }
  }
  
  public final void applySettings(Value settings) {
    // Keeps at least 10 entries; the concurrency limit is clamped to 1..8, so 12 gives 8 and 0
    // gives 1.
    this.maxCached = Math.max(10, MiscUtils.getIntOrDefault(settings, "pm_max_cached", this.maxCached));
    this.maxConcurrent = Math.min(8, Math.max(1, MiscUtils.getIntOrDefault(settings, "pm_max_concurrent", this.maxConcurrent)));
    this.logEnabled = MiscUtils.getBooleanOrDefault(settings, "pm_log", this.logEnabled);
    // A reset reopens the store if it was closed, then clears it.
    if (MiscUtils.getBooleanOrDefault(settings, "pm_reset", false)) {
      refreshDirectory();
      picsDirectory.clear();
      if (logEnabled) {
        Logger.logMessage("CACHE_CLEAR");
      }
    } 
  }
}
