/*
 * Shows the detail page of the book passed in the launching intent. It fills the header, the
 * counts, the latest chapter, related books and comments, and sends the user on to reading, the
 * catalog, the shelf, downloads, votes and comments. The book's source picks the loading path.
 * Own-server books go through SimpleJsonTask requests whose results return to onAsyncTaskFinish by
 * tag; other sources are fetched on plain threads whose Runnables post the result to the static
 * on...Loaded methods on the UI thread. These paths share storeBook, catalog, lastChapterId and
 * relatedBooks, and every path that opens the online reader or the catalog first calls
 * saveCatalogCache, so the chapter list travels through the app cache under "book_catalog".
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask.OnAsyncTaskListener;
import com.lanlemex.util.APThreadPool;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.APPromptDialog.Builder;
import com.lanlemex.widget.APPromptDialog.OnDialogClickListener;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.ContentWidget.OnContentListener;
import com.lanlemex.widget.ListLayout;
import com.lanlemex.widget.ListLayout.OnItemClickListener;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.adapter.CommentListAdapter;
import com.drabelix.reader.internal.adapter.StoreBookAdapter;
import com.drabelix.reader.internal.data.BookHistoryManager;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.Bookmark;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.BaiDuBookChapterInfo;
import com.drabelix.reader.internal.json.entity.BookReviewInfo;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.AddBookEggRequest;
import com.drabelix.reader.internal.json.request.AddBookListRequest;
import com.drabelix.reader.internal.json.request.AddBookPraiseRequest;
import com.drabelix.reader.internal.json.request.BookDetailRequest;
import com.drabelix.reader.internal.json.request.BookMoreRequest;
import com.drabelix.reader.internal.json.request.BookReviewListRequest;
import com.drabelix.reader.internal.json.response.AddBookEggResponse;
import com.drabelix.reader.internal.json.response.AddBookPraiseResponse;
import com.drabelix.reader.internal.json.response.BaiDuBookCatalogResponse;
import com.drabelix.reader.internal.json.response.BookDetailResponse;
import com.drabelix.reader.internal.json.response.BookMoreResponse;
import com.drabelix.reader.internal.json.response.BookReviewListResponse;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.SouGouBookDirResponse;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.task.BaseTask;
import com.drabelix.reader.internal.task.DownloadBookTask;
import com.drabelix.reader.internal.task.ShelfAddTask;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.BookDataUtil;
import com.drabelix.reader.internal.util.BookSearchUtil;
import com.drabelix.reader.internal.util.BookTypeUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zspace.plus.reader.db.DBManager;

/**
 * Acts as its own listener for clicks, task results, the action bar, content reload and list
 * items, so each callback dispatches on the view, list or tag it receives.
 */
