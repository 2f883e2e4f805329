/*
 * Holds one news entry, with its raw and stripped content, its read flag, its date and the id of
 * the feed it belongs to. It is passed through a Parcel by writeToParcel and rebuilt by CREATOR
 * through the private constructor, and the two must keep the same field order.
 */
package de.dorsatro.campusnet.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class NewsItem implements Parcelable {
	public int id;
	public String title;
	public String link;
	public String content;
	public String strippedContent;
	public boolean read;
	public Calendar date;
	public int newsFeedId;
	
	public NewsItem() {
		this.date = Calendar.getInstance();
	}
	
	private NewsItem(Parcel in) {
		this.id = in.readInt();
		this.title = in.readString();
		this.link = in.readString();
		this.content = in.readString();
		this.strippedContent = in.readString();
		this.read = (in.readByte() != 0);
		// The Calendar goes through Java serialization rather than as a plain number, so it comes
		// back as a new object that has to be cast.
		this.date = (Calendar) in.readSerializable();
		this.newsFeedId = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.id);
		out.writeString(this.title);
		out.writeString(this.link);
		out.writeString(this.content);
		out.writeString(this.strippedContent);
		out.writeByte((byte)(this.read ? 1 : 0));
		out.writeSerializable(this.date);
		out.writeInt(this.newsFeedId);
	}
	
	public static Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
		public NewsItem createFromParcel(Parcel in) {
			return new NewsItem(in);
		}

		public NewsItem[] newArray(int size) {
			return new NewsItem[size];
		}
	};
}
