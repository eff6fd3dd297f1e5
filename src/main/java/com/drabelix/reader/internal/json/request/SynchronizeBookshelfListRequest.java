/*
 * Request body pairing a uid with a list of BookShelf entries. Each entry describes one book with
 * its source type, current chapter and display data. The list is held by reference, and Gson
 * serializes each entry's @Expose fields. BookShelf setters return this for chaining, except
 * setBookurl and setManualclassify.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SynchronizeBookshelfListRequest extends SimpleRequest {

    @Expose
    private List<BookShelf> bookshelf;
    @Expose
    private String uid;

    public SynchronizeBookshelfListRequest(Context context) {
        super(context);
    }

    public List<BookShelf> getBookshelf() {
        return bookshelf;
    }

    public String getUid() {
        return uid;
    }

    public void setBookshelf(List<BookShelf> bookshelf) {
        this.bookshelf = bookshelf;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The four TYPE_ values are String constants for the type field. Gson never serializes static
     * fields, so they do not appear in the JSON.
     */
    public static class BookShelf {
        public static final String TYPE_SOUGOU = "1";
        public static final String TYPE_KUAITING = "2";
        public static final String TYPE_BIQUGE = "100";
        public static final String TYPE_LUOQIU = "103";
        @Expose
        private String author;
        @Expose
        private String bookid;
        @Expose
        private String bookurl;
        @Expose
        private String chapterid;
        @Expose
        private String chaptertitle;
        @Expose
        private String id;
        @Expose
        private String image;
        @Expose
        private String manualclassify;
        @Expose
        private String title;
        /**
         * Sent as a string; for example, setType(TYPE_BIQUGE) produces "type":"100".
         */
        @Expose
        private String type;

        public String getAuthor() {
            return author;
        }

        public String getBookid() {
            return bookid;
        }

        public String getBookurl() {
            return bookurl;
        }

        public String getChapterid() {
            return chapterid;
        }

        public String getChaptertitle() {
            return chaptertitle;
        }

        public String getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getManualclassify() {
            return manualclassify;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public BookShelf setAuthor(String author) {
            this.author = author;
            return this;
        }

        public BookShelf setBookid(String bookid) {
            this.bookid = bookid;
            return this;
        }

        /**
         * Returns void, unlike most setters here, so it ends a chain and has to be called as its
         * own statement.
         */
        public void setBookurl(String bookurl) {
            this.bookurl = bookurl;
        }

        public BookShelf setChapterid(String chapterid) {
            this.chapterid = chapterid;
            return this;
        }

        public BookShelf setChaptertitle(String chaptertitle) {
            this.chaptertitle = chaptertitle;
            return this;
        }

        public BookShelf setId(String id) {
            this.id = id;
            return this;
        }

        public BookShelf setImage(String image) {
            this.image = image;
            return this;
        }

        /**
         * Returns void like setBookurl, so it cannot sit in the middle of a setter chain.
         */
        public void setManualclassify(String manualclassify) {
            this.manualclassify = manualclassify;
        }

        public BookShelf setTitle(String title) {
            this.title = title;
            return this;
        }

        public BookShelf setType(String type) {
            this.type = type;
            return this;
        }
    }

}
