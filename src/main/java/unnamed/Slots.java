/*
 * Groups typed arrays for ints, longs, floats and objects. Each array is allocated only for a
 * positive count, so a zero or negative count leaves that field null.
 */
package unnamed;

public final class Slots {
  
  public int[] ints;
  
  public long[] longs;
  
  public float[] floats;
  
  public Object[] objects;
  
  public Slots(int intCount, int longCount, int floatCount, int objCount) {
    if (intCount > 0) {
      this.ints = new int[intCount];
    }
    if (longCount > 0) {
      this.longs = new long[longCount];
    }
    if (floatCount > 0) {
      this.floats = new float[floatCount];
    }
    if (objCount > 0) {
      this.objects = new Object[objCount];
    }
  }
}
