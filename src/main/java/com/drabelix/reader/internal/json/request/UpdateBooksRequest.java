/*
 * Request that sends a list of BookUpdateInfo entries. Its onPreExecute hook rewrites each entry's
 * chapterid from the locally cached catalog, so that a caller serializing after the hook sends the
 * newest chapter known on the device.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.json.entity.BookUpdateInfo;
import com.drabelix.reader.internal.reader.book.BookCatalog;

import java.util.List;

public class UpdateBooksRequest extends SimpleRequest {

    @Expose
    private List<BookUpdateInfo> booksinfo;

    public UpdateBooksRequest(Context context) {
        super(context);
    }

    public List<BookUpdateInfo> getBooksinfo() {
        return booksinfo;
    }

    /**
     * For each entry, this reads the cached catalog JSON by bookid, parses it into a BookCatalog
     * and copies the id of the last chapter into the entry. For example, a catalog of 120 chapters
     * gives the id at index 119. A null booksinfo does nothing. Entries with no cached catalog, an
     * empty chapter list or JSON that fails to parse keep the chapterid they already had.
     */
    @Override
    public void onPreExecute() {
        if (null == booksinfo) return;
        BookCatalogCache catalogCache = BookCatalogCache.getInstance(context);
        for (int i = 0; i < booksinfo.size(); i++) {
            BookUpdateInfo bookUpdateInfo = booksinfo.get(i);
            String catalogJson = catalogCache.getCatalogContent(bookUpdateInfo.getBookid());
            // Skips a book that has no cached catalog, leaving its entry unchanged.
            if (TextUtils.isEmpty(catalogJson)) continue;
            try {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                BookCatalog bookCatalog = gson.fromJson(catalogJson, BookCatalog.class);
                if (null != bookCatalog) {
                    if (null != bookCatalog.getChapterList() && bookCatalog.getChapterList().size() > 0) {
                        int lastIndex = bookCatalog.getChapterList().size() - 1;
                        bookUpdateInfo.setChapterid(bookCatalog.getChapterList().get(lastIndex).getChapterId());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void setBooksinfo(List<BookUpdateInfo> booksinfo) {
        this.booksinfo = booksinfo;
    }
}
