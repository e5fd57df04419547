// Stand-in for BaseGameUtils' GameHelper (Google sample code, not served): only the listener
// interface that activities implement to hear about Play Games sign-in. Here
// com.miverix.gameservices.GameHelperFragment calls it.
package com.google.example.games.basegameutils;

public class GameHelper {

	public interface GameHelperListener {
		/** Sign-in failed or was cancelled. */
		void onSignInFailed();

		/** Signed in; the API client is connected. */
		void onSignInSucceeded();
	}
}
