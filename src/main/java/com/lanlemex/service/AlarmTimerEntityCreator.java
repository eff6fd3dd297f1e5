/*
 * Rebuilds AlarmTimerEntity objects from a Parcel; restored entities have no listener.
 */
package com.lanlemex.service;

import android.os.Parcel;
import android.os.Parcelable;

class AlarmTimerEntityCreator implements Parcelable.Creator<AlarmTimerEntity> {

	@Override
	public AlarmTimerEntity createFromParcel(Parcel source) {
		return new AlarmTimerEntity(source);
	}

	@Override
	public AlarmTimerEntity[] newArray(int size) {
		return new AlarmTimerEntity[size];
	}
}
