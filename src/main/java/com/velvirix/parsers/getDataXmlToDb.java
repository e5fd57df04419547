/*
 * Builds chapter indexes for FB2, gzipped FB2, EPUB, headed HTML and plain-text books by scanning
 * a stream and appending ChaptersEntry records, each with start and end positions, a title and a
 * character count. The line-based formats read through getLineReader and count lines as they go.
 * EPUB uses the spine and table of contents, and a separate SAX path hands FB2 content to
 * getBinarySax. The shared limit maxChapterResource forces long chapters to split.
 */
package com.velvirix.parsers;

import android.annotation.SuppressLint;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.Source;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import com.velvirix.store.Item;
import com.velvirix.util.HtmlManipulator;
import com.velvirix.util.LineBufferedReader;
import com.velvirix.util.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.conditional.TagAllCondition;

@SuppressLint("DefaultLocale")
public abstract class getDataXmlToDb {

	// Size in chars after which a chapter is forcibly split
	private static final int maxChapterResource = 70000;
	
	/**
	 * The stream is decoded through Utils.getInputSource and every SAX event goes to getBinarySax.
	 * Any exception is caught and dropped, so the method returns normally whatever the outcome.
	 */
	public static void getFB2InfoItem(Item item, InputStream input, FileOutputStream output, String encoding) {
	
		SAXParserFactory factory = SAXParserFactory.newInstance();
		 
			try {
	            SAXParser parser = factory.newSAXParser();
	            getBinarySax gs = new getBinarySax(item, output);
               parser.parse(Utils.getInputSource(input, encoding ), gs);                            
	        } catch (Exception e) {
			}
	    
	}
	
	
	/**
	 * Returns the index of the first whitespace at or after startFrom, or -1 if there is none;
	 * getTitle's substring then throws and falls back to "...".
	 */
	private static int getFirstWhiteSpace(CharSequence result, int startFrom) {
		for (int i = startFrom; i < result.length(); i++)
			if (Character.isWhitespace(result.charAt(i)))
				return i;
		return -1;
	}

	/**
	 * Jericho parses the whole reader. The result is the first title element's content with
	 * character references decoded and whitespace collapsed, or null if there is no title.
	 */
	public static String getInfoHtml(Reader reader)  throws IOException {  

		
		Element titleElement = new Source(reader).getFirstElement(HTMLElementName.TITLE);
        return titleElement == null ? null : CharacterReference.decodeCollapseWhiteSpace(titleElement.getContent());
		
		
		
	}
	
	/**
	 * Scans backward and never tests index 0, so a run with no whitespace returns 0. A startFrom
	 * below 1 skips the loop and is returned unchanged.
	 */
	private static int getLastWhiteSpace(CharSequence result, int startFrom) {
		int i;
		for (i = startFrom; i > 0; i--)
			if (Character.isWhitespace(result.charAt(i)))
				return i;
		return i;
	}

	/**
	 * An unknown charset name throws UnsupportedEncodingException here, before any reading.
	 */
	public static LineBufferedReader getLineReader(InputStream is,
			String encoding) throws UnsupportedEncodingException {
		return new LineBufferedReader(new InputStreamReader(is, encoding), 256);
	}
	
	/**
	 * Cleans the HTML with HtmlCleaner and sums the text length of div and p elements, in any
	 * letter case, for which aBookFile.nodeHasNestedParagraph is false. If cleaning fails with
	 * IOException, the method returns 0.
	 */
	private static int getResourceSize(InputStream resource) {

		int totalSize = 0;
		
		HtmlCleaner parser = new HtmlCleaner();
		try {
			TagNode doc = parser.clean(resource);
			for (TagNode node: doc.getElementList(new TagAllCondition(), true))
			{
				String tagName = node.getName();
				if (tagName.toLowerCase().equals("div") || tagName.toLowerCase().equals("p"))  
				{
					if (!aBookFile.nodeHasNestedParagraph(node))
						totalSize += node.getText().length();
				}
			}
			
		} catch (IOException e) {

		}

		return totalSize;
	}

