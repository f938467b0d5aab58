/*
 * Wraps a single SAS URL string so it can travel inside a Parcel.
 */
package com.zalvirex.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SasDataModel implements Parcelable {
    private String sasUrl;

    /**
     * Stores the given response body text unchanged as the URL.
     */
    public SasDataModel(String bodyResponse) {
        this.sasUrl = bodyResponse;
    }

    public String getSasUrl() {
        return sasUrl;
    }

    public void setSasUrl(String sasUrl) {
        this.sasUrl = sasUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sasUrl);
    }

    public SasDataModel() {
    }


    /**
     * Lets Parcel.readParcelable rebuild instances, as MediaModel does.
     */
    public static final Creator<SasDataModel> CREATOR = new Creator<SasDataModel>() {
        @Override
        public SasDataModel createFromParcel(Parcel source) {
            return new SasDataModel(source);
        }

        @Override
        public SasDataModel[] newArray(int size) {
            return new SasDataModel[size];
        }
    };

    /**
     * Reads back the one string written by writeToParcel; in the shown code, only CREATOR calls
     * this private constructor.
     */
    private SasDataModel(Parcel source) {
        sasUrl = source.readString();
    }
}
