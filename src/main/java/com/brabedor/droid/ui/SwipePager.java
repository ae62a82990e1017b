/*
 * Lays out each child as a full-size page side by side and moves between pages by scrolling the
 * group itself. onInterceptTouchEvent watches a gesture and claims it once the move is mainly
 * horizontal. onTouchEvent then drags the scroll offset with the finger and, on release, picks a
 * page from fling speed or position and hands it to setCurrentItem. That method stores the page
 * index in current, starts the Scroller, and computeScroll applies its positions frame by frame.
 */
package com.brabedor.droid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/** Горизонтальный свайп-пейджер БЕЗ PagerAdapter — принимает уже созданные вьюхи. */
public final class SwipePager extends ViewGroup {
	/** Колбек смены текущей страницы. */
	public interface Listener { void onPageSelected(int position); }

	final Scroller scroller;
	final int touchSlop, minFling, maxFling;
	Listener listener;
	int current;

	VelocityTracker velocity;
	/**
	 * downX and downY anchor the slop test for the whole gesture, while lastX is updated on each
	 * move so scrolling follows finger deltas.
	 */
	float downX, downY, lastX;
	boolean dragging;

	public SwipePager(Context c) { this(c, null); }

	public SwipePager(Context c, AttributeSet a) {
		super(c, a);
		scroller = new Scroller(c, new DecelerateInterpolator(1.5f));
		ViewConfiguration vc = ViewConfiguration.get(c);
		touchSlop = vc.getScaledTouchSlop();
		/* нижняя граница скорости флинга — не меньше 400dp/с. */
		minFling = Math.max(vc.getScaledMinimumFlingVelocity(), Ui.dp(c, 400.0f));
		maxFling = vc.getScaledMaximumFlingVelocity();
	}

	public void setListener(Listener l) { listener = l; }

	public int getCurrentItem() { return current; }

	/** Перейти к странице; при {@code smooth} — анимация скролла, слушатель дёргается при смене. */
	public void setCurrentItem(int position, boolean smooth) {
		int n = getChildCount();
		if (n == 0) {
			// Without children the index is kept unclamped, with negatives raised to 0, so a later
			// size change scrolls to it.
			current = Math.max(0, position);
			return;
		}
		int clamped = Math.max(0, Math.min(n - 1, position));
		boolean changed = clamped != current;
		current = clamped;
		// Before layout the width is 0, so the target is 0; onSizeChanged later scrolls to current
		// times the real width.
		int target = clamped * getWidth();
		if (!scroller.isFinished()) scroller.abortAnimation();
		if (smooth && getWidth() > 0) {
			int dx = target - getScrollX();
			scroller.startScroll(getScrollX(), 0, dx, 0,
					Math.min(400, 120 + Math.abs(dx) / 3));
			invalidate();
		} else {
			scrollTo(target, 0);
		}
		// The listener fires at once, before a smooth scroll finishes.
		if (changed && listener != null) listener.onPageSelected(clamped);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec);
		int h = MeasureSpec.getSize(heightSpec);
		int cw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int ch = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(cw, ch);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child i spans i*w to (i+1)*w, so with w of 1080 the third child sits at 2160 to 3240.
		int w = r - l, h = b - t;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * w, 0, (i + 1) * w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if (!scroller.isFinished()) scroller.abortAnimation();
		// Offsets are multiples of the width, so rescaling keeps the same page in view.
		scrollTo(current * w, 0);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/** Активируется, если жест преимущественно горизонтальный; вертикаль остаётся родителю. */
	boolean startDragIfHorizontal(float x, float y) {
		float dx = Math.abs(x - downX), dy = Math.abs(y - downY);
		// With dx of 40 and dy of 30, 40 > 39 starts a drag, assuming 40 exceeds touchSlop; with
		// dy of 35 it does not.
		if (dx > touchSlop && dx > dy * 1.3f) {
			dragging = true;
			lastX = x;
			ViewParent p = getParent();
			if (p != null) p.requestDisallowInterceptTouchEvent(true);
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (getChildCount() < 2) return false;
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = e.getX();
				downY = e.getY();
				// A touch during a running animation stops it and takes the gesture at once.
				dragging = !scroller.isFinished();  // ловим палец во время анимации
				if (dragging) scroller.abortAnimation();
				trackVelocity(e);
				return dragging;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(e);
				return dragging || startDragIfHorizontal(e.getX(), e.getY());
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				recycleVelocity();
				return false;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (getChildCount() == 0) return false;
		trackVelocity(e);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = e.getX();
				downY = e.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragging || startDragIfHorizontal(e.getX(), e.getY())) {
					float x = e.getX();
					int max = (getChildCount() - 1) * getWidth();
					// Moving the finger left raises the scroll offset; it is clamped between 0 and
					// the last page.
					scrollTo(Math.max(0, Math.min(max, (int) (getScrollX() + (lastX - x)))), 0);
					lastX = x;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocity.computeCurrentVelocity(1000, maxFling);
					float vx = velocity.getXVelocity();
					// Flooring at 1 avoids division by zero while the width is 0.
					int w = Math.max(1, getWidth());
					int target;
					// With w of 1000 and scrollX of 1300, a left fling gives 2, a right fling
					// gives 1, and a slow release rounds to 1.
					if (vx < -minFling) target = (getScrollX() + w - 1) / w;  // fling влево — следующая
					else if (vx > minFling) target = getScrollX() / w;        // fling вправо — предыдущая
					else target = (getScrollX() + w / 2) / w;
					setCurrentItem(target, true);
				}
				dragging = false;
				recycleVelocity();
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag animates back to the page it started from.
				if (dragging) setCurrentItem(current, true);  // вернуть на место
				dragging = false;
				recycleVelocity();
				return true;
		}
		return true;
	}

	void trackVelocity(MotionEvent e) {
		if (velocity == null) velocity = VelocityTracker.obtain();
		velocity.addMovement(e);
	}

	void recycleVelocity() {
		if (velocity != null) { velocity.recycle(); velocity = null; }
	}
}
