/*
 * Drives a rapid-reading screen: it takes a book's chapter list and reading position from the
 * intent, the library database or saved state, opens the book file and shows its text one short
 * portion at a time. A handler-posted runner publishes each portion, advances the word and chapter
 * counters and reposts itself after the exposure time plus extra delays for long portions,
 * punctuation, adaptive word delays, chapter breaks and a shrinking soft-start delay. setPause
 * starts and cancels these posted tasks and switches between the reading layout and a paused
 * layout that shows about 100 clickable words before and after the current portion. Gestures,
 * sensors, dialogs and the chapter, bookmark and full-text activities change speed, width, mode
 * and position. Lifecycle methods store progress in the database and preferences and report
 * session totals to the games service.
 */
package com.velvirix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.transition.Fade;
import android.support.transition.Slide;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.miverix.gameservices.GameHelperFragment;
import com.miverix.sensors.UserSensorFragment;
import com.miverix.tracking.TU;
import com.miverix.util.ArrComp;
import com.miverix.util.SnackbarUtil;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.bookmark.ItemBookmark;
import com.velvirix.db.FreqTableFilesLoader;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.fragments.FineTuneFrgm;
import com.velvirix.fragments.FontDialogFrgm;
import com.velvirix.fragments.OkButtFragmListener;
import com.velvirix.leksem.Chapter;
import com.velvirix.parsers.ChaptersEntry;
import com.velvirix.parsers.aBookFile;
import com.velvirix.preferences.C;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.service.IndexerService;
import com.velvirix.store.Item;
import com.velvirix.ui.FastReadingLeftShifted;
import com.velvirix.ui.LongClickLinkMovementMethod;
import com.velvirix.ui.SBRClickableSpan;
import com.velvirix.util.TextCalc;
import com.velvirix.util.TextUtils;
import com.velvirix.util.Utils;
import com.velvirix.visiblealltext.SpanJustifier;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activity is the listener for game sign-in, user-presence sensors, fine-tune changes of
 * exposure and width, and dialog OK buttons. Its state lives in plain fields, and the posted tasks
 * run on the looper of the handler that onCreate creates on the main thread.
 */
