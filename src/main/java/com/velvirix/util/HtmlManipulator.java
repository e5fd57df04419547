package com.velvirix.util;

import net.htmlparser.jericho.CharacterReference;

public abstract class HtmlManipulator {

	/**
	 * Decodes named (&amp;hellip;, &amp;nbsp; ...) and numeric (&amp;#8212;, &amp;#x41;)
	 * character references. Unknown names stay as they are. Null gives null.
	 */
	public static String replaceHtmlEntities(String s) {
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		return CharacterReference.decode(s);
	}
}
