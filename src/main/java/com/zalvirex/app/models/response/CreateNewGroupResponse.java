/*
 * Wraps one CreateNewGroupServerResponse in a field named response; the constructor and setter
 * store whatever reference they get, null included.
 */
package com.zalvirex.app.models.response;

public class CreateNewGroupResponse{

    private CreateNewGroupServerResponse response;

    public CreateNewGroupServerResponse getResponse() {
        return response;
    }
    public void setResponse(CreateNewGroupServerResponse response) {
        this.response = response;
    }

    public CreateNewGroupResponse(CreateNewGroupServerResponse response) {
        this.response = response;
    }
}
