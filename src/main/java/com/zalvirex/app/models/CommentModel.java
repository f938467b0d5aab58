/*
 * Holds a comment's text, author and dates, along with the server's keys for it. The private
 * constructor and writeToParcel must handle the same fields in the same order, because a Parcel
 * keeps no field names. CREATOR is what rebuilds a comment from a Parcel. Only the row key, text,
 * user id, user name and creation date have getters.
 */
package com.zalvirex.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One comment on a media item. Gson fills it from JSON; it is Parcelable so a comment list
 * survives in saved state.
 */
public class CommentModel implements Parcelable {

    /**
     * Required by Parcelable; it calls the private constructor, which reads the fields back in
     * write order.
     */
    public static final Creator<CommentModel> CREATOR = new Creator<CommentModel>() {
        @Override
        public CommentModel createFromParcel(Parcel in) {
            return new CommentModel(in);
        }

        @Override
        public CommentModel[] newArray(int size) {
            return new CommentModel[size];
        }
    };

    private String id;
    private String link;
    private String updated;
    private String etag;
    /**
     * These four keys are capitalised in the JSON; every other field is matched by its own name.
     */
    @SerializedName("PartitionKey")
    private String partitionKey;
    @SerializedName("RowKey")
    private String rowKey;
    @SerializedName("Timestamp")
    private Date timestamp;
    private String comment;
    private String userId;
    private String userName;
    @SerializedName("DateCreated")
    private Date dateCreated;

    public CommentModel(String id, String link, String updated, String etag, String partitionKey,
                        String rowKey, Date timestamp, String comment, String userId,
                        String userName, Date dateCreated) {
        this.id = id;
        this.link = link;
        this.updated = updated;
        this.etag = etag;
        this.partitionKey = partitionKey;
        this.rowKey = rowKey;
        this.timestamp = timestamp;
        this.comment = comment;
        this.userId = userId;
        this.userName = userName;
        this.dateCreated = dateCreated;
    }

    /**
     * Reads the fields in writeToParcel order; a stored -1 stands for a null date.
     */
    private CommentModel(Parcel in) {
        id = in.readString();
        link = in.readString();
        updated = in.readString();
        etag = in.readString();
        partitionKey = in.readString();
        rowKey = in.readString();
        // Each date travels as epoch milliseconds, so a new Date is built here rather than the
        // written one being reused.
        long time = in.readLong();
        timestamp = time == -1 ? null : new Date(time);
        comment = in.readString();
        userId = in.readString();
        userName = in.readString();
        time = in.readLong();
        dateCreated = time == -1 ? null : new Date(time);
    }

    public String getRowKey() {
        return rowKey;
    }

    public String getComment() {
        return comment;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read at the same position in the private
        // constructor; otherwise every later field reads the wrong value.
        dest.writeString(id);
        dest.writeString(link);
        dest.writeString(updated);
        dest.writeString(etag);
        dest.writeString(partitionKey);
        dest.writeString(rowKey);
        dest.writeLong(timestamp == null ? -1 : timestamp.getTime());
        dest.writeString(comment);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeLong(dateCreated == null ? -1 : dateCreated.getTime());
    }
}
