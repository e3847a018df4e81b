/**
 * Nodes of a forward-linked chain that each hold an int array: insert splices a new node after a
 * non-null prev, and removeNext unlinks the following node.
 */
public final class ChainNode {
	public ChainNode next;
	public ChainNode previous;
	public int[] data;

	public ChainNode(int[] data) {
		this.data = data;
		this.next = null;
		this.previous = null;
	}

	public static ChainNode insert(int[] data, ChainNode prev) {
		ChainNode node = new ChainNode(data);
		node.next = prev.next;
		prev.next = node;

		return node;
	}

	public final void removeNext() {
		if (this.next != null) {
			this.next.data = null;
			this.next = this.next.next;
		}
	}

	public final void clear() {

		// The successor is read before prev.next is nulled, or the walk would stop after the first
		// node.
		for (ChainNode node = this, prev; node != null;) {
			prev = node;
			node = node.next;

			prev.data = null;
			prev.next = null;
		}
	}
}
