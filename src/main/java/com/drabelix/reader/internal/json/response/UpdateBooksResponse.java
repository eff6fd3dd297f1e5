package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BookUpdateInfo;

import java.util.List;

/**
 * The answer to UpdateBooksRequest: the books that have chapters after the one sent, with the
 * number of new chapters (count) and the last chapter's title.
 */
public class UpdateBooksResponse extends JsonResponse {
    @Expose
    private List<BookUpdateInfo> booksinfo;

    public List<BookUpdateInfo> getBooksinfo() {
        return booksinfo;
    }
}
