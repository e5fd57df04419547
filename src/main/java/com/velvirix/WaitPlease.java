/*
 * Runs a launch screen that decides when, and to which activity, the app moves on. onCreate first
 * compares the stored permission model with whether external-storage read access is granted. It
 * may take a detour through PermissionAskActivity, which comes back through onActivityResult, and
 * then calls initPhase. initPhase forwards at once when the launching intent carries an item id,
 * forwards after a short delay, or, when the stored sign-in status is 1, gets a game-services
 * helper and waits for its connection callbacks. A successful connection loads preferences from
 * the cloud on a background task before forwarding, while a failure or the skip button forwards
 * directly.
 */
package com.velvirix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.miverix.debug.DebugUtil;
import com.miverix.gameservices.GameHelperFragment;
import com.miverix.tracking.TU;
import com.miverix.util.CU;
import com.lanvobex.sbreader_noad.R;
import com.velvirix.db.ItemsOpenHelper;
import com.velvirix.preferences.MyPreferences;
import com.velvirix.service.FileLoaderService;
import com.velvirix.util.Utils;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

public class WaitPlease extends AppCompatActivity implements View.OnClickListener, GameHelperFragment.OnConnectedListener {

    /**
     * Helper that reports back through onConnectSucceeded and onConnectFailed. It stays null
     * unless the sign-in status was 1, and it is swapped for a new one when a cloud load throws
     * IllegalStateException.
     */
    private GameHelperFragment gameHelper;
    /**
     * Set only by initPhase on its no-item-id branch. It stays false when an item id is present,
     * which makes startNextActivity choose ids 4 or 5 instead of 0.
     */
    private boolean isMainActivityNext;
    /**
     * Kept as a field so onStop can drop the pending 10-second task that reveals the skip button.
     */
    private Handler mNoWaitHandler;
    private MyPreferences prefs;
    /**
     * Moment the sign-in wait began; each analytics event reports the milliseconds elapsed since
     * then.
     */
    private long startTime;

