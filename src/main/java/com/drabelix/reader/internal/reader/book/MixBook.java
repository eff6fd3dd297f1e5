package com.drabelix.reader.internal.reader.book;

import android.os.Parcel;
import android.os.Parcelable;

import zspace.plus.reader.book.Book;

/**
 * A book of the app that can be put in a Parcel: its key and title go first, then the fields of
 * the subclass.
 */
public abstract class MixBook extends Book implements Parcelable {

	public MixBook(String key) {
		super(key);
	}

	public MixBook(Parcel parcel) {
		super(parcel.readString());
		setTitle(parcel.readString());
	}

	public abstract String getBookType();

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(getKey());
		parcel.writeString(getTitle());
	}
}
