/*
 * Shows one chapter of a book as a list of paragraph rows in which each word is a long-clickable
 * span, and sends the long-clicked word back to the caller as the activity result. onCreate reads
 * the chapter list, start position and words to highlight from the intent extras, opens the book
 * file and loads the first chapter through chapterChange. chapterChange rebuilds the adapter with
 * fillAdapter, which also fills curChapWordIndex, the first word id of each row. A seekbar
 * measured in characters across all chapters follows the scroll position through chapOffsets, and
 * dragging it loads the matching chapter and row. Header and footer rows, plus results from the
 * chapter and bookmark lists, move to other chapters.
 */
package com.velvirix.visiblealltext;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.errorlog.report.ErrorReporter;
import com.miverix.tracking.TU;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.leksem.Chapter;
import com.velvirix.parsers.ChaptersEntry;
import com.velvirix.parsers.aBookFile;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.store.Item;
import com.velvirix.ui.LongClickLinkMovementMethod;
import com.velvirix.ui.SBRClickableSpan;
import com.velvirix.util.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class NavigationText2 extends AppCompatActivity {
    private View header;
    private View footer;

    /**
     * Request codes that onActivityResult uses to tell chapter list results from bookmark results.
     */
    private final int REQUEST_CODE_CHAPTER = 1;
    private final int REQUEST_CODE_BOOKMARK = 2;
    private String A_TAG = "NavigationText2";
    /**
     * When true, onCreate adds the previous and next chapter rows, and chapterChange hides them on
     * the first and last chapter.
     */
    protected boolean isNavigation = true;
    protected ListView listView1;

    /**
     * Clicking the footer loads the next chapter at word 0 and scrolls to it; past the last
     * chapter, chapterChange's bounds check makes it a no-op.
     */
    protected View getFooterView(LayoutInflater inflater) {
        footer = inflater.inflate(R.layout.buttnextlistview, null);
        footer.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chapterChange(id_chapter + 1, 0);
            }
        });
        return footer;
    }

    /**
     * onClickListBookmark passes 3 and onClickListChapter passes 2.
     */
    protected Class<?> getActivityClass(int typeClass) {
        return Utils.getActitity(typeClass);
    }

    /**
     * Holds a copy of the target row's text, so that its layout gives the vertical offset of the
     * highlighted word inside that row.
     */
    private TextView measureTV;
    private LinkStringArrayAdapter lsaa;
    private String ID_ITEM = "";
    private String NAME_FORGET_FILE = "";
    private String DIR_FORGET_FILE = "";
    private String ENC_FORGET_FILE;
    private aBookFile bookFile;

    private ArrayList<ChaptersEntry> chapters = new ArrayList<ChaptersEntry>();
    private int id_chapter = 0;
    private int id_word = 0;
    /**
     * Start offset of each chapter in the seekbar's character scale; it stays null until onCreate
     * sets it after the first chapter is loaded.
     */
    private int[] chapOffsets;

    /**
     * First word id of each row of the loaded chapter, ascending by row; fillAdapter rebuilds it
     * on every chapter load.
     */
    private int[] curChapWordIndex;

    /**
     * Words to highlight; only the first and last elements are read, as an inclusive id range, and
     * only in chapter orig_chapter_id.
     */
    private int[] orig_word_ids;
    private Chapter curChapter;
    private int orig_chapter_id = 0;
    private SeekBar seekbarAllText;
    private TextView text_readpersent_alltext;
    /**
     * Offset of the first highlighted word inside its own paragraph; it is updated only when a
     * loaded chapter contains that word and otherwise keeps its last value.
     */
    private int curWordSpanOffset;
    private com.velvirix.preferences.MyPreferences Preferences;
    private Toolbar mToolbar;

    /**
     * Starts the fade only when the visibility actually changes, so repeated calls with the same
     * value do not replay it.
     */
    private void AnimateVisibility(View view, int visible) {
        if (view.getVisibility()!=visible) {
            view.startAnimation(AnimationUtils.loadAnimation(this, visible==View.VISIBLE ? R.anim.fadein : R.anim.fadeout));
            view.setVisibility(visible);
        }
    }

    private void SetReadProgress(int progress) {
        // For example, progress 250 with a max of 1000 shows 25.0.
        float readed = 100f * (progress / (float) seekbarAllText.getMax());
        text_readpersent_alltext.setText(getString(R.string.Readed_S_Str, String.format("%.1f", readed)));
    }

    private void addSBTracker(SeekBar sb) {
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label updates while dragging, but the list moves only when the touch is
                // released.
                SetReadProgress(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int localProgress = seekBar.getProgress();
                int c = 0, Len = chapOffsets.length;
                // Scans from the last chapter back to find the last one whose start offset is at
                // or below the progress; with offsets [0, 5000, 9000] and progress 6200 that is
                // chapter 1.
                for (c = Len - 1; c >= 0; c--) {
                    if (chapOffsets[c] <= localProgress) {
                        // Loads the chapter without the delayed scroll, because the row is chosen
                        // right below.
                        if (id_chapter != c) chapterChange(c);
                        // The row is estimated from average characters per row: if chapter 1 holds
                        // 3000 characters in 100 rows, progress 6200 is 1200 characters in and
                        // selects row 40.
                        float charsPerRow = chapters.get(id_chapter).getTotalChars()
                                / curChapWordIndex.length;
                        int charsUpper = localProgress - chapOffsets[id_chapter];
                        listView1.setSelection(Math.round(charsUpper / charsPerRow));
                        SetReadProgress(seekBar.getProgress());
                        break;
                    }
                }

            }
        });
    }

    private void addScrollTracker(ListView lv) {
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                Rect r = new Rect();
                Point globalOffset = new Point();
                View v = listView1.getChildAt(0);
                if (v != null)
                    listView1.getChildVisibleRect(v, r, globalOffset);
                // setAdapter runs before chapOffsets is assigned in onCreate, so the scroll
                // listener can fire before either array exists.
                if (chapOffsets == null || curChapWordIndex == null)
                    return; //Too early
                float charsPerRow = chapters.get(id_chapter).getTotalChars()
                        / curChapWordIndex.length;
                // Inverse of the seekbar mapping: chapter start plus average characters per row
                // times the first visible position.
                seekbarAllText.setProgress(chapOffsets[id_chapter] + Math.round(charsPerRow * firstVisibleItem));
                SetReadProgress(seekbarAllText.getProgress());

            }
        });
    }

    /**
     * Carries a row's first word id while fillAdapter collects rows.
     */
    private class indexHolder {
        int word_id;

        indexHolder(int word_pos) {
            this.word_id = word_pos;
        }
    }

    /**
     * Opens the chapter at word 0 without scrolling; the seekbar uses this overload.
     */
    private void chapterChange(int currChapter) {
        chapterChange(currChapter,0,false);
    }
    /**
     * Opens the chapter and scrolls to the row holding word txtpos.
     */
    private void chapterChange(int currChapter, int txtpos) {
        chapterChange(currChapter, txtpos, true);
    }

    private void chapterChange(int idChapter, int txtpos, boolean doScroll) {
        // Out-of-range indexes, such as previous from chapter 0, return silently and leave the
        // current chapter shown.
        if (idChapter < 0 || idChapter >= chapters.size())	//Bounds check
            return;
        if (isNavigation) {
            header.setVisibility(idChapter == 0 ? View.GONE : View.VISIBLE);
            footer.setVisibility(idChapter == chapters.size() - 1 ? View.GONE
                    : View.VISIBLE);
        }
        try {
            // The adapter is cleared before loading, so a failed load leaves an empty list.
            lsaa.clear();
            if (this.curChapter != null) {
                this.curChapter = null;
            }
            int res = 0;
            // Load listview with chapter
            Chapter ret = null;
            try {
                ret = bookFile.getNextChapter(chapters.get(idChapter), this);
            } catch (OutOfMemoryError e) {
                ErrorReporter.logException(e);
                res = R.string.str_not_enough_memory;
            } catch (IOException e) {
                ErrorReporter.logException(e);
                res = R.string.str_cantread;
            } catch (Exception e) {
                ErrorReporter.logException(e);
                res = R.string.str_unexpected_error;
            }
            // A load error passes the message id to Utils.showErrorAndFinish, and id_chapter keeps
            // its old value.
            if (res != 0) {
                Utils.showErrorAndFinish(this, res);
            } else {
                curChapter = ret;
                // id_chapter must be set before fillAdapter, which compares it with
                // orig_chapter_id to decide on highlighting.
                id_chapter = idChapter;
                // Clamps txtpos to the chapter's words; the header passes 10000000, which becomes
                // the last word, so the previous chapter opens at its end.
                if (txtpos > curChapter.getWordCount() - 1)
                    txtpos = curChapter.getWordCount() - 1;
                if (txtpos < 0)
                    txtpos = 0;
                fillAdapter(curChapter, lsaa);
                lsaa.notifyDataSetChanged();
                if (doScroll) {
                    int	visItem = getPosForWord(txtpos);
                    measureTV.setText(lsaa.getItem(visItem));
                    final int visibleItem = visItem;
                    final Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Adds 1 because the header row takes list position 0 when navigation
                            // rows are present.
                            listView1.setSelection(visibleItem+1);
                            int curVal;
                            try {
                                // The offset throws NullPointerException while measureTV has no
                                // layout yet, so the step is retried every 100 ms until it does.
                                curVal = getCurrWordOffset(measureTV);
                            } catch (NullPointerException e) {
                                h.postDelayed(this, 100); // Delay again
                                return;
                            }
                            // Scrolls further only when the word's line lies below half the list
                            // height, leaving it 200 px lower than its line top; otherwise scrolls
                            // by 0.
                            if (curVal>listView1.getMeasuredHeight()/2 && isNavigation)
                                curVal=curVal-200;
                            else
                                curVal=0;
                            listView1.smoothScrollBy(curVal, 800 /* Duration, ms*/);
                        }
                    }, 500 /* Delay, ms */);

                }
            }
        } catch (Exception e) {
            // Any other failure during the load shows an error dialog whose OK button finishes the
            // activity.
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setIcon(android.R.drawable.ic_dialog_alert);
            bld.setTitle(R.string.ErrorStr);
            bld.setMessage(R.string.NoFilesStr);
            bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
            AlertDialog alert = bld.create();
            alert.show();
        }
    }

    /**
     * Returns the last row whose first word id is at most p, or 0 if there is none. With row
     * starts [0, 12, 30]: p=11 gives 0, p=12 gives 1, and p=40 gives 2.
     */
    private int getPosForWord(int p) {
        // Depends on curChapWordIndex being ascending, as fillAdapter builds it.
        int Len = curChapWordIndex.length, c = 0;
        for (c = Len-1; c >=0; c--) {
            if (curChapWordIndex[c] <= p)
                return c;
        }
        return 0;
    }

    /**
     * Adds one row per paragraph and gives each word a span at its offset relative to the
     * paragraph's first word: a paragraph starting at chapter offset 1200 puts a five-letter word
     * at 1215 at [15, 20).
     */
    private void fillAdapter(Chapter ret, LinkStringArrayAdapter target) {
        ArrayList<indexHolder> indxArr = new ArrayList<indexHolder>();
        for (int c = 0; c < ret.getParagraphCount(); c++) {
            SpannableString line = new SpannableString(ret
                    .getParagraphWithTail(c, true));
            int startId = ret.getFirstWordIdx(c);
            int endId = ret.getLastWordIdx(c);
            int offset = ret.getOffsetForWord(startId);
            for (int j = startId; j <= endId; j++) {
                final int id = j;
                int pos = ret.getOffsetForWord(j) - offset;
                // A short tap on the span does nothing; a long press returns that word through
                // gotoWordID.
                line.setSpan(new SBRClickableSpan(id) {

                    @Override
                    public void onClick(View widget) {
                        return;
                    }

                    @Override
                    public void onLongClick(View widget) {
                        gotoWordID(id);
                    }
                }, pos, pos + ret.getWordLen(j), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                // Underlines and bolds words inside the highlight range, but only in the chapter
                // the activity was opened with.
                if (orig_word_ids != null && orig_chapter_id == id_chapter && id >= orig_word_ids[0] && id <= orig_word_ids[orig_word_ids.length - 1]) {
                    line.setSpan(new UnderlineSpan(), pos, pos + ret.getWordLen(j), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    line.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                            pos, pos + ret.getWordLen(j), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Records the first highlighted word's offset relative to its paragraph, which
                    // is the text chapterChange later puts into measureTV.
                    if (id==orig_word_ids[0])
                        curWordSpanOffset=pos;
                }
            }
            // Rows and row-start ids are added in the same order, so row c of the adapter starts
            // with word curChapWordIndex[c].
            indxArr.add(new indexHolder(startId));
            target.add(line);
        }
        curChapWordIndex = new int[indxArr.size()];
        for (int c = 0; c < indxArr.size(); c++)	//Convert from ArrayList to int[]
            curChapWordIndex[c] = indxArr.get(c).word_id;
    }

    /**
     * Returns the top, in px, of the last line starting at or before curWordSpanOffset, or 0 if
     * there is none. It throws NullPointerException while tv has no layout.
     */
    private int getCurrWordOffset(TextView tv) {
        Layout mLay = tv.getLayout();
        // Walks lines from the bottom up, so the first line found is the last one starting at or
        // before the word.
        for (int c=mLay.getLineCount()-1; c>=0; c--) {
            if (curWordSpanOffset>=mLay.getLineStart(c)) {
                Rect r=new Rect();
                mLay.getLineBounds(c, r);
                return r.top;
            }
        }

        return 0;
    }

    /**
     * Returns the loaded chapter index, the chosen word id and the loaded Chapter to the caller,
     * then closes.
     */
    private void gotoWordID(int id_word) {
        Intent localIntent = new Intent();
        localIntent.putExtra("id_chap", id_chapter);
        localIntent.putExtra("id_word", id_word);

        try {
            localIntent.putExtra("ChapContents", curChapter);
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
        setResult(Activity.RESULT_OK, localIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results are ignored and the current chapter stays loaded.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHAPTER:
                    // The chapter list returns an int id, and that chapter opens at word 0.
                    chapterChange(data.getIntExtra("id_chap", 0), 0);
                    break;
                case REQUEST_CODE_BOOKMARK:
                    // The bookmark list returns both ids as strings, which are parsed here; a
                    // non-numeric string throws NumberFormatException.
                    chapterChange(Integer.valueOf(data.getStringExtra("id_chap")).intValue(),
                            Integer.valueOf(data.getStringExtra("id_word")).intValue());
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Makes each row's TextView pass touches on word spans to LongClickLinkMovementMethod, while
     * the row itself is neither clickable nor focusable.
     */
    protected class LinkStringArrayAdapter extends ArrayAdapter<CharSequence> {
        public LinkStringArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View res = super.getView(position, convertView, parent);

            if (res instanceof TextView) {
                TextView tv = (TextView) res;
                tv.setMovementMethod(LongClickLinkMovementMethod.getInstance());
                tv.setTextAppearance(NavigationText2.this, R.style.TextListView);
                tv.setPadding(0, 0, 0, 0);
                tv.setClickable(false);
                tv.setFocusable(false);
                tv.setGravity(Gravity.FILL_HORIZONTAL);
            }
            return res;
        }
    }

    /**
     * Clicking the tooltip hides it; any other caller, including the menu with a null view,
     * toggles it.
     */
    public void onClickInfo(View view) {
        View tv=findViewById(R.id.tv_tooltip1);
        if (view == tv)
            AnimateVisibility(view, View.GONE);
        else {
            int newVisibility=tv.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
            AnimateVisibility(tv, newVisibility);
        }
    }

    public void onClickListBookmark(View view) {
        // Opens the bookmark list for this book; its choice comes back under
        // REQUEST_CODE_BOOKMARK.
        Intent i = new Intent(this, getActivityClass(3));
        i.putExtra("id_item", ID_ITEM);
        startActivityForResult(i, REQUEST_CODE_BOOKMARK);
    }

    public void onClickListChapter(View view) {
        Intent i = new Intent(getApplicationContext(), getActivityClass(2));
        // Sends the whole chapter list; the choice comes back under REQUEST_CODE_CHAPTER.
        i.putParcelableArrayListExtra("chapters_arr", chapters);
        startActivityForResult(i, REQUEST_CODE_CHAPTER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Preferences = new MyPreferences(this);
        // The color scheme is applied before super.onCreate and before the layout is inflated.
        Utils.setColorScheme(this, Preferences);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_alltext);
        mToolbar= (Toolbar)findViewById(R.id.ms_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();

        chapters = bundle.getParcelableArrayList("chapters_arr");
        id_chapter =  bundle.getInt("id_chap"); orig_chapter_id= id_chapter;
        id_word =  bundle.getInt("id_word");
        orig_word_ids =  bundle.getIntArray("word_ids");
        // Without word_ids only the start word id_word is highlighted.
        if (orig_word_ids==null) orig_word_ids = new int[] {id_word};
        ID_ITEM = bundle.getString("id_item");
        // A book found in the database supplies the file name, directory, encoding and type;
        // otherwise they come from the extras.
        Item sq = new ItemsOpenHelper(this).getItem(ID_ITEM);
        // Shared text (id_item "0") is in no library: the reader passes its file instead.
        NAME_FORGET_FILE = sq != null ? sq.getFile_name() : bundle.getString("filename");
        DIR_FORGET_FILE = sq != null ? sq.getFile_dir() : bundle.getString("dirname");
        ENC_FORGET_FILE = sq != null ? sq.getEncoding() : bundle.getString("Encoding");

        try {
            bookFile = aBookFile.getBookFile(this, DIR_FORGET_FILE, NAME_FORGET_FILE,
                    sq != null ? sq.getBookType() : bundle.getInt("BookType"), ENC_FORGET_FILE);
        } catch (Exception e) {
            // If the book file cannot be opened, an error dialog is shown whose OK button finishes
            // the activity.
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setIcon(android.R.drawable.ic_dialog_alert);
            bld.setTitle(R.string.ErrorStr);
            bld.setMessage(R.string.NoFilesStr);
            bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
            AlertDialog alert = bld.create();
            alert.show();

        }
        measureTV = (TextView) findViewById(R.id.tv_main);
        measureTV.setPadding(0, 0, 0, 0);
        measureTV.setClickable(false);
        measureTV.setFocusable(false);
        listView1 = (ListView) findViewById(R.id.listView1);
        listView1.setDivider(null);
        listView1.setClickable(true);
        listView1.setFocusable(true);
        listView1.setFocusableInTouchMode(true);
        listView1.setDuplicateParentStateEnabled(true);
        listView1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        seekbarAllText=(SeekBar) findViewById(R.id.seekbar_alltext);
        if (isNavigation) {
            LayoutInflater inflater = getLayoutInflater();
            header = inflater.inflate(R.layout.buttprevlistview, null);
            header.setOnClickListener(
                    new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Asks for word 10000000, which chapterChange clamps to the previous
                            // chapter's last word.
                            chapterChange(id_chapter - 1,	10000000);
                        }

                    });
            // Header and footer are added as unselectable rows before setAdapter is called.
            listView1.addHeaderView(header, null, false);
            listView1.addFooterView(getFooterView(inflater), null, false);
        }
        // The seekbar's max is the total character count of all chapters, the scale that
        // chapOffsets uses too.
        int allChaptersLength=aBookFile.getAllChaptersLength(chapters);
        seekbarAllText.setMax(allChaptersLength);
        text_readpersent_alltext=(TextView) findViewById(R.id.text_readpersent_alltext);
        lsaa = new LinkStringArrayAdapter(this, R.layout.nav_item);
        // Loads the first chapter before setAdapter; its scroll is delayed 500 ms, by which time
        // the list has its adapter.
        chapterChange(id_chapter, id_word);
        listView1.setAdapter(lsaa);
        chapOffsets = aBookFile.getCharsOffsets(chapters);

        addSBTracker(seekbarAllText);
        addScrollTracker(listView1);

        // Check tool tip & help
        final View v =findViewById(R.id.tv_tooltip1);
        // The tooltip is shown only once, the flag is stored at once, and it fades out after 15
        // seconds.
        if (!Preferences.isAllTextToolTip_shown()){
            AnimateVisibility(v, View.VISIBLE);
            Preferences.setIsAllTextToolTip_shown(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimateVisibility(v, View.GONE);
                }
            }, 15000); /* Delay, ms */
        }
        else
            v.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation_text2_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                onClickInfo(null);
                break;
            case R.id.action_bookmarks:
                onClickListBookmark(null);
                break;
            // The chapter list is opened and the item is still passed to the superclass, unlike
            // help and bookmarks, which return true.
            case R.id.action_toc:
                onClickListChapter(null);
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @Override
    protected void onStart() {
        TU.sendAScreen("NavigationText2");

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes without setting a result, so the caller receives no word.
        finish();
        return super.onSupportNavigateUp();
    }
}
