/*
 * Drives the app under Robolectric through its cloud-save flows and checks what ends up in the
 * local database, the preferences and the snapshot file. Each test starts screens from launcher
 * intents through AppDriver and signs in or out through the library's menu dialog. It then reads
 * the saved snapshot back as JSON to compare book positions. The first test depends on the order
 * of its steps: a second client opens the snapshot before the local save, so its later commit
 * conflicts, and only the launch after that restores the merged data. The last test checks
 * UserProgress merging directly, without screens.
 */
package com.velvirix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.fragments.GPlusLoginFrgm;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.preferences.UserProgress;
import com.velvirix.store.Item;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play Games through the app's screens: sign-in, save on leaving a reader, restore on start, scores. */
@RunWith(RobolectricTestRunner.class)
public class CloudGamesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final MyPreferences prefs = new MyPreferences(app);
	/**
	 * Where the committed sbreader_prefs snapshot is expected; position() parses it, and the
	 * sign-out case asserts that it was never written.
	 */
	private final File cloud = new File(Environment.getExternalStorageDirectory(), "gms_standin/snapshots/sbreader_prefs");

	/**
	 * Same action and category that a home-screen launch sends, so WaitPlease runs its start-up
	 * path.
	 */
	private Intent launcher() {
		return new Intent(app, WaitPlease.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** The sign-in dialog of the library, its sign-in or sign-out button pressed. */
	private void loginDialog(AppDriver d, boolean signIn) {
		// The menu item is clicked on the first activity the driver started, which callers expect
		// to be the library screen; the cast fails otherwise.
		SBReaderMain main = (SBReaderMain) d.activities().get(0);
		shadowOf(main).clickMenuItem(R.id.action_signin);
		// Settling commits the dialog fragment before it is looked up by its tag.
		d.settle();
		GPlusLoginFrgm dlg = (GPlusLoginFrgm) main.getSupportFragmentManager().findFragmentByTag("GPlusLogin");
		dlg.getView().findViewById(signIn ? R.id.sign_in_button : R.id.sign_out_button).performClick();
		// Settling lets the sign-in or sign-out finish, so callers can check getGplusStatus right
		// away.
		d.settle();
	}

	/** Opens the book as a shortcut does, reads for three seconds and leaves the reader. */
	private void readAndLeave(AppDriver d, String idItem) {
		// The first test expects a fast-reading leaderboard score, so the flag is set before the
		// reader starts.
		prefs.setIsFastReading(true);
		RunRead rr = (RunRead) d.start(new Intent(app, WaitPlease.class).putExtra("id_item", idItem));
		rr.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		// The three seconds of main-looper time between the two MENU presses are the reading time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		rr.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		// Leaving the reader is when the position is saved, so callers read the snapshot only
		// after this settle.
		rr.onClickBack(null);
		d.settle();
	}

	private JSONObject position(String bookFile) throws Exception {
		// The whole file is parsed as UTF-8 JSON; if the file is missing, readAllBytes throws, so
		// use this only after a save.
		JSONArray arr = new JSONObject(new String(Files.readAllBytes(cloud.toPath()), "UTF-8")).getJSONArray("BookPositions");
		for (int i = 0; i < arr.length(); i++)
			if (bookFile.equals(arr.getJSONObject(i).getString("bf")))
				return arr.getJSONObject(i);
		// null when no entry's bf equals the file name; if names repeat, the first match wins.
		return null;
	}

	private GoogleApiClient otherDevice() {
		// The other device of the first test: a client with no connection callbacks or failure
		// listener.
		GoogleApiClient client = new GoogleApiClient.Builder(app, null, null).addApi(Games.API).build();
		client.connect();
		// Idling lets the connection finish before the caller opens a snapshot with it.
		shadowOf(Looper.getMainLooper()).idle();
		return client;
	}

	/** Clears what "clear data" in the system settings clears: databases and preferences. */
	private void clearAppData() {
		for (String db : app.databaseList())
			app.deleteDatabase(db);
		// Preference files are emptied through their editors rather than deleted; commit writes at
		// once, so the next AppDriver reads empty values.
		String[] names = new File(app.getDataDir(), "shared_prefs").list();
		for (String n : names)
			app.getSharedPreferences(n.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
	}

	@Test
	public void signedInPositionSavedOnLeavingRunReadComesBackAfterDataClearedWithConflictMerged() throws Exception {
		AppDriver d = new AppDriver();
		// A nonzero total gives the reset below something to clear.
		prefs.setTotalChars(5000);
		d.start(launcher());
		// The help's hidden service menu: ten taps on its icon, then "Reset achiv data".
		for (int i = 0; i < 10; i++)
			d.top().findViewById(R.id.modal_icon).performClick();
		// Item 1 of the service dialog's list is the reset entry named above.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		d.settle();
		assertEquals(0, prefs.getTotalCharsReaded());
		loginDialog(d, true);
		// 1 after signing in; the next test expects 2 after the skip button and 0 after signing
		// out.
		assertEquals(1, prefs.getGplusStatus());

		Item book = new ItemsOpenHelper(app).getAllItems().get(0);
		GoogleApiClient other = otherDevice();
		// Opened before readAndLeave commits, so this copy is based on the older snapshot.
		Snapshot otherSnap = Games.Snapshots.open(other, "sbreader_prefs", true).await().getSnapshot();
		readAndLeave(d, book.getId());
		String wordId = new ItemsOpenHelper(app).getItem(book.getId()).getId_word();
		// A positive word id shows the reader stored a position in the database.
		assertTrue(Integer.parseInt(wordId) > 0);
		// The snapshot's wid for this book equals the database word id, so leaving the reader
		// saved it.
		assertEquals(wordId, String.valueOf(position(book.getFile_name()).getInt("wid")));
		// RunRead's score of this reading reached the leaderboard.
		assertTrue(app.getSharedPreferences("gms_games_standin", 0)
				.getLong("leaderboard_best:" + app.getString(R.string.leaderboard_text_eaters_fastreading), 0) > 0);

		// The other device, opened before that save, commits after it: a conflict.
		otherSnap.getSnapshotContents().writeBytes(("{\"saveTime\":1,\"totalCharsReaded\":123456,\"BookPositions\":"
				+ "[{\"cid\":2,\"wid\":7,\"rp\":50,\"bf\":\"other.fb2\",\"lo\":5}]}").getBytes());
		// The expected status is what this conflicting commit returns; the asserts at the end show
		// that both sides survive into the restored data.
		assertEquals(4004, Games.Snapshots.commitAndClose(other, otherSnap,
				new SnapshotMetadataChange.Builder().build()).await().getStatus().getStatusCode());

		// Databases and preferences are removed, while the snapshot file on external storage stays
		// for the restore.
		clearAppData();
		AppDriver d2 = new AppDriver();
		// A fresh start shows the first-start modal, which must be closed to reach the library
		// menu.
		d2.start(launcher());
		((ModalInfo) d2.top()).OnClickCloseModal(null);
		d2.settle();
		loginDialog(d2, true);
		// The book is imported again under a new id, and its word id is still "0" because this
		// start ran before the sign-in.
		String newId = new ItemsOpenHelper(app).getAllItems().get(0).getId();
		assertEquals("0", new ItemsOpenHelper(app).getItem(newId).getId_word());

		// The next start waits for the sign-in and restores from the merged snapshot.
		AppDriver d3 = new AppDriver();
		// Up to 100 rounds of 200 ms, 20 s of driver time, for the library to replace WaitPlease.
		d3.start(launcher());
		// The load runs on the AsyncTask thread, which may still be busy with the import.
		for (int i = 0; i < 100 && !(d3.top() instanceof SBReaderMain); i++)
			d3.runFor(200);
		assertEquals(app.getString(R.string.str_prefs_loaded), ShadowToast.getTextOfLatestToast());
		assertEquals(SBReaderMain.class, d3.top().getClass());
		// The re-imported book gets its position back although its id changed; the snapshot entry
		// is matched by file name (bf).
		assertEquals(wordId, new ItemsOpenHelper(app).getItem(newId).getId_word());
		// The total and the other.fb2 entry come from the other device's commit, so the restore
		// read the merged data.
		assertEquals(123456, prefs.getTotalCharsReaded());
		assertEquals(7, position("other.fb2").getInt("wid"));
		assertEquals(wordId, String.valueOf(position(book.getFile_name()).getInt("wid")));
	}

	@Test
	public void failedSignInSkipButtonAndSignOutStopCloudWork() throws Exception {
		// Status 1 asks for a sign-in at start, and the fail flag makes it fail: the no-cloud
		// toast appears and the library still opens.
		prefs.setGplusStatus(1);
		app.getSharedPreferences(GoogleApiClient.STANDIN_PREFS, 0).edit().putBoolean(GoogleApiClient.KEY_SIGN_IN_FAILS, true).commit();
		AppDriver d = new AppDriver();
		d.start(launcher());
		assertEquals(app.getString(R.string.str_nocloud), ShadowToast.getTextOfLatestToast());
		assertEquals(SBReaderMain.class, d.activities().get(0).getClass());

		// A sign-in that never answers: the skip button shows after 10 s and stores status 2.
		app.getSharedPreferences(GoogleApiClient.STANDIN_PREFS, 0).edit().putBoolean(GoogleApiClient.KEY_SIGN_IN_FAILS, false)
				.putBoolean(GoogleApiClient.KEY_SIGN_IN_PENDING, true).commit();
		AppDriver d2 = new AppDriver();
		View skip = d2.start(launcher()).findViewById(R.id.btn_skip_waiting);
		assertEquals(WaitPlease.class, d2.top().getClass());
		// The skip button exists at once but stays hidden until 10000 ms of driver time have
		// passed.
		assertFalse(skip.isShown());
		d2.runFor(10000);
		assertTrue(skip.isShown());
		skip.performClick();
		d2.settle();
		assertEquals(2, prefs.getGplusStatus());
		assertEquals(SBReaderMain.class, d2.activities().get(0).getClass());

		// Signed in, then out: leaving the reader saves nothing.
		app.getSharedPreferences(GoogleApiClient.STANDIN_PREFS, 0).edit().clear().commit();
		// With both flags cleared, the sign-in succeeds; signing out right after must set status
		// 0.
		loginDialog(d2, true);
		loginDialog(d2, false);
		assertEquals(0, prefs.getGplusStatus());
		readAndLeave(d2, new ItemsOpenHelper(app).getAllItems().get(0).getId());
		// No snapshot file means leaving the reader while signed out committed nothing.
		assertFalse(cloud.exists());
	}

	/**
	 * size is always 30 + typeface, so typeface 1 gives size 31 in the merge checks.
	 */
	private UserProgress progress(long saveTime, int typeface, long chars, int speed, String books) throws Exception {
		return new UserProgress(new JSONObject("{\"saveTime\":" + saveTime + ",\"typeface\":" + typeface + ",\"size\":" + (30 + typeface)
				+ ",\"totalCharsReaded\":" + chars + ",\"speedText\":" + speed + ",\"BookPositions\":[" + books + "]}"), prefs);
	}

	/**
	 * One BookPositions entry; only wid and lo vary, and lo is what the merge compares.
	 */
	private static String book(String file, int word, long lastOpen) {
		return "{\"cid\":1,\"wid\":" + word + ",\"rp\":3,\"bf\":\"" + file + "\",\"lo\":" + lastOpen + "}";
	}

	@Test
	public void userProgressJsonRoundTripAndMerge() throws Exception {
		// Round trip, with a total past the int range and the typeface.
		UserProgress up = progress(100, 2, 5000000000L, 200, book("a.fb2", 4, 10));
		// Serialises to bytes and parses them back through the byte-array constructor; the JSON
		// text must come out the same.
		JSONObject json = new UserProgress(up.getJSONObject().toString().getBytes(), prefs).getJSONObject();
		assertEquals(up.getJSONObject().toString(), json.toString());
		assertEquals(5000000000L, json.getLong("totalCharsReaded"));
		assertEquals(2, json.getInt("typeface"));

		// A newer snapshot brings its settings; books on one side only are kept; the later position wins.
		UserProgress local = progress(100, 0, 10, 200, book("a.fb2", 4, 10) + "," + book("b.fb2", 5, 10));
		// The remote saveTime 200 beats 100, so typeface 1 and size 31 come over. a.fb2 (wid 4)
		// exists only locally, b.fb2 takes wid 9 because lo 20 beats lo 10, and c.fb2 (wid 6)
		// exists only remotely. The total becomes 20 rather than 10, while speedText keeps 200
		// rather than 300.
		local.mergeWith(progress(200, 1, 20, 300, book("b.fb2", 9, 20) + "," + book("c.fb2", 6, 20)));
		JSONObject merged = local.getJSONObject();
		assertEquals(1, merged.getInt("typeface"));
		assertEquals(31, merged.getInt("size"));
		assertEquals(200, merged.getInt("speedText"));
		assertEquals(20, merged.getLong("totalCharsReaded"));
		assertEquals("[4, 9, 6]", words(merged));

		// An older snapshot leaves the settings, still adds its books and the larger totals.
		UserProgress newer = progress(300, 0, 10, 200, book("b.fb2", 5, 30));
		// The older side (saveTime 50) adds a.fb2 with wid 8, loses b.fb2 because its lo 5 is
		// before 30, and brings the larger total 99. speedText becomes 150, the smaller value
		// here, just as the smaller 200 was kept above.
		newer.mergeWith(progress(50, 1, 99, 150, book("a.fb2", 8, 5) + "," + book("b.fb2", 9, 5)));
		merged = newer.getJSONObject();
		assertEquals(0, merged.getInt("typeface"));
		assertEquals(300, merged.getLong("saveTime"));
		assertEquals(99, merged.getLong("totalCharsReaded"));
		assertEquals(150, merged.getInt("speedText"));
		assertEquals("[8, 5]", words(merged));
	}

	/**
	 * Lists every wid in array order, so the merge asserts check order as well as values.
	 */
	private static String words(JSONObject up) throws Exception {
		JSONArray arr = up.getJSONArray("BookPositions");
		java.util.List<Integer> words = new java.util.ArrayList<>();
		for (int i = 0; i < arr.length(); i++)
			words.add(arr.getJSONObject(i).getInt("wid"));
		return words.toString();
	}
}
