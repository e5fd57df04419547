package com.velvirix.visiblealltext;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.widget.TextView;

import com.velvirix.leksem.Chapter;

import java.util.Arrays;

/**
 * You need to wait for Target view to be initialized to width!=0 to create an instance of this
 * @throws NotReadyException 
 */

public class PageSplitter{
	private int[] pageStartWordID=new int[20];
	private Chapter currChapter;
	private StaticLayout mStatic;
	private TextView target;
	/**
	 * Count of filled slots. Slot 0 stays 0 for the first page.
	 */
	private int lastPageNum=1; // First page is 0
	
	@SuppressLint("NewApi")
	public PageSplitter(Chapter currChapter, TextView targetView) throws NotReadyException {
		this.currChapter=currChapter; this.target=targetView;
		if (target.getMeasuredWidth()==0 || target.getWidth()==0 )
			throw new NotReadyException("Cant start with unprepared view");
		CharSequence allTxt=currChapter.getAllText();
		int width = this.target.getWidth() - this.target.getPaddingLeft() - this.target.getPaddingRight();
		// Lines are broken as the view breaks them (padding, and from API 23 its break strategy)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			mStatic = StaticLayout.Builder.obtain(allTxt, 0, allTxt.length(), this.target.getPaint(), width)
					.setIncludePad(target.getIncludeFontPadding()).setBreakStrategy(target.getBreakStrategy())
					.setHyphenationFrequency(target.getHyphenationFrequency()).build();
		else
			mStatic = new StaticLayout(allTxt,this.target.getPaint(), width,
			      Layout.Alignment.ALIGN_NORMAL, 1f, 0, target.getIncludeFontPadding());
		splitToPages();
		// Trimmed so getPagesCount and binarySearch see no trailing zeros.
		pageStartWordID=Arrays.copyOf(pageStartWordID, lastPageNum);
	}

	private void addPage(int posInText) {
		if (lastPageNum>=pageStartWordID.length)
			pageStartWordID=Arrays.copyOf(pageStartWordID, pageStartWordID.length+15);
		pageStartWordID[lastPageNum++]=posInText;
	}
	
	/**
	 * Ядро StaticLayout разбиения текста по страницам
	 */
	private void splitToPages() {
			int Len=mStatic.getLineCount()-1;
			int currIndex=0;
			// a page shown alone gets the font padding above its first and below its last line
			int fullHeight=target.getHeight()-target.getPaddingTop()-target.getPaddingBottom()+mStatic.getTopPadding()-mStatic.getBottomPadding();
			while (true) {
				// The line crossing the bottom edge starts the next page. Each pass advances at
				// least one line, so a page lower than a line holds that one line.
				int lastPossLine=Math.max(mStatic.getLineForVertical(mStatic.getLineTop(currIndex)+fullHeight), Math.min(currIndex+1, Len));
				// the last line ends the chapter's last page only when it fits whole (or is the page)
				if (lastPossLine==Len && (currIndex==Len || mStatic.getLineBottom(Len)<=mStatic.getLineTop(currIndex)+fullHeight))// Последняя страница
					break;
				int pageStart=mStatic.getLineStart(lastPossLine);
				try {
					// Also skips no-break spaces, which isWhitespace does not count. Running off
					// the end adds no page.
					while (Character.isWhitespace(mStatic.getText().charAt(pageStart)) || "\u00A0\u2007\u202F".indexOf(mStatic.getText().charAt(pageStart)) >= 0) { // Skip all whitespaces
						pageStart++;
					}
				}
				catch (IndexOutOfBoundsException e) {
					break;
				}
				addPage(currChapter.getWordForOffset(pageStart));
				currIndex=lastPossLine;
			}
	}

	public int getPagesCount() { return pageStartWordID.length;}
	public Chapter getChapter() { return currChapter;}
	public int getFirstWordForPage(int pagea) {return pageStartWordID[pagea];}
	public int getPageForOffset(int pos) {
		int p = currChapter.getWordForOffset(pos);
		return getPage(p);
	}

	public int getPage(int p) {
		int pg = Arrays.binarySearch(pageStartWordID, p);
		// binarySearch returns -(insertion)-1, so -pg-2 is the page before the insertion point.
		// For starts [0,40,95] and p=60, -3 gives page 1.
		if (pg<0)	//Word not found
			pg=-pg - 2;
		return pg;
	}
	/**
	 * Methods to recieve page data in small portions
	 */

	public CharSequence getPageContent(int pagei) {
		CharSequence r = currChapter.getTextPortion(pageStartWordID[pagei], (pagei+1<pageStartWordID.length)?pageStartWordID[pagei+1]:-1);
		// An all-whitespace portion is returned untrimmed.
		for (int c=r.length(); c>0; c--)	//Cut off whitespace in the end
			if (!Character.isSpaceChar(r.charAt(c-1)) && r.charAt(c-1)!='\n'&& r.charAt(c-1)!='\t'&& r.charAt(c-1)!='\r') {
				r=r.subSequence(0, c);
				break;
			}
		return r;
	}

}
