/*
 * Holds an immutable pair of a LayoutOwner and an int index.
 */
package unnamed;

public final class IndexedItem {
	public final int index;
	public final LayoutOwner owner;

	public IndexedItem(LayoutOwner owner, int index) {
		this.index = index;
		this.owner = owner;
	}
}
