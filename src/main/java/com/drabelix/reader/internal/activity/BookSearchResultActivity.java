/*
 * Shows the search results for the keyword in the "key_search" extra, merged from several sources
 * into one pull-to-refresh list. Each search first sends an EstimateIllegalRequest for the
 * keyword. Only a response with ret "0" resets currentPage to 1 and starts SearchRunnable on a
 * background thread. That thread queries SouGou, the server list, BookSearchUtil.search and the
 * zwzx search, then posts everything to onSearchResult on the UI thread. Load-more runs
 * SearchMoreRunnable, which fetches SouGou page currentPage and appends it through onMoreResult.
 * When fuzzy is off and nothing is found, a dialog offers to turn fuzzy on and search again.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.APPromptDialog.OnDialogClickListener;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.adapter.BookSearchAdapter;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.BookSearchUtil;
import com.drabelix.reader.internal.util.DrawableUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.ZWZXBook;
import com.drabelix.reader.internal.json.request.EstimateIllegalRequest;
import com.drabelix.reader.internal.json.request.SearchBookListRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.response.SearchBookListResponse;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

public class BookSearchResultActivity extends BaseActivity implements AdapterView.OnItemClickListener, APAsyncTask.OnAsyncTaskListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {
    /**
     * Read from the "server_type" extra, and 5001 when that extra is absent.
     */
    protected int serverType;
    private APActionBar actionBar;
    ContentWidget contentWidget;
    BookSearchAdapter adapter;
    List<StoreBook> storeBooks;
    private List<ZWZXBook> zwzxBooks;
    /**
     * Set only in the "more" branch of onAsyncTaskFinish, where an empty value turns load-more
     * off.
     */
    private String nextPage;
    PTRListView listView;
    /**
     * The SouGou page to request next. It is reset to 1 when a keyword check passes, and it goes
     * up by one each time a page total shows that more pages remain.
     */
    int currentPage;
    String keyword;
    private String searchType;
    /**
     * Comes from the "is_fuzzy" extra and is otherwise set only by enableFuzzy. It is read by
     * filterBooks and by the zwzx loop in SearchRunnable.
     */
    boolean fuzzy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this.context, "activity_book_search_result"));
        Intent intent = this.getIntent();
        if(intent != null) {
            this.keyword = intent.getStringExtra("key_search");
            this.searchType = intent.getStringExtra("search_type");
            // A missing or empty "search_type" extra falls back to "0".
            if(TextUtils.isEmpty(this.searchType)) {
                this.searchType = "0";
            }

            this.serverType = intent.getIntExtra("server_type", 5001);
            this.fuzzy = intent.getBooleanExtra("is_fuzzy", false);
        }

        // Later code calls keyword.equals in several places, so a missing keyword closes the
        // screen before any view is wired.
        if(this.keyword == null) {
            this.finish();
        } else {
            this.actionBar = (APActionBar)this.findViewById(ResourceUtil.getId(this.context, "action_bar"));
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setTitle("搜索: " + this.keyword);
            this.actionBar.setOnActionBarListener(this);
            this.contentWidget = (ContentWidget)this.findViewById(ResourceUtil.getId(this.context, "content_widget"));
            this.listView = (PTRListView)this.findViewById(ResourceUtil.getId(this.context, "list_view"));
            this.contentWidget.setOnContentListener(this);
            // The adapter holds these exact list objects. Later code therefore refills them with
            // clear and addAll and then calls notifyDataSetChanged, instead of assigning new
            // lists.
            this.storeBooks = new ArrayList();
            this.zwzxBooks = new ArrayList();
            this.adapter = new BookSearchAdapter(this, this.storeBooks, this.zwzxBooks);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnRefreshListener(this);
            this.listView.setOnItemClickListener(this);
            this.listView.setEnableRefresh(true);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StoreBook info;
        // zwzx books occupy the first adapter positions and open a web page built from their book
        // id. Any later position is cast to StoreBook and sent to BookDetailActivity. For example,
        // with 2 zwzx books, position 1 is still a zwzx book and position 2 opens a detail screen.
        if(this.adapter.getZwzxBookCount() > 0 && position < this.adapter.getZwzxBookCount()) {
            DrawableUtil.openUrl(this, "http://ktxx.ikanshu.cn/book/" + ((ZWZXBook)this.adapter.getItem(position)).getBookid() + ".html");
        } else {
            info = (StoreBook)this.adapter.getItem(position);
            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("store_book", info);
            this.startActivity(intent);
        }

    }

    @Override
    public void onResume(boolean init) {
        // A search runs only when init is true; later resumes keep the current list. When offline,
        // the empty state and a net_error toast are shown instead of loading.
        if(init) {
            if(APUtil.isNetConnected(this)) {
                this.contentWidget.showLoading();
                this.requestSearch();
            } else {
                this.contentWidget.showEmpty();
                APUtil.toast(this, this.getString(ResourceUtil.getStringId(this.context, "net_error")), Toast.LENGTH_SHORT);
            }
        }

    }

    @Override
    public void onActionUp(APActionBar bar) {
        this.finish();
    }

    @Override
    public void onAction(APActionBar bar, int position, View view) {
    }

    // Checks the keyword first; the search itself starts once the check has passed.
    final void requestSearch() {
        EstimateIllegalRequest request = new EstimateIllegalRequest(this);
        request.setBookname(this.keyword);
        // The tag is empty and the listener is LegalCheckListener, so the check result goes to
        // onLegalChecked and not to this activity's onAsyncTaskFinish.
        SimpleJsonTask.from(this, "", new LegalCheckListener(this)).configAndExecute(request, JsonResponse.class);
    }

	@Override
	public void onAsyncTaskFinish(String tag, Object result) {
		// Results are routed by tag. A "refresh" result ends the pull, filters the list and
		// appends it. A "more" result appends the list as returned and sets hasMore from nextpage.
		// Any ret other than "0" toasts msg, or net_error when msg is empty. Results that arrive
		// while the activity is finishing are dropped.
		if(!this.isFinishing()) {
			SearchBookListResponse response;
			if("refresh".equals(tag)) {
				response = (SearchBookListResponse)result;
				this.listView.notifyRefreshComplete();
				this.contentWidget.showContent();
				if(response != null) {
					if("0".equals(response.getRet())) {
						List data = response.getSearchbooklistinfo();
						if(data != null) {
							// filterBooks removes entries from data in place, so the addAll below
							// adds only the books that were kept.
							this.filterBooks(data);
						}

						if(data != null) {
							this.storeBooks.addAll(data);
						}

						this.adapter.notifyDataSetChanged();
					} else {
						String error = response.getMsg();
						APUtil.toast(this, TextUtils.isEmpty(error)?this.getString(ResourceUtil.getStringId(this.context, "net_error")):error, Toast.LENGTH_SHORT);
					}
				} else {
					APUtil.toast(this, this.getString(ResourceUtil.getStringId(this.context, "net_error")), Toast.LENGTH_SHORT);
				}
			} else if("more".equals(tag)) {
				response = (SearchBookListResponse)result;
				this.listView.notifyMoreComplete();
				if(response != null) {
					if("0".equals(response.getRet())) {
						if(response.getSearchbooklistinfo() != null) {
							this.storeBooks.addAll(response.getSearchbooklistinfo());
						}

						this.adapter.notifyDataSetChanged();
						this.nextPage = response.getNextpage();
						// An empty nextpage marks the last page, so load-more is switched off.
						if(TextUtils.isEmpty(this.nextPage)) {
							this.listView.setHasMore(false);
						} else {
							this.listView.setHasMore(true);
						}
					} else {
						String error = response.getMsg();
						APUtil.toast(this, TextUtils.isEmpty(error)?this.getString(ResourceUtil.getStringId(this.context, "net_error")):error, Toast.LENGTH_SHORT);
					}
				} else {
					APUtil.toast(this, this.getString(ResourceUtil.getStringId(this.context, "net_error")), Toast.LENGTH_SHORT);
				}
			}
		}
	}

    @Override
    public void onPTRRefresh() {
        // A pull runs the full check-then-search again. onSearchResult clears storeBooks, so the
        // refresh replaces the list rather than adding to it.
        if(APUtil.isNetConnected(this)) {
            this.requestSearch();
        } else {
            this.listView.notifyRefreshComplete();
            APUtil.toast(this, this.getString(ResourceUtil.getStringId(this.context, "net_error")), Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void onPTRMore() {
        // The SouGou request blocks, so it runs on its own thread. The result comes back through
        // runOnUiThread.
        if(APUtil.isNetConnected(this)) {
            (new Thread(new SearchMoreRunnable(this))).start();
        } else {
            this.listView.notifyMoreComplete();
            APUtil.toast(this, this.getString(ResourceUtil.getStringId(this.context, "net_error")), Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void onContentReload() {
        if(APUtil.isNetConnected(this)) {
            this.contentWidget.showLoading();
            this.requestSearch();
        } else {
            this.contentWidget.showEmpty();
            APUtil.toast(this, this.getString(ResourceUtil.getStringId(this.context, "net_error")), Toast.LENGTH_SHORT);
        }

    }

    // Outside fuzzy mode only books whose title or author equals the keyword are kept.
    final void filterBooks(List<StoreBook> books) {
        // i advances only when the book stays, because remove shifts the later items down one
        // slot. For example, with keyword "A", the list [title A, title B, author A] becomes
        // [title A, author A]. A null list, or fuzzy mode, leaves the input as it is.
        if(!this.fuzzy) {
            if(books != null) {
                int i = 0;

                while(i < books.size()) {
                    StoreBook info = books.get(i);
                    if(!this.keyword.equals(info.getTitle()) && !this.keyword.equals(info.getAuthor())) {
                        books.remove(i);
                    } else {
                        ++i;
                    }
                }
            }

        }
    }

    // Handles the result of the keyword check and starts the search on success.
    static void onLegalChecked(BookSearchResultActivity activity, JsonResponse response) {
        if(response != null) {
            if("0".equals(response.getRet())) {
                // currentPage is set before the thread starts, so SearchRunnable requests SouGou
                // page 1.
                activity.currentPage = 1;
                (new Thread(new SearchRunnable(activity))).start();
            } else {
                // Both a failed check and a null response stop the pull spinner and show the empty
                // state. No search is started in either case.
                activity.listView.notifyRefreshComplete();
                activity.contentWidget.showEmpty();
                String error = response.getMsg();
                APUtil.toast(activity, TextUtils.isEmpty(error)?activity.getString(ResourceUtil.getStringId(activity.context, "net_error")):error, Toast.LENGTH_SHORT);
            }
        } else {
            activity.listView.notifyRefreshComplete();
            activity.contentWidget.showEmpty();
            APUtil.toast(activity, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    // Merges the results of all sources into the list and offers fuzzy search when nothing was found.
    static void onSearchResult(BookSearchResultActivity activity, SearchBookListResponse response,
            SouGouSearchBookResponse souGouResponse, List extraBooks) {
        String pageTotal = null;
        activity.listView.notifyRefreshComplete();
        activity.contentWidget.showContent();
        // The list is rebuilt on every search. zwzxBooks has already been replaced by
        // SearchRunnable just before this call.
        activity.storeBooks.clear();
        // Merge order is SouGou books first, then server books (only when ret is "0"), then
        // extraBooks. Each group is filtered before it is added.
        if(souGouResponse != null) {
            List<StoreBook> souGouBooks;
            if(souGouResponse.getList() != null) {
                souGouBooks = BookConverter.fromSouGouBooks(souGouResponse.getList());
            } else {
                souGouBooks = null;
            }
            activity.filterBooks(souGouBooks);
            if(souGouBooks != null) {
                activity.storeBooks.addAll(souGouBooks);
            }
        }
        if(response != null && "0".equals(response.getRet())) {
            List<StoreBook> data = response.getSearchbooklistinfo();
            activity.filterBooks(data);
            if(data != null) {
                activity.storeBooks.addAll(data);
            }
        }
        if(extraBooks != null && extraBooks.size() > 0) {
            activity.filterBooks(extraBooks);
            activity.storeBooks.addAll(extraBooks);
        }
        activity.adapter.notifyDataSetChanged();
        // Only the SouGou page total decides whether more pages exist. A total that is missing or
        // not a number turns load-more off, as an earlier search's pages are not this one's.
        boolean hasMore = false;
        // The page total comes from getPageTotal, with getPagetotal as the fallback when the first
        // is empty. For example, currentPage 1 with a total of "3" sets hasMore and moves
        // currentPage to 2, the page SearchMoreRunnable asks for next. A total of "1" leaves
        // load-more off.
        if(activity.storeBooks.size() > 0) {
            if(souGouResponse != null) {
                pageTotal = souGouResponse.getPageTotal();
                if(TextUtils.isEmpty(pageTotal)) {
                    pageTotal = souGouResponse.getPagetotal();
                }
            }
            if(!TextUtils.isEmpty(pageTotal)) {
                try {
                    int total = Integer.parseInt(pageTotal);
                    if(activity.currentPage < total) {
                        hasMore = true;
                    }
                } catch (Exception e) {
                }
            }
        }
        activity.listView.setHasMore(hasMore);
        if(hasMore) {
            activity.currentPage++;
        }
        // The prompt appears only while fuzzy is off and the adapter reports no items. Once fuzzy
        // is on, an empty result shows no dialog.
        if(!activity.fuzzy && activity.adapter.getCount() <= 0) {
            APPromptDialog.Builder.from(activity)
                    .setMsg("没有找到，是否开启模糊查找?")
                    .setLeftButton("确定", new FuzzySearchConfirmListener(activity))
                    .setRightButton("取消", new FuzzySearchCancelListener(activity))
                    .create().show();
        }
    }

    // Appends the next page of results.
    static void onMoreResult(BookSearchResultActivity activity, SouGouSearchBookResponse response) {
        String pageTotal = null;
        // The more-spinner stops first, whatever the response holds.
        activity.listView.notifyMoreComplete();
        if(response != null) {
            List<StoreBook> books;
            if(response.getList() != null) {
                books = BookConverter.fromSouGouBooks(response.getList());
            } else {
                books = null;
            }
            // The books are filtered before the size check. A page whose books all fail the exact
            // match therefore adds nothing and leaves currentPage unchanged.
            activity.filterBooks(books);
            if(books != null && books.size() > 0) {
                activity.storeBooks.addAll(books);
                boolean hasMore = false;
                if(response != null) {
                    pageTotal = response.getPageTotal();
                    if(TextUtils.isEmpty(pageTotal)) {
                        pageTotal = response.getPagetotal();
                    }
                }
                if(!TextUtils.isEmpty(pageTotal)) {
                    try {
                        int total = Integer.parseInt(pageTotal);
                        if(activity.currentPage < total) {
                            hasMore = true;
                        }
                    } catch (Exception e) {
                    }
                }
                // setHasMore is called here only when pages remain. A page with no kept books, or
                // a total not above currentPage, leaves the list's flag as it was. For example,
                // with currentPage 2 and total "2", nothing changes.
                if(hasMore) {
                    activity.listView.setHasMore(true);
                    activity.currentPage++;
                }
            }
        }
        activity.adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the SearchRunnable thread, and calls BookSearchUtil.init with the activity context
     * before each search.
     */
    static List searchByKeyword(BookSearchResultActivity activity) {
        BookSearchUtil.init(activity.context);
        return BookSearchUtil.search(activity.keyword);
    }

    /**
     * This is the only code that changes fuzzy after onCreate, and it only ever sets it to true.
     */
    static void enableFuzzy(BookSearchResultActivity activity) {
        activity.fuzzy = true;
    }

    /**
     * Forwards the keyword-check result to onLegalChecked unless the activity is finishing, and
     * ignores the tag.
     */
    static class LegalCheckListener implements APAsyncTask.OnAsyncTaskListener {
        final BookSearchResultActivity activity;

        LegalCheckListener(BookSearchResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAsyncTaskFinish(String tag, Object result) {
            if(!activity.isFinishing()) {
                onLegalChecked(activity, (JsonResponse)result);
            }
        }
    }

    // Asks every source for the keyword, then shows the zwzx books and the merged results.
    static class SearchRunnable implements Runnable {
        final BookSearchResultActivity activity;

        SearchRunnable(BookSearchResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The four source queries run one after another on this background thread. The SouGou
            // query uses currentPage, which onLegalChecked has just set to 1.
            final SouGouSearchBookResponse souGouResponse = BookSearchUtil.searchSouGou(activity.keyword, activity.currentPage);
            SearchBookListRequest request = new SearchBookListRequest(activity);
            request.setKeyword(activity.keyword);
            final SearchBookListResponse serverResponse = request.performRequest(SearchBookListResponse.class);
            final List extraBooks = searchByKeyword(activity);
            // filterBooks takes only StoreBook, so zwzx books are matched here by bookname or
            // authorname instead. Fuzzy mode keeps all of them.
            final List<ZWZXBook> found = new ArrayList<ZWZXBook>();
            List<ZWZXBook> zwzx = BookSearchUtil.searchZwzx(activity.keyword);
            if(zwzx != null) {
                for(ZWZXBook book : zwzx) {
                    if(activity.fuzzy || activity.keyword.equals(book.getBookname()) || activity.keyword.equals(book.getAuthorname())) {
                        found.add(book);
                    }
                }
            }
            // The lists and views are changed only on the UI thread, and not at all if the
            // activity is finishing by then.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!activity.isFinishing()) {
                        activity.zwzxBooks.clear();
                        activity.zwzxBooks.addAll(found);
                        onSearchResult(activity, serverResponse, souGouResponse, extraBooks);
                    }
                }
            });
        }
    }

    /**
     * Fetches SouGou page currentPage off the UI thread. The previous result has already advanced
     * currentPage, so this is the first page not yet shown.
     */
    static class SearchMoreRunnable implements Runnable {
        final BookSearchResultActivity activity;

        SearchMoreRunnable(BookSearchResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            final SouGouSearchBookResponse response = BookSearchUtil.searchSouGou(activity.keyword, activity.currentPage);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!activity.isFinishing()) {
                        onMoreResult(activity, response);
                    }
                }
            });
        }
    }

    // Turns fuzzy mode on and searches again, since the flag only acts on the next filter.
    static class FuzzySearchConfirmListener extends OnDialogClickListener {
        final BookSearchResultActivity activity;

        FuzzySearchConfirmListener(BookSearchResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            enableFuzzy(activity);
            // The loading state is shown before requestSearch, so the content area shows progress
            // while the keyword check runs.
            activity.contentWidget.showLoading();
            activity.requestSearch();
        }
    }

    /**
     * Only dismisses the prompt; fuzzy stays off and the empty list stays as it is.
     */
    static class FuzzySearchCancelListener extends OnDialogClickListener {
        FuzzySearchCancelListener(BookSearchResultActivity activity) {
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }
}
