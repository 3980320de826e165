/*
 * Keeps the local Monospace folder on external storage and a "Monospace" folder on Google Drive in
 * step, using blocking await() calls of the Drive API, so each public entry point starts its own
 * background thread. A sync asks Drive to refresh, then lists the Drive folder and pairs each
 * Drive file with the local file of the same name. A trashed Drive file deletes its local copy,
 * differing MD5 hashes pick a direction by modification time, and files found on only one side are
 * copied across. The MD5 of each upload is stored on Drive as a public custom property, so
 * unchanged notes are skipped. When a sync ends, the listener is told once and then cleared along
 * with the API client, so the instance is not used again after a sync.
 */
package com.eltavo.monospace;

import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DriveSync {

    /**
     * Encoded DriveId of the Drive folder, empty until getMonospaceFolder runs; uploadLocalFile
     * decodes it to create new files, so every path that uploads with no id looks the folder up
     * first.
     */
    private String monospaceDriveFolderId = "";
    /**
     * Called at the end of doSync, or when the local folder is missing, without a null check, so
     * it must be set before performSync runs.
     */
    private OnSyncCompleteListener onSyncCompleteListener;

    private GoogleApiClient mGoogleApiClient;

    public DriveSync(GoogleApiClient apiClient) {
        mGoogleApiClient = apiClient;
    }

    /**
     * status is false when the local folder is missing, or when any upload or download in the sync
     * failed.
     */
    public interface OnSyncCompleteListener {
        void onSyncComplete(boolean status);
    }

    public void setOnSyncCompleteListener(OnSyncCompleteListener listener) {
        onSyncCompleteListener = listener;
    }

    /**
     * Every Drive call in doSync blocks, so it runs on a new thread; the sync starts with a forced
     * refresh request and a first retry delay of 1000 ms.
     */
    public void performSync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doSync(true, 1*1000);
            }
        }).start();
    }

    /**
     * Reuses an existing untrashed Drive file with the same title, so a repeated upload updates
     * that file and does not add a second copy; a trashed one is left, as the sync takes it for a
     * deleted note.
     */
    public void uploadSingleFile(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DriveFolder monospaceFolder = getMonospaceFolder();

                // Lists only the folder's direct children; the buffer is released on both exit
                // paths, before the early return and after the loop.
                MetadataBuffer files = monospaceFolder.listChildren(mGoogleApiClient).await().getMetadataBuffer();

                for (int i = 0; i < files.getCount(); i++) {
                    Metadata driveFile = files.get(i);
                    if (driveFile.getTitle().equals(file.getName()) && !driveFile.isTrashed() && !driveFile.isExplicitlyTrashed()) {
                        uploadLocalFile(file, driveFile.getDriveId().encodeToString());
                        files.release();
                        return;
                    }
                }
                files.release();

                // file not found!
                uploadLocalFile(file, null);
            }
        }).start();
    }

    /**
     * Looks up the root folder each time it is called. If more than one untrashed "Monospace"
     * folder is found, the last one listed wins. If none is found (as when the one found before
     * has been trashed since), a new one is created, so the folder id is always set on return.
     */
    private DriveFolder getMonospaceFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("Monospace")
                .build();


        // Only direct children of the Drive root are listed, so a "Monospace" folder nested deeper
        // is not found.
        MetadataBuffer results = Drive.DriveApi.getRootFolder(mGoogleApiClient).listChildren(mGoogleApiClient).await().getMetadataBuffer();

        boolean found = false;
        for (int i = 0; i < results.getCount(); i++) {
            Metadata result = results.get(i);
            // Every condition must hold; an entry with the right title that is trashed, is not a
            // folder or sits in the app folder is skipped.
            if (result.getTitle().equals("Monospace") && !result.isTrashed() && !result.isExplicitlyTrashed() && result.isFolder() && !result.isInAppFolder()) {
                monospaceDriveFolderId = result.getDriveId().encodeToString();
                found = true;
                Log.e("LOG", "Found monospace folder at: "+i);
            }
        }
        results.release();

        DriveFolder monospaceFolder;
        if (found) {
            monospaceFolder = DriveId.decodeFromString(monospaceDriveFolderId).asDriveFolder();
        } else {
            // Blocks until Drive has made the folder; its id is stored below so that new files
            // created by uploadLocalFile land in it.
            DriveFolder.DriveFolderResult createFolderResult = Drive.DriveApi.getRootFolder(mGoogleApiClient).createFolder(mGoogleApiClient, changeSet).await();
            monospaceFolder = createFolderResult.getDriveFolder();

            monospaceDriveFolderId = monospaceFolder.getDriveId().encodeToString(); }
        return monospaceFolder;
    }

    /**
     * Runs the whole sync on the calling thread. With forceRequestSync set, it first asks Drive to
     * refresh; if the returned status carries a message, it shows a toast, sleeps, grows the delay
     * and calls itself again, so it goes on only after a request that returns no message.
     */
    private void doSync(boolean forceRequestSync, double sleepTime) {
        if (forceRequestSync) {
            final Status requestSyncStatus = Drive.DriveApi.requestSync(mGoogleApiClient).await();

            String errorMessage = requestSyncStatus.getStatusMessage();
            Log.e("LOG", "Status message is: "+errorMessage);
            // A status message of any content, not the status code, is what decides the retry.
            if (errorMessage != null) {
                ((LibraryActivity)mGoogleApiClient.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is skipped once the activity is finishing.
                        if (!((LibraryActivity)mGoogleApiClient.getContext()).isFinishing()) {
                            Toast.makeText(mGoogleApiClient.getContext(), "Google Drive sync-limit reached. Retrying soon..", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                try {Thread.sleep((int) sleepTime);} catch (InterruptedException e) {e.printStackTrace();}
                // Each wait grows by a factor of 1 + seconds/2 and is capped at 30000 ms: 1000,
                // 1500, 2625, about 6070, about 24495, then 30000 for every later try.
                sleepTime = Math.min(30*1000, (sleepTime*(1+((sleepTime/1000)/2))));
                // Each retry is a recursive call, and there is no cap on the number of tries.
                doSync(true, sleepTime);

                return;
            }
        }

        // Get a handle to the monospace folder and a list of all files within it...
        DriveFolder monospaceFolder = getMonospaceFolder();
        // Trashed children are listed too; their flag is kept so that a deletion on Drive reaches
        // the device.
        MetadataBuffer filesBuffer = monospaceFolder.listChildren(mGoogleApiClient).await().getMetadataBuffer();

        ArrayList<OnlineDriveFile> driveFiles = new ArrayList<>();
        ArrayList<DriveId> driveIDs = new ArrayList<>();

        // Convert the list of metadatas into a list of our custom DriveFile objects
        // containing the goodies we maniacally care about :D
        for (int i = 0; i < filesBuffer.getCount(); i++) {
            Metadata fileBuffer = filesBuffer.get(i);
            Log.e("LOG", "Last Modified: "+fileBuffer.getModifiedDate());
            OnlineDriveFile file = new OnlineDriveFile();
            file.setTitle(fileBuffer.getTitle());
            file.setDriveId(fileBuffer.getDriveId().encodeToString());
            file.setLastModified(fileBuffer.getModifiedDate());
            file.setTrashed(fileBuffer.isTrashed() || fileBuffer.isExplicitlyTrashed());
            // Same key that uploadLocalFile writes. A Drive file without this property gets a null
            // MD5, so the hash comparison below never matches and the file is always transferred.
            CustomPropertyKey key = new CustomPropertyKey("MD5", CustomPropertyKey.PUBLIC);
            fileBuffer.getCustomProperties();
            file.setMD5(fileBuffer.getCustomProperties().get(key));
            driveFiles.add(file);
        }
        filesBuffer.release();

        String path = Environment.getExternalStorageDirectory() + "/Monospace";
        File f = new File(path);
        // With no local folder, nothing is synced and the listener gets false; the client and
        // listener are not cleared on this path.
        if (!f.exists()) {onSyncCompleteListener.onSyncComplete(false); return;}

        // A local file already paired with a Drive file is set to null in this list, so the upload
        // pass at the end sees only unpaired files.
        ArrayList<File> localFiles = new ArrayList<>(Arrays.asList(f.listFiles()));
        // False once an upload was refused by Drive or a download could not be opened; the
        // listener is told so at the end.
        boolean success = true;
        // see if any files match..
        for (int i=0; i<driveFiles.size(); i++) {
            OnlineDriveFile thisDrivefile = driveFiles.get(i);
            boolean hasFoundDriveFile = false;
            for (int ii=0; ii<localFiles.size(); ii++) {
                File thisLocalFile = localFiles.get(ii);
                // Ignore our null'd files
                if (thisLocalFile == null) {
                    Log.e("LOG", "File used");
                    continue;
                }
                if (thisDrivefile.getTitle().equals(thisLocalFile.getName())) { // Found a match!
                    hasFoundDriveFile = true;
                    // The local copy is deleted and marked paired, so it is not uploaded again as
                    // a new file.
                    if (thisDrivefile.getTrashed()) {
                        thisLocalFile.delete();
                        localFiles.set(ii, null);
                        break;
                    }
                    Log.e("LOG", "MD5's: "+thisDrivefile.getMD5()+" - "+MD5.calculateMD5(thisLocalFile));
                    // Equal hashes mean no transfer, but the file is still marked paired below.
                    if (!MD5.calculateMD5(thisLocalFile).equals(thisDrivefile.getMD5())) {
                        // Newer version on Drive?
                        if (thisDrivefile.getLastModified().getTime() > thisLocalFile.lastModified()) {
                            Log.e("LOG", "download drive File: "+thisDrivefile.getMD5()+" - "+MD5.calculateMD5(thisLocalFile));
                            success &= downloadDriveFile(mGoogleApiClient, thisDrivefile);
                        } else { // or is our local copy newer?
                            Log.e("LOG", "upload local File: "+thisDrivefile.getMD5()+" - "+MD5.calculateMD5(thisLocalFile));
                            success &= uploadLocalFile(thisLocalFile, thisDrivefile.driveId);
                        }
                    }
                    localFiles.set(ii, null);
                    break;
                }
            }
            // A Drive file with no local match is downloaded unless it is trashed; a trashed one
            // with no local copy is left alone.
            if (!hasFoundDriveFile) {
                Log.e("LOG", "download drive File - no local file");
                if (!thisDrivefile.getTrashed())
                    success &= downloadDriveFile(mGoogleApiClient, thisDrivefile); // This drive file isn't on the device.. download it!
            }
        }

        // All the unused local files will be uploads...
        for (int i=0; i<localFiles.size(); i++) {
            File localFile = localFiles.get(i);
            if (localFile != null) {
                Log.e("LOG", "upload local File");
                success &= uploadLocalFile(localFile, null);
            }
        }
        onSyncCompleteListener.onSyncComplete(success);
        // Cleared only after the listener has been called.
        mGoogleApiClient = null;
        onSyncCompleteListener = null;
    }

    /**
     * Writes a Drive file into the local folder under its title, replacing a local file with that
     * name; returns false only when Drive cannot open it.
     */
    private boolean downloadDriveFile(GoogleApiClient googleApiClient, OnlineDriveFile onlineFile) {
        String path = Environment.getExternalStorageDirectory() + "/Monospace/";

        File outFile = new File(path+onlineFile.getTitle());
        // A title such as "../x" resolves outside the folder; such a file is skipped but still
        // counts as success, so it does not fail the whole sync.
        if (!isInsideFolder(new File(path), outFile)) {
            Log.e("LOG", "Skipping drive file with invalid title: "+onlineFile.getTitle());
            return true;
        }

        DriveFile file = DriveId.decodeFromString(onlineFile.getDriveId()).asDriveFile();
        DriveApi.DriveContentsResult driveContentsResult = file.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).await();
        // A failed open has no contents; the download has failed.
        if (!driveContentsResult.getStatus().isSuccess()) {
            return false;
        }

        InputStream stream = driveContentsResult.getDriveContents().getInputStream();

        Utils.copyInputStreamToFile(stream, outFile);
        // Read only, so discarded once copied, which closes them.
        driveContentsResult.getDriveContents().discard(googleApiClient);
        return true;
    }

    /**
     * Canonical paths resolve ".." and links; the added separator stops "/Monospace2/x" from
     * counting as inside "/Monospace". If a path cannot be resolved, the file is treated as
     * outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Trashes every child with that exact title, including ones already trashed, on its own
     * thread; no result is reported.
     */
    public void deleteDriveFile(final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DriveFolder driveFolder = getMonospaceFolder();
                MetadataBuffer files = driveFolder.listChildren(mGoogleApiClient).await().getMetadataBuffer();

                for (int i=0; i<files.getCount(); i++) {
                    Metadata thisDriveFile = files.get(i);
                    if (thisDriveFile.getTitle().equals(fileName)) {
                        thisDriveFile.getDriveId().asDriveFile().trash(mGoogleApiClient).await();
                    }
                }
                files.release();
            }
        }).start();
    }

    /**
     * If passed a driveId then this function updates the current version
     * of that file on Drive, else a new copy is created for the current file; returns whether
     * Drive took it
    */
    private boolean uploadLocalFile(File file, @Nullable String driveId) {
        // The hash is stored with the upload, so the next sync can tell whether the local content
        // has changed since.
        String md5 = MD5.calculateMD5(file);
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(file.getName())
                .setMimeType("text/plain")
                .setCustomProperty(new CustomPropertyKey("MD5", CustomPropertyKey.PUBLIC), md5)
                .build();

        DriveContents contents;
        if (driveId == null) // Create a new copy
            contents = Drive.DriveApi.newDriveContents(mGoogleApiClient).await().getDriveContents();
        else // Fetch existing copy
            contents = DriveId.decodeFromString(driveId).asDriveFile().open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null).await().getDriveContents();

        OutputStream outputStream = contents.getOutputStream();
        Writer writer = new OutputStreamWriter(outputStream);
        try {
            writer.write(Utils.readFile(file));
            // Closing the writer flushes the text into the contents before they are committed or
            // attached to a new file.
            writer.close();
        } catch (IOException e) {
            Log.e("LOG", "Message is: "+ e.getMessage());
            // Nothing partial reaches Drive: the contents are discarded, which closes them.
            contents.discard(mGoogleApiClient);
            return false;
        }
        if (driveId == null) {
            // New files go into the folder whose id getMonospaceFolder stored.
            DriveFolder.DriveFileResult driveFileResult = DriveId.decodeFromString(monospaceDriveFolderId).asDriveFolder().createFile(mGoogleApiClient, changeSet, contents).await();
            return driveFileResult.getStatus().isSuccess();
        } else {
            // Replaces the file's content and applies the title, text type and new MD5 to it in
            // one commit.
            return contents.commit(mGoogleApiClient, changeSet, null).await().isSuccess();
        }
    }

    /**
     * Plain copy of the metadata fields the sync needs, taken while the buffer is open, so they
     * stay usable after it is released.
     */
    private class OnlineDriveFile {
        private String driveId;
        private String title;
        private String contents;
        /**
         * Drive's modified time, compared with the local file's time to pick a direction.
         */
        private Date lastModified;
        private String MD5;
        private boolean trashed;

        public String getDriveId() {
            return driveId;
        }

        public void setDriveId(String driveId) {
            this.driveId = driveId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Date getLastModified() {
            return lastModified;
        }

        public void setLastModified(Date lastModified) {
            this.lastModified = lastModified;
        }

        public String getContents() {
            return contents;
        }

        public void setContents(String contents) {
            this.contents = contents;
        }

        public String getMD5() {
            return MD5;
        }

        public void setMD5(String MD5) {
            this.MD5 = MD5;
        }

        public boolean getTrashed() {
            return trashed;
        }

        public void setTrashed(boolean trashed) {
            this.trashed = trashed;
        }
    }

}
