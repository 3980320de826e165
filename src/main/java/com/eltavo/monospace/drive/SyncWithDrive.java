/*
 * Two-way sync between a local Monospace folder on external storage and a Monospace folder on
 * Google Drive, whose encoded id is kept in default shared preferences under drive_id. runSync
 * forces a Drive sync and makes sure the folder id exists through getMonospaceFolderId. It then
 * matches local files to Drive children by name: the side that is newer by more than
 * MODIFICATION_BUFFER overwrites the other, unmatched local files are uploaded and unmatched
 * untrashed Drive files are downloaded. deleteFromDive trashes the Drive children that match a
 * local name. Every Drive call is awaited, so each method blocks its thread until Drive answers.
 */
package com.eltavo.monospace.drive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.eltavo.monospace.LibraryActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SyncWithDrive
{
    private static ArrayList<File> justEdited = new ArrayList<File>();
    /**
     * Set only by deleteFromDive; the other methods use the client passed to them.
     */
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Tolerance in milliseconds between local and Drive modification times: a difference of 5000
     * ms or less counts as in sync, and nothing is copied.
     */
    private static int MODIFICATION_BUFFER = 5000;
    private static Activity mActivity;

    private static String TAG = "syncwithdrive";

    public static void deleteFromDive(Activity activity, GoogleApiClient googleApiClient, File file)
    {
        mActivity = activity;
        mGoogleApiClient = googleApiClient;

        // The folder id must already be stored; runSync stores it on its first run through
        // getMonospaceFolderId.
        String driveId = PreferenceManager.getDefaultSharedPreferences(activity).getString("drive_id","");

        DriveFolder monospaceFolder = Drive.DriveApi.getFolder(mGoogleApiClient, DriveId.decodeFromString(driveId));
        MetadataBuffer monospaceFolderChildren = monospaceFolder.listChildren(mGoogleApiClient).await().getMetadataBuffer();

        for (int ii=0; ii<monospaceFolderChildren.getCount(); ii++)
        {
            Metadata metadata = monospaceFolderChildren.get(ii);

            // Every child whose title equals the local name is trashed, not only the first, so
            // same-named duplicates on Drive all go.
            if (metadata.getTitle().equals(file.getName()))
            {
                DriveFile gDriveFile = Drive.DriveApi.getFile(mGoogleApiClient, metadata.getDriveId());
                // The trash request is not awaited, so the loop moves on before Drive reports a
                // result.
                gDriveFile.trash(mGoogleApiClient);
                Log.e(TAG, "Deleted " + file.getName() + " from Drive");
            }
        }
        // Released only after the loop, because each Metadata is read from this buffer.
        monospaceFolderChildren.release();
    }

    /**
     * Looks for an untrashed folder titled Monospace in the Drive root, creates one if there is
     * none, and stores its encoded DriveId under drive_id.
     */
    public static void getMonospaceFolderId(Context context, GoogleApiClient googleApiClient)
    {
        String monospaceFolderId = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String currentMonospaceId = prefs.getString("drive_id","");

        MetadataChangeSet folderMetaData = new MetadataChangeSet.Builder().setTitle("Monospace").setMimeType(DriveFolder.MIME_TYPE).build();
        DriveFolder rootFolder = Drive.DriveApi.getRootFolder(googleApiClient);
        DriveFolder.DriveFolderResult createdFolder;
        MetadataBuffer rootFolderChildren = rootFolder.listChildren(googleApiClient).await().getMetadataBuffer();
        // Stays true when the only matches are plain files or trashed folders, so those never
        // stand in for the folder.
        boolean needToCreateFolder = true;
        // The loop does not break, so when several untrashed Monospace folders exist, the last one
        // listed wins.
        for (int ii = 0; ii<rootFolderChildren.getCount(); ii++)
        {
            Metadata metadata = rootFolderChildren.get(ii);
            if (metadata.getTitle().equals("Monospace"))
            {
                if (metadata.isFolder())
                {
                    if (!metadata.isTrashed())
                    {
                        needToCreateFolder = false;
                        monospaceFolderId = metadata.getDriveId().encodeToString();
                    }
                }
            }
        }

        if (needToCreateFolder)
        {
            // Creation is awaited so that the new folder's id can be encoded straight away.
            createdFolder = rootFolder.createFolder(googleApiClient, folderMetaData).await();
            DriveFolder driveFolder = createdFolder.getDriveFolder();
            monospaceFolderId = driveFolder.getDriveId().encodeToString();
        }

        rootFolderChildren.release();

        // commit writes synchronously, so runSync can read the id back as soon as this call
        // returns.
        prefs.edit().putString("drive_id",monospaceFolderId).commit();
    }

    /**
     * Copies the stream into the file in 1 KB chunks and closes both streams; on a failure it
     * deletes the partial file, so the next sync downloads it again, and returns false.
     */
    private static boolean copyInputStreamToFile( InputStream in, File file )
    {
        try
        {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; because the
                // buffer is never empty, a result of 0 does not occur.
                while((len=in.read(buf))>0){
                    out.write(buf,0,len);
                }
            } finally {
                // Both streams are closed even when a write fails, before the catch deletes the
                // partial file.
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }

    // arrays of local and drive files/ids
    // compare
    public static void runSync (Activity activity, GoogleApiClient googleApiClient)
    {
        // force a sync
        Drive.DriveApi.requestSync(googleApiClient).await();

        // Each await blocks the calling thread; only the final loadData call is posted to the UI
        // thread.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only the top level of this folder is listed; nothing recurses into subfolders.
        String monospacePath = Environment.getExternalStorageDirectory() + "/Monospace";
        File monospaceFolder = new File(monospacePath);

        // if no Drive folder id is stored yet, look it up or create it
        if (prefs.getString("drive_id","").equals(""))
        {
            getMonospaceFolderId(activity, googleApiClient);
        }

        // Read again after the lookup, because getMonospaceFolderId has already committed the id.
        String monospaceFolderId = prefs.getString("drive_id","");
        DriveFolder monospaceFolder_google = Drive.DriveApi.getFolder(googleApiClient, DriveId.decodeFromString(monospaceFolderId));
        MetadataBuffer monospaceFolderChildren = monospaceFolder_google.listChildren(googleApiClient).await().getMetadataBuffer();

        // Both sides are copied into lists, so each side can be scanned once for every entry of
        // the other side.
        ArrayList<File> monospaceLocalFiles = new ArrayList<File>(Arrays.asList(monospaceFolder.listFiles()));
        ArrayList<Metadata> monospaceRemoteFiles = new ArrayList<Metadata>();
        for(int ii = 0; ii < monospaceFolderChildren.getCount(); ii++)
        {
            Metadata driveFile = monospaceFolderChildren.get(ii);
            monospaceRemoteFiles.add(driveFile);
        }

        for (File localFile : monospaceLocalFiles)
        {
            // Set on the first Drive child with the same name; any later child with that name is
            // treated as a duplicate.
            boolean foundFile = false;

            for (Metadata remoteFile : monospaceRemoteFiles)
            {
                if (localFile.getName().equals(remoteFile.getTitle()))
                {
                    // prevents remote duplicates
                    if (foundFile)
                    {
                        // A later same-named child is deleted outright, not trashed, and the scan
                        // for this local file stops, so at most one duplicate goes per local file
                        // per run.
                        DriveFile gDriveFile = Drive.DriveApi.getFile(googleApiClient, remoteFile.getDriveId());
                        gDriveFile.delete(googleApiClient).await();
                        break;
                    }

                    foundFile = true;

                    // Example: local 100000 ms and Drive 94000 ms give 100000 > 99000, so the
                    // local copy is uploaded over the Drive file; with Drive at 103000 ms neither
                    // test holds, so nothing happens.
                    if (localFile.lastModified() > remoteFile.getModifiedDate().getTime() + MODIFICATION_BUFFER)
                    {
                        // overwriteDriveFile also untrashes the file, so a newer local edit brings
                        // a trashed Drive file back.
                        overwriteDriveFile(googleApiClient, remoteFile.getDriveId(), localFile);
                    } else if (localFile.lastModified() + MODIFICATION_BUFFER < remoteFile.getModifiedDate().getTime()) {
                        // When the newer Drive copy is trashed, the local file is deleted instead
                        // of being downloaded.
                        if (remoteFile.isTrashed())
                        {
                            localFile.delete();
                            Log.e(TAG, "Deleted " + localFile.getName() + " from SDCARD");
                        } else {
                            DriveFile gDriveFile = Drive.DriveApi.getFile(googleApiClient, remoteFile.getDriveId());
                            // The contents are opened read-only and copied over the local file,
                            // and they are discarded afterwards whether the copy succeeded or not.
                            DriveApi.DriveContentsResult driveContentsResult = gDriveFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).await();
                            if (copyInputStreamToFile(driveContentsResult.getDriveContents().getInputStream(), localFile))
                                Log.e(TAG, "Overwrote " + localFile.getName() + " on SDCARD");
                            driveContentsResult.getDriveContents().discard(googleApiClient);
                        }
                    }
                }
            }

            // No Drive child has this name, trashed or not, so the file is uploaded as a new one.
            if (!foundFile)
            {
                uploadFileToDrive(googleApiClient, localFile, monospaceFolderId);
            }
        }

        // Second pass over the Drive snapshot; files uploaded in the first pass are not in that
        // snapshot, so they are never downloaded back.
        for (Metadata remoteFile : monospaceRemoteFiles)
        {
            boolean needToDownload = true;

            for (File localFile : monospaceLocalFiles)
            {
                if (localFile.getName().equals(remoteFile.getTitle()))
                    needToDownload = false;
            }

            if (needToDownload)
            {
                // Trashed Drive files with no local copy are only logged, so they are not restored
                // locally.
                if(!remoteFile.isTrashed()) {
                    Log.e("LOG", "downloading: " + remoteFile.getTitle());
                    downloadNewFileFromDrive(googleApiClient, remoteFile);
                } else {
                    remoteFile.getTitle();
                    Log.e("LOG", remoteFile.getTitle());
                }
            } else {
                Log.e("LOG", "ignored: " + remoteFile.getTitle());
            }
        }
        // The remote metadata above is read from this buffer, so it is released only here.
        monospaceFolderChildren.release();


        // The cast needs a LibraryActivity, so other activity types get no reload.
        if (activity instanceof LibraryActivity)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((LibraryActivity) activity).loadData();
                }
            });
    }

    /**
     * Creates a local file inside Monospace, named after the Drive title, and copies the Drive
     * contents into it.
     */
    private static void downloadNewFileFromDrive(GoogleApiClient googleApiClient, Metadata driveFile)
    {

        String newFilePath = Environment.getExternalStorageDirectory() + "/Monospace/" + driveFile.getTitle();
        File newFile = new File(newFilePath);

        try {
            String monospaceCanonicalPath = new File(Environment.getExternalStorageDirectory() + "/Monospace").getCanonicalPath();
            // The canonical path must begin with the canonical Monospace path plus a separator; a
            // title such as ../notes.txt resolves to the parent folder and is skipped.
            if (!newFile.getCanonicalPath().startsWith(monospaceCanonicalPath + File.separator))
            {
                Log.e(TAG, "Skipped " + driveFile.getTitle() + ": outside of Monospace folder");
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        try {
            // A failed createNewFile is only printed; the copy below still opens the file for
            // writing.
            newFile.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        DriveFile downloadFile = Drive.DriveApi.getFile(googleApiClient, driveFile.getDriveId());
        DriveApi.DriveContentsResult driveContentsResult = downloadFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).await();

        if (copyInputStreamToFile(driveContentsResult.getDriveContents().getInputStream(), newFile))
            Log.e(TAG, "Overwrote " + driveFile.getTitle() + " on SDCARD");
        // Read-only contents are only read, so they are discarded, which closes them.
        driveContentsResult.getDriveContents().discard(googleApiClient);
    }

    /**
     * Writes the local file into new Drive contents first, and only then creates the Drive file
     * from them, with the local name as title and text/plain as type, in the folder given by its
     * encoded id.
     */
    private static void uploadFileToDrive (GoogleApiClient googleApiClient, File localFile, String folderId)
    {
        InputStream dbInputStream;
        int length;
        int counter = 0;
        byte[] buffer=new byte[1024];

        DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(googleApiClient).await();
        DriveContents originalContents = driveContentsResult.getDriveContents();
        OutputStream os = originalContents.getOutputStream();

        try
        {
            dbInputStream = new FileInputStream(localFile);
            try {
                while ((length=(dbInputStream.read(buffer)))>0){
                    counter++;
                    os.write(buffer,0,length);
                }
            } finally {
                dbInputStream.close();
            }
            // Writing is finished and the stream closed before the contents are handed to
            // createFile.
            os.flush();
            os.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failed read or write creates nothing on Drive: the new contents are discarded.
            originalContents.discard(googleApiClient);
            return;
        }

        DriveFolder monospaceFolder = Drive.DriveApi.getFolder(googleApiClient, DriveId.decodeFromString(folderId));

        MetadataChangeSet originalMetadata;
        originalMetadata = new MetadataChangeSet.Builder()
                .setTitle(localFile.getName())
                .setMimeType("text/plain")
                .build();
        // Awaited, so the next file is handled only after Drive answers this create.
        monospaceFolder.createFile(googleApiClient, originalMetadata, originalContents).await();
        Log.e(TAG, "Uploaded " + localFile.getName() + " to Drive");
    }

    /**
     * Replaces the whole contents of an existing Drive file with the local file, commits them,
     * then untrashes the file.
     */
    private static void overwriteDriveFile (GoogleApiClient googleApiClient, DriveId driveId, File localFile)
    {
        // In write-only mode the old contents are not read; they are only replaced by the bytes
        // written below.
        DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.getFile(googleApiClient, driveId).open(googleApiClient, DriveFile.MODE_WRITE_ONLY, null).await();
        DriveContents driveContents = driveContentsResult.getDriveContents();

        try {
            OutputStream outputStream = driveContents.getOutputStream();
            InputStream dbInputStream;
            int length;
            int counter = 0;
            byte[] buffer=new byte[1024];
            dbInputStream = new FileInputStream(localFile);
            try {
                while ((length=(dbInputStream.read(buffer)))>0){
                    counter++;
                    outputStream.write(buffer,0,length);
                }
            } finally {
                dbInputStream.close();
            }
            outputStream.flush();
            outputStream.close();

            // Null metadata changes are passed, so the commit changes only the contents.
            com.google.android.gms.common.api.Status status = driveContents.commit(googleApiClient, null).await();
            // A refused commit leaves the Drive file as it was: it is not untrashed or logged as overwritten.
            if (!status.isSuccess()) {
                return;
            }

            // untrash the file in case it was in the trash
            Drive.DriveApi.getFile(googleApiClient,driveId).untrash(googleApiClient).await();

            Log.e(TAG, "Overwrote " + localFile.getName() + " on Drive");
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing partial is committed: the contents are discarded, which closes them.
            driveContents.discard(googleApiClient);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
