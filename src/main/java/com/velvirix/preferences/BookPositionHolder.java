/*
 * Stores one book's reading position: the file, chapter id, word id, percent read and last-open
 * time. It converts to and from a JSONObject with the short keys wid, cid, rp, bf and lo, and to
 * and from a Parcel. It sorts by last-open time first, then chapter, word and percent. The JSON
 * constructor and getJSON must use the same keys, and writeToParcel and the private Parcel
 * constructor must use the same field order.
 */
package com.velvirix.preferences;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BookPositionHolder implements Comparable<BookPositionHolder>, Parcelable {
	/**
	 * Defaults ("" and zeros) stay in place for any field the JSON constructor fails to read.
	 */
	private String bookFile = "";
	private long mLastOpen = 0L;
	private int word_id = 0;
	private int chap_id = 0;
	private int readpercent = 0;

	public int getWord_id() {
		return word_id;
	}

	public int getChap_id() {
		return chap_id;
	}

	public int getReadpercent() {
		return readpercent;
	}

	public String getBookFile() {
		return bookFile;
	}
	public long getLastOpen() {
		return mLastOpen;
	}

	public BookPositionHolder(String bookFile, int word_id, int chap_id, int readpercent, long lastOpen) {
		super();
		this.word_id = word_id;
		this.chap_id = chap_id;
		this.bookFile = bookFile;
		this.readpercent = readpercent;
		this.mLastOpen = lastOpen;
	}

	/**
	 * Keys are read in the order cid, wid, rp, bf, lo, and the first missing or mistyped key stops
	 * parsing. For example, an object without "rp" keeps its chapter and word ids but leaves
	 * readpercent 0, bookFile "" and last-open 0.
	 */
	public BookPositionHolder(JSONObject arrEl) {
		try {
			chap_id = arrEl.getInt("cid");
			word_id = arrEl.getInt("wid");
			readpercent = arrEl.getInt("rp");
			bookFile = arrEl.getString("bf");
			mLastOpen = arrEl.getLong("lo");
		} catch (JSONException e) {
		}
	}

	public JSONObject getJSON() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("wid", word_id);
			ret.put("cid", chap_id);
			ret.put("rp", readpercent);
			ret.put("bf", bookFile);
			ret.put("lo", mLastOpen);
		} catch (JSONException e) {
		}
		return ret;
	}

	@Override
	public int compareTo(BookPositionHolder another) {
		if (another != null) {
			if (another.mLastOpen != this.mLastOpen) {
				return this.mLastOpen < another.mLastOpen ? -1 : 1;
			} else if (this.chap_id != another.chap_id) {
				return this.chap_id > another.chap_id ? 1 : -1;
			} else if (this.word_id != another.word_id) {
				return this.word_id > another.word_id ? 1 : -1;
			} else if (this.readpercent != another.readpercent) {
				return this.readpercent > another.readpercent ? 1 : -1;
			} else {
				return 0;
			}
		} else {
			return 1;
		}

		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(chap_id);
		dest.writeInt(word_id);
		dest.writeInt(readpercent);
		dest.writeString(bookFile);
		dest.writeLong(mLastOpen);

	}

	private BookPositionHolder(Parcel in) {
		this.chap_id = in.readInt();
		this.word_id = in.readInt();
		this.readpercent = in.readInt();
		this.bookFile = in.readString();
		this.mLastOpen = in.readLong();
	}

	public static final Parcelable.Creator<BookPositionHolder> CREATOR = new Parcelable.Creator<BookPositionHolder>() {
		public BookPositionHolder createFromParcel(Parcel in) {
			return new BookPositionHolder(in);
		}

		@Override
		public BookPositionHolder[] newArray(int size) {
			return new BookPositionHolder[size];
		}
	};

}
