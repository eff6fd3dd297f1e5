/*
 * Lists the books on the shelf, each with a selection flag, lets the user toggle rows or select
 * all, and returns the chosen books to the caller. onCreate builds the adapter over the books list
 * before loadShelfBooks fills it. Every handler changes that same list and then asks the adapter
 * to redraw. Completing always finishes with RESULT_OK and puts the selected ShelfBook list under
 * "book_list" only when at least one book was chosen.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.drabelix.reader.internal.adapter.ShelfBookAdapter;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择书架
 */
public class SelectBookShelfActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener {

    /* UI components */
    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private ListView listView;
    private TextView selectAllText;
    private TextView completeText;

    /* adapter components */
    private List<StateShelfBook> books;
    private ShelfBookAdapter adapter;

    /**
     * Refills the same list object the adapter was built on, so notifyDataSetChanged shows the new
     * rows. Each shelf book is wrapped with STATE_NORMAL.
     */
    private void loadShelfBooks() {
        books.clear();
        List<ShelfBook> list = BookCatalogCache.getInstance(this).getShelfBooks();
        for (int i = 0; i < list.size(); i++) {
            books.add(new StateShelfBook(list.get(i), StateShelfBook.STATE_NORMAL));
        }

        if (books.size() > 0) {
            contentWidget.showContent();
            adapter.notifyDataSetChanged();
        } else {
            // With no shelf books the adapter is not notified; the list is replaced by the empty
            // view, which shows no message text.
            contentWidget.showEmpty("", false);
        }
    }

    /* base override */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_select_book_shelf"));

        /* find views */
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
        listView = (ListView) findViewById(ResourceUtil.getId(context, "list_view"));
        selectAllText = (TextView) findViewById(ResourceUtil.getId(context, "text_view_select_all"));
        completeText = (TextView) findViewById(ResourceUtil.getId(context, "text_view_complete"));

        /* init views */
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("拷贝书架");
        actionBar.setOnActionBarListener(this);
        contentWidget.setOnContentListener(this);
        // The list and adapter are created before loadShelfBooks runs at the end of onCreate,
        // which relies on both being non-null.
        books = new ArrayList<StateShelfBook>();
        adapter = new ShelfBookAdapter(this, books);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        selectAllText.setOnClickListener(this);
        completeText.setOnClickListener(this);

        /* other operations */
        loadShelfBooks();
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onContentReload() {
    }

    @Override
    public void onAction(APActionBar actionBar, int id, View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as an index into books, the same list the adapter was
        // given. Tapping a row twice returns it to unselected.
        StateShelfBook book = books.get(position);
        book.isSelected = !book.isSelected;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Select-all only sets flags to true; there is no deselect-all, so rows can be cleared
        // only one by one by tapping.
        if (selectAllText == view) {
            for (StateShelfBook book : books) {
                book.isSelected = true;
            }
            adapter.notifyDataSetChanged();
        } else if (completeText == view) {
            // Collects the selected books in the order they appear in books.
            ArrayList<ShelfBook> shelfBooks = new ArrayList<ShelfBook>();
            for (StateShelfBook book : books) {
                if (book.isSelected) {
                    shelfBooks.add(book.shelfBook);
                }
            }

            Intent intent = new Intent();
            // When nothing is selected, the result intent carries no "book_list" extra, so the
            // caller must read a missing extra as an empty selection; RESULT_OK is still set.
            if (shelfBooks.size() > 0) {
                intent.putParcelableArrayListExtra("book_list", shelfBooks);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
