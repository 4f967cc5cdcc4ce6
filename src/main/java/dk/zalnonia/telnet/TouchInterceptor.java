package dk.zalnonia.telnet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TouchInterceptor extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}
}
