/*
 * Sets the height of each line the span covers, either as a multiple of the font's
 * ascent-to-descent height or as a fixed number of pixels, and carries that setting through a
 * Parcel. Each public constructor sets one of the two fields and leaves the other null.
 * writeToParcel writes two null flags and then only the non-null values, and the Parcel
 * constructor must read them back in that same order. chooseHeight changes only fm.descent and
 * keeps the ascent as it is.
 */
package app.text.spans;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.ParcelableSpan;
import android.text.style.LineHeightSpan;

public final class CustomLineHeightSpan implements ParcelableSpan, LineHeightSpan {
  public static final Parcelable.Creator<CustomLineHeightSpan> CREATOR = new Parcelable.Creator() {
    @Override
    public final Object createFromParcel(Parcel src) {
      return new CustomLineHeightSpan(src);
    }

    @Override
    public final Object[] newArray(int size) {
      return new CustomLineHeightSpan[size];
    }
  };
  private final Float heightMultiplier;
  private final Integer heightPixels;

  protected CustomLineHeightSpan(Parcel src) {
    // Both flags are read before either value, which matches the order writeToParcel writes them
    // in.
    final boolean isHeightMultiplierNull = src.readByte() == 1;
    final boolean isHeightPixelsNull = src.readByte() == 1;

    if (!isHeightMultiplierNull) {
      heightMultiplier = src.readFloat();
    } else {
      heightMultiplier = null;
    }

    if (!isHeightPixelsNull) {
      heightPixels = src.readInt();
    } else {
      heightPixels = null;
    }
  }

  public CustomLineHeightSpan(Float multiplier) {
    heightMultiplier = multiplier;
    heightPixels = null;
  }

  public CustomLineHeightSpan(Integer pixels) {
    heightPixels = pixels;
    heightMultiplier = null;
  }

  @Override
  public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
    // The starting height is the current line's extent, for example 25 when ascent is -20 and
    // descent is 5.
    int n = Math.abs(fm.descent - fm.ascent);
    if (heightMultiplier != null) {
      // The cast truncates toward zero, so a height of 25 with a multiplier of 1.5 gives 37.5,
      // which becomes 37.
      n = (int) (n * heightMultiplier);
    } else if (heightPixels != null) {
      // The multiplier is checked first and wins when set, and the pixel value is used only when
      // the multiplier is null.
      n = heightPixels;
    }
    // Only the descent moves, so with ascent -20 and n = 37 the descent becomes 17 and the line
    // keeps its top while spanning 37.
    fm.descent = n + fm.ascent;
  }

  @Override
  public final int getSpanTypeId() {
    return 1026;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // Each flag is written even when both values are null, so a reader always finds two bytes
    // first.
    dest.writeByte((byte) (heightMultiplier == null ? 1 : 0));
    dest.writeByte((byte) (heightPixels == null ? 1 : 0));
    // A flag of 1 marks a null value, which has no payload.
    if (heightMultiplier != null) {
      dest.writeFloat(heightMultiplier);
    }
    if (heightPixels != null) {
      dest.writeInt(heightPixels);
    }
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
