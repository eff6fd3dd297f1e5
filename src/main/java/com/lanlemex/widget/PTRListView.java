/*
 * A ListView with a pull-down header that grows as the user drags past the top of the list and
 * starts a refresh when released far enough, and that reports a load-more event when the last data
 * row comes into view. Touch moves drive a four-state machine (hidden, pull, release, refreshing)
 * through trackMotion, adjustHeaderPadding and changeStatus. changeStatus resizes the header by
 * changing its top padding and swaps the arrow, spinner and label. Both events go to one
 * OnRefreshListener, and the caller ends them with notifyRefreshComplete and notifyMoreComplete.
 * The list registers itself as its own scroll and item-click listener and forwards calls to the
 * listeners given through the public setters.
 */
package com.lanlemex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;

public class PTRListView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * A refresh keeps the spinner showing until notifyRefreshComplete, and onPTRMore is not called
	 * again until notifyMoreComplete.
	 */
	public interface OnRefreshListener {

		void onPTRMore();

		void onPTRRefresh();
	}

	/**
	 * currentStatus starts at 0, which matches none of these states, so the first
	 * changeStatus(STATUS_HIDDEN) during init applies the hidden layout.
	 */
	private final int STATUS_HIDDEN = 1;
	private final int STATUS_PULL_TO_REFRESH = 2;
	private final int STATUS_RELEASE_TO_REFRESH = 3;
	private final int STATUS_REFRESH = 4;
	/**
	 * Holds the last value passed to onScrollStateChanged; onScroll checks for load-more only
	 * during a touch scroll or a fling.
	 */
	private int scrollState;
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
	 * Measured once in init; it is both the pull distance that separates pull from release and the
	 * offset used to collapse the header.
	 */
	private int headerOriginalHeight;
	private int headerOriginalTopPadding;
	private int downY;
	/**
	 * Anchor for the pull distance: it follows the finger while the top is not visible, so the
	 * pull is counted from where the top was reached.
	 */
	private int lastY;
	private int touchSlop;
	private int currentStatus;
	private boolean enableRefresh = false;
	private boolean hasReachedTop;
	/**
	 * Set once a move passes touchSlop; header tracking waits for it, and it suppresses item
	 * clicks for the rest of the gesture.
	 */
	private boolean hasMoved;
	private boolean reportedMore;
	private boolean hasMore = false;
	private LinearLayout footerLayout;
	/**
	 * Container added as a footer in init; setHasMore only changes its contents, so
	 * getFooterViewsCount does not change when the load-more row is shown or hidden.
	 */
	private LinearLayout realFooterLayout;
	private OnRefreshListener onRefreshListener;
	/**
	 * The public setters store the outer listeners here, because the superclass keeps this list
	 * registered as its listener.
	 */
	private AdapterView.OnItemClickListener onItemClickListener;
	private AbsListView.OnScrollListener onScrollListener;

	public PTRListView(Context context) {
		super(context);
		init(context, null);
	}

	public PTRListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	} // end constructor

	/**
	 * Maps a damped pull distance onto a state: zero or less hides the header, up to the header
	 * height is pull, and anything beyond is release. With a height of 60, a distance of 30 gives
	 * pull and 90 gives release.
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
		// Shows paddingY pixels of the header. With a height of 60 and an original top padding of
		// 10, a paddingY of 0 gives -50 (collapsed), 60 gives 10 (as designed) and 90 gives 40
		// (stretched).
		int padding = paddingY - headerOriginalHeight + headerOriginalTopPadding;
		headerLayout.setPadding(headerLayout.getPaddingLeft(), padding, headerLayout
			.getPaddingRight(), headerLayout.getPaddingBottom());
	} // end method applyHeaderPadding

	private void changeStatus(int newStatus) {
		// Repeated moves within one state return here, so the arrow animation is not restarted on
		// every event.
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
			// Only a flip left in place by the release state (fillAfter keeps it) is rotated back.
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
			// Holds the header at full height while the spinner runs.
			applyHeaderPadding(headerOriginalHeight);
			break;
		}
		this.currentStatus = newStatus;
	} // end method changeStatus

	private int computeDistance(int startY, int endY) {
		// Damps finger travel to three fifths of its length, so a 100 px drag gives 60. Integer
		// division truncates toward zero.
		return (endY - startY) * 3 / 5;
	} // end method computeDistance

	private void init(Context context, AttributeSet attrs) {
		// Must use the superclass setters, because this class overrides them so that they only
		// store the outer listeners.
		super.setOnScrollListener(this);
		super.setOnItemClickListener(this);
		enableRefresh = false;
		hasMore = false;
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
		addHeaderView(headerLayout);
		// The header has not been laid out yet, so it must be measured here before its measured
		// height can be read.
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
		footerLayout =
			(LinearLayout)inflater.inflate(
				ResourceUtil.getLayoutId(context, "ap_ptr_list_footer"), null);
		realFooterLayout = new LinearLayout(context);
		realFooterLayout.setClickable(false);
		realFooterLayout.setFocusable(false);
		realFooterLayout.setFocusableInTouchMode(false);
		addFooterView(realFooterLayout);
		// setEnableRefresh already moves the header to the hidden state, so the changeStatus call
		// below does nothing.
		setEnableRefresh(enableRefresh);
		setHasMore(hasMore);
		changeStatus(STATUS_HIDDEN);
	} // end method init

	/**
	 * Measures the header with no parent constraints. If its layout params give a positive height,
	 * the height spec is exact; otherwise it is unspecified, so the content decides the height.
	 */
	@TargetApi(8)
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
	 * Called on up or cancel. Only a release past the header height starts a refresh, and only
	 * when a listener is set; a shorter pull collapses the header. In the refresh state nothing
	 * changes here.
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

	private void reportMoreEvent() {
		if (hasMore && !reportedMore) {
			if (onRefreshListener != null) {
				// Set before the callback, so a scroll or layout triggered from inside onPTRMore
				// cannot report a second time.
				reportedMore = true;
				onRefreshListener.onPTRMore();
			}
		}
	} // end method reportMore

	/**
	 * Returns whether the move was used for the header; a true result makes onTouchEvent skip the
	 * list's own scrolling.
	 */
	private boolean trackMotion(int lastMotionY, int currentMotionY) {
		boolean consumed = false;
		int paddingY = computeDistance(lastMotionY, currentMotionY);
		switch (currentStatus) {
		case STATUS_HIDDEN:
			// An upward move from the hidden state is left to the list so that it can scroll.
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

	/**
	 * Leaves the flag unchanged when there is no adapter, so after a down event it stays false.
	 */
	private void updateHeaderStatus() {
		if (getAdapter() != null) {
			if (!getAdapter().isEmpty()
				&& getFirstVisiblePosition() == 0) {
				hasReachedTop = true;
			} else {
				hasReachedTop = false;
			}
		}
	} // end method updateHeaderStatus

	/**
	 * Also clears hasMore and removes the footer row; call setHasMore(true) to enable the next
	 * load.
	 */
	public void notifyMoreComplete() {
		reportedMore = false;
		setHasMore(false);
	} // end method notifyMoreComplete

	public void notifyRefreshComplete() {
		changeStatus(STATUS_HIDDEN);
	} // end method notifyRefreshComplete

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A gesture that moved past touchSlop is not treated as a click.
		if (!hasMoved) {
			// getAdapter counts header and footer rows. With one header, one footer and 10 items,
			// count is 11, so positions 1 to 10 are passed on as 0 to 9.
			int count = getAdapter().getCount() - getFooterViewsCount();
			if (position >= getHeaderViewsCount()
				&& position < count
				&& onItemClickListener != null) {
				onItemClickListener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		}
	} // end method onItemClick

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
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Checks after each layout whether the last data row is visible, so a list short enough to
		// fit triggers load-more without any scrolling. With 12 rows and one footer, a last
		// visible position of 10 or more qualifies.
		super.onLayout(changed, l, t, r, b);
		ListAdapter adapter = getAdapter();
		if (adapter != null
			&& adapter.getCount() > 0
			&& getLastVisiblePosition() >= adapter.getCount() - getFooterViewsCount()
				- 1
			&& STATUS_HIDDEN == currentStatus) {
			reportMoreEvent();
		}
		return;
	} // end method onLayout

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	} // end method onMeasure

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
		int totalItemCount) {
		if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState
			|| AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
			if (getAdapter() != null
				&& !getAdapter().isEmpty()
				&& view.getLastVisiblePosition() >= totalItemCount - getFooterViewsCount() - 1
				&& STATUS_HIDDEN == currentStatus) {
				reportMoreEvent();
			}
		}
		if (onScrollListener != null) {
			onScrollListener
				.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	} // end method onScroll

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	} // end method onScrollStateChanged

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
		// Cancel is handled like up, so an interrupted pull still settles the header.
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
					// The anchor keeps moving until the top shows. Example: the top is reached
					// with lastY at 400; a finger at 500 then gives a pull of (500 - 400) * 3 / 5
					// = 60.
					lastY = currentY;
				} else if (hasMoved) {
					retVal = trackMotion(lastY, currentY);
				}
			} // end if
			// Runs after tracking, so the move that first reveals the top only moves lastY, and
			// pulling starts on the next move.
			updateHeaderStatus();
			break;
		} // end switch
		// An up event is never consumed here, so the list always gets it.
		if (!retVal) {
			return super.onTouchEvent(ev);
		}
		return true;
	} // end method onTouchEvent

	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	} // end method setAdapter

	/**
	 * Also collapses a header that is in the refresh state.
	 */
	public void setEnableRefresh(boolean enableRefresh) {
		this.enableRefresh = enableRefresh;
		changeStatus(STATUS_HIDDEN);
	} // end method setEnableRefresh

	/**
	 * Calling removeAllViews first means footerLayout is never added to the container twice.
	 */
	@TargetApi(8)
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		if (this.hasMore) {
			realFooterLayout.removeAllViews();
			LinearLayout.LayoutParams fp =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			realFooterLayout.addView(footerLayout, fp);
		} else {
			realFooterLayout.removeAllViews();
		}
	} // end method setHasMore

	/**
	 * The listener receives positions with the header rows already subtracted.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	} // end method setOnItemClickListener

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	} // end method setOnRefreshListener

	public void setOnScrollListener(OnScrollListener l) {
		onScrollListener = l;
	} // end method setOnScrollListener

} // end class PTRListView
