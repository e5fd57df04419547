/*
 * Loads the chapters of a book whose format is given by an integer code, from an asset, content
 * URI or file that each subclass reopens through getInputStream. indexedArrayChapters scans the
 * whole book into ChaptersEntry ranges, and getNextChapter turns one range into a Chapter, first
 * from an in-memory LruCache, otherwise by rereading the book together with any serialized copy
 * from the cache dir. preCacheChapter writes chapters to cec_ files there, and cleanOldCacheFiles
 * trims them by age. For EPUB the last parsed Book is kept so in-book links map back to spine
 * indexes.
 */
package com.velvirix.parsers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.handlers.attributes.StyleAttributeHandler;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

import com.crashlytics.android.Crashlytics;
import com.miverix.util.ArrComp;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.leksem.Chapter;
import com.velvirix.util.Providers;
import com.velvirix.util.Utils;
import com.velvirix.visiblealltext.AnchorSpan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.htmlcleaner.TagNode;

@SuppressLint("DefaultLocale")
public abstract class aBookFile {

	String enc = "UTF-8";
	private LruCache<ChaptersEntry, Chapter> localCache;
	/**
	 * Format code from detectFileType: 1 FB2, 2 text, 3 HTML, 4 EPUB, 7 gzipped FB2; other codes
	 * match no branch in the readers.
	 */
	int checkTypeFile = 0;

	/**
	 * Set by getChapterWithEPUB and read by the href lookups, so links only resolve after an EPUB
	 * chapter has been loaded.
	 */
	private Book ePubBook = null;

	public aBookFile() {
		final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// The chapter cache gets a tenth of the maximum memory, in KB
		final int cacheSize = maxMemoryKb / 10;
		// Cache size and sizeOf share the KB unit: with 256 MB max memory the cache holds 26,214
		// KB, and a 10,000-char chapter counts 10000 / 512 + 1 = 20.
		localCache = new LruCache<ChaptersEntry, Chapter>(cacheSize) {
			@Override
			protected int sizeOf(ChaptersEntry key, Chapter value) {
				// Two bytes a char, in KB, and at least 1
				return value.getTextLen() / 512 + 1;
			}
		};
	}

	@SuppressLint("DefaultLocale")
	public aBookFile(InputStream is, int checkTypeFile, String enc) {
		this();
		this.checkTypeFile = checkTypeFile;

		// The stream is read only to detect the encoding; chapters are later read from fresh
		// getInputStream streams. With a null stream the enc argument is ignored and the UTF-8
		// default stays.
		if (is != null) {
			if (enc == null) {
				try {
					if (this.checkTypeFile == 4) {
						enc = Providers.detectEPubEncoding(is);
					} else {
						enc = Utils.detectEncoding(is);
					}
				} catch (IOException e) {
				}
				// Detection that throws IOException or finds nothing falls back to UTF-8.
				if (enc == null) {
					enc = "UTF-8";
				}
			}
			this.enc = enc;
		}
	}

