// Stand-in for AppKeyPair of the Dropbox Android SDK v1 (com.dropbox.client2), which no registry
// serves: the app's key and secret, held as given.
package com.dropbox.client2.session;

public class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
