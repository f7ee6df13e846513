/*
 * Keeps objects in a circular array where logical index i lives at slot (head + i) %
 * elements.length. head marks the first element, tail the next free slot, and size the count. grow
 * doubles the array when it is full and lays elements out again from slot zero. Removing either
 * end only moves head or tail; other removals and inserts shift elements through get and set.
 * Lookups compare by identity.
 */
package unnamed;

/**
 * <code>RingList</code> implements a dynamically-expanding <i>ring</i> 
 * Object list. The array automatically expands when adding elements
 * and does not shrink when removing elements. This class
 * offers access to elements in LIFO or FIFO order.
 */
public final class RingList
{
	Object[] elements = null;  // List elements
	private int head = 0;      // Index of head of queue
	private int tail = 0;      // Index of tail of queue
	/**
	 * Must equal the number of stored elements, because index checks and wrap-around depend on it.
	 */
	public int size = 0;

	public RingList() {
		this(10); // default capacity: 10 elements
	}

	/**
	 * Zero is accepted, since grow enlarges to at least one slot.
	 */
	public RingList(int capacity) {
	  elements = new Object[capacity];
	}

	/**
	 * The new list's capacity equals the copied size, and both lists share the same element
	 * objects.
	 */
	public RingList(RingList copy) {
	  this(copy.size);
	  for (int i = 0; i < copy.size; i++) {
	    add(copy.get(i));
	  }
	}

  public final String toString() {
    StringBuffer buf;
    buf = new StringBuffer();
    buf.append('[');
    for (int i = 0, lim = size; i < lim; ++i) {
        if (i > 0) {
          buf.append(',');
          buf.append(' ');
        }
        buf.append(get(i));
    }
    buf.append(']');
    return buf.toString();
  }

	public final boolean isEmpty() {
		return (size == 0);
	}

	public final int getSize() {
		return size;
	}

	private int nextIndex(int index) {
		if (++index >= elements.length) {
			index = 0;
		}
		return index;
	}

	private int previousIndex(int index) {
		if (--index < 0) {
			index = elements.length - 1;
		}
		return index;
	}

	private void checkIndex(int index) {
	  if (index >= 0 && index < size) {
	    return;
    }
    throw new IndexOutOfBoundsException();
  }

	public final void clear() {
		while (! isEmpty()) {
			removeAt(0);
		}
	}

	public final Object get(int index) {
	  checkIndex(index);
	  // With 10 slots and head 8, index 3 maps to slot (8 + 3) % 10 = 1.
	  return elements[(head + index) % elements.length];
	}

	public final Object set(int index, Object element) {
	  checkIndex(index);
	  int i = (head + index) % elements.length;
	  // The old value is returned, and the new value is stored afterwards in finally.
	  try {
	    return elements[i];
    } finally {
      elements[i] = element;
    }
  }

	public final int indexOf(Object element) {
	  for (int i = 0, lim = size; i < lim; i++) {
	    if (get(i) == element) {
	      return i;
	    }
    }
    return -1;
  }

	public final int lastIndexOf(Object element) {
	  for (int i = size - 1; i >= 0; i--) {
	    if (get(i) == element) {
	      return i;
	    }
    }
    return -1;
  }

	public final boolean contains(Object element) {
	  return (indexOf(element) != -1);
	}

	public final Object removeObject(Object element) {
	  int index = indexOf(element);
	  return (index != -1) ? removeAt(index) : null;
	}

	/**
	 * Interior removal shifts every later element down by one, clears the old last slot, then
	 * steps tail back. size drops last so set still accepts index size - 1.
	 */
	public final Object removeAt(int index) {
	  checkIndex(index);

	  if (index == 0) {
			try {
        return elements[head];
      } finally {
        elements[head] = null;
        head = nextIndex(head);
        --size;
      }
		}
    else if (index == size - 1) {
      tail = previousIndex(tail);
      try {
        return elements[tail];
      } finally {
        elements[tail] = null;
        --size;
      }
		}
    else {
			try {
			  return get(index);
      } finally {
        for (; index < size - 1; index++) {
          set(index, get(index + 1));
        }
        set(size - 1, null);
        tail = previousIndex(tail);
        --size;
      }
		}
	}

	private void grow() {
    if (size < elements.length) {
      return;
    }
    // Only runs when size equals capacity, for example 10 slots becoming 20, with elements copied
    // in logical order.
    Object[] newElements = new Object[Math.max(1, elements.length << 1)];
    for (int i = 0, lim = size; i < lim; i += 1) {
      newElements[i] = get(i);
    }
    head = 0;
    tail = size;
    elements = newElements;
  }

	public final boolean add(Object element) {
	  grow();
		elements[tail] = element;
		tail = nextIndex(tail);
		++size;
		return true;
	}

	public final void insert(int index, Object element) {
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException();
    }
		grow();
		// tail and size move first so set can reach the new last index; then each element from the
		// end down to index moves up one.
		tail = nextIndex(tail);
    ++size;
		for (int i = size - 1; i > index; --i) {
        set(i, get(i - 1));
		}
		set(index, element);
	}

  public final Object removeLast() {
    if (isEmpty()) {
      return null;
    }
    return removeAt(size - 1);
  }

	/**
	 * The count is read before the loop, so adding a list to itself appends its original elements
	 * only once.
	 */
	public final void addAll(RingList other) {
		int last = size;
		for (int i = 0, len = other.size; i < len; ++i) {
			insert(last + i, other.get(i));
		}
	}

}
