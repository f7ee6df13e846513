/*
 * Holds four edge sizes, with their sums as horizontal and vertical space.
 */
package unnamed;

public class Insets {
  
  public static final Insets ZERO = new Insets();
  
  public int left;
  
  public int right;
  
  public int top;
  
  public int bottom;
  
  private boolean swapped = false;
  
  public Insets() {}
  
  /**
   * Sets all four edges to the same value.
   */
  public Insets(int allInsets) {
    this.left = allInsets;
    this.right = allInsets;
    this.top = allInsets;
    this.bottom = allInsets;
  }
  
  public Insets(int left, int right, int top, int bottom) {
    this.left = left;
    this.right = right;
    this.top = top;
    this.bottom = bottom;
  }
  
  /**
   * Exchanges left and right at most once; later calls return early, so a second swap does not
   * restore them.
   */
  public final void swap() {
    if (this.swapped) {
      return;
    } 
    int t = this.left;
    this.left = this.right;
    this.right = t;
    this.swapped = true;
  }
  
  public final int getHorizontal() {
    return this.left + this.right;
  }
  
  public final int getVertical() {
    return this.top + this.bottom;
  }
}
