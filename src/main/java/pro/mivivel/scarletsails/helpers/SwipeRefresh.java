package pro.mivivel.scarletsails.helpers;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout whose "can the child scroll up" answer comes from a listener, for screens
 * whose list is not its direct child.
 */
public class SwipeRefresh extends SwipeRefreshLayout {

	public interface OnChildScrollUpListener {
		boolean canChildScrollUp();
	}

	private OnChildScrollUpListener mListener;

	public SwipeRefresh(Context context) {
		super(context);
	}

	public SwipeRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
		mListener = listener;
	}

	@Override
	public boolean canChildScrollUp() {
		if (mListener != null) return mListener.canChildScrollUp();
		return super.canChildScrollUp();
	}
}
