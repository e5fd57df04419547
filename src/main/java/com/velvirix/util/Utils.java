/*
 * Static helpers shared by the reader's activities: string hashing, escaping and splitting,
 * charset detection, date formatting, book directory and extension lookup, theme and color lookup
 * from style attributes, dialogs, activity recreation, and a search for the toolbar's menu view.
 * The class is abstract and keeps no state, so each method stands alone and takes whatever Context
 * or Activity it needs. The only internal calls are encodeHref using isUnsafe and toHex,
 * setColorScheme using getThemeId, the substring helpers using isEmpty, and one showErrorAndFinish
 * delegating to the other.
 */
package com.velvirix.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.sbreader_noad.R;
import com.velvirix.BookDetailed;
import com.velvirix.RunRead;
import com.velvirix.SBReaderMain;
import com.velvirix.WaitPlease;
import com.velvirix.WebBrowse;
import com.velvirix.bookmark.Bookmarks;
import com.velvirix.chapter.ChaptersListActiivity;
import com.velvirix.preferences.C;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.service.IndexerService;
import com.velvirix.store.Item;
import com.velvirix.visiblealltext.NavigationText2;
import com.velvirix.visiblealltext.PageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.mozilla.universalchardet.UniversalDetector;
import org.xml.sax.InputSource;

public abstract class Utils {

	/**
	 * Builds a 64-bit hash from two String hashes: the low half is the hash of s and the high half
	 * is the hash of s reversed. For "ab", 97*31+98=3105 and "ba" gives 98*31+97=3135, so the
	 * result is (3135<<32)+3105. The low hash is sign-extended before the add, so a negative one
	 * also takes 1 from the upper half.
	 */
	static public long HashCode64_2(String s) {
		char[] charArray, charCopy;
		charArray = s.toCharArray();
		charCopy = new char[charArray.length];
		for (int i = charArray.length - 1;i >= 0; i--) {
			charCopy[charArray.length - 1 - i] = charArray[i];
		}
		String str = new String(charCopy);
		long l = s.hashCode();
		l += ((long) str.hashCode()) << 32;
		return l;
	}

	/**
	 * Both branches start IndexerService and differ only in the task number put in the extra: 0
	 * when on is true and 1 when it is false.
	 */
	static public void changeAdaptiveDelayMode(Activity a, boolean on) {

		if (on) {
			// start_backgrund_indexer_service
			Intent intentServ = new Intent(a,IndexerService.class);
			intentServ.putExtra("com.miverix.service.indexer.task_NUM", 0);
			a.startService(intentServ);
		} else {
			Intent intentServ = new Intent(a,IndexerService.class);
			intentServ.putExtra("com.miverix.service.indexer.task_NUM", 1);
			a.startService(intentServ);
		}

	}

	/**
	 * Feeds the detector in 4096-byte chunks until end of stream or until it is sure. It then
	 * closes the stream, so callers need a fresh stream to read the text; the result is null when
	 * no charset was recognised.
	 */
	static public String detectEncoding(InputStream is) throws IOException {

		byte[] buf = new byte[4096];
		UniversalDetector detector = new UniversalDetector(null);

		int nread;
		while ((nread = is.read(buf)) > 0 && !detector.isDone()) {
			detector.handleData(buf, 0, nread);
		}
		detector.dataEnd();
		String enc = detector.getDetectedCharset();
		detector.reset();
		is.close();

		return enc;
	}

	/**
	 * Backslashes become forward slashes. Reserved characters and those above 128 are
	 * percent-escaped, byte by byte in UTF-8.
	 */
	public static String encodeHref(String path) {

		// Null and empty input both give an empty string.
		if (TextUtils.isEmpty(path))
			return "";
		StringBuilder buff = new StringBuilder();
		for (char ch : path.toCharArray()) {
			if (ch == '\\')
				buff.append('/');
			else if (isUnsafe(ch)) {
				// This writes two hex digits a byte, for example a space (32) becomes "%20" because
				// 32/16=2 and 32%16=0, and Cyrillic A (U+0410) becomes "%D0%90".
				for (byte b : String.valueOf(ch).getBytes(java.nio.charset.Charset.forName("UTF-8"))) {
					buff.append('%');
					buff.append(toHex((b & 0xFF) / 16));
					buff.append(toHex((b & 0xFF) % 16));
				}
			} else
				buff.append(ch);
		}
		return buff.toString();

	}

