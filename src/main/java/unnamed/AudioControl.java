/*
 * Lazily loads one audio-control implementation by reflection and returns it, or null if loading
 * failed, on later calls; subclasses report sample rate, formats, channels and bit depth.
 */
package unnamed;

public abstract class AudioControl {
 private static boolean initialized = false;
 private static AudioControl instance = null;
 public static AudioControl getInstance() {
  if (!initialized) {
  	try {
    	instance = (AudioControl)Class.forName("mango.client.opt.media.AudioControlImpl").newInstance();
    	return instance;
    } catch (Throwable t) {
    	
    } finally {
    	// Runs even after the return in the try, so a failed load is never retried.
    	initialized = true;
    }
    
    return instance;
  }
  
  return instance;
 }
 
 public abstract int getSampleRate();
 public abstract int[] getSupportedRates();
 public abstract int[] getSupportedFormats();
 public abstract int getChannelCount();
 public abstract int getBitDepth();
}
