package com.velvirix.leksem;

import com.google.b.a_2;
import com.google.b.b_2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Reads and writes a FlatBuffers table of ten field slots. Slot n sits at vtable offset 4 + 2n, so
 * name (slot 0) is read at 4 and cleanedChars (slot 9) at 22.
 */
public class Chapter_fb extends b_2 {

	public static void addAddParagraphs(a_2 builder, int addParagraphsOffset) {
		builder.c(7, addParagraphsOffset);
	}

	public static void addCleanedChars(a_2 builder, int cleanedChars) {
		builder.b(9, cleanedChars);
	}

	public static void addFirstFree(a_2 builder, int firstFree) {
		builder.b(6, firstFree);
	}

	public static void addLen(a_2 builder, int lenOffset) {
		builder.c(5, lenOffset);
	}

	public static void addName(a_2 builder, int nameOffset) {
		builder.c(0, nameOffset);
	}

	public static void addPFree(a_2 builder, int pFree) {
		builder.b(8, pFree);
	}

	public static void addStartPos(a_2 builder, int startPosOffset) {
		builder.c(4, startPosOffset);
	}

	public static int endChapter_fb(a_2 builder) {
		// Only valid after startChapter_fb has opened the table.
		if (builder.e == null || !builder.g) {
			throw new AssertionError("FlatBuffers: endObject called without startObject");
		}
		builder.a(0);
		int vtableloc = builder.a();
		// Entries are field offsets from the table start, with 0 marking an unset field. They are
		// written in reverse for the back-to-front buffer.
		for (int i = builder.f - 1; i >= 0; i--) {
			// Offset relative to the start of the table.
			builder.a((short) (builder.e[i] != 0 ? vtableloc - builder.e[i] : 0));
		}

		final int standardFields = 2; // The fields below:
		builder.a((short) (vtableloc - builder.i));
		// Vtable size in bytes is ten slots plus the two size fields: (10 + 2) * 2 = 24.
		builder.a((short) ((builder.f + standardFields) * 2));

		// Search for an existing vtable that we can reuse.
		int existingVtable = 0;
		// An identical earlier vtable is shared, and the one just written is dropped.
		int i = 0;
		search:
		for (; i < builder.k; i++) {
			int vt1 = builder.a.capacity() - builder.j[i];
			int vt2 = builder.b;
			short len = builder.a.getShort(vt1);
			if (len == builder.a.getShort(vt2)) {
				for (int j = 2; j < len; j += 2) {
					if (builder.a.getShort(vt1 + j) != builder.a.getShort(vt2 + j)) {
						continue search;
					}
				}
				existingVtable = builder.j[i];
				break;
			}
		}

		if (existingVtable != 0) {
			// Found a match:
			// Remove the current vtable.
			builder.b = builder.a.capacity() - vtableloc;
			// Point table to existing vtable.
			builder.a.putInt(builder.b, existingVtable - vtableloc);
		} else {
			// No match:
			// Add the location of the current vtable to the list of vtables.
			if (builder.k == builder.j.length) {
				// The list of known vtables doubles when full.
				builder.j = Arrays.copyOf(builder.j, builder.k * 2);
			}
			builder.j[builder.k++] = builder.a();
			// Point table to current vtable
			builder.a.putInt(builder.a.capacity() - vtableloc, builder.a() - vtableloc);
		}

		builder.g = false;
		return vtableloc;
	}

	public static void finishChapter_fbBuffer(a_2 builder, int offset) {
		// Aligns for the 4-byte root offset that a reader finds at the buffer position.
		builder.a(builder.d, 4);
		builder.b(offset);
		builder.a.position(builder.b);
		builder.h = true;
	}

	public static Chapter_fb getRootAsChapter_fb(ByteBuffer _bb) {
		return getRootAsChapter_fb(_bb, new Chapter_fb());
	}

	public static Chapter_fb getRootAsChapter_fb(ByteBuffer _bb, Chapter_fb obj) {
		// FlatBuffers data is little-endian, and this sets the order on the caller's buffer. The
		// root table lies at the position plus the int stored there.
		_bb.order(ByteOrder.LITTLE_ENDIAN);
		return obj.__init(_bb.getInt(_bb.position()) + _bb.position(), _bb);
	}

	public static void startAddParagraphsVector(a_2 builder, int numElems) {
		builder.a(4, numElems, 4);
	}

	public static void startChapter_fb(a_2 builder) {
		builder.c();
		// All ten slots are cleared, so fields not added write 0 in the vtable and read back as
		// defaults.
		if (builder.e == null || builder.e.length < 10) {
			builder.e = new int[10];
		}

		builder.f = 10;
		Arrays.fill(builder.e, 0, builder.f, (int) 0);
		builder.g = true;
		builder.i = builder.a();
	}

	public static void startLenVector(a_2 builder, int numElems) {
		builder.a(1, numElems, 1);
	}

	public static void startStartPosVector(a_2 builder, int numElems) {
		// Int elements of 4 bytes each, matching the j * 4 reads in startPos(j).
		builder.a(4, numElems, 4);
	}

	public Chapter_fb() {
	}

	public Chapter_fb __init(int _i, ByteBuffer _bb) {
		bb_pos = _i;
		bb = _bb;
		return this;
	}

	public int addParagraphs(int j) {
		// Absent fields read as 0, false or null.
		int o = __offset(18);
		return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
	}

	public int addParagraphsLength() {
		int o = __offset(18);
		return o != 0 ? __vector_len(o) : 0;
	}

	public int cleanedChars() {
		int o = __offset(22);
		return o != 0 ? bb.getInt(o + bb_pos) : 0;
	}

	public int firstFree() {
		int o = __offset(16);
		return o != 0 ? bb.getInt(o + bb_pos) : 0;
	}

	public boolean isSpanned() {
		// Slots 1 to 3 (offsets 6, 8, 10) have readers but no adder in this class.
		int o = __offset(6);
		return o != 0 && bb.get(o + bb_pos) != 0;
	}

	public byte len(int j) {
		int o = __offset(14);
		return o != 0 ? bb.get(__vector(o) + j * 1) : 0;
	}

	public int lenLength() {
		int o = __offset(14);
		return o != 0 ? __vector_len(o) : 0;
	}

	public String name() {
		int o = __offset(4);
		return o != 0 ? __string(o + bb_pos) : null;
	}

	public int pFree() {
		int o = __offset(20);
		return o != 0 ? bb.getInt(o + bb_pos) : 0;
	}

	public String plainString() {
		int o = __offset(10);
		return o != 0 ? __string(o + bb_pos) : null;
	}

	public String spannedString() {
		int o = __offset(8);
		return o != 0 ? __string(o + bb_pos) : null;
	}

	public int startPos(int j) {
		int o = __offset(12);
		return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
	}

	public int startPosLength() {
		int o = __offset(12);
		return o != 0 ? __vector_len(o) : 0;
	}
}
