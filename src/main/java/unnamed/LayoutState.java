/*
 * Holds mutable layout bookkeeping: offsets, available space, start and end lines, two direction
 * fields and a reverse flag, with a type fixed at construction.
 */
package unnamed;

public final class LayoutState {
	public boolean positionsSet;
	public int currentPosition;

	public int available;
	public final int type;
	public int startLine;
	public int endLine;
	
	public int itemDirection;
	public int layoutDirection;
	public boolean reverseLayout;

	public LayoutState(int type) {
		this.type = type;
	}

	/**
	 * Stores start in itemDirection and end in layoutDirection and sets positionsSet. It then
	 * copies start and end into available and currentPosition, swapped when reverseLayout is true.
	 * Integer.MIN_VALUE leaves that target field unchanged.
	 */
	public void assignOffsets(int start, int end) {
		this.itemDirection = start;
		this.layoutDirection = end;
		positionsSet = true;
		if (reverseLayout) {
			if (end != Integer.MIN_VALUE) this.available = end;
			if (start != Integer.MIN_VALUE) this.currentPosition = start;
		} else {
			if (start != Integer.MIN_VALUE) this.available = start;
			if (end != Integer.MIN_VALUE) this.currentPosition = end;
		}
	}

	@Override
	public String toString() {
		// Only type 0 prints the fields; every other type falls back to Object's default form.
		switch (type) {
			case 0:
				return "LayoutState{mAvailable=" + available + ", mCurrentPosition=" + currentPosition + ", mItemDirection=" + itemDirection + ", mLayoutDirection=" + layoutDirection + ", mStartLine=" + startLine + ", mEndLine=" + endLine + '}';
			default:
				return super.toString();
		}
	}
}
