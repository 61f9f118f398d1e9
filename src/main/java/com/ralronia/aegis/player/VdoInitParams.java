package com.ralronia.aegis.player;

import android.os.Parcel;
import android.os.Parcelable;

/** What a player needs to load a video: the OTP and playback info that the video host issued. */
public class VdoInitParams implements Parcelable {
    public final String otp;
    /** Base64 of {"videoId": ...}. */
    public final String playbackInfo;

    public VdoInitParams(String otp, String playbackInfo) {
        this.otp = otp;
        this.playbackInfo = playbackInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(otp);
        dest.writeString(playbackInfo);
    }

    public static final Creator<VdoInitParams> CREATOR = new Creator<VdoInitParams>() {
        @Override
        public VdoInitParams createFromParcel(Parcel in) {
            return new VdoInitParams(in.readString(), in.readString());
        }

        @Override
        public VdoInitParams[] newArray(int size) {
            return new VdoInitParams[size];
        }
    };
}
