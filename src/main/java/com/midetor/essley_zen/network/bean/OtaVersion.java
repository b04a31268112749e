/*
 * Holds one OTA version record so it can be passed between Android components as a Parcel. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, five strings and
 * then the int, so a new field must go in the same place in both.
 */
package com.midetor.essley_zen.network.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class OtaVersion implements Parcelable {
    public String downloadUrl;
    public String headphoneModel;
    public String name;
    public String version;
    public String versionDesc;
    public int versionNum;

    public OtaVersion() {
    }

    protected OtaVersion(Parcel in) {
        downloadUrl = in.readString();
        headphoneModel = in.readString();
        name = in.readString();
        version = in.readString();
        versionDesc = in.readString();
        versionNum = in.readInt();
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays when unparcelling.
     */
    public static final Creator<OtaVersion> CREATOR = new Creator<OtaVersion>() {
        @Override
        public OtaVersion createFromParcel(Parcel in) {
            return new OtaVersion(in);
        }

        @Override
        public OtaVersion[] newArray(int size) {
            return new OtaVersion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(downloadUrl);
        dest.writeString(headphoneModel);
        dest.writeString(name);
        dest.writeString(version);
        dest.writeString(versionDesc);
        dest.writeInt(versionNum);
    }
}