@SuppressWarnings("deprecation")
@TargetApi(11)
public class RunRead extends AppCompatActivity implements GameHelper.GameHelperListener,
		UserSensorFragment.UserEventListener, FineTuneFrgm.ChangeExpListener,
		FineTuneFrgm.ChangeWOListener, OkButtFragmListener {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. IS_PAUSED and
	 * UNDEFINED are values of isPauseReadBeforeOnPause, and 1 there means reading was running.
	 */
	private final int REQUEST_CODE_CHAPTER = 1, REQUEST_CODE_BOOKMARK = 2,
			REQUEST_CODE_ALLTEXT = 3, IS_PAUSED = -1, UNDEFINED = 0;

	private TextView text_torun;
	private TextView text_readpersent;
	/**
	 * Filled in initialVariable in this order: main text view, the left, center and right parts of
	 * the centered mode, an unattached measuring view, and the left-shifted view. The font and
	 * scale loops go over all six.
	 */
	private TextView[] runTextViews = new TextView[6];

	private Handler handler;
	private ItemsOpenHelper dbHelper;
	/**
	 * One runner instance is reused, so every handler.removeCallbacks call can cancel it.
	 */
	private Runnable mTaskUpdateTime = new TaskUpdateTime(this);
	/**
	 * Replaced with a new SmoothStarter each time reading resumes with soft start enabled.
	 */
	private SmoothStarter mTaskSmoothStart;

	private LinearLayout linlaybottombar;
	private RelativeLayout rellaybase;

	private View speedTextFrame;
	private ProgressBar progressbar_hor;

	/**
	 * Identify the book file for aBookFile.getBookFile and are passed on to the full-text
	 * activity. ENC_FORGET_FILE may stay null.
	 */
	private String book_title = "";
	private String NAME_FORGET_FILE = "";
	private String DIR_FORGET_FILE = "";
	private String ID_ITEM = "";
	private String ENC_FORGET_FILE = null;
	private int book_type;

	private boolean isOneWordShow = false;
	private boolean isAutoAccel = false;

	private static TransitionSet mToReadTransition, mToPauseTransition;
	private aBookFile bookFile;

	private int id_chapter = 0; // текущая позиция номер главы
	private int id_word = 0; // текущая позиция номер слова
	/**
	 * setTextToMain sets prev_id_word to the first word of the portion it shows and moves id_word
	 * past that portion. id_word is therefore the next word to show, and prev_id_word is what the
	 * database, bookmarks and saved state store.
	 */
	private int prev_id_word = 0; // последняя позиция слова которое показывали
	private int readpercent = 0; // проценты до которых дошли

	/**
	 * setTextToMain overwrites this value for every portion. TaskUpdateTime adds it once to the
	 * next delay and then clears it.
	 */
	private int pause = 0; // дополнительная задержка перед следующим показом

	private String strReadProgressTemplate;
	private ArrayList<ChaptersEntry> chapters = new ArrayList<ChaptersEntry>(); // содержания
	// книги
	private Chapter curchapter;

	private boolean start_bookmark = false, start_chapter = false;

	/**
	 * Exposure in milliseconds per portion, kept between C.DEFA_MIN_EXP and C.DEFA_MAX_EXP by
	 * refineTime. 60000 / time gives portions per minute.
	 */
	private float time; // задержка между словами
	/**
	 * Maximum characters per portion in multi-word mode, kept within C.DEFA_MIN_WO..C.DEFA_MAX_WO
	 * by refineWO.
	 */
	private int currWidthReach = 5; // ширина окна
	private MyPreferences mPreferences;

	/**
	 * Format strings for the speed banner: the WPM one is used in one-word mode and the CPM one
	 * otherwise.
	 */
	private String bannerStrCPM, bannerStrWPM;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetectorCompat mGestureDetector;
	private UserSensorFragment mUserSensors;

	/**
	 * Read from preferences in onStart. ssRate and ssPeriod feed SmoothStarter, and
	 * punctiationPause is the extra milliseconds after a portion that ends in punctuation.
	 */
	private int ssPeriod, punctiationPause;
	private float ssRate;

	private RelativeLayout rl_Zoom;
	private TextView tv_ZoomText;
	private TextView times;

	/**
	 * Character offset at which each chapter starts in the whole book, indexed by id_chapter. It
	 * uses the same units as the progress bar maximum, which is the total length of all chapters.
	 */
	private int[] chapterOffset;

	/**
	 * Set only when a sensor paused running reading, so that onUserBack resumes only in that case.
	 */
	private boolean isRunningWhenUserGone = false;
	/**
	 * UNDEFINED until onPause records whether reading was paused (IS_PAUSED) or running (1).
	 * onSaveInstanceState reads it because onPause itself forces a pause. onResume resets it.
	 */
	private int isPauseReadBeforeOnPause = 0;
	/**
	 * Session totals in characters and whole seconds, reported and reset in onStop.
	 */
	private int thisSessReadChars = 0, thisSessReadTime = 0;
	private long lastReadStart = System.currentTimeMillis();
	/**
	 * -1 when the fine-tune panel was never opened, otherwise 0 when reading was paused and 1 when
	 * it was running as the panel opened.
	 */
	private int stateBeforeFineTune = -1;

	private TextView topLines;
	private TextView botLines;
	private ViewFlipper runTextFlipper;
	/**
	 * Index of the shown child of runTextFlipper: 0 plain text, 1 the split left/center/right
	 * views, 2 the left-shifted view. Kept in preferences and used by publishStr.
	 */
	private int mReadingMode;

	private FastReadingLeftShifted frls;
	private TextView textChecker;
	private TextView rml_left, rml_center, rml_right;
	/**
	 * Usable widths of the left and right split views, measured once layout is ready. publishStr
	 * uses them to shrink long portions in mode 1.
	 */
	private float leftTVWidth = 0f, rightTVWidth = 0f;

	/**
	 * Adaptive per-word delay calculator. It is null while adaptive reading is off or indexing is
	 * running, and setTextToMain then adds no adaptive delay.
	 */
	private TextCalc wordDelays;
	private boolean isAdaptiveReading;

	private GameHelperFragment gameHelper = null;

	public ProgressDialog dialogSearch;
	/**
	 * Last published portion, which onAddBookmark stores together with prev_id_word.
	 */
	private String phrase = "";
	/**
	 * Extra milliseconds that getCompoundDelay adds to time. A SmoothStarter sets it and lowers it
	 * to 0.
	 */
	private float smoothStartDelay = 0f;
	private boolean isReadInfoVisible = true;
	/**
	 * Registered in onStart while indexing matters. It is unregistered by itself after the first
	 * status broadcast, or in onStop.
	 */
	BroadcastReceiver work_finished_reciever;

	private Runnable mTaskAutoAccel = new SpeedAccelerator(this);

	/**
	 * Last values written to the progress text, so updateInfo rebuilds the HTML only when one of
	 * them changes.
	 */
	private int old_Readpercent = 0, old_remainMins = 0,
			old_remainMins_inChap = 0;

	/**
	 * True while no runner is scheduled. Every start and stop goes through setPause, which
	 * compares against it.
	 */
	private boolean isReadPaused = false;

	/**
	 * Read in onStart; setPause creates a SmoothStarter only when it is true.
	 */
	private boolean isSoftStartEnabled = false;

	/**
	 * Main runner of text: shows the next text portion and reschedules
	 * itself until the book ends.
	 */
	static class TaskUpdateTime implements Runnable {

		/**
		 * The runner holds the activity weakly and returns once the activity is gone or onDestroy
		 * has cleared handler, so a stray posted run does nothing.
		 */
		private final WeakReference<RunRead> wrParent;

		TaskUpdateTime(RunRead parent) {
			wrParent = new WeakReference<RunRead>(parent);
		}

		@Override
		public void run() {

			RunRead activity = wrParent.get();
			if (activity == null || activity.handler == null) {
				return;
			}
			// When the chapter text runs out, setTextToMain increments id_chapter instead of
			// showing a portion. Past the last chapter, id_chapter equals chapters.size(), which
			// the check below treats as the end of the book.
			activity.setTextToMain();

			if (activity.id_chapter < activity.chapters.size()) {

				// Next tick after exposure plus soft-start extra plus this portion's pause. For
				// example, time 300, smoothStartDelay 60 and pause 150 give a 510 ms wait.
				activity.handler.postDelayed(this,
						(int) activity.getCompoundDelay() + activity.pause);

				// The portion pause is used once, so it does not carry over to the following
				// portion.
				activity.pause = 0;
			} else {
				// At the end of the book the runner is not reposted. postEndOfBook records the
				// finished book, and setPause(true) switches to the paused layout.
				activity.postEndOfBook();
				// back on the last chapter, whose end the paused screen still shows
				activity.id_chapter = activity.chapters.size() - 1;
				activity.setPause(true);
			}
		}
	};

	/**
	 * Periodically increases running text speed
	 *
	 */
	private static class SpeedAccelerator implements Runnable {

		/**
		 * Held weakly, like the other posted tasks, so a pending run cannot keep a finished
		 * activity.
		 */
		private final WeakReference<RunRead> parent;

		SpeedAccelerator(RunRead parent) {
			this.parent = new WeakReference<RunRead>(parent);
		}

		@Override
		public void run() {
			RunRead activity = parent.get();
			if (activity != null) {
				// One-word mode shortens exposure by 1 ms every 72 s. Multi-word mode does so
				// every 8 min and then calls changeSpeed(0f), which re-derives width and delay for
				// the new characters-per-minute rate. setPause posts the first run 24 s after
				// reading starts.
				if (activity.isOneWordShow) {
					activity.changeExposition(-1f);
					activity.handler.postDelayed(
							this, 72 * 1000);
				} else {
					activity.changeExposition(-1f);
					activity.changeSpeed(0f);
					activity.handler.postDelayed(
							this, 8 * 60 * 1000);
				}
			}
		}
	};

	/**
	 * Starts reading with an extra delay that shrinks every 500 ms until the
	 * given period is over.
	 */
	private static class SmoothStarter implements Runnable {

		private final WeakReference<RunRead> wrParent;
		private float changePortion = 0;
		private int period = 0;
		private long startTime = 0;

		/**
		 * The constructor already sets the activity's smoothStartDelay, so the first portion after
		 * resuming waits the full extra delay. With time 400, initPctSpeed 0.5 and period 5000,
		 * the delay is 200 ms, split into 10 steps of 500 ms, each removing 20 ms.
		 */
		SmoothStarter(RunRead parent, float initPctSpeed, int period) {

			this.period = period;
			parent.smoothStartDelay = parent.time * (1f - initPctSpeed);
			changePortion = parent.smoothStartDelay
					/ ((float) period / 500f);

			wrParent = new WeakReference<>(parent);
		}

		@Override
		public void run() {

			RunRead pRead = wrParent.get();
			if (null != pRead) {
				// The clock starts at the first run, not at construction. setPause posts that run
				// just before the reading runner.
				if (0 == startTime) {
					startTime = System.currentTimeMillis();
				}
				// Stops rescheduling once the period has elapsed or the extra delay is no longer
				// positive, and then drops what is left of the delay.
				if (System.currentTimeMillis() < startTime + period) {
					if (pRead.smoothStartDelay > 0) {
						pRead.smoothStartDelay -= changePortion;
						pRead.handler.postDelayed(this, 500);
						pRead.setTimeText();
						return;
					}
				}
				// the period is over: no extra delay is left behind
				pRead.smoothStartDelay = 0;
				pRead.setTimeText();
			}
		}
	};

	/**
	 * Receives the indexer service's status broadcast and updates adaptive reading on the
	 * activity, which it holds weakly.
	 */
	private static class WorkFinished extends BroadcastReceiver {

		private final WeakReference<RunRead> mWRParent;
		/**
		 * Shared by both registerReceiver calls in onStart.
		 */
		protected static final IntentFilter filter = new IntentFilter("com.miverix.service.indexer.broadcast");

		public WorkFinished(RunRead parent) {
			this.mWRParent = new WeakReference<RunRead>(parent);
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("com.miverix.service.indexer.broadcast".equals(intent.getAction())) {
				RunRead parent = mWRParent.get();
				if (parent != null) {
					// Status 0 turns adaptive reading on and loads delays for the current chapter,
					// 2 turns the adaptive preference off, and 1 only reports that the index was
					// cleared. A missing status reads as 0.
					switch (intent.getExtras().getInt(
							"com.miverix.service.indexer.broadcast.status",
							0)) {
						case 0:
							parent.isAdaptiveReading = true;
							parent.initWordDelays(parent.curchapter);
							Toast.makeText(parent,
									"Indexing finished, adaptive delays activated",
									Toast.LENGTH_SHORT).show();
							break;

						case 2:
							parent.mPreferences.setAdaptiveDelayEnabled(false);
							parent.isAdaptiveReading = false;
							break;

						case 1:
							Toast.makeText(parent, R.string.str_word_index_cleared,
									Toast.LENGTH_SHORT).show();
							break;
					}
					// The receiver unregisters itself after one matching broadcast and clears the
					// field, so onStop's null check does not unregister it a second time.
					if (null != parent.work_finished_reciever) {
						parent.unregisterReceiver(parent.work_finished_reciever);
						parent.work_finished_reciever = null;
					}
				}
			}
		}

	}

	/**
	 * Stores progress as strings under the item's id. It saves prev_id_word, so reopening starts
	 * with the portion that was on screen. Called from onPause and onSaveInstanceState.
	 */
	public void addCurrentInfoToDb() {

		ContentValues cv = new ContentValues();
		cv.put("readpercent", readpercent + "");
		cv.put("id_chapter", id_chapter + "");
		cv.put("id_word", prev_id_word + "");
		cv.put("date_open", Utils.getCurrentDate());
		dbHelper.updateItem(ID_ITEM, cv);
	}



	/**
	 * Extra delay for a portion longer than the width: twice the amount by which the proportional
	 * exposure exceeds time, truncated to int. With time 300, width 10 and 15 characters, that is
	 * (300 * 1.5 - 300) * 2 = 300 ms. punctiationPause is added when the trimmed text ends in one
	 * of the listed marks.
	 */
	private int CalculatePauseFor(CharSequence str, int max_txt_width) {
		int pause = 0;
		if (str.length() > max_txt_width) {
			pause = (int) ((time * ((float) str.length() / max_txt_width) - time) * 2f);
		}

		if (punctiationPause != 0) {
			if (ArrComp.strEndsWith(str.toString().trim(), 1,
					".", ";", "!", "?", ":", "»", "\"", "-")) {
				pause += punctiationPause;
			}
		}

		return pause;
	}

	/**
	 * Adds f milliseconds to exposure through the clamping setTime, so -1 reads slightly faster,
	 * then refreshes the banner.
	 */
	private void changeExposition(float f) {
		setTime(time + f);
		setTimeText();
	}

	/**
	 * One-word mode works in words per minute. Multi-word mode works in characters per minute and
	 * may change the width as well, so the portion size grows with speed. It returns without
	 * change when the new speed would be zero or below.
	 */
	private void changeSpeed(float speedChange) {
		float new_delay;
		if (isOneWordShow) {

			// For example, time 240 gives 250 wpm. A change of +10 gives 260 wpm and a delay of
			// about 230.8 ms.
			float base_speed = 60 * 1000f / time;
			float new_speed = base_speed + speedChange;
			if (new_speed <= 0) {
				return;
			}

			new_delay = 60 * 1000f / new_speed;

		} else {
			// min_delay holds characters per minute here: 60000 / time portions times
			// currWidthReach characters.
			float min_delay = 60 * 1000f / time * currWidthReach;
			// minMS_reach is the part of the width not explained by full thousands of characters
			// per minute, never below 3. With time 300 and width 10, the rate is 2000 and
			// minMS_reach = 10 - floor(2100 / 1000) = 8.
			int minMS_reach = currWidthReach - (int) Math.floor((min_delay + 100f) / 1000.0);
			if (minMS_reach < 3) {
				minMS_reach = 3;
			}

			float new_speed = min_delay + speedChange;
			if (new_speed <= 0) {
				return;
			}

			// One more character per portion for each full 1000 characters per minute. Continuing
			// the example, +400 gives 2400, so the width stays floor(2500 / 1000) + 8 = 10 and the
			// delay is 60000 / 240 = 250 ms. +900 gives 2900, a width of 11 and a delay of about
			// 227.6 ms.
			int newWO = (int) Math
					.floor((new_speed + 100f) / 1000f) + minMS_reach;

			if (newWO < C.DEFA_MIN_WO) {
				newWO = C.DEFA_MIN_WO;
			}

			// The delay keeps the new characters-per-minute rate at the new width: 60000 divided
			// by portions per minute.
			new_delay = 60 * 1000f / (new_speed / newWO);

			setWO(newWO);
		}

		setTime(new_delay);
		setTimeText();

	}

	/** Compute final delay: user-defined delay plus the current smooth start
	 * addition.
	 * @return delay in milliseconds
	 */
	private float getCompoundDelay(){
		return (time + smoothStartDelay);
	}

	private boolean getContentBook() {

		// draw first chapter; with no chapter or no readable book file there is nothing to draw.
		if (chapters.size() <= 0 || bookFile == null) {
			return false;
		}

		return getNewChapter();
	}

	/** Load chapter {@code id_chapter} from the book file.
	 * @return false if the chapter couldn't be read and the activity is finishing
	 */
	private boolean getNewChapter() {
		try {

			// Out-of-range chapter indexes leave curchapter unchanged and still return true. Each
			// failure reading the chapter is logged, shown to the user, and finishes the activity.
			if (chapters.size() > id_chapter) {
				ChaptersEntry vChapEntry = chapters.get(id_chapter);
				int error_descr = 0;
				try {
					curchapter = bookFile.getNextChapter(vChapEntry, this);
				} catch (OutOfMemoryError eom) {
					Crashlytics.logException(eom);
					error_descr = R.string.str_not_enough_memory;
				} catch (IOException e) {
					Crashlytics.logException(e);
					error_descr = R.string.str_cantread;
				} catch (Exception e) {
					Crashlytics.logException(e);
					error_descr = R.string.str_unexpected_error;
				}
				// Adaptive delays are only reloaded after the chapter has loaded. The outer catch
				// also covers failures in initWordDelays.
				if (error_descr != 0) {
					Utils.showErrorAndFinish(this, error_descr);
					return false;
				}
				initWordDelays(curchapter);
			}
		} catch (Exception e) {
			Utils.showErrorAndFinish(this, R.string.str_unexpected_error);
			return false;
		}
		return true;
	}

	/**
	 * Created on first use from onCreate. Several methods use the dbHelper field directly, so they
	 * rely on onCreate having called this first.
	 */
	private ItemsOpenHelper getDbHelper() {
		if (dbHelper == null)
			dbHelper = new ItemsOpenHelper(this.getApplicationContext());
		return dbHelper;

	}

	/**
	 * The codes used here are 2 for the chapter list, 3 for bookmarks and 6 for the full text.
	 */
	protected Class<?> getActivityClass(int activityCodeClass) {
		return Utils.getActitity(activityCodeClass);
	}

	/**
	 * Get text around the current position of the chapter, every word
	 * clickable.
	 *
	 * @param direction_forward
	 *            Direction of text representation:<br>
	 *            <code>
	 *            <ul>
	 *            <li>
	 *            True: Get range [id_word, id_word + 100]</li>
	 *            <li>
	 *            False: Get range [prev_id_word - 100, prev_id_word]</li>
	 *            </code>
	 *
	 * @return CharSequnece representation of the chapter text.
	 */
	private CharSequence getLines(boolean direction_forward) {
		// Backward text ends at prev_id_word, the first word on screen. Forward text starts at
		// id_word, just after the current portion. Together they surround the portion shown last.
		return getLines(direction_forward, prev_id_word, id_word);
	}

	private CharSequence getLines(boolean direction_forward, int endPointWID, int startPointWID) {

		// At or past the chapter's last word, the forward text is empty. Otherwise the window is
		// 100 words from the start point.
		if (direction_forward) {
			// checks on bounds
			if (startPointWID >= curchapter.getWordCount()) {
				return "";
			}
			endPointWID = startPointWID + 100;

		} else {
			startPointWID = endPointWID - 100;
		}

		// checks on bounds again!
		if (startPointWID < 0) {
			startPointWID = 0;
		}

		// The end bound is exclusive, so the word count itself is the largest allowed end.
		if (endPointWID >= curchapter.getWordCount()) {
			endPointWID = curchapter.getWordCount();
		}

		SpannableString ssb = new SpannableString(curchapter.getTextPortion(startPointWID,
				endPointWID));

		// Span positions are relative to the first word's offset, because the text portion starts
		// there. For words 200..300, where word 200 starts at 1500 and word 205 at 1530, word
		// 205's span begins at 30.
		int offset = curchapter.getOffsetForWord(startPointWID);
		for (int i = startPointWID; i < endPointWID; i++) {

			int absOff = curchapter.getOffsetForWord(i) - offset;
			// Each word gets its own clickable span. A tap calls gotoWordID and stays paused; a
			// long tap also resumes reading.
			ssb.setSpan(new SBRClickableSpan(i) {

				@Override
				public void onClick(View widget) {
					// The spans stay attached to the views after onDestroy clears bookFile, so
					// clicks then do nothing.
					if (isFinishing() || bookFile == null) {
						return;
					}
					gotoWordID(id, false);
				}

				@Override
				public void onLongClick(View widget) {
					if (isFinishing() || bookFile == null) {
						return;
					}
					gotoWordID(id, true);
				}
			}, absOff, absOff + curchapter.getWordLen(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}

	/**
	 * Get text portions with words count in text portion. Created due to
	 * complicated rules during this procedure
	 *
	 * @return Actually length of text portion to show in words.
	 */
	private int getTextPortionWordCount(int lastWordID, final int textLen) {
		// Counts how many words, starting at lastWordID, fit in one portion. Growth stops at the
		// width, at a sentence mark or at a paragraph end, and a chapter end stops it through
		// IndexOutOfBoundsException.
		if (!isOneWordShow) { // in one word mode a portion is always one word
			int off = 1;
			String mCurrPhrase = curchapter.getOnlyWordsStr(lastWordID);
			// The portion grows past its first word only if that word leaves room, ends no
			// sentence and ends no paragraph.
			if (mCurrPhrase.length() + 1 < textLen
					&& !ArrComp.strEndsWith(mCurrPhrase, 1, ".", ";", "!", "?", ":", "»", "\"")
					&& !curchapter.isParagraphEnd(lastWordID)) {

				try { // stops at the end of the chapter
					// off is the current word count and i the index of the last added word past
					// the first. For width 12 with "the", "cat", "sat.", len goes 3, then 6 plus a
					// space gives 7, then 11. The full stop ends the loop with off = 3.
					for (int i = 0, len = mCurrPhrase.length(); true; off = i + 1) {
						String newWrd = curchapter.getWord(lastWordID + off);
						int newWrdLen = newWrd.length();
						len = len + newWrdLen;

						// check resulting text size, break if it's outside the
						// bounds
						if (len > currWidthReach) {
							// A word that would overflow the width is left out, so off keeps the
							// count before it.
							break;
						}

						// if text already contains grammar lead end, then text
						// portion already made
						if (ArrComp
								.strEndsWith(newWrd.trim(), 1, ".", ";", "!", "?", ":", "»", "\"")) {
							// A sentence-ending word is included, giving i + 2 words: the first
							// word plus i + 1 added ones.
							off = i + 2;
							break;
						}

						// if next word is paragraph end - then text portion
						// builded also
						if (curchapter.isParagraphEnd(lastWordID + off)) {
							// A word that ends a paragraph is included the same way.
							off = i + 2;
							break;
						}

						// Each word that fits and ends nothing adds one character for the space
						// before the next word.
						i = i + 1;
						// if no terminators at this moment - include spaces to
						// calc
						len = len + 1;
					} // end for
				} catch (IndexOutOfBoundsException e) {
				}
			}
			return off;
		}
		return 1;
	}

	/**
	 * Build text portion of current word using analysis
	 *
	 * @param perPageWords
	 *            - count of words to show
	 * @return CharSequence - With full text portion will be showed.
	 */
	private static CharSequence getPhrase(int start_index, int perPageWords,
										  Chapter curchapter) {
		// Joins perPageWords words with single spaces after filterSpaceChars. A word past the
		// chapter end throws IndexOutOfBoundsException, which setTextToMain treats as the chapter
		// end.
		if (perPageWords <= 0) {
			return "";
		}

		// Built with a StringBuffer, and returned as the CharSequence that publishStr trims.
		StringBuffer buf = new StringBuffer(
				Utils.filterSpaceChars(curchapter.getWord(start_index)));
		for (int i = 1; i < perPageWords; i++) {
			buf.append(" ");
			buf.append(Utils
					.filterSpaceChars(curchapter.getWord(start_index + i)));
		}
		return buf;
	}

	/**
	 * Перейти к слову,
	 * по которому был сделан клик
	 *
	 * @param id_word
	 *            номер слова в главе
	 * @param isPauseSkip
	 *            true to continue reading from this word
	 */
	private void gotoWordID(int id_word, boolean isPauseSkip) {
		// setTextToMain shows the portion starting at the clicked word and moves id_word past it.
		// The 1000 ms pause is set afterwards, so it applies when reading resumes.
		this.id_word = id_word;
		setTextToMain();
		pause = 1000;
		// setPause(false) only starts reading if it is currently paused.
		if (isPauseSkip) {
			setPause(false);
			return;
		}

		// While staying paused, the surrounding text is rebuilt around the new position. Any
		// failure leaves the area empty.
		try {
			topLines.setText(SpanJustifier.JustifyCharSequence(getLines(false), topLines));
		} catch (Exception e) {
			topLines.setText("");
		}

		try {
			botLines.setText(SpanJustifier.JustifyCharSequence(getLines(true), botLines));
		} catch (Exception e) {
			botLines.setText("");
		}

	}

	/** increse achievements by given delta
	 * @param strIDs - in order of {@code requiredValues}
	 * @param requiredValues - in order of {@code strIDs}
	 * @param deltaPoints - seek delta by
	 * @param curTotalPoints - current "points"
	 */
	private void incArchiviement(String[] strIDs,
								 int[] requiredValues,
								 int deltaPoints,
								 int curTotalPoints) {

		// deltaPoints goes to every id whose required value was not yet reached before this delta;
		// nothing is sent unless signed in. strIDs and requiredValues must have the same length.
		if (GameHelperFragment.isLoggedIn(gameHelper)) {
			for (int iter = 0; iter < strIDs.length; iter++) {
				// For example, with a required value of 30, a total of 32 and a delta of 5, 30 >
				// 27 and the step is sent. With a total of 40 it is not.
				if (requiredValues[iter] > curTotalPoints - deltaPoints) {
					Games.Achievements.increment(gameHelper.getApiClient(),
							strIDs[iter],
							deltaPoints);
				}
			}
		} // end if (isGameLogged)
	}

	/** increse point of reading chars and
	 * associated achievements
	 *
	 * @param totalCharsReaded - count of all chars readed before session,
	 *                           started at now
	 * @param thisSessReadChars - how many chars user readed in current session
	 */
	private void incReadChars(long totalCharsReaded,
							  int thisSessReadChars) {

		// Counts in whole thousands of characters, so only thousands crossed in this session are
		// reported. A total of 9800 plus 450 read gives 9 before and 10 after, an increment of 1.
		long oldThCount = totalCharsReaded / 1000;
		long newThCount = (totalCharsReaded + thisSessReadChars) / 1000;

		// The running total in preferences is updated even when no games account is signed in.
		mPreferences.incCharsReaded(thisSessReadChars);
		if (oldThCount != newThCount && GameHelperFragment.isLoggedIn(gameHelper)) {

			long incValue = newThCount - oldThCount;

			String[] strIDs = { getString(R.string.achievement_10_000_chars_readed),
					getString(R.string.achievement_the_first_milestone__50_0000_chars_readed),
					getString(R.string.achievement_take_a_break__100_000_chars_readed),
					getString(R.string.achievement_once_more__500_000_chars_readed),
					getString(R.string.achievement_everest_is_taken__1_000_000_chars_readed) };
			int[] requiredValues = {
					10000, 50000, 100000, 500000, 1000000
			};
			incArchiviement(strIDs, requiredValues, (int) incValue,
					(int) newThCount);
		}

	}

	/** increse point of reading time and
	 * associated achievements
	 *
	 * @param totalTimeReaded - count of all seconds readed before current session
	 * @param thisSessReadTime - how many seconds user read in current session
	 */
	private void incReadTime(int totalTimeReaded,
							 int thisSessReadTime) {

		// Counts whole minutes. 1790 s before plus 25 s read gives 29 and 30, so one minute is
		// sent with a total of 30. The first entry (required 30) gets it because 30 > 29.
		int oldThSeconds = totalTimeReaded / 60;
		int newThSeconds = (totalTimeReaded + thisSessReadTime) / 60;
		mPreferences.incTotalTimeReaded(thisSessReadTime);

		if (oldThSeconds != newThSeconds && GameHelperFragment.isLoggedIn(gameHelper)) {

			int incValue = newThSeconds - oldThSeconds;

			String[] strIDs = { getString(R.string.achievement_fast_read_for_30_min),
					getString(R.string.achievement_fastreading_for_90_min),
					getString(R.string.achievement_fastreading_for_270_minutes),
					getString(R.string.achievement_fastreading_for_10_hours),
					getString(R.string.achievement_fastreading_for_20_hours),
					getString(R.string.achievement_fasreading_for_50_hours) };
			int[] requiredValues = { 30, 90, 270, 10 * 60, 20 * 60,
					50 * 60 };
			incArchiviement(strIDs, requiredValues, incValue,
					newThSeconds);
		}

	}

	/**
	 * Rebuilds the sensor fragment from current preferences. Any fragment under the same tag is
	 * removed first, so running this again, as after the settings screen returns, never leaves
	 * two.
	 */
	private void initSensors() {
		boolean isProximityEnable = mPreferences.isCloseSensorEnabled();
		boolean isAccelerateEnabled = mPreferences
				.isAccelSensorEnabled();

		mUserSensors = (UserSensorFragment) getSupportFragmentManager().findFragmentByTag(
				"SensorFragment");
		if (null != mUserSensors) {
			getSupportFragmentManager().beginTransaction().remove(mUserSensors).commit();
			mUserSensors = null;
		}

		// No fragment is added when both sensors are off. mUserSensors then stays null, and
		// setPause and onCreate skip it.
		if (isProximityEnable || isAccelerateEnabled) {
			mUserSensors = new UserSensorFragment.Builder()
					.setProximityEnabled(isProximityEnable)
					.setAccelerateEnabled(isAccelerateEnabled,
							mPreferences.getAccelSensorTimeOut()).build();

			getSupportFragmentManager()
					.beginTransaction()
					.add(
							mUserSensors,
							"SensorFragment")
					.commit();
		}
	}
	/** Load words adaptive delays.
	 * <br><b>Note:</b> A calculations can take a long time, so loading is
	 * posted to the handler instead of being done at once.
	 * @param chapter Current chapter to calculate adaptive delays in.
	 */
	private void initWordDelays(final Chapter chapter) {
		// Delays are used only while no indexing runs and adaptive reading is on; otherwise
		// wordDelays is cleared.
		if (IndexerService.getState() != IndexerService.eState.Working) {
			if (isAdaptiveReading) {
				// A calculator whose text is still compatible only drops its cache. Otherwise a
				// new one loads the chapter through a handler post on the current thread, which
				// runs after the current message finishes.
				if (wordDelays != null && wordDelays.isTextCompatible()) {
					wordDelays.dropCache();
				} else {
					wordDelays = new TextCalc(dbHelper);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							wordDelays.loadChapter(chapter);
						}
					});
					return;
				}
			} else {
				// With adaptive reading off, wordDelays is cleared so setTextToMain adds no
				// adaptive delay.
				wordDelays = null;
			}
		} else {
			wordDelays = null;
		}
	}

	private void initialVariable() {
		// When the book file can't be opened, an alert finishes the activity on OK, but setup goes
		// on with bookFile null. getContentBook then returns false and no text is shown.
		try {
			this.bookFile = aBookFile.getBookFile(this, DIR_FORGET_FILE, NAME_FORGET_FILE,
					book_type, ENC_FORGET_FILE);
		} catch (Exception e_) {
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
			aBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			aBuilder.setTitle(R.string.ErrorStr);
			aBuilder.setMessage(R.string.NoFilesStr);
			aBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					RunRead.this.finish();
				}
			});
			aBuilder.create().show();
		}

		// Both setters clamp the stored values and write them back only if clamping changed them.
		setTime(mPreferences.getSpeedText());
		setWO(mPreferences.getWidthReach());

		dialogSearch = new ProgressDialog(this);

		progressbar_hor = (ProgressBar) findViewById(R.id.progressbar_hor);
		// The maximum is the total length of all chapters, in the same units as chapterOffset and
		// the chapter offsets.
		progressbar_hor.setMax(aBookFile.getAllChaptersLength(chapters));

		speedTextFrame = findViewById(R.id.framespeedtext);
		linlaybottombar = (LinearLayout) findViewById(R.id.linlaybottolbar);
		rellaybase = (RelativeLayout) findViewById(R.id.rellaybase);

		// This order fixes which index holds which view in runTextViews.
		int iter0 = 0;
		this.runTextViews[iter0] = text_torun = (TextView) findViewById(R.id.text_torun);
		this.runTextViews[++iter0] = rml_left = (TextView) findViewById(R.id.rml_left);
		this.runTextViews[++iter0] = rml_center = (TextView) findViewById(R.id.rml_central);
		this.runTextViews[++iter0] = rml_right = (TextView) findViewById(R.id.rml_right);
		this.runTextViews[++iter0] = textChecker = new TextView(this);
		this.runTextViews[++iter0] = frls = (FastReadingLeftShifted) findViewById(R.id.frls);

		text_torun.setMaxLines(10);
		text_torun.setSingleLine(false);

		runTextFlipper = (ViewFlipper) findViewById(R.id.runTextFlipper);
		topLines = (TextView) findViewById(R.id.topLines);
		topLines.setMovementMethod(LongClickLinkMovementMethod.getInstance());
		botLines = (TextView) findViewById(R.id.bottomLines);
		botLines.setMovementMethod(LongClickLinkMovementMethod.getInstance());

		// Shows the child for the stored mode before any text is published.
		runTextFlipper.setDisplayedChild(mReadingMode);

		((RelativeLayout) findViewById(R.id.relLayTouch))
				.setOnTouchListener(new View.OnTouchListener() {

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// The scale detector sees every event. The gesture detector only sees
						// events while no pinch is in progress, so a pinch doesn't also count as a
						// scroll.
						boolean retVal = mScaleDetector.onTouchEvent(event);
						if (!mScaleDetector.isInProgress()) {
							retVal = mGestureDetector.onTouchEvent(event);
						}
						return retVal;
					}
				});

		// The detectors are created after the touch listener is attached, before any touch can
		// arrive.
		mScaleDetector = new ScaleGestureDetector(getApplicationContext(),
				new ScaleListener());
		mGestureDetector = new GestureDetectorCompat(getBaseContext(),
				new GestureDetector.SimpleOnGestureListener() {
					/** Cached bounds of TextFlipper if we trying to user flip pages **/
					Rect runTextFlipperBounds = null;

					// The bounds are computed once, at the first fling, in screen coordinates, and
					// are reused for later flings.
					private Rect getFlipperBounds() {
						if (runTextFlipperBounds == null) {
							int pos[] = new int[2];
							runTextFlipper.getLocationOnScreen(pos);
							runTextFlipperBounds =
									new Rect(
											pos[0],
											pos[1],
											pos[0] + runTextFlipper.getWidth(),
											pos[1] + runTextFlipper.getHeight());
						}
						return runTextFlipperBounds;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						setRunInfoVisibility(!isReadInfoVisible);
						return super.onDoubleTap(e);
					}

					// Every touch start saves the current exposure to preferences. Returning true
					// lets the detector deliver the rest of the gesture.
					@Override
					public boolean onDown(MotionEvent e) {
						mPreferences
								.setSpeedText((int) time);
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
										   float velocityX, float velocityY) {
						// Only a fling that starts and ends inside the flipper changes the mode. A
						// positive x velocity shows the next child, anything else the previous
						// one.
						Rect flipper = getFlipperBounds();
						if (flipper.contains((int) e1.getRawX(),
								(int) e1.getRawY())
								&& flipper.contains((int) e2.getRawX(),
								(int) e2.getRawY())) {
							if (velocityX > 0) {
								runTextFlipper.setOutAnimation(getApplication(), R.anim.leftside_out);
								runTextFlipper.showNext();
							} else {
								runTextFlipper.setOutAnimation(getApplication(), R.anim.rightside_out);
								runTextFlipper.showPrevious();
							}
							mReadingMode = runTextFlipper.indexOfChild(runTextFlipper.getCurrentView());
							mPreferences.setFastReadingMode(mReadingMode);
							// Any mode other than 0 forces one-word portions, whatever the
							// preference says.
							isOneWordShow = (mPreferences.isOneWordShow() | (mReadingMode != 0));
							// The current portion is rebuilt from its first word in the new mode,
							// and the remaining time and banner are recalculated.
							id_word = prev_id_word; // reset last word position
							setTextToMain();
							updateInfo(); // correct left time
							setTimeText(); // update words per second

						}
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
											float distanceX, float distanceY) {

						// Only purely vertical movement changes speed: integer x distance 0 and y
						// nonzero. distanceY is positive when the finger moves up, which raises
						// the speed.
						int scrollYf = (int) distanceY;
						int scrollXf = (int) distanceX;

						if (scrollXf != 0 || scrollYf == 0) {
							return true;
						}
						// One step is one word per minute in one-word mode and two characters per
						// minute in multi-word mode.
						if (isOneWordShow) {
							changeSpeed(scrollYf);
						} else {
							changeSpeed(scrollYf * 2);
						}

						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// handler is null after onDestroy, so a late tap does nothing.
						if (handler != null) { // if handler
							switchPause();
						}
						return false;
					}
				});

		getSupportActionBar().setTitle(book_title);

		// set right text size for all views
		if (mPreferences.getFontSize() != 0) {
			// A stored size of 0 leaves the layout's sizes. setFont, called from onResume, applies
			// size and typeface again.
			float point = mPreferences.getFontSize();
			for (TextView tv : runTextViews) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, point);
			}
			text_torun.setTextSize(TypedValue.COMPLEX_UNIT_SP, point);
		}


		times = (TextView) findViewById(R.id.text_speed);
		setWO(mPreferences.getWidthReach());
		setTimeText();

		text_readpersent = (TextView) findViewById(R.id.text_readpersent);

		rl_Zoom = (RelativeLayout) findViewById(R.id.rb_zooming);
		tv_ZoomText = (TextView) findViewById(R.id.rb_tv_zoom);
		// Only a change from the initial true value touches the views.
		setRunInfoVisibility(mPreferences.isRunInfoVisible());
	}

	public void printAddBookmarkDialog(String str) {
		printTxt(String.format(getString(R.string.BookmarkAdded_Str), str));
	}

	private void makeShowCase() {

		// The tutorial highlights the speed banner, text area, menu, surrounding text, navigation
		// button and bottom bar in turn. The banner step is skipped while the info is hidden.
		MaterialShowcaseSequence showcase = new MaterialShowcaseSequence(this);

		int[] showcaseColors = Utils.getShowcaseColors(this);
		int mBackgroundColor = showcaseColors[3];
		int mTitleColor = showcaseColors[0];
		int mBodyColor = showcaseColors[1];
		int mButtonBackground = showcaseColors[2];

		// Colors come from Utils.getShowcaseColors as title, body, button and background at
		// indexes 0 to 3.
		if (speedTextFrame.getVisibility() == View.VISIBLE) {
			showcase.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(
					findViewById(R.id.text_speed)).setTitleText(R.string.str_ShowcaseTitle0)
					.setContentText(R.string.str_showcase_detail0)
					.setDismissText(R.string.str_continue).setTitleTextColor(mTitleColor).setContentTextColor(mBodyColor)
					.setMaskColour(mBackgroundColor).setDismissTextColor(mButtonBackground).renderOverNavigationBar().build()
			);
		}
		showcase.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(
				findViewById(R.id.runTextFlipper)).setTitleText(R.string.str_showcaseTitle1)
				.setContentText(R.string.str_showcase_detail1)
				.setDismissText(R.string.str_continue).withRectangleShape().renderOverNavigationBar().setTitleTextColor(mTitleColor)
				.setContentTextColor(mBodyColor).setMaskColour(mBackgroundColor).setDismissTextColor(mButtonBackground).build());
		showcase.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(
				Utils.findActionMenu((Toolbar) findViewById(R.id.ms_toolbar))).setTitleText(R.string.str_showcaseTitle2)
				.setContentText(R.string.str_showcase_detail2)
				.setDismissText(R.string.str_continue).renderOverNavigationBar().setTitleTextColor(mTitleColor)
				.setContentTextColor(mBodyColor).setMaskColour(mBackgroundColor).setDismissTextColor(mButtonBackground).build());
		showcase.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(botLines)
				.setTitleText(R.string.str_showcaseTitle3).setContentText(R.string.str_showcase_detail3)
				.setDismissText(R.string.str_continue).withRectangleShape().renderOverNavigationBar().setTitleTextColor(mTitleColor)
				.setContentTextColor(mBodyColor).setMaskColour(mBackgroundColor).setDismissTextColor(mButtonBackground).build());
		showcase.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(
				findViewById(R.id.botBar_navButton)).setTitleText(R.string.str_showcaseTitle4)
				.setContentText(R.string.str_showcase_detail4)
				.setDismissText(R.string.str_continue).renderOverNavigationBar().setTitleTextColor(mTitleColor)
				.setContentTextColor(mBodyColor).setMaskColour(mBackgroundColor).setDismissTextColor(mButtonBackground).build());

		showcase.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(linlaybottombar)
				.setContentText(R.string.str_showcase_detail5)
				.setDismissText(com.miverix.crash.R.string.str_close).renderOverNavigationBar().setTitleTextColor(mTitleColor)
				.setContentTextColor(mBodyColor).setMaskColour(mBackgroundColor).setDismissTextColor(mButtonBackground).withRectangleShape().build());

		showcase.start();
	}

	/**
	 * Back first hides a visible fine-tune panel, and finishes the activity only when the panel is
	 * not shown.
	 */
	public void onClickBack(View v) {
		Fragment prevFragm = getSupportFragmentManager().findFragmentById(R.id.fine_tune_frgm);

		if (null != prevFragm && prevFragm.isVisible()) {
			changeVisibility(prevFragm, false);
		} else {
			finish();
		}
	}

	public void onClickListBookmark(View v) {
		// The list activity gets the item id. onActivityResult reads the chosen bookmark's chapter
		// and word as strings.
		start_bookmark = true;
		Intent intent = new Intent(this, getActivityClass(3));
		intent.putExtra("id_item", ID_ITEM);
		startActivityForResult(intent, REQUEST_CODE_BOOKMARK);
	}

	public void onClickListChapter(View v) {
		// The chapter list receives the whole chapter array. Its result carries the chosen index
		// as the int extra id_chap.
		Intent intent = new Intent(getApplicationContext(), getActivityClass(2));
		intent.putParcelableArrayListExtra("chapters_arr", chapters);
		start_chapter = true;
		startActivityForResult(intent, REQUEST_CODE_CHAPTER);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Gives a 1000 ms extra delay for the next tick if setTextToMain doesn't set a new value
		// before it.
		pause = 1000;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are needed before super.onCreate, because Utils.setColorScheme runs before
		// both super.onCreate and setContentView. Whatever it applies is in place when the layout
		// inflates.
		mPreferences = new MyPreferences(this);

		// Adaptive delays start on only when enabled, no indexing is running and all frequency
		// files are loaded. onStart evaluates this again.
		isAdaptiveReading = mPreferences.isAdaptiveDelayEnabled()
				&& (IndexerService.getState() != IndexerService.eState.Working)
				&& FreqTableFilesLoader.isAllFilesLoaded(this);

		Utils.setColorScheme(this, mPreferences);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readbook);

		setSupportActionBar((Toolbar) findViewById(R.id.ms_toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The handler on which all reading tasks are posted. onDestroy clears it, and
		// TaskUpdateTime stops when it finds it null.
		handler = new Handler();

		getDbHelper();
		strReadProgressTemplate = getString(R.string.ReadedStr);

		initSensors();

		// The game helper is attached only when the stored status is 1. Otherwise gameHelper stays
		// null and every games call is skipped through isLoggedIn.
		if (mPreferences.getGplusStatus() == 1) {
			gameHelper = GameHelperFragment.getGameHelperFragment(this);
		}
		Bundle data = getIntent().getExtras();

		// Without extras there is nothing to open, so the activity finishes before any view setup.
		if (data == null) {
			finish();
			return;
		} else {
			ID_ITEM = data.getString("id_item");
		}

		// With an item id, the library row supplies the file and stored position. If the row is
		// gone, extras with a filename describe a book outside the library, and otherwise a notice
		// ends the screen with curchapter still null. Without an id, the position and title come
		// only from extras.
		if (ID_ITEM != null) {
			Item item = getDbHelper().getItem(ID_ITEM);
			if (item == null) {
				if (data.containsKey("filename")) {
					NAME_FORGET_FILE = data.getString("filename");
					DIR_FORGET_FILE = data.getString("dirname");
					ENC_FORGET_FILE = data.getString("Encoding");
					book_title = data.getString("BookTitle");
					book_type = data.getInt("BookType");
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle(R.string.AttensionStr);
					alert.setMessage(R.string.str_bookRemovedFromLib);
					alert.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									RunRead.this.finish();

								}
							});
					alert.create().show();
					return;
				}
			} else {
				NAME_FORGET_FILE = item.getFile_name();
				DIR_FORGET_FILE = item.getFile_dir();
				ENC_FORGET_FILE = item.getEncoding();
				book_type = item.getBookType();
				book_title = item.getTitle();
				readpercent = Integer.valueOf(item.getReadpercent());
			}
			// Chapter and word extras override the stored position, and a missing word falls back
			// to "0".
			if (data.containsKey("id_chap")) {
				id_chapter = Integer.valueOf(data.getString("id_chap"));
			} else if (item != null) {
				id_chapter = Integer.valueOf(item.getId_chapter());
			}
			id_word = Integer
					.valueOf(data.containsKey("id_word") ? data.getString("id_word")
							: item != null ? item.getId_word() : "0");

		} else {
			id_chapter = Integer.valueOf(data.getString("id_chap"));
			id_word = Integer.valueOf(data.getString("id_word"));
			book_title = data.getString("BookTitle");
		}

		// Chapters come from the extras when given, otherwise from the database by item id.
		if (data.containsKey("chapters_arr")) {
			chapters = data.getParcelableArrayList("chapters_arr");
		} else {
			chapters = getDbHelper().getChapters(ID_ITEM);
		}
		// Saved state from a recreation overrides position, width and exposure. Reading that was
		// running gets a 1000 ms extra delay when it restarts.
		Bundle saved_data = savedInstanceState != null ? savedInstanceState
				.getBundle("saved_data") : null;
		boolean isReadPuased = true;

		if (saved_data != null) {

			this.id_chapter = saved_data.getInt("id_chap");
			this.id_word = saved_data.getInt("id_word");
			isReadPuased = saved_data
					.getBoolean("isReadPaused");
			this.stateBeforeFineTune = saved_data
					.getInt("stateBeforeFineTune");
			this.currWidthReach = saved_data.getInt("WO");
			this.time = saved_data.getFloat("exposure");
			if (!isReadPuased) {
				this.pause = 1000;
			}
		}

		// The offsets need the final chapter list, so they are computed after every source above
		// has been applied.
		chapterOffset = aBookFile.getCharsOffsets(chapters);

		// A book stored at 100 percent reopens at its first word.
		if (readpercent == 100) {
			id_chapter = 0;
			id_word = 0;
		}

		// One-word mode applies when the preference asks for it or the stored reading mode is not
		// 0.
		isOneWordShow = false;
		isOneWordShow |= mPreferences.isOneWordShow();
		isOneWordShow |= mPreferences.getFastReadingMode() != 0;
		isAutoAccel = mPreferences.isAutoAccel();
		mReadingMode = mPreferences.getFastReadingMode();

		bannerStrCPM = getString(R.string.SpeedBannerCPMStr);
		bannerStrWPM = getString(R.string.SpeedBannerWPMStr);

		// initialVariable needs chapters for the progress maximum and mReadingMode for the
		// flipper, so both are set before it runs.
		initialVariable();

		// An empty chapter list ends at 0 after both checks; getContentBook then answers false.
		if (id_chapter >= chapters.size()) {
			id_chapter = chapters.size() - 1;
		}
		if (id_chapter < 0) {
			id_chapter = 0;
		}
		// Everything below needs a loaded chapter. Without one, the later lifecycle methods return
		// early on a null curchapter.
		if (getContentBook()) {
			readpercent = updateReadPercent(); // because early we don't know
			// how many words in current
			// chapter for updateReadPercent();

			if (rml_left.getMeasuredWidth() == 0) {
				// first call may be a bit premature, so we wait some frames and
				// show text
				final Handler h = new Handler();
				// Layout may not be measured yet, so this checks every 150 ms until the left view
				// has a width, then measures both sides and shows the portion. isReadPaused has
				// been set below before this runs, so a paused screen also gets its surrounding
				// text.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (rml_left.getMeasuredWidth() != 0) {
							// we have frame's width
							leftTVWidth = getTVWidthVals(rml_left);
							rightTVWidth = getTVWidthVals(rml_right);
							RunRead.this.setTextToMain();
							if (isReadPaused) {
								try {
									topLines.setText(SpanJustifier.JustifyCharSequence(
											getLines(false), topLines));

									botLines.setText(SpanJustifier.JustifyCharSequence(
											getLines(true), botLines));

								} catch (Exception e) {
								}
							}
						} else {
							h.postDelayed(this, 150);
						}
					}
				}, 150);
			} else {
				// set text immediately
				leftTVWidth = getTVWidthVals(rml_left);
				rightTVWidth = getTVWidthVals(rml_right);
				RunRead.this.setTextToMain();
			}

			// A recreation that was reading first marks the screen paused, so setPause(false) sees
			// a change and starts the tasks.
			if (savedInstanceState != null && !isReadPuased) {
				isReadPaused = true;
				setPause(false);
			} else {
				try {
					topLines.setText(SpanJustifier.JustifyCharSequence(getLines(false),	topLines));

					botLines.setText(SpanJustifier.JustifyCharSequence(getLines(true),	botLines));

					topLines.setVisibility(View.VISIBLE);
					botLines.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				isReadPaused = true;
			}

			// Sensors listen only while reading.
			if (mUserSensors != null) {
				mUserSensors.setSensorsEnabled(!isReadPaused);
			}
			Fragment prevFragm = getSupportFragmentManager().findFragmentById(
					R.id.fine_tune_frgm);
			// After recreation the fine-tune panel keeps its visibility. Otherwise it starts
			// hidden.
			if (saved_data != null) {
				changeVisibility(prevFragm, saved_data.getBoolean("isFineTuneVisible"));
			} else {
				changeVisibility(prevFragm, false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater minfl = getMenuInflater();
		minfl.inflate(R.menu.fastread_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three tasks are removed and handler is cleared, so a runner that is still queued
		// returns at its null check.
		if (handler != null) {
			if (mTaskUpdateTime != null) {
				handler.removeCallbacks(mTaskUpdateTime);
			}
			if (mTaskAutoAccel != null) {
				handler.removeCallbacks(mTaskAutoAccel);
			}
			if (mTaskSmoothStart != null) {
				handler.removeCallbacks(mTaskSmoothStart);
			}
		}
		handler = null;
		bookFile = null;
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the pause and the back key goes through onClickBack. Both are
		// consumed, and every other key goes to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				switchPause();
				break;
			case KeyEvent.KEYCODE_BACK:
				onClickBack(null);
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Opens the full text view at the current position.
	 */
	public void onNavigation(View v) {
		onVisibleAllText();
	}

	/** Applies font settings chosen in the font dialog
	 * @param argumentsFromDialog
	 * @param tag_name
	 */
	@Override
	public void onOkButtonPressed(Bundle argumentsFromDialog, String tag_name) {
		// The dialog's size is stored plus 26 (−10 + 36). onSetFontProp subtracts the same amount,
		// so dialog value 10 corresponds to stored size 36.
		if (tag_name.equals("FontDialogTag")) {
			mPreferences.setFontSize(argumentsFromDialog
					.getInt("font_size")
					- 10 + 36);
			mPreferences.setFontTypeface(argumentsFromDialog
					.getInt("id_typeface"));
			setFont();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Help starts the tutorial, and the bookmark and contents items open the list activities.
		// Other items go to the default handling.
		int id = item.getItemId();

		switch (id) {
		case R.id.action_help:
			makeShowCase();
			break;
		case R.id.action_bookmarklist:
			onClickListBookmark(null);
			break;
		case R.id.action_TOC:
			onClickListChapter(null);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		// No chapter means onCreate stopped at a notice: there is no reading state to keep.
		if (curchapter == null) {
			super.onPause();
			return;
		}
		// Progress is saved and the running state recorded before the forced pause below changes
		// isReadPaused.
		if (rellaybase != null) {
			rellaybase.setKeepScreenOn(false);
		}
		addCurrentInfoToDb();
		// Only the first onPause after onResume records the state, so a later pass can't overwrite
		// it with the forced pause.
		if (isPauseReadBeforeOnPause == UNDEFINED) {
			isPauseReadBeforeOnPause = isReadPaused ? IS_PAUSED : 1;
		}
		mPreferences.setIsRunInfoVisible(isReadInfoVisible);
		setPause(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (curchapter == null) {
			return;
		}
		// Font settings may have changed while the screen was away, so they are reapplied at every
		// resume.
		setFont();
		isPauseReadBeforeOnPause = UNDEFINED;
		// The tutorial runs once: 500 ms after the first resume, and the preference is set after
		// it starts.
		if (!mPreferences.getViewTooltip()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					makeShowCase();
					mPreferences.setViewTooltip(true);
				}
			}, 500);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		addCurrentInfoToDb();
		Bundle saved_data = new Bundle();
		saved_data.putInt("id_chap", id_chapter);
		// prev_id_word is saved, so the recreated screen starts with the same portion. Exposure
		// and width are saved because onCreate restores them over the preference values.
		saved_data.putInt("id_word", prev_id_word);
		saved_data.putInt("stateBeforeFineTune", stateBeforeFineTune);
		saved_data.putInt("WO", currWidthReach);
		saved_data.putFloat("exposure", time);

		Fragment prevFragm = getSupportFragmentManager().findFragmentById(R.id.fine_tune_frgm);
		saved_data.putBoolean("isFineTuneVisible",
				null == prevFragm ? false : prevFragm.isVisible());
		boolean isPaused = true;
		// UNDEFINED means no state was recorded, IS_PAUSED means paused and 1
		// means running; the recorded value wins because onPause has already forced a pause.
		if (isPauseReadBeforeOnPause == UNDEFINED) {
			isPaused = isReadPaused;
		} else if (isPauseReadBeforeOnPause != IS_PAUSED) {
			isPaused = false;
		}
		saved_data.putBoolean("isReadPaused", isPaused);
		outState.putBundle("saved_data", saved_data);
		super.onSaveInstanceState(outState);
	}

	public void onSetColorSheme(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_set_colorsheme)
				.setSingleChoiceItems(R.array.color_sheme,
						mPreferences.getColorSheme(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choosing the current scheme again only closes the dialog. A
								// different one is stored and the activity is recreated to apply
								// it.
								if (which != mPreferences.getColorSheme()) {
									mPreferences.setColorSheme(which);
									Utils.recreateCompat(RunRead.this);
								}
								dialog.cancel();
							}
						});
		builder.create().show();
	}

	public void onSetCommonProp(View v) {
		// Request code 1023 makes onActivityResult rebuild the sensors from the possibly changed
		// settings.
		startActivityForResult(new Intent(this, PrefsEdit.class),
				1023);
	}

	public void onSetFontProp(View v) {
		FontDialogFrgm
				.newInstance(
						mPreferences.getFontTypeface(),
						mPreferences.getFontSize()
								- 36 + 10)
				.show(getSupportFragmentManager(), "FontDialogTag");
	}

	@Override
	public void onSignInSucceeded() {
		Toast.makeText(this, R.string.str_cloud_signin, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSignInFailed() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The screen view is reported before the null-chapter guard, so it is counted even when
		// nothing opened.
		TU.sendAScreen("RunRead");
		if (curchapter == null) {
			return;
		}

		// Settings are read again at every start, so changes made in the settings screen take
		// effect.
		isAutoAccel = mPreferences.isAutoAccel();
		isOneWordShow = mPreferences.isOneWordShow();
		punctiationPause = mPreferences.getPauseOnPunct();

		isSoftStartEnabled = mPreferences.isSoftStartEnabled();
		ssRate = mPreferences.getSSRate();
		ssPeriod = mPreferences.getSSPeriod();

		isOneWordShow |= mPreferences.getFastReadingMode() != 0;

		// While indexing runs, the receiver waits for its outcome. Otherwise the switch adds 1 for
		// the adaptive preference and 2 for loaded frequency files.
		if (IndexerService.getState() == IndexerService.eState.Working) {
			work_finished_reciever = new WorkFinished(this);
			registerReceiver(work_finished_reciever, WorkFinished.filter);
		} else {
			// 0 turns adaptive reading off. 1 and 2 call Utils.changeAdaptiveDelayMode with true
			// or false and wait for the indexer's status. 3 uses adaptive delays at once.
			switch ((mPreferences.isAdaptiveDelayEnabled() ? 1
					: 0)
					+ ((FreqTableFilesLoader.isAllFilesLoaded(this)) ? 2
					: 0)) {
				case 0:
					isAdaptiveReading = false;
					break;
				case 1:
					Utils.changeAdaptiveDelayMode(this, true);
					work_finished_reciever = new WorkFinished(this);
					registerReceiver(work_finished_reciever, WorkFinished.filter);
					break;
				case 2:
					isAdaptiveReading = false;
					Utils.changeAdaptiveDelayMode(this, false);
					work_finished_reciever = new WorkFinished(this);
					registerReceiver(work_finished_reciever, WorkFinished.filter);
					break;
				default: // 3: enabled and all files loaded
					isAdaptiveReading = true;
					if (wordDelays == null) {
						initWordDelays(curchapter);
					}
			}
		}
		setTimeText();

	}

	@Override
	public void onStop() {
		if (curchapter == null) {
			super.onStop();
			return;
		}

		// A receiver that is still waiting is dropped, and onStart registers a new one if needed.
		if (work_finished_reciever != null) {
			unregisterReceiver(work_finished_reciever);
			work_finished_reciever = null;
		}
		// If reading is still running, the time since the last start is added so the session total
		// is complete.
		if (!isReadPaused) {
			thisSessReadTime += (System.currentTimeMillis() - lastReadStart) / 1000;
		}
		// Totals and achievements are updated before the session counters are reset below.
		incReadChars(mPreferences.getTotalCharsReaded(),
				thisSessReadChars);
		incReadTime(mPreferences.getTotalTimeReaded(),
				thisSessReadTime);
		boolean isSaveCloudNeed = false;
		// Leaderboards get characters, seconds and characters per minute. 3000 characters in 120 s
		// gives 3000 / 2 = 1500.
		if (GameHelperFragment.isLoggedIn(gameHelper)) {
			isSaveCloudNeed = true;
			if (thisSessReadChars > 0) {
				Games.Leaderboards.submitScore(gameHelper.getApiClient(), getString(R.string.leaderboard_text_eaters_fastreading),
						thisSessReadChars);
			}
			if (thisSessReadTime > 0) {
				Games.Leaderboards.submitScore(gameHelper.getApiClient(), getString(R.string.leaderboard_experienced_readers_fastreading),
						thisSessReadTime);
				Games.Leaderboards.submitScore(gameHelper.getApiClient(), getString(R.string.leaderboard_reading_speed),
						Math.round(thisSessReadChars / (thisSessReadTime / 60.)));
			}
		}
		// Counters restart at zero, so the next start counts only new reading.
		thisSessReadChars = 0;
		thisSessReadTime = 0;

		super.onStop();
		// The cloud save runs after super.onStop and only when a games account was signed in.
		if (isSaveCloudNeed) {
			mPreferences.saveToCloudFinally(this);
		}
		// The book's cache is written, and old cache files are trimmed to C.CACHE_FILES_NUM.
		if (bookFile != null) {
			try {
				bookFile.saveCacheToFiles(this);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			aBookFile.cleanOldCacheFiles(
					C.CACHE_FILES_NUM, this);
		}
		// Removes every posted task and message, including the runner, the accelerator and the
		// soft start.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The toolbar's up arrow behaves like the back key.
		onClickBack(null);
		return super.onSupportNavigateUp();
	}

	/* Listens */
	@Override
	public void onUserBack() {
		// Reading resumes only after a pause that a sensor caused.
		if (isRunningWhenUserGone) {
			isRunningWhenUserGone = false;
			setPause(false);
		}
	}

	@Override
	public void onUserGone(int typeSensor) {

		// Only running reading is paused and marked. The first time each sensor pauses, a 10 s
		// snackbar asks whether to keep it.
		if (!isReadPaused) {
			isRunningWhenUserGone = true;
			setPause(true);
			switch (typeSensor) {
				case UserSensorFragment.PROXIMITY_SENSOR:
					// Yes records the confirmation. A timeout or swipe turns that sensor off and
					// also records it, so the question is not asked again.
					if (!mPreferences.isCloseSensorUsingConfirmed()) {
						SnackbarUtil.fixColorAndShow(this, Snackbar.make(findViewById(R.id.relLayTouch),
								R.string.str_keep_proximity_sensor_enabled,
								10000 // 10 sec
						)
								.setAction(android.R.string.yes, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mPreferences.setCloseSensorUsingConfirmed(true);
									}
								})
								.setCallback(new Snackbar.Callback() {
									@Override
									public void onDismissed(Snackbar snackbar, int event) {
										super.onDismissed(snackbar, event);
										if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT
												|| event == Snackbar.Callback.DISMISS_EVENT_SWIPE
												) {
											mPreferences.setCloseSensorEnabled(false);
											mPreferences.setCloseSensorUsingConfirmed(true);
										}
									}
								}));
					}
					break;

				case UserSensorFragment.MOTION_SENSOR: // accelerometer sleep timer
					if (!mPreferences.isAccelSensorUsingConfirmed()) {
						SnackbarUtil.fixColorAndShow(this, Snackbar.make(findViewById(R.id.relLayTouch),
								R.string.str_keep_sleep_timer_enabled,
								10000 // 10 sec
						)
										.setAction(android.R.string.yes, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mPreferences.setAccelSensorUsingConfirmed(true);
											}
										})
										.setCallback(new Snackbar.Callback() {
											@Override
											public void onDismissed(Snackbar snackbar, int event) {
												super.onDismissed(snackbar, event);
												if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT
														|| event == Snackbar.Callback.DISMISS_EVENT_SWIPE
														) {
													mPreferences.setAccelSensorEnabled(false);
													mPreferences.setAccelSensorUsingConfirmed(true);
												}
											}
										})
						);
					}
					break;
			}
		}


	}

	public void setFineTune(View v) {
		// The panel gets the current width and exposure when it is a FineTuneFrgm.
		Fragment fineTune = getSupportFragmentManager().findFragmentById(R.id.fine_tune_frgm);
		try {
			((FineTuneFrgm) fineTune).setParams(currWidthReach, time);
		} catch (ClassCastException ex) {
		}
		// The commit runs later, so isVisible below still reports the state before the toggle. A
		// hidden panel being shown records the reading state and pauses; a shown panel being
		// hidden restores that state.
		changeVisibility(fineTune, !fineTune.isVisible());
		if (!fineTune.isVisible()) {
			// remember whether reading was paused (0) or running (1)
			stateBeforeFineTune = isReadPaused ? 0 : 1;
			setPause(true);
		} else if (stateBeforeFineTune >= 0) {
			setPause(stateBeforeFineTune == 0 ? true : false);
		}
	}

	/** Applies font size and typeface from preferences to the text views
	 *
	 */
	private void setFont() {

		// font_propotions scales the surrounding text relative to the running text.
		TypedValue valueContainer = new TypedValue();
		getResources().getValue(R.dimen.font_propotions, valueContainer, true);
		float coeffTextSize = valueContainer.getFloat();

		Typeface tf = Typeface.SERIF;
		float abdappTextSize = 1.0f;

		// 0 and unknown values use serif and 1 sans serif. 2 loads a font from assets and enlarges
		// the running views by 1.2.
		switch (mPreferences.getFontTypeface()) {
		case 1: // Typeface.SANS_SERIF
			tf = Typeface.SANS_SERIF;
			break;

		case 2:
			tf = Typeface.createFromAsset(getAssets(), "fonts/14276.ttf");
			abdappTextSize = 1.2f;
			break;

		case 0:
		default:
			tf = Typeface.SERIF;
			break;

		}

		try {
			final int TEXT_SIZE = mPreferences.getFontSize();

			for (TextView tv : runTextViews) {
				if (tv != null) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE
							* abdappTextSize);
					tv.setTypeface(tf);
				}
			}
			// The surrounding lines use the resource factor instead of the typeface factor.
			topLines.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE
					* coeffTextSize);
			topLines.setTypeface(tf);
			botLines.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE
					* coeffTextSize);
			botLines.setTypeface(tf);

		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	private void setPause(boolean isPause) {
		setPause(isPause, false);
	}

	private void setPause(boolean isPause, boolean isVJustCall) {

		// Acts only on a real change. All three tasks are removed first, so none is ever queued
		// twice.
		if (isPause != this.isReadPaused) {
			handler.removeCallbacks(mTaskUpdateTime);
			handler.removeCallbacks(mTaskAutoAccel);
			handler.removeCallbacks(mTaskSmoothStart);
			if (!isPause) {
				// With soft start enabled, a new SmoothStarter sets its extra delay and is posted
				// ahead of the runner.
				if (isSoftStartEnabled) {
					handler.post(mTaskSmoothStart = new SmoothStarter(this, ssRate, ssPeriod));
				}
				// The runner is posted, so it runs after isReadPaused turns false below, and its
				// first portion counts read characters.
				handler.post(mTaskUpdateTime);
				pause = 0; // Что бы небыло подвисания при следующем запуске

				// The first speed-up comes 24 s after reading starts.
				if (isAutoAccel) {
					handler.postDelayed(mTaskAutoAccel, 24000);
				}
				// isVJustCall is set by the pinch-zoom listener, which pauses without switching
				// layouts.
				if (!isVJustCall) {
					makeUI_Read();
				}
				// The screen stays on only while reading.
				rellaybase.setKeepScreenOn(true);
				if (null != mUserSensors) {
					mUserSensors.setSensorsEnabled(!isPause);
				}
				lastReadStart = System.currentTimeMillis();
			} else {
				// Whole seconds of this reading stretch go into the session time.
				thisSessReadTime += (System
						.currentTimeMillis() - lastReadStart) / 1000;
				rellaybase.setKeepScreenOn(false);
				// a pause by the sensors keeps them listening, so the user's return reads on
				if (null != mUserSensors && !isRunningWhenUserGone) {
					mUserSensors.setSensorsEnabled(!isPause);
				}
				// A pause caused by sensors keeps them listening, so the user's return can resume
				// reading.
				printTxt(getResources().getString(R.string.Pause_str));
				if (!isVJustCall) {
					try {
						topLines.setText(SpanJustifier.JustifyCharSequence(getLines(false),	topLines));

						botLines.setText(SpanJustifier.JustifyCharSequence(getLines(true),	botLines));
					} catch (Exception e) {
					}

					makeUI_Pause();
				}
			}
			// Set last, after both branches have compared against the old value.
			this.isReadPaused = isPause;
		}
	}

	/** Show or hide stats about readed text
	 * @param isNeedToShow
	 */
	private void setRunInfoVisibility(boolean isNeedToShow) {
		// The info views are changed only when the requested state differs from the current one.
		if (isNeedToShow != isReadInfoVisible) {
			isReadInfoVisible = isNeedToShow;
			int visib = isReadInfoVisible ? View.VISIBLE : View.GONE;
			speedTextFrame.setVisibility(visib);
			text_readpersent.setVisibility(visib);
			progressbar_hor.setVisibility(visib);
		}
	}

	private void setTextToMain() {
		try {
			// Counts the words of the next portion and builds its text. A read past the chapter
			// end throws IndexOutOfBoundsException and goes to the catch.
			int idSize = getTextPortionWordCount(id_word, currWidthReach);
			CharSequence newVal = getPhrase(id_word, idSize, curchapter);
			final String[] txtPortionWords;
			txtPortionWords = new String[idSize];
			// Characters are counted only while reading. While paused the array entries stay null,
			// and wordDelays is not used.
			for (int i = 0; i < idSize; i++) {
				if (!isReadPaused) {
					String word = curchapter.getWord(id_word + i);
					thisSessReadChars += word.length();
					txtPortionWords[i] = word;
				}
			}

			// The adaptive delay for these words plus the delay for length and punctuation.
			pause =
					((wordDelays != null && !isReadPaused) ?
							wordDelays.CachedCalcAddDelay(txtPortionWords, (int)time) : 0)
							+ CalculatePauseFor(newVal, currWidthReach);

			publishStr(newVal.toString().trim());
			// prev_id_word marks the first word on screen, and id_word the next word to show.
			prev_id_word = id_word;
			id_word += idSize;
			updateInfo();

		} catch (IndexOutOfBoundsException e) {
			// chapter finished: go to the next one
			id_chapter++;
			// Past the last chapter, id_chapter stays at chapters.size() for TaskUpdateTime to
			// detect. Otherwise the next chapter loads, its first word becomes next, and the
			// chapter pause is waited before it.
			if (chapters.size() > id_chapter) {
				getNewChapter();
				this.pause = mPreferences.getChapPause();
				id_word = 0;
			}
		}

	}

	/** Set approved exposition time to text and preferences
	 * @param f new exposition time
	 * @return setted exposition time
	 */
	private float setTime(float f) {
		// Stores the clamped value, truncated to int, in preferences only when it changes, and
		// returns the current exposure.
		if ((f = refineTime(f)) != time) {
			mPreferences.setSpeedText((int) f);
			this.time = f;
		}
		return time;
	}

	private void setTimeText() {
		String tmpStr = null;
		if (isOneWordShow) {
			tmpStr = bannerStrWPM;
		} else {
			tmpStr = bannerStrCPM;
		}
		if (null != tmpStr) {
			// With time 250 and no soft start, the banner reads 240 words per minute. In
			// multi-word mode with width 10 it reads 2400 characters per minute.
			int wpmCount = Math.round(60 * 1000f / getCompoundDelay());
			wpmCount = isOneWordShow ? wpmCount : wpmCount * currWidthReach;
			String newVal = String.format(tmpStr, wpmCount);
			if (!newVal.equals(times.getText())) {
				times.setText(newVal);
			}
		}
	}

	/** Set approved width of text to show to preferences and values.
	 * @param width - candidate value
	 */
	private int setWO(int width) {
		// Clamps the width and writes it to preferences only when it changes, then returns the
		// current width.
		if ((width = refineWO(width)) != currWidthReach) {
			mPreferences.setWidthReach(width);
			currWidthReach = width;
		}
		return currWidthReach;
	}

	private void switchPause() {
		// A manual toggle clears the sensor mark, so a user coming back doesn't resume reading
		// that was paused by hand.
		isRunningWhenUserGone = false;
		setPause(!isReadPaused);
	}

	/**
	 * Switch between reading and pause UI with animation.
	 *
	 * @param toRead
	 *            <li> true hides controls for reading
	 *            <li> false shows controls and surrounding text
	 */
	@SuppressLint("NewApi")
	private void switchUI(boolean toRead) {
		// The transition begins before the visibility changes below, so those changes are
		// animated.
		TransitionSet transitions = getTransitionSet(toRead);
		TransitionManager.beginDelayedTransition(rellaybase, transitions);

		if (toRead) { // Скрыть элементы управления
			linlaybottombar.setVisibility(View.INVISIBLE);
			getSupportActionBar().hide();
			topLines.setVisibility(View.INVISIBLE);
			botLines.setVisibility(View.INVISIBLE);
			// While reading, the progress views show only if the info is visible.
			if (isReadInfoVisible) {
				text_readpersent.setVisibility(View.VISIBLE);
				progressbar_hor.setVisibility(View.VISIBLE);
			}

		} else { // Показать элементы управления
			getSupportActionBar().show();
			linlaybottombar.setVisibility(View.VISIBLE);
			topLines.setVisibility(View.VISIBLE);
			botLines.setVisibility(View.VISIBLE);
			// While paused, the progress views are hidden, and the surrounding text takes their
			// place.
			if (isReadInfoVisible) {
				text_readpersent.setVisibility(View.GONE);
				progressbar_hor.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Update progressBar and TextView on statusBar
	 */
	@SuppressLint("NewApi")
	private void updateInfo() {
		// Character offset of the next word within the chapter, or the chapter length once all
		// words are shown.
		final int previousWord = id_word < curchapter.getWordCount() ? curchapter.getOffsetForWord(id_word)
				: curchapter.getTextLen();
		// Position in the whole book: the chapter's start offset plus the offset inside it.
		final float absOfset = chapterOffset[id_chapter] + previousWord;
		final int chapLeft = curchapter.getTextLen() - previousWord;
		
		progressbar_hor.setProgress(Math.round(absOfset)); // absOfset
		readpercent = updateReadPercent();

		int minutes_left = 0;
		int minutes_left_inChap = 0;

		// One-word mode divides remaining characters by 60000 * 5.28 / time per minute instead of
		// using the width.
		if (isOneWordShow) {
			minutes_left = (int) Math.round((progressbar_hor.getMax() - absOfset)
					/ ((60. * 1000. * 5.28f) / time));

			minutes_left_inChap = (int) Math.round(chapLeft
					/ ((60. * 1000. * 5.28f) / time));
		} else {
			// Multi-word mode uses portions per minute times width. With 24000 characters left,
			// width 10 and time 250, that is 24000 / 2400 = 10 minutes.
			minutes_left = (int) Math.round((progressbar_hor.getMax() - absOfset)
					/ ((60. * 1000. * currWidthReach) / time)); // absOfset

			minutes_left_inChap = (int) Math.round(chapLeft
					/ ((60. * 1000. * currWidthReach) / time));
		}

		Spanned newValTextTmp;

		// The template is formatted and parsed as HTML only when a shown value changes.
		if (readpercent != old_Readpercent || minutes_left != old_remainMins
				|| minutes_left_inChap != old_remainMins_inChap) {
			String newVal = String.format(strReadProgressTemplate, readpercent, minutes_left,
					minutes_left_inChap);
			newValTextTmp = Html.fromHtml(newVal);
			text_readpersent.setText(newValTextTmp);

			old_Readpercent = readpercent;
			old_remainMins = minutes_left;
			old_remainMins_inChap = minutes_left_inChap;
		}
	}

	/** Calculate current progress of readable text.
	 * @return percent of text readed
	 */
	private int updateReadPercent() {
		// The word index is clamped to the last word, so a finished chapter uses its last word's
		// offset.
		int curChapLen =
				id_word < curchapter.getWordCount() ? id_word :
						curchapter.getWordCount() - 1;
		// With a chapter start of 5000, a word offset of 1000 and a total of 24000, this gives 25
		// percent.
		return Math.round(100.0f * (chapterOffset[id_chapter] + curchapter
				.getOffsetForWord(curChapLen)) / progressbar_hor.getMax());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Accepts the platform's RESULT_OK or C.REQUEST_CODE_OK. Each result sets the position,
		// loads the chapter, shows the portion and rebuilds the surrounding text.
		if ((resultCode == Activity.RESULT_OK)
				| (resultCode == C.REQUEST_CODE_OK)) {
			switch (requestCode) {
			case REQUEST_CODE_CHAPTER:
				start_chapter = false;
				// The chapter list returns an int, and reading starts at the chapter's first word.
				id_chapter = intent.getIntExtra("id_chap", 0);
				id_word = 0;
				getNewChapter();
				setTextToMain();
				try {
					topLines.setText(SpanJustifier.JustifyCharSequence(getLines(false),	topLines));
					botLines.setText(SpanJustifier.JustifyCharSequence(getLines(true),	botLines));
				} catch (Exception e) {
				}
				break;
			case REQUEST_CODE_BOOKMARK:
				start_bookmark = false;
				// Bookmarks return chapter and word as strings, which are parsed here.
				id_chapter = Integer.valueOf(intent.getStringExtra("id_chap"));
				id_word = Integer.valueOf(intent.getStringExtra("id_word"));
				getNewChapter();
				setTextToMain();
				try {
					topLines.setText(SpanJustifier.JustifyCharSequence(getLines(false),	topLines));
					botLines.setText(SpanJustifier.JustifyCharSequence(getLines(true),	botLines));
				} catch (Exception e) {
				}
				break;
			case REQUEST_CODE_ALLTEXT:
				id_chapter = intent.getIntExtra("id_chap", 0);
				id_word = intent.getIntExtra("id_word", 0);
				// The full-text screen may return the chapter contents. Only when it doesn't is
				// the chapter reloaded from the file.
				curchapter = intent.getParcelableExtra("ChapContents");
				if (curchapter == null) {
					getNewChapter();
				}
				setTextToMain();
				try {
					topLines.setText(SpanJustifier.JustifyCharSequence(getLines(false),	topLines));
					botLines.setText(SpanJustifier.JustifyCharSequence(getLines(true),	botLines));
				} catch (Exception e) {
				}
				break;
			// Returning from settings rebuilds the sensors from the new preferences.
			case 1023:
				initSensors();
				break;
			}
		}
	}

	public void onAddBookmark(View v) {

		// phrase is the portion on screen and prev_id_word its first word.
		ItemBookmark bookmark = new ItemBookmark(new String[] {
				Utils.getCurrentDate(), ID_ITEM,
				chapters.get(id_chapter).getName_section(), phrase,
				String.valueOf(readpercent), String.valueOf(id_chapter),
				String.valueOf(prev_id_word), "", NAME_FORGET_FILE, DIR_FORGET_FILE });
		// The chapter name comes from chapters.get(id_chapter), so id_chapter must be a valid
		// index here.
		dbHelper.addItemBookmark(bookmark);
		printAddBookmarkDialog(phrase);
	}

	@Override
	public void onChangeExp(float exposition) {
		// Fine-tune changes go through the clamping setter, and the banner is refreshed.
		setTime(exposition);
		setTimeText();
	}

	@Override
	public void onChangeWO(int width) {
		// Width changes are clamped the same way, and the banner is refreshed to the new
		// characters per minute.
		setWO(width);
		setTimeText();
	}

	/**
	 * Posts book completion to achievements and leaderboard and marks the
	 * book as fully read.
	 */
	private void postEndOfBook() {
		// The books total grows only when signed in. Each achievement whose required count is
		// above the total minus one gets a step.
		if (GameHelperFragment.isLoggedIn(gameHelper)) {
			String[] strIDs = { getString(R.string.achievement_bronze__read_2_books),
					getString(R.string.achievement_silver__read_5_books),
					getString(R.string.achievement_gold_read_10_books) };
			int[] requiredValues = { 2, 5, 10 };
			mPreferences.incTotalBookRead();
			incArchiviement(strIDs, requiredValues, 1, mPreferences.getTotalBookRead());
			Games.Leaderboards.submitScore(gameHelper.getApiClient(),
					getString(R.string.leaderboard_bookworms_fastreading),
					mPreferences.getTotalBookRead());
		}
		// onCreate resets the position to the start when a loaded readpercent is 100.
		readpercent = 100;
	}

	/**
	 * Opens the full text view at the current position
	 *
	 */
	private void onVisibleAllText() {
		Intent intent = new Intent(getApplicationContext(), getActivityClass(6));
		intent.putExtra("id_item", ID_ITEM);
		intent.putParcelableArrayListExtra("chapters_arr", chapters);
		intent.putExtra("id_chap", id_chapter);
		intent.putExtra("id_word", id_word);
		// The file of a book that is in no library (shared text)
		intent.putExtra("filename", NAME_FORGET_FILE);
		intent.putExtra("dirname", DIR_FORGET_FILE);
		intent.putExtra("Encoding", ENC_FORGET_FILE);
		intent.putExtra("BookType", book_type);

		// word_ids holds the indexes of the words on screen, counted from prev_id_word in the same
		// way as setTextToMain.
		int off = getTextPortionWordCount(prev_id_word, currWidthReach);
		int[] word_positions = new int[off];

		for (int i = 0; i < off; i++) {
			int id_word_currPage = prev_id_word + i;
			word_positions[i] = id_word_currPage;
		}

		intent.putExtra("word_ids", word_positions);
		startActivityForResult(intent, REQUEST_CODE_ALLTEXT);
	}

	private void printTxt(String txt) {
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets text to UI thread
	 *
	 * @param phraseA
	 */
	private void publishStr(String phraseA) {
		// Keeps the phrase for bookmarks, then writes it to the view for the current mode. Modes
		// outside 0 to 2 show nothing.
		this.phrase = phraseA; // keep last printed phrase
		switch (mReadingMode) {
			case 0: // filpper.showAt(0)
				text_torun.setText(phrase);
				break;

			case 1: // filpper.showAt(1)

				// Mode 1 splits the phrase around one center character. "reading" (7) gives "rea",
				// "d", "ing", and "window" (6) gives "wi", "n", "dow".
				String setLeft = "", setCenter = "", setRight = "";
				switch (phrase.length()) {
					case 0: // empty phrase
						break;

					case 1:
						setCenter = phrase;
						break;

					case 2:
						setCenter = phrase.substring(0, 1);
						setRight = phrase.substring(1);
						break;

					default:
						int middle = (phrase.length() / 2)
								- ((phrase.length() % 2 == 1) ? 0 : 1);
						setLeft = phrase.substring(0, middle);
						setCenter = phrase.substring(middle, middle + 1);
						setRight = phrase.substring(middle + 1);
						break;
				}

				rml_left.setText(setLeft);
				rml_center.setText(setCenter);
				rml_right.setText(setRight);

				// only longer phrases are scaled to fit both sides
				if (phrase.length() > 2) {
					// Both sides are reset to full scale and measured with the measuring view. The
					// factor is the smaller of the width ratios, capped at 1 and reduced by 5
					// percent when shrinking. Ratios of 0.8 and 0.9 give 0.76.
					rml_left.setTextScaleX(1f);
					float proportionScaleX = leftTVWidth
							/ Utils.getMTextWidth(textChecker, setLeft);
					proportionScaleX = proportionScaleX < 1f ? proportionScaleX
							: 1f;

					float scaleRIGHT = 1f;
					rml_right.setTextScaleX(scaleRIGHT);
					scaleRIGHT = rightTVWidth
							/ Utils.getMTextWidth(textChecker, setRight);
					proportionScaleX = scaleRIGHT < proportionScaleX ? scaleRIGHT
							: proportionScaleX;

					proportionScaleX = proportionScaleX < 1 ? proportionScaleX * 0.95f
							: proportionScaleX;

					// The same factor goes to every running view except the measuring view, so
					// later measurements stay at full scale.
					for (TextView tv : runTextViews) {
						if (tv != textChecker) { // don't scale textChecker
							tv.setTextScaleX(proportionScaleX);
						}
					}
				}
				break;

			case 2: // filpper.showAt(2);
				// The left-shifted view gets the phrase and an index: where the trimmed word
				// starts in the phrase plus the offset getSpritsLetter returns for it.
				frls.setText(phrase, phrase.indexOf(TextUtils.trimNonChar(phrase)) + TextUtils.getSpritsLetter(TextUtils
						.trimNonChar(phrase)));
				break;

			default:
				break;
		}
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * Set when a pinch paused running reading, so onScaleEnd resumes it.
		 */
		private boolean isNeedToStartAfter = false;
		/**
		 * 0 until the first pinch. The value then persists, and a later pinch starts from the
		 * width it left.
		 */
		private int newWidth = 0;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Each pixel of span change counts 0.05 characters, so a 20 px spread widens the
			// portion by one character, within the refineWO range.
			float distDelta = detector.getCurrentSpan()
					- detector.getPreviousSpan();
			float rate = 0.05f;

			float candidwWO = Math.round(distDelta * rate); // step: dxPixels =
															// 1

			if (newWidth == 0) {
				newWidth = RunRead.this.currWidthReach;
			}

			newWidth = RunRead.this.refineWO(newWidth + Math.round(candidwWO));

			RunRead.this.tv_ZoomText.setText(Integer.toString(newWidth));
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// The zoom overlay shows the current width. Reading is paused without switching
			// layouts.
			RunRead.this.rl_Zoom.setVisibility(View.VISIBLE);
			RunRead.this.tv_ZoomText.setText(Integer
					.toString(RunRead.this.currWidthReach));

			if (!RunRead.this.isReadPaused) {
				isNeedToStartAfter = true;
				RunRead.this.setPause(true, true);
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			RunRead.this.rl_Zoom.setVisibility(View.GONE);

			// Multi-word mode keeps the characters-per-minute rate, so new_time = time * newWidth
			// / oldWidth. Going from width 10 to 12 at time 300 gives 360 ms.
			float speed = 60 * 1000f / RunRead.this.time * RunRead.this.currWidthReach;
			float new_time = 60 * 1000f / (speed / newWidth);

			// One-word mode only records the width: exposure is unchanged, and the width is not
			// saved to preferences.
			if (RunRead.this.isOneWordShow) {
				RunRead.this.currWidthReach = newWidth;
			} else {
				RunRead.this.setWO(newWidth);
				RunRead.this.setTime(new_time);
				RunRead.this.setTimeText();
			}
			if (isNeedToStartAfter) {
				isNeedToStartAfter = false;
				RunRead.this.setPause(false, true);
			}
			super.onScaleEnd(detector);

		}
	}

	/* Usefull functions */
	/** Change visibility value of given fragment
	 * @param fSet - fragment to show or hide
	 * @param makeVisible - target state
	 */
	private void changeVisibility(Fragment fSet, boolean makeVisible) {
		// The commit is scheduled rather than applied at once, so the fragment's visibility
		// changes after this returns.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (makeVisible) {
			ft.show(fSet);
		} else {
			ft.hide(fSet);
		}
		ft.commit();
	}

	@SuppressLint("NewApi")
	private static int getTVWidthVals(TextView tv) {
		// Measured width minus the paddings. From API 17 the start and end paddings are subtracted
		// as well.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				? tv.getMeasuredWidth() - tv.getPaddingLeft()
				- tv.getPaddingRight() - tv.getPaddingEnd()
				- tv.getPaddingStart()
				: tv.getMeasuredWidth() - tv.getPaddingLeft()
						- tv.getPaddingRight();
	}

	/** Approve given value for acceptable minimum and maximum values
	 * @param totalT
	 * @return approved value
	 */
	private float refineTime(float totalT) {
		// Clamps into C.DEFA_MIN_EXP..C.DEFA_MAX_EXP; values at or beyond either bound become that
		// bound.
		totalT = totalT <= (C.DEFA_MIN_EXP) ? C.DEFA_MIN_EXP
				: totalT >= C.DEFA_MAX_EXP ? C.DEFA_MAX_EXP
				: totalT;
		return totalT;
	}

	/** Approve given value for acceptable minimum and maximu values
	 * @param candidwWO
	 * @return approved value
	 */
	private int refineWO(int candidwWO) {
		// Clamps into C.DEFA_MIN_WO..C.DEFA_MAX_WO in the same way.
		candidwWO = candidwWO <= C.DEFA_MIN_WO ? C.DEFA_MIN_WO
				: candidwWO >= C.DEFA_MAX_WO ? C.DEFA_MAX_WO
				: candidwWO;
		return candidwWO;
	}
	/* TransitionSwitcher*/
	// makeUI animations Realization.

	/** Default makeUI_Pause call wrapper
	 *
	 */
	private void makeUI_Pause() {
		switchUI(false);
	}

	/** Default makeUI_Read call wrapper
	 *
	 */
	private void makeUI_Read() {
		switchUI(true);
	}

	/** Returns the transition for switching to reading or to pause UI
	 * @param toRead true for reading, false for pause
	 */
	private static TransitionSet getTransitionSet(boolean toRead) {
		// The fade covers everything except the two bars, which slide instead. The toolbar slides
		// from the top and the bottom bar from the bottom, for 166 ms after a 166 ms delay.
		Transition mFade1 = new Fade();
		mFade1.excludeTarget(R.id.ms_toolbar, true);
		mFade1.excludeTarget(R.id.linlaybottolbar, true);
		mFade1.setDuration(166L);

		Transition mMoveUp1 = new Slide(Gravity.TOP);
		mMoveUp1.addTarget(R.id.ms_toolbar);

		Transition mMoveDown1 = new Slide(Gravity.BOTTOM);
		mMoveDown1.addTarget(R.id.linlaybottolbar);

		TransitionSet mCommonAnimation1 = new TransitionSet();
		mCommonAnimation1.addTransition(mMoveUp1);
		mCommonAnimation1.addTransition(mMoveDown1);
		mCommonAnimation1.setDuration(166);
		mCommonAnimation1.setStartDelay(166);

		// Both static sets are built on the first call and reused afterwards, so the transitions
		// made by later calls go unused. The two sets share the same children.
		if (mToReadTransition == null) {
			mToPauseTransition = new TransitionSet();
			mToReadTransition = new TransitionSet();
			mToReadTransition.addTransition(mCommonAnimation1);
			mToReadTransition.addTransition(mFade1);
			mToPauseTransition.addTransition(mFade1);
			mToPauseTransition.addTransition(mCommonAnimation1);

		}
		return toRead ? mToReadTransition : mToPauseTransition;
	}

}
