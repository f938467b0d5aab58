package com.zalvirex.app.models.requests;

import java.io.Serializable;

/**
 * A new group at a place, open for the given hours; isPrivate is 1 for a private group (which has
 * a question and answer) and 0 for a public one.
 */
public class CreateNewGroupRequest implements Serializable {
    private String groupName;
    private String question;
    private String answer;
    private double latitude;
    private double longitude;
    private String hours;
    private int isPrivate;
    private String userId;

    public CreateNewGroupRequest(String groupName, String question, String answer, double latitude,
                                 double longitude, String hours, int isPrivate, String userId) {
        this.groupName = groupName;
        this.question = question;
        this.answer = answer;
        this.latitude = latitude;
        this.longitude = longitude;
        this.hours = hours;
        this.isPrivate = isPrivate;
        this.userId = userId;
    }
}