	private static boolean isUnsafe(char ch) {

		if (ch > 128 || ch < 0)
			return true;
		// Because % is escaped too, an already escaped "%20" becomes "%2520".
		return " %$&+,:;=?@<>#[]".indexOf(ch) >= 0;

	}

	/**
	 * Drops only Unicode space separators as Character.isSpaceChar defines them, so tabs and line
	 * breaks stay. The buffer is sized to the input, and i counts the kept characters.
	 */
	static public String filterSpaceChars(String s) {

		char[] charArray;
		charArray = new char[s.length()];
		int i = 0;
		for (char c : s.toCharArray()) {
			if (!Character.isSpaceChar(c))
				charArray[i++] = c;
		}
		return new String(charArray, 0, i);
	}

	private static char toHex(int ch) {

		// Maps 0–15 to an uppercase hex digit; for example, 13 gives 'A'+3, which is 'D'.
		return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
	}

	/**
	 * Codes 0 to 8 each pick one activity class, and any other number falls back to PageView, the
	 * same as 4.
	 */
	public static Class<?> getActitity(int num) {

		Class<?> classes;
		switch (num) {
		case 0:
			classes = SBReaderMain.class;
			break;
		case 1:
			classes = BookDetailed.class;
			break;
		case 2:
			classes = ChaptersListActiivity.class;
			break;
		case 3:
			classes = Bookmarks.class;
			break;
		case 4:
			classes = PageView.class;
			break;
		case 5:
			classes = RunRead.class;
			break;
		case 6:
			classes = NavigationText2.class;
			break;
		case 7:
			classes = WebBrowse.class;
			break;
		case 8:
			classes = WaitPlease.class;
			break;
		default:
			classes = PageView.class;
		}
		return classes;
	}

	public static float getMTextWidth(TextView t, String s) {

		return t.getPaint().measureText(s);

	}

