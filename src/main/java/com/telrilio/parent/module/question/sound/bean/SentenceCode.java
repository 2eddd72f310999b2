/*
 * Holds seventeen scoring values for one unit of a spoken sentence and carries them across Android
 * Parcels. writeToParcel and the Parcel constructor handle the fields in the same fixed order,
 * with fluency as the only double. CREATOR rebuilds instances from a Parcel through that
 * constructor. toString prints every field.
 */
package com.telrilio.parent.module.question.sound.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SentenceCode implements Parcelable {

    public String charStr;
    public int score;
    public int fakePron;
    public int start;
    public int end;
    public int dur;
    public double fluency;
    public int stressref;
    public int stressscore;
    public int toneref;
    public int tonescore;
    public int senseref;
    public int sensescore;
    public int liaisonref;
    public int liaisonscore;
    public int dpType;
    public int isPause;

    /**
     * The order of these writes is the layout of the Parcel. Any field added or moved must change
     * the Parcel constructor in exactly the same way, or later values are read into the wrong
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a null charStr survives the round trip.
        dest.writeString(this.charStr);
        dest.writeInt(this.score);
        dest.writeInt(this.fakePron);
        dest.writeInt(this.start);
        dest.writeInt(this.end);
        dest.writeInt(this.dur);
        // A double takes 8 bytes where an int takes 4, so reading this back with readInt would
        // shift every field after it.
        dest.writeDouble(this.fluency);
        dest.writeInt(this.stressref);
        dest.writeInt(this.stressscore);
        dest.writeInt(this.toneref);
        dest.writeInt(this.tonescore);
        dest.writeInt(this.senseref);
        dest.writeInt(this.sensescore);
        dest.writeInt(this.liaisonref);
        dest.writeInt(this.liaisonscore);
        dest.writeInt(this.dpType);
        dest.writeInt(this.isPause);
    }

    /**
     * Leaves every number at 0 and charStr null until the fields are set directly.
     */
    public SentenceCode() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Being protected, it is reached from outside
     * the package and subclasses through CREATOR.
     */
    protected SentenceCode(Parcel in) {
        this.charStr = in.readString();
        this.score = in.readInt();
        this.fakePron = in.readInt();
        this.start = in.readInt();
        this.end = in.readInt();
        this.dur = in.readInt();
        this.fluency = in.readDouble();
        this.stressref = in.readInt();
        this.stressscore = in.readInt();
        this.toneref = in.readInt();
        this.tonescore = in.readInt();
        this.senseref = in.readInt();
        this.sensescore = in.readInt();
        this.liaisonref = in.readInt();
        this.liaisonscore = in.readInt();
        this.dpType = in.readInt();
        this.isPause = in.readInt();
    }

    /**
     * Android looks up this public static field by name to recreate objects from a Parcel.
     */
    public static final Creator<SentenceCode> CREATOR = new Creator<SentenceCode>() {
        @Override
        public SentenceCode createFromParcel(Parcel source) {
            return new SentenceCode(source);
        }

        @Override
        public SentenceCode[] newArray(int size) {
            return new SentenceCode[size];
        }
    };

    @Override
    public String toString() {
        return "SentenceCode{" +
                "charStr='" + charStr + '\'' +
                ", score=" + score +
                ", fakePron=" + fakePron +
                ", start=" + start +
                ", end=" + end +
                ", dur=" + dur +
                ", fluency=" + fluency +
                ", stressref=" + stressref +
                ", stressscore=" + stressscore +
                ", toneref=" + toneref +
                ", tonescore=" + tonescore +
                ", senseref=" + senseref +
                ", sensescore=" + sensescore +
                ", liaisonref=" + liaisonref +
                ", liaisonscore=" + liaisonscore +
                ", dpType=" + dpType +
                ", isPause=" + isPause +
                '}';
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
