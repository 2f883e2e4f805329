/*
 * Holds one message with folder, read state, sender and recipient, time, subject and body, and
 * moves it through an Android Parcel. The unread flag travels as a byte and the timestamp as a
 * serialized Calendar.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Model für eine einzelne Nachricht
 */
public class Message implements Parcelable {

    /**
     * Einzigartige ID dieser Nachricht
     */
    public String messageId = "";
    public String folder = "";

    /**
     * Gibt an, ob diese Nachricht noch ungelesen ist
     */
    public boolean unread = true;
    public String personFrom = "";
    public String personFromId = "";
    public String personTo = "";
    public String personToId = "";
    public Calendar dateAndTime = null;
    public String subject = "";
    public String body = "";


    /**
     * dateAndTime starts at the current moment, replacing its null default.
     */
    public Message() {
        //Neutraler POJO-Konstruktor
        dateAndTime = Calendar.getInstance();
    }


    private Message(Parcel in) {
        messageId = in.readString();
        folder = in.readString();
        unread = in.readByte() != 0;
        // The parcel order puts personFromId before personFrom, which differs from the field
        // declaration order; writeToParcel uses the same order, and the two must stay aligned
        // because both are strings and a mismatch would swap them silently.
        personFromId = in.readString();
        personFrom = in.readString();
        personTo = in.readString();
        personToId = in.readString();
        dateAndTime = (Calendar) in.readSerializable();
        subject = in.readString();
        body = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(folder);
        // A new Message is unread by default, and the flag is stored here as 1 or 0.
        dest.writeByte((byte) (unread ? 1 : 0));
        dest.writeString(personFromId);
        dest.writeString(personFrom);
        dest.writeString(personTo);
        dest.writeString(personToId);
        dest.writeSerializable(dateAndTime);
        dest.writeString(subject);
        dest.writeString(body);
    }


    public static Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }


        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