	public static InputSource getInputSource(InputStream inputStream,
			String charset) {

		// Stays null when the charset name is not supported, so callers must check the result.
		InputSource inputSrc = null;
		InputStreamReader inputReader;
		try {

			inputReader = new InputStreamReader(inputStream, charset);
			inputSrc = new InputSource(inputReader);
		} catch (UnsupportedEncodingException e) {

		}

		return inputSrc;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getTimeDate(long miliseconds, String pattern) {

		// Formats in the default locale and time zone, and a malformed pattern makes the
		// SimpleDateFormat constructor throw.
		DateFormat formatter = new SimpleDateFormat(pattern);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(miliseconds);
		return formatter.format(calendar.getTime());

	}

	public static boolean isEmpty(String s) {

		if (s == null || s.length() == 0)
			return true;
		else
			return false;
	}

	public static File getLocalBookDir(Context context, String subDirName,
			boolean external, int withUse) {

		// withUse 2 always gets the fixed default directory. Otherwise the folder goes under
		// internal storage, or under the second external files directory when external is true and
		// one exists; the directory is not created here.
		File dirFile = C.DEFA_INTERNAL_BOOKS_DIR;
		if (withUse != 2) {
			dirFile = new File(context.getFilesDir(), subDirName);
			File[] extDirFiles = ContextCompat.getExternalFilesDirs(context, null);
			if (extDirFiles != null && external && extDirFiles.length > 1) {
				dirFile = new File(extDirFiles[1], subDirName);
			}
		}

		return dirFile;
	}

	public static void setColorScheme(Activity context, MyPreferences mPrefs) {

		// setTheme only affects views inflated afterwards, so call this before setContentView.
		context.setTheme(Utils.getThemeId(context, mPrefs.getColorSheme()));
	}

	public static int getThemeId(Context context, int num) {

		int themeId;
		TypedArray themeArray = context.obtainStyledAttributes(
				R.style.SBR_themes_arr, new int[] { R.attr.Theme00,
						R.attr.Theme01, R.attr.Theme02, R.attr.Theme03,
						R.attr.Theme04 });
		// num indexes the five Theme attributes of SBR_themes_arr; when that attribute has no
		// resource, SBReader_Theme is returned.
		themeId = themeArray.getResourceId(num, R.style.SBReader_Theme);
		themeArray.recycle();
		return themeId;

	}

	public static String getCurrentDate() {

		Date date = new Date();
		// Returns milliseconds since the epoch as a decimal string, not a formatted date.
		return String.valueOf(date.getTime());
	}

	static String getBookFileExtension(File mBook) {

		if (mBook == null)
			return "";
		String text = mBook.getName();
		// The double extension is tested case-insensitively before the last dot. So "Book.FB2.ZIP"
		// gives ".fb2.zip", while "a.TXT" gives ".TXT" with its case kept.
		if (text.toLowerCase().endsWith(".fb2.zip"))
			return ".fb2.zip";
		int lastPoint = text.lastIndexOf('.');
		if (lastPoint >= 0)
			return text.substring(lastPoint);
		else
			return "";
	}

	public static String substringAfterLast(String str, char separator) {
		if (isEmpty(str))
			return str;
		// For "a/b/c" and '/', this gives "c"; with no separator it gives an empty string.
		int pos = str.lastIndexOf(separator);
		if (pos < 0)
			return "";
		return str.substring(pos + 1);
	}

	public static String substringBeforeLast(String str, char separator) {
		if (isEmpty(str))
			return str;
		// For "a/b/c" and '/', this gives "a/b"; with no separator the whole string comes back.
		int pos = str.lastIndexOf(separator);
		if (pos < 0)
			return str;
		return str.substring(0, pos);
	}

	public static boolean isServiceRunning(Activity a, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) a
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matches by fully qualified class name against each running service the
			// ActivityManager reports.
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static void showErrorAndFinish(final Activity activity, CharSequence res) {

		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(com.miverix.crash.R.string.str_error_happens);
		ad.setMessage(res);
		// Only the OK button finishes the activity; dismissing the dialog another way leaves it
		// open.
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		ad.create().show();
	}

	public static void showErrorAndFinish(final Activity activity, int res) {

		showErrorAndFinish(activity, activity.getString(res));
	}

	public static void sortarray(ArrayList<Item> dataset, int sortType) {
		Collections.sort(dataset, new ItemsComparator(sortType));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void recreateCompat(Activity activity) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.recreate();
		} else {
			// Before Honeycomb there is no recreate(), so the activity is started again with its
			// own intent and the current instance is finished.
			Intent intent = activity.getIntent();
			activity.startActivity(intent);
			activity.finish();
		}
	}

	public static int[] getShowcaseColors(Context ctx) {
		TypedArray themeArray = ctx.obtainStyledAttributes(new int[] {
				R.attr.ShowcaseTitleColor, R.attr.ShowcaseTextColor,
				R.attr.ShowcaseDissmissColor, R.attr.ShowcaseBackgColor });
		// The order matches the attribute array: title, text, dismiss, background. An undefined
		// attribute yields 0.
		int[] colors = new int[4];
		for (int i = 0; i < colors.length; i++)
			colors[i] = themeArray.getColor(i, 0);
		themeArray.recycle();
		return colors;
	}

	/**
	 * Walks down one chain of views. In each group it returns an ActionMenuView met before any
	 * other ViewGroup child; otherwise it descends into the first ViewGroup child and ignores that
	 * child's later siblings. A group with no ViewGroup children is returned itself, even if it is
	 * not an ActionMenuView.
	 */
	public static View findActionMenu(ViewGroup v) {
		View kid;
		boolean found = false;
		for (int i = 0; i < v.getChildCount(); i++) {
			kid = v.getChildAt(i);
			if (kid instanceof ActionMenuView) {
				return kid;
			} else {
				if (kid instanceof ViewGroup) {
					v = (ViewGroup) kid;
					found = true;
					break;
				}
			}
		}
		if (found)
			return findActionMenu(v);
		else
			return v;
	}
}
