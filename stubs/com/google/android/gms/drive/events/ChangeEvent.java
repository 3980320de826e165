// Stand-in for ChangeEvent of the Google Play services Drive API (play-services-drive), which no
// registry serves. Play services deliver these to a DriveEventService; none arrive here.
package com.google.android.gms.drive.events;

public final class ChangeEvent {
}
