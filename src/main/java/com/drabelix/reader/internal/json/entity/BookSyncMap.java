/*
 * Tracks book ids waiting to be added or deleted, stored as JSON under the key book_sync_map.
 * readFromPreference loads it, add and del move an id between the two lists, and only
 * writeIntoPreference saves the change.
 */
package com.drabelix.reader.internal.json.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class BookSyncMap {

	@Expose
	private List<String> addlist;
	@Expose
	private List<String> dellist;

	/**
	 * An empty or missing value makes Gson return null, which is replaced by a new map whose two
	 * lists stay null until add or del creates them.
	 */
	public static final BookSyncMap readFromPreference(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("pref_local", Context.MODE_PRIVATE);
		String json = sharedPref.getString("book_sync_map", "");
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		BookSyncMap map = gson.fromJson(json, BookSyncMap.class);
		return (map != null) ? map : new BookSyncMap();
	}

	/**
	 * Drops the id from the delete list first so one id is not pending in both lists; each call
	 * appends, so adding the same id twice stores it twice.
	 */
	public void add(String bookId) {
		if (dellist != null) {
			dellist.remove(bookId);
		}
		if (addlist == null) {
			addlist = new ArrayList<String>();
		}
		addlist.add(bookId);
	}

	public void del(String bookId) {
		if (addlist != null) {
			addlist.remove(bookId);
		}
		if (dellist == null) {
			dellist = new ArrayList<String>();
		}
		dellist.add(bookId);
	}

	public List<String> getAddlist() {
		return addlist;
	}

	public List<String> getDellist() {
		return dellist;
	}

	public void setAddlist(List<String> addlist) {
		this.addlist = addlist;
	}

	public void setDellist(List<String> dellist) {
		this.dellist = dellist;
	}

	public void writeIntoPreference(Context context) {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String json = gson.toJson(this);
		SharedPreferences.Editor editor = AppHelper.edit(context);
		// commit writes synchronously on the calling thread.
		editor.putString("book_sync_map", json).commit();
	}
}