	/**
	 * Four cases. If both title tags are present in order, the text between them is used. With
	 * only the opening tag, text runs to the first whitespace at least 35 chars past it, plus
	 * "...". With only the closing tag, text runs from the last whitespace at or before 35 chars
	 * ahead of it. With neither, the first 35 chars are extended to a whitespace. Tags become
	 * spaces, and any index error leaves "...".
	 */
	private static String getTitle(StringBuilder temp) {
		int matchpos;
		String ntoc = "...";
		int startpos = temp.indexOf("<title>");
		int endpos = temp.indexOf("</title>");
		try {
			if (startpos != -1 && endpos != -1 && startpos < endpos)
				ntoc = (temp.substring(startpos + 7, endpos)).replaceAll(
						"\\<.*?\\>", " ");
			else if (startpos != -1 && endpos == -1) {
				matchpos = getFirstWhiteSpace(temp, startpos + 7 + 35);
				ntoc = (temp.substring(startpos + 7, matchpos)).replaceAll(
						"\\<.*?\\>", " ")
						+ "...";
			} else if (startpos == -1 && endpos != -1) {
				matchpos = getLastWhiteSpace(temp, endpos - 35);
				ntoc = "..."
						+ (temp.substring(matchpos, endpos)).replaceAll(
								"\\<.*?\\>", " ");
			} else {
				matchpos = getFirstWhiteSpace(temp, 35);
				ntoc = "..." + (temp.substring(0, matchpos)).replaceAll(
						"\\<.*?\\>", " ");
			}
		} catch (Exception e0) {
		}
		return ntoc;

	}

	/**
	 * Adds one entry per spine item, titled from the TOC map or "...", with the cleaned text size.
	 * The return value is always 0.
	 */
	public static int indexEPUBChapters(ArrayList<ChaptersEntry> chapters,
			InputStream is) throws IOException {

		ChaptersEntry chapterInfo = null;
		
		HashMap<String, String> tocEntries = new HashMap<String, String>();

		
		EpubReader epubReader = new EpubReader();
		Book aBook;
		int totalLinesRead = 0;
		
		
		try {
			aBook = epubReader.readEpub(is, "UTF-8");
		
			List<SpineReference> spine = aBook.getSpine().getSpineReferences();
			List<TOCReference> toc = aBook.getTableOfContents().getTocReferences();
			
			// The map goes from resource id to title. Children are visited after their parent, so
			// a child sharing the parent's resource overwrites its title.
			scanTOC(toc, tocEntries);


			for (SpineReference entry: spine) {
				
				String ntoc;
				if (tocEntries.containsKey(entry.getResourceId()))
					ntoc = tocEntries.get(entry.getResourceId());
				else
					ntoc = "...";

				// The start field holds the spine position (0, 1, 2…), not a line number, and the
				// end is left at 0.
				chapterInfo = new ChaptersEntry(totalLinesRead, 0, ntoc, getResourceSize (entry.getResource().getInputStream()));
				
				chapters.add( chapterInfo );
				
				totalLinesRead += 1;

			}
			
			
	
		} catch (IOException e) {
			throw e;
		}

		

		return 0;

	}

