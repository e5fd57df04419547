/*
 * Displays one book page by page in a single activity, reading its chapter list and saved position
 * from the intent extras and the items database. Each chapter is turned into a PageSplitter that
 * divides its text into pages sized to the main TextView. Splitters are kept in an LRU cache whose
 * key includes the chapter index, font and view size. The first chapter is loaded by
 * PageViewInitLoader. Later chapter changes go through LoadChapter or the ChapterLoader task,
 * while splitterRunner jobs on a thread pool prepare neighbouring and linked chapters ahead of
 * time. A seek bar measures the position in characters across the whole book, and the reading
 * position is written back to the database on pause.
 */
package com.velvirix.visiblealltext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.example.games.basegameutils.GameHelper;
import com.miverix.gameservices.GameHelperFragment;
import com.miverix.tracking.TU;
import com.miverix.util.ArrComp;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.bookmark.ItemBookmark;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.fragments.FontDialogFrgm;
import com.velvirix.fragments.OkButtFragmListener;
import com.velvirix.fragments.PVOptionsFrgm;
import com.velvirix.leksem.Chapter;
import com.velvirix.parsers.ChaptersEntry;
import com.velvirix.parsers.aBookFile;
import com.velvirix.preferences.C;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.store.Item;
import com.velvirix.util.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PageView extends AppCompatActivity
		implements GameHelper.GameHelperListener, OkButtFragmListener {

	/**
	 * Positions saved before an in-book link jump. openLink pushes them, the BACK key in onKeyDown
	 * pops them, and the stack goes into the saved-state bundle so it survives recreation.
	 */
	private Stack<TextPosition> backStack; // store links in page
	private TextView mTextView;          // Main TextView
	private SeekBar seekbarAllText;        // SeekBar includes info about all book
	private TextView seekBarText;        // Text near SeekBar
	private GameHelperFragment gameHelper;
	/**
	 * Index of the first word on the shown page. setPageContent recomputes it, and it is what gets
	 * stored, so the position survives a re-pagination with a different font.
	 */
	private int id_word;                // current rended word
	private int id_chap;                // current rended chapter

	private MyPreferences prefs;

	private aBookFile mBookFile;            // Book File for extract chapters
	private Chapter mCurChapter;            // Current readed chapter

	private ItemsOpenHelper db;
	// Shows read percent and chapter name
	private TextView statusLine;

	private String ID_ITEM;                // book ID
	private String NAME_FORGET_FILE;
	private String DIR_FORGET_FILE;

	// Cache of chapters splitters
	// we need cache for two, three chapters, because we can need load it again
	// Chapter like <String, chapSplitter>
	private LruCache<String, PageSplitter> splitterCache;

	// cache of animations for transition between pages
	private SparseArray<Animation> animCache;

	/**
	 * Index of the shown page within mSplitter; changePage steps it and compares the new value
	 * against it.
	 */
	private int id_page;            // current rended page
	/**
	 * Starting offset of each chapter on the seek bar's character scale. Adding a chapter offset
	 * to a word's offset inside that chapter gives the seek bar progress; the tracker's binary
	 * search needs these values in ascending order.
	 */
	private int[] chapOffsets;
	/**
	 * Blocks one fling direction in onFling: 1 ignores horizontal flings and 0 ignores vertical
	 * ones, while any other value accepts both.
	 */
	private int paging_mode;
	/**
	 * When 1, the volume keys turn pages in onKeyDown; other values leave the keys to the system.
	 */
	private int key_mode;
	private AnimatedImageView mDummyImage;            // image of the previous page
	private View linlayseekbaralltext;            // information line in bottom of window
	private ViewSwitcher mViewSwitcher;            // container that load mainText
	/**
	 * Pages the current chapter; LoadChapter and ChapterLoader replace it together with
	 * mCurChapter and id_chap.
	 */
	private PageSplitter mSplitter;

	/**
	 * Every runner submitted by cacheChapter, kept so onStop can flag them all to stop and then
	 * clear the list.
	 */
	private ArrayList<splitterRunner> runnersList;

	/**
	 * Created on the first cacheChapter call and shut down in onDestroy.
	 */
	ExecutorService cacheExecutor = null;        // pool of splitRunners

	// chapters from database
	private ArrayList<ChaptersEntry> mChapters = new ArrayList<ChaptersEntry>();

	private final int REQUEST_CODE_CHAPTER = 1;
	private final int REQUEST_CODE_BOOKMARK = 2;
	/**
	 * View ids hidden on the bottom bar at the end of onCreate.
	 */
	private int[] disableView = new int[] {
			R.id.botBar_navButton,
	};
	/**
	 * Shown by onDoubleTap while the text is re-split for the new view height; dismissed once that
	 * work succeeds.
	 */
	private ProgressDialog plsWait = null;

	@Override
	public void onSignInFailed() {
		return;
	}

	@Override
	public void onSignInSucceeded() {
		Toast.makeText(PageView.this, R.string.str_cloud_signin,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * One-time background load started from onCreate that reads the saved chapter and builds its
	 * splitter behind a non-cancelable progress dialog, then shows the page on the UI thread.
	 */
	private static class PageViewInitLoader
			extends AsyncTask<Void, Void, Bundle>
	{
		WeakReference<PageView> mWRParent;
		private ProgressDialog mProgress;

		PageViewInitLoader(PageView activity) {
			mWRParent = new WeakReference<PageView>(activity);
		}

		@Override
		protected Bundle doInBackground(Void... arg0) {
			// If the activity has already been collected, nothing is loaded and a null bundle is
			// returned, so onPostExecute shows nothing.
			PageView activity = mWRParent.get();
			Bundle res = null;
			if (activity != null)
			{
				String errStr = null;
				try {
					// After deleting some chapter, 
					// id_chap can be more that number of chapters

					if (activity.id_chap >= activity.mChapters.size())
					{
						activity.id_chap = activity.mChapters.size() - 1;
					}
					// get current chapter
					activity.mCurChapter =
							activity.mBookFile.getNextChapter(
									activity.mChapters.get(activity.id_chap),
									activity);

					// Clamps the saved word to the chapter; a chapter of 500 words with a stored
					// id_word of 620 resumes at word 499.
					if (activity.id_word >= activity.mCurChapter.getWordCount())
					{
						activity.id_word = activity.mCurChapter.getWordCount() - 1;
					}
				} catch (OutOfMemoryError e)
				{
					errStr = activity.getString(R.string.str_not_enough_memory);
					com.crashlytics.android.Crashlytics.logException(e);
				} catch (IOException e)
				{
					errStr = activity.getString(R.string.str_cantread);
					com.crashlytics.android.Crashlytics.logException(e);
				} catch (Exception e)
				{
					errStr = activity.getString(R.string.str_unexpected_error);
					com.crashlytics.android.Crashlytics.logException(e);
				}
				if (errStr == null) {
					// Retries every 100 ms for as long as getSplitter throws NotReadyException.
					// The loop is left only by success or by an interrupt, which is reported as an
					// error.
					while (true) {
						try {
							activity.mSplitter = activity.getSplitter(
									activity.mCurChapter,
									activity.id_chap, activity.mTextView);
							res = new Bundle();
							res.putBoolean("isSuccess", true);
							break;
						} catch (NotReadyException e) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								res = new Bundle();
								res.putString("Error_msg", "Load interrupted");
								return res;
							}
						}
					}
				} else {
					res = new Bundle();
					res.putString("Error_msg", errStr);
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(Bundle result)
		{
			super.onPostExecute(result);
			PageView activity = mWRParent.get();
			if (activity != null)
			{
				// The result is null only when the activity was gone during the background phase;
				// the dialog is still dismissed below.
				if (result != null)
				{
					boolean isSuccess =
							result.getBoolean("isSuccess", false);
					if (result.containsKey("Error_msg"))
					{
						Utils.showErrorAndFinish(activity, result.getString("Error_msg"));
					} else if (isSuccess)
					{
						try {
							// id_chap already equals the loaded chapter here, so chapterChange
							// skips LoadChapter and uses the mSplitter set in the background.
							// runCachingProcess must follow this call because it relies on the
							// same state.
							activity.chapterChange(activity.id_chap, activity.id_word);
							activity.runCachingProcess();

						} catch (Throwable th)
						{
							com.crashlytics.android.Crashlytics.logException(th);
							Utils.showErrorAndFinish(activity, R.string.str_unexpected_error);
						}
					}
				}
				try {
					// Dismissing a dialog of a finishing activity can throw, so the check is
					// paired with a catch that only logs.
					if (mProgress != null && mProgress.isShowing()
							&& !activity.isFinishing() && !activity.isChild()) {
						mProgress.dismiss();
					}
				} catch (Throwable th) {
					com.crashlytics.android.Crashlytics.logException(th);
				}
				mProgress = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PageView activity = mWRParent.get();
			if (activity != null)
			{
				mProgress = new ProgressDialog(activity);
				mProgress.setIndeterminate(true);
				mProgress.setCancelable(false);
				mProgress.setMessage(activity.getString(R.string.WaitPleaseStr));
				mProgress.show();
			}
		}
	}

	/**
	 * This class implements AsyncTask for Loading chapter into memory,
	 * with using weak refference for Acrivity
	 */
	protected static class ChapterLoader
			extends AsyncTask<Integer, Void, String>
			implements DialogInterface.OnCancelListener {

		private final WeakReference<PageView> mWParent;
		private final OnExecutePhaseListener mPhaseListener;
		private ProgressDialog progressDialog;
		/**
		 * Passed back unchanged to the listener so it can tell tasks apart; loadChapterAsync
		 * always uses 0.
		 */
		private final int taskID;

		/**
		 * @param listener - null listener with no actions, specified for tasks,
		 *                 which need no action in onPreExecute and
		 *                 onPostExecute methods
		 * @param taskID   - special unique ID
		 */
		ChapterLoader(PageView activity, OnExecutePhaseListener listener,
					  int taskID) {
			mWParent = new WeakReference<PageView>(activity);
			mPhaseListener = listener;
			this.taskID = taskID;
		}

		/**
		 * Return the error message in case of exception, null - otherweise
		 * if parent for some reason is no more available, return null
		 * so be careful
		 */
		@Override
		protected String doInBackground(Integer... param) {
			if ((param != null) && (param.length > 0) && param[0] != null) {
				int key = param[0];
				PageView activity = mWParent.get();
				if (activity != null) {
					// Uses the same key format as LoadChapter and the runners, so a chapter that a
					// runner already split is reused instead of read again.
					PageSplitter tmpSplitter =
							activity.splitterCache.get(activity.getSplitterName(key, activity.mTextView));
					if (tmpSplitter == null) {
						try {
							Chapter chapter =
									activity.mBookFile.getNextChapter(
											activity.mChapters.get(key), activity);

							tmpSplitter = new PageSplitter(chapter,
									activity.mTextView);
							// put the new splitter into the cache
							activity.splitterCache.put(
									activity.getSplitterName(key, activity.mTextView),
									tmpSplitter);
						} catch (OutOfMemoryError e)
						{
							com.crashlytics.android.Crashlytics.logException(e);
							// Each failure returns a message instead of throwing; onPostExecute
							// then shows it and finishes the activity. A null return means
							// success.
							return activity.getString(R.string.str_not_enough_memory,
									activity.NAME_FORGET_FILE, activity.NAME_FORGET_FILE);
						} catch (IOException e)
						{
							com.crashlytics.android.Crashlytics.logException(e);
							return activity.getString(R.string.str_cantread);
						} catch (Throwable e)
						{
							com.crashlytics.android.Crashlytics.logException(e);
							return activity.getString(R.string.str_unexpected_error);
						}
					}
					// a load cancelled with its dialog leaves the chapter on screen in place
					if (!isCancelled()) {
						activity.mCurChapter = tmpSplitter.getChapter();
						activity.mSplitter = tmpSplitter;
						activity.id_chap = key;
					}
				}
			}
			return null;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
			// listener never runs and no page change or animation happens.
			this.cancel(true);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			PageView parent = mWParent.get();
			if (parent != null)
			{
				// progressDialog exists only when the parent was still alive in onPreExecute; the
				// parent check above covers the usual case.
				if (progressDialog.isShowing()
						&& !parent.isFinishing())
				{
					progressDialog.dismiss();
				}
				progressDialog = null;
				if (result != null)
				{
					Utils.showErrorAndFinish(parent, result);
				} else
				{
					if (mPhaseListener != null)
					{
						mPhaseListener.onPostExecute(parent, taskID);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PageView parent = mWParent.get();
			if (parent != null)
			{
				if (mPhaseListener != null)
				{
					mPhaseListener.onPreExecute(parent, taskID);
				}
				// The dialog stays cancelable, so pressing back while it shows reaches onCancel
				// and cancels the load.
				progressDialog = new ProgressDialog(parent);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(parent.getString(R.string.WaitPleaseStr));
				progressDialog.setOnCancelListener(this);
				progressDialog.show();
			}
		}

		// Callbacks for the phases of ChapterLoader
		interface OnExecutePhaseListener
		{
			void onPreExecute(PageView activity, int taskID);

			void onPostExecute(PageView activity, int taskID);
		}
	}

	/**
	 * Special class to cache chapters splitters in background process
	 */
	protected class splitterRunner
			implements Runnable {
		/**
		 * Index into mChapters of the chapter this runner prepares.
		 */
		private int mKey;

		private boolean isFinishNow = false;

		splitterRunner(int key) {
			mKey = key;
		}

		@Override
		public void run() {
			// The flag is read before and after the chapter is read, so a runner stopped in onStop
			// skips building the splitter. It does not interrupt a read that is already running.
			if (isFinishNow) return;
			try {

				Chapter oChapter =
						mBookFile.getNextChapter(
								mChapters.get(mKey),
								PageView.this);
				if (isFinishNow) {
					return;
				}
				// The splitter is measured against the text view as it is now, and its cache key
				// records the same size and font. A later font or size change therefore produces a
				// different key.
				PageSplitter chapSplitter = new PageSplitter(oChapter, mTextView);
				splitterCache.put(getSplitterName(mKey, mTextView),
						chapSplitter);
			} catch (Exception e) {
				e.printStackTrace();
				com.crashlytics.android.Crashlytics.logException(e);
				return;
			}
		}

		void setFinishNow(boolean finishNow)
		{
			isFinishNow = finishNow;
		}
	}

	static class URLClickSpan extends URLSpan {
		WeakReference<PageView> mWRParent;

		URLClickSpan(String url, PageView parent) {
			super(url);
			mWRParent = new WeakReference<PageView>(parent);
		}

		/**
		 * A span rebuilt from a Parcel has no activity, so its onClick does nothing.
		 */
		URLClickSpan(Parcel src) {
			super(src);
			mWRParent = new WeakReference<PageView>(null);
		}


		public static final Parcelable.Creator<URLClickSpan> CREATOR
				= new Parcelable.Creator<URLClickSpan>() {

			@Override
			public final URLClickSpan createFromParcel(Parcel in) {
				return new URLClickSpan(in);
			}

			@Override
			public final URLClickSpan[] newArray(int size) {
				return new URLClickSpan[size];
			}
		};

		// external URLs are opened by the system, other links inside the book
		@Override
		public void onClick(android.view.View widget) {
			PageView pageView = mWRParent.get();
			if (pageView != null)
			{
				// Records the click time so that onSingleTapConfirmed ignores the same tap for the
				// next second and does not toggle the bottom bar.
				pageView.urlTouchTime = System.currentTimeMillis();
				final String urlStr = getURL();
				if (urlStr == null) return;

				// Only the external-URL test uses the lower-cased form; internal links are passed on
				// as written, since the href lookup is case-sensitive.
				final String lowCUrl = urlStr.toLowerCase();
				if (ArrComp.strStartsWith(lowCUrl, 1,
						C.EXTERNAL_URLS))
				{
					super.onClick(widget);
				} else
				{
					pageView.openLink(urlStr);
				}
			}
		}
	}

	/**
	 * Starts at 0, so the one-second window in onSingleTapConfirmed never matches before the first
	 * link click.
	 */
	private long urlTouchTime = 0L;

	/* Touch the text field to change application modes */

	private GestureDetector.OnGestureListener
			mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		MotionEvent lastDownEvent = null;

		@Override
		public boolean onDown(MotionEvent event) {
			lastDownEvent = event;
			// Returning false lets the touch listener report ACTION_DOWN as unhandled, so the
			// TextView still receives it and LinkMovementMethod can process link taps.
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// ignore taps right after a link was clicked
			if (Math.abs(urlTouchTime - System.currentTimeMillis()) < 1000) {
				return false;
			}
			// A bar that is not GONE slides out and becomes GONE; a GONE bar slides in and becomes
			// VISIBLE.
			int curvisibility = linlayseekbaralltext.getVisibility();
			int newvis = View.VISIBLE;
			int animation = R.anim.downside_in;
			if (curvisibility != View.GONE) {
				animation = R.anim.downside_out;
				newvis = View.GONE;
			}
			linlayseekbaralltext.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
					animation));
			linlayseekbaralltext.setVisibility(newvis);

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			ActionBar sabar = getSupportActionBar();
			boolean isShown =
					sabar.isShowing();

			// The height before the toolbar toggle is recorded, because the runnable below waits
			// for the layout to change it before re-paginating.
			final int lastMainTV_Height =
					mTextView.getHeight();
			if (isShown) {
				sabar.hide();
			}
			else {
				sabar.show();
			}
			prefs.setPVToolBarVisible(!isShown);
			plsWait = new ProgressDialog(PageView.this);
			plsWait.setIndeterminate(true);
			plsWait.setMessage("Please wait");
			plsWait.show();
			final Handler h = new Handler();
			// Checks every 50 ms until the text view's height differs from the recorded one. It
			// then rebuilds the splitter for the new size, which gives a new cache key, and
			// returns to the same word.
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					// bar visibility changed
					// so we need test height of mainWindow
					if (mTextView.getHeight() != lastMainTV_Height) {

						try {
							mSplitter = getSplitter(
									mCurChapter,
									id_chap, mTextView);
							chapterChange(id_chap, id_word);

							runCachingProcess();
							if (plsWait != null) {
								plsWait.dismiss();
								plsWait = null;
							}
						} catch (NotReadyException e)
						{
						}
					} else {
						h.postDelayed(this, 50);
					}
				}
			};
			h.postDelayed(r, 50);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			// Example: velocityX -800 and velocityY 200 give a horizontal fling, and the negative
			// X velocity means the next page. A vertical fling with negative Y velocity also turns
			// forward.
			float dX = velocityX >= 0 ? velocityX : -velocityX;
			float dY = velocityY >= 0 ? velocityY : -velocityY;
			boolean horizontal_fling = dX > dY;
			boolean nextPage = horizontal_fling ? velocityX < 0 : velocityY < 0;
			// Flings are ignored until the first splitter exists and in the direction that
			// paging_mode blocks.
			if ((mSplitter != null) &&
					!(horizontal_fling && (paging_mode == 1)
							|| (!horizontal_fling) && (paging_mode == 0)))
			{
				changePage(nextPage, horizontal_fling);
				return true;
			}
			return false;
		}
	};

	protected Class<?> getActivityClass(int id)
	{
		return Utils.getActitity(id);
	}

	/**
	 * Example: progress 2500 of max 10000 gives 25.0.
	 */
	public float getPercent() {
		return 100.0F * seekbarAllText.getProgress()
				/ seekbarAllText.getMax();
	}

	private void showErrMess(int errStrId) {

		AlertDialog.Builder builder =
				new AlertDialog.Builder(PageView.this);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.ErrorStr)
				.setMessage(errStrId)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PageView.this.finish();
					}
				});
		builder.create().show();
	}

	// Call Activity with results
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Results other than RESULT_OK, such as a cancelled list, change nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_BOOKMARK:
					String id_chap =
							data.getStringExtra("id_chap");
					String id_word =
							data.getStringExtra("id_word");

					// The bookmark screen returns both positions as strings, so they are parsed
					// here. The chapter list returns an int chapter and always opens that chapter
					// at word 0.
					chapterChange(Integer.valueOf(id_chap), Integer.valueOf(id_word));
					break;
				case REQUEST_CODE_CHAPTER:
					int id_chapWoCast =
							data.getIntExtra("id_chap", 0);
					chapterChange(id_chapWoCast, 0);
					break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * replace active SeekBar changeListener to own
	 * using PageView parameters
	 */
	private void addSBTracker(SeekBar seekBar) {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mCurChapter != null)
				{
					updateStatusLines(progress, mCurChapter.getName());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// load new chapter or set new page
				int newProgress = seekBar.getProgress();
				// Example with offsets {0, 1000, 2500} and progress 1800: binarySearch returns -3
				// (insertion point 2), and -(-3) - 2 = 1 selects chapter 1. An exact hit such as
				// 1000 returns 1 directly.
				int new_id_chap = Arrays.binarySearch(chapOffsets,
						newProgress);
				if (new_id_chap < 0) {
					// this is number of current chapter
					new_id_chap = -new_id_chap - 2;
				}
				if (new_id_chap != id_chap) {
					try {
						LoadChapter(new_id_chap);
					} catch (Exception e) {
						showErrMess(R.string.BadStructureStr);
					}
					id_chap = new_id_chap;
				}
				// The offset inside the chosen chapter, 1800 - 1000 = 800 in the example, is
				// turned into the page that holds it.
				int curChapOffset = newProgress -
						chapOffsets[new_id_chap];
				id_page = mSplitter
						.getPageForOffset(curChapOffset);
				id_word = mSplitter.getFirstWordForPage(id_page);
				setPageContent(id_page);
			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences and the color scheme are set up before super.onCreate and setContentView, so
		// they are in place when the layout is inflated.
		prefs = new MyPreferences(this);
		Utils.setColorScheme(this, prefs);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_pageview);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.ms_toolbar);
		setSupportActionBar(toolbar);
		ActionBar sAbar = getSupportActionBar();
		sAbar.setDisplayHomeAsUpEnabled(true);
		// the toolbar stays as the last double tap left it
		if (!prefs.getPVToolBarVisible()) sAbar.hide();

		paging_mode = prefs.getPagingMode();
		key_mode = prefs.getKeyMode(0);
		db = new ItemsOpenHelper(PageView.this);
		backStack = new Stack<TextPosition>();
		if (prefs.getGplusStatus() == 1) {
			gameHelper =
					GameHelperFragment.getGameHelperFragment(this);
		}
		mViewSwitcher = (ViewSwitcher) findViewById(
				R.id.vs_allTextMain);
		mDummyImage = (AnimatedImageView) findViewById(
				R.id.dummyView);
		linlayseekbaralltext = this.findViewById(
				R.id.linlayseekbaralltext);
		// maxMemory is in bytes, so kb is the heap limit in kilobytes. A 64 MB heap gives 65536 /
		// 10 = 6553 KB. sizeOf counts a splitter in kilobytes, at about four bytes a character of
		// its chapter: the text, the word tables and the line layout.
		int kb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		splitterCache =
				new LruCache<String, PageSplitter>(kb / 10) {
					@Override
					protected int sizeOf(String key, PageSplitter value) {
						return value.getChapter().getTextLen() / 256 + 1;
					}
				};
		mTextView = (TextView) this.findViewById(
				R.id.tv_main);

		// touch event for changing app modes
		mTextView.setOnTouchListener(new View.OnTouchListener() {
			// All touches on the text go through the gesture detector, which drives the tap,
			// double-tap and fling handlers above.
			private final GestureDetectorCompat gestDetector =
					new GestureDetectorCompat(PageView.this, mGestureListener);

			public boolean onTouch(View v, MotionEvent event)
			{
				return gestDetector.onTouchEvent(event);
			}

		});
		mTextView.setLinksClickable(true);
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());

		Bundle b = this.getIntent().getExtras();

		// The chapter list comes from the intent when present; otherwise it is read from the
		// database further down.
		mChapters = b.getParcelableArrayList("chapters_arr");


		seekBarText = ((TextView) this.findViewById(
				R.id.text_readpersent_alltext));
		statusLine = (TextView) this.findViewById(
				R.id.tv_status_line);
		ID_ITEM = b.getString("id_item");

		Item currentItem = db.getItem(ID_ITEM);
		NAME_FORGET_FILE = currentItem.getFile_name();
		DIR_FORGET_FILE = currentItem.getFile_dir();
		String encoding = currentItem.getEncoding();

		try {
			mBookFile = aBookFile.getBookFile(
					this, DIR_FORGET_FILE,
					NAME_FORGET_FILE,
					currentItem.getBookType(),
					encoding);

		} catch (Exception e) {
			// On failure the error dialog is shown, but onCreate goes on, and the activity
			// finishes when the dialog's button is pressed.
			showErrMess(R.string.NoFilesStr);
		}
		seekbarAllText = (SeekBar) findViewById(
				R.id.seekbar_alltext);

		if (mChapters == null) mChapters =
				db.getChapters(ID_ITEM);

		// The seek bar counts characters over the whole book, and chapOffsets maps chapters onto
		// that scale.
		int max = aBookFile.getAllChaptersLength(mChapters);
		seekbarAllText.setMax(max);
		addSBTracker(seekbarAllText);
		chapOffsets = aBookFile.getCharsOffsets(mChapters);
		if (savedInstanceState != null)
		{
			id_word = savedInstanceState.getInt("id_word", 0);
			id_chap = savedInstanceState.getInt("id_chap", 0);
			TextPosition[] backstack;
			try {
				// A restored array can arrive as a plain Parcelable[], which fails this cast. Its
				// elements are then copied one by one, and a failed copy leaves null slots that
				// the loop below skips.
				backstack = (TextPosition[]) savedInstanceState.
						getParcelableArray("backstack");
			} catch (ClassCastException ex) {
				Parcelable[] tmp =
						savedInstanceState.getParcelableArray("backstack");
				backstack = new TextPosition[tmp.length];
				try {
					System.arraycopy(tmp,
							0,
							backstack,
							0,
							tmp.length);
				} catch (Exception e) {
				}
			}
			for (TextPosition ttp : backstack)
			{
				if (ttp == null) continue;
				backStack.add(ttp);
			}

		} else {
			// A position given in the intent, for example from a bookmark, takes precedence over
			// the position stored for the item.
			id_word = Integer.parseInt(b.containsKey("id_word") ?
					b.getString("id_word") :
					currentItem.getId_word());
			id_chap = Integer.parseInt(b.containsKey("id_chap") ?
					b.getString("id_chap") :
					currentItem.getId_chapter());
		}
		sAbar.setTitle(currentItem.getTitle());
		setFontAndSize(prefs.getFontTypefaceAlltext(),
				prefs.getFontSizeAllText());
		new PageViewInitLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[]{null, null});

		// The help pages open by themselves only until onClickInfo has marked them as shown once.
		if (!prefs.getIsHelpShown(0))
		{
			onClickInfo(null);
		}
		// hide unused buttons from Bottom Bar
		for (int vid : disableView)
		{
			findViewById(vid)
					.setVisibility(View.GONE);
		}
	}

	@Override
	public  boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.pageview_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Used for load chapter in different threads and if need some
	 * other async actions
	 *
	 * @param newChaper    - new chapper number to load
	 * @param newPageID    - new page
	 * @param mInAnimation - phase show animation for loadin mainTextView in
	 *                     different thread
	 */
	private void loadChapterAsync(int newChaper, final int newPageID,
								  final Animation mInAnimation,
								  final Animation mOutAnimation) {
		// Loads another chapter behind a progress dialog. After it succeeds, the listener picks
		// the page, snapshots the old page into the dummy image, sets the new text and plays the
		// transition.
		ChapterLoader mChapReader = new
				ChapterLoader(this,
				new ChapterLoader.OnExecutePhaseListener() {

					@Override
					public void onPreExecute(PageView activity, int taskID) {
					}

					@Override
					public void onPostExecute(PageView activity, int taskID) {
						if (activity != null) {
							// -1024 comes from changePage when stepping back past a chapter's
							// first page; it resolves to the last page of the chapter just loaded.
							if (newPageID == -1024)
							{
								activity.id_page = mSplitter.getPagesCount() - 1;
							} else
							{
								activity.id_page = newPageID;
							}
							prepareSwitcher(activity.mViewSwitcher,
									activity.mDummyImage, activity.mTextView);
							activity.setPageContent(activity.id_page);
							animatePageChanging(mInAnimation, mOutAnimation, activity.mViewSwitcher);
						}
					}
				}, 0);
		// The serial executor runs chapter loads one after another in the order they were
		// requested.
		mChapReader.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, newChaper);
	}

	private static void prepareSwitcher(ViewSwitcher switcher, AnimatedImageView dummy,
										TextView realTV) {
		// Snapshots the current text into a bitmap shown by the dummy image, then flips the
		// switcher. It must run before setPageContent so that the snapshot holds the old page. At
		// 720 x 1200 pixels, RGB_565 takes 2 bytes each, about 1.7 MB.
		int tvHeight = switcher.getHeight();
		int tvWidth = switcher.getWidth();
		try {

			// we need this, because there is no easy way of copying view to back drawable
			Bitmap bitmap =
					Bitmap.createBitmap(tvWidth,
							tvHeight,
							Bitmap.Config.RGB_565);
			Canvas mCanvas = new Canvas(bitmap);
			realTV.layout(0, 0, tvWidth, tvHeight);
			realTV.draw(mCanvas);
			dummy.setImageBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			// Without memory for the snapshot, a white background is used and the page still
			// changes.
			switcher.setBackgroundColor(android.graphics.Color.WHITE);
		}
		switcher.layout(0, 0,
				tvWidth,
				tvHeight);
		dummy.layout(0, 0, tvWidth,
				tvHeight);
		switcher.showNext();
	}

	private static void animatePageChanging(final Animation mInAnimation,
											final Animation mOutAnimation,
											ViewSwitcher mViewSwitcher) {
		// Sets the transition animations and flips the switcher again, which animates from the
		// snapshot to the text view with the new page.
		mViewSwitcher.setInAnimation
				(mInAnimation);
		mViewSwitcher.setOutAnimation
				(mOutAnimation);
		mViewSwitcher.showNext();

	}

	/**
	 * Reloads the current chapter and page
	 * after a new typeface/fontsize was set
	 */
	private void reInitPager() {

		// The font change has altered the splitter key, so LoadChapter builds a new splitter. The
		// page is then found from id_word, which keeps the reader at the same word.
		LoadChapter(id_chap);
		runCachingProcess();
		int id_pageNew = mSplitter.getPage(id_word);
		setPageContent(id_pageNew);
		id_page = id_pageNew;
	}

	/**
	 * Load chapter from cache or from memory file
	 *
	 * @param cChapEnum - chapter abstract number
	 */
	private void LoadChapter(int cChapEnum)
	{
		// A cached splitter avoids reading the chapter again. On a cache miss the chapter is read
		// and split on the calling thread. Any failure shows an error and finishes the activity,
		// leaving the current fields untouched.
		PageSplitter cSplitter =
				splitterCache.get(getSplitterName(cChapEnum, mTextView));
		if (cSplitter != null)
		{
			mCurChapter = cSplitter.getChapter();
			mSplitter = cSplitter;
			id_chap = cChapEnum;
		} else {
			try {
				mCurChapter =
						mBookFile.getNextChapter(
								mChapters.get(cChapEnum), this);

				mSplitter = new PageSplitter(mCurChapter, mTextView);
				this.id_chap = cChapEnum;
				// put the new splitter into the cache
				splitterCache.put(
						getSplitterName(cChapEnum, mTextView),
						mSplitter);

			} catch (OutOfMemoryError e) {
				com.crashlytics.android.Crashlytics.logException(e);
				Utils.showErrorAndFinish(PageView.this, R.string.str_not_enough_memory);
			} catch (IOException e) {
				com.crashlytics.android.Crashlytics.logException(e);
				Utils.showErrorAndFinish(PageView.this, R.string.str_cantread);
			} catch (Exception e) {
				com.crashlytics.android.Crashlytics.logException(e);
				Utils.showErrorAndFinish(PageView.this, R.string.str_unexpected_error);
			}
		}
	}

	/**
	 * Go to the custom chapter
	 *
	 * @param NewChapID - index of the chapter in mChapters
	 */

	private void chapterChange(int NewChapID, int NewWordID) {
		// A load failure is swallowed here, and paging goes on with whatever mSplitter currently
		// holds.
		if (NewChapID != id_chap) {
			try {
				LoadChapter(
						NewChapID);
			} catch (Exception e) {
			}
		}
		int curPage = mSplitter.getPage(NewWordID);
		setPageContent(curPage);
		id_page = curPage;
		id_word = NewWordID;
		updateStatusLines(mCurChapter.getName());
	}

	
	/*** TextView processing ***/
	/**
	 * Change page in current opened book
	 *
	 * @param wayForward - means page transition to right or up
	 */
	private void changePage(boolean wayForward, boolean horizontal) {
		// The outgoing page slides off in the direction of travel while the new one fades in.
		int wayAnim = wayForward ?
				(horizontal ? R.anim.rightside_out : R.anim.upside_out) :
				horizontal ?
						R.anim.leftside_out : R.anim.downside_out;

		Animation mInAnimation =
				getCachedAnimation(R.anim.fadein400);
		Animation mOutAnimation =
				getCachedAnimation(wayAnim);
		try {
			int maxPages = mSplitter.getPagesCount();
			int new_id_chap = id_chap;
			int new_id_cache_chap = id_chap;
			int newPageID;
			if (wayForward)
			{
				// Example: with 10 pages and id_page 7, the new page is 8. Only 10 - 8 = 2 pages
				// remain, so the next chapter is queued for caching. From page 9 the move wraps to
				// page 0 of the next chapter.
				newPageID = id_page + 1;
				if (newPageID < maxPages) {
					if (maxPages - newPageID < 3) new_id_cache_chap++;
				} else {
					newPageID = 0;
					new_id_chap++;
				}
			} else {
				newPageID = id_page - 1;
				if (newPageID >= 0)
				{
					// Backward moves queue the previous chapter once the new page is among the
					// first three, page 0 to 2.
					if (newPageID < 3) new_id_cache_chap--;
				} else {
					// -1024 means the last page of the loaded chapter
					newPageID = -1024;
					new_id_chap--;
				}
			}
			boolean isOk = true;
			// Moving before the first chapter or past the last one shows a toast and changes
			// nothing.
			if (new_id_chap < 0) {
				Toast toast = Toast.makeText(PageView.this,
						"This is first page",
						Toast.LENGTH_SHORT);
				toast.show();
				isOk = false;
			}
			if (new_id_chap >= mChapters.size()) {
				Toast toast = Toast.makeText(PageView.this,
						"This is book end", Toast.LENGTH_SHORT);
				toast.show();
				isOk = false;
			}

			if (isOk) {
				// A chapter switch loads asynchronously and animates in its listener. A move
				// inside the chapter snapshots, sets the page and animates at once.
				if (new_id_chap != id_chap)
				{
					loadChapterAsync(new_id_chap, newPageID, mInAnimation, mOutAnimation);

				} else {
					if (newPageID != id_page) {
						prepareSwitcher(mViewSwitcher, mDummyImage, mTextView);
						setPageContent(newPageID);
						animatePageChanging(mInAnimation, mOutAnimation, mViewSwitcher);
						id_page = newPageID;
					}
				}
				// Queues a neighbouring chapter only when it exists; cacheChapter returns early if
				// it is already cached.
				if ((new_id_cache_chap != id_chap) && (new_id_cache_chap >= 0)
						&& (new_id_cache_chap < mChapters.size())) {
					cacheChapter(new_id_cache_chap);
				}
			}

		} catch (Throwable th) {
			com.crashlytics.android.Crashlytics.logException(th);
			Utils.showErrorAndFinish(PageView.this, R.string.str_unexpected_error);
		}

	}

	private Animation getCachedAnimation(int animId) {
		// Each animation resource is loaded once and then reused from this map, keyed by resource
		// id.
		if (animCache == null) {
			animCache = new SparseArray<Animation>();
		}
		Animation animation = animCache.get(animId);
		if (animation == null) {
			animation = AnimationUtils.loadAnimation(this, animId);
			animCache.put(animId, animation);
		}
		return animation;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// In key mode 1, volume down goes to the previous page and volume up to the next, both
		// using the horizontal animation.
		switch (key_mode) {
			case 1:
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					changePage(false, true);
					result = true;
					break;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					changePage(true, true);
					result = true;
					break;
				}
				break;
			default:
				break;
		}
		if (!result)
		{
			// BACK first returns to the position saved before the last link jump. Only an empty
			// stack lets the activity handle BACK normally.
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& (!backStack.isEmpty()))
			{
				// it can be link or word go to backStack
				TextPosition tPrev = backStack.pop();
				LoadChapter(tPrev.getId_chap());
				id_page = mSplitter.getPage(tPrev.getId_word());
				setPageContent(id_page);
				result = true;
			} else
			{
				result =
						super.onKeyDown(keyCode, event);

			}
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int i = item.getItemId();
		if (i == R.id.action_help)
		{
			onToolTip(null);
		} else if (i == R.id.action_bookmarks)
		{
			onClickListBookmark(null);
		} else if (i == R.id.action_toc)
		{
			onClickListChapter(null);
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onOkButtonPressed(Bundle bundleRet, String tag) {
		if (tag.equals("FontDialog")) {
			int oldSize = prefs.getFontSizeAllText();
			int oldTypeface = prefs.getFontTypefaceAlltext();
			// the dialog works with sizes shifted by 8
			int textSize = bundleRet.getInt("font_size") - 10 + 18;
			int typeface = bundleRet.getInt("id_typeface");
			// Example: a dialog size of 12 becomes 12 - 10 + 18 = 20. The pager is rebuilt only
			// when the size or typeface actually changed, since re-splitting is costly.
			if (oldSize != textSize
					|| oldTypeface != typeface)
			{
				prefs.setFontSizeAllText(textSize);
				prefs.setFontTypefaceAlltext(typeface);
				setFontAndSize(prefs.getFontTypefaceAlltext(),
						prefs.getFontSizeAllText());
				reInitPager();

			}
		} else if (tag.equals("OptFragment"))
		{
			// Paging and key modes take effect at once and are stored for later sessions.
			paging_mode = bundleRet.getInt("PageMode");
			key_mode = bundleRet.getInt("KeyMode");
			prefs.setPagingMode(paging_mode);
			prefs.setKeyMode(0, key_mode);
		}
	}

	@Override
	protected void onPause() {

		// The reading position is written to the database each time the screen leaves the
		// foreground.
		addCurrentInfoToDb();
		findViewById(R.id.linlaybase_store)
				.setKeepScreenOn(false);
		super.onPause();
	}

	@Override
	protected void onResume() {

		findViewById(R.id.linlaybase_store)
				.setKeepScreenOn(true);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys are read back in onCreate when the activity is recreated.
		outState.putInt("id_word", id_word);
		outState.putInt("id_chap", id_chap);
		outState.putParcelableArray("backstack",
				backStack.toArray(new TextPosition[backStack.size()]));
		super.onSaveInstanceState(outState);
	}

	private void updateStatusLines(CharSequence chapterName) {
		updateStatusLines(seekbarAllText.getProgress(), chapterName);
	}

	private void updateStatusLines(int progress, CharSequence chapterName) {
		// Example: progress 2500 of max 10000 shows "25.00% | name" in the status line.
		float percent = 100.0F * progress
				/ seekbarAllText.getMax();
		// Set status in title
		statusLine.setText(String.format("%.2f%% | %s", percent,
				chapterName));
		seekBarText.setText(getString(R.string.Readed_S_Str,
				String.format("%.2f", percent)));
	}

	private void setSBProgress(int chapID, int wordID) {
		// Example: chapter 1 starting at offset 1000 and a word at offset 300 inside it give
		// progress 1300.
		int newOffset = chapOffsets[chapID] +
				mCurChapter.getOffsetForWord(wordID);
		seekbarAllText.setProgress(newOffset);
		updateStatusLines(mCurChapter.getName());
	}

	public void onSetColorSheme(View w)
	{
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_set_colorsheme)
				.setSingleChoiceItems(R.array.color_sheme, prefs.getColorSheme(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
								// Choosing the current scheme again only closes the dialog; a
								// different one is stored and the activity is recreated to apply
								// it.
								if (i != prefs.getColorSheme()) {
									prefs.setColorSheme(i);
									Utils.recreateCompat(PageView.this);
								}
							}
						});
		builder.create().show();
	}

	/**
	 * used to set another values for Key and Tapping functions
	 */
	public void onSetCommonProp(View w)
	{
		PVOptionsFrgm optionsFrgm =
				PVOptionsFrgm.newInstance
						(paging_mode, key_mode);
		optionsFrgm.show(getSupportFragmentManager(), "OptFragment");
	}

	/**
	 * This method change font (typeface and size)
	 * for every chapter separatly
	 *
	 * @param w - is View invoking this event
	 */
	public void onSetFontProp(View w) {
		// The dialog sees the stored size minus 8, so a size of 20 is shown as 12;
		// onOkButtonPressed adds the 8 back.
		FontDialogFrgm fragm =
				FontDialogFrgm.newInstance(prefs.getFontTypefaceAlltext(),
						prefs.getFontSizeAllText() - 18 + 10);
		fragm.show(getSupportFragmentManager(),
				"FontDialog");
	}

	public void onToolTip(View view)
	{
		onClickInfo(view);
	}

	public void onAddBookmark(View w) {
		// The label is built from the words starting at the current one until it reaches 30
		// characters or the chapter ends, with a space after each word.
		StringBuilder bookmarkText = new StringBuilder();
		int wordsCount = mCurChapter.getWordCount();
		int curWord = id_word;
		// count word before Bookmark name save (30)
		while ((curWord < wordsCount) && (bookmarkText.length() < 30)) {
			bookmarkText.append(mCurChapter.getWord(curWord));
			bookmarkText.append(" ");
			++curWord;
		}
		String bookmarkStr = bookmarkText.toString();
		ItemBookmark itemBookmark = new ItemBookmark(
				new String[]{Utils.getCurrentDate(), ID_ITEM,
						mChapters.get(id_chap).getName_section(),
						bookmarkStr, String.valueOf(getPercent()),
						String.valueOf(id_chap),
						String.valueOf(id_word), "",
						NAME_FORGET_FILE, DIR_FORGET_FILE});
		db.addItemBookmark(itemBookmark);
		Toast.makeText(getApplicationContext(),
				String.format(getString(R.string.BookmarkAdded_Str),
						bookmarkStr), Toast.LENGTH_SHORT).show();
	}

	/**
	 * go to frendly named link in the book
	 */

	public void openLink(String href) {
		// The position before the jump is kept so it can be pushed onto backStack if the link
		// moves the reader.
		int lastPointWord = id_word;
		int lastChapter = id_chap;

		String decodedStr = Uri.decode(href);
		// Example: "ch2.html#note5" splits into the file part "ch2.html", which picks the chapter,
		// and the anchor "note5", which picks the word.
		String url = com.velvirix.util.Utils.substringBeforeLast(decodedStr, '#');
		String anchorStr = com.velvirix.util.Utils.substringAfterLast(decodedStr, '#');

		int chapEnum = mBookFile.getCEnumForHref(url, id_chap);
		// A link whose chapter cannot be found or lies outside the chapter list only shows a
		// toast.
		if ((chapEnum < 0) || (chapEnum >= mChapters.size()))
		{
			Toast.makeText(this, R.string.badLink, Toast.LENGTH_SHORT).show();
			return;
		}
		if (id_chap != chapEnum) {
			LoadChapter(chapEnum);
			id_chap = chapEnum;
		}
		// get anchor adress
		if (!anchorStr.isEmpty()) {
			// An anchor that cannot be found gives a negative word, which falls back to the
			// chapter start. A link with no anchor into another chapter also starts at word 0.
			id_word = mCurChapter.getAnchorWord(anchorStr);
			if (id_word < 0) id_word = 0;
		} else if (id_chap != lastChapter) {
			id_word = 0;
		}
		id_page = mSplitter.getPage(id_word);
		setPageContent(id_page);
		// A link to the position already shown adds no entry, so BACK never returns to the same
		// place.
		if ((id_word != lastPointWord) || (id_chap != lastChapter)) {
			backStack.push(new TextPosition(lastPointWord, lastChapter));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		TU.sendAScreen("PageReading");
	}

	@Override
	protected void onStop() {
		// Stops queued background splitting, saves preferences to the cloud when signed in, and
		// writes the book file's cache before older cache files are pruned.
		if (runnersList != null) {
			// No more needed
			stopNCleanRunners(runnersList);
		}
		if (GameHelperFragment.isLoggedIn(gameHelper))
		{
			prefs.saveToCloudFinally(this);
		}
		// save postions
		if (mBookFile != null) {
			try
			{
				mBookFile.saveCacheToFiles(this);
			} catch (Exception e) {}
			aBookFile.cleanOldCacheFiles(C.CACHE_FILES_NUM, this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// the pool of splitter runners ends with the screen
		if (cacheExecutor != null) {
			cacheExecutor.shutdown();
			cacheExecutor = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}

	public void onClickInfo(View v) {
		final ViewSwitcher ttVS = (ViewSwitcher) findViewById(R.id.vs_help);
		ttVS.setVisibility(View.VISIBLE);
		prefs.setIsHelpShown(0, true);
		ttVS.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the last help page fades the help out and hides it. On earlier pages
				// each finger release moves to the next page.
				if (ttVS.getChildAt(ttVS.getChildCount() - 1) ==
						ttVS.getCurrentView()) {
					Animation ANIMATION =
							AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
					ttVS.startAnimation(ANIMATION);
					ttVS.setVisibility(View.GONE);
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						ttVS.showNext();
					}
				}
				return true;
			}
		});
	}

	public void onClickListChapter(View w)
	{
		// The chapter list receives the chapter array and returns the chosen index through
		// onActivityResult.
		Intent intent = new Intent(getApplicationContext(), getActivityClass(2));
		intent.putParcelableArrayListExtra("chapters_arr", mChapters);
		startActivityForResult(intent, REQUEST_CODE_CHAPTER);
	}

	public void onClickListBookmark(View w)
	{
		Intent intent = new Intent(PageView.this, getActivityClass(3));
		intent.putExtra("id_item", ID_ITEM);
		startActivityForResult(intent, REQUEST_CODE_BOOKMARK);
	}

	private String getSplitterName(int key, TextView mTV) {
		// The key includes text size, typeface and measured size, so a splitter is reused only for
		// an identical layout. Example: chapter 3 at 24 px gives a key starting "3 24.000000",
		// followed by the typeface and then height and width.
		@SuppressLint("DefaultLocale")
		String res = (String.format("%d %f %s %d %d", Integer.valueOf(key),
				mTV.getTextSize(), mTV.getTypeface().toString(),
				mTV.getMeasuredHeight(), mTV.getMeasuredWidth()));
		return res;
	}

	// no background caching of neighbour chapters is done here
	private void runCachingProcess()
	{
	}

	private void cacheChapter(int newChapterIndex) {

		// Chapters already in the cache under the current key are not queued again.
		String newSplitKey = getSplitterName(
				newChapterIndex, mTextView);
		if (splitterCache.get(newSplitKey) != null)
		{
			// this chapter has been previusly readed
			return;
		}

		// The pool is sized to the number of available processors and is created on first use.
		if (cacheExecutor == null) {
			cacheExecutor = Executors.newFixedThreadPool(
					Runtime.getRuntime()
							.availableProcessors());
		}
		if (runnersList == null) {
			runnersList = new ArrayList<splitterRunner>();
		}
		// Only indexes from 0 to size - 1 are submitted. Negative results from getCEnumForHref are
		// dropped here.
		if ((newChapterIndex >= 0) && (newChapterIndex
				< mChapters.size())) {

			splitterRunner oRunner =
					new splitterRunner(newChapterIndex);
			cacheExecutor.submit(oRunner);
			runnersList.add(oRunner);
		}
	}

	private void stopNCleanRunners(ArrayList<splitterRunner> runners) {
		// Flags every runner to stop at its next check, then forgets them; runners already
		// building a splitter still finish.
		for (splitterRunner run : runners)
		{
			run.setFinishNow(true);
		}
		runners.clear();
	}

	// get splitter for chapter
	// throws error if chapter has not completly readed
	private PageSplitter getSplitter(Chapter curChap, int curChapKey,
									 TextView textView) throws NotReadyException {
		// The splitter is cached under the key computed from textView, but it is built against
		// mTextView. Every caller passes mTextView, so the two match.
		final String splitterKey =
				getSplitterName(curChapKey, textView);

		PageSplitter curChapter_ps =
				splitterCache.get(splitterKey);
		if (curChapter_ps == null) {
			curChapter_ps =
					new PageSplitter(curChap,
							mTextView);
			// cache for reading
			splitterCache.put(
					splitterKey, curChapter_ps);

		}
		return curChapter_ps;
	}

	private void setFontAndSize(int fontType, int fontSize) {
		// The size is in scale-independent pixels. Typeface 0, or any unknown value, gives serif,
		// 1 gives sans serif and 2 gives a font bundled in assets.
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		switch (fontType)
		{
			case 0:
				mTextView.setTypeface(Typeface.SERIF);
				break;
			case 1:
				mTextView.setTypeface(Typeface.SANS_SERIF);
				break;
			case 2:
				final Typeface tf = Typeface.createFromAsset(this.getAssets(),
						"fonts/14276.ttf");
				mTextView.setTypeface(tf);
				break;
			default:
				mTextView.setTypeface(Typeface.SERIF);
				break;
		}
	}

	private void setPageContent(int currPage)
	{
		// Each plain URLSpan on the page is swapped for a URLClickSpan with the same range and
		// flags, so clicks come back to this activity.
		CharSequence content = mSplitter.getPageContent(currPage);
		SpannableString spannableString =
				new SpannableString(content);
		URLSpan[] arr = spannableString.getSpans
				(0, spannableString.length(), URLSpan.class);
		if (arr.length > 0) {
			for (URLSpan toReplace : arr) {
				String href = toReplace.getURL();

				URLClickSpan newSpan =
						new URLClickSpan(href, this);
				int ourSpanStart = spannableString.getSpanStart(toReplace);
				int ourSpanEnd =
						spannableString.getSpanEnd(toReplace);
				int ourSpanFlags =
						spannableString.getSpanFlags(toReplace);
				spannableString.removeSpan(toReplace);
				spannableString.setSpan(newSpan,
						ourSpanStart,
						ourSpanEnd,
						ourSpanFlags);

				String href_WOA = Utils.substringBeforeLast(Uri.decode(href), '#');
				// Each linked chapter is queued for background splitting, so following the link
				// usually finds it already cached.
				int anchorChapEnum = mBookFile.getCEnumForHref(href_WOA,
						id_chap);
				// cache chapter with links
				cacheChapter(anchorChapEnum);
			}

		}
		// set position before text changing
		id_word = mSplitter.getFirstWordForPage(currPage);

		SpannableString answer =
				SpanJustifier.JustifyCharSequence(spannableString, mTextView);
		mTextView.setText(answer);
		// update StatusLines (textH and seekBar)
		setSBProgress(id_chap, id_word);

	}

	private void addCurrentInfoToDb()
	{
		// The percent is rounded to a whole number, so progress 2567 of 10000 is stored as "26".
		// The chapter and word are stored as strings.
		ContentValues args = new ContentValues();
		args.put("readpercent", String.format("%d",
				Math.round(100.0F * seekbarAllText.getProgress() /
						seekbarAllText.getMax())));
		args.put("id_chapter", id_chap + "");
		args.put("id_word", id_word + "");
		args.put("date_open", Utils.getCurrentDate());
		db.updateItem(ID_ITEM, args);
	}
}
