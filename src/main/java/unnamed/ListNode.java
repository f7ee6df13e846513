/*
 * Doubly linked entry holding a key and value with prev and next links.
 */
package unnamed;

final class ListNode {
    public ListNode prev;
    public ListNode next;
    public Object key;
    public Object value;
}
