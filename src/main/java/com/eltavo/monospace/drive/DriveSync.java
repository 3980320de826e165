package com.eltavo.monospace.drive;

import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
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
import com.eltavo.monospace.MD5;
import com.eltavo.monospace.R;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.library.LibraryActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/* Class to handle the cloud-syncing functionality.
    Offers capacities to sync to specific files or sync the whole Monospace Google Drive folder.
 */
public class DriveSync {

    private GoogleApiClient mGoogleApiClient;
    private OnSyncCompleteListener onSyncCompleteListener; // Listener to know when a sync has been completed
    private String monospaceDriveFolderId = ""; // Id of the Monospace folder on Google Drive

    /* Interface for listening to when the sync has ended */
    public interface OnSyncCompleteListener{
        public void onSyncComplete(boolean sucessful);
    }

    public DriveSync(GoogleApiClient mGoogleClient){
        mGoogleApiClient = mGoogleClient;
    }

    /* Set the listener for when the drive sync has ended  */
    public void setOnSyncCompleteListener(OnSyncCompleteListener listener){
        onSyncCompleteListener = listener;
    }

    /* Function to perform/start a sync attempt */
    public void performSync(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread because every Drive call below blocks on await(). The first
                // retry wait is 1000 ms.
                doSync(true, 1000);
            }
        }).start();

    }

    /* Function to upload a single file */
    public void uploadSingleFile(final File localfile, final boolean shouldDisconnectAfterwards){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    DriveFolder monospaceFolder = getMonospaceFolder(); // Get references to the drive Folder where all the Monospace files are uploaded to.
                    if(monospaceFolder == null){
                        return;
                    }
                    DriveApi.MetadataBufferResult result = monospaceFolder.listChildren(mGoogleApiClient).await();
                    MetadataBuffer metaDataBuffer = result.getMetadataBuffer();
                    // Iterate through all children of the folder and find the one that belongs to the file that we're trying to upload
                    for (int i = 0; i < metaDataBuffer.getCount(); i++) {
                        Metadata thisMetaData = metaDataBuffer.get(i); // Get meta data buffer for this file
                        String thisFileName = thisMetaData.getTitle();
                        // Only the first Drive file whose title matches the local name is updated.
                        if(thisFileName.equals(localfile.getName())){
                            uploadLocalFile(localfile, thisMetaData.getDriveId().encodeToString()); // Upload any changes to the file in drive
                            metaDataBuffer.release();
                            // Disconnect from the client
                            if(shouldDisconnectAfterwards && mGoogleApiClient != null) {
                                mGoogleApiClient.disconnect();
                            }
                            return;
                        }
                    }
                    metaDataBuffer.release();
                    // Reached when no Drive file has this name, so a new one is created.
                    uploadLocalFile(localfile, null); // Local file wasnt found on drive, create it

                }catch(Exception e){
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                // Disconnect from the client
                if(shouldDisconnectAfterwards && mGoogleApiClient != null) {
                    mGoogleApiClient.disconnect();
                }
            }
        }).start();
    }

    /* Function to return the reference object of the "Monospace" folder on google drive.
        First it will search for an existing "Monospace" folder in the root directory, and create it if it doesnt exist
     */
    private DriveFolder getMonospaceFolder(){
        // The change set is only used when a new folder has to be created.
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle("Monospace").build();

        // Search for the Monospace folder in the root directory
        DriveApi.MetadataBufferResult rootFolderResult = Drive.DriveApi.getRootFolder(mGoogleApiClient).listChildren(mGoogleApiClient).await();
        MetadataBuffer metaDataBuffer = rootFolderResult.getMetadataBuffer();
        // A failed search keeps the id found before; a search that ran uses only what it finds.
        boolean found = metaDataBuffer == null && !monospaceDriveFolderId.equals("");
        if(metaDataBuffer != null){
            for(int i=0; i< metaDataBuffer.getCount(); i++){
                Metadata thisMetaData = metaDataBuffer.get(i); // Get meta data buffer for this file
                String thisFileName = thisMetaData.getTitle();
                // Only an untrashed, non-app-folder "Monospace" folder directly in the Drive root
                // counts.
                if(thisFileName.equals("Monospace") && !thisMetaData.isTrashed() && !thisMetaData.isExplicitlyTrashed() && thisMetaData.isFolder() && !thisMetaData.isInAppFolder()){
                    // If several matching folders exist, the last one listed wins. The id is used only
                    // when this search finds it, so a folder trashed since is not reused.
                    monospaceDriveFolderId = thisMetaData.getDriveId().encodeToString(); // Store the folder id so we can find it again
                    found = true;
                    Log.e("LOG", "Found monospace folder at: " + i);

                }
            }
            metaDataBuffer.release();
        }

        // Also take place to create a new instance of it in the case that its not found
        DriveFolder monospaceFolder = null; // The Monospace folder instance
        // With no folder found, a new folder is created in the root.
        if (found){ // The Monospace folder has already been created on drive, get it
            monospaceFolder = DriveId.decodeFromString(monospaceDriveFolderId).asDriveFolder();
        }else{ // No Monospace folder was found on drive, create it
            DriveFolder.DriveFolderResult driveFolderResult = Drive.DriveApi.getRootFolder(mGoogleApiClient).createFolder(mGoogleApiClient, changeSet).await();
            monospaceFolder = driveFolderResult.getDriveFolder();
            if(monospaceFolder != null){
                monospaceDriveFolderId = monospaceFolder.getDriveId().encodeToString(); // Save the folder id for for future use
            }else{
                monospaceFolder = null;
            }
        }

        return monospaceFolder;
    }

    /* Will go through every item in the Monospace drive folder and sync up any that have changes since the last sync attrempt. Also adds any local files that are missing from the Google drive folder */
    private void doSync(boolean shouldRequestSync, double exponentialBackoff) {

        try{
            // Check if the user wants to request a sync from Google Drive
            if(shouldRequestSync){
                // Check that we are still connected
                if (!mGoogleApiClient.isConnected()) {
                    // We're not connected to google drive, so wait for the connection
                    if (mGoogleApiClient.isConnecting()) {
                        // Perform a check again after the exponentially backoff amount of time. Each wait is capped at 30 seconds
                        Thread.sleep((long) exponentialBackoff);
                        // Next wait is b * (1 + b/2000) ms, capped at 30000. Starting from 1000
                        // this gives 1500, 2625, about 6070, about 24490, then 30000 on every
                        // later attempt. The recursion only ends once the client stops reporting
                        // that it is connecting.
                        doSync(true, Math.min(30000, 1000 * ((exponentialBackoff/1000) * (1 + (exponentialBackoff/1000/2) ))));
                        return;
                    }else{
                        // If we're not connected yet, and we're not waiting to connect, then try once more after a fixed backoff; after that the sync has failed
                        if(exponentialBackoff != 12050){
                            Thread.sleep(12050);
                            doSync(true, 12050);
                        }else{
                            onSyncCompleteListener.onSyncComplete(false);
                        }
                        return;
                    }
                }

                // If we're connected then continue requesting a sync
                Status status = Drive.DriveApi.requestSync(mGoogleApiClient).await();
                String statusMessage = status.getStatusMessage();
                Log.e("LOG", "Status message is: " + statusMessage);
                // The status code tells a failed sync request; the message is only logged.
                if (!status.isSuccess()) {
                    // The sync has failed, wait a moment or so before trying again
                    try {
                        // Waits the current backoff before the network check, so the first failed
                        // request already delays by 1000 ms.
                        Thread.sleep((int) exponentialBackoff); // Wait for the exponential backoff
                        // Check to see if internet is working
                        if (!Utils.isNetworkAvailable(mGoogleApiClient.getContext())) {
                            ((LibraryActivity) mGoogleApiClient.getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mGoogleApiClient.getContext(), R.string.internet_not_connected, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // With no network, the sync stops here without calling the listener
                            // and without retrying.
                            return;
                        }
                        // Notify the user that it's taking too long to sync, since the sync hasnt been successful yet
                        ((LibraryActivity) mGoogleApiClient.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!((LibraryActivity) mGoogleApiClient.getContext()).isFinishing()){
                                    Toast.makeText(mGoogleApiClient.getContext(), R.string.sync_is_taking_longer_than_usual, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    // Try syncing again after the exponential backoff
                    doSync(true, Math.min(30000, 1000 * ((exponentialBackoff/1000) * (1 + (exponentialBackoff/1000/2) ))));
                    return;
                }
            }

            // After having requested a sync, go through each file and compare the lastModified date with the lastModified date of the local equivalent
            DriveFolder monospaceFolder = getMonospaceFolder(); // Get a reference to the Monospace Google Drive folder, search for an exisiting one, or create it
            if(monospaceFolder == null){
                return;
            }

            DriveApi.MetadataBufferResult result = monospaceFolder.listChildren(mGoogleApiClient).await();
            MetadataBuffer metaDataBuffer = result.getMetadataBuffer();
            ArrayList<OnlineDriveFile> drivefiles = new ArrayList(); // Files on drive
            ArrayList<OnlineDriveFile> localfiles = new ArrayList(); // Files on disk

            // Put the files in this Online drive folder into the list
            for (int i = 0; i < metaDataBuffer.getCount(); i++) {
                Metadata thisMetaData = metaDataBuffer.get(i); // Get meta data buffer for this file
                Log.e("LOG", "Last Modified: " + thisMetaData.getModifiedDate());


                // Add the files to the array
                OnlineDriveFile thisFile = new OnlineDriveFile();
                thisFile.setTitle(thisMetaData.getTitle());
                thisFile.setDriveId(thisMetaData.getDriveId().encodeToString());
                thisFile.setLastModified(thisMetaData.getModifiedDate());
                // Either kind of trash counts, so files trashed through a parent folder are
                // treated as deleted too.
                thisFile.setTrashed(thisMetaData.isTrashed() || thisMetaData.isExplicitlyTrashed());
                thisFile.setSize(thisMetaData.getFileSize());
                thisMetaData.getCustomProperties();
                // Same name and visibility as the key written in uploadLocalFile.
                CustomPropertyKey monospaceKey = new CustomPropertyKey("MD5", CustomPropertyKey.PUBLIC);
                String thisDriveFileMD5 = thisMetaData.getCustomProperties().get(monospaceKey);
                thisFile.setMD5(thisDriveFileMD5);

                drivefiles.add(thisFile);
            }
            // Released once its metadata is copied, also when the folder has no children.
            metaDataBuffer.release();


            // Put the files in the local Monospace directory into the list
            File directory = new File(Environment.getExternalStorageDirectory() + "/Monospace");
            if (!directory.exists()) {
                // The listener must be set before performSync, since it is called without a null
                // check. A missing local folder reports false.
                onSyncCompleteListener.onSyncComplete(false);
                return;
            }
            // listFiles() is wrapped in a mutable list so matched entries can be set to null.
            ArrayList<File> files= new ArrayList<>(Arrays.asList(directory.listFiles()));

            // Loop through each file in the Google Drive folder and look for the local equivalent
            for(int i=0;i<drivefiles.size();i++){
                OnlineDriveFile thisDriveFile = drivefiles.get(i); // This specific file that we're looking for a local version of

                // Loop through each file and see if we have found this file. Else we need to create it
                boolean hasFoundDriveFile = false;
                for (int j=0;j<files.size();j++) { // For every file in the local directory
                    File thisLocalFile = files.get(j); // This local file
                    // A null entry marks a local file already matched to a Drive file. This keeps
                    // each local file from being used twice and stops it being uploaded again in
                    // the final loop.
                    if(thisLocalFile == null){ // Check if this local file has already been found, if so move onto the next
                        Log.e("LOG", "File used");
                    }else if (thisDriveFile.getTitle().equals(thisLocalFile.getName())){ // Found the local file for this drive file
                        // Trash on Drive wins over local content. The local file is deleted
                        // without any timestamp or MD5 comparison.
                        if(thisDriveFile.getTrashed()){ // The file has been moved to trash in Google Drive, so we should delete it from Monospace
                            thisLocalFile.delete();
                            files.set(j, null);
                            hasFoundDriveFile = true; // Found the file in order to delete it. Move on to the next Drive File
                            break;
                        }
                        Log.e("LOG", "Size: " + thisDriveFile.getSize() + " - " + thisLocalFile.length());

                        // Check if the local file is up to date
                        long lastModifiedDriveMS = thisDriveFile.getLastModified().getTime();
                        long lastModifiedLocalMS = thisLocalFile.lastModified();
                        long difference = Math.abs(lastModifiedDriveMS - lastModifiedLocalMS);

                        // Sync up files that either have a different MD5 checksum, or both different file sizes and modified times. Then compare the last modified times and keep the most reccent file
                        if(MD5.calculateMD5(thisLocalFile).equals(thisDriveFile.getMD5()) && !((Math.abs(thisLocalFile.length() - thisDriveFile.getSize()) > 1) && difference > 10000)){

                        }else{
                            // Equal timestamps fall through to the upload branch.
                            if(lastModifiedDriveMS > lastModifiedLocalMS){ // The file in Drive is more reccent, download it
                                Log.e("LOG", "download drive File: " + thisDriveFile.getMD5() + " - " + MD5.calculateMD5(thisLocalFile));
                                downloadDriveFile(mGoogleApiClient, thisDriveFile);
                            }else{ // The file in local is more reccent, upload it to drive.
                                Log.e("LOG", "upload local File: " + thisDriveFile.getMD5() + " - " + MD5.calculateMD5(thisLocalFile));
                                uploadLocalFile(thisLocalFile, thisDriveFile.driveId);
                            }
                        }

                        hasFoundDriveFile = true;
                        files.set(j, null);
                        break;
                    }
                }

                // The local file doesnt exist, create a new one and download the Drive file content
                if(!hasFoundDriveFile && !thisDriveFile.getTrashed()){ // This Drive file is not in Trash and theres no local equivalent, so download the equivalent
                    Log.e("LOG", "download drive File - no local file");
                    downloadDriveFile(mGoogleApiClient, thisDriveFile);
                }
            }

            // Find the files that are still on local and upload them to drive
            for(int i=0; i<files.size();i++){
                File localFile = files.get(i);
                if(localFile != null){ // This local file doesnt exist on drive, create it
                    Log.e("LOG", "upload local File");
                    uploadLocalFile(localFile, null);
                }
            }

        }catch(Exception e){
            Crashlytics.logException(e);
            // A sync that ended in an exception is reported as failed.
            onSyncCompleteListener.onSyncComplete(false);
            return;
        }

        onSyncCompleteListener.onSyncComplete(true); // Syncing completed
    }

    /* Function to download a drive file from it's encoded Id */
    private void downloadDriveFile(GoogleApiClient mGoogleApiClient, OnlineDriveFile file){
        String localFolder = Environment.getExternalStorageDirectory() + "/Monospace/";

        File localFile = new File(localFolder + file.getTitle());
        try {
            String folderPath = new File(localFolder).getCanonicalPath() + File.separator;
            // Resolves the Drive title against the local folder. A title such as "../x" would
            // resolve outside it, so such files are not written at all.
            if (!localFile.getCanonicalPath().startsWith(folderPath)) {
                return;
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
            return;
        }

        DriveId driveId = DriveId.decodeFromString(file.driveId);
        DriveFile driveFile = driveId.asDriveFile();

        // Read-only open, because the contents are only copied to disk.
        DriveApi.DriveContentsResult driveContentsResult = driveFile.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
        DriveContents driveContents = driveContentsResult.getDriveContents();

        InputStream is = driveContents.getInputStream();

        Utils.copyInputStreamToFile(is, localFile);
        driveContents.discard(mGoogleApiClient); // Read only, so discarded once copied, which closes them
        // Copies the Drive modified time onto the local file, so the next comparison sees a time
        // difference of about 0 ms. Without this the fresh write would look newer than Drive.
        localFile.setLastModified(file.getLastModified().getTime());
    }

    /* Function to move a file on a users Google Drive to trash */
    public void deleteDriveFile(final String fileName){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    DriveFolder monospaceFolder = getMonospaceFolder();
                    if(monospaceFolder != null) {
                        DriveApi.MetadataBufferResult result = monospaceFolder.listChildren(mGoogleApiClient).await();
                        MetadataBuffer metaDataBuffer = result.getMetadataBuffer();

                        // Loop through each file and see if this is the one we want to delete
                        for (int i = 0; i < metaDataBuffer.getCount(); i++) { // For every metdata file from the drive
                            Metadata thisDriveFile = metaDataBuffer.get(i); // This specific metadata file
                            // Every child with this title is trashed, not just the first one.
                            if (thisDriveFile.getTitle().equals(fileName)) { // This is the drive file we must delete
                                DriveFile file = thisDriveFile.getDriveId().asDriveFile();
                                file.trash(mGoogleApiClient).await(); // Move the file to trash
                            }
                        }
                        metaDataBuffer.release();
                    }

                }catch(Exception e){
                    Crashlytics.logException(e);
                }
            }
        }).start();
    }

    /* Function to upload a local File to the Users Google Drive folder.
        If the driveId given is null, then the file will be uploaded to a new (ID generated) file
        If not, then the existing file's DriveContents are opened for writing, which will overwrite any existing file data */
    private void uploadLocalFile(File localFile, @Nullable String driveId) {
        try {
            String MD5Checksum = MD5.calculateMD5(localFile); // Get the MD5 checksum from the file

            // Create metadata, setting a title, mimeType and the md5 checksum of the file
            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                    .setTitle(localFile.getName())
                    .setMimeType("text/plain")
                    .setCustomProperty(new CustomPropertyKey("MD5", CustomPropertyKey.PUBLIC), MD5Checksum)
                    .build();

            DriveApi.DriveContentsResult driveContentsResult;
            DriveContents driveContents;

            // Get/create DriveContents - based on whether driveId is null. If not null, then grab existing driveContents, else create new
            if(driveId == null) {
                driveContentsResult = Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
                driveContents = driveContentsResult.getDriveContents();
            } else {
                DriveFile driveFile = DriveId.decodeFromString(driveId).asDriveFile();
                driveContentsResult = driveFile.open(mGoogleApiClient,  DriveFile.MODE_WRITE_ONLY, null).await();
                driveContents = driveContentsResult.getDriveContents();
            }

            final OutputStream outputStream = driveContents.getOutputStream(); // attach an OutputStream and write the contents of the file
            // Uses the platform default charset, matching how the text is written back through
            // Utils.
            Writer writer = new OutputStreamWriter(outputStream);
            try {
                writer.write(Utils.readFile(localFile));
                writer.close();
            } catch (IOException e) {
                Log.e("LOG", "Message is: " + e.getMessage());
                Crashlytics.logException(e);
                // Nothing partial reaches Drive: the contents are discarded, which closes them.
                driveContents.discard(mGoogleApiClient);
                return;
            }

            // A new file is created inside the folder whose id is in monospaceDriveFolderId.
            // Callers reach this only after getMonospaceFolder has returned non-null, which is
            // what sets that id.
            if(driveId == null){ // If this is a new file, add it to the monospace root directory and with it's metadata
                DriveId.decodeFromString(monospaceDriveFolderId).asDriveFolder().createFile(mGoogleApiClient, metadataChangeSet, driveContents).await();
            }else{ // The file already exists, just update the file with the new DriveContents object
                // Commit writes the new title, mime type and MD5 property along with the contents.
                // This keeps the stored MD5 in line with what the next sync compares.
                driveContents.commit(mGoogleApiClient, metadataChangeSet).await(); // Change the metadata to match the content edits, then commit

                // Ensure that this file isn't trashed as it could be trashed previously - in the event that we get the file from trash
                driveContents.getDriveId().asDriveFile().untrash(mGoogleApiClient);
            }


        }catch(Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /* Class to represent an online Drive file for the Monospace app */
    private class OnlineDriveFile {
        String title; // File name title
        Date lastModified;
        String driveId; // The driveId of the file in google drive
        String contents; // String content of the file
        String MD5; // MD5 checksum of the file
        boolean trashed; // Indicates whether this file is trashed or not in Google Drvie
        long size; // The file size

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getDriveId() {
            return driveId;
        }

        public void setDriveId(String driveId){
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
