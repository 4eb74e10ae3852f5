/*
 * Holds one sender's id, name and photo URL together with a run of their consecutive messages.
 * ConversationManager builds these groups and ConversationActivity renders each one as a list row.
 * Groups are parcelled through a Bundle so the activity can save them in its instance state.
 */
package com.velritec.messages;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ConversationGroup implements Parcelable {
	private int userId;
	private String username;
	private String photoUrl;
	/**
	 * Starts empty and grows through addMessage. getMessages returns this same list, not a copy.
	 */
	private ArrayList<Message> messages = new ArrayList<Message>();

	public ConversationGroup(int userId, String username, String photoUrl) {
		this.userId = userId;
		this.username = username;
		this.photoUrl = photoUrl;
	}

	// Getters
	public int getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public ArrayList<Message> getMessages() {
		return messages;
	}

	// Utility
	public ArrayList<String> getMessageBodies() {
		// Bodies come out in the same order as the messages.
		ArrayList<String> bodies = new ArrayList<String>(messages.size());
		for (Message message : messages) {
			bodies.add(message.getBody());
		}
		return bodies;
	}

	// Mutator
	public void addMessage(Message message) {
		messages.add(message);
	}

	// For Parcelable
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(Parcel out, int flags) {
		Bundle bundle = new Bundle();
		bundle.putInt("userId", userId);
		bundle.putString("username", username);
		bundle.putString("photoUrl", photoUrl);
		// Messages are stored as a parcelable list, so Message must itself be Parcelable.
		bundle.putParcelableArrayList("messages", messages);
		out.writeBundle(bundle);
	}
	public static final Parcelable.Creator<ConversationGroup> CREATOR
	= new Parcelable.Creator<ConversationGroup>() {
		public ConversationGroup createFromParcel(Parcel in) {
			// The class loader lets the Bundle unmarshal the Message objects inside the list.
			Bundle bundle = in.readBundle(ConversationGroup.class.getClassLoader());
			ConversationGroup group = new ConversationGroup(bundle.getInt("userId"),
													bundle.getString("username"),
													bundle.getString("photoUrl"));
			// Replaces the empty list created by the constructor with the restored messages.
			group.messages = bundle.getParcelableArrayList("messages");
			return group;
		}

		public ConversationGroup[] newArray(int size) {
			return new ConversationGroup[size];
		}
	};
}
