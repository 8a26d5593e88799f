/*
 * A horizontal pager that lays its children side by side, lets the user drag between them, then
 * animates to a whole page with a Scroller. onInterceptTouchEvent decides when a horizontal drag
 * is taken from the children. onTouchEvent scrolls with the finger and, on release, picks a page
 * from fling speed or drag distance. snapToScreen starts the animation, which computeScroll
 * advances frame by frame. When circular, a target of -1 or the child count scrolls just past an
 * edge, dispatchDraw paints the wrapped page there, and computeScroll jumps to the matching real
 * page once the animation ends.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class AutoFlingView extends ViewGroup {

	private float lastTouchX;
	private float touchStartX;
	private float interceptDownY;
	/**
	 * The sentinel -999 means no snap is pending; snapToScreen sets a real target and
	 * computeScroll clears it after the animation settles.
	 */
	private int targetScreen = -999;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	/**
	 * Stays 0 while idle and becomes 1 once a drag is claimed or a down arrives during a running
	 * animation; nonzero makes onInterceptTouchEvent take the gesture.
	 */
	private int dragState = 0;
	private int maxFlingVelocity;
	private OnPageChangedListener listener = null;
	private int currentScreen;
	private boolean circular = true;

	public AutoFlingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoFlingView(Context context) {
		this(context, null);
	}

	public AutoFlingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		// Half the system touch slop, so a horizontal drag is claimed sooner than the platform
		// default.
		touchSlop = configuration.getScaledTouchSlop() / 2;
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed left to right at their measured width from x 0, ignoring padding,
		// and GONE children take no slot; page offsets elsewhere are multiples of getWidth().
		int offsetX = 0;
		for (int i = 0, length = getChildCount(); i < length; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(offsetX, 0, offsetX + childWidth,
						child.getMeasuredHeight());
				offsetX += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		final int innerWidth = width - getPaddingLeft() - getPaddingRight();
		final int innerHeight = height - getPaddingTop() - getPaddingBottom();

		int count = getChildCount();
		// Children with layout params are measured against the padded inner size: wrap_content
		// gets AT_MOST, match_parent gets EXACTLY, and a fixed size gets EXACTLY at that size.
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final LayoutParams lp = child.getLayoutParams();
				if (lp != null) {
					int childWidthMeasureSpec;

					int childHeightMeasureSpec;

					if (lp.width == LayoutParams.WRAP_CONTENT) {
						childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
								innerWidth, MeasureSpec.AT_MOST);
					} else if (lp.width == LayoutParams.MATCH_PARENT) {
						childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
								innerWidth, MeasureSpec.EXACTLY);
					} else {
						childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
								lp.width, MeasureSpec.EXACTLY);
					}

					if (lp.height == LayoutParams.WRAP_CONTENT) {
						childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
								innerHeight, MeasureSpec.AT_MOST);
					} else if (lp.height == LayoutParams.MATCH_PARENT) {
						childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
								innerHeight, MeasureSpec.EXACTLY);
					} else {
						childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
								lp.height, MeasureSpec.EXACTLY);
					}

					child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				}
			}
		}
		final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
				innerWidth, MeasureSpec.EXACTLY);
		final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
				innerHeight, MeasureSpec.EXACTLY);

		// Children without layout params are measured to fill the inner area exactly.
		final int c = getChildCount();
		for (int i = 0; i < c; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				if (child.getLayoutParams() == null) {
					child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				}
			}
		}
	}

	public void snapToDestination(boolean direction) {
		final int width = getMeasuredWidth();
		final int whichScreen = getCurrentScreen();
		// The page counts as changed once the scroll is more than a fifth of a width from the
		// current page. Example: width 1000, page 2, scrollX 2150 gives 150, not over 200, so it
		// stays; scrollX 2300 gives 300 and moves one page in the given direction.
		boolean changingScreens = Math.abs(getCurrentScreen()
				* getMeasuredWidth() - Math.abs(getScrollX())) > width / 5.0f;
		if (changingScreens) {
			final int newScreen = direction ? getCurrentScreen() + 1
					: getCurrentScreen() - 1;
			snapToScreen(newScreen);
		} else {
			snapToScreen(whichScreen);
		}
	}

	public void snapToScreen(int currentScreen) {
		if (getChildCount() == 0) {
			return;
		}
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
		// Only a non-circular pager clamps the target; circular mode allows -1 and the child count
		// as overshoot targets.
		if (!circular) {
			currentScreen = Math.max(0,
					Math.min(currentScreen, getChildCount() - 1));
		}
		this.targetScreen = currentScreen;
		if (getScrollX() != (currentScreen * getWidth())) {
			final int delta = currentScreen * getWidth() - getScrollX();
			scroller.startScroll(getScrollX(), 0, delta, 0, 400);
			// Wraps the target into range: with 3 children, -1 becomes 2 and 3 becomes 0, and the
			// listener hears the wrapped page before the animation ends. If the view is already at
			// the target offset, nothing is changed or notified.
			this.currentScreen = (getChildCount() + currentScreen)
					% getChildCount();
			notifyPageChanged(this.currentScreen);
			invalidate();
		}
	}

	public void setToScreen(int whichScreen) {
		// Clamped even when circular, and the view jumps without animation.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		currentScreen = whichScreen;
		scrollTo(whichScreen * getWidth(), 0);
		notifyPageChanged(currentScreen);
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	private int getPageCount() {
		return getChildCount();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (targetScreen != -999) {
			// Once the scroll ends past either edge, jump to the page on the other side
			if (targetScreen == -1) {
				// The view is scrolled one page before the first, so it moves to the last page's
				// real offset, which shows the same content dispatchDraw drew there.
				currentScreen = getChildCount() - 1;
				scrollTo(currentScreen * getWidth(), getScrollY());
			} else if (targetScreen == getChildCount()) {
				currentScreen = 0;
				scrollTo(0, getScrollY());
			} else {
				currentScreen = Math.max(0,
						Math.min(targetScreen, getPageCount() - 1));
			}
			targetScreen = -999;
		}
	}

	protected int activePointerId = -999;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		final int action = event.getAction();
		final float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			activePointerId = event.getPointerId(0);
			lastTouchX = x;
			touchStartX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta and scrolls forward; a single child
			// never scrolls.
			final int deltaX = (int) (lastTouchX - x);
			lastTouchX = x;
			if (getChildCount() > 1) {
				scrollBy(deltaX, 0);
			}
			requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
			final int upPointerId = activePointerId;
			final VelocityTracker velocityTracker = this.velocityTracker;
			// Velocity is in pixels per second, capped at the system maximum. Above 600 the finger
			// swept right, so the previous page is chosen; below -600 the next one is. Otherwise
			// distance decides, going forward when the finger ended left of where it started.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int initialVelocity = (int) velocityTracker.getXVelocity(upPointerId);
			if (initialVelocity > 600) {
                snapToScreen(currentScreen - 1);
            } else if (initialVelocity < -600) {
                snapToScreen(currentScreen + 1);
            }  else {
			snapToDestination(x < touchStartX);
			}
			// The tracker is released at the end of each gesture and obtained again on the next
			// event.
			if (this.velocityTracker != null) {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}
			dragState = 0;
			activePointerId = -999;
			if (listener != null) {
				listener.onPageGestureEnd();
			}
			touchStartX = 0;
			requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_CANCEL:
			requestDisallowInterceptTouchEvent(false);
			dragState = 0;
			activePointerId = -999;
			snapToScreen(currentScreen);
			if (listener != null) {
				listener.onPageGestureEnd();
			}
			touchStartX = 0;
			break;
		}

		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Once a drag is claimed, every further move goes straight to onTouchEvent.
		if ((action == MotionEvent.ACTION_MOVE) && dragState != 0) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// lastTouchX is not updated here, so this is the distance from the down point.
			// Example: slop 8, down at x 100, a move to x 112 and y 105 gives xDiff 12 and ratio
			// 5/12, so the drag is claimed. A ratio of 1 or more leaves a mostly vertical gesture
			// to the children, though the start callback still fires.
			final int xDiff = (int) Math.abs(lastTouchX - x);
			if (xDiff > touchSlop) {
				if (Math.abs(interceptDownY - y) / Math.abs(lastTouchX - x) < 1) {
					dragState = 1;
				}
				if (listener != null) {
					listener.onPageGestureStart();
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			lastTouchX = x;
			touchStartX = x;
			interceptDownY = y;
			// A touch during an animation is claimed at once, so the user can catch a moving page.
			dragState = scroller.isFinished() ? 0 : 1;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			dragState = 0;
			break;
		}
		return dragState != 0;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int childCount = getChildCount();
		if (childCount == 0) {
			super.dispatchDraw(canvas);
		} else {
			// Scroll offset in pages: below 0 the view is before the first page, and above count
			// minus 1 it is past the last.
			float pageOffset = getScrollX() / (float) getMeasuredWidth();
			if (circular) {
				if (pageOffset < 0) {
					// Draw first one
					drawChild(canvas, getChildAt(0), getDrawingTime());
					View lastView = getChildAt(childCount - 1);
					if (lastView != null) {
						canvas.save();
						// Shifts the last child from its laid-out x of (count-1)*width to -width,
						// just left of the first. Example: with 3 pages of 1000, the child laid
						// out at 2000 is drawn at -1000.
						canvas.translate(-childCount * getMeasuredWidth(), 0);
						drawChild(canvas, getChildAt(childCount - 1),
								getDrawingTime());
						canvas.restore();
					}

				} else if (getChildCount() > 0 && pageOffset > getChildCount() - 1) {
					View lastView = getChildAt(childCount - 1);
					if (lastView != null) {
						drawChild(canvas, getChildAt(childCount - 1),
								getDrawingTime());
					}
					canvas.save();
					// Draws the first child at count*width, just right of the last.
					canvas.translate(childCount * getMeasuredWidth(), 0);
					drawChild(canvas, getChildAt(0), getDrawingTime());
					canvas.restore();

				} else {
					super.dispatchDraw(canvas);
				}
			} else {
				super.dispatchDraw(canvas);
			}
		}
	}

	private void notifyPageChanged(int next) {
		if (listener != null) {
			listener.onPageChanged(next);
		}
	}

	public void setOnScreenChangedListener(OnPageChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Only sets the field, without scrolling or calling the listener.
	 */
	public void setDefaultScreen(int currentScreen) {
		this.currentScreen = currentScreen;
	}
}
