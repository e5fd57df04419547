/*
 * An alignment span that places its paragraphs at the opposite side; unlike the other spans here,
 * it is not parcelable.
 */
package app.text.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

public final class OppositeAlignmentSpan implements AlignmentSpan {
    @Override
    public final Layout.Alignment getAlignment() {
      return Layout.Alignment.ALIGN_OPPOSITE;
    }
}
