/*
 * A Hashtable maps each key to its ListNode, and the nodes are also chained by prev/next in order
 * of use. get and put move the touched node to head. put and setMaxSize then call trim, which
 * removes nodes from tail until the table fits. The public methods all hold lock, and table and
 * list always hold the same nodes.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Cache of at most maxSize entries that drops the least recently used one; the nodes form a list
 * from head (newest) to tail (oldest).
 */
final class LruCache {
	final Object lock = new Object();
	final Hashtable table = new Hashtable();
	ListNode head;
	ListNode tail;
	private int maxSize;
	private int hits;
	private int misses;

	LruCache(final int max) {
		this.maxSize = max;
	}

	/**
	 * Fixes head or tail when the node sits at an end, then clears its links so linkFirst starts
	 * clean.
	 */
	private void unlink(final ListNode node) {
		if (node.prev != null) {
			node.prev.next = node.next;
		} else {
			this.head = node.next;
		}
		if (node.next != null) {
			node.next.prev = node.prev;
		} else {
			this.tail = node.prev;
		}
		node.prev = null;
		node.next = null;
	}

	private void linkFirst(final ListNode node) {
		node.next = this.head;
		if (this.head != null) {
			this.head.prev = node;
		}
		this.head = node;
		if (this.tail == null) {
			this.tail = node;
		}
	}

	private void trim() {
		// With maxSize 0 or less, this even drops the node that put just linked, so the cache
		// stays empty.
		while (this.table.size() > this.maxSize && this.tail != null) {
			final ListNode last = this.tail;
			unlink(last);
			this.table.remove(last.key);
		}
	}

	final Object get(final Object key) {
		synchronized (this.lock) {
			final ListNode node = (ListNode) this.table.get(key);
			if (node == null) {
				this.misses++;
				return null;
			}
			this.hits++;
			unlink(node);
			linkFirst(node);
			return node.value;
		}
	}

	final void put(final Object key, final Object value) {
		synchronized (this.lock) {
			ListNode node = (ListNode) this.table.get(key);
			// An existing key keeps its node and only gets the new value, so the table size does
			// not grow and nothing is evicted for it.
			if (node != null) {
				unlink(node);
			} else {
				node = new ListNode();
				node.key = key;
				this.table.put(key, node);
			}
			node.value = value;
			linkFirst(node);
			trim();
		}
	}

	final void remove(final Object key) {
		synchronized (this.lock) {
			final ListNode node = (ListNode) this.table.remove(key);
			if (node != null) {
				unlink(node);
			}
		}
	}

	final void setMaxSize(final int max) {
		synchronized (this.lock) {
			this.maxSize = max;
			trim();
		}
	}

	/**
	 * Entries, the limit, hits and misses, e.g. "12/25 h40 m12".
	 */
	final String stats() {
		synchronized (this.lock) {
			return new StringBuffer().append(this.table.size()).append('/').append(this.maxSize).append(" h").append(this.hits).append(" m").append(this.misses).toString();
		}
	}
}
