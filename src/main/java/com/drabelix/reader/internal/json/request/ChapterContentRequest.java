package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * The text of one chapter of a book of the app's server (action chaptercontent).
 */
public class ChapterContentRequest extends SimpleRequest {

    @Expose
    private String bookid;
    @Expose
    private String chapterid;

    public ChapterContentRequest(Context context) {
        super(context);
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public void setChapterid(String chapterid) {
        this.chapterid = chapterid;
    }
}