	public static void cleanOldCacheFiles(int maxFiles, Context ctx) {
		FileFilter ff = new FileFilter(){

			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				if (name.startsWith("cec_")) {
					return true;
				}
				return false;
			}

		};
		File[] files = ctx.getCacheDir().listFiles(ff );
		// Keeps the newest maxFiles files: sorted newest first, every file from index maxFiles on
		// is deleted. With maxFiles 3 and 5 files, indexes 3 and 4 go; with maxFiles equal to the
		// count nothing is deleted.
		if (maxFiles > files.length) return;
		Arrays.sort(files, org.apache.commons.io.comparator.LastModifiedFileComparator.LASTMODIFIED_REVERSE);
		for (int i = maxFiles; i < files.length; i++) {
			org.apache.commons.io.FileUtils.deleteQuietly(files[i]);
		}
	}

	public static int detectFileType(String path) {
		// Matching is by lowercased suffix and the first match wins; a path with none of these
		// endings gets 5, .zip gets 6, and neither code has a reading branch here.
		int retVal = 5;

		String lowerPath = path.toLowerCase();
		if (lowerPath.endsWith(".zip")) {
			retVal = 6;
		} else if (ArrComp.strEndsWith(lowerPath, ArrComp.OP_OR, ".fb2.gz", "fb2.gz1")) {
			retVal = 7;
		} else if (lowerPath.endsWith(".fb2")) {
			retVal = 1;
		} else if (ArrComp.strEndsWith(lowerPath, ArrComp.OP_OR, ".txt", ".text", ".dok", ".utf8", ".uni")) {
			retVal = 2;
		} else if (ArrComp.strEndsWith(lowerPath, ArrComp.OP_OR, ".html", ".htm", ".shtml" )) {
			retVal = 3;
		} else if (lowerPath.endsWith(".epub")) {
			retVal = 4;
		}
		return retVal;
	}

	public static int[] getCharsOffsets(ArrayList<ChaptersEntry> chaptersArray) {
		// Each entry gets the sum of totalChars of all entries before it: totals 100, 250, 50 give
		// offsets 0, 100, 350.
		int[] retVal = new int[chaptersArray.size()];
		int offset = 0;
		for (int i = 0; i < chaptersArray.size(); i++) {
			retVal[i] = offset;
			offset += chaptersArray.get(i).getTotalChars();
		}

		return retVal;
	}

	public static int getAllChaptersLength(ArrayList<ChaptersEntry> chaptersArray) {
		int r = 0;
		for (ChaptersEntry e : chaptersArray) {
			r += e.getTotalChars();
		}
		return r;
	}

	/**
	 * True when a p or div lies anywhere inside the node, so the node's own text would count
	 * those paragraphs a second time.
	 */
	public static boolean nodeHasNestedParagraph(TagNode node) {
		for (TagNode child : node.getChildTagList()) {
			String name = child.getName().toLowerCase();
			if (name.equals("p") || name.equals("div") || nodeHasNestedParagraph(child)) {
				return true;
			}
		}
		return false;
	}

	public static aBookFile getBookFile(Context ctx, String current_dir, String fname, int checkTypeFile, String enc) throws IOException {
		// An empty directory means the bundled book: its name and encoding come from string
		// resources, and fname and enc are ignored.
		if (TextUtils.isEmpty(current_dir)) {
			return new AssetBookFile(ctx, ctx.getString(R.string.single_book_name_str), checkTypeFile, ctx.getString(R.string.single_book_enc));
		}
		// For a content URI the directory string itself is the URI and fname is unused.
		if (current_dir.startsWith("content://")) {
			return new ContentBookFile(ctx, current_dir, checkTypeFile, enc);
		}

		// An absolute path is joined with fname; anything else is parsed as a URI, such as a file
		// URI, and its path alone names the file.
		File file = current_dir.startsWith("/") ? new File(current_dir, fname) : new File(Uri.parse(current_dir).getPath());

		return new FSBookFile(file, checkTypeFile, enc);
	}

	/**
	 * get encoding of file
	 * 
	 * @return current encoding of book (may be different from default encoding)
	 */
	public String getEncoding() {
		return enc;
	}

	/**
	 * Writes the chapter to the cache dir only if absent; an existing file just gets a new
	 * modification time. Failures go to Crashlytics.logException and are not rethrown.
	 */
	public void preCacheChapter(Context context, ChaptersEntry chaptersEntry) {
		File parentDir = context.getCacheDir();
		// Same name as getFileCache builds, so a file written here is found on the next memory
		// miss.
		File cachedFile = new File(parentDir, "cec_" + chaptersEntry.getEncodedName());
		if (!cachedFile.exists()) {
			try {
				// Goes through getNextChapter, so the chapter also lands in the memory cache.
				Chapter chapter = getNextChapter(chaptersEntry, context);
				org.apache.commons.io.FileUtils.writeByteArrayToFile(cachedFile, chapter.saveToFlatBuffers());

			} catch (Throwable e) {
				Crashlytics.logException(e);
			}
		} else {
			// Refreshing the modification time keeps the file among the newest that
			// cleanOldCacheFiles spares.
			cachedFile.setLastModified(System.currentTimeMillis());
		}
	}

	public void saveCacheToFiles(Context ctx) {
		// snapshot returns a copy, so the loop is unaffected when getNextChapter reorders or
		// evicts cache entries.
		for (ChaptersEntry cc : localCache.snapshot().keySet()) {
			preCacheChapter(ctx, cc);
		}
	}

	private Spanned refineImages(Spanned spanned) {
		return spanned;
	}

	public Chapter getNextChapter(ChaptersEntry chaptersEntry, Context context) throws Exception {
		Chapter chap = localCache.get(chaptersEntry);
		if (chap == null) {
			// On a memory miss any serialized copy from the cache dir is handed to the reader with
			// the book stream; a failed disk read is ignored and leaves it null.
			byte[] cachedBytes = null;
			try {
				cachedBytes = getFileCache(context, chaptersEntry);
			} catch (Exception e) {
			}
			// Each read opens a new stream and closes it in finally, so one object can read many
			// chapters in turn.
			InputStream mInputStream = getInputStream();
			try {
				switch (checkTypeFile) {
				case 1:
					chap = getChapterWithFb2(chaptersEntry, mInputStream, cachedBytes);
					break;
				case 7:
					chap = getChapterWithGZFb2(chaptersEntry, mInputStream, cachedBytes);
					break;
				case 2:
					chap = getChapterWithTxt(chaptersEntry, mInputStream, cachedBytes);
					break;
				case 3:
					chap = getChapterWithHTML(chaptersEntry, mInputStream, cachedBytes);
					break;
				case 4:
					chap = getChapterWithEPUB(chaptersEntry, mInputStream, cachedBytes);
					break;
				}
			} finally {
				mInputStream.close();
			}
			localCache.put(chaptersEntry, chap);
		}
		return chap;

	}

	/**
	 * get input stream of file
	 * 
	 * @return input stream of book
	 * @throws IOException
	 */
	protected abstract InputStream getInputStream() throws IOException;

	/**
	 * Scans a fresh stream with the indexer for the format code; for codes without a branch the
	 * list comes back empty.
	 */
	public ArrayList<ChaptersEntry> indexedArrayChapters() throws Exception {
		ArrayList<ChaptersEntry> retVal = new ArrayList<ChaptersEntry>();

		InputStream mInputStream = getInputStream();

		try {
			switch (checkTypeFile) {
			case 1:
				getDataXmlToDb.indexedFb2Chapters(retVal, mInputStream, enc);
				break;
			case 7:
				getDataXmlToDb.indexedGZFb2Chapters(retVal, mInputStream, enc);
				break;
			case 2:
				getDataXmlToDb.indexedTXTChapters(retVal, mInputStream, enc);
				break;
			case 3:
				getDataXmlToDb.indexLIBRUHTMLChapters(retVal, mInputStream, enc);
				break;
			case 4:
				getDataXmlToDb.indexEPUBChapters(retVal, mInputStream);
				break;
			}
		} finally {
			mInputStream.close();
		}

		return retVal;
	}

	private Chapter getChapterWithFb2(ChaptersEntry chaptersEntry, InputStream inputStream, byte[] savedChapter) throws IOException {
		String line;
		BufferedReader in = getDataXmlToDb.getLineReader(inputStream, enc);
		StringBuilder out = new StringBuilder();

		int line_num = 0;
		for (int q = 1; q < chaptersEntry.getStart_section(); q++) {
			in.readLine();
			line_num = q;
		}

		// The added tag sits at index 0, so the first cut below removes nothing and text before a
		// later section tag in this range survives.
		if (chaptersEntry.getName_section().startsWith("...")) {
			out.append("<section>");
		}

		label: while ((line = in.readLine()) != null) {
			line_num++;
			out.append(line);
			if (line_num < chaptersEntry.getEnd_section()) {
				continue;
			} else {
				break label;
			}
		}
		try {
			// Trims in order: everything before the first section tag, then before the first title
			// close tag, then from the first section close tag and from the body close tag to the
			// end.
			int cutEnd = out.indexOf("<section>");
			if (cutEnd != -1) {
				out.delete(0, cutEnd);
			}
			cutEnd = out.indexOf("</title>");
			if (cutEnd != -1) {
				out.delete(0, cutEnd);
			}
			cutEnd = out.indexOf("</section>");
			if (cutEnd != -1) {
				out.delete(cutEnd, out.length());
			}
			cutEnd = out.indexOf("</body>");
			if (cutEnd != -1) {
				out.delete(cutEnd, out.length());
			}
		} catch (StringIndexOutOfBoundsException e) {
		}

		String currentChapter = out.toString();
		Spanned chapterSpanned = Html.fromHtml(currentChapter);
		return Chapter.newInstance(chaptersEntry.getName_section(), chapterSpanned, savedChapter);
	}

	private Chapter getChapterWithGZFb2(ChaptersEntry chaptersEntry, InputStream inputStream, byte[] savedChapter) throws IOException {
		return getChapterWithFb2(chaptersEntry, new GZIPInputStream(inputStream), savedChapter);

	}

	private Chapter getChapterWithHTML(ChaptersEntry chaptersEntry, InputStream inputStream, byte[] savedChapter) throws IOException {
		StringBuilder out = new StringBuilder();
		String line;
		BufferedReader in = getDataXmlToDb.getLineReader(inputStream, enc);
		int line_num = 0;
		for (int q = 1; q < chaptersEntry.getStart_section(); q++) {
			in.readLine();
			line_num = q;
		}
		// Stops when line_num equals end exactly, so the range is start through end inclusive;
		// empty lines are dropped.
		label: while ((line = in.readLine()) != null) {
			line_num++;
			if (line.length() > 0) {
				out.append(line);
				// Lines ending in . ? : ; or ! get a newline before the space that follows every
				// non-empty line.
				if (ArrComp.strEndsWith(line, ArrComp.OP_OR, ".", "?", ":", ";", "!")) {
					out.append("\n");
				}
				out.append(" ");
			}
			if (line_num != chaptersEntry.getEnd_section()) {
				continue;
			} else {
				break label;
			}
		}
		String currentChapter = out.toString();
		HtmlSpanner converter = new HtmlSpanner();
		converter.setAllowStyling(false);
		// dd elements get the br handler wrapped in a StyleAttributeHandler.
		converter.registerHandler("dd", new StyleAttributeHandler(converter.getHandlerFor("br")));
		Spannable chapterSpanned = converter.fromHtml(currentChapter);
		return Chapter.newInstance(chaptersEntry.getName_section(), chapterSpanned, savedChapter);

	}

	private Chapter getChapterWithTxt(ChaptersEntry chaptersEntry, InputStream mInputStream, byte[] savedChapter) throws IOException {
		String line;
		boolean isOks = false;
		StringBuilder out = new StringBuilder();
		BufferedReader in = getDataXmlToDb.getLineReader(mInputStream, enc);
		int line_num = 0;
		for (int q = 1; q < chaptersEntry.getStart_section(); q++) {
			in.readLine();
			line_num = q;
		}
		// Stops after line end; each non-empty line is followed by a newline and a space, and
		// empty lines are dropped.
		while (!isOks && ((line = in.readLine()) != null)) {
			line_num++;
			if (line.length() > 0) {
				out.append(line);
				out.append("\n ");
			}
			if (line_num == chaptersEntry.getEnd_section()) {
				isOks = true;
			}
		}
		String currentChapter = out.toString();
		SpannedString spanned = new SpannedString(currentChapter);
		return Chapter.newInstance(chaptersEntry.getName_section(), spanned, savedChapter);
	}

	/**
	 * synchronized because it replaces ePubBook, which the href lookups read. The whole EPUB is
	 * parsed on each call, and start_section picks the spine entry to render.
	 */
	private synchronized Chapter getChapterWithEPUB(ChaptersEntry chaptersEntry, InputStream mInputStream, byte[] savedChapter) throws Exception {

		HtmlSpanner converter = new HtmlSpanner();

		EpubReader efr = new EpubReader();
		ePubBook = efr.readEpub(mInputStream, "UTF-8");
		
		String href = ePubBook.getSpine().getSpineReferences().get(chaptersEntry.getStart_section()).getResourceId();
		if (href == null) {
			throw new Exception("No chapters found");
		}
		Resource res = ePubBook.getResources().getById(href);

		converter.setAllowStyling(false);
		// Wrap the default handlers so that element ids become anchors
		for (String tag : new String[] { "a", "p", "div", "h1", "h2", "h3", "h4", "h5", "h6" }) {
			converter.registerHandler(tag, new AnchorHandler2(converter.getHandlerFor(tag)));
		}
		InputStream is2 = res.getInputStream();

		Spannable spanned = converter.fromHtml(is2);
		return Chapter.newInstance(chaptersEntry.getName_section(), refineImages(spanned), savedChapter);

	}

	/**
	 * Only EPUB books (code 4) map hrefs; every other format, and an EPUB not yet loaded, gives
	 * -1.
	 */
	public int getCEnumForHref(String inputHref, int base_ceNum) {
		int deNumber = -1;
		switch (checkTypeFile) {
		case 4:
			deNumber = getCeNumForHref_EPUB(inputHref, base_ceNum);
			break;
		}
		return deNumber;

	}

	private int getCeNumForHref_EPUB(String inputHref, int base_ceNum) {
		if (ePubBook == null) {
			return -1;
		}
		String combinedHref = resolveEPUB_HREF(inputHref, base_ceNum);
		// Compares the resolved path with each spine href in the same encoded form and returns the
		// first matching index.
		for (int index = 0; index < ePubBook.getSpine().size(); index++) {
			if (Utils.encodeHref(ePubBook.getSpine().getResource(index).getHref()).equals(combinedHref)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Resolves inputHref against the href of chapter base_ceNum. getRawPath keeps the escapes, as
	 * encodeHref writes the spine hrefs, and drops any fragment or query; a malformed URI returns
	 * inputHref unchanged.
	 */
	private String resolveEPUB_HREF(String inputHref, int base_ceNum) {
		Resource res = ePubBook.getSpine().getResource(base_ceNum);
		try {
			URI u = new URI(Utils.encodeHref(res.getHref()));
			// Relative hrefs resolve against the base's directory: with base Text/ch1.xhtml,
			// ch2.xhtml#p3 gives the path Text/ch2.xhtml, for hrefs encodeHref leaves as they are.
			u = u.resolve(Utils.encodeHref(inputHref));
			return u.getRawPath();
		} catch (URISyntaxException e) {
		} catch (IllegalArgumentException e) {
		}
		return inputHref;
	}

	private byte[] getFileCache(Context context, ChaptersEntry chaptersEntry) throws IOException {
		String chaptersEntryEncodedName = chaptersEntry.getEncodedName();
		File parentDir = context.getCacheDir();
		File cachedFile = new File(parentDir, "cec_" + chaptersEntryEncodedName);
		byte[] serializedChapter = null;
		// Touching the file marks it as recently used for cleanOldCacheFiles; with no file the
		// method returns null.
		if (cachedFile.exists()) {
			cachedFile.setLastModified(System.currentTimeMillis());
			serializedChapter = org.apache.commons.io.FileUtils.readFileToByteArray(cachedFile);
		}
		return serializedChapter;
	}

	/**
	 * Wraps an HtmlSpanner handler, adding an AnchorSpan named by the element's id over the
	 * element's text range, then lets the wrapped handler render the element as before.
	 */
	private class AnchorHandler2 extends TagNodeHandler {

		private TagNodeHandler wrappedHandler;

		AnchorHandler2(TagNodeHandler wrappedHandler) {
			this.wrappedHandler = wrappedHandler;
		}

		@Override
		public void beforeChildren(TagNode node, SpannableStringBuilder output, SpanStack spans) {
			wrappedHandler.beforeChildren(node, output, spans);
		}

		@Override
		public void handleTagNode(TagNode node, SpannableStringBuilder output, int start, int end, SpanStack spans) {
			String id = node.getAttributeByName("id");
			if (id != null) {
				spans.pushSpan(new AnchorSpan(id), start, end);
			}

			wrappedHandler.handleTagNode(node, output, start, end, spans);
		}
	}

	/**
	 * Runs preCacheChapter on the shared thread pool rather than the serial default executor, so
	 * several chapters can be cached at once; errors are only printed.
	 */
	public void preCacheChapterAsync(final Context context, final ChaptersEntry chaptersEntry) {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					preCacheChapter(context, chaptersEntry);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
}
