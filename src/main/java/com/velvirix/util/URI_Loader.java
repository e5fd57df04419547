/*
 * Background task that takes a batch of Uris, reads each one into memory and registers it as a
 * book in the database through Providers, broadcasting status intents as it goes. For each Uri it
 * derives a display name, skips unloadable or already-loaded files and caps the size at 20 MiB.
 * Archives (format code 6) are unpacked into the local book directory, and the extracted files are
 * fed back through doInBackground recursively. Content from other providers is copied to a local
 * file before it is registered. onPreExecute opens the ItemsOpenHelper and reads the permission
 * model that doInBackground needs, onPostExecute or onCancelled close the helper, and static
 * counters shared by all instances tell listeners when the last running task ends.
 */
package com.velvirix.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import net.lingala.zip4j.exception.ZipException;

import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.parsers.aBookFile;
import com.velvirix.preferences.MyPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * The Uri parameters are the inputs, the Bundle progress type goes unused in the shown code, and
 * the String result is the last registered Uri or null.
 */
public class URI_Loader extends AsyncTask<Uri, Bundle, String> {
    
    /**
     * Held weakly so a running task does not keep the context alive; each use calls get() and
     * checks for null before doing work.
     */
    private final WeakReference<Context> mWRContext;
    private boolean mIsLocalCopyForced;
    /**
     * Directory for cover images; a book named "a.fb2" gets its cover at mImgDir/a.fb2_cover.png.
     */
    private File mImgDir;
    private boolean isSDPrefferable;
    private String mBookSubDir;
    /**
     * Static and shared by all loaders: instanceCount counts tasks started but not yet ended,
     * while nextInstanceId only grows; both change only in AsyncTask callbacks, which run on the
     * main thread.
     */
    private static int instanceCount=0;
    private static int nextInstanceId=0;
    private int instanceId;
    /**
     * Counts every non-null Uri taken in doInBackground, including extracted archive entries and
     * files later skipped, so it can exceed the number of books registered.
     */
    private int filesProcessed=0;
    /**
     * Created in onPreExecute and closed in onPostExecute or onCancelled; doInBackground relies on
     * it being open.
     */
    private ItemsOpenHelper dbHelper;
    /**
     * Read from MyPreferences in onPreExecute and passed to Utils.getLocalBookDir whenever copies
     * or extracted files are written.
     */
    private int permModel;
    private int mUriHoldingFlags;
    private boolean mIsPermissionAsk;

    /**
     * Protected so that instances come from Builder.create, which fills in the remaining settings.
     */
    protected URI_Loader(Context acontext) {
        mWRContext=new WeakReference<Context>(acontext);
    }
    
