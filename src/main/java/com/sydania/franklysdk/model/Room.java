/*
 * Parcelable model of a room: title, description, avatar and featured image paths, a publication
 * status, featured and subscribed flags, a list position and a modification date, on top of
 * StoredObject's id and version. Constructors chain down to the full one, and the Parcel
 * constructor and writeToParcel move the fields in one shared alphabetical order that must stay
 * identical on both sides.
 */
package com.sydania.franklysdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Room extends StoredObject {

	public static final Parcelable.Creator<Room> CREATOR = new Parcelable.Creator<Room>() {

		@Override
		public Room createFromParcel(Parcel source) {
			return new Room(source);
		}

		@Override
		public Room[] newArray(int size) {
			return new Room[size];
		}

	};

	public enum Status {ACTIVE, INACTIVE, UNPUBLISHED}

	/**
	 * Empty room meant for filling in with setters: status ACTIVE, not featured, not subscribed,
	 * and every other field null.
	 */
	public Room() {
		this(null, null, null, null, null, null, Status.ACTIVE, false, false, null, null);
	}

	public Room(
			final Long id,
			final Long version,
			final String title,
			final String description,
			final String avatarImagePath,
			final String featuredImagePath,
			final Status status,
			final boolean featured,
			final boolean subscribed,
			final Long listPosition,
			final Date modifiedOn) {
		super(id, version);
		this.avatarImagePath = avatarImagePath;
		this.description = description;
		this.featured = featured;
		this.featuredImagePath = featuredImagePath;
		this.listPosition = listPosition;
		this.modifiedOn = modifiedOn;
		this.status = status;
		this.subscribed = subscribed;
		this.title = title;
	}

	/**
	 * For rooms not yet stored: id and version are passed on as null.
	 */
	public Room(
			final String title,
			final String description,
			final String avatarImagePath,
			final String featuredImagePath,
			final Status status,
			final boolean featured,
			final boolean subscribed,
			final Long listPosition,
			final Date modifiedOn) {
		this(null, null, title, description, avatarImagePath, featuredImagePath, status, featured, subscribed, listPosition, modifiedOn);
	}

	/**
	 * Field order here is alphabetical, not the constructor's, and must match writeToParcel line
	 * for line; swapping two String reads would silently exchange their values.
	 */
	private Room(Parcel source) {
		super(source);
		avatarImagePath = source.readString();
		description = source.readString();
		// featured and subscribed are primitive booleans, so they use readBoolean and writeBoolean
		// rather than the object variants and are never null.
		featured = readBoolean(source);
		featuredImagePath = source.readString();
		listPosition = readLongObject(source);
		modifiedOn = readDate(source);
		// Status goes through readValue and writeValue, which also carry a null status.
		status = (Status) source.readValue(Status.class.getClassLoader());
		subscribed = readBoolean(source);
		title = source.readString();
	}

	private String avatarImagePath;
	private String description;
	private boolean featured;
	private String featuredImagePath;
	private Long listPosition;
	private Date modifiedOn;
	private Status status;
	private boolean subscribed;
	private String title;

	public String getAvatarImagePath() {
		return avatarImagePath;
	}

	public String getDescription() {
		return description;
	}

	public String getFeaturedImagePath() {
		return featuredImagePath;
	}

	public Long getListPosition() {
		return listPosition;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public Status getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public boolean isFeatured() {
		return featured;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setAvatarImagePath(String avatarImagePath) {
		this.avatarImagePath = avatarImagePath;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public void setFeaturedImagePath(String featuredImagePath) {
		this.featuredImagePath = featuredImagePath;
	}

	public void setListPosition(Long listPosition) {
		this.listPosition = listPosition;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Writes the base fields first, then the room fields in the same order the Parcel constructor
	 * reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(avatarImagePath);
		dest.writeString(description);
		writeBoolean(dest, featured);
		dest.writeString(featuredImagePath);
		writeLongObject(dest, listPosition);
		writeDate(dest, modifiedOn);
		dest.writeValue(status);
		writeBoolean(dest, subscribed);
		dest.writeString(title);
	}

}
