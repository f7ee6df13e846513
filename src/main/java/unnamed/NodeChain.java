package unnamed;

public final class NodeChain extends QueuedTask {

	public int[] ints;
	public long[] longs;
	public float[] floats;
	public Object[] objects;
	public NodeChain[] children;

	/**
	 * children lists every node in the chain, oldest first, ending with this one; a NodeChain
	 * blocker with 2 children gives an array of 3.
	 */
	public NodeChain(ScriptModule module, int type1, int type2, Object blocker) {
		super(module, null, type1, type2);
		if (blocker instanceof NodeChain) {
			NodeChain[] array2;
			int oldLength = (array2 = ((NodeChain)blocker).children).length;
			this.children = new NodeChain[oldLength + 1];
			this.children[oldLength] = this;
			System.arraycopy(array2, 0, this.children, 0, oldLength);
		} else {
			this.children = new NodeChain[] { this };
		}
	}

	/**
	 * The copy shares its arrays with this node, so changing an element shows up in both.
	 */
	public final NodeChain makeEvent(int type1, int type2) {
		NodeChain queuedTask = new NodeChain(module, type1, type2, null);
		queuedTask.ints = ints;
		queuedTask.longs = longs;
		queuedTask.floats = floats;
		queuedTask.objects = objects;
		queuedTask.children = children;
		return queuedTask;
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
