package com.velvirix.visiblealltext;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reading position (chapter and word) kept on the back stack of links followed in PageView.
 */
public class TextPosition implements Parcelable {

	private int id_word;
	private int id_chap;

	public TextPosition(int idWord, int idChap) {
		this.id_word = idWord;
		this.id_chap = idChap;
	}

	public TextPosition(Parcel source) {
		// Read in the order writeToParcel writes: word, then chapter.
		id_word = source.readInt();
		id_chap = source.readInt();
	}

	public int getId_chap() {
		return id_chap;
	}

	public int getId_word() {
		return id_word;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id_word);
		dest.writeInt(id_chap);
	}

	public static final Parcelable.Creator<TextPosition> CREATOR =
			new Parcelable.Creator<TextPosition>() {
		public TextPosition createFromParcel(Parcel in) {
			return new TextPosition(in);
		}
		public TextPosition[] newArray(int size) {
			return new TextPosition[size];
		}
	};
}
