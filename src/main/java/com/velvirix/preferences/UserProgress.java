/*
 * UserProgress holds a snapshot of the reader settings, the reading totals and the per-book
 * positions, and moves it between three stores. The first constructor reads the snapshot from
 * MyPreferences and ItemsOpenHelper, and SaveThis writes it back to both. getJSONObject writes the
 * same keys that the JSON constructor reads, so a snapshot can be serialized and loaded again.
 * mergeWith joins two snapshots: the settings come from the one with the later savetime, the
 * counters keep the larger value, and positions are merged per book file. compareTo orders
 * snapshots by how much reading they record.
 */
package com.velvirix.preferences;

import android.graphics.Typeface;

import com.velvirix.db.ItemsOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProgress implements Comparable<UserProgress>{
	
	private final String A_TAG = "UserProgress";

	private boolean isAutoSpeed;
	private int colorSheme;
	private int fontSize;
	private int fontType;
	private int mFastReadingMode = 0;
	private boolean isOneWordShow;
	private int punctDelay;
	
	/**
	 * Starts as an empty array so that getTreeMap can still iterate it when a JSON snapshot has no
	 * BookPositions key.
	 */
	BookPositionHolder[] bphArr = new BookPositionHolder[0];
	private int booksort;

	private int exposition;
		
	private int width_reach;
	
	private long totalChars;
	private int totalTime;
	private int totalBooks;
	
	/**
	 * mergeWith compares this value to decide whose settings win, and getSavetime formats it.
	 */
	private long savetime;// in ms

	private boolean isPVToolbarVisible;

	private int pagingMode;

	private boolean isFastReading;

	/**
	 * The array length comes from the preferences, and loading from JSON fills only that many
	 * slots.
	 */
	private int[] keyMode;

	private int chapPause;

	/**
	 * Captures the current state and stamps it with the given time as savetime, which later
	 * decides mergeWith.
	 */
	public UserProgress(MyPreferences myPrefs,
			ItemsOpenHelper itemOpenHelper, long time) {
		isAutoSpeed = myPrefs.isAutoAccel();
		colorSheme = myPrefs.getColorSheme();
		fontSize = myPrefs.getFontSize();
		fontType = myPrefs.getFontTypeface();
		mFastReadingMode = myPrefs.getFastReadingMode();
		isOneWordShow = myPrefs.isOneWordShow();
		punctDelay = myPrefs.getPauseOnPunct();
		
		booksort = myPrefs.getSortBooks();
		
		exposition = myPrefs.getSpeedText();
		
		width_reach = myPrefs.getWidthReach();
		
		totalChars = myPrefs.getTotalCharsReaded();
		totalTime = myPrefs.getTotalTimeReaded();
		totalBooks = myPrefs.getTotalBookRead();
		
		bphArr = itemOpenHelper.getMergedBookPositions();
		
		isPVToolbarVisible = myPrefs.getPVToolBarVisible();
		
		isFastReading = myPrefs.getIsFastReading();
		
		keyMode = myPrefs.getKeyModes();
		
		pagingMode = myPrefs.getPagingMode();
		
		chapPause = myPrefs.getChapPause();
		
		savetime = time;
	}
		
	/**
	 * In each block the default is assigned before the getter, inside the try, so a missing key or
	 * a value of the wrong type throws after the default is already set and the default remains.
	 */
	public UserProgress (JSONObject json, MyPreferences myPrefs) {
		// Missing attributes keep their defaults; the last missing one is remembered.
		boolean isAllLoaded = true;
		String nextAttr = "";
		
		try{
			// Because the fallback is 0, a snapshot without saveTime loses mergeWith against any
			// stamped snapshot (0 >= t fails for t > 0), so the other side's settings are taken.
			savetime = 0;
			savetime = json.getLong("saveTime");
		}catch(JSONException e){
			nextAttr = "saveTime";
			isAllLoaded = false;
		}
		
		try{
			isAutoSpeed = true ;
			isAutoSpeed = json.getBoolean("AutoSpeed");
		}catch(JSONException e){
			nextAttr = "AutoSpeed";
			isAllLoaded = false;
		}

		try{
			colorSheme = 0 ;
			colorSheme = json.getInt("ColorSheme");
		}catch(JSONException e){
			nextAttr = "ColorSheme";
			isAllLoaded = false;
		}
		
		try{
			fontSize = 36 ;
			fontSize = json.getInt("size");
		}catch(JSONException e){
			nextAttr = "size";
			isAllLoaded = false;
		}
		
		try{
			fontType = Typeface.NORMAL ;
			fontType = json.getInt("typeface");
		}catch(JSONException e){
			nextAttr = "typeface";
			isAllLoaded = false;
		}
		
		// The boolean IsFocusMark is tried first: true gives mode 1, and false leaves the
		// initializer value 0 without reading FastReadingMode. FastReadingMode is read only when
		// IsFocusMark is absent or not a boolean.
		try{
			if (json.getBoolean("IsFocusMark")) 
				mFastReadingMode = 1;
		}catch(JSONException e){
			try {
				mFastReadingMode = json.getInt("FastReadingMode");
			} catch (JSONException e2) {
				nextAttr = "IsFocusMark";
				isAllLoaded = false;
			}
		}
		
		try{
			isOneWordShow = C.DEFA_IS_ONE_WORD_SHOW ;
			isOneWordShow = json.getBoolean("OneWordShow");
		}catch(JSONException e){
			nextAttr = "OneWordShow";
			isAllLoaded = false;
		}
		
		// pauseOnPunctuation takes priority. Without it, IsPunctDelay true gives 300 and false
		// leaves 0, and the attribute counts as not loaded only when both keys fail.
		try{
			punctDelay = 0 ;
			punctDelay = json.getInt("pauseOnPunctuation");
		}catch(JSONException e){
			try {
				if (json.getBoolean("IsPunctDelay")) {
					punctDelay = 300;
				}
			} catch (JSONException e2) {
				nextAttr = "pauseOnPunctuation";
				isAllLoaded = false;
			}
		}
		
		try{
			booksort = 0 ;
			booksort = json.getInt("SortBooks");
		}catch(JSONException e){
			nextAttr = "SortBooks";
			isAllLoaded = false;
		}
		
		try{
			exposition = C.DEFA_EXPOSITON ;
			exposition = json.getInt("speedText");
		}catch(JSONException e){
			nextAttr = "speedText";
			isAllLoaded = false;
		}
		
		try{
			width_reach = C.DEFA_WIDTH_REACH ;
			width_reach = json.getInt("WidthReach");
		}catch(JSONException e){
			nextAttr = "WidthReach";
			isAllLoaded = false;
		}
		
		try{
			totalChars = C.DEFA_TOTAL_CHAR ;
			totalChars = json.getLong("totalCharsReaded");
		}catch(JSONException e){
			nextAttr = "totalCharsReaded";
			isAllLoaded = false;
		}
		
		try{
			totalTime = 0 ;
			totalTime = json.getInt("totalTimeReaded");
		}catch(JSONException e){
			nextAttr = "totalTimeReaded";
			isAllLoaded = false;
		}
		
		try{
			totalBooks = C.DEFA_TOTAL_BOOKS ;
			totalBooks = json.getInt("totalBookRead");
		}catch(JSONException e){
			nextAttr = "totalBookRead";
			isAllLoaded = false;
		}
		
		// Starts from the preference values and overrides them index by index. Null or absent
		// entries keep the preference value, and JSON entries beyond the preference length are
		// ignored.
		try{
			keyMode = myPrefs.getKeyModes();
			JSONArray keyArr = json.getJSONArray("KeyMode");
			for ( int i = 0; i < keyMode.length; i++ ) {
				if (keyArr.isNull(i))
					continue;
				keyMode[i] =  keyArr.getInt(i);
			}
		}catch(JSONException e){
			nextAttr = "KeyMode";
			isAllLoaded = false;
		}
		
		try{
			pagingMode = myPrefs.getPagingMode();
			pagingMode = json.getInt("pagingMode");
		}catch(JSONException e){
			nextAttr = "pagingMode";
			isAllLoaded = false;
		}
		
		try{
			isFastReading = myPrefs.getIsFastReading();
			isFastReading = json.getBoolean("FastReading");
		}catch(JSONException e){
			nextAttr = "FastReading";
			isAllLoaded = false;
		}
		
		try{
			isPVToolbarVisible = true ;
			isPVToolbarVisible = json.getBoolean("PageViewToolBarVisible");
		}catch(JSONException e){
			nextAttr = "PageViewToolBarVisible";
			isAllLoaded = false;
		}
		
		try{
			chapPause = 0 ;
			chapPause = json.getInt("PauseBetweenChapters");
		}catch(JSONException e){
			nextAttr = "PauseBetweenChapters";
			isAllLoaded = false;
		}
		
		
		// If the key is missing, bphArr keeps its empty initializer.
		try{
			bphArr = MyPreferences.getBookPositionsArr(json.getJSONArray("BookPositions"));
		}catch(JSONException e){
			nextAttr = "BookPositions";
			isAllLoaded = false;
		}
		
		
		if (!isAllLoaded) {
			Object[] objs = {nextAttr};
		}
	}

	/**
	 * Decodes the bytes with the platform default charset. A parse failure here propagates as
	 * JSONException, unlike a missing attribute, which only falls back to its default.
	 */
	public UserProgress(byte[] jsonBuf, MyPreferences myPrefs) throws JSONException {
		this(new JSONObject(new String(jsonBuf)), myPrefs);
	}
	
	/**
	 * A null array gives an empty JSON array.
	 */
	private static JSONArray getJSONBookPos(BookPositionHolder[] book_positions) {
		JSONArray jArr = new JSONArray();
		
		if (book_positions != null)
			for (BookPositionHolder bph : book_positions) 
				jArr.put(bph.getJSON());
		
		return jArr;
	}
	
	/**
	 * Takes the union of book files from both sides, in the key order of the TreeSet. Each result
	 * entry is this side's holder unless it compares less than the other side's holder, so ties
	 * keep this side. Example: this side has a and b and the other has b and c; the result is a,
	 * b, c, where b is the other's only if this side's b compares lower.
	 */
	private BookPositionHolder[] getMergedPositions(UserProgress recUPres) {
		// Выдаем мердж по позициям.
		
		TreeMap<String, BookPositionHolder> tm1 = getTreeMap();
		TreeMap<String, BookPositionHolder> tm2 = recUPres.getTreeMap();
		
		
		TreeSet<String> keyTS = new TreeSet<String>(tm1.keySet());
		keyTS.addAll(tm2.keySet());
		
		BookPositionHolder[] mergedBPH = new BookPositionHolder[keyTS.size()];
		int i = 0;
		for (String curKey : keyTS) {
			BookPositionHolder curBph1 = tm1.get(curKey);
			BookPositionHolder curBph2 = tm2.get(curKey);
			
			if (curBph1 == null) {
				mergedBPH[i] = curBph2;
			} else {
				mergedBPH[i] = curBph1;
				if (curBph2 != null && curBph1.compareTo(curBph2) < 0)
					mergedBPH[i] = curBph2;
			}
			
			i++;
		}
		
		return mergedBPH;
	}
	
	private TreeMap<String, BookPositionHolder> getTreeMap() {
		return makeCompareTable(bphArr);
	}

	/**
	 * bph_arr must be non-null. If a book file appears twice, the later holder replaces the
	 * earlier one in the map.
	 */
	private static TreeMap<String, BookPositionHolder> makeCompareTable(
			BookPositionHolder[] bph_arr) {
		TreeMap<String, BookPositionHolder> tm = new TreeMap<String, BookPositionHolder>();
		for (BookPositionHolder curBPH : bph_arr) 
			tm.put(curBPH.getBookFile(), curBPH);
		return tm;
	}

	/**
	 * savetime is not stored. Settings and totals go to the preferences, and positions go to the
	 * database helper.
	 */
	public void SaveThis(MyPreferences myPrefs, ItemsOpenHelper itemOpenHelper) {
		
		myPrefs.setSortBooks(booksort);
		myPrefs.setColorSheme(colorSheme);
		myPrefs.setSpeedText(exposition);
		myPrefs.setFontSize(fontSize);
		myPrefs.setFontTypeface(fontType);
		myPrefs.setAutoSpeed(isAutoSpeed);
		myPrefs.setFastReadingMode(mFastReadingMode);
		myPrefs.setIsOneWordShow(isOneWordShow);
		myPrefs.setPauseOnPunct(punctDelay);
		
		myPrefs.setTotalBookRead(totalBooks);
		myPrefs.setTotalTimeReaded(totalTime);
		myPrefs.setTotalChars(totalChars);
		
		myPrefs.setWidthReach(width_reach);
		
		myPrefs.setPVToolBarVisible(isPVToolbarVisible);
		
		myPrefs.setIsFastReading(isFastReading);
		
		myPrefs.setPagingMode(pagingMode);
		
		myPrefs.setKeyModes(keyMode);
		
		myPrefs.setChapPause(chapPause);
		
		itemOpenHelper.saveBookPositions(bphArr);
	}

	
	/**
	 * Compares totalChars first, then totalTime, then totalBooks, and the first difference
	 * decides. For example, 5000 characters against 4000 returns 1 whatever the times are. A null
	 * argument ranks below this snapshot.
	 */
	@Override
	public int compareTo(UserProgress compUProg) {
		
		// Если сравн.интового поля не совпадают..
		// Идет сравнение по интовым полям - диапазон чтения книжек..
		if (compUProg == null){
			return 1;
		}

		if (compUProg.totalChars != totalChars){
			return (compUProg.totalChars < totalChars) ? 1 : -1;
		}
		
		if (compUProg.totalTime != totalTime){
			return (compUProg.totalTime < totalTime) ? 1 : -1;
		}
		if (compUProg.totalBooks != totalBooks){
			return (compUProg.totalBooks < totalBooks) ? 1 : -1;
		}

		// Не все считанные были закладки.notnull
		if ((bphArr == null) || (compUProg.bphArr == null)){
			// Both arrays null gives 0. Otherwise the side with a non-null array ranks higher.
			return (bphArr == compUProg.bphArr) ? 0 : ((bphArr != null) ? 1 : -1); 
		}
		
		// With equal totals, the snapshot with more book positions ranks higher.
		if (compUProg.bphArr.length != bphArr.length){
			return (compUProg.bphArr.length < bphArr.length) ? 1 :  -1; 
		}
		
		// Walks this side's positions in array order. A book missing on the other side returns 1,
		// and otherwise the first non-zero holder comparison is returned.
		TreeMap<String, BookPositionHolder> tm2 = compUProg.getTreeMap(); 
		for (BookPositionHolder curBPH1 : bphArr) {
			BookPositionHolder curBPH2 = tm2.get(curBPH1.getBookFile());
			if (curBPH2 == null)
				return 1;
			int curCompare = curBPH1.compareTo(curBPH2);
			if (curCompare != 0)
				return curCompare;
		}

		return 0;
	}

	/**
	 * Writes every field except the book positions, which are omitted when null. keyMode must be
	 * non-null. Any JSONException returns null rather than a partial object.
	 */
	public JSONObject getJSONObject() {
		JSONObject jObj;
		try {
			jObj = new JSONObject();
			
			// This format marker is written but is not read by the JSON constructor.
			jObj.put("ver" , 1);
			
			jObj.put("AutoSpeed" , isAutoSpeed);
			jObj.put("ColorSheme" , colorSheme);
			jObj.put("size" , fontSize);
			jObj.put("typeface" , fontType);
			jObj.put("FastReadingMode" , mFastReadingMode);
			jObj.put("OneWordShow" , isOneWordShow);
			jObj.put("pauseOnPunctuation" , punctDelay);
			
			jObj.put("SortBooks" , booksort);
			
			jObj.put("speedText" , exposition);
			
			jObj.put("WidthReach" , width_reach);
			
			jObj.put("saveTime" , savetime);		
			
			jObj.put("totalCharsReaded" , totalChars);
			jObj.put("totalTimeReaded" , totalTime);
			jObj.put("totalBookRead" , totalBooks);
			
			jObj.put("pagingMode" , pagingMode);
			jObj.put("FastReading" , isFastReading);
			jObj.put("PageViewToolBarVisible" , isPVToolbarVisible);
			
			jObj.put("PauseBetweenChapters" , chapPause);
			
			JSONArray keyArr = new JSONArray();
			for ( int i = 0; i < keyMode.length; i++ )
				keyArr.put(keyMode[i]);
			
			jObj.put("KeyMode" , keyArr);
			
			if (bphArr != null)
				jObj.put("BookPositions" , getJSONBookPos(bphArr));
			
		} catch (JSONException e) {
			return null;
		}
		return jObj;
	}
	
	/**
	 * Formats savetime in the device's default locale and time zone.
	 */
	protected String getSavetime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
				savetime));
	}
	
	public void mergeWith(UserProgress recUPres) {

		// When the save times are equal this side counts as newer and keeps its settings.
		boolean isPresMoreNew = savetime >= recUPres.savetime;

		if (!isPresMoreNew) {
			booksort = recUPres.booksort;
			
			colorSheme = recUPres.colorSheme;
			fontSize = recUPres.fontSize;
			fontType = recUPres.fontType;

			isAutoSpeed = recUPres.isAutoSpeed;
			mFastReadingMode = recUPres.mFastReadingMode;
			isOneWordShow = recUPres.isOneWordShow;
			punctDelay = recUPres.punctDelay;	
			
			// Adopting the newer stamp means a later merge compares against the newest time seen.
			savetime = recUPres.savetime;
			isPVToolbarVisible = recUPres.isPVToolbarVisible;
			pagingMode = recUPres.pagingMode;	
			isFastReading = recUPres.isFastReading;	
			keyMode = recUPres.keyMode;
			chapPause = recUPres.chapPause;
		}
		
		
		// exposition keeps the smaller of the two values, while the next four fields keep the
		// larger. For example, totalChars 3000 and 5000 give 5000 whichever snapshot is newer.
		if (exposition > recUPres.exposition)
			exposition = recUPres.exposition;

		if (width_reach < recUPres.width_reach)
			width_reach = recUPres.width_reach;
		
		if (totalBooks < recUPres.totalBooks)
			totalBooks = recUPres.totalBooks;
		
		if (totalChars < recUPres.totalChars)
			totalChars = recUPres.totalChars;
		
		if (totalTime < recUPres.totalTime)
			totalTime = recUPres.totalTime;

		// Positions are merged per book regardless of which snapshot is newer.
		bphArr = getMergedPositions(recUPres);
	}

}
