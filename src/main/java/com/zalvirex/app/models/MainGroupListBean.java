/*
 * Carries one group's settings and counts, filled field by field through setters. The image,
 * hours, user id, answer and message count have setters only, so this class never hands them back.
 * Java serialization copies every field, including expanded.
 */
package com.zalvirex.app.models;

import java.io.Serializable;

/**
 * One group of a group list, as ZalvirexParsing reads it. Serializable so it travels as an intent
 * extra. The expanded flag is list-row state only; the server never sends it.
 */
public class MainGroupListBean implements Serializable {

    /**
     * The group id is a plain int here, unlike the string group ids in the request classes.
     */
    private int groupId;
    private String groupName;
    private String image;
    /**
     * Latitude and longitude stay as the strings they were set with; callers must parse them if
     * they need numbers.
     */
    private String lat;
    private String lng;
    /** Start time in milliseconds since the epoch. */
    private long timeStamp;
    private String hours;
    private String userId;
    private boolean isPrivate;
    private String question;
    private String answer;
    /**
     * Both counts are stored as strings, so no arithmetic happens here.
     */
    private String numberOfMessages;
    private String numberOfMembers;
    private boolean expanded;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * The setter is named after the field, so it is setIsPrivate while the getter is isPrivate.
     */
    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setNumberOfMessages(String numberOfMessages) {
        this.numberOfMessages = numberOfMessages;
    }

    public String getNumberOfMembers() {
        return numberOfMembers;
    }

    public void setNumberOfMembers(String numberOfMembers) {
        this.numberOfMembers = numberOfMembers;
    }

    /**
     * Starts false for each new bean; after deserializing, it keeps the value it had when written.
     */
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
