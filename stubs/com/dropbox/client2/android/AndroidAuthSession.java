// Stand-in for AndroidAuthSession of the Dropbox Android SDK v1 (com.dropbox.client2), which no
// registry serves. Signing in is a plain stand-in: the Dropbox app and the OAuth pages cannot be
// reached here, so the app's flow through the Dropbox app never returns a result, and a session is
// linked only when it is made with an access token (the one the app's own linking screen stored).
package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

    private final AppKeyPair mAppKeyPair;
    private final String mAccessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this(appKeyPair, null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, String oauth2AccessToken) {
        mAppKeyPair = appKeyPair;
        mAccessToken = oauth2AccessToken;
    }

    /** The Dropbox app's flow; it cannot be reached here, so no token comes back from it. */
    public void startOAuth2Authentication(Context context) {
        Log.i("AndroidAuthSession", "OAuth2 authentication requested; the Dropbox app is not reachable here");
    }

    /** As in the SDK, true only right after the Dropbox app's flow returned a token: never here. */
    public boolean authenticationSuccessful() {
        return false;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!authenticationSuccessful())
            throw new IllegalStateException("Dropbox authentication was not successful");
    }

    public String getOAuth2AccessToken() {
        return mAccessToken;
    }

    public boolean isLinked() {
        return mAccessToken != null && !mAccessToken.isEmpty();
    }
}
