/*
 * Stores one recent call as a database row through ORMLite annotations and lets it be passed
 * between Android components as a Parcelable. All call details are strings; only the id is
 * numeric. writeToParcel and readFromParcel handle the id and the seven fields in the same order,
 * and the Parcel constructor used by CREATOR goes through readFromParcel.
 */
package com.calravo.mobile.activity.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

public class RecentCallsInfo implements Parcelable {

	/**
	 * ORMLite assigns this on insert; a record that has not been saved yet keeps 0.
	 */
	@DatabaseField(generatedId = true) private int _id;
	
	/**
	 * Each column constant equals the name of the matching field, which is the column name ORMLite
	 * uses when no name is given.
	 */
	public static String RECENT_COLUMN_ID = "_id";
	public static String RECENT_COLUMN_NAME = "recentName";
	public static String RECENT_COLUMN_NUMBER = "recentNumber";
	public static String RECENT_COLUMN_NUMBER_TYPE = "recentNumberType";
	public static String RECENT_COLUMN_DATE = "recentDate";
	public static String RECENT_COLUMN_CALLER_ID = "recentCallerID";
	public static String RECENT_COLUMN_CALL_TYPE = "recentCallType";
	public static String RECENT_COLUMN_CALL_COST = "recentCallCost";
	
	@DatabaseField public String recentName;
	@DatabaseField public String recentNumber;
	@DatabaseField public String recentNumberType;
	@DatabaseField public String recentDate;
	@DatabaseField public String recentCallerID;
	@DatabaseField public String recentCallType;
	@DatabaseField public String recentCallCost;

	/**
	 * ORMLite needs a no-argument constructor to build rows it reads from the database.
	 */
	public RecentCallsInfo() {
	}
	
	/**
	 * Leaves the id at 0; the database sets it when the record is saved.
	 */
	public RecentCallsInfo(String name, String number, String numberType, String date, 
							String callerID, String callType, String callCost) {
 
		this.recentName = name;
		this.recentNumber = number;
		this.recentNumberType = numberType;
		this.recentDate = date;
		this.recentCallerID = callerID;
		this.recentCallType = callType;
		this.recentCallCost = callCost;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this._id);
		dest.writeString(this.recentName);
		dest.writeString(this.recentNumber);
		dest.writeString(this.recentNumberType);
		dest.writeString(this.recentDate);
		dest.writeString(this.recentCallerID);
		dest.writeString(this.recentCallType);
		dest.writeString(this.recentCallCost);
	}
	
	/**
	 * Android looks up this static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<RecentCallsInfo> CREATOR = new Parcelable.Creator<RecentCallsInfo>() {

		@Override
		public RecentCallsInfo createFromParcel(Parcel source) {
			
			return new RecentCallsInfo(source);
		}

		@Override
		public RecentCallsInfo[] newArray(int size) {
			return new RecentCallsInfo[size];
		}

	};

	public RecentCallsInfo(Parcel source) {
		readFromParcel(source);
	}

	private void readFromParcel(Parcel source) {
		// Reads the id first because writeToParcel writes it first.
		this._id = source.readInt();
		this.recentName = source.readString();
		this.recentNumber = source.readString();
		this.recentNumberType = source.readString();
		this.recentDate = source.readString();
		this.recentCallerID = source.readString();
		this.recentCallType = source.readString();
		this.recentCallCost = source.readString();
	}

	public int getID() {
		return _id;
	}
}
