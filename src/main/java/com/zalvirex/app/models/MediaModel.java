/*
 * Holds one media item as Gson reads it from JSON, plus client-side display state, and passes it
 * between components as a Parcelable. Likes are kept as a string count that getTotalLikesAsInt and
 * setLike convert through int. initDateCreatedAsTime derives the display time string from
 * dateCreated. writeToParcel and the Parcel constructor must list the fields in the same order,
 * with dates encoded as epoch millis and 0 meaning null. Identity for equals and hashCode rests on
 * rowKey alone.
 */
package com.zalvirex.app.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zalvirex.app.utils.DateUtils;

import java.util.Date;

public class MediaModel implements Parcelable
{

    /**
     * Android uses this to rebuild instances, and arrays of them, from a Parcel; it delegates to
     * the protected Parcel constructor.
     */
    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>()
    {
        @Override
        public MediaModel createFromParcel(Parcel in)
        {
            return new MediaModel(in);
        }

        @Override
        public MediaModel[] newArray(int size)
        {
            return new MediaModel[size];
        }
    };

    private String id = null;
    private String link = null;
    private String updated = null;
    private String etag = null;
    /**
     * Gson maps annotated fields to the JSON key named in the annotation, and unannotated fields
     * to their own field name.
     */
    @SerializedName("PartitionKey")
    private String partitionKey = null;
    @SerializedName("RowKey")
    private String rowKey = null;
    @SerializedName("Timestamp")
    private Date timestamp = null;
    private String groupId = null;
    private String username = null;
    private String userNameComment = null;
    @SerializedName("BlobName")
    private String blobName = null;
    @SerializedName("SAS")
    private SasDataModel sasDataModel = null;
    @SerializedName("userLike")
    private boolean isLike = false;

    @SerializedName("likeUser1")
    private String likeUser1 = null;
    @SerializedName("likeUser2")
    private String likeUser2 = null;
    /**
     * Count held as text with no initializer, so it stays null until set, and getTotalLikesAsInt
     * treats null as 0.
     */
    private String totalLikes;

    private String totalComments = null;
    private String lastComment = null;

    @SerializedName("URL")
    private String imageUrl = null;
    @SerializedName("DateCreated")
    private Date dateCreated = null;
    /**
     * Formatted form of dateCreated, written by initDateCreatedAsTime; the full constructor leaves
     * it null.
     */
    private String time = null;
    private String userId = null;
    /**
     * isEmpty and isLocked are client-side flags; isLocked is not written to the Parcel, so a copy
     * read back always has it false.
     */
    private boolean isEmpty = false;
    private boolean isLocked = false;
    private int totalMedia = 0;

    /**
     * Copies every argument; time, isEmpty and isLocked are not among them and keep their
     * defaults.
     */
    public MediaModel(String id, String link, String updated, String etag, String partitionKey,
                      String rowKey, Date timestamp, String groupId, String username,
                      String userNameComment, String blobName, SasDataModel sasDataModel,
                      boolean isLike, String likeUser1, String likeUser2, String totalLikes,
                      String totalComments, String lastComment, String imageUrl, Date dateCreated,
                      String userId, int totalMedia)
    {
        super();
        this.id = id;
        this.link = link;
        this.updated = updated;
        this.etag = etag;
        this.partitionKey = partitionKey;
        this.rowKey = rowKey;
        this.timestamp = timestamp;
        this.groupId = groupId;
        this.username = username;
        this.userNameComment = userNameComment;
        this.blobName = blobName;
        this.sasDataModel = sasDataModel;
        this.isLike = isLike;
        this.likeUser1 = likeUser1;
        this.likeUser2 = likeUser2;
        this.totalLikes = totalLikes;
        this.totalComments = totalComments;
        this.lastComment = lastComment;
        this.imageUrl = imageUrl;
        this.dateCreated = dateCreated;
        this.userId = userId;
        this.totalMedia = totalMedia;
    }

    public MediaModel()
    {
    }

