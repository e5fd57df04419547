package com.velvirix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverix.tracking.TU;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.store.Item;
import com.velvirix.util.AsyncSetImage;
import com.velvirix.util.Utils;

/**
 * Details of one library book, named by the "id_item" extra, and the button that starts reading
 * it. The book is read again on each start, so the progress is current after reading.
 */
public class BookDetailed extends AppCompatActivity {

    private MyPreferences prefs;
    private String id_item;

    /**
     * The fast-reading screen (5) when fast reading is on, else the page screen (4), as WaitPlease
     * opens a book; the reader takes the position from the database.
     */
    public void onClickRead(View view) {
        Intent intent = new Intent(this, Utils.getActitity(prefs.getIsFastReading() ? 5 : 4));
        intent.putExtra("id_item", id_item);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new MyPreferences(this);
        Utils.setColorScheme(this, prefs);
        setContentView(R.layout.activity_book_detailed);

        Toolbar toolbar = (Toolbar) findViewById(R.id.ms_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        id_item = getIntent().getStringExtra("id_item");

        // The hint is shown on the first details screen only.
        TextView tvTooltip = (TextView) findViewById(R.id.bd_tooltip);
        if (prefs.getIsBDTooltipShown()) {
            tvTooltip.setVisibility(View.GONE);
        } else {
            tvTooltip.setVisibility(View.VISIBLE);
            prefs.setIsBDTooltipShown(true);
        }
    }

    @Override
    protected void onStart() {
        TU.sendAScreen("BookDetailed");
        super.onStart();
        Item item = (id_item != null) ? new ItemsOpenHelper(this).getItem(id_item) : null;
        if (item == null) {
            Utils.showErrorAndFinish(this, R.string.str_bookRemovedFromLib);
            return;
        }
        getSupportActionBar().setTitle(item.getTitle());

        ImageView ivCover = (ImageView) findViewById(R.id.bd_cover);
        ivCover.setImageResource(R.drawable.noimage);
        if (item.haveAPicture())
            new AsyncSetImage(this, ivCover).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getImageStrUri());

        ((TextView) findViewById(R.id.bd_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.bd_author)).setText(item.getAuthor());
        ((TextView) findViewById(R.id.bd_genre)).setText(item.getGenre());
        ((TextView) findViewById(R.id.bd_lang)).setText(item.getLang());
        ((TextView) findViewById(R.id.bd_publisher)).setText(item.getPublisher());
        ((TextView) findViewById(R.id.bd_annotation)).setText(item.getAnotation());
        ((TextView) findViewById(R.id.bd_format)).setText(getString(R.string.FormatStr, item.getType()));
        ((TextView) findViewById(R.id.bd_progress)).setText(getString(R.string.Readed_S_Str, item.getReadpercent()));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
