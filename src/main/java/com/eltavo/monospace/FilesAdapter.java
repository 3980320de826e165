/*
 * Feeds a RecyclerView with two kinds of rows built from the same layout: first one row per
 * hashtag, then one row per note file. Positions below the tag count show tags, and later
 * positions index into the file list offset by that count. Tapping a tag row sets the activity's
 * filter and reloads the list; a file row shows its word count and age, or "Encrypted", and opens
 * the editor on tap. A long press on a file offers delete or rename, each acting on the device
 * file, on Google Drive through DriveSync, and on Dropbox through the activity's client.
 */
package com.eltavo.monospace;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FilesAdapter extends RecyclerView.Adapter {

    private LibraryActivity mActivity;
    private Typeface mRobotoMedium;
    private Typeface mRobotoRegular;
    private File mFile;
    private boolean mDark;
    private ArrayList<File> mFiles;
    /**
     * Starts as an empty map, so getItemViewType works when no tags are passed.
     */
    private HashMap<String, ArrayList<File>> mHashes = new HashMap<>();
    /**
     * The same map as mHashes; it is set only when tags are passed, which is also the only case in
     * which tag rows are bound.
     */
    private HashMap<String, ArrayList<File>> mHashFiles;
    /**
     * Tag order is fixed once from the key set at construction; tag row n shows mHashNames[n].
     */
    private String[] mHashNames = new String[0];
    private SharedPreferences mSharedPreferences;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Taken once at construction, so the ages shown are relative to when the adapter was built,
     * not to when a row is bound.
     */
    private Date mCurrentDate;

    /**
     * con must be a LibraryActivity; dark mode is read once here and applied when the holders are
     * built.
     */
    public FilesAdapter(Context con, ArrayList<File> files, HashMap<String, ArrayList<File>> hashes, GoogleApiClient googleApiClient) {
        mFiles = files;
        mGoogleApiClient = googleApiClient;
        if (hashes != null) {
            mHashes = hashes;
            mHashNames = new String[hashes.size()];
            hashes.keySet().toArray(mHashNames);
            mHashFiles = hashes;
        }
        mActivity = (LibraryActivity)con;
        mCurrentDate = new Date();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        mDark = mSharedPreferences.getBoolean("dark_mode", false);
    }

    /**
     * Type 0 gives a tag holder and type 1 a file holder, both on file_layout; any other type
     * returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_layout, parent, false);
                holder = new HashHolder(view);
                break;
            }
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_layout, parent, false);
                holder = new FileHolder(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        int viewType = getItemViewType(pos);
        if (viewType == 0) { // Display a tag category
            HashHolder hashHolder = (HashHolder)holder;
            hashHolder.bindDeal(pos); // Bind the data
        } else if (viewType ==1) { // Display a file
            FileHolder fileHolder = (FileHolder)holder;
            // File rows follow the tags: with 3 tags, position 3 shows mFiles.get(0).
            fileHolder.bindDeal(mFiles.get(pos-mHashNames.length));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Tags take positions 0 to size-1, so they are always listed above the files.
        if (position < mHashes.size()) {
            return 0;
        } else
            return 1;
    }

    @Override
    public int getItemCount() {
        // One row per tag plus one row per file.
        return mFiles.size()+mHashNames.length;
    }

    /**
     * Picks the largest whole unit that is at least 1: a diff of 7,500,000 ms has 0 days but 2
     * hours, giving "2 hours ago". A negative diff, from a file changed after the adapter was
     * built, falls through to "Less than a minute ago".
     */
    private String getPostDuration(long currentServerTime, long lastModified) {
        long diff = currentServerTime - lastModified;
        if (diff/(86400000)>0) { //try days
            return (diff/(86400000))+" day"+((diff/(86400000)>1)?"s":"")+" ago.";
        } else if (diff/(3600000)>0) { //hours
            return (diff/(3600000))+" hour"+((diff/(3600000)>1)?"s":"")+" ago";
        } else if (diff/(60000)>0) { //minutes
            return (diff/(60000))+" minute"+((diff/(60000)>1)?"s":"")+" ago";
        } else
            return "Less than a minute ago";
    }

    /**
     * Reads the file one character at a time; on a read error it counts whatever was read so far.
     * Splitting empty text yields one empty string, so an empty file shows 1 word, and leading
     * whitespace adds one more.
     */
    private int getWordCount(File file) {
        String fileContents = "";
        try (BufferedReader br = new BufferedReader(new FileReader(file))) { // Grab the contents
            String line="";
            int counter = 0;
            while (true) {
                int c = br.read();
                if (c == -1) { break;}
                else {
                    line += (char) c;
                    counter++;
                }
            }
            fileContents += line;
        } catch (IOException e) {
        }
        // Order matters: "**" goes before "* ", and "### " before "## " before "# ", so longer
        // markers are removed whole. Example: "# Title\n**bold** text" becomes "Title\nbold text",
        // which counts 3 words.
        fileContents = fileContents.replace("**", "").replace("_", "").replace("> ", "").replace("### ", "").replace("## ", "").replace("# ", "").replace("* ", "");
        return fileContents.split("\\s+").length;
    }

    private class HashHolder extends RecyclerView.ViewHolder {

        private View mItemView;
        private TextView mTitleTextView;
        private TextView mInfoTextView;
        private ImageView mImageView;

        public HashHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mTitleTextView = (TextView)itemView.findViewById(R.id.file_title);
            mInfoTextView = (TextView)itemView.findViewById(R.id.file_info);
            mTitleTextView.setTypeface(TypeFaceProvider.getTypeFace(mItemView.getContext(), "RobotoMono-Regular"));
            mInfoTextView.setTypeface(TypeFaceProvider.getTypeFace(mItemView.getContext(), "RobotoMono-Medium"));
            mTitleTextView.setTextColor(Color.parseColor(mDark?"#DEFFFFFF":"#DE000000"));
            mInfoTextView.setTextColor(Color.parseColor(mDark?"#42FFFFFF":"#42000000"));
        }

        /**
         * pos is the adapter position, which equals the tag index because tag rows come first.
         */
        public void bindDeal(final int pos) {

            mTitleTextView.setText("#"+mHashNames[pos]);
            // Shows "1 file" for a single file, else "n files".
            mInfoTextView.setText(mHashFiles.get(mHashNames[pos]).size()+((mHashFiles.get(mHashNames[pos]).size()>1)?" files":" file" ));

            // The filter is set before loadData, so the reload lists only that tag's files; the up
            // arrow is then turned on in the action bar.
            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LibraryActivity)mItemView.getContext()).hashTagFilter = mHashNames[pos];
                    ((LibraryActivity)mItemView.getContext()).loadData(false);
                    ((LibraryActivity)mItemView.getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            });

            // Returning false leaves the long press unconsumed; tag rows have no long-press
            // action.
            mItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }

    }

    private class FileHolder extends RecyclerView.ViewHolder {

        private View mItemView;
        private TextView mTitleTextView;
        private TextView mInfoTextView;
        private ImageView mImageView;

        public FileHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mTitleTextView = (TextView)itemView.findViewById(R.id.file_title);
            mInfoTextView = (TextView)itemView.findViewById(R.id.file_info);
            mTitleTextView.setTypeface(TypeFaceProvider.getTypeFace(mItemView.getContext(), "RobotoMono-Regular"));
            mInfoTextView.setTypeface(TypeFaceProvider.getTypeFace(mItemView.getContext(), "RobotoMono-Medium"));
            mTitleTextView.setTextColor(Color.parseColor(mDark?"#DEFFFFFF":"#DE000000"));
            mInfoTextView.setTextColor(Color.parseColor(mDark?"#42FFFFFF":"#42000000"));
        }

        public void bindDeal(final File file) {

            // Drops only the last extension: "notes.v2.txt" shows as "notes.v2", and a name with
            // no dot is shown whole.
            mTitleTextView.setText(file.getName().replaceFirst("[.][^.]+$", ""));

            try {
                // The last line is removed before the test; if the rest is Base64 text, the row
                // shows "Encrypted" instead of a word count.
                String encryptedContents = Utils.removeLastLine(Utils.readFile(file));
                if (Utils.isBase64Encoded(encryptedContents)) {
                     mInfoTextView.setText("Encrypted");
                } else {
                    mInfoTextView.setText(getWordCount(file)+" words | " + getPostDuration(mCurrentDate.getTime(), file.lastModified()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                mInfoTextView.setText(getWordCount(file)+" words | " + getPostDuration(mCurrentDate.getTime(), file.lastModified()));
            }

            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mItemView.getContext(), MainActivity.class);
                    // The editor receives the file's URI under the "uri" extra.
                    i.putExtra("uri", file.toURI());
                    mItemView.getContext().startActivity(i);
                }
            });

            mItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v
                ) {
                    // Delete is the positive button and Rename the negative one; each leads to a
                    // second dialog.
                    new MaterialDialog.Builder(itemView.getContext())
                            .title("Modify Space?")
                            .positiveText("Delete")
                            .negativeText("Rename")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    // A second confirmation is required before anything is
                                    // removed.
                                    new MaterialDialog.Builder(itemView.getContext())
                                            .title("Delete this space?")
                                            .positiveText("OK")
                                            .negativeText("NO")
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    super.onPositive(dialog);
                                                    // Deletes the file on Drive, on the device and on
                                                    // Dropbox. Each delete runs on its own and none is
                                                    // rolled back if another fails.
                                                    DriveSync driveSync = new DriveSync(mGoogleApiClient);
                                                    driveSync.deleteDriveFile(file.getName());
                                                    file.delete();
                                                    final String path = Environment.getExternalStorageDirectory() + "/Monospace";
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Removing the local root turns the absolute path
                                                                // into the Dropbox path, for example
                                                                // "/note.txt".
                                                                mActivity.mDBApi.delete(file.getPath().replace(path, ""));
                                                            } catch (Exception e) {
                                                                Log.e("LOG", "damn!", e);
                                                            }
                                                        }
                                                    }).start();
                                                    ((LibraryActivity)itemView.getContext()).loadData(false);
                                                    // Removing the file from this list and notifying
                                                    // updates the rows at once, alongside the reload
                                                    // requested from the activity.
                                                    mFiles.remove(file);
                                                    notifyDataSetChanged();
                                                }
                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    super.onNegative(dialog);
                                                }
                                            }).show();
                                }
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    super.onNegative(dialog);
                                    new MaterialDialog.Builder(itemView.getContext())
                                            .title("Rename:")
                                            .input("", "", false, new MaterialDialog.InputCallback() {
                                                @Override
                                                public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                                                }
                                            }).positiveText("OK")
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(final MaterialDialog dialog) {
                                                    super.onPositive(dialog);
                                                    final String path = Environment.getExternalStorageDirectory() + "/Monospace/";
                                                    final File newFile = new File(path+dialog.getInputEditText().getText()+".txt");
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // This root ends with a slash, so
                                                            // "/sdcard/Monospace/note.txt" becomes "note.txt"
                                                            // for the Dropbox delete.
                                                            final String path = Environment.getExternalStorageDirectory() + "/Monospace/";
                                                            // The old copy is removed from Dropbox and Drive
                                                            // before the local rename, and the renamed file is
                                                            // then sent to both under its new name.
                                                            try {mActivity.mDBApi.delete(file.getPath().replace(path, ""));} catch (Exception e) {Log.e("LOG", "file doesn't exist on DB", e);}
                                                            DriveSync driveSync = new DriveSync(mGoogleApiClient);
                                                            driveSync.deleteDriveFile(file.getName());
                                                            file.renameTo(newFile);
                                                            driveSync.uploadSingleFile(newFile);
                                                            // This runs on a background thread, so the list
                                                            // reload is posted to the UI thread.
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    mActivity.loadData(false);
                                                                }
                                                            });
                                                            // Upload the renamed file
                                                            final String monospaceFolder = Environment.getExternalStorageDirectory() + "/Monospace";
                                                            try (FileInputStream inputStream = new FileInputStream(newFile)) {
                                                                mActivity.mDBApi.putFile(newFile.getPath().replace(monospaceFolder, ""), inputStream,
                                                                        newFile.length(), null, null);
                                                            } catch (Exception e) {
                                                                Log.e("LOG", "error: " + e);
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            }).show();
                                }
                            }).show();
                    // Returning true consumes the long press, so lifting the finger does not also
                    // open the file in the editor over the dialog.
                    return true;
                }
            });
        }
    }

}
