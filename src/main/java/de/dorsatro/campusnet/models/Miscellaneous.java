/*
 * Holds one entry with a name, unique ID, entry name and text plus two ordering ints, and passes
 * it through an Android Parcel; writeToParcel and the private constructor keep the four strings
 * first and the two ints last.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model für einen einzelnen Eintrag des Typen Miscellaneous.
 */
public class Miscellaneous implements Parcelable {

    public String name = "";
    public String uniqueID = "";
    public String entryName = "";
    public String entryText = "";
    public int order;
    public int entryOrder;


    public Miscellaneous() {
        //Neutraler POJO-Konstruktor
    }


    /**
     * Each read matches the write at the same position in writeToParcel, so both methods change
     * together.
     */
    private Miscellaneous(Parcel in) {
        name = in.readString();
        uniqueID = in.readString();
        entryName = in.readString();
        entryText = in.readString();
        order = in.readInt();
        entryOrder = in.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(uniqueID);
        dest.writeString(entryName);
        dest.writeString(entryText);
        dest.writeInt(order);
        dest.writeInt(entryOrder);
    }

    /**
     * Android finds this creator under the name CREATOR when unparceling.
     */
    public static Creator<Miscellaneous> CREATOR = new Creator<Miscellaneous>() {
        @Override
        public Miscellaneous createFromParcel(Parcel in) {
            return new Miscellaneous(in);
        }


        @Override
        public Miscellaneous[] newArray(int size) {
            return new Miscellaneous[size];
        }
    };
}
