// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not
// served here).
//
// Sign-in: connect() succeeds, calling ConnectionCallbacks.onConnected(null) on the main thread,
// unless sign-in is set to fail; it then calls OnConnectionFailedListener.onConnectionFailed with
// a ConnectionResult of SIGN_IN_FAILED. Sign-in fails when either
//   - the system property "gms.standin.sign_in_fails" is "true", or
//   - the boolean "sign_in_fails" is true in the SharedPreferences file "gms_standin"
//     (context.getSharedPreferences("gms_standin", MODE_PRIVATE)).
// With the boolean "sign_in_pending" true in that file, sign-in never answers, as when the user
// leaves the account screen open.
// The Games stand-in keeps its data on the device (see com.google.android.gms.games.Games).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleApiClient {
	/** Stand-in only: name of the SharedPreferences file that holds the stand-in's settings. */
	public static final String STANDIN_PREFS = "gms_standin";
	/** Stand-in only: boolean in STANDIN_PREFS, true makes every sign-in fail. */
	public static final String KEY_SIGN_IN_FAILS = "sign_in_fails";
	/** Stand-in only: system property, "true" makes every sign-in fail. */
	public static final String PROPERTY_SIGN_IN_FAILS = "gms.standin.sign_in_fails";
	/** Stand-in only: boolean in STANDIN_PREFS, true makes sign-in wait for ever. */
	public static final String KEY_SIGN_IN_PENDING = "sign_in_pending";

	private static final String TAG = "GoogleApiClient";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;
		private final List<Api> mApis = new ArrayList<Api>();
		private final List<Scope> mScopes = new ArrayList<Scope>();

		public Builder(Context context, ConnectionCallbacks connectedListener,
				OnConnectionFailedListener connectionFailedListener) {
			mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			mCallbacks = connectedListener;
			mFailedListener = connectionFailedListener;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addScope(Scope scope) {
			mScopes.add(scope);
			return this;
		}

		public GoogleApiClient build() {
			if (mApis.isEmpty()) {
				throw new IllegalStateException("must call addApi() to add at least one API");
			}
			return new GoogleApiClient(this);
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final List<Api> mApis;
	private final List<Scope> mScopes;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mConnected;
	private boolean mConnecting;
	/** Counts connect()/disconnect() calls, so a disconnect cancels a pending connect callback. */
	private int mGeneration;

	GoogleApiClient(Builder builder) {
		mContext = builder.mContext;
		mCallbacks = builder.mCallbacks;
		mFailedListener = builder.mFailedListener;
		mApis = Collections.unmodifiableList(new ArrayList<Api>(builder.mApis));
		mScopes = Collections.unmodifiableList(new ArrayList<Scope>(builder.mScopes));
	}

	public Context getContext() {
		return mContext;
	}

	public synchronized boolean isConnected() {
		return mConnected;
	}

	/** Starts signing in; the outcome arrives on the main thread through the listeners. */
	public void connect() {
		final int generation;
		synchronized (this) {
			if (mConnected || mConnecting) {
				return;
			}
			mConnecting = true;
			generation = ++mGeneration;
		}
		final boolean fails = isSignInSetToFail();
		if (mContext.getSharedPreferences(STANDIN_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SIGN_IN_PENDING, false)) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (GoogleApiClient.this) {
					if (generation != mGeneration) {
						return;
					}
					mConnecting = false;
					mConnected = !fails;
				}
				if (fails) {
					Log.i(TAG, "sign-in failed (set by the stand-in setting) for " + mApis + " " + mScopes);
					if (mFailedListener != null) {
						mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED));
					}
				} else {
					Log.i(TAG, "connected to " + mApis + " " + mScopes);
					if (mCallbacks != null) {
						mCallbacks.onConnected(null);
					}
				}
			}
		});
	}

	public synchronized void disconnect() {
		mGeneration++;
		mConnecting = false;
		mConnected = false;
	}

	private boolean isSignInSetToFail() {
		if ("true".equalsIgnoreCase(System.getProperty(PROPERTY_SIGN_IN_FAILS))) {
			return true;
		}
		return mContext.getSharedPreferences(STANDIN_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SIGN_IN_FAILS, false);
	}
}
