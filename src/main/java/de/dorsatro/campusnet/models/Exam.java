/*
 * Holds one exam with its context, dates, grade, status and attempt data, and moves it through an
 * Android Parcel. The two Calendar fields are written as serialized objects, the grade as a float
 * and the three counters as ints; writeToParcel and the private constructor keep all sixteen
 * fields in one order.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Model für eine einzelne Prüfung
 */
public class Exam implements Parcelable {

    public String examId;
    /**
     * A plain String field, unrelated to Android's Context type.
     */
    public String context;
    public String contextType;
    public Calendar date;
    public Calendar dueDate;
    public float grade; //Serialisiert
    public String gradeDescription;
    public String instructor;
    public String name;
    public String semesterId;
    public String semesterName;
    public String status;
    public String subject;
    public int statusSystem; //Serialisiert
    public int attempt; //Serialisiert
    public int participants; //Serialisiert


    /**
     * Unlike Appointment, nothing is set here: every string and both Calendar fields stay null and
     * the numbers stay 0 until a caller fills them.
     */
    public Exam() {
        //Neutraler POJO-Konstruktor
    }


    private Exam(Parcel in) {
        examId = in.readString();
        context = in.readString();
        contextType = in.readString();
        // The casts assume writeToParcel put the date and then the due date at these positions as
        // Calendar objects.
        date = (Calendar) in.readSerializable();
        dueDate = (Calendar) in.readSerializable();
        grade = in.readFloat();
        gradeDescription = in.readString();
        instructor = in.readString();
        name = in.readString();
        semesterId = in.readString();
        semesterName = in.readString();
        status = in.readString();
        subject = in.readString();
        // The three ints come last in both methods, in the order statusSystem, attempt,
        // participants.
        statusSystem = in.readInt();
        attempt = in.readInt();
        participants = in.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(examId);
        dest.writeString(context);
        dest.writeString(contextType);
        dest.writeSerializable(date);
        dest.writeSerializable(dueDate);
        dest.writeFloat(grade);
        dest.writeString(gradeDescription);
        dest.writeString(instructor);
        dest.writeString(name);
        dest.writeString(semesterId);
        dest.writeString(semesterName);
        dest.writeString(status);
        dest.writeString(subject);
        dest.writeInt(statusSystem);
        dest.writeInt(attempt);
        dest.writeInt(participants);
    }

    public static Creator<Exam> CREATOR = new Creator<Exam>() {
        @Override
        public Exam createFromParcel(Parcel in) {
            return new Exam(in);
        }

        @Override
        public Exam[] newArray(int size) {
            return new Exam[size];
        }
    };
}
