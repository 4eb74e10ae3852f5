/*
 * Parcelable user profile: avatar image URL string, display name, and creation and modification
 * dates, on top of StoredObject's id and version. All four fields are nullable and settable; the
 * Parcel constructor reads them in exactly the order writeToParcel writes them.
 */
package com.sydania.franklysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class User extends StoredObject {

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}

	};

	/**
	 * Kept as a raw string, not parsed into a URL, so any value including null is stored as given.
	 */
	private String avatarImageUrlString;
	private Date createdOn;
	private String displayName;
	private Date modifiedOn;

	public User(
			final Long id,
			final Long version,
			final String avatarImageUrlString,
			final Date createdOn,
			final String displayName,
			final Date modifiedOn) {
		super(id, version);
		this.avatarImageUrlString = avatarImageUrlString;
		this.createdOn = createdOn;
		this.displayName = displayName;
		this.modifiedOn = modifiedOn;
	}

	/**
	 * Base id and version come first via super, then avatar, createdOn, displayName and
	 * modifiedOn; reordering either side corrupts every later field.
	 */
	private User(Parcel source) {
		super(source);
		avatarImageUrlString = source.readString();
		createdOn = readDate(source);
		displayName = source.readString();
		modifiedOn = readDate(source);
	}

	public String getAvatarImageUrlString() {
		return avatarImageUrlString;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public void setAvatarImageUrlString(final String avatarImageUrlString) {
		this.avatarImageUrlString = avatarImageUrlString;
	}

	public void setCreatedOn(final Date createdOn) {
		this.createdOn = createdOn;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	public void setModifiedOn(final Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Strings go through Parcel.writeString, which also carries null, so an unset display name
		// or avatar comes back null.
		super.writeToParcel(dest, flags);
		dest.writeString(avatarImageUrlString);
		writeDate(dest, createdOn);
		dest.writeString(displayName);
		writeDate(dest, modifiedOn);
	}

}
