/*
 * Holds who liked an item and the like's row key. Parceling writes and reads the three strings in
 * the same order. Equality and hashing look only at the user name.
 */
package com.zalvirex.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One like on a media item. Two likes are equal when their user names are, so a like made of the
 * user name alone finds that user's like in a list.
 */
public class LikeModel implements Parcelable {

    public static final Creator<LikeModel> CREATOR = new Creator<LikeModel>() {
        @Override
        public LikeModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads land in rowKey, userId
            // and userName, the order they were written.
            return new LikeModel(in.readString(), in.readString(), in.readString());
        }

        @Override
        public LikeModel[] newArray(int size) {
            return new LikeModel[size];
        }
    };

    @SerializedName("RowKey")
    private String rowKey;
    private String userId;
    private String userName;

    public LikeModel(String rowKey, String userId, String userName) {
        this.rowKey = rowKey;
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rowKey);
        dest.writeString(userId);
        dest.writeString(userName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LikeModel)) {
            return false;
        }
        LikeModel that = (LikeModel) o;
        // The row key and user id are ignored here, and two null user names count as equal.
        return userName != null ? userName.equals(that.userName) : that.userName == null;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal likes hash alike; a null user name hashes
        // to 0.
        return userName != null ? userName.hashCode() : 0;
    }
}
