/*
 * Passes a MotionEvent through unchanged: wrap builds the wrapper around the given event, and each
 * getter reads the same value from that held event, so actions, times and pointer indexes mean
 * exactly what they mean on the MotionEvent itself.
 */
package dk.zalnonia.telnet;

import android.view.MotionEvent;

/**
 * Thin wrapper around a MotionEvent, giving DotView one type for single and multi-touch events.
 */
public class WrapMotionEvent {
	protected final MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() { return event.getAction(); }
	public long getEventTime() { return event.getEventTime(); }
	public int getPointerCount() { return event.getPointerCount(); }
	public float getX() { return event.getX(); }
	public float getY() { return event.getY(); }
	public float getX(int pointerIndex) { return event.getX(pointerIndex); }
	public float getY(int pointerIndex) { return event.getY(pointerIndex); }
}
