/*
 * Holds one course event with its semester, module, instructor, credit and group data, and moves
 * it through an Android Parcel. writeToParcel and the private Parcel constructor walk all
 * twenty-two fields in the same order, so adding or moving a field means changing both together.
 * The four boolean flags are stored as single bytes, credit points as a float and counts as ints.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model für ein einzelnes Event
 */
public class Event implements Parcelable {

    /**
     * The three IDs here and smallGroupsMasterName have no initializer and stay null after the
     * public constructor, while the other strings start empty.
     */
    public String eventId;
    public String courseDataId;
    public String semesterId;
    public String semesterName = "";
    public int acceptedStatus;
    public String category = "";
    public float creditPoints;
    public String facultyName = "";
    public int hoursPerWeek;
    public boolean infoPresent;
    public String instructor = "";
    public String language = "";
    public boolean listener;
    public boolean materialPresent;
    public int maxStudents;
    public String moduleName = "";
    public String moduleNumber = "";
    public String name = "";
    public String number = "";
    public boolean smallGroups;
    public String smallGroupsMasterName;
    public String type = "";


    /**
     * No field is set here, so numeric fields start at 0 and booleans at false.
     */
    public Event() {
        //Neutraler POJO-Konstruktor
    }


    private Event(Parcel in) {
        eventId = in.readString();
        courseDataId = in.readString();
        semesterId = in.readString();
        semesterName = in.readString();
        acceptedStatus = in.readInt();
        category = in.readString();
        creditPoints = in.readFloat();
        facultyName = in.readString();
        hoursPerWeek = in.readInt();
        // Boolean flags were written as 1 or 0 bytes; any non-zero byte reads back as true.
        infoPresent = in.readByte() != 0;
        instructor = in.readString();
        language = in.readString();
        listener = in.readByte() != 0;
        materialPresent = in.readByte() != 0;
        maxStudents = in.readInt();
        moduleName = in.readString();
        moduleNumber = in.readString();
        name = in.readString();
        number = in.readString();
        smallGroups = in.readByte() != 0;
        smallGroupsMasterName = in.readString();
        type = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(courseDataId);
        dest.writeString(semesterId);
        dest.writeString(semesterName);
        dest.writeInt(acceptedStatus);
        dest.writeString(category);
        dest.writeFloat(creditPoints);
        dest.writeString(facultyName);
        dest.writeInt(hoursPerWeek);
        // Each boolean becomes one byte, 1 for true and 0 for false, matching the byte reads in
        // the constructor.
        dest.writeByte((byte) (infoPresent ? 1 : 0));
        dest.writeString(instructor);
        dest.writeString(language);
        dest.writeByte((byte) (listener ? 1 : 0));
        dest.writeByte((byte) (materialPresent ? 1 : 0));
        dest.writeInt(maxStudents);
        dest.writeString(moduleName);
        dest.writeString(moduleNumber);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeByte((byte) (smallGroups ? 1 : 0));
        dest.writeString(smallGroupsMasterName);
        dest.writeString(type);
    }

    /**
     * Android locates this creator by the field name CREATOR when it unparcels an Event.
     */
    public static Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
