/*
 * Carries one timer between activity and service, either as a Parcelable or as a URI string;
 * neither form holds the listener, so only the local copy keeps it.
 */
package com.lanlemex.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanlemex.service.AlarmTimer.OnTimeExpiredListener;

public class AlarmTimerEntity implements Parcelable{

	int id;
	long timeMillis;
	public String timerAction;
	
	OnTimeExpiredListener listener;
	
	public static final Creator<AlarmTimerEntity> CREATOR= new AlarmTimerEntityCreator();
	
	public AlarmTimerEntity(int id, long timeMillis, String timerAction,
			OnTimeExpiredListener listener) {
		this.id = id;
		this.timeMillis = timeMillis;
		this.timerAction = timerAction;
		this.listener = listener;
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them; listener stays null.
	 */
	public AlarmTimerEntity(Parcel in) {
		id = in.readInt();
		timeMillis = in.readLong();
		timerAction = in.readString();
    }
	
	/**
	 *  entity://timer?id=&tm=&ta=
	 */
	public static AlarmTimerEntity fromUri(Uri uri) {
		AlarmTimerEntity entity = null;
		try {
			// A missing or non-numeric id or tm throws, and the catch turns that into a null
			// result.
			int id = Integer.parseInt(uri.getQueryParameter("id"));
			long timeMillis = Long.parseLong(uri.getQueryParameter("tm"));
			String timerAction = uri.getQueryParameter("ta");
			entity = new AlarmTimerEntity(id, timeMillis, timerAction, null);
		} catch (Exception e) {
		}
		return entity;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean entityEquals(AlarmTimerEntity other) {
		// Only timerAction is compared; a null action on either side gives false.
		if (other == null || timerAction == null) {
			return false;
		}

		if (timerAction.equals(other.timerAction)) {
			return true;
		}
		return false;
	}

	/**
	 *  entity://timer?id=&tm=&ta=
	 */
	public String toUri() {
		return String.format("entity://timer?id=%d&tm=%s&ta=%s", id, Long.toString(timeMillis), timerAction);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order must match the Parcel constructor.
		out.writeInt(id);
		out.writeLong(timeMillis);
		out.writeString(timerAction);
	}
	
}
