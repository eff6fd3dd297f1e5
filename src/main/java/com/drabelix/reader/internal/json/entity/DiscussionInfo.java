/*
 * Parsed posts of the forum. DiscussListResponse, DiscussComentsListResponse and
 * DiscussContentResponse all hold this one type, so a thread and a reply share a single shape.
 * Gson takes each @Expose field from the JSON key of the same name, and every value, level
 * included, arrives as a string.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A forum thread or a reply to one: createdtime is in unix seconds; replies have no title.
 */
public class DiscussionInfo {

    /**
     * disscussid is the value that AddDiscussCommentRequest, DiscussContentRequest and
     * DiscussComentsListRequest send to name a thread, so its key must keep this spelling.
     */
    @Expose
    private String disscussid;
    @Expose
    private String title;
    @Expose
    private String text;
    @Expose
    private String createdtime;
    @Expose
    private Author author;

    public String getDisscussid() {
        return disscussid;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCreatedtime() {
        return createdtime;
    }

    public Author getAuthor() {
        return author;
    }

    public static class Author {
        @Expose
        private String uid;
        @Expose
        private String nickname;
        @Expose
        private String image;
        @Expose
        private String level;

        public String getUid() {
            return uid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getImage() {
            return image;
        }

        public String getLevel() {
            return level;
        }
    }
}
