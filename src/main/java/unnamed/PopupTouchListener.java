/*
 * Touch listener that reads its popup, handler and task from a PopupController on every event, so
 * it always acts on that owner's current values.
 */
package unnamed;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public final class PopupTouchListener implements View.OnTouchListener {
	public final PopupController owner;

	public PopupTouchListener(PopupController owner) {
		this.owner = owner;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		var task = owner.dismissTask;
		var handler = owner.handler;
		var popup = owner.popupWindow;
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		// A press inside the popup schedules the task; releasing cancels it
		if (action == MotionEvent.ACTION_DOWN && popup != null && popup.isShowing() && x >= 0 && x < popup.getWidth() && y >= 0 && y < popup.getHeight()) {
			// The task runs only if no up event arrives within 250 ms; x and y are relative to the
			// touched view, yet they are checked against the popup's size.
			handler.postDelayed(task, 250L);
		} else if (action == MotionEvent.ACTION_UP) {
			handler.removeCallbacks(task);
		}
		// Never consumes the event, so the view's own touch handling still runs.
		return false;
	}
}