	/**
	 * Lines are read one at a time. A heading opening tag starts a buffer, and the buffered
	 * heading becomes the title of a chapter starting at that line. End lines are filled in after
	 * the scan, and the return value is the number of lines read.
	 */
	public static int indexLIBRUHTMLChapters(ArrayList<ChaptersEntry> chapters,
			InputStream is, String encoding) throws Exception {
		String ntoc;
		ChaptersEntry chapterInfo;

		LineBufferedReader lbs = getLineReader(is, encoding);

		String aLine;

		int totalLinesRead = 0;
		int matchPosition = 0;
		int totalCharsReadLastStartMark = 0;

		Pattern an = Pattern.compile("<[Hh]\\d.*?>");
		Pattern pn = Pattern.compile("</[Hh]\\d>");
		Pattern zn = Pattern.compile("(<[Hh]\\d.*?>)([^`]*)(</[Hh]\\d>)");
		Pattern sm = Pattern.compile("<!-*\\s*Собственно произведение\\s*-*>");

		Matcher matcher;

		StringBuffer temp = null;

		while ((aLine = lbs.readLine()) != null) {

			totalLinesRead += 1;
			

			// The marker line resets the char count and moves the latest chapter's start to this
			// line.
			matcher = sm.matcher(aLine);
			if (chapters.size() > 0 && matcher.find()) {
				totalCharsReadLastStartMark = 0;
				chapters.get(chapters.size() - 1).setStart_section(
						totalLinesRead);
				matchPosition = totalLinesRead;

				continue;
			}
			
			// Past the limit, a synthetic h1 is prefixed to force a new chapter. For example,
			// "Hello" becomes "<h1>&hellip;Hello</h1>Hello"; the heading text is capped at the
			// first 40 chars.
			if (totalCharsReadLastStartMark > maxChapterResource) {
				aLine = "<h1>&hellip;" + aLine.substring(0, aLine.length() < 40 ? aLine.length(): 40) + "</h1>" + aLine;
			}

			matcher = an.matcher(aLine);
			// A heading only starts a new chapter when none is being buffered. The previous
			// chapter's char total is closed first.
			if (matcher.find() && temp == null) {
				temp = new StringBuffer();

				if (chapters.size() > 0)
					chapters.get(chapters.size() - 1).setTotalChars(
							totalCharsReadLastStartMark);

				totalCharsReadLastStartMark = aLine.length();
				matchPosition = totalLinesRead;
			} else {
				totalCharsReadLastStartMark += aLine.length();
			}

			if (temp != null) {

				temp.append(aLine);

				matcher = pn.matcher(temp);
				Matcher matcher1 = an.matcher(temp);
				
				// The heading is complete once opening and closing tag counts in the buffer match,
				// so headings split across lines are joined.
				int openTags = 0;
				int closeTags = 0;
				
				// Count closing and opening heading tags collected so far
				while (matcher.find()) closeTags++;
				while (matcher1.find()) openTags++;
				


				// This check runs first: a buffer over 512 chars becomes the title as a whole,
				// after tag stripping, and the balance test below is then skipped.
				if (temp.length() > 512) {
					ntoc = refineString(temp.toString());

					
					chapterInfo = new ChaptersEntry (matchPosition, 0, ntoc, totalCharsReadLastStartMark);
					
					chapters.add( chapterInfo );
					
					temp = null;
				}

				if (temp != null && openTags == closeTags) {
					// The group is greedy, so it spans to the last closing heading tag in the
					// buffer. If nothing matches, a bare Exception ends the scan.
					matcher = zn.matcher(temp);

					if (matcher.find()) {
						ntoc = matcher.group(2);
						ntoc = refineString(ntoc);

						chapterInfo = new ChaptersEntry (matchPosition, 0, ntoc, totalCharsReadLastStartMark);
						
						chapters.add( chapterInfo );

						temp = null;
						

					} else {
						throw new Exception();
					}
				}
			}
		}
		// A page without headings is read as one chapter.
		if (chapters.isEmpty())
			chapters.add(new ChaptersEntry(1, totalLinesRead, "...", 0));
		// The last chapter ends at the final line. The page-without-headings entry also has its
		// char total overwritten here.
		chapters.get(chapters.size() - 1).setTotalChars(
				totalCharsReadLastStartMark);
		chapters.get(chapters.size() - 1).setEnd_section(totalLinesRead);
		
		
		// Walking backward, each chapter ends one line before the next one starts. For example,
		// starts 5, 20, 40 with 100 lines give ends 19, 39, 100.
		int nextStart = chapters.get(chapters.size() - 1 ).getStart_section();
        for(int i = chapters.size() - 2; i >= 0; i--)
        {
        	ChaptersEntry chapter = chapters.get(i);				
        	chapter.setEnd_section( nextStart - 1);
        	nextStart = chapters.get(i).getStart_section();
        }
		
		
		return totalLinesRead;
	}

