/*
 * Abstract parcelable base holding a nullable, final id and version; subclasses must call super in
 * both their Parcel constructor and writeToParcel so these two lead every parcel in the same
 * order.
 */
package com.sydania.franklysdk.model;

import android.os.Parcel;

import com.sydania.franklysdk.os.SimpleParcelable;

public abstract class StoredObject extends SimpleParcelable {

	private final Long id;
	private final Long version;

	public StoredObject(
			final Long id,
			final Long version) {
		this.id = id;
		this.version = version;
	}

	protected StoredObject(Parcel source) {
		id = readLongObject(source);
		version = readLongObject(source);
	}

	public Long getId() {
		return id;
	}

	public Long getVersion() {
		return version;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeLongObject(dest, id);
		writeLongObject(dest, version);
	}

}
