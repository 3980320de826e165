// Stand-in for DropboxException of the Dropbox Android SDK v1 (com.dropbox.client2), which no
// registry serves: any failure of a Dropbox call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