	/**
	 * A line containing the literal text "<section>" opens a chapter, which runs to the next line
	 * containing "</section>", nested or not. The return value is the line of "</body>", or 0 if
	 * it is never seen.
	 */
	public static int indexedFb2Chapters(ArrayList<ChaptersEntry> chapters,
			InputStream is, String encoding) throws IOException {
		StringBuilder temp = new StringBuilder();
		LineBufferedReader lbs;
		int inSection = 0;
		int row_count = 0;
		int line_num = 0;
		int section_start = 0;
		int section_finish = 0;	

		
		String acurrline = "";
		
		lbs = getLineReader(is, encoding );
		boolean nextSection = false;
		do {		
			if(!nextSection)
			{
				acurrline = lbs.readLine();
				line_num++;
			}
			if(acurrline != null && acurrline.contains("<section>") )
			{
				section_start = line_num;
				temp.append(acurrline);
				inSection = 1;
			
				while ((inSection != 0) &&((acurrline = lbs.readLine()) != null) ) {
					line_num++;
					
					// Appending "</section><section>" makes this line both close the current
					// chapter and, through nextSection, open the next one on the same line.
					if (temp.length() > maxChapterResource )
						acurrline += "</section><section>";
					temp.append(acurrline);
					if ((acurrline.contains("</section>")) && (section_start < line_num)) {
						section_finish = line_num;
						inSection = 0;
					}
				}
				
				
				
				String ntoc = getTitle(temp);
				// The size counts the buffered markup too, not just text.
				chapters.add(new ChaptersEntry(section_start, section_finish, ntoc, temp.length()));
				temp.setLength(0);
				// The line that closed the section may also open the next one
				nextSection = (acurrline != null) && acurrline.contains("<section>") && (section_start < line_num);
			}
			if(acurrline != null && acurrline.contains("</body>") )
			{
				row_count = line_num;
			}
		}while(acurrline != null);
		return row_count;
	}

	public static void indexedGZFb2Chapters(ArrayList<ChaptersEntry> chapters,
			InputStream is, String encoding) throws IOException {
		GZIPInputStream gzInputStream = new GZIPInputStream(is);

		// The line count returned by the inner call is discarded.
		indexedFb2Chapters(chapters, gzInputStream, encoding);
	}

	public static int indexedTXTChapters(ArrayList<ChaptersEntry> chapters,
			InputStream is, String encoding) throws IOException {
		if (encoding != null) {

			LineBufferedReader lbs = getLineReader(is, encoding);

			int totalBlocks = 1;
			int currBlockBytes = 0;
			int currBlockStart = 0;
			int totalLinesRead = 0;
			int backStep = 0;

			boolean writeBlock = false;

			while (true) {

				String rd_line = lbs.readLine();
				if (rd_line == null)
					break;
				totalLinesRead++;
				
				
				
				currBlockBytes = currBlockBytes + rd_line.length();

				if (!writeBlock) {
					currBlockStart = totalLinesRead;
					writeBlock = true;
				}

				if (currBlockBytes > 40480) {
					
					chapters.add ( new ChaptersEntry(currBlockStart, totalLinesRead, String.valueOf(totalBlocks), currBlockBytes) );
					
					totalBlocks++;
					currBlockBytes = 0;
					backStep = totalLinesRead;
					writeBlock = false;
				}

			}

			if (writeBlock) {

				chapters.add ( new ChaptersEntry(currBlockStart, totalLinesRead, String.valueOf(totalBlocks), currBlockBytes ) );
				return totalLinesRead;
			} else
				return backStep;
		}

		return 0;
	}

	
	/**
	 * Non-greedy tag removal runs before entity decoding, so encoded angle brackets survive as
	 * text.
	 */
	private static String refineString( String sng )
	{
		sng =  sng.replaceAll("<.*?>", "");
		sng = HtmlManipulator.replaceHtmlEntities(sng);
		return sng;
	}
	
	/**
	 * Depth-first walk. A later entry with the same resource id replaces the earlier title.
	 */
	private static void scanTOC (List<TOCReference> toc, HashMap<String, String> tocEntries )
	{
		for (TOCReference navpoint: toc)
		{
			tocEntries.put( navpoint.getResourceId(), navpoint.getTitle());
            if( navpoint.getChildren() != null && navpoint.getChildren().size() > 0 )
            {
            	scanTOC( navpoint.getChildren(), tocEntries );
            }
			
		}
		
	}
	
}
