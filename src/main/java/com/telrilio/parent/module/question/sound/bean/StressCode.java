/*
 * Parcelable text piece with an int reference value and an int score, kept private behind getters
 * and setters. writeToParcel and the Parcel constructor move the three fields in the order text,
 * ref, score. CREATOR rebuilds objects from a Parcel.
 */
package com.telrilio.parent.module.question.sound.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class StressCode implements Parcelable {

    private String charText;
    private int ref;
    private int score;

    public String getCharText() {
        return charText;
    }

    public void setCharText(String charText) {
        this.charText = charText;
    }

    public int getRef() {
        return ref;
    }

    public void setRef(int ref) {
        this.ref = ref;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Reordering these writes without changing the constructor to match would swap ref and score
     * when read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.charText);
        dest.writeInt(this.ref);
        dest.writeInt(this.score);
    }

    /**
     * Fields stay as null text and zero ref and score until set.
     */
    public StressCode() {
    }

    protected StressCode(Parcel in) {
        this.charText = in.readString();
        this.ref = in.readInt();
        this.score = in.readInt();
    }

    public static final Creator<StressCode> CREATOR = new Creator<StressCode>() {
        @Override
        public StressCode createFromParcel(Parcel source) {
            return new StressCode(source);
        }

        @Override
        public StressCode[] newArray(int size) {
            return new StressCode[size];
        }
    };

    @Override
    public String toString() {
        return "StressCode{" +
                "charText='" + charText + '\'' +
                ", ref=" + ref +
                ", score=" + score +
                '}';
    }

    /**
     * Returns 0 since no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
