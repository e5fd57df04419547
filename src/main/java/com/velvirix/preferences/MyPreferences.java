/*
 * Wraps the private SharedPreferences file "Preference" with typed getters and setters for reader
 * settings, sensor options, statistics and help flags. Most setters, including all the private put
 * helpers, also set "isDirty" to true in the same edit. ViewTooltip, ColorSheme, GPlus_status,
 * isSingleBookInfoShown, lastPath and setIsDirty itself write without it. The class also syncs
 * progress with the Google Play Games snapshot "sbreader_prefs". loadFromCloud and saveToCloudNow
 * open the snapshot, resolve conflicts through processSnapshotOpenResult, and then read or commit
 * its bytes. These calls use await() and block the calling thread.
 */
package com.velvirix.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;
import com.miverix.tracking.TU;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.service.SaveForSure_service;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPreferences {

	/**
	 * The backing store, opened once in the constructor. Every accessor goes through it.
	 */
	SharedPreferences Preference;
	private Context context;

	/**
	 * Preference keys for key modes. Position i pairs with C.DEFA_KEYMODES[i], which supplies that
	 * key's default.
	 */
	public static final String[] KEY_MODES_TARGETS = {"PageViewer", "RunRead"};
	/**
	 * Valid ids for getIsHelpShown and setIsHelpShown are 0 to 3. Entry 3 is also the key behind
	 * getIsBDTooltipShown.
	 */
	public static final String[] HELP_SHOWN_TARGETS = {"PageViewer_b", "FastReading_b", "Navigation_b", "BookDetailed_b"};

	public MyPreferences(Context mContext) {
		context = mContext;
		Preference = mContext.getSharedPreferences("Preference", Context.MODE_PRIVATE);
	}

	/**
	 * Stored in units of 100, so the setter's integer division truncates. Setting 250 stores 2,
	 * which reads back as 200.
	 */
	public int getPauseOnPunct() {
		return getInt("pauseOnPunctuation", 0) * 100;
	}

	public void setPauseOnPunct(int val) {
		putInt("pauseOnPunctuation", val / 100);
	}

	public int getWidthReach() {
		return Preference.getInt("WidthReach", C.DEFA_WIDTH_REACH);
	}

	/**
	 * Integer math runs left to right. The defaults 300 and 5 give 60000/300 = 200, then 200*5 =
	 * 1000. A stored speedText of 0 makes the division throw ArithmeticException.
	 */
	public int getSpeedCPS() {
		return 60000 / getSpeedText() * getWidthReach();
	}

	public int getSpeedText() {
		return Preference.getInt("speedText", C.DEFA_EXPOSITON);
	}

	public int getSortBooks() {
		return Preference.getInt("SortBooks", 0);
	}

	public boolean isAutoAccel() {
		return Preference.getBoolean("AutoSpeed", true);
	}

	public boolean getViewTooltip() {
		return Preference.getBoolean("ViewTooltip", false);
	}

	public void setViewTooltip(boolean isShown) {
		Editor edit = Preference.edit();
		edit.putBoolean("ViewTooltip", isShown);
		edit.apply();
	}

	/**
	 * Until FastReadingMode has been written, this falls back to 1 or 0 from the IsFocusMark flag.
	 * setFastReadingMode writes both keys so they stay in step.
	 */
	public int getFastReadingMode() {
		int fallBack = getIsFocusMark() ? 1 : 0;
		return Preference.getInt("FastReadingMode", fallBack);
	}

	public int getColorSheme() {
		return Preference.getInt("ColorSheme", 0);
	}

	public void setColorSheme(int codeScheme) {
		Editor edit = Preference.edit();
		edit.putInt("ColorSheme", codeScheme);
		edit.apply();
	}

	public boolean getIsFocusMark() {
		return Preference.getBoolean("IsFocusMark", C.DEFA_IS_FOCUS_MARK);
	}

	public int getFontSize() {
		return Preference.getInt("size", 36);
	}

	public int getFontSizeAllText() {
		return Preference.getInt("size_alltext", 18);
	}

	public int getFontTypeface() {
		return Preference.getInt("typeface", Typeface.NORMAL);
	}

	public int getFontTypefaceAlltext() {
		return Preference.getInt("typeface_alltext", Typeface.NORMAL);
	}

	public boolean isAllTextToolTip_shown() {
		return Preference.getBoolean("IsAllTextToolTip_shown", false);
	}

	public void setIsAllTextToolTip_shown(boolean isShown) {
		Editor edit = Preference.edit();
		edit.putBoolean("IsAllTextToolTip_shown", isShown);
		edit.apply();
	}

	/**
	 * The font and display setters each set isDirty together with the value in one apply.
	 */
	public void setFontSizeAllText(int size) {
		Editor edit = Preference.edit();
		edit.putInt("size_alltext", size);
		edit.putBoolean("isDirty", true);

		edit.apply();
	}

	public void setFontTypefaceAlltext(int typeface) {
		Editor edit = Preference.edit();
		edit.putInt("typeface_alltext", typeface);
		edit.putBoolean("isDirty", true);

		edit.apply();
	}

	public void setFontSize(int size) {
		Editor edit = Preference.edit();
		edit.putInt("size", size);
		edit.putBoolean("isDirty", true);

		edit.apply();
	}

	public void setFontTypeface(int typeface) {
		Editor edit = Preference.edit();
		edit.putInt("typeface", typeface);
		edit.putBoolean("isDirty", true);

		edit.apply();
	}

	public boolean isOneWordShow() {
		return Preference.getBoolean("OneWordShow", C.DEFA_IS_ONE_WORD_SHOW);
	}

	public boolean getIsDirty() {
		return Preference.getBoolean("isDirty", false);
	}

	public void setIsDirty(boolean isDirty) {
		Editor edit = Preference.edit();
		edit.putBoolean("isDirty", isDirty);
		edit.apply();
	}

	public void setIsOneWordShow(boolean isOneWordShow) {
		Editor edit = Preference.edit();
		edit.putBoolean("OneWordShow", isOneWordShow);
		edit.putBoolean("isDirty", true);

		edit.apply();
	}

	public void setSortBooks(int index) {
		Editor edit = Preference.edit();
		edit.putInt("SortBooks", index);
		edit.putBoolean("isDirty", true);

		edit.apply();
	}

	public void setSpeedText(int v) {
		Editor edit = Preference.edit();
		edit.putInt("speedText", v);
		edit.putBoolean("isDirty", true);

		edit.apply();
	}

	public void setAutoSpeed(boolean AutoSpeedMode) {
		Editor edit = Preference.edit();
		edit.putBoolean("AutoSpeed", AutoSpeedMode);
		edit.putBoolean("isDirty", true);

		edit.apply();
	}

	public void setWidthReach(int v) {
		Editor edit = Preference.edit();
		edit.putInt("WidthReach", v);
		edit.putBoolean("isDirty", true);

		edit.apply();
	}

	public void setFastReadingMode(int v) {
		Editor edit = Preference.edit();
		// IsFocusMark becomes true only for mode 1. Every other mode stores false.
		edit.putBoolean("IsFocusMark", v == 1 ? true : false);
		edit.putBoolean("isDirty", true);
		edit.putInt("FastReadingMode", v);

		edit.apply();
	}

	public boolean getPVToolBarVisible() {
		return getBoolean("PageViewToolBarVisible", true);
	}

	public void setPVToolBarVisible(boolean isVisible) {
		putBoolean("PageViewToolBarVisible", isVisible);
	}

	public int getPagingMode() {
		return getInt("pagingMode", 0);
	}

	public void setPagingMode(int val) {
		putInt("pagingMode", val);
	}

	public int getSignInShownStatus() {
		return (getInt("SignInShowStatus", 0));
	}

	public void setSingInShownStatus(int status) {
		putInt("SignInShowStatus", status);
	}

	public int getGplusStatus() {
		return Preference.getInt("GPlus_status", 0);
	}

	public void setGplusStatus(int status) {
		Editor edit = Preference.edit();
		edit.putInt("GPlus_status", status);
		edit.apply();
	}

	/**
	 * Zeros all three statistics counters and marks the store dirty in a single apply.
	 */
	public void resetAchivData() {
		Editor edit = Preference.edit();
		edit.putBoolean("isDirty", true);
		edit.putInt("totalBookRead", 0);
		edit.putLong("totalCharsReaded", 0);
		edit.putInt("totalTimeReaded", 0);

		edit.apply();
	}

	public long getTotalCharsReaded() {
		return getLong("totalCharsReaded", 0);
	}

	public void setTotalChars(long val) {
		putLong("totalCharsReaded", val);
	}

	/**
	 * Adds to the stored total, so 1000 stored plus 250 read gives 1250.
	 */
	public void incCharsReaded(int readed) {
		putLong("totalCharsReaded", getTotalCharsReaded() + readed);
	}

	public int getTotalTimeReaded() {
		return getInt("totalTimeReaded", 0);
	}

	public void setTotalTimeReaded(int val) {
		putInt("totalTimeReaded", val);
	}

	public void incTotalTimeReaded(int val) {
		setTotalTimeReaded(getTotalTimeReaded() + val);
	}

	public int getTotalBookRead() {
		return getInt("totalBookRead", 0);
	}

	public void setTotalBookRead(int val) {
		putInt("totalBookRead", val);
	}

	public void incTotalBookRead() {
		setTotalBookRead(getTotalBookRead() + 1);
	}

	/**
	 * The key may hold an int instead of a boolean. In that case getBoolean throws
	 * ClassCastException and the int is read, where only 2 means enabled. A stored 1 gives false.
	 */
	public boolean isCloseSensorEnabled() {
		boolean ret = true;
		try {
			ret = getBoolean("isCloseSensorEnabled", true);
		} catch (ClassCastException e) {
			ret = getInt("isCloseSensorEnabled", 2) == 2;
		}
		return ret;
	}

	public void setCloseSensorEnabled(boolean val) {
		putBoolean("isCloseSensorEnabled", val);
	}

	public boolean isAdaptiveDelayEnabled() {
		return getBoolean("AdaptiveDelay", true);
	}

	public void setAdaptiveDelayEnabled(boolean val) {
		putBoolean("AdaptiveDelay", val);
	}

	public boolean isAccelSensorEnabled() {
		boolean ret = true;
		try {
			ret = getBoolean("isAccelSensorEnabled", true);
		} catch (ClassCastException e) {
			ret = getInt("isAccelSensorEnabled", 2) == 2;
		}
		return ret;
	}

	public void setAccelSensorEnabled(boolean val) {
		putBoolean("isAccelSensorEnabled", val);
	}

	/**
	 * Returned in milliseconds, with a 10-second floor added to the stored seconds. The default 20
	 * gives (10 + 20) * 1000 = 30000.
	 */
	public int getAccelSensorTimeOut() {
		return (10 + getInt("accelSensorTimeOut", 20)) * 1000;
	}

	public int getPermModel() {
		return getInt("PERM_MODEL", 0);
	}

	public void setPermModel(int val) {
		putInt("PERM_MODEL", val);
	}

	/**
	 * Uses the same units of 100 as the punctuation pause. Setting 150 stores 1 and reads back as
	 * 100.
	 */
	public int getChapPause() {
		return getInt("PauseBetweenChapters", 0) * 100;
	}

	public void setChapPause(int val) {
		putInt("PauseBetweenChapters", val / 100);
	}

	public boolean getIsBDTooltipShown() {
		// Reads the BookDetailed_b key. When that key is absent, it falls back to
		// IsBookDetailedToolTipShown. The setter writes only BookDetailed_b.
		return getBoolean(HELP_SHOWN_TARGETS[3], getBoolean("IsBookDetailedToolTipShown", false));
	}

	public void setIsBDTooltipShown(boolean val) {
		putBoolean(HELP_SHOWN_TARGETS[3], val);
	}

	public boolean isSoftStartEnabled() {
		return getBoolean("isSoftStartEnabled", false);
	}

	/**
	 * Milliseconds, with 2 added to the stored seconds. The default 8 gives 10000.
	 */
	public int getSSPeriod() {
		return (2 + getInt("softStartDuration", 8)) * 1000;
	}

	/**
	 * A fraction from 0.5 upward. The default 20 gives (50 + 20) / 100 = 0.7.
	 */
	public float getSSRate() {
		return (50 + getInt("softStartLowringRate", 20)) / 100f;
	}

	public boolean isRunInfoVisible() {
		return getBoolean("IsRunInfoVisible", true);
	}

	public void setIsRunInfoVisible(boolean val) {
		putBoolean("IsRunInfoVisible", val);
	}

	public boolean getIsFastReading() {
		// When no value is stored, the default comes from the IS_FAST_READING boolean resource.
		return getBoolean("FastReading", context.getResources().getBoolean(R.bool.IS_FAST_READING));
	}

	public void setIsFastReading(boolean isFastReading) {
		putBoolean("FastReading", isFastReading);
	}

	private int getInt(String key, int defaultVal) {
		return Preference.getInt(key, defaultVal);
	}

	private boolean getBoolean(String key, boolean defaultVal) {
		return Preference.getBoolean(key, defaultVal);
	}

	private long getLong(String key, long defaultVal) {
		return Preference.getLong(key, defaultVal);
	}

	private void putInt(String key, int value) {
		putInt(key, value, true);
	}

	/**
	 * Every int write goes through here. It sets isDirty together with the value and uses apply,
	 * which updates memory at once and writes to disk in the background.
	 */
	private void putInt(String key, int value, boolean sync) {
		SharedPreferences.Editor editor = Preference.edit();
		editor.putInt(key, value);
		editor.putBoolean("isDirty", true);

		editor.apply();
	}

	private void putLong(String key, long value) {
		putLong(key, value, true);
	}

	private void putLong(String key, long value, boolean sync) {

		SharedPreferences.Editor editor = Preference.edit();
		editor.putLong(key, value);
		editor.putBoolean("isDirty", true);

		editor.apply();
	}

	private void putBoolean(String key, boolean value) {

		SharedPreferences.Editor editor = Preference.edit();
		editor.putBoolean(key, value);
		editor.putBoolean("isDirty", true);

		editor.apply();
	}

	public boolean getIsModalShown() {
		return getBoolean("hasModalShown", false);
	}

	public void setIsModalShown(boolean val) {
		putBoolean("hasModalShown", val);
	}

	/**
	 * The result always has one entry per KEY_MODES_TARGETS key. Each missing key takes its
	 * default from C.DEFA_KEYMODES.
	 */
	public int[] getKeyModes() {
		int [] ret = new int [KEY_MODES_TARGETS.length];
		for (int i = 0; i < ret.length; i++){
			ret[i] =  getKeyMode(i);
		}
		return ret;
	}
	
	public int getKeyMode(int i) {
		return getInt(KEY_MODES_TARGETS[i], C.DEFA_KEYMODES[i]);
	}

	/**
	 * Writes modes[i] under KEY_MODES_TARGETS[i]. An array longer than that key list throws
	 * ArrayIndexOutOfBoundsException partway through, after the earlier entries are saved.
	 */
	public void setKeyModes(int[] modes) {
		for (int i = 0; i < modes.length; i++){
			setKeyMode(i, modes[i]);
		}
	}

	public void setKeyMode(int i, int mode) {
		putInt(KEY_MODES_TARGETS[i], mode);
	}

	public boolean isAccelSensorUsingConfirmed() {
		return getBoolean("AccelSensorConfirmed", false);
	}

	public void setAccelSensorUsingConfirmed(boolean val) {
		putBoolean("AccelSensorConfirmed", val);
	}

	public boolean isCloseSensorUsingConfirmed() {
		return getBoolean("CloseSensorConfirmed", false);
	}

	public void setCloseSensorUsingConfirmed(boolean val) {
		putBoolean("CloseSensorConfirmed", val);
	}

	public long getLastGplusInv() {
		return getLong("lastGPlusinv", 0);
	}

	public void setLastGplusInv(long val) {
		putLong("lastGPlusinv", val);
	}

	public boolean getIsHelpShown(int id) {
		return getBoolean(HELP_SHOWN_TARGETS[id], false);
	}

	public void setIsHelpShown(int id, boolean val){
		putBoolean(HELP_SHOWN_TARGETS[id], val);
	}

	public boolean getIsSingleBookInfoShown() {
		return Preference.getBoolean("isSingleBookInfoShown", false);
	}

	public void setIsSingleBookInfoShown(boolean isShow) {
		Editor edit = Preference.edit();
		edit.putBoolean("isSingleBookInfoShown", isShow);
		edit.apply();
	}

	public String getLastOpenPath(String defaultPath) {
		return Preference.getString("lastPath", defaultPath);
	}

	public void setLastOpenPath(String path) {
		Editor edit = Preference.edit();
		edit.putString("lastPath", path);
		edit.apply();
	}

	/**
	 * Makes up to three attempts, sleeping 0, 100 and then 500 ms before each. Each attempt opens
	 * "sbreader_prefs", creating it if absent, and hands the result to processSnapshotOpenResult.
	 * The loop stops at the first non-null snapshot. Its bytes are turned into a UserProgress, and
	 * SaveThis applies it through this object and the given helper.
	 */
	public int loadFromCloud(GoogleApiClient mGoogleApiClient, ItemsOpenHelper h) throws IOException, JSONException {
		OpenSnapshotResult res = null;
		Snapshot snapshot = null;

		int[] times = { 0, 100, 500 };
		for (int retryCount = 0; retryCount < 3; retryCount++) {
			int delay = times[retryCount];

			try {
				// An interrupt only cuts the delay short, and the attempt still runs.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}

			// Open the saved game using its name.
			res = Games.Snapshots.open(mGoogleApiClient, "sbreader_prefs", true).await();

			// Check the result of the open operation
			
			snapshot = processSnapshotOpenResult(mGoogleApiClient, res, 0);
	
			if (snapshot != null) {
				// Reports how many attempts were needed: 0 when the first one succeeded.
				TU.sendAEvent("GPlus", "Cloud save", "Retries", retryCount);
				break;
			}
		}
		if (snapshot != null) {
			byte[] data = snapshot.getSnapshotContents().readFully();
			// Read the byte content of the saved game.
			UserProgress user = new UserProgress(data, this);

			user.SaveThis(this, h);
			TU.sendAEvent("GPlus", "Cloud save", "Success");

		} else {
			TU.sendAEvent("GPlus", "Cloud save", "Fail");
		}
		// Returns the status of the last open call made in the loop, not that of any conflict
		// resolution inside processSnapshotOpenResult.
		return res.getStatus().getStatusCode();
	}

	/**
	 * Builds one holder per array element in order. An element that is not a JSON object throws
	 * JSONException.
	 */
	public static BookPositionHolder[] getBookPositionsArr(JSONArray arr) throws JSONException {
		BookPositionHolder[] ret = new BookPositionHolder[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			JSONObject el = arr.getJSONObject(i);
			ret[i] = new BookPositionHolder(el);
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	Snapshot processSnapshotOpenResult(GoogleApiClient mGoogleApiClient, OpenSnapshotResult result, int retryCount) {
		retryCount++;
		int status = result.getStatus().getStatusCode();

		Snapshot mResolvedSnapshot = null;

		// 0 is success, 4004 is a conflict between two versions of the snapshot
		if (status == 0) {
			mResolvedSnapshot = result.getSnapshot();
		} else if (status == 4002) {
			mResolvedSnapshot = result.getSnapshot();
		} else if (status == 4004) {
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();

			// Merge the progress stored in both conflicting snapshots.
			UserProgress conflictProgress = null;
			UserProgress currentProgress = null;
			try {
				conflictProgress = new UserProgress(conflictSnapshot.getSnapshotContents().readFully(), this);
				currentProgress = new UserProgress(snapshot.getSnapshotContents().readFully(), this);

			} catch (Exception e) {
				// If either version cannot be read, no merge happens, and the snapshot is resolved
				// with its own unchanged contents.
				currentProgress = null;
			}
			if (conflictProgress != null && currentProgress != null) {

				conflictProgress.mergeWith(currentProgress);
				snapshot.getSnapshotContents().writeBytes(
						conflictProgress.getJSONObject().toString().getBytes());
			}

			// Resolve the conflict with the merged snapshot.
			OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(mGoogleApiClient, result.getConflictId(),
					snapshot).await();
			status = resolveResult.getStatus().getStatusCode();

			if (status != 0) {
				// A non-zero resolve status can itself be another conflict, so the result is run
				// through the same handling again.
				return processSnapshotOpenResult(mGoogleApiClient, resolveResult, retryCount);
			} else {
				// Open the saved game using its name.
				OpenSnapshotResult res2 = Games.Snapshots.open(mGoogleApiClient, "sbreader_prefs", true).await();
				// Check the result of the open operation
				if (res2.getStatus().getStatusCode() == 0) {
					mResolvedSnapshot = res2.getSnapshot();
				} else {
					if (retryCount < 3) {
						
						// After a successful resolve, the snapshot is reopened. If that reopen
						// fails, the resolve result is reprocessed up to the third call, and after
						// that the method returns null.
						return processSnapshotOpenResult(mGoogleApiClient, resolveResult, retryCount);
					}
				}
			}
		}
		return mResolvedSnapshot;
	}

	/**
	 * Serializes the progress to JSON bytes and opens the snapshot, resolving any conflict. It
	 * then overwrites the snapshot contents and commits with the description "sbreader_prefs",
	 * waiting for the commit to finish.
	 */
	public void saveToCloudNow(GoogleApiClient mGoogleApiClient, UserProgress user) {
		OpenSnapshotResult res;
		String userStr = user.getJSONObject().toString();
		byte[] data = userStr.getBytes();

		res = Games.Snapshots.open(mGoogleApiClient, "sbreader_prefs", true).await();

		Snapshot snapshot = processSnapshotOpenResult(mGoogleApiClient, res, 0);
		snapshot.getSnapshotContents().writeBytes(data);
		SnapshotMetadataChange meta = new SnapshotMetadataChange.Builder().setDescription("sbreader_prefs").build();
		Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, meta).await();

	}

	public void saveToCloudNow(GoogleApiClient mGoogleApiClient,
			ItemsOpenHelper mBooksCollection) {
		// Builds the progress from these preferences and the book collection, stamped with the
		// current time in milliseconds.
		UserProgress user = new UserProgress(this, mBooksCollection, System.currentTimeMillis());
		saveToCloudNow(mGoogleApiClient, user);
	}

	public void saveToCloudFinally(Activity activity) {
		// Hands the save to SaveForSure_service, so the work runs in that service and not in the
		// calling activity.
		Intent intent = new Intent(activity, SaveForSure_service.class);
		activity.startService(intent);
	}

}
