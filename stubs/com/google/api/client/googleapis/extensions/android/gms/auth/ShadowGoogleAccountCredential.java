// Stand-in for Google sign-in on the phone (Play services' GoogleAuthUtil, which a credential asks for
// its OAuth token): it hands out a token that names the selected account, which the Drive stand-in
// (com.google.api.services.drive.stub.DriveServer) takes as its caller. The credential selects only
// an account that the phone's AccountManager holds; with none, sign-in is refused. A Robolectric
// shadow, named in robolectric.properties.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import com.google.android.gms.auth.GoogleAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GoogleAccountCredential.class)
public class ShadowGoogleAccountCredential {

    /** What a token starts with; the rest is the account's name. */
    public static final String TOKEN_PREFIX = "stub-token:";

    @RealObject
    private GoogleAccountCredential credential;

    @Implementation
    public String getToken() throws GoogleAuthException {
        String account = credential.getSelectedAccountName();
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }
        // Ignores the credential's scope, which the real call sends to Play services.
        return TOKEN_PREFIX + account;
    }
}
