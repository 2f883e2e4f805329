/*
 * Holds one canteen dish with its day, prices and list of Additive objects, and sends it through
 * an Android Parcel. The day travels as a serialized Calendar and the additives as a typed list
 * read with Additive.CREATOR, so Dish depends on Additive's own parcel format; both sides keep the
 * eleven fields in one order.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Model für ein einzelnes Gericht der Mensa
 */
public class Dish implements Parcelable {

    public int dishId;
    public int canteenId;
    public String name= "";
    public String category = "";
    public Calendar day = null;
    public String photo = ""; //Serialisiert
    public String priceStudents = ""; //Serialisiert
    public String priceOfficials = ""; //Serialisiert
    public String priceGuests = ""; //Serialisiert
    public int additivesGroupId;
    public ArrayList<Additive> additives = new ArrayList<>();


    /**
     * day is set to the current moment, replacing the null field default.
     */
    public Dish() {
        //Neutraler POJO-Konstruktor
        day = Calendar.getInstance();
        additives = new ArrayList<>();
    }


    private Dish(Parcel in) {
        dishId = in.readInt();
        canteenId = in.readInt();
        name = in.readString();
        category = in.readString();
        day = (Calendar) in.readSerializable();
        photo = in.readString();
        priceStudents = in.readString();
        priceOfficials = in.readString();
        priceGuests = in.readString();
        additivesGroupId = in.readInt();
        // readTypedList fills the list the field initializer already created, so that initializer
        // must stay or this line has no list to add to.
        in.readTypedList(additives, Additive.CREATOR);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dishId);
        dest.writeInt(canteenId);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeSerializable(day);
        dest.writeString(photo);
        dest.writeString(priceStudents);
        dest.writeString(priceOfficials);
        dest.writeString(priceGuests);
        dest.writeInt(additivesGroupId);
        // Each additive is written by its own writeToParcel, matching readTypedList on the reading
        // side.
        dest.writeTypedList(additives);
    }

    public static Creator<Dish> CREATOR = new Creator<Dish>() {
        @Override
        public Dish createFromParcel(Parcel in) {
            return new Dish(in);
        }

        @Override
        public Dish[] newArray(int size) {
            return new Dish[size];
        }
    };
}
