// Stand-in for DriveEventService of the Google Play services Drive API (play-services-drive),
// which no registry serves. A plain Service whose onChange a subclass overrides; only Play services
// bind to it to deliver events, so it offers no binder here.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DriveEventService extends Service {

    public void onChange(ChangeEvent event) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
