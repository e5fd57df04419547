/*
 * Turns an opened book file into an Item added through ItemsOpenHelper, with one entry point per
 * format: EPUB through epublib, FB2 and gzipped FB2 through the shared FB2 parser, HTML by its
 * extracted title, and plain text by file name. The EPUB and FB2 paths also write a cover image to
 * the caller's fos and keep imageUrl only when a cover was produced. The methods that return a
 * value give back the stored title. detectEPubEncoding is a separate helper for finding the enc
 * that the EPUB path takes.
 */
package com.velvirix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.parsers.getDataXmlToDb;
import com.velvirix.store.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class Providers {

	/**
	 * Joins each author's first and last name with a space, with authors separated by ", ". A null
	 * list gives "".
	 */
	private static String expandAuthorsArray(List<Author> authors) {
		if (authors == null) return "";
		StringBuilder sb= new StringBuilder();
		for (Author author : authors) {
			if (sb.length() != 0) sb.append(", ");
			sb.append(author.getFirstname());
			sb.append(" ");
			sb.append(author.getLastname());
		}
		return sb.toString();
	}

	/**
	 * Joins the strings with ", "; a null list gives an empty string.
	 */
	private static String expandStrArray(List<String> publishers) {
		if (publishers == null) return "";
		StringBuilder sb= new StringBuilder();
		for (String publisher : publishers) {
			if (sb.length() != 0) sb.append(", ");
			sb.append(publisher);
		}
		return sb.toString();
	}

	public static String addInfoEPUBFileToDb(ItemsOpenHelper helper, InputStream is, FileOutputStream fos, 
										String imageUrl, String fileName, Uri fileUri, String enc) throws IOException {
		EpubReader epub = new EpubReader();
		// A book that epublib cannot read raises IOException here, before anything is stored.
		Book book = epub.readEpub(is, enc);
		book.getTitle();	
		try {
			// The cover is stretched to 100x150 and written as PNG into fos; any exception while
			// getting, decoding, scaling or writing it stores the item with an empty image URL
			// instead.
			final Bitmap bm = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(book.getCoverImage().getInputStream()), 100, 150, true);
			bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
		} catch (Exception e) {
			imageUrl = "";
		}
		helper.addItem(new Item.Builder()
			.setTile(book.getTitle())
			.setAuthor(expandAuthorsArray(book.getMetadata().getAuthors()))
			.setLang(book.getMetadata().getLanguage())
			.setPublisher(expandStrArray(book.getMetadata().getPublishers()))
			.setAnnotation(expandStrArray(book.getMetadata().getDescriptions()))
			.setType("epub")                
			.setImage_url(imageUrl)
			.setFile_dir(fileUri.toString())
			.setFile_name(fileName)
			.build());
		return book.getTitle();
	}

	/**
	 * Same as the full overload, with the stored type "fb2".
	 */
	public static String addInfoFb2FileToDb(ItemsOpenHelper helper, InputStream is, FileOutputStream fos, 
			String imageUrl, String fileName, Uri fileUri, String enc) {
		return addInfoFb2FileToDb(helper, is, fos, imageUrl, fileName, fileUri, enc, "fb2");
	}

	public static String addInfoFb2FileToDb(ItemsOpenHelper helper, InputStream is, FileOutputStream fos, 
			String imageUrl, String fileName, Uri fileUri, String enc, String type) {
		String title = "";
		Item item = new Item();
		getDataXmlToDb.getFB2InfoItem(item, is, fos, enc);
		// If reading the title throws, title stays "" and the item is still stored.
		try {
			title = item.getTitle();
		} catch (Exception e) {
		}
		Item.Builder b = new Item.Builder();
		b.setTile(title)
		 .setAuthor(item.getAuthor())
		 .setGenre(item.getGenre())             
		 .setAnnotation(item.getAnotation())	                
		 .setLang(item.getLang())
		 .setPublisher(item.getPublisher())	                
		 .setType(type)	                
		 .setFile_name(fileName)
		 .setEncoding(enc);
		 // Opening fos has created the cover file, so only written bytes give the book a cover.
		 b.setImage_url(new File(Uri.parse(imageUrl).getPath()).length() > 0 ? imageUrl : "");
		 // With a null fileUri the item is stored without a file directory.
		 if( fileUri != null ) {
			 b.setFile_dir(fileUri.toString());
		 }
		helper.addItem(b.build());
		return title;
	}

	public static String addInfoGZFb2FileToDb(ItemsOpenHelper helper, InputStream is, FileOutputStream fos, 
			String imageUrl, String fileName, Uri fileUri, String enc) throws IOException {
		// GZIPInputStream reads the gzip header as it is built, so a stream that is not gzip
		// throws IOException here and no item is stored.
		return addInfoFb2FileToDb(helper, new GZIPInputStream(is), fos, imageUrl, fileName, fileUri, enc, "fb2.gz");
	}

	public static String addInfoHTMLFileToDb(ItemsOpenHelper helper, InputStream in, 
			String fileName, String file_dir, String enc) {
		// An unknown enc or a parse failure leaves title null, and that or an empty extracted
		// title falls back to fileName.
		String title = null;
		try {
			final InputStreamReader ir = new InputStreamReader(in, enc);
			String t = getDataXmlToDb.getInfoHtml(ir);
			if( !android.text.TextUtils.isEmpty(t) ) {
				title = t;
			}
		} catch (Exception e) {
		}
		if(android.text.TextUtils.isEmpty(title))
			title = fileName;
		helper.addItem(new Item.Builder()
		.setTile(title)
		.setFile_dir(file_dir)
		.setType("html")	                
		.setEncoding(enc)	                
		.setFile_name(fileName)
		.build());
		return title;
	}

	/**
	 * Plain text is stored with fileName as its title.
	 */
	public static void addInfoTXTFileToDb(ItemsOpenHelper helper, String fileName, String file_dir, String enc) {
		helper.addItem(new Item.Builder()
			.setTile(fileName)
			.setFile_dir(file_dir)
			.setEncoding(enc)
			.setType("txt")
			.setFile_name(fileName)
			.build());
	}

	/**
	 * Returns the encoding detected in the first .html, .xhtml or .htm entry that succeeds. Entries
	 * that fail are skipped. Returns UTF-8 when there is no such entry or the archive cannot be read.
	 */
	public static String detectEPubEncoding(InputStream inputStream) {
		String enc = "UTF-8";
		// Reading advances the caller's stream. Once getNextEntry reaches a matching entry, zis
		// yields only that entry's bytes, so detectEncoding sees just that file.
		ZipInputStream zis = new ZipInputStream(inputStream);
		ZipEntry ze;

		try {
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory())
					continue;
				String name = ze.getName();
				if (name.toLowerCase().endsWith(".html") || name.toLowerCase().endsWith(".xhtml") || name.toLowerCase().endsWith(".htm")) {
					try {
						return Utils.detectEncoding(zis);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {

		}
		return enc;
	}
}
