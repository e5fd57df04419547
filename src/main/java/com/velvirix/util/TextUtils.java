/*
 * Maps a word's length to a score from 0 to 4 and strips the non-letter characters around a word,
 * the latter for TextCalc.
 */
package com.velvirix.util;

public class TextUtils {

	/**
	 * Length 1 gives 0, 2 to 5 give 1, 6 to 9 give 2, 10 to 13 give 3, and anything else, 0
	 * included, gives 4.
	 */
	public static int getSpritsLetter(CharSequence word) {
		int res;
		switch (word.length()) {
		case 1:
			res = 0;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			res = 1;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			res = 2;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			res = 3;
			break;
		default:
			res = 4;	            	
		}
		return res;
	}

	private static boolean isNextCharLetter(CharSequence buf, int i) {
		if (buf.length() <= (i+1)) return false;
		return Character.isLetter(buf.charAt(i + 1));
	}

	/**
	 * Skips leading non-letters, keeps letters plus any non-letter directly followed by a letter,
	 * and stops at the first non-letter that is not; the rest is ignored, so "(don't!)" gives
	 * "don't".
	 */
	public static String trimNonChar(CharSequence buf) {
		char[] str = new char[buf.length()];
	    TextCalc.TrimState state = TextCalc.TrimState.leadingChars;
	    int tw = 0;
	    for (int bi = 0; bi < buf.length(); bi++) {
	        char c = buf.charAt(bi);
	        switch (state) {
	        case leadingChars:
	            if (Character.isLetter(c)) {
	            	str[tw] = c;
	           		tw++;
	                state = TextCalc.TrimState.Word;
	            }
	            break;
	        case Word:
	            if (Character.isLetter(c)) {
	            	str[tw] = c;
		           	tw++;
	            } else if( isNextCharLetter(buf, bi) ) {
	            	str[tw] = c;
		           	tw++;
	            } else {
	                state = TextCalc.TrimState.TrailingChars;
	            }
	            break;
	        default:
	            break;
	        }
	    }
		return new String(str, 0, tw);
	}
}
