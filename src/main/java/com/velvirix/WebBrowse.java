/*
 * Shows web pages in a WebView and downloads chosen pages to external storage, then returns the
 * saved paths to the caller. URLWatcher spots matching .txt or .shtml links, askForDownload asks
 * for confirmation, and EnqueueURl either appends the URL to the running Downloader's queue or
 * starts a new task. The Downloader works through its queue on a background thread and writes each
 * file under a fixed folder. It records each absolute path in readyFiles and posts progress and
 * result messages to the main thread as Bundles. finishWork returns readyFiles as the
 * Downloaded_Files string array with RESULT_OK and closes the activity; it runs on back, on up
 * navigation and when a finishing activity is destroyed.
 */
package com.velvirix;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miverix.tracking.TU;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.util.Utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("DefaultLocale")
public class WebBrowse extends AppCompatActivity {
    /**
     * Current download task. A finished task is replaced by a new one, because an AsyncTask
     * instance can run only once.
     */
    private Downloader downloader;
    /**
     * Page loaded at start and by the home action; it comes from the URL_str extra, or from a
     * default string resource when that extra is absent.
     */
    private String home_url;
    private ArrayList<String> downloadTasks = null;
    /**
     * Absolute paths of finished downloads, added by Downloader's worker thread and returned by
     * finishWork on the main thread, so the list is synchronized.
     */
    private List<String> readyFiles = null;

    private WebView wvLibs;

