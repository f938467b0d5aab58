package com.zalvirex.app.enums;

import android.content.Context;

import com.zalvirex.app.R;

import java.util.ArrayList;

/**
 * The Enum MediaReasons.
 */
public enum MediaReasons {

	OFFENSIVE(R.string.reasonOffensive),
	OTHER(R.string.reasonOther);

	/**
	 * Holds a string resource id rather than text, so the text follows the device locale each time
	 * it is read.
	 */
	private final int reasonResourceId;

	/**
	 * Instantiates a new media reason.
	 * 
	 * @param reasonResourceId
	 *            the reason
	 */
	MediaReasons(int reasonResourceId) {
		this.reasonResourceId = reasonResourceId;
	}

	/**
	 * @return the reasonResourceId
	 */
	public int getReasonResourceId() {
		return reasonResourceId;
	}

	/**
	 * Gets the reason.
	 * 
	 * @param context
	 *            the context
	 * @return the reason
	 */
	public String getReason(Context context) {
		// Needs a live Context to turn the id into text.
		return context.getString(reasonResourceId);
	}
	
	/**
	 * Get the list of media reasons.
	 * 
	 * @return the media reasons list
	 */
	public static ArrayList<MediaReasons> getMediaReasonsList() {
		// Builds a new mutable list in declaration order (OFFENSIVE, then OTHER). Callers may
		// change it without affecting the enum.
		ArrayList<MediaReasons> list = new  ArrayList<>();
		for (MediaReasons mediaReason: MediaReasons.values()) {
			list.add(mediaReason);
		}
		return list;
	}
}
