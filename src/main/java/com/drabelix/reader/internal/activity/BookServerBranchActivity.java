/*
 * Lists the alternative sources of a shelf book so the user can switch to one of them. The
 * ShelfBook arrives in the "item" extra, and the screen closes if that extra is missing. Each load
 * starts SourceListLoader on a background thread. It fetches a SouGouSearchBookResponse for the md
 * currently in use and passes it to onBooksLoaded on the UI thread. onBooksLoaded replaces the
 * list and highlights the current source. Tapping a row returns that row's md as the activity
 * result and closes the screen.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.adapter.BookServerBranchAdapter;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;
import com.drabelix.reader.internal.util.BookSearchUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class BookServerBranchActivity extends BaseActivity implements AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {
    private APActionBar actionBar;
    ContentWidget contentWidget;
    PTRListView listView;
    BookServerBranchAdapter adapter;
    /**
     * The adapter holds this list object, so onBooksLoaded refills it in place rather than
     * assigning a new one.
     */
    List<SouGouBook> books;
    /**
     * Must be non-null once onCreate has passed its check. SourceListLoader and onBooksLoaded both
     * call its getBookmdUsed.
     */
    ShelfBook shelfBook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceUtil.getLayoutId(this.context, "activity_book_server_branch"));
        Intent intent = this.getIntent();
        if(intent != null) {
            this.shelfBook = intent.getParcelableExtra("item");
        }

        if(this.shelfBook != null) {
            this.actionBar = (APActionBar)this.findViewById(ResourceUtil.getId(this.context, "action_bar"));
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setTitle("换源");
            this.actionBar.setOnActionBarListener(this);
            this.contentWidget = (ContentWidget)this.findViewById(ResourceUtil.getId(this.context, "content_widget"));
            this.listView = (PTRListView)this.findViewById(ResourceUtil.getId(this.context, "list_view"));
            this.contentWidget.setOnContentListener(this);
            this.books = new ArrayList();
            this.adapter = new BookServerBranchAdapter(this, this.books);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnRefreshListener(this);
            this.listView.setOnItemClickListener(this);
            this.listView.setEnableRefresh(true);
        } else {
            this.finish();
        }

    }

    @Override
    public void onResume(boolean init) {
        // Loading starts only when init is true. When offline, the empty state and a net_error
        // toast are shown instead.
        if(init) {
            if(APUtil.isNetConnected(this)) {
                this.contentWidget.showLoading();
                this.loadBooks();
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

    /**
     * Overrides a BaseActivity method with an empty body. This screen loads through its own
     * thread, not an async-task callback.
     */
    @Override
    public void onAsyncTaskFinish(String tag, Object result) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as an index into books.
        SouGouBook book = this.books.get(position);
        Intent data = new Intent();
        data.putExtra("md", book.getMd());
        // The caller reads the chosen source from the "md" extra.
        this.setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    public void onPTRRefresh() {
        if(APUtil.isNetConnected(this)) {
            // A pull fetches the whole source list again, and onBooksLoaded replaces the list
            // contents.
            this.loadBooks();
        } else {
            this.listView.notifyRefreshComplete();
            APUtil.toast(this, this.getString(ResourceUtil.getStringId(this.context, "net_error")), Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void onPTRMore() {
        // The source list comes in a single request. Both branches only stop the spinner, and the
        // offline branch also toasts.
        if(APUtil.isNetConnected(this)) {
            this.listView.notifyMoreComplete();
        } else {
            this.listView.notifyMoreComplete();
            APUtil.toast(this, this.getString(ResourceUtil.getStringId(this.context, "net_error")), Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void onContentReload() {
        if(APUtil.isNetConnected(this)) {
            this.contentWidget.showLoading();
            this.loadBooks();
        } else {
            this.contentWidget.showEmpty();
            APUtil.toast(this, this.getString(ResourceUtil.getStringId(this.context, "net_error")), Toast.LENGTH_SHORT);
        }

    }

    private void loadBooks() {
        (new Thread(new SourceListLoader(this))).start();
    }

    // Shows the loaded sources and marks the one the shelf book currently uses.
    static void onBooksLoaded(BookServerBranchActivity activity, SouGouSearchBookResponse response) {
        // Both spinners are stopped whatever the result, so neither stays visible after a load.
        activity.listView.notifyRefreshComplete();
        activity.listView.notifyMoreComplete();
        List<SouGouBook> list = null;
        if(response != null && response.getList() != null) {
            list = response.getList();
        }
        if(list != null) {
            activity.contentWidget.showContent();
            activity.books.clear();
            activity.books.addAll(list);
            // A linear search for the first book whose md equals getBookmdUsed. It ends at -1 when
            // nothing matches or no md is in use. For example, if the md in use matches books[2],
            // the adapter marks position 2.
            int selected = 0;
            while(true) {
                if(selected >= activity.books.size()) {
                    selected = -1;
                    break;
                }
                SouGouBook book = activity.books.get(selected);
                if(activity.shelfBook.getBookmdUsed() != null && activity.shelfBook.getBookmdUsed().equals(book.getMd())) {
                    break;
                }
                selected++;
            }
            activity.adapter.setSelectedPosition(selected);
            activity.adapter.notifyDataSetChanged();
            return;
        }
        // A null response or a null list shows the empty state and a net_error toast. The previous
        // books are left in the list.
        activity.contentWidget.showEmpty();
        APUtil.toast(activity.context, activity.getString(ResourceUtil.getStringId(activity.context, "net_error")), Toast.LENGTH_SHORT);
    }

    /** Fetches the sougou sources of the book (by the md in use), then shows them. */
    static class SourceListLoader implements Runnable {
        private final BookServerBranchActivity activity;

        SourceListLoader(BookServerBranchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The md in use goes through BookSearchUtil.encode before it is put into the query.
            // The response is parsed with a TypeToken for SouGouSearchBookResponse.
            final SouGouSearchBookResponse response = BookSearchUtil.fetch("http://book.sogou.example/sources?md="
                    + BookSearchUtil.encode(activity.shelfBook.getBookmdUsed()), TypeToken.get(SouGouSearchBookResponse.class));
            // The list and views are touched only on the UI thread, and are skipped once the
            // activity is finishing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        onBooksLoaded(activity, response);
                    }
                }
            });
        }
    }
}
