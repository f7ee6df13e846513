/*
 * Exposes two Slots records and a key object.
 */
package unnamed;

public abstract interface ImageSource {
  
  public abstract Slots getFirst();
  
  public abstract Slots getSecond();
  
  public abstract Object getKey();
}
