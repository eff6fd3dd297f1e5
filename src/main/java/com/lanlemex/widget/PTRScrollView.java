/*
 * A ScrollView that places a pull-down refresh header above its content and starts a refresh when
 * the user drags down past the top far enough and lets go. init builds one vertical LinearLayout
 * as the scroll view's only child: the header is its first child, and the overridden addView
 * methods place later children below it. Touch handling follows the same four-state machine as
 * PTRListView, but the top is detected by a scroll offset of zero. The caller ends a refresh with
 * notifyRefreshComplete.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;

public class PTRScrollView extends ScrollView {

	public interface OnRefreshListener {

		void onPTRRefresh();
	}

	/**
	 * currentStatus starts at 0, which matches no state, so the first changeStatus(STATUS_HIDDEN)
	 * during init applies the hidden layout.
	 */
	private final int STATUS_HIDDEN = 1;
	private final int STATUS_PULL_TO_REFRESH = 2;
	private final int STATUS_RELEASE_TO_REFRESH = 3;
	private final int STATUS_REFRESH = 4;
	private int currentStatus;
	private LinearLayout headerLayout;
	private ImageView headerArrow;
	private ProgressBar headerProgressBar;
	private TextView headerIndicator;
	private RotateAnimation flipAnimation;
	private RotateAnimation reverseFlipAnimation;
	private String headerStringPullToRefresh;
	private String headerStringReleaseToRefresh;
	private String headerStringRefreshing;
	/**
	 * Measured in init; this height separates pull from release and is the offset used to collapse
	 * the header.
	 */
	private int headerOriginalHeight;
	private int headerOriginalTopPadding;
	private int downY;
	/**
	 * Pull distance anchor; it follows the finger until the scroll offset reaches zero.
	 */
	private int lastY;
	private int touchSlop;
	/**
	 * The scroll view's only direct child; it stays null in edit mode because init returns early.
	 */
	private LinearLayout childLayout;
	private boolean enableRefresh = false;
	private boolean hasReachedTop;
	private boolean hasMoved;
	private OnRefreshListener onRefreshListener;

	/**
	 * Creates a new instance of PTRScrollView.
	 */
	public PTRScrollView(Context context) {
		super(context);
		init(context, null);
	} // end constructor

	/**
	 * Creates a new instance of PTRScrollView.
	 */
	public PTRScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	} // end constructor

	/**
	 * With a header height of 60, a damped distance of 30 gives pull, 90 gives release, and 0 or
	 * less hides the header.
	 */
	private void adjustHeaderPadding(int paddingY) {
		if (paddingY <= 0) {
			changeStatus(STATUS_HIDDEN);
		} else if (paddingY <= headerOriginalHeight) {
			changeStatus(STATUS_PULL_TO_REFRESH);
			applyHeaderPadding(paddingY);
		} else {
			changeStatus(STATUS_RELEASE_TO_REFRESH);
			applyHeaderPadding(paddingY);
		}
	} // end method adjustHeaderPadding

	private void applyHeaderPadding(int paddingY) {
		// With a height of 60 and a top padding of 10, a paddingY of 0 gives -50 and hides the
		// header, and 60 restores the padding of 10.
		int padding = paddingY - headerOriginalHeight + headerOriginalTopPadding;
		headerLayout.setPadding(headerLayout.getPaddingLeft(), padding, headerLayout
			.getPaddingRight(), headerLayout.getPaddingBottom());
	} // end method applyHeaderPadding

	private void changeStatus(int newStatus) {
		// Skipping same-state calls keeps the arrow animation from restarting on every move.
		if (currentStatus == newStatus) {
			return;
		}
		switch (newStatus) {
		case STATUS_HIDDEN:
			headerArrow.setVisibility(View.GONE);
			headerArrow.clearAnimation();
			headerProgressBar.setVisibility(View.GONE);
			applyHeaderPadding(0);
			headerArrow.clearAnimation();
			break;
		case STATUS_PULL_TO_REFRESH:
			headerProgressBar.setVisibility(View.GONE);
			headerArrow.setVisibility(View.VISIBLE);
			headerArrow.clearAnimation();
			headerIndicator.setText(headerStringPullToRefresh);
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				headerArrow.startAnimation(reverseFlipAnimation);
			}
			break;
		case STATUS_RELEASE_TO_REFRESH:
			headerProgressBar.setVisibility(View.GONE);
			headerArrow.setVisibility(View.VISIBLE);
			headerArrow.clearAnimation();
			headerIndicator.setText(headerStringReleaseToRefresh);
			headerArrow.startAnimation(flipAnimation);
			break;
		case STATUS_REFRESH:
			headerArrow.setVisibility(View.GONE);
			headerArrow.clearAnimation();
			headerProgressBar.setVisibility(View.VISIBLE);
			headerIndicator.setText(headerStringRefreshing);
			applyHeaderPadding(headerOriginalHeight);
			break;
		}
		this.currentStatus = newStatus;
	} // end method changeStatus

	private int computeDistance(int startY, int endY) {
		// A 100 px finger drag becomes 60 px of header; integer division truncates toward zero.
		return (endY - startY) * 3 / 5;
	} // end method computeDistance

	private void init(Context context, AttributeSet attrs) {
		// In a layout editor preview nothing is built: childLayout and the header stay null, and
		// addView falls back to the superclass.
		if (isInEditMode()) {
			return;
		}
		enableRefresh = false;
		childLayout = new LinearLayout(context);
		childLayout.setOrientation(LinearLayout.VERTICAL);
		// Added through super.addView, because this class's own addView would route the child into
		// childLayout itself.
		super.addView(childLayout, 0, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT));
		// Stretches childLayout to the viewport height when the content is shorter.
		setFillViewport(true);
		touchSlop = APUtil.getTouchSlop(context);
		LayoutInflater inflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerLayout =
			(LinearLayout)inflater.inflate(
				ResourceUtil.getLayoutId(context, "ap_ptr_list_header"), this, false);
		headerArrow =
			(ImageView)headerLayout.findViewById(ResourceUtil.getId(context, "ptr_arrow"));
		headerProgressBar =
			(ProgressBar)headerLayout
				.findViewById(ResourceUtil.getId(context, "ptr_progress_bar"));
		headerIndicator =
			(TextView)headerLayout.findViewById(ResourceUtil.getId(context, "ptr_indicator"));
		headerStringPullToRefresh = context
			.getString(ResourceUtil.getStringId(context, "ptr_pull_to_refresh"));
		headerStringReleaseToRefresh = context
			.getString(ResourceUtil.getStringId(context, "ptr_release_to_refresh"));
		headerStringRefreshing = context
			.getString(ResourceUtil.getStringId(context, "ptr_refreshing"));
		headerLayout.setClickable(false);
		headerLayout.setFocusable(false);
		headerLayout.setFocusableInTouchMode(false);
		// The header becomes index 0 of childLayout, above everything added later.
		childLayout.addView(headerLayout);
		// Must come before getMeasuredHeight, because the header has not been laid out yet.
		measureHeaderLayout(headerLayout);
		headerOriginalHeight = headerLayout.getMeasuredHeight();
		headerOriginalTopPadding = headerLayout.getPaddingTop();
		flipAnimation =
			new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(250);
		flipAnimation.setFillAfter(true);
		reverseFlipAnimation =
			new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseFlipAnimation.setDuration(250);
		reverseFlipAnimation.setFillAfter(true);
		// This already moves the header to the hidden state, so the next call does nothing.
		setEnableRefresh(enableRefresh);
		changeStatus(STATUS_HIDDEN);
	} // end method init

	/**
	 * Width comes from the layout params against an unspecified parent; the height is exact only
	 * for a positive layout height, otherwise the content decides.
	 */
	private void measureHeaderLayout(View headerView) {
		ViewGroup.LayoutParams p = headerView.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		} // end if
		int childWidthMeasureSpec =
			ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightMeasureSpec;
		if (lpHeight > 0) {
			childHeightMeasureSpec =
				MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		headerView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	} // end method measureHeaderLayout

	/**
	 * Called on up or cancel. A pull past the header height refreshes when a listener is set, a
	 * shorter pull collapses the header, and the refresh state waits for notifyRefreshComplete.
	 */
	private void onRelease() {
		if (STATUS_RELEASE_TO_REFRESH == currentStatus) {
			// onRefresh
			if (onRefreshListener != null) {
				changeStatus(STATUS_REFRESH);
				onRefreshListener.onPTRRefresh();
			} else {
				changeStatus(STATUS_HIDDEN);
			} // end if
		} else if (STATUS_PULL_TO_REFRESH == currentStatus) {
			changeStatus(STATUS_HIDDEN);
		}
		return;
	} // end method onRelease

	/**
	 * Returns true when the move resized the header; onTouchEvent then keeps the event from
	 * scrolling the content.
	 */
	private boolean trackMotion(int lastMotionY, int currentMotionY) {
		boolean consumed = false;
		int paddingY = computeDistance(lastMotionY, currentMotionY);
		switch (currentStatus) {
		case STATUS_HIDDEN:
			// An upward move while the header is hidden is left to the scroll view.
			if (currentMotionY - lastMotionY < 0) {
				return consumed;
			}
			// falls through when pulling down
		case STATUS_RELEASE_TO_REFRESH:
		case STATUS_PULL_TO_REFRESH:
			adjustHeaderPadding(paddingY);
			consumed = true;
			break;
		case STATUS_REFRESH:
		default:
			break;
		}
		return consumed;
	} // end method trackMotion

	private void updateHeaderStatus() {
		// Only an unscrolled view counts as at the top; at any other offset the finger scrolls the
		// content.
		if (getScrollY() == 0) {
			hasReachedTop = true;
		} else {
			hasReachedTop = false;
		}
	} // end method updateHeaderStatus

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addView(View child) {
		// Places children below the header; before childLayout exists, or in edit mode, the
		// superclass takes them.
		if (childLayout != null) {
			childLayout.addView(child);
		} else {
			super.addView(child);
		}
	} // end method addView

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addView(View child, int index) {
		if (childLayout != null) {
			// The index counts the header at position 0, so an index of 0 puts the child above the
			// header.
			childLayout.addView(child, index);
		} else {
			super.addView(child, index);
		}
	} // end method addView

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addView(View child, int width, int height) {
		if (childLayout != null) {
			childLayout.addView(child, width, height);
		} else {
			super.addView(child, width, height);
		}
	} // end method addView

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		if (childLayout != null) {
			childLayout.addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	} // end method addView

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		if (childLayout != null) {
			childLayout.addView(child, params);
		} else {
			super.addView(child, params);
		}
	} // end method addView

	/**
	 * Needed after onPTRRefresh, because the refresh state does not end on its own.
	 */
	public void notifyRefreshComplete() {
		changeStatus(STATUS_HIDDEN);
	} // end method notifyRefreshComplete

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A child that takes the down keeps it from onTouchEvent, so a drag intercepted later
		// starts from here.
		if (MotionEvent.ACTION_DOWN == ev.getAction()) {
			hasMoved = false;
			hasReachedTop = false;
			downY = (int)ev.getY();
			lastY = downY;
			updateHeaderStatus();
		}
		return super.onInterceptTouchEvent(ev);
	} // end method onInterceptTouchEvent

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean retVal = false;
		int currentY = (int)ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: // 按下时
			hasMoved = false;
			hasReachedTop = false;
			downY = currentY;
			lastY = currentY;
			updateHeaderStatus();
			break;
		case MotionEvent.ACTION_CANCEL:
		// Cancel resolves the pull the same way up does.
		case MotionEvent.ACTION_UP: // 松开时
			onRelease();
			break;
		case MotionEvent.ACTION_MOVE: // 按着移动时
			if (!hasMoved) {
				if (Math.abs(downY - currentY) > touchSlop) {
					hasMoved = true;
				}
			} // end if
			if (STATUS_REFRESH != currentStatus
				&& enableRefresh) {
				if (!hasReachedTop) {
					// Until the top is reached the anchor moves with the finger. With the top
					// reached at y 300, a finger at 400 pulls (400 - 300) * 3 / 5 = 60.
					lastY = currentY;
				} else if (hasMoved) {
					retVal = trackMotion(lastY, currentY);
				}
			} // end if
			// Runs after tracking, so pulling starts on the move after the one that reached the
			// top.
			updateHeaderStatus();
			break;
		} // end switch
		// Unconsumed events, including every up event, go to the normal scroll handling.
		if (!retVal) {
			return super.onTouchEvent(ev);
		}
		return true;
	} // end method onTouchEvent

	/**
	 * Also collapses a header that is refreshing.
	 */
	public void setEnableRefresh(boolean enableRefresh) {
		this.enableRefresh = enableRefresh;
		changeStatus(STATUS_HIDDEN);
	} // end method setEnableRefresh

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	} // end method setOnRefreshListener

} // end class PTRScrollView
