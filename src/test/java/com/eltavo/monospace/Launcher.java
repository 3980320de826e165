package com.eltavo.monospace;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eltavo.monospace.library.LibraryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the launcher activity as a phone does when the user taps the icon and grants the
 * permissions it asks for.
 */
public final class Launcher {

    private Launcher() {
    }

    public static ActivityController<LibraryActivity> startLibrary(Intent intent) {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class, intent).create();
        LibraryActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS);
        if (request != null) {
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static ActivityController<LibraryActivity> startLibrary() {
        return startLibrary(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
    }

    /** The title and info line of each row the list shows. */
    public static List<String> rows(LibraryActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.file_title);
            TextView info = row.findViewById(R.id.file_info);
            if (title != null) {
                rows.add(title.getText() + " | " + info.getText());
            }
        }
        return rows;
    }
}
