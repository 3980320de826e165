/*
 * A Drive event service whose only handling of a change event is writing the event's text to the
 * error log.
 */
package com.eltavo.monospace.drive;

import android.util.Log;

import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.DriveEventService;

public class MyDriveEventService extends DriveEventService
{
    @Override
    public void onChange(ChangeEvent event)
    {
        Log.e("LOG", event.toString());
    }
}
