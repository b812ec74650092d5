/*
 * Declares nested-scroll callbacks for start, acceptance, pre-scroll and post-scroll distances,
 * and stop, each taking an input type.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public interface NestedScrollCallbacks {
	boolean onStartNestedScroll(View child, View target, int nestedScrollAxes, int type);
	void onNestedScrollAccepted(View child, View target, int nestedScrollAxes, int type);
	void onStopNestedScroll(View target, int type);
	void onNestedPreScroll(ViewGroup target, int dx, int dy, int[] consumed, int type);
	void onNestedScroll(ViewGroup target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);
}
