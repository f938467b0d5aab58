/*
 * Serializable value object carrying four request parameters: a group id, a blob id, a last row
 * key and a record count. The constructor sets all four, and each has a plain getter and setter.
 */
package com.zalvirex.app.models.requests;

import java.io.Serializable;

public class GetLikeAndCommentsRequest implements Serializable {
    private String groupId;
    private String blobId;
    private String lastRowKey;
    private int numOfRecords;

    /**
     * Stores the arguments as given; null strings and zero or negative counts are not checked.
     */
    public GetLikeAndCommentsRequest(String groupId, String blobId, String lastRowKey, int numOfRecords) {
        this.groupId = groupId;
        this.blobId = blobId;
        this.lastRowKey = lastRowKey;
        this.numOfRecords = numOfRecords;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getBlobId() {
        return blobId;
    }

    public void setBlobId(String blobId) {
        this.blobId = blobId;
    }

    public String getLastRowKey() {
        return lastRowKey;
    }

    public void setLastRowKey(String lastRowKey) {
        this.lastRowKey = lastRowKey;
    }

    public int getNumOfRecords() {
        return numOfRecords;
    }

    public void setNumOfRecords(int numOfRecords) {
        this.numOfRecords = numOfRecords;
    }
}
