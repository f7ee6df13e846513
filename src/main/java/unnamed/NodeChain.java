/*
 * A queued task that carries int, long, float and object arrays plus the chain of enclosing
 * NodeChain nodes. makeEvent creates a task for another address that shares these arrays and the
 * chain by reference. clearFields drops them all.
 */
package unnamed;

public final class NodeChain extends QueuedTask {

	public int[] ints;
	public long[] longs;
	public float[] floats;
	public Object[] objects;
	public NodeChain[] children;

	/**
	 * children lists every node in the chain, oldest first, ending with this one; a NodeChain
	 * outer with 2 children gives an array of 3.
	 */
	public NodeChain(ScriptModule module, int address, int argCount, Object outer) {
		super(module, null, address, argCount);
		if (outer instanceof NodeChain) {
			NodeChain[] outerChildren;
			int oldLength = (outerChildren = ((NodeChain)outer).children).length;
			this.children = new NodeChain[oldLength + 1];
			this.children[oldLength] = this;
			System.arraycopy(outerChildren, 0, this.children, 0, oldLength);
		} else {
			this.children = new NodeChain[] { this };
		}
	}

	public final NodeChain makeEvent(int address, int argCount) {
		// null outer gives a one-node chain, which is then replaced by this node's array, so the
		// copy's chain ends with this node, not with the copy.
		NodeChain copy = new NodeChain(module, address, argCount, null);
		copy.ints = ints;
		copy.longs = longs;
		copy.floats = floats;
		copy.objects = objects;
		copy.children = children;
		return copy;
	}

	public final void clearFields() {
		super.clearFields();
		ints = null;
		longs = null;
		floats = null;
		objects = null;
		children = null;
	}

}
