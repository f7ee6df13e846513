package unnamed;

/**
 * Callback for gesture input events.
 */
public interface GestureListener2 {
 public void onEvent(GestureData event);
}
