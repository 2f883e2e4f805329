/*
 * Holds one news feed's fields and carries them between Android components through a Parcel.
 * writeToParcel writes the six fields in a fixed order, and CREATOR rebuilds the object through
 * the private Parcel constructor, which must read them back in exactly that order.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class NewsFeed implements Parcelable {
	public int id;
	public String link;
	public String title;
	public Calendar lastUpdate;
	public boolean displayFeed;
	public boolean officialFeed;
	
	public NewsFeed() {
		this.lastUpdate = Calendar.getInstance();
	}

	public NewsFeed(String link) {
		this.link = link;
		this.lastUpdate = Calendar.getInstance();
	}
	
	private NewsFeed(Parcel in) {
		this.id = in.readInt();
		this.link = in.readString();
		this.title = in.readString();
		this.lastUpdate = (Calendar)in.readSerializable();
		// Each boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
		// back as true.
		this.displayFeed = (in.readByte() != 0);
		this.officialFeed = (in.readByte() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.id);
		out.writeString(this.link);
		out.writeString(this.title);
		out.writeSerializable(this.lastUpdate);
		out.writeByte((byte)(this.displayFeed ? 1 : 0));
		out.writeByte((byte)(this.officialFeed ? 1 : 0));
	}
	
	public static Parcelable.Creator<NewsFeed> CREATOR = new Parcelable.Creator<NewsFeed>() {
		public NewsFeed createFromParcel(Parcel in) {
			return new NewsFeed(in);
		}

		public NewsFeed[] newArray(int size) {
			return new NewsFeed[size];
		}
	};
}
