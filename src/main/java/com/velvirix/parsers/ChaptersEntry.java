/*
 * Describes one chapter of a book as a range of sections with a title, its character count and a
 * book ID, and is passed between Android components as a Parcelable. aBookFile uses it as the key
 * of its chapter cache, so equals and hashCode compare all five fields, and getEncodedName
 * supplies the name of the chapter's cache file.
 */
package com.velvirix.parsers;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvirix.util.Utils;

public class ChaptersEntry implements Parcelable{
	/**
	 * aBookFile reads start through end inclusive; they are line numbers for text, FB2 and HTML
	 * books, and start is a spine index for EPUB.
	 */
	private int start_section;
	private int end_section;
	private String name_section;
	private int totalChars;
	private String book_ID;
	
	
	public ChaptersEntry(int start_section, int end_section, String name_section, int totalChars){
		// The short form stores an empty book ID, so two such entries with the same range, title
		// and count compare equal.
		this(start_section, end_section, name_section, totalChars, "");
	}
	public ChaptersEntry(int start_section, int end_section, String name_section, int totalChars, String book_ID){
		
			setStart_section(start_section);
			setEnd_section(end_section);
			setName_section(name_section);
			this.totalChars = totalChars;
			this.book_ID = book_ID;
		}
		
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other mixes up the values.
	 */
	public ChaptersEntry(Parcel p){
		setStart_section(p.readInt());
		setEnd_section(p.readInt());
		setName_section(p.readString());
		setTotalChars(p.readInt());
		book_ID = p.readString();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof ChaptersEntry){
			ChaptersEntry r = (ChaptersEntry) o;
			return start_section == r.start_section && end_section == r.end_section && name_section.equals(r.name_section) && totalChars == r.totalChars && book_ID.equals(r.book_ID);
		}else {
			return super.equals(o);
		}
	}
	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal entries share one LruCache slot.
		int h = 31 * start_section + end_section;
		h = 31 * h + (name_section == null ? 0 : name_section.hashCode());
		h = 31 * h + totalChars;
		return 31 * h + (book_ID == null ? 0 : book_ID.hashCode());
	}
	public String getEncodedName() {
		// The hashed string leaves out totalChars, as toString does, so entries that differ only
		// in that count map to the same cache file.
		return Long.toHexString(Utils.HashCode64_2(toString()));
	}
	public int getEnd_section() {
		return end_section;
	}
	public String getName_section() {
		return name_section;
	}
	public int getStart_section() {
		return start_section;
	}
	public int getTotalChars() {
		return totalChars;
	}
	public void setEnd_section(int end_section) {
		this.end_section = end_section;
	}
	public void setName_section(String name_section) {
		this.name_section = name_section;
	}
	public void setStart_section(int start_section) {
		this.start_section = start_section;
	}
	public void setTotalChars(int totalChars) {
		this.totalChars = totalChars;
	}
	@Override
	public String toString() {
		return new StringBuffer().append(start_section).append(" ").append(end_section).append(" ").append(name_section).append(" ").append(book_ID).toString();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(start_section);
		dest.writeInt(end_section);
		dest.writeString(name_section);
		dest.writeInt(totalChars);
		dest.writeString(book_ID);
	}
	
	public static final Parcelable.Creator<ChaptersEntry> CREATOR = new Parcelable.Creator<ChaptersEntry>() {
		public ChaptersEntry createFromParcel(Parcel source) {
			return new ChaptersEntry(source);
		}
 
		public ChaptersEntry[] newArray(int size) {
			return new ChaptersEntry[size];
		}
	};
}
