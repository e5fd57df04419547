/*
 * FlatBuffers accessor and builder helpers for one chapter record with ten field slots: name, a
 * spanned flag, spanned and plain text strings, start offsets, lengths, firstFree, paragraph ends,
 * pFree and cleanedChars. Writers build the vectors with the start*Vector methods, then call
 * startChapter_fb, the add methods, endChapter_fb and finishChapter_fbBuffer; readers call
 * getRootAsChapter_fb and then the getters. An absent field makes its getter return 0, false or
 * null. The flag and both text strings have getters but no add methods.
 */
package com.velvirix.leksem;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Chapter_fb extends Table {

	/**
	 * Add methods take a slot number, while getters use vtable byte offset 4 + 2 × slot; slot 7
	 * here pairs with offset 18 in addParagraphs(j).
	 */
	public static void addAddParagraphs(FlatBufferBuilder builder, int addParagraphsOffset) {
		builder.addOffset(7, addParagraphsOffset, 0);
	}

	public static void addCleanedChars(FlatBufferBuilder builder, int cleanedChars) {
		// The last argument is the default; FlatBuffers skips writing a value equal to it, and the
		// getter returns 0 for an absent field, so both cases read alike.
		builder.addInt(9, cleanedChars, 0);
	}

	public static void addFirstFree(FlatBufferBuilder builder, int firstFree) {
		builder.addInt(6, firstFree, 0);
	}

	public static void addLen(FlatBufferBuilder builder, int lenOffset) {
		builder.addOffset(5, lenOffset, 0);
	}

	public static void addName(FlatBufferBuilder builder, int nameOffset) {
		builder.addOffset(0, nameOffset, 0);
	}

	public static void addPFree(FlatBufferBuilder builder, int pFree) {
		builder.addInt(8, pFree, 0);
	}

	public static void addStartPos(FlatBufferBuilder builder, int startPosOffset) {
		builder.addOffset(4, startPosOffset, 0);
	}

	public static int endChapter_fb(FlatBufferBuilder builder) {
		return builder.endTable();
	}

	public static void finishChapter_fbBuffer(FlatBufferBuilder builder, int offset) {
		builder.finish(offset);
	}

	public static Chapter_fb getRootAsChapter_fb(ByteBuffer _bb) {
		return getRootAsChapter_fb(_bb, new Chapter_fb());
	}

	/**
	 * Reads the root table offset stored as a little-endian int at the buffer's position and
	 * points obj at that table; the byte order is set on the buffer itself.
	 */
	public static Chapter_fb getRootAsChapter_fb(ByteBuffer _bb, Chapter_fb obj) {
		_bb.order(ByteOrder.LITTLE_ENDIAN);
		return obj.__init(_bb.getInt(_bb.position()) + _bb.position(), _bb);
	}

	public static void startAddParagraphsVector(FlatBufferBuilder builder, int numElems) {
		// Arguments are element size, count and alignment: 4-byte ints here, single bytes for the
		// length vector.
		builder.startVector(4, numElems, 4);
	}

	public static void startChapter_fb(FlatBufferBuilder builder) {
		// Reserves slots 0 to 9, the ones the getters look up.
		builder.startTable(10);
	}

	public static void startLenVector(FlatBufferBuilder builder, int numElems) {
		builder.startVector(1, numElems, 1);
	}

	public static void startStartPosVector(FlatBufferBuilder builder, int numElems) {
		builder.startVector(4, numElems, 4);
	}

	public Chapter_fb() {
	}

	public Chapter_fb __init(int _i, ByteBuffer _bb) {
		__reset(_i, _bb);
		return this;
	}

	public int addParagraphs(int j) {
		int o = __offset(18);
		// Element j sits j*4 bytes after the vector start; j is not bounds-checked.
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

	/**
	 * Slot 1; true only when the field is present and nonzero.
	 */
	public boolean isSpanned() {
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
