/*
 * onTouch follows one gesture at a time in the mDown fields and the velocity tracker. ACTION_DOWN
 * sets the tracker only for a row that canDismiss accepts, and reset() clears everything at the
 * end of each gesture. A dismissed row first slides out with the view animator, then
 * performDismiss shrinks its height. Each dismissal is counted in mDismissAnimationRefCount and
 * queued in mPendingDismisses, and the callback runs only when the last running collapse ends, so
 * rows dismissed in quick succession reach onDismiss in one call.
 */
package pro.mivivel.scarletsails.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the rows of a ListView be swiped away sideways. A row moved past half the list's width, or
 * flung fast enough, slides out and collapses; once every running dismissal has ended, the
 * positions go to DismissCallbacks.onDismiss, highest first. Set it as the list's touch listener
 * and its makeScrollListener as the scroll listener, so that scrolling pauses swiping.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	/**
	 * canDismiss is asked at each touch down, and returning false for a position leaves that row
	 * untouched for the whole gesture.
	 */
	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	/**
	 * Distance in pixels a finger must move sideways before the gesture counts as a swipe.
	 */
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final long mAnimationTime;

	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private int mDownPosition;
	private View mDownView;
	private VelocityTracker mVelocityTracker;
	private boolean mPaused;
	/**
	 * Number of dismissals whose slide or collapse is still running; performDismiss's end listener
	 * decrements it and reports only at zero.
	 */
	private int mDismissAnimationRefCount;
	private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Sixteen times the platform's minimum fling speed, so only a quick flick dismisses a row
		// that was moved less than half the width.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mListView = listView;
		mCallbacks = callbacks;
	}

	public void setEnabled(boolean enabled) {
		mPaused = !enabled;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a touch-driven scroll pauses swiping, and the idle and fling states turn it
				// back on.
				setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// While paused no velocity tracker is made, so the MOVE, UP and CANCEL cases all
				// break out early for this gesture.
				if (mPaused) return false;
				// Raw screen coordinates, converted in findChildAt, stay valid while the row
				// itself is being translated.
				mDownView = findChildAt((int) event.getRawX(), (int) event.getRawY());
				if (mDownView != null) {
					mDownX = event.getRawX();
					mDownY = event.getRawY();
					mDownPosition = mListView.getPositionForView(mDownView);
					if (mCallbacks.canDismiss(mDownPosition)) {
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(event);
					} else {
						mDownView = null;
					}
				}
				// Returns false so the list still gets the down event for its own scrolling and
				// clicks.
				return false;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mVelocityTracker == null || mPaused) break;
				mVelocityTracker.addMovement(event);
				float deltaX = event.getRawX() - mDownX;
				float deltaY = event.getRawY() - mDownY;
				// A swipe starts when the sideways move passes the slop and the vertical move is
				// under half of it. After 20 px sideways, with a slop below 20, 9 px vertically
				// starts one since 9 < 10, while 11 px does not.
				if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
					mSwiping = true;
					mListView.requestDisallowInterceptTouchEvent(true);
					// The list gets a copy of the event as ACTION_CANCEL, so it drops its pending
					// click, long press and pressed state for this gesture.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					mListView.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (mSwiping) {
					mDownView.setTranslationX(deltaX);
					// Opacity falls linearly and reaches zero at half the width: on a 1000 px list
					// a 250 px move gives 1 - 2*250/1000 = 0.5.
					mDownView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth()));
					// Consuming the move keeps the list from scrolling under the swipe.
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (mVelocityTracker == null) break;
				float deltaX = event.getRawX() - mDownX;
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				float velocityX = mVelocityTracker.getXVelocity();
				boolean dismissRight = deltaX > 0;
				// Uses integer half width: on a 1080 px list, a move beyond 540 px dismisses
				// without any fling.
				boolean dismiss = Math.abs(deltaX) > mListView.getWidth() / 2;
				// A fling also dismisses when a swipe is under way, its speed reaches
				// mMinFlingVelocity, it is more horizontal than vertical, and it points the same
				// way as the displacement. Flicking back toward the start therefore keeps the row.
				if (!dismiss && mSwiping && Math.abs(velocityX) >= mMinFlingVelocity
						&& Math.abs(velocityX) > Math.abs(mVelocityTracker.getYVelocity())
						&& (velocityX > 0) == dismissRight) {
					dismiss = true;
				}
				// If the list no longer knows the row's position, the row springs back instead,
				// provided a swipe was under way.
				if (dismiss && mDownPosition != ListView.INVALID_POSITION) {
					// Copied into finals because reset() below clears the fields before the
					// slide-out ends.
					final View downView = mDownView;
					final int downPosition = mDownPosition;
					mDismissAnimationRefCount++;
					downView.animate().translationX(dismissRight ? mListView.getWidth() : -mListView.getWidth())
							.alpha(0).setDuration(mAnimationTime)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									performDismiss(downView, downPosition);
								}
							});
				} else if (mSwiping) {
					springBack();
				}
				// Runs at once, not after the animation, so a new gesture can begin while earlier
				// rows are still leaving.
				reset();
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (mVelocityTracker == null) break;
				// A cancelled gesture never dismisses.
				if (mSwiping) springBack();
				reset();
				break;
			}
		}
		return false;
	}

	/**
	 * Maps screen coordinates into the list's own and returns the visible child whose hit
	 * rectangle holds them, or null for a point between or below the rows.
	 */
	private View findChildAt(int rawX, int rawY) {
		int[] listViewCoords = new int[2];
		mListView.getLocationOnScreen(listViewCoords);
		int x = rawX - listViewCoords[0];
		int y = rawY - listViewCoords[1];
		Rect rect = new Rect();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) return child;
		}
		return null;
	}

	/** A swipe that does not dismiss puts its row back. */
	private void springBack() {
		mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
	}

	private void reset() {
		if (mVelocityTracker != null) mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownX = 0;
		mDownY = 0;
		mDownView = null;
		mDownPosition = ListView.INVALID_POSITION;
		mSwiping = false;
	}

	private void performDismiss(final View dismissView, int dismissPosition) {
		final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
		// The row's layout height is kept so it can be restored after onDismiss, because the same
		// view is reused for another row.
		mPendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, lp.height));

		// Shrinks the row from its measured height down to 1 px, over the same duration as the
		// slide.
		ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(mAnimationTime);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Earlier collapses stop here, and the last one to end reports all queued
				// positions in one call.
				if (--mDismissAnimationRefCount > 0) return;
				// Sorted highest first, so removing them one by one in this order leaves the
				// remaining positions valid: removing 5 before 2 keeps 2 pointing at the same
				// item.
				Collections.sort(mPendingDismisses);
				int[] positions = new int[mPendingDismisses.size()];
				for (int i = 0; i < positions.length; i++) positions[i] = mPendingDismisses.get(i).position;
				mCallbacks.onDismiss(mListView, positions);
				// The collapsed rows are recycled, so they go back to their resting state.
				for (PendingDismiss pending : mPendingDismisses) {
					pending.view.setAlpha(1f);
					pending.view.setTranslationX(0);
					ViewGroup.LayoutParams params = pending.view.getLayoutParams();
					params.height = pending.height;
					pending.view.setLayoutParams(params);
				}
				mPendingDismisses.clear();
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Each frame writes the animated height into the row's layout params, which makes
				// the list lay out again.
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				dismissView.setLayoutParams(lp);
			}
		});
		animator.start();
	}

	/**
	 * One row awaiting its onDismiss report, with the layout height to restore afterwards.
	 */
	private static class PendingDismiss implements Comparable<PendingDismiss> {
		final int position;
		final View view;
		final int height;

		PendingDismiss(int position, View view, int height) {
			this.position = position;
			this.view = view;
			this.height = height;
		}

		@Override
		public int compareTo(PendingDismiss other) {
			// Highest position first.
			return other.position - position;
		}
	}
}
