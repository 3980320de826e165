/*
 * Keeps text notes in a local Monospace folder on external storage and a Drive folder in step,
 * doing all network work on background threads. doSync lists the Drive folder's children and pairs
 * each with a local file, first through the id-to-file map held by HashMapProvider and then by
 * name. It then compares modification times and MD5 sums to download, upload, trash or rename,
 * uploads local files left unpaired, claims text files shared with the account and saves the map.
 * The folder id is cached in default SharedPreferences and refetched or recreated by
 * getMonospaceFolderId when forced. The public single-file methods each start a thread that runs a
 * threaded* worker and then update the id map.
 */
package com.eltavo.monospace.drive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.eltavo.monospace.MD5;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.library.LibraryActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class DriveSync2 {

    /**
     * Values stored as strings in a shared file's "shared_file_action" Drive property;
     * checkForSharedFiles treats a missing property as POSITION_NEW, claims only files at
     * POSITION_NEW and writes POSITION_CLAIMED.
     */
    private static final int POSITION_NEW = 0;
    private static final int POSITION_CLAIMED = 1;
    private static final int POSITION_UNWANTED = 2;

    /**
     * Ends with a slash so that path + name names a child of the folder; it is computed once when
     * the class loads.
     */
    private  static String path = Environment.getExternalStorageDirectory() + "/Monospace/";

    /**
     * Probes Drive with an about() request. Only a user-recoverable auth error gives false, after
     * the consent screen is launched for LibraryActivity.REQUEST_AUTHORIZATION, so the context
     * must be an Activity in that case.
     */
    private static boolean hasAccessToDrive(Context context) {
        try {
            getDriveService(context).about().get().execute();
        } catch (UserRecoverableAuthIOException e) {
            ((Activity)context).startActivityForResult(e.getIntent(),LibraryActivity.REQUEST_AUTHORIZATION);
            return false;
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Any other failure, such as a network error, is only printed and still counts as access,
        // so the sync goes on and later requests meet the same error.
        return true;
    }

    // Escapes a value for use inside a single-quoted Drive query string
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; for example a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Returns the local file for a Drive file name, or null if it would lie outside the Monospace folder
    private static java.io.File localFileFor(String name) {
        // Null names never map to a file.
        if (name == null) {
            return null;
        }
        try {
            // Both sides are canonicalised so that ".." segments and symlinks are resolved before
            // the prefix test.
            String basePath = new java.io.File(path).getCanonicalPath();
            java.io.File file = new java.io.File(path + name);
            // The separator is appended so that a sibling such as "/Monospace2/x" does not pass as
            // inside "/Monospace", and an empty name, which resolves to the folder itself, is
            // rejected; "../x" resolves outside and also gives null.
            if (!file.getCanonicalPath().startsWith(basePath + java.io.File.separator)) {
                return null;
            }
            // The returned file keeps the plain path + name form, which is the form other lookups
            // compare against with File.equals.
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Starts the whole sync on a new thread. done and failed are posted to the UI thread, and done
     * only when the context is an Activity; several early exits (offline, no account, listing
     * failure, failed transfer) end the thread without running either callback.
     */
    public static void doSync(final Context context, final Runnable done, final Runnable failed) {

        //do it all in a bg thread here
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Offline or without Play services, nothing happens and no callback runs.
                if (!canSync(context)) {
                    return;
                }

                // Null when no account name is stored in preferences; getDriveService builds its
                // own credential from the same preference.
                final GoogleAccountCredential credential = getCredentials(context);
                if (credential == null) {
                    return;
                }
                final Drive mService = getDriveService(context);

                // Names of the remote files handled in the first pass; the second pass uploads
                // only local files whose names are not here.
                HashSet<String> checked = new HashSet<>();

                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                sharedPreferences.getString("drive_page_token", "1");
                FileList remoteFiles = null;

                // False only after the consent screen was launched; the failed callback then runs
                // on the UI thread.
                if (!hasAccessToDrive(context)) {
                    ((Activity)context).runOnUiThread(failed);
                    return;
                }

                // Makes sure the cached folder id points at an existing, untrashed folder,
                // creating a new folder when needed, before its children are listed.
                if (!checkMonospaceFolder(context,mService)) {
                    if (failed != null && context != null && context instanceof Activity) {
                        ((Activity)context).runOnUiThread(failed);
                    }
                    return;
                }

                String folderId = getMonospaceFolderId(mService,context,false);

                // The shared synchronized map; this pass adds and changes entries in memory and it
                // is written back at the end.
                Map<String,File> driveFiles = HashMapProvider.getMap(context);

                try {
                    // Drive answers in pages: each nextPageToken is followed and that page's files
                    // are added to the first page's.
                    remoteFiles = mService.files().list()
                            .setQ("'" + folderId + "' in parents")
                            .setFields("files,kind,nextPageToken").execute();
                    // With three pages the first request is followed by two more, and the loop
                    // stops on the third page because it has no token.
                    for (FileList page = remoteFiles; page.getNextPageToken() != null; ) {
                        page = mService.files().list().setQ("'" + folderId + "' in parents")
                                .setFields("files,kind,nextPageToken").setPageToken(page.getNextPageToken()).execute();
                        remoteFiles.getFiles().addAll(page.getFiles());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    // Without the whole listing the pass over local files below would send each
                    // note up over its remote copy, so the sync stops as on its other failures.
                    return;
                }

                if (remoteFiles != null) {
                    java.io.File localFile;
                    for (com.google.api.services.drive.model.File remoteFile : remoteFiles.getFiles()) {

                        // Names that would resolve outside the local folder, such as ones holding
                        // "../", are skipped: they get no map entry and are not added to checked.
                        if (localFileFor(remoteFile.getName()) == null) {
                            continue;
                        }

                        // Looking up by Drive id first keeps a note that was renamed locally
                        // paired with its remote file; the value is null for an id whose local
                        // copy was deleted earlier, which sends the code to the missing-locally
                        // branch.
                        if (driveFiles.containsKey(remoteFile.getId())) {
                            localFile = driveFiles.get(remoteFile.getId());
                        } else {
                            localFile = new java.io.File(path + remoteFile.getName());
                        }

                        if (localFile != null && localFile.exists()) {

                            // Both values are milliseconds since the epoch; for example local 1000
                            // against remote 900 takes the local-newer branch, and equal times
                            // take the remote branch.
                            if (localFile.lastModified() > remoteFile.getModifiedTime().getValue()) { //local is newer
                                // The remote file takes the local name before the content is sent;
                                // the threaded* helpers run on this sync thread.
                                if (!localFile.getName().equals(remoteFile.getName())) { //name has been changed
                                   threadedRenameDriveFile(remoteFile.getId(), localFile.getName(), context);
                                }

                                // A trashed remote file whose content equals the local copy stays
                                // trashed; otherwise the upload writes the content and clears the
                                // trashed flag.
                                if (remoteFile.getTrashed() && MD5.calculateMD5(localFile).equals(remoteFile.getMd5Checksum())) {
                                } else if (!threadedUploadDriveFile(mService, localFile, remoteFile.getId(), context)) {
                                    //Failed to upload, probably also failedAccess
                                    getMonospaceFolderId(mService, context, true);
                                    return;
                                }
                            } else { //remote is newer

                                // Remote is newer and trashed: the local copy is deleted and the
                                // id mapped to null so later passes treat the note as gone.
                                if (remoteFile.getTrashed()) {
                                    localFile.delete();
                                    driveFiles.put(remoteFile.getId(),null);
                                } else if (!MD5.calculateMD5(localFile).equals(remoteFile.getMd5Checksum())) {
                                    // The download writes to the path named by the remote file's
                                    // name, which may differ from localFile when the map paired
                                    // them under another name.
                                    if (!threadedDownloadDriveFile(mService, remoteFile)) {
                                        //Failed to download, probably lost access
                                        getMonospaceFolderId(mService, context, true);
                                        return;
                                    }
                                }

                                // The remote name wins when the remote side is newer: the local
                                // file is renamed and the id remapped to the new path.
                                if (!localFile.getName().equals(remoteFile.getName())) {
                                    java.io.File changeFile = new java.io.File(path + remoteFile.getName());
                                    localFile.renameTo(changeFile);
                                    driveFiles.put(remoteFile.getId(),changeFile);
                                }
                            }
                        } else if (remoteFile.getMimeType().equals("text/plain")) {

                            //File doesn't exist locally, add it
                            java.io.File file = new java.io.File(path + remoteFile.getName());

                            // Remote trashed but a local copy exists: the newer side wins,
                            // deleting the local file or uploading it, which untrashes the remote
                            // one.
                            if (remoteFile.getTrashed() && file.exists()) {

                                if (remoteFile.getModifiedTime().getValue() > file.lastModified()) {
                                    file.delete();
                                } else {
                                    threadedUploadDriveFile(mService, file, remoteFile.getId(), context);
                                }
                            } else if (remoteFile.getTrashed() || file.exists()) {

                                if (!remoteFile.getTrashed() && !MD5.calculateMD5(file).equals(remoteFile.getMd5Checksum())) {
                                    // On differing content the older side is overwritten; equal
                                    // times upload.
                                    if (file.lastModified() < remoteFile.getModifiedTime().getValue()) {
                                        if (!threadedDownloadDriveFile(mService, remoteFile)) {
                                            //Failed to download, probably lost access
                                            getMonospaceFolderId(mService, context, true);
                                            return;
                                        }
                                    } else {
                                        if (!threadedUploadDriveFile(mService, file, remoteFile.getId(), context)) {
                                            //Failed to upload, probably lost access
                                            getMonospaceFolderId(mService, context, true);
                                            return;
                                        }
                                    }
                                }
                            } else if (!threadedDownloadDriveFile(mService, remoteFile)){
                                //Failed to download, probably lost access
                                getMonospaceFolderId(mService, context, true);
                                return;
                            }
                        }
                        // Only the first pairing is recorded; existing entries, including null
                        // ones, are kept, and localFile may be the path from the name lookup or
                        // null.
                        if (!driveFiles.containsKey(remoteFile.getId())) {
                            driveFiles.put(remoteFile.getId(), localFile);
                        }
                        // Names rather than ids are recorded, so a local file named like any
                        // processed remote file is not uploaded again below.
                        checked.add(remoteFile.getName());
                    }
                }


                java.io.File monospaceDir = new java.io.File(path);

                // Second pass: local files not matched by name in the first pass are sent up.
                for (java.io.File file : monospaceDir.listFiles()) {
                    if (!checked.contains(file.getName())) {
                        // containsValue relies on File.equals, which compares path strings, so map
                        // values must use the same path + name form to be found.
                        if (!driveFiles.containsValue(file)) { //unique new files
                            // With no id, the upload creates a new remote file and records its id
                            // in the map.
                            if (!threadedUploadDriveFile(mService, file, null, context)) {
                                //Failed to upload, probably lost access
                                getMonospaceFolderId(mService, context, true);
                                return;
                            }
                        } else if (!threadedUploadDriveFile(mService, file, Utils.getKeyByValue(driveFiles, file), context)) { //file already existed and has been renamed
                            //Failed to upload, probably lost access
                            getMonospaceFolderId(mService, context, true);
                            return;
                        }
                    }
                }

                Log.e("LOG","ready to drive sync!");

                // Shared files claimed here join the folder, so the next sync downloads them.
                checkForSharedFiles(mService,context);

                // done runs before the map is written to preferences; the in-memory map already
                // holds the changes.
                if (done != null && context != null && context instanceof Activity) {
                    ((Activity)context).runOnUiThread(done);
                }
                HashMapProvider.updateMap(driveFiles,context);
            }
        }).start();
    }

    /**
     * Moves plain-text files shared with the account into the Monospace folder once, marking each
     * claimed through a Drive property; only the first page of results is examined, and a listing
     * failure ends the step quietly.
     */
    private static void checkForSharedFiles(Drive drive, Context context) {

        FileList sharedFiles = new FileList();
        try {
            sharedFiles = drive.files().list()
                    .setQ("sharedWithMe = true and mimeType = 'text/plain' and trashed = false")
                    .setFields("files,kind,nextPageToken").execute();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return;
        }
        for (int i = 0; i < sharedFiles.getFiles().size() ; i++) {

            com.google.api.services.drive.model.File file = sharedFiles.getFiles().get(i);

            // Files that report parents are skipped; only parentless shared files are claimed.
            if (file.getParents() != null) { //this is taken care of already
                continue;
            }

            int shareAction = POSITION_NEW;
            if (file.getProperties() != null && file.getProperties().containsKey("shared_file_action")) {
                // The property is parsed as an int; without it the file counts as new.
                shareAction = Integer.parseInt(file.getProperties().get("shared_file_action"));
            }

            if (shareAction == POSITION_NEW) {
                try {
                    // A fresh metadata object has no properties, so a new map is always built; the
                    // update sends only that property and adds the Monospace folder as a parent.
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    Map<String, String> properties = fileMetadata.getProperties();
                    if (properties == null) {
                        properties = new HashMap<>();
                    }
                    properties.put("shared_file_action", String.valueOf(POSITION_CLAIMED));
                    fileMetadata.setProperties(properties);
                    drive.files().update(file.getId(), fileMetadata).setFields("id")
                            .setAddParents(getMonospaceFolderId(drive, context, false)).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Grants writer access on the note's Drive file to the given address on a new thread. The id
     * comes from the map, else from a name query; with no id the thread ends without either
     * callback, and success or failure runs on this background thread rather than the UI thread.
     */
    public static void shareFile(final Context context, final java.io.File localFile, final String emailAddress, final Runnable success, final Runnable failure) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String driveId = Utils.getKeyByValue(HashMapProvider.getMap(context),localFile);

                if (driveId == null) {
                    driveId = getDriveIdForFile(context,localFile);
                    if (driveId == null) {
                        return;
                    }
                }

                Drive drive = getDriveService(context);

                Permission userPermission = new Permission()
                        .setType("user")
                        .setRole("writer")
                        .setEmailAddress(emailAddress);
                try {
                    drive.permissions().create(driveId, userPermission)
                            .setFields("id")
                            .execute();
                    success.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    failure.run();
                }
            }
        }).start();



    }

    /**
     * Looks up the note by exact name among the folder's children and returns the first plain-text
     * match; null when the query fails or nothing matches.
     */
    private static String getDriveIdForFile(Context context, java.io.File localFile) {
        Drive drive = getDriveService(context);
        FileList remoteFiles = null;

        try {
            remoteFiles = drive.files().list()
                    .setQ("'" + getMonospaceFolderId(drive,context,false) + "' in parents and name = '" + escapeQueryValue(localFile.getName()) + "'")
                    .setFields("files,kind,nextPageToken").execute();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            Crashlytics.logException(e);
        }

        if (remoteFiles != null) {
            for (int i = 0 ; i < remoteFiles.getFiles().size(); i++) {
                com.google.api.services.drive.model.File remoteFile = remoteFiles.getFiles().get(i);
                // The name and mime type are checked again on the returned files.
                if (remoteFile.getMimeType().equals("text/plain") && remoteFile.getName().equals(localFile.getName())) {
                    return remoteFile.getId();
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached folder id unless it is missing or force is set. Otherwise it searches
     * Drive for the folder by name and caches the first untrashed match, or creates the folder,
     * caches its id and empties the id map. Null is returned when the search or the creation
     * fails, and the old cached id then stays.
     */
    private static String getMonospaceFolderId(Drive drive, Context context, boolean force) {

        String folderId = PreferenceManager.getDefaultSharedPreferences(context).getString("monospace_folder_id", null);

        if (folderId == null || force) {
            FileList remoteFolder;

            try {
                remoteFolder = drive.files().list()
                        .setQ("name = 'Monospace Writer' and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                        .setFields("files(id,name,trashed)").execute();
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // When several folders share the name, only the first returned is used.
            if (remoteFolder != null && remoteFolder.getFiles().size() > 0) {
                com.google.api.services.drive.model.File file = remoteFolder.getFiles().get(0);
                if (!file.getTrashed()) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("monospace_folder_id", file.getId()).apply();
                    return file.getId();
                }
            }

            //we need to create the folder
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName("Monospace Writer");
            fileMetadata.setMimeType("application/vnd.google-apps.folder");

            com.google.api.services.drive.model.File file = null;
            try {
                file = drive.files().create(fileMetadata)
                        .setFields("id")
                        .execute();
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            if (file != null) {
                // commit writes at once, before the map is cleared.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("monospace_folder_id", file.getId()).commit();
                // Ids in the map belonged to the old folder, so they are dropped and saved empty;
                // the next sync pairs files by name.
                HashMapProvider.getMap(context).clear();
                HashMapProvider.updateMap(HashMapProvider.getMap(context),context);
            } else {
                return null;
            }
            return file.getId();
        }
        return folderId;

    }

    /**
     * Builds a new client with a new transport on each call, using the credential for the stored
     * account.
     */
    private static Drive getDriveService(Context context) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        return new Drive.Builder(
                transport, jsonFactory, getCredentials(context))
                // The Drive server: Google's unless the drive.root.url system property names another
                .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Drive API Android Quickstart")
                .build();
    }
    /**
     * On a new thread, trashes the note's remote copies by name and then maps its id to null and
     * saves the map; the map changes even when trashing failed.
     */
    public static void deleteDriveFile(final Drive drive, final java.io.File file, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                threadedDeleteDriveFile(drive, file, context);


                Map<String,java.io.File> driveIds = HashMapProvider.getMap(context);

                String id = Utils.getKeyByValue(driveIds, file);

                driveIds.put(id,null);

                HashMapProvider.updateMap(driveIds,context);
            }
        }).start();
    }

    /**
     * Finds the folder's children with the file's name and trashes each. If Drive answers one
     * trash request with a JSON error, the first match is instead removed from the folder. true
     * only when every match was trashed; no match, a failed query or the fallback all give false.
     */
    private static boolean threadedDeleteDriveFile(Drive drive, java.io.File file, Context context) {
        if (drive == null) {
            drive = getDriveService(context);
        }

        FileList remoteFiles;
        try {
            Log.e("LOG","'" + getMonospaceFolderId(drive,context,false) + "' in parents and name = '" + file.getName() + "'");
            remoteFiles = drive.files().list()
                    .setQ("'" + getMonospaceFolderId(drive,context,false) + "' in parents and name = '" + escapeQueryValue(file.getName()) + "'")
                    .setFields("files,kind,nextPageToken").execute();
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        }

        // A failed query throws IOException before this point, so remoteFiles is not null here.
        if (remoteFiles.getFiles().size() > 0) {
            try {
                // An error stops the loop at that file, so earlier matches stay trashed.
                for (int i = 0 ; i < remoteFiles.getFiles().size(); i++) {
                    com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
                    newFile.setTrashed(true);
                    drive.files().update(remoteFiles.getFiles().get(i).getId(),newFile).execute();
                }
                return true;
            } catch (GoogleJsonResponseException e) {

                // An empty metadata update with removeParents detaches the file from the folder;
                // false is still returned even when this succeeds.
                com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();

                try {
                    drive.files().update(remoteFiles.getFiles().get(0).getId(), newFile).setRemoveParents(getMonospaceFolderId(drive,context,false)).execute();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Crashlytics.logException(e1);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return false;
    }


    /**
     * Fire-and-forget wrapper; the result of the download is dropped.
     */
    public static void downloadDriveFile(final Drive drive, final com.google.api.services.drive.model.File remoteFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                threadedDownloadDriveFile(drive,remoteFile);
            }
        }).start();
    }
    /**
     * The target path comes from the remote name through localFileFor. false for names outside the
     * folder or when the media stream cannot be opened; true once the stream is handed to
     * Utils.copyInputStreamToFile, whose outcome is not seen here.
     */
    private static boolean threadedDownloadDriveFile(Drive drive, com.google.api.services.drive.model.File remoteFile) {
        java.io.File localFile = localFileFor(remoteFile.getName());
        if (localFile == null) {
            return false;
        }

        InputStream inputStream = null;
        try {
            inputStream = drive.files().get(remoteFile.getId()).executeMediaAsInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        if (inputStream != null) {
            Utils.copyInputStreamToFile(inputStream,localFile);
            return true;
        }
        return false;
    }

    /**
     * Fire-and-forget wrapper; the result of the upload is dropped.
     */
    public static void uploadDriveFile(final Drive drive, final java.io.File localFile, final String ifId, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                threadedUploadDriveFile(drive, localFile, ifId, context);
            }
        }).start();

    }
    /**
     * Sends a note's content to Drive: with an id the existing file is updated and untrashed,
     * without one a new file is created in the folder. Returns false on a failed request, after
     * the 404 retry described below.
     */
    private static boolean threadedUploadDriveFile(Drive drive, java.io.File localFile, String ifId, Context context) {
        if (drive == null) {
            drive = getDriveService(context);
        }
        try {
            // A note whose last line carries a nosync hashtag, compared ignoring case, is not sent
            // and counts as success; read errors are only printed and the upload goes ahead.
            String lastLine = Utils.getLastLine(Utils.readFile(localFile));
            ArrayList<String> hashTags = Utils.getLastLineHashTags(lastLine);

            for (String hash : hashTags) {
                if (hash.toLowerCase().equals("nosync")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ifId != null) {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setTrashed(false);
            FileContent mediaContent = new FileContent("text/plain", localFile);
            try {
                drive.files().update(ifId,fileMetadata,mediaContent).execute();
            } catch (GoogleJsonResponseException e) {
                // A file deleted on Drive is created again under a new id, and the retry's result
                // is returned; any other error fails the upload.
                if (e.getDetails().getCode() == 404) {
                    return threadedUploadDriveFile(drive, localFile, null, context);
                }
                e.printStackTrace();
                Crashlytics.logException(e);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                return false;
            }
        } else {

            // A new file takes the local name and plain-text type, with the Monospace folder as
            // its only parent.
            ArrayList<String> parents = new ArrayList<>();
            parents.add(getMonospaceFolderId(drive,context,false));

            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(localFile.getName());
            fileMetadata.setMimeType("text/plain");
            fileMetadata.setParents(parents);
            FileContent mediaContent = new FileContent("text/plain", localFile);
            try {
                // The new id goes into the id map, so later saves and renames update this file
                com.google.api.services.drive.model.File created = drive.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();
                // The entry is added in memory only and reaches preferences when updateMap is next
                // called.
                HashMapProvider.getMap(context).put(created.getId(), localFile);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                return false;
            }
        }
        return true;
    }

    /**
     * On a new thread, renames the remote file, then maps the id to the new local file and saves
     * the map; the map changes even if the rename failed, since the worker only logs errors.
     */
    public static void renameDriveFile(final String driveId, final java.io.File newFile, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                threadedRenameDriveFile(driveId, newFile.getName(), context);

                Map<String,java.io.File> driveIds = HashMapProvider.getMap(context);

                driveIds.put(driveId,newFile);

                HashMapProvider.updateMap(driveIds,context);
            }
        }).start();
    }
    /**
     * Sets the new name and clears the trashed flag in one update, so renaming a trashed file also
     * restores it; errors are only logged.
     */
    private static void threadedRenameDriveFile(String driveId, String name, Context context) {
        Drive drive = getDriveService(context);

        try {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(name);
            fileMetadata.setTrashed(false);
            drive.files().update(driveId,fileMetadata).execute();
        }catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * true only when an about() request for all fields succeeds; every exception, including a null
     * client, gives false, and only non-auth errors are logged.
     */
    private static boolean checkAuthed(final Context context, final Drive drive) {

        boolean authed = false;

        if (drive != null) {
            try {
                drive.about().get().setFields("*").execute();
                authed = true;
            } catch (UserRecoverableAuthIOException authIOException) {

            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }


        return authed;
    }

    /**
     * Fetches the cached folder; if it is trashed or gone, forces a new lookup and checks again
     * recursively. false only when a user-recoverable auth error occurs at some level; other
     * errors leave true.
     */
    private static boolean checkMonospaceFolder(Context context, Drive drive) {

        boolean success = true;

        try {
            com.google.api.services.drive.model.File file = drive.files().get(getMonospaceFolderId(drive,context,false)).setFields("id,name,trashed").execute();

            if (file == null || file.getTrashed()) {
                getMonospaceFolderId(drive,context,true);
                success = checkMonospaceFolder(context, drive);
            }
        } catch (UserRecoverableAuthIOException authIOException) {
            success = false;
        } catch (GoogleJsonResponseException e) {
            // JSON errors other than 404 leave success true.
            if (e.getDetails().getCode() == 404) {
                getMonospaceFolderId(drive,context,true);
                success = checkMonospaceFolder(context, drive);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LOG","Damn",e);
            Crashlytics.logException(e);
        }

        return success;

    }

    /**
     * An OAuth2 credential for all Drive scopes bound to the stored account name, with exponential
     * back-off; null when no account name is stored.
     */
    private static GoogleAccountCredential getCredentials(Context context) {
        GoogleAccountCredential credential = null;

        String accountName = PreferenceManager.getDefaultSharedPreferences(context).getString("drive_account_name", null);

        if (accountName != null){
            credential = GoogleAccountCredential.usingOAuth2(context, DriveScopes.all()).setSelectedAccountName(accountName).setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(accountName);
        }

        return credential;
    }

    /**
     * Both a connected network and usable Play services are required.
     */
    private static boolean canSync(Context context) {
        return isDeviceOnline(context) && isGooglePlayServicesAvailable(context);
    }

    private static boolean isDeviceOnline(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    private static boolean isGooglePlayServicesAvailable(Context context) {
        final int connectionStatusCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only SUCCESS counts; missing, disabled or outdated services all block syncing.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private static void acquireGooglePlayServices(Context context) {
        final int connectionStatusCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
        }
    }
}
