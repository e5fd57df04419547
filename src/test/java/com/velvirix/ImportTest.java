/*
 * Feeds books into the app the way another app or the system would: shares, view intents, bundled
 * assets and the loader service. It then checks the library database, the chapter lists, the
 * copied files, the covers and the screen shown last. Files are written under filesDir/shared,
 * where both the tests and the OtherApp provider find them, and ZIP and EPUB archives are
 * assembled in memory. Most tests start ContentReciever through AppDriver and read the results
 * back with ItemsOpenHelper and byFile. A few call parser and utility methods directly: file-type
 * detection, EPUB chapter loading and cover rebuilding. The queue test builds FileLoaderService by
 * hand and sends broadcasts to its receivers in a fixed order.
 */
package com.velvirix;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.parsers.ChaptersEntry;
import com.velvirix.service.FileLoaderService;
import com.velvirix.store.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Books shared with the app or opened with it: ContentReciever, FileLoaderService, URI_Loader and
 * the parsers, up to the library items, their chapters and the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * Every file path and the database come from this context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Another app's files, shared as content:// URIs with their display name. */
	public static class OtherApp extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Registered under the authority other.app.files in the first test. It returns one row
		 * holding only DISPLAY_NAME, taken from the URI's last segment, so the importer learns the
		 * file name from the cursor.
		 */
		@Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(
					new String[] { android.provider.OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { uri.getLastPathSegment() });
			return c;
		}
		@Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Read-only descriptors for filesDir/shared/<last segment>, the folder write() fills;
			// a name that was never written makes open throw FileNotFoundException.
			return android.os.ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "shared/" + uri.getLastPathSegment()),
					android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * No MIME type is reported, and the write operations change nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** A small FB2 book with two sections, its description and a PNG cover. */
	static String fb2(String title, String lang) throws Exception {
		// A 20x30 image encoded as PNG supplies the cover bytes; base64 puts it into the binary
		// element that coverpage names by href.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(20, 30,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", png);
		// The title-info fields feed the item's title, author, genre, annotation and language, and
		// the two section titles become the chapters One and Two.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">\n"
				+ "<description>\n<title-info>\n<genre>sf</genre>\n"
				+ "<author><first-name>Ann</first-name><last-name>Lee</last-name></author>\n"
				+ "<book-title>" + title + "</book-title>\n<annotation><p>A short tale.</p></annotation>\n"
				+ "<coverpage><image l:href=\"#cover.png\"/></coverpage>\n<lang>" + lang + "</lang>\n"
				+ "</title-info>\n<publish-info><publisher>Harbor Press</publisher></publish-info>\n</description>\n"
				+ "<body>\n<section>\n<title><p>One</p></title>\n<p>First chapter text.</p>\n</section>\n"
				+ "<section>\n<title><p>Two</p></title>\n<p>Second chapter text.</p>\n</section>\n</body>\n"
				+ "<binary id=\"cover.png\" content-type=\"image/png\">"
				+ java.util.Base64.getEncoder().encodeToString(png.toByteArray()) + "</binary>\n</FictionBook>\n";
	}

	File write(String name, byte[] data) throws Exception {
		// Every file goes into filesDir/shared, where OtherApp reads; writing the same name again
		// overwrites the file.
		File dir = new File(app.getFilesDir(), "shared");
		dir.mkdirs();
		File f = new File(dir, name);
		OutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/**
	 * names and data are parallel arrays: one entry each, in order, with ZipOutputStream's default
	 * compression.
	 */
	static byte[] zip(String[] names, byte[][] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		for (int i = 0; i < names.length; i++) {
			zos.putNextEntry(new ZipEntry(names[i]));
			zos.write(data[i]);
			zos.closeEntry();
		}
		zos.close();
		return bytes.toByteArray();
	}

	/**
	 * Trims each chapter name so the assertions can compare plain titles.
	 */
	static ArrayList<String> names(ArrayList<ChaptersEntry> chapters) {
		ArrayList<String> names = new ArrayList<String>();
		for (ChaptersEntry c : chapters)
			names.add(c.getName_section().trim());
		return names;
	}

	/**
	 * Depth-first: each TextView's text comes before its children's, with no separator, so a
	 * dialog's texts come out joined into one string.
	 */
	static String texts(android.view.View v) {
		String t = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : "";
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				t += texts(((android.view.ViewGroup) v).getChildAt(i));
		return t;
	}

	/**
	 * Returns the first item whose file name matches, or null; tests look items up by name because
	 * the import assigns the ids.
	 */
	Item byFile(String fileName) {
		for (Item i : new ItemsOpenHelper(app).getAllItems())
			if (fileName.equals(i.getFile_name()))
				return i;
		return null;
	}

	@Test
	public void sharedFb2BecomesALibraryBookAndOpensItsDetails() throws Exception {
		// The file sits where OtherApp serves it from, so the content URI below resolves to it.
		write("sea.fb2", fb2("Sea Lights", "en").getBytes("UTF-8"));
		org.robolectric.Robolectric.setupContentProvider(OtherApp.class, "other.app.files");
		AppDriver driver = new AppDriver();
		// A single EXTRA_STREAM with the FB2 MIME type, in the form of a one-file share.
		driver.start(new Intent(Intent.ACTION_SEND).setClass(app, ContentReciever.class)
				.setType("application/x-fictionbook+xml")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app.files/sea.fb2")));

		ItemsOpenHelper db = new ItemsOpenHelper(app);
		assertEquals(1, db.getAllItems().size());
		Item item = db.getAllItems().get(0);
		assertEquals("Sea Lights", item.getTitle());
		assertEquals("Ann Lee", item.getAuthor());
		assertEquals("en", item.getLang());
		assertEquals("Harbor Press", item.getPublisher());
		assertEquals("sf", item.getGenre());
		assertEquals("A short tale.", item.getAnotation());
		assertEquals("fb2", item.getType());
		// Another app's content is copied into the library's own folder.
		File copy = new File(Uri.parse(item.getFile_dir()).getPath());
		// The stored address is a file URI, and its bytes equal the generated book, so the content
		// was copied whole.
		assertEquals("file", Uri.parse(item.getFile_dir()).getScheme());
		assertEquals(fb2("Sea Lights", "en"), new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8"));
		// The cover was extracted into its own nonempty file.
		assertTrue(new File(Uri.parse(item.getImageStrUri()).getPath()).length() > 0);
		assertEquals(Arrays.asList("One", "Two"), names(db.getChapters(item.getId())));

		// The progress dialog named the book while it came in.
		String progress = "";
		// Every ProgressDialog shown during the import counts, and their texts are joined in the
		// order the dialogs were shown.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.ProgressDialog)
				progress += texts(d.getWindow().getDecorView());
		assertEquals("Please wait\u2026Loaded: Sea Lights", progress);

		// The import ends on the detail screen of the new book, which is passed by its id in
		// id_item.
		assertEquals(BookDetailed.class, driver.top().getClass());
		assertEquals(item.getId(), driver.top().getIntent().getStringExtra("id_item"));
		assertTrue(driver.screen(), driver.screen().contains("Sea Lights"));
	}
	/**
	 * A minimal XHTML chapter whose title and single paragraph come from the arguments.
	 */
	static String epubFile(String name, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
				+ name + "</title></head><body><p>" + body + "</p></body></html>\n";
	}

	/**
	 * An EPUB 2 archive: container.xml points to OEBPS/content.opf and the spine lists c1 then c2.
	 * The cover is found through the meta named cover, whose content is the manifest id img.
	 */
	static byte[] epub() throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(20, 30,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", png);
		String opf = "<?xml version=\"1.0\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>River Songs</dc:title>"
				+ "<dc:creator>Bo Stone</dc:creator><dc:language>de</dc:language><dc:publisher>Mill</dc:publisher>"
				+ "<dc:description>Songs of a river.</dc:description><meta name=\"cover\" content=\"img\"/></metadata>"
				+ "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"img\" href=\"cover.png\" media-type=\"image/png\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>";
		// The chapter assertions expect these NCX labels, Spring and Autumn, rather than the XHTML
		// titles c1 and c2.
		String ncx = "<?xml version=\"1.0\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
				+ "<navPoint id=\"n1\"><navLabel><text>Spring</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
				+ "<navPoint id=\"n2\"><navLabel><text>Autumn</text></navLabel><content src=\"c2.xhtml\"/></navPoint>"
				+ "</navMap></ncx>";
		String container = "<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";
		// The entry names carry the OEBPS/ prefix that both the container's full-path and the
		// manifest's relative hrefs resolve to.
		return zip(new String[] { "mimetype", "META-INF/container.xml", "OEBPS/content.opf", "OEBPS/toc.ncx",
				"OEBPS/c1.xhtml", "OEBPS/c2.xhtml", "OEBPS/cover.png" },
				new byte[][] { "application/epub+zip".getBytes(), container.getBytes(), opf.getBytes(), ncx.getBytes(),
						epubFile("c1", "Water runs.").getBytes(), epubFile("c2", "Leaves fall.").getBytes(),
						png.toByteArray() });
	}

	/**
	 * Five phrases joined into one line that ends in a single newline; its Cyrillic text is what
	 * gives the windows-1251 cases something to detect.
	 */
	static final String RUSSIAN = "В деревне было тихо, "
			+ "и старик сидел у окна "
			+ "и писал письмо своему "
			+ "внуку о том, как прошла "
			+ "зима и что скоро весна.\n";

	/**
	 * Joins n copies of s; n of 0 gives an empty string.
	 */
	static String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(s);
		return sb.toString();
	}

	@Test
	public void severalSharedBooksOfEveryFormatComeInAndOpenTheLibrary() throws Exception {
		// The fb2.gz case: the whole book inside one GZIP stream.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream gzo = new GZIPOutputStream(gz);
		gzo.write(fb2("Packed Tale", "en").getBytes("UTF-8"));
		gzo.close();
		String html = "<html><head><title>Hill Notes</title></head><body>\n<h1>Morning</h1>\n<p>Sun rises.</p>\n"
				+ "<h1>Evening</h1>\n<p>Sun sets.</p>\n</body></html>\n";
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// The archive holds two books and read.me, and only the two books become items.
		uris.add(Uri.fromFile(write("pair.zip", zip(new String[] { "first.fb2", "second.fb2", "read.me" },
				new byte[][] { fb2("First", "en").getBytes("UTF-8"), fb2(RUSSIAN.trim(), "ru").replace("UTF-8", "windows-1251").getBytes("windows-1251"),
						"x".getBytes() }))));
		uris.add(Uri.fromFile(write("tale.fb2.gz", gz.toByteArray())));
		// The same text encoded as windows-1251 and as UTF-8, so each file's stored encoding must
		// be detected from its bytes.
		uris.add(Uri.fromFile(write("cyr.txt", repeat(RUSSIAN, 20).getBytes("windows-1251"))));
		uris.add(Uri.fromFile(write("utf.txt", repeat(RUSSIAN, 20).getBytes("UTF-8"))));
		uris.add(Uri.fromFile(write("hill.html", html.getBytes("UTF-8"))));
		uris.add(Uri.fromFile(write("river.epub", epub())));
		AppDriver driver = new AppDriver();
		driver.start(new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, ContentReciever.class)
				.setType("application/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

		ItemsOpenHelper db = new ItemsOpenHelper(app);
		// Seven items: two from the ZIP, plus the gz, the two texts, the HTML and the EPUB;
		// read.me adds none.
		assertEquals(7, db.getAllItems().size());
		assertEquals("First", byFile("first.fb2").getTitle());
		// The second book's XML declaration and bytes are windows-1251, and its Cyrillic title
		// still comes back intact.
		assertEquals(RUSSIAN.trim(), byFile("second.fb2").getTitle());
		assertEquals("WINDOWS-1251", byFile("second.fb2").getEncoding());
		// Two books from one archive must not share the same first chapter record.
		assertTrue(!db.getChapters(byFile("first.fb2").getId()).get(0)
				.equals(db.getChapters(byFile("second.fb2").getId()).get(0)));
		Item packed = byFile("tale.fb2.gz");
		assertEquals("Packed Tale", packed.getTitle());
		assertEquals("fb2.gz", packed.getType());
		assertEquals(Arrays.asList("One", "Two"), names(db.getChapters(packed.getId())));

		Item cyr = byFile("cyr.txt");
		assertEquals("WINDOWS-1251", cyr.getEncoding());
		assertEquals("UTF-8", byFile("utf.txt").getEncoding());
		assertEquals("txt", cyr.getType());
		ArrayList<ChaptersEntry> txtChapters = db.getChapters(cyr.getId());
		assertEquals(Arrays.asList("1"), names(txtChapters));
		// Each of the 20 copies ends in one newline, and the chapter's total is the text length
		// minus those 20.
		assertEquals(repeat(RUSSIAN, 20).length() - 20, txtChapters.get(0).getTotalChars());

		Item hill = byFile("hill.html");
		assertEquals("Hill Notes", hill.getTitle());
		assertEquals("html", hill.getType());
		ArrayList<ChaptersEntry> hillChapters = db.getChapters(hill.getId());
		assertEquals(Arrays.asList("Morning", "Evening"), names(hillChapters));
		// The chapters are contiguous: the second begins one position after the first ends.
		assertEquals(hillChapters.get(1).getStart_section() - 1, hillChapters.get(0).getEnd_section());

		Item river = byFile("river.epub");
		assertEquals("River Songs", river.getTitle());
		assertEquals("Bo Stone", river.getAuthor());
		assertEquals("de", river.getLang());
		assertEquals("Mill", river.getPublisher());
		assertEquals("Songs of a river.", river.getAnotation());
		assertEquals("epub", river.getType());
		// The EPUB cover is taken through the cover meta and written into a nonempty file.
		assertTrue(new File(Uri.parse(river.getImageStrUri()).getPath()).length() > 0);
		assertEquals(Arrays.asList("Spring", "Autumn"), names(db.getChapters(river.getId())));

		// The library need not be the top screen, so any SBReaderMain that was started counts;
		// screen() serves as the failure message.
		boolean library = false;
		for (android.app.Activity a : driver.activities())
			library |= a instanceof SBReaderMain;
		assertTrue(driver.screen(), library);
	}
	/**
	 * The ru qualifier sets the device language, so the first launch brings in one bundled book,
	 * addressed by an assets content URI rather than a copied file.
	 */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "ru")
	public void bundledBooksOfTheDeviceLanguageComeInOnTheFirstStartOnly() throws Exception {
		Intent launch = new Intent(app, WaitPlease.class).setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER);
		new AppDriver().start(launch);
		ItemsOpenHelper db = new ItemsOpenHelper(app);
		assertEquals(1, db.getAllItems().size());
		Item keeper = db.getAllItems().get(0);
		assertEquals("content://com.miverix.sbreader.pro.assets/books_ru/pismo_iz_derevni.fb2", keeper.getFile_dir());
		assertEquals("pismo_iz_derevni.fb2", keeper.getFile_name());
		assertEquals("\u041f\u0438\u0441\u044c\u043c\u043e \u0438\u0437 \u0434\u0435\u0440\u0435\u0432\u043d\u0438", keeper.getTitle());
		assertTrue(db.getChapters(keeper.getId()).size() > 0);

		// The reader removes the book; the next start does not bring it back.
		db.deleteItem(keeper.getId());
		// A second launch finds the first start already done and adds nothing, so the deleted book
		// stays gone and the count is 0.
		new AppDriver().start(new Intent(launch));
		assertEquals(0, db.getAllItems().size());
	}

	@Test
	public void sharedTextIsReadAtOnceAndItsFileRemovedAfterwards() throws Exception {
		// The same check runs for plain text and for HTML, each delivered as EXTRA_TEXT rather
		// than as a file.
		String[][] shares = { { "text/plain", "Clip one.\nClip two words here.\n" },
				{ "text/html", "<p>Clip <b>one</b>.</p>\n<p>Clip two.</p>\n" } };
		for (String[] share : shares) {
			AppDriver driver = new AppDriver();
			driver.start(new Intent(Intent.ACTION_SEND).setClass(app, ContentReciever.class).setType(share[0])
					.putExtra(Intent.EXTRA_TEXT, share[1]));
			// Shared text skips both the library and the detail screen: the reader opens at once,
			// titled ClipBoard.
			android.app.Activity reader = driver.top();
			assertEquals(share[0], RunRead.class, reader.getClass());
			assertEquals("ClipBoard", ((RunRead) reader).getSupportActionBar().getTitle().toString());
			// The text was written to the file named by the reader's dirname and filename extras.
			File clip = new File(reader.getIntent().getStringExtra("dirname"), reader.getIntent().getStringExtra("filename"));
			assertTrue(clip.exists());
			ArrayList<ChaptersEntry> chapters = reader.getIntent().getParcelableArrayListExtra("chapters_arr");
			// A new ChaptersEntry built from the same four fields must get a different encoded
			// name, so the name depends on more than start, end, name and total.
			ChaptersEntry first = chapters.get(0);
			// The chapter cache must not mix this text up with another one of the same shape.
			assertTrue(!new ChaptersEntry(first.getStart_section(), first.getEnd_section(), first.getName_section(),
					first.getTotalChars()).getEncodedName().equals(first.getEncodedName()));

			// Finishing the reader removes the temporary file and leaves no activity behind.
			reader.finish();
			driver.settle();
			assertTrue(!clip.exists());
			assertTrue(driver.activities().isEmpty());
		}
	}

	/** Sends one file and returns the text of the dialog the import ends with ("" for none). */
	String sendAlone(File f, AppDriver driver) {
		return open(new Intent(Intent.ACTION_SEND).setType("application/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)),
				driver);
	}

	/**
	 * Returns the whole screen's text only while the latest dialog is still showing, and ""
	 * otherwise.
	 */
	String open(Intent intent, AppDriver driver) {
		driver.start(intent.setClass(app, ContentReciever.class));
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? driver.screen() : "";
	}

	@Test
	public void unknownBrokenAndRepeatedFilesEndWithAMessage() throws Exception {
		String cannot = app.getString(com.lanvobex.sbreader_noad.R.string.FileCannotBeImported);
		// A PDF, an EPUB that is not a ZIP and a file that only begins like a ZIP all end in the
		// cannot-import message, and the library stays empty.
		assertTrue(sendAlone(write("notes.pdf", "%PDF-1.4".getBytes()), new AppDriver()).contains(cannot));
		assertTrue(sendAlone(write("torn.epub", "not a zip at all".getBytes()), new AppDriver()).contains(cannot));
		assertTrue(sendAlone(write("torn.zip", "PK not a zip".getBytes()), new AppDriver()).contains(cannot));
		assertEquals(0, new ItemsOpenHelper(app).getAllItems().size());

		File book = write("once.txt", "Plain words.\n".getBytes());
		AppDriver first = new AppDriver();
		// A view intent for a new text file shows no dialog and ends on the detail screen.
		assertEquals("", open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "text/plain"), first));
		assertEquals(BookDetailed.class, first.top().getClass());
		// Plain ASCII tells no encoding: UTF-8 is taken.
		assertEquals("UTF-8", byFile("once.txt").getEncoding());
		// Sending the same file again is refused with the same message, and the count stays at 1.
		assertTrue(sendAlone(book, new AppDriver()).contains(cannot));
		assertEquals(1, new ItemsOpenHelper(app).getAllItems().size());
	}

	@Test
	public void fileTypesAndEpubEncodingAreTold() throws Exception {
		// Each path is paired with the code expected back: c.txt, d.text and e.dok share 2, the
		// three HTML endings share 3, and the upper-case B.FB2.GZ expects 7.
		String[] paths = { "a.fb2", "B.FB2.GZ", "c.txt", "d.text", "e.dok", "f.html", "g.htm", "h.shtml", "i.epub",
				"j.zip", "k.pdf" };
		int[] types = { 1, 7, 2, 2, 2, 3, 3, 3, 4, 6, 5 };
		for (int i = 0; i < paths.length; i++)
			assertEquals(paths[i], types[i], com.velvirix.parsers.aBookFile.detectFileType(paths[i]));
		// Ten copies of the Cyrillic text in windows-1251 with no charset declared, so the
		// encoding has to be detected from the XHTML bytes inside the archive.
		byte[] page = ("<html><body><p>" + repeat(RUSSIAN, 10) + "</p></body></html>").getBytes("windows-1251");
		assertEquals("WINDOWS-1251", com.velvirix.util.Providers.detectEPubEncoding(new java.io.ByteArrayInputStream(
				zip(new String[] { "mimetype", "OEBPS/c1.xhtml" }, new byte[][] { "application/epub+zip".getBytes(), page }))));
	}

	@Test
	public void epubChapterLoadClosesTheBookAndLinksFindChaptersNamedWithSpacesOrCyrillic() throws Exception {
		String[] files = { "part one.xhtml", "\u0413\u043b\u0430\u0432\u0430 2.xhtml" };
		String man = "", spine = "";
		for (int i = 0; i < 2; i++) {
			// toASCIIString percent-encodes the manifest hrefs while the ZIP entries keep the raw
			// names with the space and the Cyrillic letters, so loading has to decode the hrefs to
			// find the entries.
			man += "<item id=\"c" + i + "\" href=\"" + new java.net.URI(null, null, files[i], null).toASCIIString()
					+ "\" media-type=\"application/xhtml+xml\"/>";
			spine += "<itemref idref=\"c" + i + "\"/>";
		}
		final byte[] book = zip(new String[] { "mimetype", "content.opf", files[0], files[1] }, new byte[][] {
				"application/epub+zip".getBytes(), ("<?xml version=\"1.0\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" "
						+ "version=\"2.0\"><metadata/><manifest>" + man + "</manifest><spine>" + spine + "</spine></package>").getBytes(),
				epubFile("c0", "Go on.").getBytes(), epubFile("c1", "Gone.").getBytes() });
		// Counts streams opened and not yet closed; the count must be back to 0 after a chapter
		// loads.
		final int[] open = { 0 };
		// 4 is the code that detectFileType is expected to give .epub in the previous test; every
		// read comes from the in-memory archive.
		com.velvirix.parsers.aBookFile file = new com.velvirix.parsers.aBookFile(null, 4, null) {
			@Override
			protected java.io.InputStream getInputStream() {
				open[0]++;
				return new java.io.ByteArrayInputStream(book) {
					@Override
					public void close() {
						open[0]--;
					}
				};
			}
		};
		// Asking for the next chapter after an empty entry at 0 returns the text of the first
		// spine file.
		assertTrue(file.getNextChapter(new ChaptersEntry(0, 0, "...", 0), app).getAllText().toString().contains("Go on."));
		assertEquals(0, open[0]);
		// The reader hands the link over decoded.
		assertEquals(1, file.getCEnumForHref(files[1], 0));
		assertEquals(0, file.getCEnumForHref(files[0], 0));
	}

	/**
	 * Native graphics decode and encode real bitmaps, so covers can actually be written as PNG
	 * files.
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void coversAreMadeAgainOnlyFromBooksThatHaveOne() throws Exception {
		ItemsOpenHelper db = new ItemsOpenHelper(app);
		// The second book loses its binary element, so its coverpage points to an image that is
		// not there.
		String[] books = { fb2("Lit", "en"), fb2("Bare", "en").replaceAll("<binary[^>]*>[^<]*</binary>", "") };
		// The items go straight into the database, each with an image address in the cache
		// directory where no file exists yet.
		for (int i = 0; i < 2; i++)
			db.addItem(new Item.Builder().setTile("B" + i).setType("fb2").setEncoding("UTF-8").setFile_name("b" + i + ".fb2")
					.setFile_dir(Uri.fromFile(write("b" + i + ".fb2", books[i].getBytes("UTF-8"))).toString())
					.setImage_url(Uri.fromFile(new File(app.getCacheDir(), "b" + i + ".png")).toString()).build());
		Item lit = byFile("b0.fb2"), bare = byFile("b1.fb2");
		// Rebuilds covers from the book files. The passed Item objects are updated too, since
		// bare's in-memory address is checked as well as the stored one.
		com.velvirix.util.ImagesUtil.restoreImages(new Item[] { lit, bare }, app);
		assertTrue(new File(app.getCacheDir(), "b0.png").length() > 0);
		assertEquals(lit.getImageStrUri(), byFile("b0.fb2").getImageStrUri());
		// A book with no cover keeps no address of an empty one.
		assertEquals("", bare.getImageStrUri());
		assertEquals("", byFile("b1.fb2").getImageStrUri());
		// Nor does one imported without a cover.
		FileLoaderService.startActionStart(app, new Uri[] { Uri.fromFile(write("bare.fb2", books[1].getBytes("UTF-8"))) }, 0, false);
		new AppDriver().settle();
		assertEquals("", byFile("bare.fb2").getImageStrUri());
		// Bytes that are no image give no icon.
		assertEquals(null, com.velvirix.util.ImagesUtil.getIconFromStream(
				new java.io.ByteArrayInputStream("no image".getBytes()), 80));
	}

	/** Lets the main thread run until the loader service listens for an interrupt with a new receiver. */
	android.content.BroadcastReceiver listening(android.content.BroadcastReceiver previous) throws Exception {
		// Up to 200 rounds with a 50 ms sleep, about ten seconds of real time, because the load
		// runs on another thread.
		for (int i = 0; i < 200; i++) {
			// A receiver for the interrupt action other than previous means a newer load has
			// registered its own.
			for (android.content.BroadcastReceiver r : shadowOf(app).getReceiversForIntent(
					new Intent("com.velvirix.service.action.interrupt")))
				if (r != previous)
					return r;
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		throw new AssertionError("no load is running");
	}

	@Test
	public void loadsQueuedInTheServiceComeInAfterGoingToTheBackgroundOrAnInterrupt() throws Exception {
		Intent[] loads = new Intent[3];
		// Clearing first means getNextStartedService returns only the intents sent below.
		shadowOf(app).clearStartedServices();
		for (int i = 0; i < 3; i++) {
			FileLoaderService.startActionStart(app, new Uri[] { Uri.fromFile(write("q" + i + ".txt", repeat("Queued words.\n", 20000).getBytes())) },
					0, false);
			do // another package's service (the ads identifier) may be started meanwhile
				loads[i] = shadowOf(app).getNextStartedService();
			while (loads[i].getComponent() == null);
		}
		// The service is built by hand and given each captured intent with start ids 1 to 3, so
		// the last load stops with id 3.
		org.robolectric.android.controller.ServiceController<FileLoaderService> service = org.robolectric.Robolectric
				.buildService(FileLoaderService.class).create();
		for (int i = 0; i < 3; i++)
			service.withIntent(loads[i]).startCommand(0, i + 1);
		// Each broadcast reaches the service's receiver at once, ahead of the loads' own ones.
		Intent toBackground = new Intent("com.velvirix.service.action.gobackground");
		// The first receiver that listens for interrupts belongs to the first load; gobackground
		// moves that load to the background.
		android.content.BroadcastReceiver first = listening(null);
		first.onReceive(app, toBackground);
		// The first load's progress receiver leaves with its last task; the second load goes to the
		// background too, and is then interrupted.
		android.content.BroadcastReceiver second = listening(first);
		// The second load is sent to the background and then interrupted, while the third is left
		// alone.
		second.onReceive(app, toBackground);
		second.onReceive(app, new Intent("com.velvirix.service.action.interrupt"));
		// The service stops after its last load.
		for (int i = 0; i < 200 && shadowOf(service.get()).getStopSelfId() != 3; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The first and third files reach the library; nothing is asserted about the interrupted
		// second one.
		assertTrue(byFile("q0.txt") != null && byFile("q2.txt") != null);
	}

	@Test
	public void searchSuggestionsStopAtTheLimit() throws Exception {
		ItemsOpenHelper db = new ItemsOpenHelper(app);
		// All three titles begin with Sea, so the query matches more rows than the limit allows.
		for (String t : new String[] { "Sea Lights", "Sea Wolf", "Sea Song" })
			db.addItem(new Item.Builder().setTile(t).setAuthor("Ann Lee").setFile_name(t).build());
		// The limit parameter on the suggestion URI caps the rows: 3 titles match and 2 are
		// returned.
		android.database.Cursor c = app.getContentResolver().query(Uri.parse(
				"content://com.lanvobex.sbreader_noad.LibSuggestionsProvider/search_suggest_query/sea?limit=2"),
				null, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
	}
}
