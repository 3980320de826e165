// Stand-in for DropboxServerException of the Dropbox Android SDK v1 (com.dropbox.client2), which
// no registry serves: an error answer from the store, with its HTTP status (404: no such file).
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    public final int error;

    public DropboxServerException(int error) {
        super("Dropbox server error " + error);
        this.error = error;
    }
}
