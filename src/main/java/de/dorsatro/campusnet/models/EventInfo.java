/*
 * Holds extra text for an event, a subject and a description keyed by eventId, and passes it
 * through an Android Parcel; writeToParcel and the private constructor handle the three strings in
 * the same order.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model für zusätzliche Informationen zu einem Event.
 */
public class EventInfo implements Parcelable {

    public String eventId = "";
    public String strSubject = "";
    public String strDescription = "";


    public EventInfo() {
        //Neutraler POJO-Konstruktor
    }


    /**
     * The read order eventId, subject, description has to match writeToParcel exactly.
     */
    private EventInfo(Parcel in) {
        eventId = in.readString();
        strSubject = in.readString();
        strDescription = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(strSubject);
        dest.writeString(strDescription);
    }

    /**
     * Found by Android under the name CREATOR when unparceling.
     */
    public static Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };
}