    /**
     * Builds an item whose only set state is the isEmpty flag; all string and date fields stay
     * null.
     */
    public MediaModel(boolean isEmpty)
    {
        this.isEmpty = isEmpty;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * mirrored on the other, or every later field is misread.
     */
    protected MediaModel(Parcel in)
    {
        id = in.readString();
        link = in.readString();
        updated = in.readString();
        etag = in.readString();
        partitionKey = in.readString();
        rowKey = in.readString();
        long timestampMillis = in.readLong();
        // 0 is the null marker written by writeToParcel, so a date at exactly epoch millis 0 also
        // comes back as null.
        if (timestampMillis != 0)
        {
            timestamp = new Date(timestampMillis);
        } else
        {
            timestamp = null;
        }
        long dateCreatedMillis = in.readLong();
        if (dateCreatedMillis != 0)
        {
            dateCreated = new Date(dateCreatedMillis);
        } else
        {
            dateCreated = null;
        }
        groupId = in.readString();
        username = in.readString();
        userNameComment = in.readString();
        blobName = in.readString();
        // The Parcel needs the SasDataModel class loader to find that class's CREATOR.
        sasDataModel = in.readParcelable(SasDataModel.class.getClassLoader());
        // Booleans travel as one byte, 1 for true and 0 for false.
        isLike = in.readByte() != 0;
        likeUser1 = in.readString();
        likeUser2 = in.readString();
        totalLikes = in.readString();
        totalComments = in.readString();
        lastComment = in.readString();
        time = in.readString();
        imageUrl = in.readString();
        userId = in.readString();
        isEmpty = in.readByte() != 0;
        totalMedia = in.readInt();
    }

    public int getTotalMedia()
    {
        return totalMedia;
    }

    public void setTotalMedia(int totalMedia)
    {
        this.totalMedia = totalMedia;
    }

    public boolean isEmpty()
    {
        return isEmpty;
    }

    public void setEmpty(boolean isEmpty)
    {
        this.isEmpty = isEmpty;
    }

    public boolean isLocked()
    {
        return isLocked;
    }

    public void setLocked(boolean isLocked)
    {
        this.isLocked = isLocked;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getUserNameComment()
    {
        return userNameComment;
    }

    public void setUserNameComment(String userNameComment)
    {
        this.userNameComment = userNameComment;
    }

    public String getTotalComments()
    {
        return totalComments;
    }

    public void setTotalComments(String totalComments)
    {
        this.totalComments = totalComments;
    }

    public String getLastComment()
    {
        return lastComment;
    }

    public void setLastComment(String lastComment)
    {
        this.lastComment = lastComment;
    }

    public String getTotalLikes()
    {
        return totalLikes;
    }

    public Date getDateCreated()
    {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated)
    {
        this.dateCreated = dateCreated;
    }

    /**
     * Null or empty text gives 0, and any other non-numeric text makes Integer.parseInt throw
     * NumberFormatException; for example "12" gives 12.
     */
    public int getTotalLikesAsInt()
    {
        return TextUtils.isEmpty(totalLikes) ? 0 : Integer.parseInt(totalLikes);
    }

    public void setTotalLikes(String totalLikes)
    {
        this.totalLikes = totalLikes;
    }

    public void setTotalLikes(int totalLikes)
    {
        this.totalLikes = String.valueOf(totalLikes);
    }

    public String getLikeUser1()
    {
        return likeUser1;
    }

    public void setLikeUser1(String likeUser1)
    {
        this.likeUser1 = likeUser1;
    }

    public String getLikeUser2()
    {
        return likeUser2;
    }

    public void setLikeUser2(String likeUser2)
    {
        this.likeUser2 = likeUser2;
    }

    public boolean isLike()
    {
        return isLike;
    }

    /**
     * Moves the count by one on every call, based only on the argument and not on the prior flag.
     * With totalLikes "4", setLike(false) gives -1 + 4 = 3 and stores "3"; with no count yet,
     * setLike(true) stores "1".
     */
    public void setLike(boolean isLike)
    {
        this.isLike = isLike;
        int totalLikeNumber = isLike ? 1 : -1;
        totalLikeNumber += getTotalLikesAsInt();
        setTotalLikes(totalLikeNumber);
    }

    @SuppressWarnings("unused")
    public String getId()
    {
        return id;
    }

    @SuppressWarnings("unused")
    public void setId(String id)
    {
        this.id = id;
    }

    @SuppressWarnings("unused")
    public String getLink()
    {
        return link;
    }

    @SuppressWarnings("unused")
    public void setLink(String link)
    {
        this.link = link;
    }

    @SuppressWarnings("unused")
    public String getUpdated()
    {
        return updated;
    }

    @SuppressWarnings("unused")
    public void setUpdated(String updated)
    {
        this.updated = updated;
    }

    @SuppressWarnings("unused")
    public String getEtag()
    {
        return etag;
    }

    @SuppressWarnings("unused")
    public void setEtag(String etag)
    {
        this.etag = etag;
    }

    public String getPartitionKey()
    {
        return partitionKey;
    }

    @SuppressWarnings("unused")
    public void setPartitionKey(String partitionKey)
    {
        this.partitionKey = partitionKey;
    }

    public String getRowKey()
    {
        return rowKey;
    }

    @SuppressWarnings("unused")
    public void setRowKey(String rowKey)
    {
        this.rowKey = rowKey;
    }

    @SuppressWarnings("unused")
    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Returns the cached string from initDateCreatedAsTime, or the one read from a Parcel; before
     * either, it is null.
     */
    public String getDateCreatedAsTime()
    {
        return time;
    }

    /**
     * Must run before getDateCreatedAsTime is shown. A missing dateCreated gives "" rather than
     * null.
     */
    public void initDateCreatedAsTime()
    {
        // setDateCreated alone does not refresh the text; call this again after changing the date.
        if (dateCreated != null)
        {
            time = DateUtils.getSystemTimeFormat().format(dateCreated);
        } else
        {
            time = "";
        }
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getBlobName()
    {
        return blobName;
    }

    public void setBlobName(String blobName)
    {
        this.blobName = blobName;
    }

    @SuppressWarnings("unused")
    public SasDataModel getSasDataModel()
    {
        return sasDataModel;
    }

    public void setSasDataModel(SasDataModel sasDataModel)
    {
        this.sasDataModel = sasDataModel;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Strings may be null; Parcel writeString and readString carry null through.
        dest.writeString(id);
        dest.writeString(link);
        dest.writeString(updated);
        dest.writeString(etag);
        dest.writeString(partitionKey);
        dest.writeString(rowKey);
        // Dates are sent as epoch millis, with 0 written when the Date is null.
        if (timestamp != null)
        {
            dest.writeLong(timestamp.getTime());
        } else
        {
            dest.writeLong(0);
        }
        if (dateCreated != null)
        {
            dest.writeLong(dateCreated.getTime());
        } else
        {
            dest.writeLong(0);
        }
        dest.writeString(groupId);
        dest.writeString(username);
        dest.writeString(userNameComment);
        dest.writeString(blobName);
        // Writes the nested SasDataModel with its class name so the reader can find its CREATOR; a
        // null value is allowed.
        dest.writeParcelable(sasDataModel, flags);
        dest.writeByte((byte) (isLike ? 1 : 0));
        dest.writeString(likeUser1);
        dest.writeString(likeUser2);
        dest.writeString(totalLikes);
        dest.writeString(totalComments);
        dest.writeString(lastComment);
        // time is sent as formatted text, so the copy keeps it without calling
        // initDateCreatedAsTime again.
        dest.writeString(time);
        dest.writeString(imageUrl);
        dest.writeString(userId);
        dest.writeByte((byte) (isEmpty ? 1 : 0));
        dest.writeInt(totalMedia);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof MediaModel))
        {
            return false;
        }

        MediaModel that = (MediaModel) o;

        // Two items are equal when their rowKeys match, including when both are null; all other
        // fields are ignored, so an edited copy still equals its source.
        return rowKey != null ? rowKey.equals(that.rowKey) : that.rowKey == null;
    }

    @Override
    public int hashCode()
    {
        // Matches equals by hashing rowKey alone, with 0 for null, so items work as keys in hash
        // sets and maps.
        return rowKey != null ? rowKey.hashCode() : 0;
    }
}
