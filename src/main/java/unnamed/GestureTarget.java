/*
 * Callback interface that receives gesture events as GestureData objects.
 */
package unnamed;

public interface GestureTarget {
 public void onEvent(GestureData event);
}
