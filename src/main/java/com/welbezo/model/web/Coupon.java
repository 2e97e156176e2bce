/*
 * Carries one coupon as decoded by Gson from the server field names given in each annotation, and
 * lets it travel between Android components through a Parcel. Identity rests on couponId alone,
 * and getExpiresAsDate turns the expiry text into a Date that sorts before every real date when it
 * is missing or unreadable.
 */
package com.welbezo.model.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The POJO that holds the Coupon info
 * 
 */
public class Coupon implements Parcelable {
	/**
	 * Marked transient so Gson neither reads nor writes it; the field initializer supplies it in
	 * both constructors. The Z pattern expects a numeric offset such as +0100 after the seconds.
	 */
	private transient SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	@SerializedName("id")
	public long couponId;
	@SerializedName("name")
	public String name;
	@SerializedName("content")
	public String image;
	@SerializedName("desc")
	public String description;
	@SerializedName("msg")
	public String message;
	@SerializedName("url")
	public String couponURL;
	@SerializedName("type")
	public int type;
	@SerializedName("typeText")
	public String typeText;
	@SerializedName("contentThumb")
	public String imageThumb;
	@SerializedName("expires")
	public String expires;

	/**
	 * Not written to the Parcel, so a copy rebuilt by createFromParcel starts as false again.
	 */
	public boolean delivered = false;

	/**
	 * Reads values in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	protected Coupon(Parcel in) {
		couponId = in.readLong();
		name = in.readString();
		image = in.readString();
		description = in.readString();
		message = in.readString();
		couponURL = in.readString();
		type = in.readInt();
		typeText = in.readString();
		imageThumb = in.readString();
		image = in.readString();
		expires = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(couponId);
		dest.writeString(name);
		dest.writeString(image);
		dest.writeString(description);
		dest.writeString(message);
		dest.writeString(couponURL);
		dest.writeInt(type);
		dest.writeString(typeText);
		dest.writeString(imageThumb);
		dest.writeString(image);
		dest.writeString(expires);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Coupon coupon = (Coupon) o;

		if (couponId != coupon.couponId) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits, consistent with equals; for couponId 4294967297 the
		// high word 1 XOR the low word 1 gives 0.
		return (int) (couponId ^ (couponId >>> 32));
	}

	public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
		@Override
		public Coupon createFromParcel(Parcel in) {
			return new Coupon(in);
		}

		@Override
		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}
	};

	public Coupon() {
		super();
	}

	public boolean isDelivered() {
		return delivered;
	}

	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}

	/**
	 * Get the expires var as date. If their is no expires set or it cant parse the data, send the earliest date
	 * possible
	 * 
	 * @return expires date
	 */
	public Date getExpiresAsDate() {
		try {
			if (expires != null) {
				return dateFormat.parse(expires);
			} else {
				return new Date(Long.MIN_VALUE);
			}
		} catch (ParseException exception) {
			return new Date(Long.MIN_VALUE);
		}
	}


}