    /**
     * Chooses how the launch continues. A null intent or one with an id_item extra takes the else
     * branch and forwards at once without touching assets or the skip button.
     */
    private void initPhase(){
        Intent intent = getIntent();
        if(intent != null && (!intent.hasExtra("id_item")) ){
            // Asset files are queued for import only while prefs report that the modal has not
            // been shown yet.
            if(!prefs.getIsModalShown())
                loadAssetsFiles(this);

            Button btnSkipWaiting = (Button)findViewById(R.id.btn_skip_waiting);
            btnSkipWaiting.setOnClickListener(this);
            isMainActivityNext = true;
            // With status 1 the screen stays until the helper calls back or the user skips. The
            // skip button is revealed after 10000 ms.
            if(prefs.getGplusStatus() == 1) {
                startTime = System.currentTimeMillis();
                gameHelper = GameHelperFragment.getGameHelperFragment(this);
                mNoWaitHandler = new Handler();
                mNoWaitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSkipWaiting.setVisibility(View.VISIBLE);
                    }
                }, 10000);
            }else {
                // Any other status forwards after 500 ms, and this activity then finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startNextActivity();
                        finish();
                    }
                }, 500);
            }
        }else{
            startNextActivity();
            finish();
        }
    }

    /**
     * Picks the asset folder for the device language and hands every file in it to
     * FileLoaderService as content URIs under a fixed authority. The two locale arrays are
     * parallel: code entry i selects path entry i, the first substring match wins, and with no
     * match the default path is kept. For example, language "ru" against codes {"en", "ru,uk"}
     * selects the second path. The codes array needs at least as many entries as the paths array.
     * An IOException from listing the folder leaves the service unstarted.
     */
    private static void loadAssetsFiles(Context context) {
        final String default_assets_path = context.getString(R.string.defa_assets_path),
                     authority = "com.miverix.sbreader.pro.assets";
        String[] asset_for_locale_path = context.getResources().getStringArray(R.array.asset_for_locale_path),
                 asset_for_locale_codes = context.getResources().getStringArray(R.array.asset_for_locale_codes);
        String path = default_assets_path;
        try {
            for (int i = 0; i < asset_for_locale_path.length; i++)
                if (asset_for_locale_codes[i].contains(Locale.getDefault().getLanguage())) {
                    path = asset_for_locale_path[i];
                    break;
                }
            AssetManager assetManager = context.getAssets();
            String[] assetFileList = assetManager.list(path);
            Uri[] fileUris = new Uri[assetFileList.length];
            for (int i = 0; i < assetFileList.length; i++)
                fileUris[i] = Uri.parse(
                        String.format(("content://%s/%s/%s"), authority, path, assetFileList[i]));

            FileLoaderService.startActionStart(context, fileUris, 0, false);
        }catch (IOException e){

        }
    }

    /**
     * Disconnects the current helper, removes its fragment and asks for a fresh one. An
     * IllegalStateException thrown here reaches the background task, which then reports a failed
     * load.
     */
    private GameHelperFragment replaceGameHelper(GameHelperFragment gameHelper){
        gameHelper.disconnect();
        getSupportFragmentManager().beginTransaction().remove(gameHelper).commit();
        return GameHelperFragment.getGameHelperFragment(this);
    }

    /**
     * Maps the flow to an activity id: 0 after the launcher path, otherwise 5 or 4 depending on
     * the fast-reading preference. All launching extras, including id_item, are copied into the
     * new intent.
     */
    private void startNextActivity(){
        int act_id;
        if(isMainActivityNext){
            act_id = 0;
        }else{
            if(prefs.getIsFastReading())
                act_id = 5;
            else
                act_id = 4;
        }
        Intent intent = new Intent(getApplicationContext(), getActivityClass(act_id));
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    /**
     * Protected so a subclass can resolve activity ids differently; by default the lookup goes to
     * Utils.
     */
    protected Class<?> getActivityClass(int activityId){
        return Utils.getActitity(activityId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The helper receives every result first so that its own sign-in flows can complete.
        // Request 3333 is the permission screen started in onCreate, and only RESULT_OK continues
        // from it.
        super.onActivityResult(requestCode, resultCode, intent);
        if(gameHelper!=null)
            gameHelper.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == 3333){
            if(resultCode == RESULT_OK){
                // When the stored model is 2, the current process is killed; otherwise initPhase
                // carries on with the launch.
                if(prefs.getPermModel() == 2){
                    android.os.Process.killProcess(android.os.Process.myPid());
                    overridePendingTransition(0, 0);
                    recreate();
                }else{
                    initPhase();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_skip_waiting:
                // Storing status 2 means later launches no longer take the status-1 wait branch in
                // initPhase.
                prefs.setGplusStatus(2);
                startNextActivity();
                finish();
                break;
        }
    }

    @Override
    public void onConnectFailed() {
        // On connection failure the screen shows the no-cloud notice and moves on without cloud
        // data.
        Toast.makeText(this, R.string.str_nocloud, Toast.LENGTH_SHORT).show();
        startNextActivity();
        finish();
    }

    @Override
    public void onConnectSucceeded() {
        long waitTime = System.currentTimeMillis()-startTime;
        TU.sendAEvent("GPlus", "Act_WaitPlease", "SignIn", waitTime);
        // Loads preferences and items from the cloud off the main thread, then reacts on the main
        // thread. The task returns OK, FAIL (an I/O or JSON error, or a failed helper replacement)
        // or REINIT.
        new AsyncTask<Void,Void,Integer>(){
            private final int DIRECT_LOAD_STATUS_OK = 0,
                    DIRECT_LOAD_STATUS_FAIL = 1,
                    DIRECT_LOAD_STATUS_REINIT = 2;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    final ItemsOpenHelper oh = new ItemsOpenHelper(getApplicationContext());
                    prefs.loadFromCloud(gameHelper.getApiClient(), oh);
                    long waitTime = System.currentTimeMillis()-startTime;
                    TU.sendAEvent("GPlus", "Act_WaitPlease", "Data loaded", waitTime);
                } catch (IllegalStateException e){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {}
                    try {
                        gameHelper = replaceGameHelper(gameHelper);
                        long waitTime = System.currentTimeMillis() - startTime;
                        TU.sendAEvent("GPlus", "Act_WaitPlease", "Data load reinit", waitTime);
                    }catch (IllegalStateException e2){
                        return DIRECT_LOAD_STATUS_FAIL;
                    }
                    return DIRECT_LOAD_STATUS_REINIT;
                }catch (IOException e) {
                    return DIRECT_LOAD_STATUS_FAIL;
                } catch (JSONException e) {
                    return DIRECT_LOAD_STATUS_FAIL;
                }
                return DIRECT_LOAD_STATUS_OK;
            }

            @Override
            protected void onPostExecute(Integer s) {
                // Only OK and FAIL close the screen; OK shows the loaded notice and FAIL shows the
                // no-cloud notice.
                if(s == DIRECT_LOAD_STATUS_OK || s == DIRECT_LOAD_STATUS_FAIL){
                    Toast.makeText(WaitPlease.this,
                            (s == DIRECT_LOAD_STATUS_OK) ? R.string.str_prefs_loaded : R.string.str_nocloud, Toast.LENGTH_SHORT).show();
                    startNextActivity();
                    finish();
                }
                super.onPostExecute(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must exist before setColorScheme and initPhase, because both read them.
        prefs = new MyPreferences(this);
        // Analytics runs in dry-run mode in debug builds, so hits are not sent.
        GoogleAnalytics.getInstance(this).setDryRun(DebugUtil.isDebugBuild());
        Utils.setColorScheme(this, prefs);
        setContentView(R.layout.load);
        TU.sendAEvent("Act_WaitPlease", "Start shortcut", "");
        // On API 23 and above the current grant becomes a model value, 2 when granted and 1
        // otherwise, and is compared with the stored value. A change to 2 is saved and the launch
        // continues. A change to 1 opens PermissionAskActivity under request code 3333 and saves
        // nothing. Below API 23 no runtime check is needed.
        if(CU.isAPI23AndAbove()) {
            int permModel = CU.isGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE) ?
                        2 :
                        1;
            if(prefs.getPermModel() != permModel){
                if(permModel == 2){
                    prefs.setPermModel(2);
                    initPhase();
                }else{
                    startActivityForResult(new Intent(this, PermissionAskActivity.class), 3333);
                    overridePendingTransition(0, 0);
                }
            }else{
                initPhase();
            }
        }else{
            initPhase();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the pending skip-button reveal so it does not run after the screen has stopped.
        if(mNoWaitHandler!=null){
            mNoWaitHandler.removeCallbacksAndMessages(null);
        }
    }

}