    /**
     * For content Uris the name comes from the provider's DISPLAY_NAME; otherwise, or if that is
     * missing or empty, it is the last segment of the Uri path. Example: path
     * "/sdcard/books/a.fb2" gives "a.fb2", and a name of ".." becomes "__", so joining it to a
     * directory never points at the parent.
     */
    private static String getFileName(Context c, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = c.getContentResolver().query(uri, null, null, null, null);
            if(cursor!=null){
                            try {
                           if (cursor.moveToFirst()) {
                                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                if (result != null) {
                                    // A display name containing slashes is cut to its last
                                    // segment, e.g. "dir/b.txt" gives "b.txt"; a trailing slash
                                    // leaves an empty string, which counts as no name.
                                    result = result.substring(result.lastIndexOf('/') + 1);
                                    if (TextUtils.isEmpty(result))
                                        result = null;
                                }
                            }
                        } finally {
                            // Closed in finally so the cursor is released even when the column
                            // lookup throws.
                            cursor.close();
                        }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        if (result.equals(".") || result.equals("..")) {
            result = result.replace('.', '_');
        }
        return result;
    }
 
    /**
     * Writes the archive bytes to a cache file named after the archive, extracts entries ending in
     * a listed extension into the local book directory, deletes the cache file and returns file
     * Uris for the extracted entries. An archive with no matching entries yields an empty array
     * plus an ErrorDetected broadcast.
     */
    private Uri[] processZipFile(Context c, String zipBookTitle, byte[] bookBuff,
            int permModel) throws IOException, ZipException {

        String[] extractableExts = { ".fb2", ".txt", ".html", ".shtml", ".htm", ".dok", ".utf8", ".uni" };
        // First dump zip to cache
        File tcFile = new File(c.getCacheDir(), zipBookTitle);
        // A stale cache copy with the same name is removed before the new bytes are written.
        if (tcFile.exists())
           FileUtils.deleteQuietly(tcFile);
        FileUtils.writeByteArrayToFile(tcFile, bookBuff);
        // Now extract it to ... book location
        File destDir = Utils.getLocalBookDir(c, mBookSubDir, isSDPrefferable,
                permModel);
        UnZip uz = new UnZip(tcFile.getAbsolutePath(),destDir);
        String[] unzipped = uz.unzipExt(extractableExts);
        Uri[] result = new Uri[unzipped.length];
        // The cache copy can go once extraction is done, because the returned Uris point into
        // destDir.
        FileUtils.deleteQuietly(tcFile);
        for (int i = 0; i < unzipped.length; i++) {
            // Entry names may carry folders, e.g. "books/a.fb2", which resolve beneath destDir.
            result[i] = Uri.fromFile(new File(destDir, unzipped[i]));
        }
        if (unzipped.length == 0)
            sendError(c, zipBookTitle, "No extractable files!");
        return result;
    }

    /**
     * The directory is created first. If BookTitle is already taken, a new uniquely named file
     * with prefix "book_" and the suffix from Utils.getBookFileExtension is created instead, so an
     * existing file is not overwritten; the result is a file Uri to whatever was written.
     */
    private Uri saveBuffToFile(Context ctx, String BookTitle, byte[] bookBuff,
            int permModel) throws IOException {
        File fileDir = Utils.getLocalBookDir(ctx, mBookSubDir, isSDPrefferable,
                permModel);
        FileUtils.forceMkdir(fileDir);
        File ofile = new File(fileDir, BookTitle);
        if (ofile.exists()) {
            ofile = File.createTempFile("book_", Utils.getBookFileExtension(ofile), fileDir);
        }
        FileUtils.writeByteArrayToFile(ofile, bookBuff);
        return Uri.fromFile(ofile);
    }

    /**
     * The broadcast carries this task's InstanceID, so errors can be told apart when several
     * loaders run at once.
     */
    private void sendError(Context actx, String filename, String message) {
        Intent eIntent = new Intent("com.miverix.util.URI_loader.STATUS_CHANGED");
        eIntent.putExtra("Operation", "ErrorDetected");
        eIntent.putExtra("FileName", filename);
        eIntent.putExtra("Message", message);
        eIntent.putExtra("InstanceID", instanceId);
        actx.sendBroadcast(eIntent);
    }

    /**
     * Publishes the current title; unlike the other status broadcasts it carries no InstanceID.
     */
    private static void sendNameBcast(Context actx, String filename) {
        Intent eIntent = new Intent("com.miverix.util.URI_loader.STATUS_CHANGED");
        eIntent.putExtra("Operation", "Title_publish");
        eIntent.putExtra("FILE_TITLE", filename);
        actx.sendBroadcast(eIntent);
    }

    /**
     * Handles each Uri in turn and returns the string of the last Uri registered, or null if none
     * was, if the task was cancelled or if a stream could not be opened. Exceptions for one file
     * are logged and broadcast as errors, and the loop moves on to the next Uri.
     */
    @Override
    protected String doInBackground(Uri... uri) {
        Uri returnUri = null;
        if ((uri != null) && (uri.length >= 1)) {
            for (Uri acurUri : uri) {
                // Cancellation is checked before each file, after reading it, before registering
                // it and after it, so a cancelled task stops at the next of these points and
                // returns null.
                if (isCancelled())
                    return null;
                if (acurUri != null) {
                    filesProcessed++;
                    String scheme = acurUri.getScheme();
                    // Fetched per Uri because the weak reference can be cleared between files.
                    Context ctx = mWRContext.get();
                    // is it a valid type for loading ?
                    if ((scheme.contentEquals("content")
                            || scheme.contentEquals("file") || scheme
                                .contentEquals("android.resource"))
                            && (ctx != null)) {
                        try {
                            String fileName = getFileName(ctx, acurUri);
                            sendNameBcast(ctx, fileName);
                            // The format code is computed from the name alone and drives every
                            // branch below.
                            int bFFormat = aBookFile.detectFileType(fileName);
                            if (bFFormat == 5) {// this file type is not loaded
                               continue;
                            }
                            // Files already recorded under this name are skipped, except archives
                            // (code 6), which are always extracted again so that each of their
                            // entries gets its own check.
                            if (dbHelper.isBookFileLoaded(fileName)) {
                                if (bFFormat != 6)
                                    continue;
                            }

                            long stTime = System.currentTimeMillis();
                            InputStream ins = ctx.getContentResolver()
                                    .openInputStream(acurUri);

                            if (ins != null) {
                                // 0x100000 * 20 is 20,971,520 bytes, the same cap used for the
                                // bounded read below.
                                if (ins.available() > 0x100000 * 20) {
                                    // Refuse to open files > 20Mbyte
                                    ins.close();
                                    continue;
                                }
                                byte[] bookBuff;
                                try {
                                    // available() may tell 0 for a whole file, so one byte past
                                    // the limit is read at most and the length is checked.
                                    bookBuff = IOUtils.toByteArray(new BoundedInputStream(ins, 0x100000 * 20 + 1));
                                } finally {
                                    ins.close();
                                }
                                // A file of exactly 20,971,520 bytes is kept; one of 20,971,521
                                // fills the bounded read and is skipped without any broadcast.
                                if (bookBuff.length > 0x100000 * 20)
                                    continue;

                                long edTime = System.currentTimeMillis();
                                if (isCancelled())
                                    return null;
                                // The nested call registers the extracted files with the same
                                // helper and counters, and its last registered Uri, if any,
                                // becomes this call's result. A cancelled nested call returns
                                // null, and the isCancelled check at the top of the loop then ends
                                // this call too.
                                if (bFFormat == 6) {
                                    Uri[] uris = processZipFile(ctx, fileName,
                                            bookBuff, permModel);
                                    if (uris.length > 0) {
                                        String retUri = doInBackground(uris);
                                        if (!TextUtils.isEmpty(retUri))
                                            returnUri = Uri.parse(retUri);
                                    }
                                    continue;// continue cos we have already
                                              // processed extracted files!
                                }
                                // The cover path uses the name before any title from the database
                                // replaces it.
                                File coverFile = new File(mImgDir, fileName
                                        + "_cover.png");
                                // Ensure there is our cache directory
                                FileUtils.forceMkdir(coverFile.getParentFile());
                                // Detect encoding of file if needed:
                                String encoding;
                                // Code 4 uses Providers.detectEPubEncoding, and code 7 is run
                                // through GZIPInputStream so that detection sees the decompressed
                                // text rather than compressed bytes.
                                if (bFFormat == 4) {
                                   encoding = Providers.detectEPubEncoding(new ByteArrayInputStream(bookBuff));
                                } else if (bFFormat == 7) {
                                   encoding = Utils.detectEncoding(new GZIPInputStream(new ByteArrayInputStream(bookBuff)));
                                } else {
                                   encoding = Utils.detectEncoding(new ByteArrayInputStream(bookBuff));
                                }
                                // A failed or empty detection falls back to UTF-8, as in aBookFile.
                                if (encoding == null)
                                    encoding = "UTF-8";

                                // Code 2 files are sniffed again: up to the first 1024 bytes are
                                // decoded with the detected encoding, lowercased and stripped of
                                // all whitespace, and any "<html" switches them to code 3.
                                // Example: a 500-byte file starting "< HTML >" yields "<html>" and
                                // goes to the code 3 branch.
                                if ((bFFormat == 2)
                                        || (bFFormat == 5)) {// Is
                                                             // it
                                                             // a
                                                             // html
                                                             // ?
                                    int limit = (bookBuff.length > 1024) ? 1024
                                            : bookBuff.length;
                                    byte[] buff = new byte[limit];
                                    System.arraycopy(bookBuff, 0, buff, 0,
                                            limit);
                                    String xml = IOUtils.toString(buff, encoding);
                                    xml = xml.toLowerCase();

                                    xml = xml.replaceAll("\\s", "");
                                    if (xml.contains("<html"))
                                        bFFormat = 3;
                                }
                                // Content from other providers is copied to a local file
                                boolean isLocalSource = true;
                                // After the copy, acurUri is replaced by the copy's file Uri, so
                                // the database records point at the local file; non-content Uris
                                // and those from the listed authority keep their original Uri.
                                if (acurUri.getScheme().equals("content")
                                        && !acurUri.getAuthority().equals(
                                                "com.miverix.sbreader.pro.assets"))
                                    isLocalSource = false;
                                if (!isLocalSource)
                                    acurUri = saveBuffToFile(ctx, fileName,
                                            bookBuff, permModel);
                                if (isCancelled())
                                    return null;
                                // Codes 1, 4 and 7 also write a cover image through a stream to
                                // coverFile and pass on its Uri. Codes 1, 3, 4 and 7 can return a
                                // title that replaces fileName in the second Title_publish
                                // broadcast. Any other code registers nothing and leaves returnUri
                                // as it was.
                                switch (bFFormat) {
                                case 1: {
                                    FileOutputStream ios = new FileOutputStream(
                                            coverFile);
                                    String bookName = Providers
                                            .addInfoFb2FileToDb(
                                                    dbHelper,
                                                    new ByteArrayInputStream(bookBuff),
                                                    ios, Uri.fromFile(coverFile)
                                                            .toString(), fileName, acurUri, encoding);
                                    ios.close();
                                    if (!TextUtils.isEmpty(bookName))
                                        fileName = bookName;
                                    sendNameBcast(ctx, fileName);
                                    returnUri = acurUri;
                                    break;
                                }
                                case 2: {
                                    // Code 2 receives the Uri string but not the bytes and returns
                                    // no title, so the file name is published again unchanged.
                                    Providers.addInfoTXTFileToDb(dbHelper,
                                            fileName, acurUri.toString(), encoding);
                                    sendNameBcast(ctx, fileName);
                                    returnUri = acurUri;
                                    break;
                                }
                                case 3: {

                                    String bookName = Providers
                                            .addInfoHTMLFileToDb(
                                                    dbHelper,
                                                    new ByteArrayInputStream(
                                                            bookBuff),
                                                    fileName,
                                                    acurUri.toString(), encoding);
                                    if (!TextUtils.isEmpty(bookName))
                                        fileName = bookName;
                                    sendNameBcast(ctx, fileName);
                                    returnUri = acurUri;
                                    break;
                                }
                                case 4: {
                                    FileOutputStream ios = new FileOutputStream(
                                            coverFile);
                                    String bookName = Providers
                                            .addInfoEPUBFileToDb(
                                                    dbHelper,
                                                    new ByteArrayInputStream(bookBuff),
                                                    ios, Uri.fromFile(coverFile)
                                                            .toString(), fileName, acurUri, encoding);
                                    ios.close();
                                    if (!TextUtils.isEmpty(bookName))
                                        fileName = bookName;
                                    sendNameBcast(ctx, fileName);
                                    returnUri = acurUri;
                                    break;
                                }
                                case 7: {
                                    FileOutputStream ios = new FileOutputStream(
                                            coverFile);
                                    String bookName = Providers
                                            .addInfoGZFb2FileToDb(
                                                    dbHelper,
                                                    new ByteArrayInputStream(bookBuff),
                                                    ios, Uri.fromFile(coverFile)
                                                            .toString(), fileName, acurUri, encoding);
                                    ios.close();
                                    if (!TextUtils.isEmpty(bookName))
                                        fileName = bookName;
                                    sendNameBcast(ctx, fileName);
                                    returnUri = acurUri;
                                    break;
                                }
                                }
                            } else {
                                // A stream that cannot be opened ends the whole batch, not just
                                // this file: the remaining Uris are not handled and the result is
                                // null.
                                sendError(ctx, fileName, "Can't open file");
                                return null;
                            }
                        } catch (Exception anExc) {
                            // The Uri string stands in as the file name in this report; returnUri
                            // keeps the last earlier success, and the loop continues with the next
                            // Uri.
                            anExc.printStackTrace();
                            if (acurUri != null)
                                sendError(ctx, acurUri.toString(), String
                                        .format("Error occured %s",
                                                anExc.toString()));
                        }
                    }
                    if (isCancelled())
                        return null;
                }
            }
        }
        return (returnUri != null) ? returnUri.toString() : null;
    }

    /**
     * Includes extracted archive entries and skipped files, so it can exceed the count of books
     * actually added.
     */
    public int getFilesProcessed(){
        return filesProcessed;
    }
    
    /**
     * Runs on the main thread after a normal finish. It sends WorkFinished with this task's id,
     * the last loaded Uri if any and isLastTask, which is true once the shared count drops to 0,
     * then closes the database helper. Example: with two loaders started, the first to finish sees
     * a count of 1 and sends false, and the second sees 0 and sends true.
     */
    @Override
    protected void onPostExecute(String lastFileLoaded) {
        super.onPostExecute(lastFileLoaded);
        Context ctx = mWRContext.get();
        if (ctx != null) {
            Intent isIntent = new Intent("com.miverix.util.URI_loader.STATUS_CHANGED");
            isIntent.putExtra("InstanceID", instanceId);
            isIntent.putExtra("Operation", "WorkFinished");
            if (!TextUtils.isEmpty(lastFileLoaded))
                isIntent.putExtra("FileUri", lastFileLoaded);
            instanceCount--;
            isIntent.putExtra("isLastTask", instanceCount == 0);
            ctx.sendBroadcast(isIntent);
            dbHelper.close();
        }
    }

    @Override
    protected void onCancelled(String lastFileLoaded) {
        super.onCancelled(lastFileLoaded);
        // A cancelled task sends no WorkFinished, yet it no longer counts as running.
        instanceCount--;
        // dbHelper is null when onPreExecute ran without a live context, hence the check.
        if (dbHelper != null)
            dbHelper.close();
    }

    /**
     * Runs on the main thread before doInBackground. It assigns this task's id and counts it as
     * running; if the context is alive, it also broadcasts WorkStarted, opens the database helper
     * and reads the permission model used for book directories.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Ids are not reused, while instanceCount falls as tasks end.
        instanceId = nextInstanceId++;
        instanceCount++;
        Context ctx = mWRContext.get();
        if (ctx != null) {
            Intent isIntent = new Intent("com.miverix.util.URI_loader.STATUS_CHANGED");
            isIntent.putExtra("InstanceID", instanceId);
            isIntent.putExtra("Operation", "WorkStarted");
            ctx.sendBroadcast(isIntent);
            dbHelper = new ItemsOpenHelper(ctx);
            permModel = new MyPreferences(ctx).getPermModel();
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onProgressUpdate(Bundle... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * Collects settings for a loader, with these defaults: covers go to the context's cache
     * directory, there is no book subdirectory and both flags are false. create copies the current
     * settings into a new loader, so one Builder can produce several loaders.
     */
    public static class Builder {
        private Context bContext;
        private boolean bIsLocalCopyForced = false;
        private File bImgDir;
        private boolean bIsSDPrefferable = false;
        private String bBookSubDir;
        private int uriHoldingFlags;
        private boolean isPermissionAsk;

        public Builder(Context aContext) {
            bContext = aContext;
            // Cover images go to the app cache unless setImgCacheDir replaces it.
            this.bImgDir = bContext.getCacheDir();
            this.bIsLocalCopyForced = false;
            this.bIsSDPrefferable = false;
            this.bBookSubDir = null;
        }

        public URI_Loader create() {
            URI_Loader newLoader = new URI_Loader(bContext);
            newLoader.mIsLocalCopyForced = this.bIsLocalCopyForced;
            newLoader.mImgDir = this.bImgDir;
            newLoader.isSDPrefferable = this.bIsSDPrefferable;
            newLoader.mBookSubDir = this.bBookSubDir;
            newLoader.mUriHoldingFlags = this.uriHoldingFlags;
            newLoader.mIsPermissionAsk = this.isPermissionAsk;
            return newLoader;
        }

        /**
         * A null subdirectory, the default, is passed unchanged to Utils.getLocalBookDir.
         */
        public Builder setBookSubDir(String abookSubDir) {
            bBookSubDir = abookSubDir;
            return this;
        }

        public Builder setForcedLocalCopy(boolean aflag) {
            bIsLocalCopyForced = aflag;
            return this;
        }

        public Builder setImgCacheDir(File aImgDir) {
            bImgDir = aImgDir;
            return this;
        }
        public Builder setIsPermissionAsk(boolean isPAsk) {
            this.isPermissionAsk=isPAsk;
            return this;
        }        

        public Builder setIsSDCardPrefferable(boolean aFlag) {
            bIsSDPrefferable = aFlag;
            return this;
        }

        public Builder setUriHoldingFlags(int aFlag) {
            uriHoldingFlags=aFlag;
            return this;
        }
    }

}
