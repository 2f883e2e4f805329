/*
 * Holds one material file of an event, with its path, link, texts and a referenced object's ID and
 * type, and passes it through an Android Parcel. writeToParcel and the private constructor handle
 * all nine string fields in the same order.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model für ein einzelnes Event-Material
 */
public class Material implements Parcelable {

    public String materialId = "";
    public String filename = "";
    public String pathAndFilename = "";
    public String category = "";
    public String link = "";
    public String subject = "";
    public String description = "";
    /**
     * These two reference fields have no initializer and stay null after the public constructor,
     * unlike the seven strings above that start empty.
     */
    public String referenceObjectID;
    public String referenceObjectType;


    public Material() {
        //Neutraler POJO-Konstruktor
    }


    /**
     * Fields are read back in writeToParcel's exact order; since all nine are strings, a swap
     * would not fail but silently mix values.
     */
    private Material(Parcel in) {
        materialId = in.readString();
        filename = in.readString();
        pathAndFilename = in.readString();
        category = in.readString();
        link = in.readString();
        subject = in.readString();
        description = in.readString();
        referenceObjectID = in.readString();
        referenceObjectType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(materialId);
        dest.writeString(filename);
        dest.writeString(pathAndFilename);
        dest.writeString(category);
        dest.writeString(link);
        dest.writeString(subject);
        dest.writeString(description);
        dest.writeString(referenceObjectID);
        dest.writeString(referenceObjectType);
    }

    public static Creator<Material> CREATOR = new Creator<Material>() {
        @Override
        public Material createFromParcel(Parcel in) {
            return new Material(in);
        }

        @Override
        public Material[] newArray(int size) {
            return new Material[size];
        }
    };
}
