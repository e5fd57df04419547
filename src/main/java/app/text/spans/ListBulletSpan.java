/*
 * Draws a list marker in the leading margin of the paragraphs it covers. The marker is the number
 * followed by a period, or a bullet character when number is -1. The no-argument constructor sets
 * -1 as the value meaning "no number". That number is the only state written to and read from a
 * Parcel.
 */
package app.text.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public final class ListBulletSpan implements ParcelableSpan, LeadingMarginSpan {
  public static final Parcelable.Creator<ListBulletSpan> CREATOR = new Parcelable.Creator() {
    @Override
    public final Object createFromParcel(Parcel src) {
      return new ListBulletSpan(src);
    }

    @Override
    public final Object[] newArray(int size) {
      return new ListBulletSpan[size];
    }
  };
  private final int number;

  protected ListBulletSpan(Parcel src) {
    // The value is read as a single int, matching writeToParcel.
    number = src.readInt();
  }

  public ListBulletSpan() {
    number = -1;
  }

  public ListBulletSpan(int number) {
    this.number = number;
  }

  @Override
  public final int getSpanTypeId() {
    return 1027;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(number);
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

  @Override
  public final int getLeadingMargin(boolean first) {
    // Numbered items reserve 20 pixels of margin and bullets reserve 16, on every line whatever
    // first is.
    return number != -1 ? 20 : 16;
  }

  @Override
  public final void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout l) {
    // The marker is drawn only on the line where the span starts, so a paragraph that wraps gets
    // one marker. The cast requires text to be a Spanned.
    if (((Spanned) text).getSpanStart(this) == start) {
      final Paint.Style style = p.getStyle();
      // The paint's style is saved here and restored after drawing, so the forced FILL does not
      // carry over to other drawing with the same paint.
      p.setStyle(Paint.Style.FILL);

      if (number != -1) {
        // For number 3 this draws "3." at x + dir, which is one pixel in from the margin edge in
        // the paragraph's direction.
        c.drawText(number + ".", x + dir, baseline, p);
      } else {
        c.drawText("\u2022", x + dir, baseline, p);
      }

      p.setStyle(style);
    }
  }
}
