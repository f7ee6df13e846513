/*
 * Callbacks for being shown and for being hidden.
 */
package unnamed;

public abstract interface StateListener {  
  public abstract void onShow();  
  public abstract void onHide();
}
