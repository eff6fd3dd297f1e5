/*
 * Parcelable record of a saved reading position: book id and source tag, a chapter id and title,
 * byte and char offsets, a native flag and a creation time. Instances are built empty, seeded from
 * a ShelfBook through fromShelfBook, or rebuilt from a Parcel through CREATOR. writeToParcel and
 * the Parcel constructor must keep the same field order. The source tag getter fills in a default
 * when the tag is empty.
 */
package com.drabelix.reader.internal.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Bookmark implements Parcelable {

    /**
     * Starts at -1 in the no-arg constructor instead of Java's default 0; setId or the Parcel
     * constructor replace it.
     */
    private int id;

    private String bookid;
    private String servertag;
    private String digest;
    private String lastpositionChapterId;
    private String lastpositionChapterTitle;
    private int lastpositionByteIndex;
    private int lastpositionCharIndex;
    /**
     * Stored as an int so it parcels with writeInt; getIsnative maps any non-zero value to true.
     */
    private int isnative;
    private long createTimeMillis;

    public Bookmark() {
        id = -1;
    }

    // Parcelling part
    public Bookmark(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; swapping the two index
        // reads, for example, would put the char offset into the byte field.
        this.id = in.readInt();
        this.bookid = in.readString();
        this.servertag = in.readString();
        this.digest = in.readString();
        this.lastpositionChapterId = in.readString();
        this.lastpositionChapterTitle = in.readString();
        this.lastpositionByteIndex = in.readInt();
        this.lastpositionCharIndex = in.readInt();
        this.isnative = in.readInt();
        this.createTimeMillis = in.readLong();
    }

    /**
     * Copies only book id, source tag and native flag (true to 1, false to 0); id stays -1 and
     * every position field stays at its default.
     */
    public static Bookmark fromShelfBook(ShelfBook book) {
        Bookmark bookmark = new Bookmark();
        bookmark.setBookid(book.getBookid());
        bookmark.setServertag(book.getServertag());
        bookmark.setIsnative(book.getIsnative() ? 1 : 0);
        return bookmark;
    }

    public static final Parcelable.Creator<Bookmark> CREATOR
            = new Parcelable.Creator<Bookmark>() {
        // 实现从source中创建出类的实例的功能
        @Override
        public Bookmark createFromParcel(Parcel src) {
            return new Bookmark(src);
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract with the Parcel constructor, so a new field must be added at
        // the same place in both.
        dest.writeInt(this.id);
        dest.writeString(this.bookid);
        dest.writeString(this.servertag);
        dest.writeString(this.digest);
        dest.writeString(this.lastpositionChapterId);
        dest.writeString(this.lastpositionChapterTitle);
        dest.writeInt(this.lastpositionByteIndex);
        dest.writeInt(this.lastpositionCharIndex);
        dest.writeInt(this.isnative);
        dest.writeLong(createTimeMillis);
    }

    public String getBookid() {
        return bookid;
    }

    public long getCreateTimeMillis() {
        return createTimeMillis;
    }

    public String getDigest() {
        return digest;
    }

    public int getId() {
        return id;
    }

    public boolean getIsnative() {
        return isnative != 0;
    }

    public int getLastpositionByteIndex() {
        return lastpositionByteIndex;
    }

    public String getLastpositionChapterId() {
        return lastpositionChapterId;
    }

    public String getLastpositionChapterTitle() {
        return lastpositionChapterTitle;
    }

    public int getLastpositionCharIndex() {
        return lastpositionCharIndex;
    }

    public String getServertag() {
        // A null or empty tag is replaced by the default literal and stored back into the field,
        // so this getter changes the object and later parcels carry the default.
        if (TextUtils.isEmpty(servertag)) {
            servertag = "kuaiting";
        }
        return servertag;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public void setCreateTimeMillis(long createTimeMillis) {
        this.createTimeMillis = createTimeMillis;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsnative(int isnative) {
        this.isnative = isnative;
    }

    public void setLastpositionByteIndex(int lastpositionByteIndex) {
        this.lastpositionByteIndex = lastpositionByteIndex;
    }

    public void setLastpositionChapterId(String lastpositionChapterId) {
        this.lastpositionChapterId = lastpositionChapterId;
    }

    public void setLastpositionChapterTitle(String lastpositionChapterTitle) {
        this.lastpositionChapterTitle = lastpositionChapterTitle;
    }

    public void setLastpositionCharIndex(int lastpositionCharIndex) {
        this.lastpositionCharIndex = lastpositionCharIndex;
    }

    public void setServertag(String servertag) {
        this.servertag = servertag;
    }
}
