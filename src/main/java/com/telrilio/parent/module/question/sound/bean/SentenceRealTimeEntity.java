/*
 * Parcelable pair of a text piece and an int type code, written and read in the order string, then
 * int.
 */
package com.telrilio.parent.module.question.sound.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SentenceRealTimeEntity implements Parcelable {

    public String charStr;
    public int dp_type;

    public SentenceRealTimeEntity() {
    }

    /**
     * Must read in the same order that writeToParcel writes, string first, or the int would be
     * misread.
     */
    protected SentenceRealTimeEntity(Parcel in) {
        this.charStr = in.readString();
        this.dp_type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.charStr);
        dest.writeInt(this.dp_type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor, and build
     * typed arrays of them.
     */
    public static final Creator<SentenceRealTimeEntity> CREATOR = new Creator<SentenceRealTimeEntity>() {
        @Override
        public SentenceRealTimeEntity createFromParcel(Parcel source) {
            return new SentenceRealTimeEntity(source);
        }

        @Override
        public SentenceRealTimeEntity[] newArray(int size) {
            return new SentenceRealTimeEntity[size];
        }
    };
}
