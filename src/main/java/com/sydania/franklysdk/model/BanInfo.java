/*
 * Parcelable record of a user's ban state, adding a nullable banned flag, creation and
 * modification dates and a user id to the id and version held by StoredObject. The private Parcel
 * constructor and writeToParcel must keep the same field order, since a Parcel is read back in the
 * order it was written.
 */
package com.sydania.franklysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BanInfo extends StoredObject {

	public static final Parcelable.Creator<BanInfo> CREATOR = new Parcelable.Creator<BanInfo>() {
		
		@Override
		public BanInfo createFromParcel(Parcel source) {
			return new BanInfo(source);
		}

		@Override
		public BanInfo[] newArray(int size) {
			return new BanInfo[size];
		}
		
	};

	private Boolean banned;
	private Date createdOn;
	private Date modifiedOn;
	private Long userId;
	
	public BanInfo(
			final Long id,
			final Long version,
			final Boolean banned,
			final Date createdOn,
			final Date modifiedOn,
			final Long userId) {
		super(id, version);
		this.banned = banned;
		this.createdOn = createdOn;
		this.modifiedOn = modifiedOn;
		this.userId = userId;
	}

	/**
	 * Reads the base id and version first, then banned, createdOn, modifiedOn and userId,
	 * mirroring writeToParcel.
	 */
	private BanInfo(Parcel source) {
		super(source);
		banned = readBooleanObject(source);
		createdOn = readDate(source);
		modifiedOn = readDate(source);
		userId = readLongObject(source);
	}

	/**
	 * Returns a Boolean that may be null, so unboxing it in a condition needs a null check first.
	 */
	public Boolean isBanned() {
		return banned;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public Long getUserId() {
		return userId;
	}

	public void setBanned(Boolean banned) {
		this.banned = banned;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		writeBooleanObject(dest, banned);
		writeDate(dest, createdOn);
		writeDate(dest, modifiedOn);
		writeLongObject(dest, userId);
	}

}
