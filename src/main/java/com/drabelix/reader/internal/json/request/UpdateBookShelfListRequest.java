/*
 * Package-private request that collects book ids to add and delete for a uid. Both lists start
 * empty, so addBook and delBook can append without null checks, and an untouched list serializes
 * as []. Duplicate ids are appended again. setAdd and setDel replace the lists; after passing
 * null, the next addBook or delBook throws NullPointerException.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

class UpdateBookShelfListRequest extends SimpleRequest {

    @Expose
    private List<String> add = new ArrayList<String>();
    @Expose
    private List<String> del = new ArrayList<String>();
    @Expose
    private String uid;

    public UpdateBookShelfListRequest(Context context) {
        super(context);
    }

    public void addBook(String bookid) {
        add.add(bookid);
    }

    public void delBook(String bookid) {
        this.del.add(bookid);
    }

    public List<String> getAdd() {
        return add;
    }

    public List<String> getDel() {
        return del;
    }

    public String getUid() {
        return uid;
    }

    public void setAdd(List<String> add) {
        this.add = add;
    }

    public void setDel(List<String> del) {
        this.del = del;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
