/*
 * Holds one appointment with start and end times and descriptive strings, and moves it through an
 * Android Parcel. The two Calendar fields go through Java serialization and the boolean is stored
 * as a byte, so writeToParcel and the private constructor must keep one field order.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Model für einen Termin
 */
public class Appointment implements Parcelable {

    public String appointment_id;
    public Calendar fromDate;
    public Calendar toDate;
    public String instructor;
    public boolean materialPresent;
    public String name;
    public String nameShort;
    public String room;
    public String typeName;


    /**
     * Both times start as the current moment, so a freshly built appointment has non-null dates
     * even before a caller sets them.
     */
    public Appointment() {
        //Neutraler POJO-Konstruktor
        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();
    }


    private Appointment(Parcel in) {
        appointment_id = in.readString();
        fromDate = (Calendar) in.readSerializable();
        toDate = (Calendar) in.readSerializable();
        instructor = in.readString();
        // The flag was written as 1 or 0; any non-zero byte reads back as true.
        materialPresent = in.readByte() != 0;
        name = in.readString();
        nameShort = in.readString();
        room = in.readString();
        typeName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appointment_id);
        dest.writeSerializable(fromDate);
        dest.writeSerializable(toDate);
        dest.writeString(instructor);
        dest.writeByte((byte) (materialPresent ? 1 : 0));
        dest.writeString(name);
        dest.writeString(nameShort);
        dest.writeString(room);
        dest.writeString(typeName);
    }

    /**
     * Android finds this creator by the field name CREATOR when it rebuilds an Appointment from a
     * Parcel.
     */
    public static Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
