/*
 * Holds one additive of a meal as four public fields and lets it travel through an Android Parcel;
 * writeToParcel and the private Parcel constructor handle the fields in the same order:
 * additiveId, groupId, icon, name.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model für einen einzelnen Zusatzstoff einer Mahlzeit
 */
public class Additive implements Parcelable {

    public String additiveId = "";
    public int groupId = 0;
    public String icon = "";
    public String name = "";


    public Additive() {
        //Neutraler POJO-Konstruktor
    }


    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; changing either side
     * alone shifts every later value.
     */
    private Additive(Parcel in) {
        additiveId = in.readString();
        groupId = in.readInt();
        icon = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(additiveId);
        dest.writeInt(groupId);
        dest.writeString(icon);
        dest.writeString(name);
    }

    public static Creator<Additive> CREATOR = new Creator<Additive>() {
        @Override
        public Additive createFromParcel(Parcel in) {
            return new Additive(in);
        }

        @Override
        public Additive[] newArray(int size) {
            return new Additive[size];
        }
    };
}
