package dk.zalnonia.telnet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A drag starts on a row's first view (the icon of
 * lvrowlayout2) once the finger has moved; a short tap there is still an item click. While dragging, a picture of
 * the row follows the finger, and the list scrolls near its top and bottom. On release, the DropListener gets
 * drop(from, to) with the row's old and new positions. Without a DropListener the list is a plain ListView.
 */
public class TouchInterceptor extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;

	private final int mTouchSlop;
	private int mSrcPos = INVALID_POSITION;   // row under the first touch, when it started on the grab area
	private int mDragPos = INVALID_POSITION;  // row under the finger while dragging
	private float mDownY;
	private int mDragY;
	private int mDragOffset;                 // finger's distance from the dragged row's top
	private Bitmap mDragBitmap = null;
	private final Paint mDragPaint = new Paint();

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDragPaint.setAlpha(160);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mSrcPos = INVALID_POSITION;
			if (mDropListener != null) {
				int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
				View row = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
				if (row != null && ev.getX() < grab_right(row)) {
					mSrcPos = pos;
					mDownY = ev.getY();
				}
			}
		}
		if (mDragBitmap != null) return true;
		if (start_drag(ev)) return true;
		return super.onInterceptTouchEvent(ev);
	}

	// right edge of the grab area: the row's first view, or its first quarter
	private int grab_right(View row) {
		if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0)
			return row.getLeft() + ((ViewGroup) row).getChildAt(0).getRight();
		return row.getLeft() + row.getWidth() / 4;
	}

	private boolean start_drag(MotionEvent ev) {
		if (mSrcPos == INVALID_POSITION || mDragBitmap != null || ev.getAction() != MotionEvent.ACTION_MOVE
				|| Math.abs(ev.getY() - mDownY) <= mTouchSlop)
			return false;
		View row = getChildAt(mSrcPos - getFirstVisiblePosition());
		if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
			mSrcPos = INVALID_POSITION;
			return false;
		}
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragOffset = (int) mDownY - row.getTop();
		mDragPos = mSrcPos;
		mDragY = (int) ev.getY();
		// the list's own press and scroll stop here
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null && !start_drag(ev)) return super.onTouchEvent(ev);

		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragY = (int) ev.getY();
				int pos = pointToPosition(getWidth() / 2, mDragY);
				if (pos != INVALID_POSITION) mDragPos = pos;
				else if (mDragY >= getHeight() - getPaddingBottom() || (getChildCount() > 0
						&& mDragY > getChildAt(getChildCount() - 1).getBottom()))
					mDragPos = getLastVisiblePosition();
				else if (mDragY < getPaddingTop()) mDragPos = getFirstVisiblePosition();
				// near the edges the list scrolls
				int edge = getHeight() / 6;
				if (mDragY < edge) smoothScrollBy(-(edge - mDragY), 50);
				else if (mDragY > getHeight() - edge) smoothScrollBy(mDragY - (getHeight() - edge), 50);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int from = mSrcPos;
				int to = mDragPos;
				stop_drag();
				if (ev.getAction() == MotionEvent.ACTION_UP && mDropListener != null && from != INVALID_POSITION
						&& to != INVALID_POSITION && to < getCount())
					mDropListener.drop(from, to);
				break;
		}
		return true;
	}

	private void stop_drag() {
		if (mDragBitmap != null) mDragBitmap.recycle();
		mDragBitmap = null;
		mSrcPos = INVALID_POSITION;
		mDragPos = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mDragPaint);
	}
}
