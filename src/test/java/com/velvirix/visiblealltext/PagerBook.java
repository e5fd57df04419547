/*
 * Writes a three-chapter EPUB 2 zip into the app's files folder and feeds it to the loader service
 * for Robolectric tests. chapter builds each XHTML page, write packs the pages into the zip with
 * the mimetype, container, OPF manifest and spine, and NCX table of contents, and importBook ties
 * the steps together. Chapter 1 holds an anchored link into chapter 2, a link to chapter 3 and an
 * external link. Chapter 2 holds the paragraph the anchor points at.
 */
package com.velvirix.visiblealltext;

import android.app.Application;
import android.net.Uri;

import com.velvirix.AppDriver;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.service.FileLoaderService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A small EPUB (3 chapters, links with anchors among them) imported as a user imports a book. */
class PagerBook {
	/**
	 * Count of filler paragraphs in each chapter; the anchor in chapter 2 is placed relative to
	 * it.
	 */
	static final int PARAS = 40;

	static String chapter(int n) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>C" + n + "</title></head><body>"
				+ "<h1>Chapter " + n + "</h1>");
		// Only chapter 1 gets links, and "Ch3.xhtml" keeps the same capital C used in the manifest
		// and the zip entry name.
		if (n == 1)
			sb.append("<p>Go <a href=\"ch2.xhtml#deep\">deep</a> or <a href=\"Ch3.xhtml\">three</a>"
					+ " or <a href=\"http://example.org/\">web</a>.</p>");
		for (int i = 0; i < PARAS; i++) {
			// With PARAS = 40 this fires at i == 35, so the "deep" paragraph sits before filler
			// paragraph 35, five paragraphs from the chapter's end.
			if (n == 2 && i == PARAS - 5)
				sb.append("<p id=\"deep\">Deepmark word here.</p>");
			sb.append("<p>Chapter" + n + " paragraph " + i
					+ " has some plain words that fill the page line after line for reading.</p>");
		}
		return sb.append("</body></html>").toString();
	}

	static File write(File dir) throws Exception {
		File f = new File(dir, "links.epub");
		// The zip's central directory is written only when try-with-resources closes the stream,
		// so the file is complete only after this block.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			byte[] mt = "application/epub+zip".getBytes("UTF-8");
			ZipEntry e = new ZipEntry("mimetype");
			// EPUB wants mimetype first and uncompressed; a STORED entry needs its size and CRC
			// set before putNextEntry, or ZipOutputStream throws a ZipException.
			e.setMethod(ZipEntry.STORED);
			e.setSize(mt.length);
			CRC32 crc = new CRC32();
			crc.update(mt);
			e.setCrc(crc.getValue());
			z.putNextEntry(e);
			z.write(mt);
			put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
					+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
					+ "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>");
			String[] names = { "ch1.xhtml", "ch2.xhtml", "Ch3.xhtml" };
			StringBuilder man = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
			// Each pass adds a manifest item, a spine itemref and a navPoint, and writes the
			// chapter entry; ids c1 to c3 tie each itemref to its item.
			for (int i = 0; i < 3; i++) {
				man.append("<item id=\"c").append(i + 1).append("\" href=\"").append(names[i])
						.append("\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i + 1).append("\"/>");
				nav.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1)
						.append("\"><navLabel><text>Part ").append(i + 1).append("</text></navLabel><content src=\"")
						.append(names[i]).append("\"/></navPoint>");
				put(z, "OEBPS/" + names[i], chapter(i + 1));
			}
			// Written after the loop because it needs the built manifest and spine; its path must
			// equal container.xml's full-path.
			put(z, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
					+ "version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
					+ "<dc:title>Link Book</dc:title><dc:creator>Tester</dc:creator><dc:language>en</dc:language>"
					+ "<dc:identifier id=\"id\">links-1</dc:identifier></metadata><manifest>"
					+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + man
					+ "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
			put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
					+ "version=\"2005-1\"><head/><docTitle><text>Link Book</text></docTitle><navMap>" + nav
					+ "</navMap></ncx>");
		}
		return f;
	}

	/**
	 * Uses the default DEFLATED method; putNextEntry closes the previous entry.
	 */
	private static void put(ZipOutputStream z, String name, String s) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		z.write(s.getBytes("UTF-8"));
	}

	/** Imports the book through the app's loader service; returns its id. */
	static String importBook(AppDriver driver) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File f = write(app.getFilesDir());
		FileLoaderService.startActionStart(app, new Uri[] { Uri.fromFile(f) }, 0, false);
		driver.settle();
		// Takes the first stored item, so this relies on the new book being the first item in the
		// database.
		return new ItemsOpenHelper(app).getAllItems().get(0).getId();
	}
}
