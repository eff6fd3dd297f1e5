/*
 * Shows a store book's header details and a paged list of its reviews, and lets a signed-in user
 * add a review. onCreate takes the book from the "store_book" extra and the detail response from
 * the shared app cache, and finishes at once if either is missing. The first load and
 * pull-to-refresh both go through loadComments under tag "comment", which replaces the list.
 * onPTRMore requests nextPage under "comment_more", which appends to it. onAsyncTaskFinish routes
 * each result by its tag. Adding a review passes through SignActivity when signed out, then
 * AddCommentForBookActivity, whose RESULT_OK reloads page one.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask.OnAsyncTaskListener;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.PTRListView;
import com.lanlemex.widget.PTRListView.OnRefreshListener;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.adapter.CommentListAdapter;
import com.drabelix.reader.internal.json.entity.BookReviewInfo;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.request.BookReviewListRequest;
import com.drabelix.reader.internal.json.response.BookDetailResponse;
import com.drabelix.reader.internal.json.response.BookReviewListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BookCommentListActivity extends BaseActivity implements OnClickListener,
		OnAsyncTaskListener, OnActionBarListener, OnRefreshListener {

	private LinearLayout addCommentLayout;

	private APActionBar actionBar;
	private PTRListView listView;

	private ImageView coverView;
	private TextView authorText;
	private TextView starText;
	private RatingBar ratingBar;
	private TextView totalViewsText;
	private TextView categoryText;
	private TextView wordTotalText;
	private TextView finishFlagText;
	private TextView commentCountText;

	/**
	 * Required for the screen to stay open; every request and the add-review intent use its book
	 * id.
	 */
	private StoreBook storeBook;
	/**
	 * Used only to fill the header, and only when its ret is "0".
	 */
	private BookDetailResponse bookDetail;

	/**
	 * Shared with the adapter, so it is changed in place and then announced with
	 * notifyDataSetChanged rather than replaced.
	 */
	private List<BookReviewInfo> reviews;
	private CommentListAdapter adapter;

	/**
	 * Page token from the last successful response; empty means no further pages, otherwise
	 * onPTRMore sends it back unchanged.
	 */
	private String nextPage;

	/**
	 * Request codes let onActivityResult tell a return from sign-in apart from a return from the
	 * add-review screen.
	 */
	private static final int RQ_SIGN = 1001;
	private static final int RQ_ADD_COMMENT = 1002;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(context, "activity_book_comment_list"));

		Intent intent = getIntent();
		if (intent != null) {
			storeBook = intent.getParcelableExtra("store_book");
		}

		// The entry is read and then removed, so the cache carries the detail for one hand-off
		// only; a later onCreate finds nothing there and finishes.
		bookDetail = (BookDetailResponse) AppHolder.getInstance(this).getCache().get("book_detail");
		AppHolder.getInstance(this).getCache().remove("book_detail");

		if (storeBook == null || bookDetail == null) {
			finish();
		} else {
			actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
					"action_bar"));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(storeBook.getTitle());
			actionBar.setOnActionBarListener(this);

			// The header is inflated without a parent, filled below, and attached to the list only
			// at the end of onCreate.
			View view = LayoutInflater.from(this).inflate(
					ResourceUtil.getLayoutId(context, "item_list_header_book_detail"), null);

			coverView = (ImageView) view.findViewById(ResourceUtil.getId(context,
					"image_cover"));
			authorText = (TextView) view.findViewById(ResourceUtil.getId(context,
					"text_author"));
			starText = (TextView) view.findViewById(ResourceUtil.getId(context,
					"text_star"));
			ratingBar = (RatingBar) view.findViewById(ResourceUtil.getId(context,
					"ratingbar_star"));
			totalViewsText = (TextView) view.findViewById(ResourceUtil.getId(context,
					"text_totalviews"));
			categoryText = (TextView) view.findViewById(ResourceUtil.getId(context,
					"text_category"));
			wordTotalText = (TextView) view.findViewById(ResourceUtil.getId(context,
					"text_wordtotal"));
			finishFlagText = (TextView) view.findViewById(ResourceUtil.getId(context,
					"text_finishflag"));
			commentCountText = (TextView) view.findViewById(ResourceUtil.getId(context,
					"text_comment_count"));

			listView = (PTRListView) findViewById(ResourceUtil.getId(context,
					"list_view"));
			addCommentLayout = (LinearLayout) findViewById(ResourceUtil.getId(context,
					"layout_add_comment"));
			addCommentLayout.setOnClickListener(this);

			reviews = new ArrayList<BookReviewInfo>();
			adapter = new CommentListAdapter(this, reviews);
			listView.setAdapter(adapter);

			listView.setOnRefreshListener(this);
			listView.setEnableRefresh(true);

			// For any ret other than "0" the header keeps its layout defaults; only the title and
			// list are set up.
			if (bookDetail != null && "0".equals(bookDetail.getRet())) {
				// Copies the detail's update time onto storeBook only when one is present, so an
				// empty value never overwrites it.
				if (bookDetail.getLastupdateinfo() != null && !TextUtils.isEmpty(bookDetail.getLastupdateinfo().getUpdatetime())) {
					storeBook.setLastupdate(bookDetail.getLastupdateinfo().getUpdatetime());
				}

				Picasso.with(this).load(bookDetail.getImage()).into(coverView);
				authorText.setText("作者: " + bookDetail.getAuthor());
				starText.setText("星级: ");
				// The star value is clamped to 0..5 before it reaches the rating bar, for example
				// "7" gives 5, "-2" gives 0, and empty gives 0.
				int star = 0;
				if (!TextUtils.isEmpty(bookDetail.getStar())) {
					star = Integer.parseInt(bookDetail.getStar());
					star = Math.max(star, 0);
					star = Math.min(star, 5);
				}
				ratingBar.setRating(star);
				totalViewsText.setText("人气: " + bookDetail.getTotalviews());
				categoryText.setText("分类: " + bookDetail.getCategoryname());
				wordTotalText.setText("字数: " + bookDetail.getWordtotal());
				// Only "0" selects the serialising label; any other value, including null, shows
				// the finished label.
				finishFlagText.setText("状态: " + ("0".equals(bookDetail.getFinishflag()) ? "连载中" : "已完结"));
			}

			listView.addHeaderView(view);
		}
	}

	@Override
	protected void onResume(boolean resumeData) {
		// When resumeData is false nothing is requested; offline, only a toast appears and the
		// list keeps what it had.
		if (resumeData) {
			if (APUtil.isNetConnected(this)) {
				showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
				loadComments();
			} else {
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RQ_SIGN == requestCode) {
			// Sign-in state is checked again instead of resultCode, so backing out of SignActivity
			// without signing in does nothing.
			if (AppHelper.isSignedIn(this)) {
				// 打开添加评论界面
				openAddComment();
			}
		} else if (RQ_ADD_COMMENT == requestCode) {
			// Any other result leaves the current list as it is.
			if (RESULT_OK == resultCode) {
				// 加载最新评论
				loadComments();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (addCommentLayout == v) {
			if (!AppHelper.isSignedIn(this)) {
				Intent intent = new Intent(this, SignActivity.class);
				startActivityForResult(intent, RQ_SIGN);
			} else {
				// 打开添加评论界面
				openAddComment();
			}
		}
	}

	// 加载最新评论
	private void loadComments() {
		BookReviewListRequest request = new BookReviewListRequest(this);
		request.setBookid(storeBook.getBookid());
		// Always page "1", which matches the "comment" handler clearing the list before it adds
		// the results.
		request.setPage("1"); // 固定值 "1"

		SimpleJsonTask.from(this, "comment", this).configAndExecute(
				request, BookReviewListResponse.class);
	}

	@Override
	public void onAsyncTaskFinish(String tag, Object result) {
		if (!isFinishing()) {
			if ("comment".equals(tag)) {
				BookReviewListResponse response = (BookReviewListResponse) result;
				// The dialog and refresh indicator are closed before the response is checked, so
				// they end on failure as well as success.
				dismissProgressDialog();
				listView.notifyRefreshComplete();

				if (response != null) {
					if ("0".equals(response.getRet())) {
						// An empty total clears the count text.
						String total = response.getBookreviewtotoal();
						// A total of "12", for example, is shown as 共12条.
						if (!TextUtils.isEmpty(total)) {
							commentCountText.setText("共" + total + "条");
						} else {
							commentCountText.setText("");
						}

						// A refresh replaces the whole list; a null review list from the server
						// leaves it empty.
						reviews.clear();
						if (response.getBookreviewlistinfo() != null) {
							reviews.addAll(response.getBookreviewlistinfo());
						}
						adapter.notifyDataSetChanged();

						nextPage = response.getNextpage();
						// setHasMore gets false for an empty or null token, so load-more stops
						// after the last page.
						if (TextUtils.isEmpty(nextPage)) {
							listView.setHasMore(false);
						} else {
							listView.setHasMore(true);
						}
					} else {
						// The server's own message is preferred; the generic network error text is
						// the fallback when it is empty.
						String msg = response.getMsg();
						APUtil.toast(
								this,
								TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg,
								Toast.LENGTH_SHORT);
					}
				} else {
					APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
				}
			} else if ("comment_more".equals(tag)) {
				BookReviewListResponse response = (BookReviewListResponse) result;
				// Load-more results are appended, and nothing here touches the count text or the
				// progress dialog.
				listView.notifyMoreComplete();

				if (response != null) {
					if ("0".equals(response.getRet())) {
						if (response.getBookreviewlistinfo() != null) {
							reviews.addAll(response.getBookreviewlistinfo());
						}
						adapter.notifyDataSetChanged();

						nextPage = response.getNextpage();
						if (TextUtils.isEmpty(nextPage)) {
							listView.setHasMore(false);
						} else {
							listView.setHasMore(true);
						}
					} else {
						String msg = response.getMsg();
						APUtil.toast(
								this,
								TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg,
								Toast.LENGTH_SHORT);
					}
				} else {
					APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
				}
			}
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View extra) {
	}

	@Override
	public void onPTRRefresh() {
		if (APUtil.isNetConnected(this)) {
			// 加载最新评论
			loadComments();
		} else {
			// Without a network the refresh indicator must still be ended here, since no task will
			// finish to end it.
			listView.notifyRefreshComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onPTRMore() {
		if (APUtil.isNetConnected(this)) {
			// 加载更多评论
			BookReviewListRequest request = new BookReviewListRequest(this);
			request.setBookid(storeBook.getBookid());
			request.setPage(nextPage);

			SimpleJsonTask.from(this, "comment_more", this).configAndExecute(
					request, BookReviewListResponse.class);
		} else {
			// Same as refresh: the load-more state is closed manually when no request is sent.
			listView.notifyMoreComplete();
			APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	private void openAddComment() {
		Intent intent = new Intent(this, AddCommentForBookActivity.class);
		// Only the book id is handed on; the reply comes back through onActivityResult under
		// RQ_ADD_COMMENT.
		intent.putExtra("book_id", storeBook.getBookid());
		startActivityForResult(intent, RQ_ADD_COMMENT);
	}

}
