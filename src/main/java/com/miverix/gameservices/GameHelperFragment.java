package com.miverix.gameservices;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

/**
 * Headless fragment that holds the Play Games client (Games plus the Drive app folder) of its
 * activity. The activity hears the sign-in outcome through OnConnectedListener, or through
 * GameHelper.GameHelperListener when it implements that instead.
 */
public class GameHelperFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public interface OnConnectedListener {
        void onConnectFailed();

        void onConnectSucceeded();
    }

    private static final String TAG = "GameHelperFragment";
    private static final int REQUEST_RESOLVE_SIGN_IN = 9001;

    private GoogleApiClient mApiClient;
    /** Set by disconnect(): this helper is spent, getGameHelperFragment makes a new one. */
    private volatile boolean mDisconnected = false;
    private boolean mResolving = false;
    /** A sign-in outcome not yet told to the activity, or null. */
    private Boolean mPendingOutcome = null;
    private boolean mStarted = false;

    public GameHelperFragment() {
    }

    /**
     * Returns the activity's helper, adding one when it has none (or only a disconnected one), and
     * starts signing in unless already connected or connecting.
     */
    public static GameHelperFragment getGameHelperFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        GameHelperFragment fragment = (GameHelperFragment) fm.findFragmentByTag(TAG);
        if (fragment == null || fragment.mDisconnected) {
            fragment = new GameHelperFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        fragment.connect(activity);
        return fragment;
    }

    /**
     * Null-safe: false for a null helper.
     */
    public static boolean isLoggedIn(GameHelperFragment fragment) {
        return fragment != null && fragment.mApiClient != null && fragment.mApiClient.isConnected();
    }

    /**
     * @throws IllegalStateException when not signed in.
     */
    public GoogleApiClient getApiClient() {
        GoogleApiClient client = mApiClient;
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GameHelperFragment: the API client is not connected");
        }
        return client;
    }

    public void disconnect() {
        mDisconnected = true;
        mPendingOutcome = null;
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
    }

    private synchronized void connect(Activity activity) {
        if (mApiClient == null) {
            mApiClient = new GoogleApiClient.Builder(activity, this, this)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
                    .build();
        }
        if (!mApiClient.isConnected() && !mResolving) {
            mApiClient.connect();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client survives the activity being recreated.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        mStarted = true;
        if (mPendingOutcome != null) {
            tellActivity(mPendingOutcome);
        }
    }

    @Override
    public void onStop() {
        mStarted = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * The activity forwards its results here, since a sign-in resolution returns through it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESOLVE_SIGN_IN) {
            mResolving = false;
            if (resultCode == Activity.RESULT_OK && mApiClient != null && !mDisconnected) {
                mApiClient.connect();
            } else {
                tellActivity(false);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        tellActivity(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (!mDisconnected) {
            mApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Activity activity = getActivity();
        if (!mResolving && result.hasResolution() && activity != null) {
            try {
                mResolving = true;
                result.startResolutionForResult(activity, REQUEST_RESOLVE_SIGN_IN);
                return;
            } catch (IntentSender.SendIntentException e) {
                mResolving = false;
            }
        }
        tellActivity(false);
    }

    /**
     * Calls the activity back, or keeps the outcome for onStart while the fragment is not started.
     */
    private void tellActivity(boolean signedIn) {
        if (mDisconnected) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null || !isAdded() || !mStarted) {
            mPendingOutcome = signedIn;
            return;
        }
        mPendingOutcome = null;
        if (activity instanceof OnConnectedListener) {
            if (signedIn) {
                ((OnConnectedListener) activity).onConnectSucceeded();
            } else {
                ((OnConnectedListener) activity).onConnectFailed();
            }
        } else if (activity instanceof GameHelper.GameHelperListener) {
            if (signedIn) {
                ((GameHelper.GameHelperListener) activity).onSignInSucceeded();
            } else {
                ((GameHelper.GameHelperListener) activity).onSignInFailed();
            }
        }
    }
}
