// Stand-in for DriveApi of the Google Play services Drive API (play-services-drive), which no
// registry serves: only the result type the editor names in its ResultCallback.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Result;

public interface DriveApi {

    interface DriveContentsResult extends Result {
    }
}
