/*
 * Contract for a host that exposes a selection, accepts queued tasks and validates three lists.
 */
package unnamed;

public interface PanelHost {
 public Slots getSelection();
 public boolean accepts(QueuedTask task);  
 public void reset();
 public boolean validate(RingList list, RingList list2, RingList list3);
 public boolean isActive();
}
