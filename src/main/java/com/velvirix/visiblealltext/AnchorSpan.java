/*
 * A parcelable text span that carries only an anchor name, so spanned text can hold named markers
 * that survive parcelling.
 */
package com.velvirix.visiblealltext;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.ParcelableSpan;

public class AnchorSpan implements ParcelableSpan {
	
	private String name;
	
	public AnchorSpan(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The name is the only parcelled field, and the Parcel constructor reads it back in the
		// same order.
		dest.writeString(name);
	}

	@Override
	public int getSpanTypeId() {
		return 94085430; 
	}

	// Hidden members of ParcelableSpan in the framework: they delegate to the public ones.
	@Override
	public int getSpanTypeIdInternal() {
		return getSpanTypeId();
	}

	@Override
	public void writeToParcelInternal(Parcel dest, int flags) {
		writeToParcel(dest, flags);
	}

	public AnchorSpan (Parcel source) {
		name = source.readString(); 
	}

	/**
	 * Rebuilds spans through the Parcel constructor.
	 */
	public static final Parcelable.Creator<AnchorSpan> CREATOR =
			new Parcelable.Creator<AnchorSpan> () {
		public AnchorSpan createFromParcel(Parcel in) {
			return new AnchorSpan(in);
		}
		public AnchorSpan[] newArray(int size) {
			return new AnchorSpan[size];
		}
	};


}
