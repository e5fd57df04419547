/*
 * A span that centers the paragraphs it covers and can be written to and read back from a Parcel.
 * It holds no fields, so writeToParcel writes nothing and CREATOR builds a new instance without
 * reading the parcel.
 */
package app.text.spans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.style.AlignmentSpan;

public final class CenterAlignmentSpan implements ParcelableSpan, AlignmentSpan {
  public static final Parcelable.Creator<CenterAlignmentSpan> CREATOR = new Parcelable.Creator() {
    @Override
    public final Object createFromParcel(Parcel src) {
      // The parcel is left unread because writeToParcel writes nothing for this span.
      return new CenterAlignmentSpan((byte) 0);
    }

    @Override
    public final Object[] newArray(int size) {
      return new CenterAlignmentSpan[size];
    }
  };

  public CenterAlignmentSpan() {
  }

  // Used by CREATOR; the parcel carries no state.
  protected CenterAlignmentSpan(byte unused) {
  }

  @Override
  public final int getSpanTypeId() {
    // This fixed value differs from the 1025, 1026 and 1027 returned by the other parcelable spans
    // in this package.
    return 1024;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
  }

  @Override
  public final Layout.Alignment getAlignment() {
    return Layout.Alignment.ALIGN_CENTER;
  }

  // Hidden members of ParcelableSpan in the framework: they delegate to the public ones.
  @Override
  public final int getSpanTypeIdInternal() {
    return getSpanTypeId();
  }

  @Override
  public final void writeToParcelInternal(Parcel dest, int flags) {
    writeToParcel(dest, flags);
  }
}
