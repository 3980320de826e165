/*
 * Feeds a RecyclerView with a library listing: hashtag groups first, then individual note files,
 * then optionally one empty trailing margin row. Position math ties getItemCount, getItemViewType
 * and onBindViewHolder together: positions below the hash key count are groups, the next
 * mFiles.size() positions are files, and countModifier adds the last slot. Tapping a group sets
 * the LibraryActivity's hashTagFilter and reloads, while tapping a file opens it in MainActivity
 * by URI. A long press on a file offers delete, rename and, when Drive sync is on, share, which
 * act on local storage, on the activity's Dropbox API and, where sync is enabled, on Drive.
 */
package com.eltavo.monospace.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.common.api.GoogleApiClient;
import com.eltavo.monospace.R;
import com.eltavo.monospace.TypeFaceProvider;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.drive.DriveSync2;
import com.eltavo.monospace.drive.HashMapProvider;
import com.eltavo.monospace.main.MainActivity;
import com.eltavo.monospace.objects.PreComputedFile;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FilesAdapter extends RecyclerView.Adapter {

    /**
     * Note files shown after the hash groups; the list is also edited in place when a note is
     * deleted.
     */
    private ArrayList<PreComputedFile> mFiles;
    /**
     * Starts as an empty map so getItemViewType can call size() even when the constructor got null
     * hashes.
     */
    private HashMap<String, ArrayList<PreComputedFile>> mHashes = new HashMap<>();
    /**
     * Hash keys in the map's iteration order, fixed at construction; index i here is adapter
     * position i. It stays empty when no hashes were given, so files then start at position 0.
     */
    private String[] mHashNames = new String[0];
    /**
     * Same map as mHashes when one is given and null otherwise, which is never read because
     * mHashNames is then empty and no HashHolder gets bound.
     */
    private HashMap<String,ArrayList<PreComputedFile>> mHashFiles;

    private GoogleApiClient mGoogleApiClient;
    private LibraryActivity mActivity;
    /**
     * Either 0 or 1: the number of margin rows appended after the files.
     */
    private int countModifier = 0;

    private File mFile;
    /**
     * Fixed when the adapter is built, so "x minutes ago" labels count from adapter creation, not
     * from when a row is bound.
     */
    private Date mCurrentDate;
    /**
     * Read once in the constructor; a theme change shows only when a new adapter is made.
     */
    private boolean mDark;

    private Typeface mRobotoRegular;
    private Typeface mRobotoMedium;
    private Drawable mFolderDrawable;
    private Drawable mFileDrawbale;

    /**
     * ARGB strings whose leading byte is alpha: the title is nearly opaque white or black, the
     * count text much fainter.
     */
    public int titleDarkColor = Color.parseColor("#DEFFFFFF");
    public int titleLightColor = Color.parseColor("#DE000000");

    public int countDarkColor = Color.parseColor("#42FFFFFF");
    public int countLightColor = Color.parseColor("#42000000");

    public int colorGrey300;
    public int colorGrey700;

    private SharedPreferences mSharedPreferences;

    /**
     * The context must be a LibraryActivity because it is cast without a check; any other Context
     * throws ClassCastException here.
     */
    public FilesAdapter(Context context, ArrayList<PreComputedFile> files, HashMap<String, ArrayList<PreComputedFile>> hashes, GoogleApiClient apiClient) {
        mFiles = files;
        mGoogleApiClient = apiClient;
        if(hashes != null) {
            mHashes = hashes;
            // Copies the keys into an array so positions map to names by index; the map must not
            // gain or lose keys afterward, or the array length and mHashes.size() disagree.
            mHashNames = new String[hashes.size()];
            hashes.keySet().toArray(mHashNames);
            mHashFiles = hashes;
        }

        mActivity = (LibraryActivity) context;
        mCurrentDate = new Date();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mDark = mSharedPreferences.getBoolean("dark_mode", false);


        // reserve one extra trailing margin item
        if(Utils.hasAPI(Build.VERSION_CODES.KITKAT) &&
                (Utils.isTablet(mActivity) || (!Utils.isTablet(mActivity) && !Utils.isLandscape(mActivity)))){
            // Set on KitKat and newer when the device is a tablet or a phone in portrait; a phone
            // in landscape, or an older API, gets no margin row.
            countModifier = 1;
        }


        // Loaded once and shared by every HashHolder, so all folder rows use one Drawable
        // instance.
        mFolderDrawable = mActivity.getResources().getDrawable(R.drawable.ic_folder_white_48dp);
        mFileDrawbale = mActivity.getResources().getDrawable(R.drawable.ic_note_white_48dp);
        colorGrey300 = mActivity.getResources().getColor(R.color.md_grey_300);
        colorGrey700 = mActivity.getResources().getColor(R.color.md_grey_700);

    }

    /**
     * Inflates by the type from getItemViewType: groups and files share file_layout but get
     * different holders, and type 2 gets the margin layout. Any other type would return null, but
     * getItemViewType produces only 0, 1 or 2.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        View v;

        switch(viewType){
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_layout, parent, false);
                viewHolder = new HashHolder(v);
                break;

            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_layout, parent, false);
                viewHolder = new FileHolder(v);
                break;

            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_margin_view, parent, false);
                viewHolder = new MarginHolder(v);
                break;
        }


        return viewHolder;
    }

    /**
     * Groups are bound by their position, files by position minus the group count, and margin rows
     * need no binding. With 3 groups, 5 files and countModifier 1, positions 0-2 are groups, 3-7
     * map to mFiles 0-4, and 8 is the margin.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        int viewType = getItemViewType(position);

        if(viewType == 0){
            ((HashHolder) viewHolder).bindDeal(position);
        } else if(viewType == 1){
            ((FileHolder) viewHolder).bindDeal(mFiles.get(position - mHashNames.length));
        }

    }

    /**
     * Checks the margin tail first, then the group prefix; everything between is a file.
     */
    @Override
    public int getItemViewType(int position) {

        if(position < getItemCount() - countModifier){
            if(position < mHashes.size()){
                return 0;
            }
            return 1;
        }
        return 2;
    }

    @Override
    public int getItemCount() {
        // The list length is groups plus files plus the optional margin, e.g. 3 + 5 + 1 = 9.
        return mFiles.size() + mHashNames.length + countModifier;
    }


    /**
     * Picks the largest whole unit of elapsed time with integer division, then chooses singular or
     * plural wording by whether the count exceeds 1. A 90 minute gap, 5,400,000 ms, gives 0 days
     * and 1 hour, so the singular hours string with 1. Anything under a minute, and a negative gap
     * from a file modified after mCurrentDate, falls through to "just now".
     */
    private String getPostDuration(long currentDate, long oldDate) {

        long diff = currentDate - oldDate;
        if(diff / (24 * 60 * 60 * 1000) > 0){
            if(diff / (24 * 60 * 60 * 1000) > 1){
                return String.format(mActivity.getString(R.string.days_ago_plural), diff / (24 * 60 * 60 * 1000));
            } else {
                return String.format(mActivity.getString(R.string.days_ago_singular), diff / (24 * 60 * 60 * 1000));
            }
        } else if(diff / (60 * 60 * 1000) > 0){
            if(diff / (60 * 60 * 1000) > 1){
                return String.format(mActivity.getString(R.string.hours_ago_plural), diff / (60 * 60 * 1000));
            } else {
                return String.format(mActivity.getString(R.string.hours_ago_singular), diff / (60 * 60 * 1000));
            }
        } else if(diff / (60 * 1000) > 0){
            if(diff / (60 * 1000) > 1){
                return String.format(mActivity.getString(R.string.minutes_ago_plural), diff / (60 * 1000));
            } else {
                return String.format(mActivity.getString(R.string.minutes_ago_singular), diff / (60 * 1000));
            }
        } else {
            return mActivity.getString(R.string.just_now);
        }


    }

    /**
     * Row holder for one hashtag group: folder icon, group name and file count.
     */
    private class HashHolder extends RecyclerView.ViewHolder {

        private View mItemView;
        private TextView mTitleTextView;
        private TextView mInfoTextView;
        private ImageView mImageView;


        public HashHolder(View itemView) {
            super(itemView);

            mItemView = itemView;
            mImageView = (ImageView) itemView.findViewById(R.id.file_image);
            mTitleTextView = (TextView) itemView.findViewById(R.id.file_title);
            mInfoTextView = (TextView) itemView.findViewById(R.id.file_info);

            // Styling is done once per holder at creation, since RecyclerView reuses holders and
            // bindDeal sets only text and listeners.
            mTitleTextView.setTypeface(TypeFaceProvider.getTypeFace(mItemView.getContext(), "RobotoMono-Regular"));
            mInfoTextView.setTypeface(TypeFaceProvider.getTypeFace(mItemView.getContext(), "RobotoMono-Medium"));

            mTitleTextView.setTextColor(mDark ? titleDarkColor : titleLightColor);
            mInfoTextView.setTextColor(mDark ? countDarkColor : countLightColor);

            // MULTIPLY tints the white folder icon darker grey on light backgrounds and lighter
            // grey on dark ones.
            if(!mDark){
                mImageView.setColorFilter(colorGrey700, PorterDuff.Mode.MULTIPLY);
            }else {
                mImageView.setColorFilter(colorGrey300, PorterDuff.Mode.MULTIPLY);
            }
            mImageView.setImageDrawable(mFolderDrawable);
        }

        /**
         * pos is used directly as an index into mHashNames, so it must be a group position below
         * mHashNames.length.
         */
        public void bindDeal(final int pos) {

            // Every occurrence of the current hashTagFilter followed by '#' is removed from the
            // key before its words are capitalized.
            mTitleTextView.setText(Utils.capitlizeFirstLetters(
                    mHashNames[pos].replace(mActivity.hashTagFilter + "#","")));
            // The count reads "file" for 0 or 1 entries and "files" above 1.
            mInfoTextView.setText(mHashFiles.get(mHashNames[pos]).size() + " " +
                    (mHashFiles.get(mHashNames[pos]).size() > 1 ? mActivity.getString(R.string.files) : mActivity.getString(R.string.file)));

            // The listener captures pos, so it is set again on every bind to match the row the
            // reused holder now shows.
            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LibraryActivity) mItemView.getContext()).hashTagFilter = mHashNames[pos];
                    ((LibraryActivity) mItemView.getContext()).loadData(false);
                    ((LibraryActivity) mItemView.getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            });

            mItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // long clicking on a hash folder does nothing at the moment.

                    // if the listener returns false, the onClick() above is called too
                    return false;
                }



            });
        }
    }

    /**
     * Row holder for one note file: rotated and mirrored note icon, name without extension, and
     * either word count with age or an encrypted label.
     */
    private class FileHolder extends RecyclerView.ViewHolder {

        private View mItemView;
        private TextView mTitleTextView;
        private TextView mInfoTextView;
        private ImageView mImageView;


        public FileHolder(View itemView) {
            super(itemView);

            mItemView = itemView;
            mImageView = (ImageView) itemView.findViewById(R.id.file_image);
            mTitleTextView = (TextView) itemView.findViewById(R.id.file_title);
            mInfoTextView = (TextView) itemView.findViewById(R.id.file_info);

            mTitleTextView.setTypeface(TypeFaceProvider.getTypeFace(mItemView.getContext(), "RobotoMono-Regular"));
            mInfoTextView.setTypeface(TypeFaceProvider.getTypeFace(mItemView.getContext(), "RobotoMono-Medium"));

            // Same colors as titleDarkColor and the related fields, parsed again for each holder.
            mTitleTextView.setTextColor(Color.parseColor(mDark ? "#DEFFFFFF" : "#DE000000"));
            mInfoTextView.setTextColor(Color.parseColor(mDark ? "#42FFFFFF" : "#42000000"));

            // Only light mode tints the icon; in dark mode the icon is just made translucent.
            if(!mDark){
                mImageView.setColorFilter(mImageView.getResources().getColor(R.color.md_grey_700), PorterDuff.Mode.MULTIPLY);
            }
            // setImageAlpha exists from Jelly Bean on; older APIs fall back to the deprecated
            // ImageView.setAlpha(int), and both take 0-255.
            if(Utils.hasAPI(Build.VERSION_CODES.JELLY_BEAN)){
                mImageView.setImageAlpha(mDark ? 128 : 192);
            }else {
                mImageView.setAlpha(mDark ? 128 : 192);
            }

            // A quarter turn plus a mirror around the vertical axis sets how the note icon is
            // oriented.
            mImageView.setRotation(-90);
            mImageView.setRotationY(180);
        }

        public void bindDeal(final PreComputedFile file) {

            mTitleTextView.setText(file.getFile().getName().replaceFirst("[.][^.]+$", ""));

            // Encrypted notes show no word count or age, only the encrypted label.
            if(!file.isEncrypted()) {
                mInfoTextView.setText(file.getWordCount() + " " + mActivity.getString(R.string.words) + " | " + getPostDuration(mCurrentDate.getTime(), file.getFile().lastModified()));
            } else {
                mInfoTextView.setText(R.string.encrypted);
            }

            mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the file as a java.net.URI extra under "uri"; MainActivity must read
                    // it by the same key.
                    Intent i = new Intent(mItemView.getContext(), MainActivity.class);
					i.putExtra("uri", file.getFile().toURI());
					mItemView.getContext().startActivity(i);
                }
            });

            mItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // The options dialog's positive, negative and neutral buttons mean delete,
                    // rename and share, matching the strings set below.
                    new MaterialDialog.Builder(itemView.getContext())
                            .backgroundColor(itemView.getContext().getResources().getColor(mDark ? R.color.md_grey_800 : R.color.md_white_1000))
                            .theme(mDark ? Theme.DARK : Theme.LIGHT)
                            .title(R.string.modify_note)
                            .positiveText(R.string.delete)
                            .negativeText(R.string.rename)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    // Deletion needs a second confirmation; nothing is removed
                                    // until Yes is pressed.
                                    new MaterialDialog.Builder(itemView.getContext())
                                            .theme(mDark ? Theme.DARK : Theme.LIGHT)
                                            .backgroundColor(itemView.getContext().getResources().getColor(mDark ? R.color.md_grey_800 : R.color.md_white_1000))
                                            .title(R.string.delete_this_note)
                                            .content(R.string.this_will_permenently_delete_file)
                                            .positiveText(R.string.yes)
                                            .negativeText(R.string.no)
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {

                                                    // Local notes root; stripping it from a file's path
                                                    // gives the Dropbox path, e.g.
                                                    // ".../Monospace/work/a.txt" becomes "/work/a.txt".
                                                    final String path = Environment.getExternalStorageDirectory() + "/Monospace";
                                                    super.onPositive(dialog);


											// Drive deletion is requested while the local file
											// still exists, before the delete below.
											if (Utils.shouldSyncWithDrive(itemView.getContext())) {
												DriveSync2.deleteDriveFile(null,file.getFile(),itemView.getContext());
											}

                                                    file.getFile().delete();

												// Dropbox calls block on the network, so they run
												// off the UI thread; a failure is only logged and
												// the local delete stands.
												new Thread(new Runnable() {

													@Override
													public void run() {
														try {
															mActivity.mDBApi.delete(file.getFile().getPath().replace(path,""));
														} catch (Exception e) {
															Log.e("LOG","damn!", e);
														}
													}
												}).start();

                                                    ((LibraryActivity) itemView.getContext()).loadData(false);
                                                    // Removal relies on PreComputedFile equality;
                                                    // notifyDataSetChanged then redraws every row, since
                                                    // positions after the deleted file shift.
                                                    mFiles.remove(file);
                                                    notifyDataSetChanged();
                                                }

                                            })
                                            .build()
                                            .show();


                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {


                            // autoDismiss(false) keeps the rename dialog open when the name is
                            // taken, so another name can be tried; it is dismissed only on
                            // success.
                            new MaterialDialog.Builder(itemView.getContext())
                                    .autoDismiss(false)
                                    .backgroundColor(itemView.getContext().getResources().getColor(mDark ? R.color.md_grey_800 : R.color.md_white_1000))
                                    .theme(mDark ? Theme.DARK : Theme.LIGHT)
                                    .title("Rename:")
                                    .input("", "", false, new MaterialDialog.InputCallback() {
                                        // The name is read from the edit text in onPositive
                                        // instead, so this callback is empty; the false argument
                                        // disallows empty input.
                                        @Override
                                        public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {

                                        }
                                    })
                                    .positiveText(R.string.ok)
                                    .callback(new MaterialDialog.ButtonCallback() {

                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            super.onPositive(dialog);

                                            // The new file always goes in the Monospace root with
                                            // a .txt extension, whatever folder the old file was
                                            // in.
                                            final String path = Environment.getExternalStorageDirectory() + "/Monospace/";
                                            final File newFile = new File(path + dialog.getInputEditText().getText() + ".txt");

                                            // An existing target is never overwritten; only a
                                            // toast is shown and the dialog stays up.
                                            if (newFile.exists()) {
                                                Toast.makeText(mActivity, R.string.file_already_exists, Toast.LENGTH_LONG).show();
                                            } else {

                                                // do the records
                                                new Thread(new Runnable() {

                                                    // Steps run in order on a background thread: remove
                                                    // the old Dropbox entry, rename on Drive, rename
                                                    // locally, reload on the UI thread, then upload the
                                                    // renamed file.
                                                    @Override
                                                    public void run() {

                                                        // delete old record
                                                        try {
                                                            // A missing remote copy is logged and the rename
                                                            // goes on.
                                                            mActivity.mDBApi.delete(file.getFile().getPath().replace(path,""));

                                                        } catch (Exception e) {
                                                            Log.e("LOG","file doesn't exist on DB", e);
                                                        }

														// The Drive id is found by reverse lookup of the old
														// File in the stored id map, so this must run before
														// the local rename.
														if(Utils.shouldSyncWithDrive(itemView.getContext())) {
															String driveId = Utils.getKeyByValue(HashMapProvider.getMap(itemView.getContext()),file.getFile());
															DriveSync2.renameDriveFile(driveId,newFile,itemView.getContext());
														}

                                                        // actually rename file
                                                        file.getFile().renameTo(newFile);

                                                        // loadData is posted to the UI thread rather than
                                                        // run on this background thread.
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mActivity.loadData(false);
                                                            }
                                                        });

                                                        // check and upload local file to dropbox
                                                        String path = Environment.getExternalStorageDirectory() + "/Monospace";
                                                        // Opens the renamed file, so it must come after
                                                        // renameTo; try-with-resources closes the stream
                                                        // even if the upload throws. The remote path keeps a
                                                        // leading slash, e.g. "/idea.txt", and null is
                                                        // passed for parent revision and listener.
                                                        try (FileInputStream inputStream = new FileInputStream(newFile)) {
                                                            mActivity.mDBApi.putFile(newFile.getPath().replace(path,""), inputStream, newFile.length(), null, null);
                                                        } catch (Exception e) {
                                                            Log.e("LOG", "error: " + e);
                                                        }
                                                    }
                                                }).start();

                                                // The dialog closes right away while the background
                                                // work goes on.
                                                dialog.dismiss();
                                            }
                                        }


                                    }).show();


                        }


                    }).neutralText(Utils.shouldSyncWithDrive(itemView.getContext()) ? "Share" : null)
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                // Only reachable when Drive sync is on, since the neutral button
                                // text is null otherwise.
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    new MaterialDialog.Builder(itemView.getContext())
                                            .title(R.string.share_with)
                                            .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                                            .backgroundColor(itemView.getContext().getResources().getColor(mDark ? R.color.md_grey_800 : R.color.md_white_1000))
											.input("Email",null,false,new MaterialDialog.InputCallback() {
												@Override
												public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
													// Hands Drive the application context, the file and
													// the typed email, with one callback for success and
													// one for failure, each posting its toast through
													// runOnUiThread.
													DriveSync2.shareFile(
															itemView.getContext().getApplicationContext(),
															file.getFile(), input.toString(), new Runnable() {
																@Override
																public void run() {
																	// The success path checks that the row's context is
																	// still an Activity before posting; the failure path
																	// casts without that check.
																	if(itemView.getContext() != null && itemView.getContext() instanceof Activity) {
																		((Activity) itemView.getContext()).runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				Toast.makeText(itemView.getContext(), R.string.successfully_shared, Toast.LENGTH_SHORT).show();
																			}
																		});
																	}
																}
															},new Runnable(){
																@Override
																public void run() {
																	((Activity) itemView.getContext()).runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			Toast.makeText(itemView.getContext(), R.string.failed_to_share_invalid_email, Toast.LENGTH_SHORT).show();
																		}
																	});
																}
															});
												}
											}).build().show();
                                }
                            }).show();

                    // true, so lifting the finger does not also call the onClick() above
                    return true;
                }



            });
        }

    }

    /**
     * Empty row appended after the files when countModifier is 1, giving the list trailing space;
     * it has no views to bind.
     */
    private class MarginHolder extends RecyclerView.ViewHolder {


        public MarginHolder(View itemView) {
            super(itemView);
        }
    }

}
