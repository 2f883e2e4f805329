/*
 * Holds one canteen with its address, opening hours, links and coordinates, and passes it through
 * an Android Parcel. writeToParcel and the private Parcel constructor go through the eleven fields
 * in the same order, with the business hours list sent as one serialized object and the
 * coordinates as doubles.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Model für eine einzelne Canteen
 */
public class Canteen implements Parcelable {

    public int canteenId;
    public String name = "";
    public String street = "";
    public String website = "";
    public String zipcode = "";
    public String city = "";
    public ArrayList<String> businessHours; //Serialisiert
    public String photo = ""; //Serialisiert
    public String menuURL = ""; //Serialisiert
    public double latitude;
    public double longitude;


    /**
     * Only the hours list is created here; the string fields keep their empty defaults and the ID
     * and coordinates start at 0.
     */
    public Canteen() {
        businessHours = new ArrayList<>();
    }


    private Canteen(Parcel in) {
        canteenId = in.readInt();
        name = in.readString();
        street = in.readString();
        website = in.readString();
        zipcode = in.readString();
        city = in.readString();
        // The unchecked cast relies on writeToParcel having stored the ArrayList of strings at
        // this position.
        businessHours = (ArrayList<String>) in.readSerializable();
        photo = in.readString();
        menuURL = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(canteenId);
        dest.writeString(name);
        dest.writeString(street);
        dest.writeString(website);
        dest.writeString(zipcode);
        dest.writeString(city);
        dest.writeSerializable(businessHours);
        dest.writeString(photo);
        dest.writeString(menuURL);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static Creator<Canteen> CREATOR = new Creator<Canteen>() {
        @Override
        public Canteen createFromParcel(Parcel in) {
            return new Canteen(in);
        }

        @Override
        public Canteen[] newArray(int size) {
            return new Canteen[size];
        }
    };
}