    /**
     * Only a positive button is set, so dismissing the dialog enqueues nothing.
     */
    private void askForDownload(final String url){
        AlertDialog.Builder builder = new AlertDialog.Builder(WebBrowse.this);

        builder.setMessage(R.string.DownloadConfirmStr);

        builder.setIcon(android.R.drawable.ic_menu_help);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EnqueueURl(url);
            }
        });
        builder.create().show();
    }

    /**
     * Must run after onCreate, because readyFiles is created there. An empty list gives an empty
     * array, still sent with RESULT_OK.
     */
    private void finishWork(){
        Intent intent = new Intent();
        intent.putExtra("Downloaded_Files", readyFiles.toArray(new String[0]));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * icon takes the Downloader message codes; any other value shows the dialog without an icon.
     */
    private void showMessage(String message, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebBrowse.this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.yes), null);
        switch(icon){
            case Downloader.DLD_MESSAGE_INFO:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                break;
            case Downloader.DLD_MESSAGE_ERROR:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        builder.create().show();
    }

    /**
     * Reuses the running task while its isFinished flag is false; the flag is set at the end of
     * doInBackground and again in onPostExecute. Otherwise a fresh Downloader starts with this URL
     * as its only parameter.
     */
    public void EnqueueURl(String url){
        if(this.downloader != null && !this.downloader.isFinished()) {
            this.downloader.addUrl(url);
        }else{
            downloader = new Downloader();
            downloader.execute(url);
        }
    }

    @Override
    public void onBackPressed() {
        finishWork();
        super.onBackPressed();
    }

    /**
     * The view argument is not read, so the options menu passes null.
     */
    public void onClickHome(View view){
        wvLibs.loadUrl(home_url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setColorScheme(this, new MyPreferences(this));
        setContentView(R.layout.activity_web_browse);

        Toolbar toolbar = (Toolbar) findViewById(R.id.ms_toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        wvLibs = (WebView)findViewById(R.id.wl_WebView);
        boolean loadPrevUrl = false;
        Intent intent = getIntent();
        String url = intent != null ? intent.getStringExtra("URL_str") : null;
        if( url != null ){
            home_url = url;
        } else {
            home_url = getString(R.string.webLib_DefaURL);
        }
        wvLibs.setWebViewClient(new URLWatcher());
        // A saved WebView state replaces the initial load of home_url, which keeps the page the
        // user was on across recreation.
        if( savedInstanceState != null ) {
            wvLibs.restoreState(savedInstanceState);
            loadPrevUrl = true;
        }
        if( ! loadPrevUrl ) wvLibs.loadUrl( home_url );
        if(downloadTasks == null){
            downloadTasks = new ArrayList<>();
        }
        if(readyFiles == null){
            readyFiles = Collections.synchronizedList(new ArrayList<String>());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webbrowse_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish returns the result; a destroy caused by a configuration change does
        // not.
        if(isFinishing()){
            finishWork();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. Only when no history is left does it reach
        // onBackPressed, which returns the result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wvLibs.canGoBack()) {
            wvLibs.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_home:
                onClickHome(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView history is stored in the same bundle that onCreate restores.
        wvLibs.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        TU.sendAScreen("WebBrowse");
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Asks the task to stop without interrupting its thread. The read loop sees isCancelled at
        // its next chunk, doInBackground deletes the partial file, and the queue loop ends.
        if(downloader != null)
            downloader.cancel(false);
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishWork();
        return super.onSupportNavigateUp();
    }

    // BEGIN DOWNLOADER IMPLEMENTATION
    private class Downloader extends AsyncTask<String,Bundle,Integer>{
        /**
         * Icon codes carried in message Bundles and matched by showMessage.
         */
        public static final int DLD_MESSAGE_INFO = 3,
                                    DLD_MESSAGE_ERROR = 4;

        private LinearLayout statusBar;
        private ProgressBar progressBar;
        private TextView textView;

        /**
         * isFinished makes addUrl refuse new URLs and tells EnqueueURl to start a new task.
         */
        private boolean isFinished = false, isCancelRequested = false;
        /**
         * Pending URLs. The head entry is the one being downloaded, and it is removed only after
         * its attempt ends.
         */
        private ArrayList<String> queue = new ArrayList<>();

        /**
         * Returns the text after the last dot: "a.b.txt" gives "txt", while a name with no dot, or
         * only a leading one such as ".txt", gives "".
         */
        private String getExt(String str){
            int dot_pos = str.lastIndexOf(".");
            if(dot_pos <= 0)
                return "";
            return str.substring(dot_pos+1);
        }

        /**
         * The first matching MIME fragment wins, so "text/html; charset=utf-8" gives ".html" and
         * any other type gives "". Unlike getExt, the result includes the dot.
         */
        private String getExtForContentType(String contentType){
            String [][] sample_types = {{"text/html",".html"},
                                        {"text/plain",".txt"}};
            String ext = "";
            for(String []st: sample_types){
                if( contentType.contains(st[0]) ) {
                    ext = st[1];
                    break;
                }
            }
            return ext;
        }

        /**
         * Returns the name before the last dot, so "a.b.txt" gives "a.b"; a name with no dot, or
         * only a leading one, gives "".
         */
        private String getOnlyName(String str){
            int dot_pos = str.lastIndexOf(".");
            if(dot_pos <= 0)
                return "";
            return str.substring(0, dot_pos);
        }

        /**
         * Type 1 bundles are shown as dialogs by onProgressUpdate; the title key is added only
         * when a title is given.
         */
        private void publishInfoMessage(String localizedMessage, String localizedTitle, int icon){
            Bundle bundle = new Bundle();
            bundle.putInt("publ_type", 1);
            bundle.putString("Message", localizedMessage);
            if(localizedTitle != null)
                bundle.putString("Title", localizedTitle);
            bundle.putInt("icon-type", icon);
            publishProgress(bundle);
        }

        /**
         * Progress-only update. A maximum of -1 and no label tell onProgressUpdate to leave those
         * parts untouched.
         */
        private void publishProgressMess(int curr_progress){
            publishProgressMess(null, curr_progress, -1);
        }

        /**
         * Type 2 bundles update the bar; passing -1 for progress or maximum skips that field.
         */
        private void publishProgressMess(String label, int progress, int maxValue){
            Bundle bundle = new Bundle();
            bundle.putInt("publ_type", 2);
            bundle.putInt("Curr_Progress",progress);
            bundle.putInt("max_val",maxValue);
            if(label != null)
                bundle.putString("Filename", label);
            publishProgress(bundle);
        }

        /**
         * Refuses once the task has finished, so a URL is never queued where no loop will read it.
         */
        protected boolean addUrl(String url){
            if( (! this.isFinished) ) {
                queue.add(url);
                return true;
            }else{
                // addUrl() called in wrong state:
                return false;
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The initial parameters go through addUrl so that they share the queue with URLs
            // added while the task runs.
            if( params.length > 0 )
                for(String param: params)
                    this.addUrl(param);

            // Drains the queue head-first until it is empty or the task is cancelled, so URLs
            // added mid-run are downloaded in order. Each failure posts an error dialog and moves
            // on to the next URL.
            while (queue.size() != 0 && !isCancelled()) {
                String str = queue.get(0);
                File file = null;
                try {
                    file = downloadFile(str);
                    // a cancelled download keeps its file reference so the partial file is deleted below
                    if(!isCancelled()){
                        readyFiles.add(file.getAbsolutePath());
                        publishInfoMessage(getString(R.string.FileImportedStr),null, DLD_MESSAGE_INFO);
                        file = null;
                    }
                } catch (MalformedURLException ex) {
                    publishInfoMessage(getString(R.string.CantDownloadStr),
                            getString(R.string.ErrorStr), DLD_MESSAGE_ERROR);
                } catch (IOException e) {
                    publishInfoMessage(getString(R.string.CantDownloadStr),
                            getString(R.string.ErrorStr), DLD_MESSAGE_ERROR);
                }
                queue.remove(0);
                // file is non-null here only for a cancelled download, because a thrown exception
                // leaves it unassigned.
                if(file != null) {
                    file.delete();
                }
            }
            this.isFinished = true;
            return null;
        }

        /**
         * Fetches one URL and saves it in a fixed subfolder of external storage, creating the
         * folder if needed, then returns the new file. The name is the part after the last slash,
         * an extension from the content type is added when missing, and names already taken get a
         * numeric suffix.
         */
        protected File downloadFile(String url_str) throws IOException {
            URL url = new URL(url_str);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            con.connect();

            InputStream in = null;
            // Makes up to five attempts to open the stream, 200 ms apart; the fifth failure
            // rethrows its IOException.
            int retryCount = 5;
            do{
                try {
                    in = con.getInputStream();
                    break;
                }catch (IOException e){
                    retryCount--;
                    if(retryCount == 0){
                        throw e;
                    }
                    try{
                        Thread.sleep(200);
                    } catch (Exception ignored){

                    }
                }
            }while(retryCount != 0);
            if (in == null) {
                throw new IOException(String.format(("URL:%s"), url != null ? url.toString() : "null"));
            }

            FileOutputStream out = null;

            String ext = getExtForContentType( con.getContentType() );
            File directory = new File( Environment.getExternalStorageDirectory().toString()
                    + File.separator + "Books/SBReader");

            String file_name = url_str;
            int file_name_pos = url_str.lastIndexOf('/');
            if( file_name_pos < 0 ) {
                file_name = "Book";
            }
            else
                file_name = url_str.substring( file_name_pos+1 );
            if( ext != ""  ){
                // For example, "page" served as text/html becomes "page.html", while "page.html"
                // stays as it is.
                if( !file_name.endsWith(ext) )
                    file_name += ext;
            }

            FileUtils.forceMkdir( directory );

            File output_file = new File(directory, file_name);

            // Tries name-1.ext, name-2.ext and so on: if book.txt is taken it becomes book-1.txt,
            // then book-2.txt. Once suffixes 1 to 999 are all taken, it creates name-1000 and
            // throws an IOException.
            int attemptCount = 1;
            while(output_file.exists()){
                output_file = new File(directory, String.format("%s-%d.%s",
                                getOnlyName(file_name), attemptCount, getExt(file_name)
                        ));
                if (attemptCount > 999 ){
                    throw new IOException();
                }
                attemptCount++;
            }
            out = new FileOutputStream( output_file );
            try {
                // The content length is -1 when the server does not send it, and onProgressUpdate
                // then leaves the maximum unchanged.
                publishProgressMess(url_str, 0, con.getContentLength());
                byte[] b = new byte[1024];
                int nread,  read_count = 0;
                while( (nread = in.read(b)) > 0 ) {
                    out.write(b, 0, nread);
                    read_count += nread;
                    publishProgressMess( read_count);
                    // Checked after each chunk of up to 1024 bytes so that a cancel takes effect
                    // mid-file. The partly written file is still returned, and doInBackground
                    // deletes it.
                    if(isCancelled()){
                        break;
                    }
                }
            } catch (IOException e) {
                // A transfer broken off leaves no partial file behind.
                output_file.delete();
                throw e;
            } finally {
                out.close();
                in.close();
                con.disconnect();
            }

            return output_file;
        }

        public boolean isFinished() {
            return isFinished;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            this.isCancelRequested = true;
        }

        /**
         * Runs only for a task that was not cancelled, and hides the status bar shown in
         * onPreExecute.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            isFinished = true;
            super.onPostExecute(integer);
            statusBar.setVisibility(View.GONE);
        }

        /**
         * Looks up the views on the main thread before any progress arrives; onProgressUpdate and
         * onPostExecute rely on these fields being set.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressBar = (ProgressBar) findViewById(R.id.wl_progressbar);
            this.textView = (TextView) findViewById(R.id.wl_status);
            this.statusBar = (LinearLayout)findViewById(R.id.wl_statusbar);
            this.statusBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Bundle... values) {
            super.onProgressUpdate(values);
            if(values.length == 0)
                return;
            for(Bundle bundle: values) {
                int curr_progress = -1, max_value = -1, type = bundle.getInt("publ_type", -1);
                switch(type){
                    case 2:
                        curr_progress = bundle.getInt("Curr_Progress",-1);
                        max_value = bundle.getInt("max_val",-1);
                        String label = bundle.getString("Filename");
                        if (curr_progress != -1) {
                            this.progressBar.setProgress(curr_progress);
                        }
                        if (max_value != -1) {
                            this.progressBar.setMax(max_value);
                        }

                        if (label != null)
                            this.textView.setText(label);

                        break;
                    case 1:
                        String message;
                        message = bundle.getString("Message");
                        int iconType = bundle.getInt("icon-type");
                        showMessage(message, iconType);
                        break;
                }
            }
        }
    }
    // END DOWNLOADER IMPLEMENTATION

    private class URLWatcher extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching is case-insensitive: a link ending in .txt or .shtml whose address contains
            // the checked host fragment opens the download prompt.
            String tUrl = url.toLowerCase();
            if( ( tUrl.endsWith(".txt") || tUrl.endsWith( ".shtml" ) ) && tUrl.contains( "lib.ru/" ) ) {
                askForDownload(url);
            }
            return false; // the WebView still loads the page itself
        }
    }
}