public class BookDetailActivity extends BaseActivity implements
		View.OnClickListener, OnAsyncTaskListener, OnActionBarListener,
		OnContentListener, OnItemClickListener {

	private APActionBar actionBar;

	ContentWidget contentWidget;

	ImageView coverImage;

	TextView authorText;

	TextView starText;

	RatingBar ratingBar;

	/**
	 * Header labels whose content depends on the source; the sougou path, for one, writes the
	 * status into totalViewsText and blanks the other three.
	 */
	TextView totalViewsText, categoryText, wordTotalText, finishFlagText,
			lastUpdateText;

	TextView descriptionText;

    private TextView addBookListText;
	private Button readButton;

	Button favoriteButton;

	private Button downloadButton;

	Button lastChapterButton;

	/**
	 * Every foreign-source path hides this layout; only the own-server detail path leaves it as
	 * laid out.
	 */
	LinearLayout optionsLayout;

	private TextView likeText, dislikeText, shareText, forceUpdateText;

	LinearLayout recommendLayout;

	ListLayout recommendList;

	private LinearLayout commentLayout;

	LinearLayout commentTopLayout;

	private ListLayout commentList;

	private TextView commentCountText;

	private LinearLayout moreCommentLayout;

	private Button addCommentButton, moreCommentButton, catalogButton;

	/**
	 * Request code for a sign-in started by the add comment button; on return, onActivityResult
	 * opens the comment screen only if the user is now signed in.
	 */
	private final int SIGN_IN_FOR_COMMENT_REQUEST = 1001;

	/**
	 * Request code of the comment screen; a RESULT_OK return reloads the first page of comments.
	 */
	private final int ADD_COMMENT_REQUEST = 1002;

	/**
	 * Request code of the catalog screen, which answers with result code 4001 and a chapter or
	 * bookmark extra.
	 */
	private final int CATALOG_REQUEST = 3001;

	/**
	 * Request code for a sign-in started by the add-to-book-list text; a signed-in return sends
	 * the book list request.
	 */
	private final int ADD_BOOK_LIST_REQUEST = 1003;

	/**
	 * Taken from the launching intent, and onCreate finishes the activity when it is missing, so
	 * the other methods read it without a null check. The sougou path writes missing fields back
	 * into it.
	 */
	StoreBook storeBook;

	/**
	 * Books shown in the recommend list, taken either from the detail response or from the
	 * same-author search; onItemClick indexes into it by position.
	 */
	List<StoreBook> relatedBooks;

	/**
	 * Chapter id that the last chapter button passes to the reader; each loader sets it from its
	 * own source, in that source's id form.
	 */
	String lastChapterId;

	AdView adView = null;

	private List<BookReviewInfo> reviews;

	/**
	 * Raw praise and egg counts kept as strings, so a vote that returns only one new count can
	 * recompute the stars with the other.
	 */
	private String praisesCount;

	private String eggsCount;

	/**
	 * Last successful detail response; it is put into the app cache under "book_detail" when the
	 * full comment list is opened.
	 */
	private BookDetailResponse detailResponse;

	/**
	 * Chapter list of the book, set by the foreign-source loaders or taken back from the app cache
	 * after the catalog screen. It stays null on the own-server detail path unless the catalog
	 * screen hands one back.
	 */
	BookCatalog catalog;

	/**
	 * Turns praise and egg counts into 0 to 5 stars from the share of praises among all votes,
	 * rounded to the nearest star. Empty strings count as 0, no votes at all gives 0, and a parse
	 * failure also yields 0 because the catch swallows it.
	 */
	private static int calcStars(String praisesStr, String eggsStr) {
		int stars = 0;
		try {
			int praisesNum = 0;
			if (!TextUtils.isEmpty(praisesStr)) {
				praisesNum = Integer.parseInt(praisesStr);
			}
			int eggsNum = 0;
			if (!TextUtils.isEmpty(eggsStr)) {
				eggsNum = Integer.parseInt(eggsStr);
			}
			if (praisesNum + eggsNum > 0) {
				// For 30 praises and 10 eggs, 30 / 40 = 0.75, times 5 is 3.75, plus 0.5 is 4.25,
				// and the cast truncates that to 4 stars. The float cast keeps the fraction that
				// int division would drop.
				stars = (int) ((float) praisesNum / (eggsNum + praisesNum)
						* 5f + 0.5f);
				stars = Math.min(stars, 5);
				stars = Math.max(stars, 0);
			}
		} catch (Exception e) {
		}

		return stars;
	}

	/**
	 * Renders a book with the "baidu" tag from its catalog response; BaiduDetailTask calls it on
	 * the UI thread. Most header fields come from storeBook, and only the keywords and word sum
	 * come from the response. The rating, options and comment header are hidden. It ends by
	 * building catalog from the chapter group and loading an ad. A null response, data or group
	 * shows the empty state and a dialog that offers a title search instead.
	 */
	static void onBaiduCatalogLoaded(BookDetailActivity activity, BaiDuBookCatalogResponse response) {
		if (response != null && response.getData() != null && response.getData().getGroup() != null) {
			activity.contentWidget.showContent();
			List<BaiDuBookChapterInfo> group = response.getData().getGroup();
			Picasso.with(activity).load(activity.storeBook.getImage()).into(activity.coverImage);
			activity.authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			activity.authorText.setText(activity.storeBook.getAuthor());
			// A missing keyword string prints an empty value after the label, where plain
			// concatenation would print "null".
			String keyWords = !TextUtils.isEmpty(response.getData().getKeyWords()) ? response.getData().getKeyWords() : "";
			activity.starText.setText("关键字: " + keyWords);
			activity.ratingBar.setRating(0f);
			activity.ratingBar.setVisibility(View.GONE);
			String totalViews = !TextUtils.isEmpty(activity.storeBook.getTotalviews()) ? activity.storeBook.getTotalviews() : "";
			activity.totalViewsText.setText("人气: " + totalViews);
			String categoryName = !TextUtils.isEmpty(activity.storeBook.getCategoryname()) ? activity.storeBook.getCategoryname() : "";
			activity.categoryText.setText("分类: " + categoryName);
			String wordSum = !TextUtils.isEmpty(response.getData().getTotal_wordsum())
					? response.getData().getTotal_wordsum() : "";
			activity.wordTotalText.setText("字数: " + wordSum);
			String status = !TextUtils.isEmpty(activity.storeBook.getStatus()) ? activity.storeBook.getStatus() : "";
			activity.finishFlagText.setText("状态: " + status);
			activity.descriptionText.setText(activity.storeBook.getDescription());
			activity.lastUpdateText.setText("最近更新: ");
			activity.optionsLayout.setVisibility(View.GONE);
			activity.commentTopLayout.setVisibility(View.GONE);
			// The last entry of the group is taken as the latest chapter, and its cid is what the
			// last chapter button passes to the reader.
			if (group.size() > 0) {
				BaiDuBookChapterInfo lastChapter = group.get(group.size() - 1);
				activity.lastChapterId = lastChapter.getCid();
				activity.lastChapterButton.setVisibility(View.VISIBLE);
				activity.lastChapterButton.setText(lastChapter.getText());
			} else {
				activity.lastChapterButton.setVisibility(View.GONE);
			}
			// The shelf lookup by book id sets the favourite label, so the label matches what
			// toggleBookshelf will do on the next click.
			if (BookCatalogCache.getInstance(activity).getShelfBook(activity.storeBook.getBookid()) != null) {
				activity.favoriteButton.setText(activity.getString(ResourceUtil.getStringId(activity.context, "remove_from_bookshelf")));
			} else {
				activity.favoriteButton.setText(activity.getString(ResourceUtil.getStringId(activity.context, "insert_into_bookshelf")));
			}
			// A fresh catalog replaces any earlier one, so a reload never mixes the chapters of
			// two responses.
			activity.catalog = new BookCatalog();
			List<BookCatalogItem> chapterList = BookDataUtil.fromBaiduChapters(group);
			activity.catalog.setChapterList(chapterList);
			activity.loadAds();
		} else {
			// The left button runs SearchConfirmListener, which opens a title search and closes
			// this page; the right button only dismisses the prompt.
			activity.contentWidget.showEmpty();
			Builder.from(activity)
					.setMsg("获取小说出错，是否要搜索此小说?")
					.setLeftButton("确定", new SearchConfirmListener(activity))
					.setRightButton("取消", new SearchCancelListener(activity))
					.create().show();
		}
	}

	/**
	 * Renders a book with the "sougou" tag from its directory response; SouGouDetailTask calls it
	 * on the UI thread. Fields the store entry lacks are copied from the response's book block
	 * first, so the views and later intents carry the fuller storeBook. The labels shift here: the
	 * star row shows the category and the views row shows the status. After building catalog it
	 * starts the same-author search and loads an ad. A null response or chapter list shows the
	 * empty state and a network error toast.
	 */
	static void onSouGouCatalogLoaded(BookDetailActivity activity, SouGouBookDirResponse response) {
		if (response != null && response.getChapter() != null) {
			activity.contentWidget.showContent();
			if (response.getBook() != null) {
				SouGouBook book = response.getBook();
				// fill in what the store entry is missing
				if (TextUtils.isEmpty(activity.storeBook.getMd())) {
					activity.storeBook.setMd(book.getMd());
				}
				if (TextUtils.isEmpty(activity.storeBook.getNamemd5())) {
					activity.storeBook.setNamemd5(book.getNameMD5());
				}
				if (TextUtils.isEmpty(activity.storeBook.getAuthormd5())) {
					activity.storeBook.setAuthormd5(book.getAuthorMD5());
				}
				if (TextUtils.isEmpty(activity.storeBook.getDescription())) {
					activity.storeBook.setDescription(book.getDesc());
				}
				// Unlike the four fields above, these two are replaced even when already set,
				// whenever the response has a book block.
				activity.storeBook.setCategoryname(book.getType());
				activity.storeBook.setFinishflag(book.getStatus());
			}
			List<ChapterInfo> chapters = response.getChapter();
			Picasso.with(activity).load(activity.storeBook.getImage()).into(activity.coverImage);
			activity.authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			activity.authorText.setText(activity.storeBook.getAuthor());
			String categoryName = !TextUtils.isEmpty(activity.storeBook.getCategoryname()) ? activity.storeBook.getCategoryname() : "";
			activity.starText.setText("分类: " + categoryName);
			activity.ratingBar.setRating(0f);
			activity.ratingBar.setVisibility(View.GONE);
			// A finish flag of "0" reads as ongoing; any other value, null included, reads as
			// finished.
			activity.totalViewsText.setText("状态: "
					+ ("0".equals(activity.storeBook.getFinishflag()) ? "连载中" : "已完结"));
			activity.categoryText.setText("");
			activity.wordTotalText.setText("");
			activity.finishFlagText.setText("");
			activity.descriptionText.setText(activity.storeBook.getDescription());
			// Without a book block, the update label gets an empty date after its prefix.
			String date = response.getBook() != null ? response.getBook().getDate() : "";
			activity.lastUpdateText.setText("最近更新: " + date);
			activity.optionsLayout.setVisibility(View.GONE);
			activity.commentTopLayout.setVisibility(View.GONE);
			if (chapters.size() > 0) {
				// The latest chapter is the last list entry, and its cmd serves as the chapter id
				// for the reader.
				ChapterInfo lastChapter = chapters.get(chapters.size() - 1);
				activity.lastChapterId = lastChapter.getCmd();
				activity.lastChapterButton.setVisibility(View.VISIBLE);
				activity.lastChapterButton.setText(lastChapter.getName());
			} else {
				activity.lastChapterButton.setVisibility(View.GONE);
			}
			if (BookCatalogCache.getInstance(activity).getShelfBook(activity.storeBook.getBookid()) != null) {
				activity.favoriteButton.setText(activity.getString(ResourceUtil.getStringId(activity.context, "remove_from_bookshelf")));
			} else {
				activity.favoriteButton.setText(activity.getString(ResourceUtil.getStringId(activity.context, "insert_into_bookshelf")));
			}
			activity.catalog = new BookCatalog();
			List<BookCatalogItem> chapterList = BookDataUtil.fromSouGouChapters(chapters);
			activity.catalog.setChapterList(chapterList);
			// The author search runs on its own thread and fills recommendLayout when it returns,
			// independently of the ad load below.
			activity.searchByAuthor(activity.storeBook.getAuthor());
			activity.loadAds();
		} else {
			activity.contentWidget.showEmpty();
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Shows the author's other books from the sougou search as recommendations. A null response
	 * changes nothing. A response with no list, or whose list is empty after filtering, hides the
	 * recommend block. A null author keeps every result.
	 */
	static void onSouGouSearchLoaded(BookDetailActivity activity, String author, SouGouSearchBookResponse response) {
		if (response != null) {
			List<StoreBook> books = null;
			if (response.getList() != null) {
				books = BookConverter.fromSouGouBooks(response.getList());
				// keep only books by the same author
				if (author != null) {
					int i = 0;
					// Removes in place. On a mismatch the index stays put, because the next book
					// shifts into that slot. For authors [A, B, A] and author A, index 1 is
					// removed and the list becomes [A, A].
					while (i < books.size()) {
						if (!author.equals(books.get(i).getAuthor())) {
							books.remove(i);
							continue;
						}
						i++;
					}
				}
			}
			if (books != null && books.size() > 0) {
				activity.relatedBooks = books;
				activity.recommendLayout.setVisibility(View.VISIBLE);
				activity.recommendList.setAdapter(new StoreBookAdapter(activity, activity.relatedBooks));
			} else {
				activity.recommendLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Renders a book of any other foreign tag from a raw list of BookCatalogItem built by
	 * DefaultDetailTask. The header is filled only for the "biquge" and "luoqiu" tags; for other
	 * tags the header views keep what they held. A null or empty list shows the empty state and a
	 * network error toast.
	 */
	static void onCatalogLoaded(BookDetailActivity activity, List list) {
		if (list != null && list.size() > 0) {
			activity.contentWidget.showContent();
			if ("biquge".equals(activity.storeBook.getServertag()) || "luoqiu".equals(activity.storeBook.getServertag())) {
				Picasso.with(activity).load(activity.storeBook.getImage()).into(activity.coverImage);
				activity.authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				activity.authorText.setText(activity.storeBook.getAuthor());
				String categoryName = !TextUtils.isEmpty(activity.storeBook.getCategoryname()) ? activity.storeBook.getCategoryname() : "";
				activity.starText.setText("分类: " + categoryName);
				activity.ratingBar.setRating(0f);
				activity.ratingBar.setVisibility(View.GONE);
				String finishFlag = !TextUtils.isEmpty(activity.storeBook.getFinishflag()) ? activity.storeBook.getFinishflag() : "";
				activity.totalViewsText.setText("状态: " + finishFlag);
				activity.categoryText.setText("");
				activity.wordTotalText.setText("");
				activity.finishFlagText.setText("");
				activity.descriptionText.setText(activity.storeBook.getDescription());
				activity.lastUpdateText.setText("最近更新: " + activity.storeBook.getLastupdate());
			}
			activity.optionsLayout.setVisibility(View.GONE);
			activity.commentTopLayout.setVisibility(View.GONE);
			if (list.size() > 0) {
				// The raw List is cast item by item, so it must hold only BookCatalogItem
				// elements.
				BookCatalogItem lastItem = (BookCatalogItem) list.get(list.size() - 1);
				activity.lastChapterId = lastItem.getChapterId();
				activity.lastChapterButton.setVisibility(View.VISIBLE);
				activity.lastChapterButton.setText(lastItem.getChapterTitle());
			} else {
				activity.lastChapterButton.setVisibility(View.GONE);
			}
			if (BookCatalogCache.getInstance(activity).getShelfBook(activity.storeBook.getBookid()) != null) {
				activity.favoriteButton.setText(activity.getString(ResourceUtil.getStringId(activity.context, "remove_from_bookshelf")));
			} else {
				activity.favoriteButton.setText(activity.getString(ResourceUtil.getStringId(activity.context, "insert_into_bookshelf")));
			}
			activity.catalog = new BookCatalog();
			activity.catalog.setChapterList(list);
			activity.loadAds();
		} else {
			activity.contentWidget.showEmpty();
			APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Dispatches by comparing the clicked view against the bound fields; a view not listed falls
	 * through with no action.
	 */
	@Override
	public void onClick(View v) {
		if (readButton == v) {
			// A book already on the shelf opens the reader in shelf mode with its ShelfBook.
			// Otherwise the store book goes along, and the catalog is first put into the app
			// cache.
			ShelfBook book = BookCatalogCache.getInstance(this).getShelfBook(storeBook.getBookid());
			if (book != null) {
				Intent intent = new Intent(this, BookReaderActivity.class);
				intent.putExtra("from", "from_book_shelf");
				intent.putExtra("shelf_book", book);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, BookReaderActivity.class);
				intent.putExtra("from", "from_book_online");
				intent.putExtra("store_book", storeBook);
				saveCatalogCache();
				startActivity(intent);
			}
		} else if (favoriteButton == v) {
			toggleBookshelf();
		} else if (downloadButton == v) {
			downloadBook();
		} else if (catalogButton == v) {
			Intent intent = new Intent(this, BookCatalogActivity.class);
			intent.putExtra("from", "from_book_detail");
			intent.putExtra("store_book", storeBook);
			saveCatalogCache();
			// Opened for a result, so a chapter or bookmark picked there comes back to
			// onActivityResult under CATALOG_REQUEST.
			startActivityForResult(intent, CATALOG_REQUEST);
		} else if (lastChapterButton == v) {
			Intent intent = new Intent(this, BookReaderActivity.class);
			intent.putExtra("from", "from_book_online");
			intent.putExtra("store_book", storeBook);
			// lastChapterId may still be null when no loader has set it; it is passed as it is.
			intent.putExtra("chapter_id", lastChapterId);
			saveCatalogCache();
			startActivity(intent);
		} else if (likeText == v) {
			// Voting requires sign-in. An unsigned user is sent to the sign-in screen without a
			// request code, so the vote does not resume after signing in.
			if (!AppHelper.isSignedIn(this)) {
				startActivity(new Intent(this, SignActivity.class));
			} else {
				if (AppHelper.isSignedIn(this)) {
					AddBookPraiseRequest req = new AddBookPraiseRequest(this);
					req.setBookid(storeBook.getBookid());
					req.setUid(UserInfo.readFromLocal(this).getUid());

					// The tag "like" routes the response to the matching branch of
					// onAsyncTaskFinish, which also closes the progress dialog shown next.
					SimpleJsonTask
							.from(this, "like", this)
							.configAndExecute(req, AddBookPraiseResponse.class);
					showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
				}
			}
		} else if (dislikeText == v) {
			if (!AppHelper.isSignedIn(this)) {
				startActivity(new Intent(this, SignActivity.class));
			} else {
				if (AppHelper.isSignedIn(this)) {
					AddBookEggRequest req = new AddBookEggRequest(this);
					req.setBookid(storeBook.getBookid());
					req.setUid(UserInfo.readFromLocal(this).getUid());

					SimpleJsonTask
							.from(this, "dislike", this)
							.configAndExecute(req, AddBookEggResponse.class);
					showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
				}
			}
		} else if (shareText == v) {
			APUtil.handleShare(this, "分享", getString(ResourceUtil.getStringId(context, "share_content")));
		} else if (forceUpdateText == v) {
			if (!AppHelper.isSignedIn(this)) {
				startActivity(new Intent(this, SignActivity.class));
			} else {
				if (AppHelper.isSignedIn(this)) {
					BookMoreRequest req = new BookMoreRequest(this);
					req.setBookid(storeBook.getBookid());
					req.setUid(UserInfo.readFromLocal(this).getUid());

					SimpleJsonTask.from(this, "force_update", this)
							.configAndExecute(req, BookMoreResponse.class);
					showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
				}
			}
		} else if (addCommentButton == v) {
			// Here sign-in is started for a result, so a successful sign-in goes straight on to
			// the comment screen.
			if (!AppHelper.isSignedIn(this)) {
				startActivityForResult(new Intent(this, SignActivity.class),
						SIGN_IN_FOR_COMMENT_REQUEST);
			} else {
				openAddComment();
			}
		} else if (moreCommentButton == v) {
			// The comment list screen receives the detail response through the shared app cache
			// under "book_detail", not through the intent.
			AppHolder.getInstance(this).getCache().put("book_detail", detailResponse);

			Intent intent = new Intent(this, BookCommentListActivity.class);
			intent.putExtra("store_book", storeBook);
			startActivity(intent);
		} else if (authorText == v) {
			// The author is read back from the label, so it is whatever the last loader displayed;
			// an empty label does nothing.
			String author = authorText.getText().toString();
			if (!TextUtils.isEmpty(author)) {
				Intent intent = new Intent(this, BookSearchResultActivity.class);
				intent.putExtra("key_search", author);
				intent.putExtra("search_type", "1");
				intent.putExtra("server_type", 5002);
				startActivity(intent);
			}
		} else if (addBookListText == v) {
			// As with comments, sign-in is started for a result so the add request can follow it
			// in onActivityResult.
			if (!AppHelper.isSignedIn(this)) {
				startActivityForResult(new Intent(this,
                        SignActivity.class), ADD_BOOK_LIST_REQUEST);
			} else {
                addToBookList();
			}
		}
	}

	/**
	 * Runs AuthorSearchTask on a new thread on each call; the result arrives on the UI thread
	 * through onSouGouSearchLoaded.
	 */
	final void searchByAuthor(String author) {
		Thread thread = new Thread(new AuthorSearchTask(this, author));
		thread.start();
	}

	/**
	 * Receives every SimpleJsonTask result started here, matched by the tag given when the task
	 * was created. A finishing activity drops the result, so no view is touched after finish. The
	 * detail, vote, update and book list branches treat a null result as a network error and any
	 * ret other than "0" as a server error, and toast either its msg or the generic network error
	 * text. The comment branch ignores failures.
	 */
	@Override
	public void onAsyncTaskFinish(String tag, Object result) {
		if (isFinishing()) {
			return;
		}

		if ("detail".equals(tag)) {
			BookDetailResponse detailResponse = (BookDetailResponse) result;
			if (detailResponse != null) {
				// Only ret "0" counts as success; the views are then filled straight from the
				// response.
				if ("0".equals(detailResponse.getRet())) {
					contentWidget.showContent();

					// Kept for the more-comments button, which passes it on through the app cache.
					this.detailResponse = detailResponse;

					// The update time is stored in storeBook, so later intents that carry the book
					// include it.
					if ((detailResponse.getLastupdateinfo() != null)
							&& (!TextUtils.isEmpty(detailResponse
									.getLastupdateinfo().getUpdatetime()))) {
						storeBook.setLastupdate(detailResponse
								.getLastupdateinfo().getUpdatetime());
					}

					Picasso.with(this).load(detailResponse.getImage())
							.into(coverImage);

					authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					authorText.setText(detailResponse.getAuthor());
					starText.setText("星级: ");
					// Stars come from the raw count strings; for example, 30 praises and 10 eggs
					// give 4.
					int stars = calcStars(detailResponse.getPraisescount(),
							detailResponse.getEggscount());
					ratingBar.setRating(stars);
					totalViewsText.setText("人气: "
							+ detailResponse.getTotalviews());
					categoryText.setText("分类: "
							+ detailResponse.getCategoryname());
					wordTotalText.setText("字数: "
							+ detailResponse.getWordtotal());
					finishFlagText
							.setText("状态: "
									+ ("0".equals(detailResponse.getFinishflag()) ? "连载中"
											: "已完结"));

					if (detailResponse.getLastupdateinfo() != null) {
                        // A blank or non-numeric time leaves the label as it is.
                        if (!TextUtils.isEmpty(detailResponse.getLastupdateinfo().getUpdatetime())
                                && TextUtils.isDigitsOnly(detailResponse.getLastupdateinfo().getUpdatetime())) {
                            String updatetimeStr = detailResponse.getLastupdateinfo().getUpdatetime();
                            // The server time is in seconds, and multiplying by 1000 gives the
                            // milliseconds Date expects, so "1500" becomes 1500000 ms.
                            long updatetime = Long.parseLong(updatetimeStr) * 1000l;

                            // Formatted in the device's default locale and time zone.
                            String localupdatetimeStr = new SimpleDateFormat(
                                    "yyyy/MM/dd HH:mm").format(new Date(updatetime));

                            lastUpdateText.setText("最近更新: " + localupdatetimeStr);
                        }

                        // The last chapter button shows only when the update info carries a
                        // non-empty chapter id.
                        lastChapterId = detailResponse.getLastupdateinfo().getChapterid();
						if (!TextUtils.isEmpty(lastChapterId)) {
							lastChapterButton.setVisibility(View.VISIBLE);
							lastChapterButton.setText(detailResponse.getLastupdateinfo().getChaptertitle());
						} else {
							lastChapterButton.setVisibility(View.GONE);
						}
					} else {
						lastChapterButton.setVisibility(View.GONE);
					}
					descriptionText.setText(detailResponse.getDescription());

					// The raw strings are stored before display formatting, so calcStars can reuse
					// them after a vote.
					praisesCount = detailResponse.getPraisescount();
					if (!TextUtils.isEmpty(detailResponse.getPraisescount())) {
						String praisesStr = detailResponse.getPraisescount();
						long praises = Long.parseLong(praisesStr);
						// Counts above 10000 are shown in units of ten thousand with the 万 suffix,
						// truncated: 123456 becomes "12万", while exactly 10000 stays "10000".
						if (praises > 10000) {
							praisesStr = Long.toString(praises / 10000) + "万";
						}
						likeText.setText("点赞 " + praisesStr);
					}

					eggsCount = detailResponse.getEggscount();
					if (!TextUtils.isEmpty(detailResponse.getEggscount())) {
						String eggsStr = detailResponse.getEggscount();
						long eggs = Long.parseLong(eggsStr);
						if (eggs > 10000) {
							eggsStr = Long.toString(eggs / 10000) + "万";
						}
						dislikeText.setText("扔鸡蛋 " + eggsStr);
					}

					if (!TextUtils.isEmpty(detailResponse.getMorecount())) {
						String forceUpdateStr = detailResponse.getMorecount();
						long forceUpdates = Long.parseLong(forceUpdateStr);
						if (forceUpdates > 10000) {
							forceUpdateStr = Long.toString(forceUpdates / 10000)
									+ "万";
						}
						forceUpdateText.setText("催更 " + forceUpdateStr);
					}

					// The server's related books replace any earlier list; an empty or missing
					// list hides the block.
					relatedBooks = detailResponse.getRelatedbookinfo();
					if (relatedBooks != null && relatedBooks.size() > 0) {
						recommendLayout.setVisibility(View.VISIBLE);
						recommendList
								.setAdapter(new StoreBookAdapter(this, relatedBooks));
					} else {
						recommendLayout.setVisibility(View.GONE);
					}

					BookCatalogCache shelfManager = BookCatalogCache.getInstance(this);
					ShelfBook shelfBook = shelfManager.getShelfBook(storeBook
							.getBookid());
					if (shelfBook != null) {
						favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));
					} else {
						favoriteButton.setText(getString(ResourceUtil.getStringId(context, "insert_into_bookshelf")));
					}

					// Comments load only after a successful detail response, and an ad is placed
					// last.
					loadComments();

					loadAds();
				} else {
					contentWidget.showEmpty();

					String msg = detailResponse.getMsg();
					APUtil.toast(this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
				}
			} else {
				contentWidget.showEmpty();

				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		} else if ("comment".equals(tag)) {
			// A failed comment response is ignored and leaves the comment views as they were.
			BookReviewListResponse reviewsResponse = (BookReviewListResponse) result;
			if (reviewsResponse != null
					&& "0".equals(reviewsResponse.getRet())) {
				String totoalReviewsStr = reviewsResponse
						.getBookreviewtotoal();
				if (!TextUtils.isEmpty(totoalReviewsStr)) {
					commentCountText.setText("共" + totoalReviewsStr + "条");
				} else {
					commentCountText.setText("");
				}

				reviews = reviewsResponse.getBookreviewlistinfo();
				if (reviews != null && reviews.size() > 0) {
					commentLayout.setVisibility(View.VISIBLE);
					commentList.setAdapter(new CommentListAdapter(this,
							reviews));
				} else {
					commentLayout.setVisibility(View.GONE);
				}

				// Any non-empty next page marker shows the more-comments block.
				String nextpage = reviewsResponse.getNextpage();
				if (!TextUtils.isEmpty(nextpage)) {
					moreCommentLayout.setVisibility(View.VISIBLE);
				} else {
					moreCommentLayout.setVisibility(View.GONE);
				}
			}
		} else if ("like".equals(tag)) {
			// The progress dialog shown by onClick closes first, whatever the outcome.
			AddBookPraiseResponse likeResponse = (AddBookPraiseResponse) result;
			dismissProgressDialog();
			if (likeResponse != null) {
				if ("0".equals(likeResponse.getRet())) {
					// Only a returned count updates the label and the stars; the success toast
					// shows either way.
					if (!TextUtils.isEmpty(likeResponse.getPraisescount())) {
						praisesCount = likeResponse.getPraisescount();

						String praisesStr = likeResponse.getPraisescount();
						long praises = Long.parseLong(praisesStr);
						if (praises > 10000) {
							praisesStr = Long.toString(praises / 10000) + "万";
						}
						likeText.setText("点赞 " + praisesStr);

						// Combines the new praise count with the last known egg count.
						int stars = calcStars(praisesCount, eggsCount);
						ratingBar.setRating(stars);
					}

					APUtil.toast(this, "点赞成功", Toast.LENGTH_SHORT);
				} else {
					String msg = likeResponse.getMsg();
					APUtil.toast(this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
				}
			} else {
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		} else if ("dislike".equals(tag)) {
			AddBookEggResponse eggResponse = (AddBookEggResponse) result;
			dismissProgressDialog();
			if (eggResponse != null) {
				if ("0".equals(eggResponse.getRet())) {
					if (!TextUtils.isEmpty(eggResponse.getEggscount())) {
						eggsCount = eggResponse.getEggscount();

						String eggsStr = eggResponse.getEggscount();
						long eggs = Long.parseLong(eggsStr);
						if (eggs > 10000) {
							eggsStr = Long.toString(eggs / 10000) + "万";
						}
						dislikeText.setText("扔鸡蛋 " + eggsStr);

						// Combines the new egg count with the last known praise count.
						int stars = calcStars(praisesCount, eggsCount);
						ratingBar.setRating(stars);
					}

					APUtil.toast(this, "扔鸡蛋成功", Toast.LENGTH_SHORT);
				} else {
					String msg = eggResponse.getMsg();
					APUtil.toast(this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
				}
			} else {
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		} else if ("force_update".equals(tag)) {
			// Only the update counter label is refreshed here; the rating does not use this count.
			BookMoreResponse moreResponse = (BookMoreResponse) result;
			dismissProgressDialog();
			if (moreResponse != null) {
				if ("0".equals(moreResponse.getRet())) {
					if (!TextUtils.isEmpty(moreResponse.getMorecount())) {
						String forceUpdateStr = moreResponse.getMorecount();
						long forceUpdates = Long.parseLong(forceUpdateStr);
						if (forceUpdates > 10000) {
							forceUpdateStr = Long
									.toString(forceUpdates / 10000) + "万";
						}
						forceUpdateText.setText("催更 " + forceUpdateStr);
					}

					APUtil.toast(this, "催更成功", Toast.LENGTH_SHORT);
				} else {
					String msg = moreResponse.getMsg();
					APUtil.toast(this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
				}
			} else {
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		} else if ("add_book_list".equals(tag)) {
			// Only the ret code matters here; nothing from the body is shown.
			JsonResponse bookListResponse = (JsonResponse) result;
			dismissProgressDialog();
			if (bookListResponse != null) {
				if ("0".equals(bookListResponse.getRet())) {
					APUtil.toast(this, "加入书单成功", Toast.LENGTH_SHORT);
				} else {
					String msg = bookListResponse.getMsg();
					APUtil.toast(this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg,
                            Toast.LENGTH_SHORT);
				}
			} else {
				APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Called by the content widget to retry. Without a network it goes straight back to the empty
	 * state with a toast.
	 */
	@Override
	public void onContentReload() {
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadDetail();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
	}

	/**
	 * Picks the loader by source. Own-server books use a SimpleJsonTask tagged "detail". Foreign
	 * books run a Runnable on a new thread chosen by server tag ("sougou", "baidu" or any other),
	 * and each Runnable ends in its static on...Loaded method on the UI thread.
	 */
	private void loadDetail() {
		if (!storeBook.isForeignServer()) {
			BookDetailRequest req = new BookDetailRequest(this);
			req.setBookid(storeBook.getBookid());

			SimpleJsonTask
					.from(this, "detail", this)
					.configAndExecute(req, BookDetailResponse.class);
		} else {
			if ("sougou".equals(storeBook.getServertag())) {
				Thread thread = new Thread(new SouGouDetailTask(this));
				thread.start();
			} else if ("baidu".equals(storeBook.getServertag())) {
				Thread thread = new Thread(new BaiduDetailTask(this));
				thread.start();
			} else {
				Thread thread = new Thread(new DefaultDetailTask(this));
				thread.start();
			}
		}
	}

	/**
	 * Always requests page "1", so a reload after adding a comment starts again from the top.
	 */
	private void loadComments() {
		BookReviewListRequest req = new BookReviewListRequest(this);
		req.setBookid(storeBook.getBookid());
		req.setPage("1");

		SimpleJsonTask.from(this, "comment", this)
				.configAndExecute(req, BookReviewListResponse.class);
	}

	/**
	 * Removes the book from the shelf when it is there and adds it otherwise, then flips the
	 * favourite label to match. Both branches set the shelf-changed flag in AppHolder.
	 */
	private void toggleBookshelf() {
		BookCatalogCache shelfManager = BookCatalogCache.getInstance(this);

		ShelfBook book = shelfManager.getShelfBook(storeBook.getBookid());
		if (book != null) {
			shelfManager.removeShelfBook(book.getBookid());

			AppHolder.getInstance(this).setShelfChanged(true);

			APUtil.toast(this, "已移出书架", Toast.LENGTH_SHORT);
			favoriteButton.setText(getString(ResourceUtil.getStringId(context, "insert_into_bookshelf")));

			// Cleanup after removal: unfinished download tasks of this book are cancelled, then
			// its database entry, its downloaded file and the -journal file beside it are deleted.
			// A failure is logged and stops the remaining steps but does not undo the shelf
			// removal.
			try {
				List<BaseTask> list = AppHolder.getInstance(this).getTaskManager()
						.getTasks("type_download_book");
				for (int i = 0; i < list.size(); i++) {
					// Every task under "type_download_book" is cast to DownloadBookTask, so only
					// that type may be registered under the tag.
					DownloadBookTask task = (DownloadBookTask) list.get(i);
					if (!task.isFinished() && book.getBookid().equals(task.bookId)) {
						task.cancel();
					}
				}

				// The path is the download directory plus the name derived from the book id; it
				// serves as both the database key and the file path.
				String bookPath = BookHelper.getBookDownloadDir(this)
						+ File.separator
						+ BookHelper.getBookDownloadName(book.getBookid());
				DBManager.with(this).remove(bookPath);

				File bookFile = new File(bookPath);
				bookFile.delete();

				// File.delete returns false rather than throwing when the file is absent, so a
				// book that was never downloaded passes through here.
				File journalFile = new File(bookPath + "-journal");
				journalFile.delete();
			} catch (Exception e) {
				LogUtil.x(e);
			}
		} else {
			// The local shelf add happens first, so the label and flag change at once; a
			// ShelfAddTask is then queued with a separate ShelfBook built from the same store
			// book.
			shelfManager.addShelfBook(ShelfBook.fromStoreBook(storeBook));

			AppHolder.getInstance(this).setShelfChanged(true);

			APUtil.toast(this, "已加入书架", Toast.LENGTH_SHORT);
			favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));

			ShelfAddTask shelfTask = new ShelfAddTask(context,
					ShelfBook.fromStoreBook(storeBook));
			AppHolder.getInstance(context).getTaskManager().addTask(shelfTask);
		}
	}

	/**
	 * Queues a download of this book and adds the book to the shelf first when it is not there. If
	 * the book is on the shelf and an unfinished task with the same id exists, the user only gets
	 * a toast, so this method does not start a second running task for one book.
	 */
	private void downloadBook() {
		boolean enqueue = false;
		BookCatalogCache shelfManager = BookCatalogCache.getInstance(this);
		ShelfBook book = shelfManager.getShelfBook(storeBook.getBookid());
		if (book != null) {
			boolean found = false;
			List<BaseTask> list = AppHolder.getInstance(this).getTaskManager().getTasks("type_download_book");
			for (int i = 0; i < list.size(); i++) {
				DownloadBookTask task = (DownloadBookTask) list.get(i);
				if (!task.isFinished() && task.bookId.equals(storeBook.getBookid())) {
					found = true;
					break;
				}
			}
			// No unfinished task was found, so a new one is queued below.
			if (!found) {
				enqueue = true;
				APUtil.toast(this, "已加入书架，请在书架中点击阅读", Toast.LENGTH_SHORT);
			} else {
				APUtil.toast(this, "正在下载", Toast.LENGTH_SHORT);
			}
		} else {
			// A book not on the shelf is always added and queued, and the favourite label switches
			// to the remove form.
			enqueue = true;
			shelfManager.addShelfBook(ShelfBook.fromStoreBook(storeBook));

			AppHolder.getInstance(this).setShelfChanged(true);
			favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));
		}

		// The task is submitted to the executor of the pool tagged "tag_pool_download".
		if (enqueue) {
			DownloadBookTask task = new DownloadBookTask(this,
					ShelfBook.fromStoreBook(storeBook));
			AppHolder.getInstance(this).getTaskManager().submitTask(task,
					APThreadPool.getInstanceByTag("tag_pool_download").getExecutor());
			APUtil.toast(this, "已加入书架下载列表", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Each call destroys and removes the previous AdView, then appends a new one to the container
	 * and repoints adView to it, so onDestroy destroys the only one left.
	 */
	final void loadAds() {
		if (adView != null) {
			adView.destroy();
			((LinearLayout) findViewById(ResourceUtil.getId(context, "layout_ads_container"))).removeView(adView);
		}
		// The new view is appended to the container with full width and wrap-content height.
		adView = new AdView(context, "YOUR_AD_PLACE_ID");
		adView.setListener(new AdListener(this));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		((LinearLayout) findViewById(ResourceUtil.getId(context, "layout_ads_container")))
				.addView(adView, params);
	}

	/**
	 * No action bar items are handled here.
	 */
	@Override
	public void onAction(APActionBar actionBar, int itemId, View itemView) {
	}

	/**
	 * The up arrow closes this page.
	 */
	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	/**
	 * Handles returns for the four request codes; any other code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (SIGN_IN_FOR_COMMENT_REQUEST == requestCode) {
			if (AppHelper.isSignedIn(this)) {
				openAddComment();
			}
		} else if (ADD_COMMENT_REQUEST == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				loadComments();
			}
		} else if (CATALOG_REQUEST == requestCode) {
			// a chapter or bookmark was picked in the catalog
			if (4001 == resultCode) {
				if (data != null) {
					// When no loader filled catalog, the catalog screen's cached copy is taken and
					// removed from the cache; saveCatalogCache then puts it back before the reader
					// starts.
					if (catalog == null) {
						BookCatalog cat = (BookCatalog) AppHolder.getInstance(this).getCache().get(
								"book_catalog");
						AppHolder.getInstance(this).getCache().remove(
								"book_catalog");
						catalog = cat;
					}

					// A picked chapter wins over a bookmark; the bookmark's last-position chapter
					// id is used only when no chapter came back.
					BookCatalogItem chapterItem = data
							.getParcelableExtra("chapter");
					if (chapterItem != null) {
						Intent intent = new Intent(this,
								BookReaderActivity.class);
						intent.putExtra("from", "from_book_online");
						intent.putExtra("store_book", storeBook);
						intent.putExtra("chapter_id",
								chapterItem.getChapterId());
						saveCatalogCache();
						startActivity(intent);
					} else {
						Bookmark bookmarkItem = data
								.getParcelableExtra("bookmark");
						if (bookmarkItem != null) {
							Intent intent = new Intent(this,
									BookReaderActivity.class);
							intent.putExtra("from", "from_book_online");
							intent.putExtra("store_book", storeBook);
							intent.putExtra("chapter_id",
									bookmarkItem.getLastpositionChapterId());
							saveCatalogCache();
							startActivity(intent);
						}
					}
				}
			}
		} else if (ADD_BOOK_LIST_REQUEST == requestCode) {
			// Sign-in may have been cancelled, so the request is sent only when the user is now
			// signed in.
			if (AppHelper.isSignedIn(this)) {
                addToBookList();
			}
		}
	}

	/**
	 * Binds every view and listener. Data loading is left to onResume(true), and a missing book
	 * exits before any view is bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(context, "activity_book_detail"));

		Intent intent = getIntent();
		if (intent != null) {
			// A missing intent or a missing extra both end in finish, which keeps storeBook
			// non-null for every other method.
			storeBook = intent.getParcelableExtra("store_book");
		}
		if (storeBook == null) {
			finish();
			return;
		}

		// History is written on its own thread and reads only storeBook, which is set above.
		Thread thread = new Thread(new HistoryRecorder(this));
		thread.start();

		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(storeBook.getTitle());
		actionBar.setOnActionBarListener(this);
		contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
		coverImage = (ImageView) findViewById(ResourceUtil.getId(context, "image_cover"));
		authorText = (TextView) findViewById(ResourceUtil.getId(context, "text_author"));
		starText = (TextView) findViewById(ResourceUtil.getId(context, "text_star"));
		ratingBar = (RatingBar) findViewById(ResourceUtil.getId(context, "ratingbar_star"));
		totalViewsText = (TextView) findViewById(ResourceUtil.getId(context, "text_totalviews"));
		categoryText = (TextView) findViewById(ResourceUtil.getId(context, "text_category"));
		wordTotalText = (TextView) findViewById(ResourceUtil.getId(context, "text_wordtotal"));
		finishFlagText = (TextView) findViewById(ResourceUtil.getId(context, "text_finishflag"));
		lastUpdateText = (TextView) findViewById(ResourceUtil.getId(context, "text_lastupdate"));
		descriptionText = (TextView) findViewById(ResourceUtil.getId(context, "text_description"));
        addBookListText = (TextView) findViewById(ResourceUtil.getId(context, "text_add_book_list"));
		readButton = (Button) findViewById(ResourceUtil.getId(context, "btn_book_read"));
		favoriteButton = (Button) findViewById(ResourceUtil.getId(context, "btn_book_favorite"));
		downloadButton = (Button) findViewById(ResourceUtil.getId(context, "btn_book_download"));
		catalogButton = (Button) findViewById(ResourceUtil.getId(context, "btn_catalog"));
		lastChapterButton = (Button) findViewById(ResourceUtil.getId(context, "btn_last_chapter"));
		optionsLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_options"));
		likeText = (TextView) findViewById(ResourceUtil.getId(context, "text_like"));
		dislikeText = (TextView) findViewById(ResourceUtil.getId(context, "text_dislike"));
		shareText = (TextView) findViewById(ResourceUtil.getId(context, "text_share"));
		forceUpdateText = (TextView) findViewById(ResourceUtil.getId(context, "text_force_update"));
		recommendLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_recommend"));
		recommendList = (ListLayout) findViewById(ResourceUtil.getId(context, "list_recommend"));

		commentTopLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_comment_top"));
		commentCountText = (TextView) findViewById(ResourceUtil.getId(context, "text_comment_count"));
		addCommentButton = (Button) findViewById(ResourceUtil.getId(context, "btn_add_comment"));
		commentLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_comment"));
		commentList = (ListLayout) findViewById(ResourceUtil.getId(context, "list_comment"));
		moreCommentLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_more_comment"));
		moreCommentButton = (Button) findViewById(ResourceUtil.getId(context, "btn_more_comment"));

		// Each listener registered here is the activity itself, so onClick and onItemClick tell
		// the sources apart by identity.
		contentWidget.setOnContentListener(this);
		authorText.setOnClickListener(this);
        addBookListText.setOnClickListener(this);
		readButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		catalogButton.setOnClickListener(this);
		lastChapterButton.setOnClickListener(this);
		likeText.setOnClickListener(this);
		dislikeText.setOnClickListener(this);
		shareText.setOnClickListener(this);
		forceUpdateText.setOnClickListener(this);
		recommendList.setOnItemClickListener(this);
		addCommentButton.setOnClickListener(this);
		commentList.setOnItemClickListener(this);
		moreCommentButton.setOnClickListener(this);
	}

	/**
	 * Destroys the ad before the base teardown; an exception from it is swallowed, so
	 * super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Only recommend items open anything: a new detail page for the picked book. Comment list
	 * clicks arrive here too and do nothing.
	 */
	@Override
	public void onItemClick(ListLayout parent, int position, View view) {
		if (recommendList == parent) {
			// The position is checked against the current list size before indexing.
			if (relatedBooks != null && position < relatedBooks.size()) {
				StoreBook sb = relatedBooks.get(position);

				Intent intent = new Intent(this, BookDetailActivity.class);
				intent.putExtra("store_book", sb);
				startActivity(intent);
			}
		}
	}

	/**
	 * On gaining focus, a sougou book that already carries md and a last chapter is rendered
	 * straight from the passed StoreBook; any other book is reloaded from the network. Losing
	 * focus does nothing. The direct path uses the same layout as onSouGouCatalogLoaded but builds
	 * no catalog.
	 */
	@Override
	protected void onResume(boolean hasFocus) {
		if (hasFocus) {
			if (storeBook.isSouGouBook() && storeBook.getMd() != null
					&& storeBook.getLastChapter() != null) {

				contentWidget.showContent();

				Picasso.with(this).load(storeBook.getImage()).into(coverImage);

				authorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				authorText.setText(storeBook.getAuthor());
				String categoryName = "";
				if (!TextUtils.isEmpty(storeBook.getCategoryname())) {
					categoryName = storeBook.getCategoryname();
				}
				starText.setText("分类: " + categoryName);
				ratingBar.setRating(0f);
				ratingBar.setVisibility(View.GONE);
				totalViewsText.setText("状态: "
						+ ("0".equals(storeBook.getFinishflag()) ? "连载中"
								: "已完结"));
				categoryText.setText("");

				wordTotalText.setText("");

				finishFlagText.setText("");

				descriptionText.setText(storeBook.getDescription());

				// Here lastupdate is parsed as milliseconds without scaling, unlike the seconds
				// value of the detail response; a non-numeric value leaves the label unchanged.
				if (storeBook.getLastupdate() != null) {
					try {
						long updatetime = Long.parseLong(storeBook
								.getLastupdate());
						String localupdatetimeStr = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm")
								.format(new Date(updatetime));

						lastUpdateText.setText("最近更新: " + localupdatetimeStr);
					} catch (Exception e) {
					}
				}

				optionsLayout.setVisibility(View.GONE);

				commentTopLayout.setVisibility(View.GONE);

				if (storeBook.getLastChapter() != null) {
					ChapterInfo lastChapter = storeBook.getLastChapter();

					// The chapter id comes from the stored ChapterInfo's chapterid, not from a
					// catalog entry.
					lastChapterId = lastChapter.getChapterid();
					lastChapterButton.setVisibility(View.VISIBLE);
					lastChapterButton.setText(lastChapter.getChaptertitle());
				} else {
					lastChapterButton.setVisibility(View.GONE);
				}

				BookCatalogCache shelfManager = BookCatalogCache.getInstance(this);
				ShelfBook shelfBook = shelfManager.getShelfBook(storeBook.getBookid());
				if (shelfBook != null) {
					favoriteButton.setText(getString(ResourceUtil.getStringId(context, "remove_from_bookshelf")));
				} else {
					favoriteButton.setText(getString(ResourceUtil.getStringId(context, "insert_into_bookshelf")));
				}

				// The same-author search fills the recommendations even though no network detail
				// load runs on this path.
				searchByAuthor(storeBook.getAuthor());

				loadAds();
			} else {
                // Otherwise the network check comes first, as in onContentReload.
                if (APUtil.isNetConnected(this)) {
                    contentWidget.showLoading();
                    loadDetail();
                } else {
                    contentWidget.showEmpty();
                    APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                }
			}
		}
	}

    /**
     * Opens the comment screen for this book id; a RESULT_OK return reloads the comments.
     */
    private void openAddComment() {
        Intent intent = new Intent(this, AddCommentForBookActivity.class);
        intent.putExtra("book_id", storeBook.getBookid());
        startActivityForResult(intent, ADD_COMMENT_REQUEST);
    }

    /**
     * Adds this book to the user's book list on the server. The item uses the book id, replaced by
     * md for sougou books that have one, and a type derived from the server tag. The response
     * returns under "add_book_list", where the progress dialog is closed.
     */
    private void addToBookList() {
        UserInfo userInfo = UserInfo.readFromLocal(context);
        AddBookListRequest request = new AddBookListRequest(this);
        request.setUid(userInfo.getUid());

        UserBookListItem bookListItem = new UserBookListItem();
        bookListItem.setId(storeBook.getBookid());
        bookListItem.setTitle(storeBook.getTitle());
        bookListItem.setAuthor(storeBook.getAuthor());
        bookListItem.setImage(storeBook.getImage());
        if (storeBook.isSouGouBook() && (!TextUtils.isEmpty(storeBook.getMd()))) {
            bookListItem.setId(storeBook.getMd());
        }
        bookListItem.setType(BookTypeUtil.getType(storeBook.getServertag(), null, BookConverter.getDefault()));

        // The request takes a list, here holding one item.
        List<UserBookListItem> bookListItems = new ArrayList<UserBookListItem>();
        bookListItems.add(bookListItem);

        request.setBookinfo(bookListItems);

        showProgressDialog(getString(ResourceUtil.getStringId(context,
                "net_loading")));

        SimpleJsonTask
                .from(this, "add_book_list", this)
                .configAndExecute(request, JsonResponse.class);
    }

    /**
     * Clears any cached catalog first and then stores the current one only if it has a chapter
     * list, so a stale catalog of another book is never left for the screen opened next.
     */
    private void saveCatalogCache() {
        AppHolder.getInstance(this).getCache().remove(
                "book_catalog");
        if (catalog != null && catalog.getChapterList() != null) {
            AppHolder.getInstance(this).getCache().put(
                    "book_catalog",
                    catalog);
        }
    }

	/**
	 * Records the opened book in the browsing history. It runs before the views are found, so it
	 * touches none.
	 */
	static class HistoryRecorder implements Runnable {
		private final BookDetailActivity activity;

		HistoryRecorder(BookDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Passes the activity as context and the store book read from the intent.
			BookHistoryManager.getInstance(activity).addBook(activity.storeBook);
		}
	}

	/** Fetches the sougou directory of the book and hands it to onSouGouCatalogLoaded. */
	static class SouGouDetailTask implements Runnable {
		private final BookDetailActivity activity;

		SouGouDetailTask(BookDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// A blocking fetch by book id and md on the worker thread; md can still be empty when
			// the store entry lacked it.
			final SouGouBookDirResponse response = BookDataUtil.getSouGouDir(
					activity.storeBook.getBookid(), activity.storeBook.getMd());
			// Views may be touched only on the UI thread, so the result is posted there and
			// dropped if the activity is finishing.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						onSouGouCatalogLoaded(activity, response);
					}
				}
			});
		}
	}

	/** Fetches the baidu catalog of the book and hands it to onBaiduCatalogLoaded. */
	static class BaiduDetailTask implements Runnable {
		private final BookDetailActivity activity;

		BaiduDetailTask(BookDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// This source needs only the book id.
			final BaiDuBookCatalogResponse response = BookDataUtil.getBaiduCatalog(activity.storeBook.getBookid());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						onBaiduCatalogLoaded(activity, response);
					}
				}
			});
		}
	}

	/** Fetches the catalog of a book of another source and hands it to onCatalogLoaded. */
	static class DefaultDetailTask implements Runnable {
		private final BookDetailActivity activity;

		DefaultDetailTask(BookDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The server tag picks the source inside BookDataUtil; a null or empty list leads to
			// the empty state.
			final List<BookCatalogItem> list = BookDataUtil.getSourceCatalog(
					activity.storeBook.getServertag(), activity.storeBook.getBookid());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						onCatalogLoaded(activity, list);
					}
				}
			});
		}
	}

	/** Searches sougou for the author's books and hands them to onSouGouSearchLoaded. */
	static class AuthorSearchTask implements Runnable {
		private final BookDetailActivity activity;
		private final String author;

		AuthorSearchTask(BookDetailActivity activity, String author) {
			this.activity = activity;
			this.author = author;
		}

		@Override
		public void run() {
			// Fetches page 1 of results for the author's name; the author is passed on so results
			// can be filtered to exact matches.
			final SouGouSearchBookResponse response = BookSearchUtil.searchSouGou(author, 1);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						onSouGouSearchLoaded(activity, author, response);
					}
				}
			});
		}
	}

	/** An ad that fails to load leaves the container empty. */
	static class AdListener implements AdViewListener {
		/**
		 * Keeps no reference to the activity it receives.
		 */
		AdListener(BookDetailActivity activity) {
		}

		@Override
		public void onAdFailed(String reason) {
		}
	}

	/** Offers the search results for the book's title in place of the detail that failed. */
	static class SearchConfirmListener extends OnDialogClickListener {
		private final BookDetailActivity activity;

		SearchConfirmListener(BookDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Closes the prompt, opens the title search and finishes this page, so Back from the
			// results skips it.
			dialog.dismiss();
			Intent intent = new Intent(activity, BookSearchResultActivity.class);
			intent.putExtra("key_search", activity.storeBook.getTitle());
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Only closes the prompt, which leaves the detail page in its empty state.
	 */
	static class SearchCancelListener extends OnDialogClickListener {
		SearchCancelListener(BookDetailActivity activity) {
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}
}
