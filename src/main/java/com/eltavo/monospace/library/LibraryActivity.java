/*
 * Lists the notes kept as files in a "Monospace" folder on external storage, groups them by the
 * hashtags on each note's last line, and lets the user open, create, search and sort them.
 * onCreate asks for storage permissions and runs finishStartup only when nothing had to be asked.
 * Otherwise onRequestPermissionsResult resumes that same path, which seeds tutorial notes, opens
 * any Dropbox link and starts Drive sync. loadData is the central refresh: createHashtags rebuilds
 * the tag map, hashTagFilter picks either the untagged root files or one tag's files, and these
 * are sorted and handed to FilesAdapter. Dropbox syncs run on background threads and post loadData
 * back to the UI thread, while Drive sync reports through callbacks that also call loadData.
 * Changing the "dark_mode" or "pro" preference restarts the activity so onCreate applies the new
 * state.
 */
package com.eltavo.monospace.library;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.eltavo.monospace.R;
import com.eltavo.monospace.TrackerProvider;
import com.eltavo.monospace.TypeFaceProvider;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.drive.DriveSync2;
import com.eltavo.monospace.dropbox.LinkDropboxActivity;
import com.eltavo.monospace.main.MainActivity;
import com.eltavo.monospace.objects.PreComputedFile;
import com.eltavo.monospace.preferences.MonospacePreferencesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements IBillingHandler so the BillingProcessor made in onCreate can report purchases,
 * restored history and errors back to this screen.
 */
public class LibraryActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    //Swipe refresh layout.
    private SwipeRefreshLayout mRefreshLayout;
    // Toolbar.
    private Toolbar mToolbar;

    //RecyclerView.
    private RecyclerView mRecyclerView;

    //Dark Mode Boolean.
    private boolean mDark;

    //Hashtags
    private HashMap<String, ArrayList<PreComputedFile>> mHashtags = new HashMap<>();

    /**
     * Kept from onCreateOptionsMenu so that onBackPressed can reach the search view and clear it.
     */
    private Menu mMenu;

    private ImageView mSwitch;

    FloatingActionButton mFloatingActionButton;

    private int GoogleSignInRequestCode = 998;

    private boolean mShouldShowChangeLog = false;

    private boolean mShouldSyncWithDrive = true;

    /**
     * Set only by the link menu item. Without it, initDropBox does nothing while no token is
     * stored, so opening the screen never starts authentication by itself.
     */
    private boolean mShouldLinkDropbox = false;

    /**
     * Default shared preferences, filled in onCreate before anything else reads them. They hold
     * the theme, sort order, Dropbox token and delta cursor, Drive settings, the pro flag and
     * install bookkeeping.
     */
    private SharedPreferences mPreferences;
    /**
     * Handed to Utils.checkRequestDriveSync as the action to run when Drive sync should begin.
     */
    private Runnable initGoogleApisRunnable = new Runnable() {
        @Override
        public void run() {
            initGoogleApis();
        }
    };
    /**
     * Passed to DriveSync2.doSync as its failure callback; the message points at incorrect
     * permissions.
     */
    private Runnable mFailedToSyncRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(LibraryActivity.this, R.string.failed_to_sync_incorrect_permissions, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mDark = mPreferences.getBoolean("dark_mode", false);
        // The theme has to be chosen before setContentView, because views take their styling when
        // the layout is inflated.
        setTheme(mDark ? R.style.AppThemeDark : R.style.AppTheme);
        setContentView(R.layout.activity_library);

        TrackerProvider.getTracker(this);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is shown by the custom TextView below in a RobotoMono font, so the Toolbar's
        // own title stays empty.
        mToolbar.setTitle(null);
        mToolbarTextView = (TextView) findViewById(R.id.toolbar_textview);
        mToolbarTextView.setTypeface(TypeFaceProvider.getTypeFace(this, "RobotoMono-Medium"));

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) mRefreshLayout.getLayoutParams();
        // Pushes the list 80dp down so it starts below the toolbar area drawn over the same
        // FrameLayout.
        params.topMargin = Utils.dpToPixels(80f);
        // The spinner starts on; loadData turns it off once the list is built, unless a Drive sync
        // is still running.
        mRefreshLayout.setRefreshing(true);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull applies pending Dropbox changes, and loadData(true) may also start a
                // Drive sync and keep the spinner on while it runs.
                syncWithDropbox();
                loadData(true);
            }
        });

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#fafafa")));
        Date d = new Date();
        if (d.getTime() > 1449038000000l) {
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        FloatingActionButton mFloatingActionButtonFile = (FloatingActionButton)findViewById(R.id.fab);
        mFloatingActionButtonFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // false means a plain note rather than a folder.
                createNewFile(false);
            }
        });

        setupFakeToolbar();
        // requestPermissions returns true only when nothing had to be asked for. Otherwise startup
        // waits for onRequestPermissionsResult, which calls finishStartup once the needed
        // permissions are held.
        if (requestPermissions())
        finishStartup();

        // Released in onDestroy; purchase results come back through the IBillingHandler methods.
        bp = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        // Extra margins, in pixels, applied after the branches below. For example, a phone in
        // landscape on KitKat or later gets rightMar = 48dp and topMar = 24dp with bottomMar = 0.
        // In portrait it gets bottomMar = 48dp instead of the right margin, and below KitKat all
        // three stay 0.
        int topMar = 0;
        int bottomMar = 0;
        int rightMar = 0;
        if(Utils.isTablet(this)) {
            if(Utils.hasAPI(Build.VERSION_CODES.KITKAT)) {
                bottomMar = Utils.dpToPixels(48f);
                topMar = Utils.dpToPixels(24f);
            }
        } else {
            if(Utils.hasAPI(Build.VERSION_CODES.KITKAT) && Utils.isLandscape(this)) {

                rightMar = Utils.dpToPixels(48f);
                topMar = Utils.dpToPixels(24f);
            } else if(Utils.hasAPI(Build.VERSION_CODES.KITKAT)) {
                bottomMar = Utils.dpToPixels(48f);
                topMar = Utils.dpToPixels(24f);
            }
        }
        ((FrameLayout.LayoutParams) mFloatingActionButtonFile.getLayoutParams()).bottomMargin += bottomMar;
        ((FrameLayout.LayoutParams) ((FrameLayout) findViewById(android.R.id.content)).getChildAt(0).getLayoutParams()).setMargins(0, topMar, rightMar, 0);
    }

    /**
     * Needs storage access, so it runs only from onCreate or onRequestPermissionsResult after the
     * permissions are confirmed.
     */
    private void finishStartup() {

        initDropBox();
        // Drive sync is started here only when the drive_sync_v2 preference is 1 and the accounts
        // permission it needs is also held.
        if (mPreferences.getInt(DRIVE_SYNC, 0) == 1 && hasRequiredPermissions())
        initGoogleApis();
        // Creates the notes folder and tutorial notes if the folder is missing; this must come
        // before any listing of the folder.
        setupFirstInstall();
        // Writes the advertisement note for non-pro users; createTutorialFile leaves it alone if
        // it already exists.
        if(!Utils.isPro(mPreferences))
        createProAd();
        // Handles text shared into the app, which opens the create dialog with that text waiting
        // in intentString.
        checkIntent();
        Utils.checkRequestDriveSync(this, mPreferences, initGoogleApisRunnable);
    }

    private void setupFakeToolbar() {

        // GONE also frees the space these controls take in the layout, unlike INVISIBLE.
        findViewById(R.id.export_button).setVisibility(View.GONE);
        findViewById(R.id.dark_toggle).setVisibility(View.GONE);
        findViewById(R.id.undo).setVisibility(View.GONE);
        findViewById(R.id.redo).setVisibility(View.GONE);
    }

    /**
     * Text shared into the app, waiting to be added to the next note; tryCreateFile appends it to
     * the body and then resets it to empty.
     */
    private String intentString = "";

    private void checkIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only ACTION_SEND with a "text/plain" type is handled; other shares open the library as
        // usual.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                intentString = intent.getStringExtra(Intent.EXTRA_TEXT);
                createNewFile(false);
            }

        }
    }

    /**
     * Sets up the options menu, including the search view.
     *
     * @param menu
     * @return TRUE.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // A stored token counts as linked, so the item offers relinking instead of linking.
        if (linkedWithDropbox())
            menu.findItem(R.id.link_dropbox).setTitle("Relink Dropbox");
        // enableDropbox defaults to true, but isFirstInstall sets it to false on a fresh install,
        // which hides this item.
        if(!mPreferences.getBoolean("enableDropbox", true)) {
            menu.findItem(R.id.link_dropbox).setVisible(false);
        }

        //Save menu for later.
        mMenu = menu;

        //Setup dark mode toggle.
        final MenuItem mSwitch = menu.findItem(R.id.dark_toggle);
        // The icon follows the current theme: the black drawable on light, the white one on dark.
        mSwitch.setIcon(getResources().getDrawable(!mDark ? R.drawable.ic_invert_colors_black_24dp : R.drawable.ic_invert_colors_white_24dp));
        // mutate gives this item its own drawable state, so the alpha of 153 out of 255 (60%)
        // doesn't change other users of the same drawable.
        mSwitch.getIcon().mutate().setAlpha(153);
        final SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();

        searchView.setSubmitButtonEnabled(false);

        // The support SearchView's inner text field is reached through the library's id so its
        // hint and colours can follow the theme.
        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        theTextArea.setHint(R.string.search_for);
        theTextArea.setTextColor(mDark ? Color.WHITE : Color.BLACK);
        theTextArea.setHintTextColor(! mDark?Color.BLACK:Color.WHITE);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering search shows the up arrow; onBackPressed hides it again when
                // mIsSearching is cleared.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mIsSearching = true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting only closes the search field. The results are already showing because
                // onQueryTextChange searches on every keystroke.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                mMenu.findItem(R.id.search).collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Each change of the query, including clearing it, rebuilds the list from a fresh
                // scan of the folder.
                runSearch(s);
                return false;
            }
        });
        // Back and the toolbar's arrow collapse the search view before onBackPressed can run, so
        // the collapse ends the search and shows the library again.
        menu.findItem(R.id.search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the expand go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Without the flag check, a collapse outside a search would run onBackPressed's
                // other branches, leaving a hashtag or closing the screen.
                if (mIsSearching) onBackPressed();
                return true;
            }
        });
        // Pro users don't see the upgrade item.
        if(Utils.isPro(mPreferences)) {
            menu.findItem(R.id.get_pro).setVisible(false);
        }
        return true;
    }

    /**
     * Respond to menu option selected.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.sort_by:
                String[] sortMethods = {getString(R.string.name), getString(R.string.date_modified)};
                // The preselected row is read from the "sort" preference. The chosen position (0
                // for name, 1 for date modified) is stored as it is and later compared with
                // Utils.SORT_MODIFIED and Utils.SORT_NAME in loadData.
                new MaterialDialog.Builder(LibraryActivity.this).theme(mDark ? Theme.DARK:Theme.LIGHT).backgroundColor(getResources().getColor(mDark? R.color.md_grey_800:R.color.md_white_1000)).title(R.string.sort_by).items(sortMethods).itemsCallbackSingleChoice(mPreferences.getInt("sort", Utils.SORT_MODIFIED), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // commit writes synchronously, so the loadData call that follows already
                        // reads the new sort order.
                        mPreferences.edit().putInt("sort", which).commit();
                        loadData(false);
                        return true;
                    }
                }).build().show();
                break;
            case R.id.link_dropbox:
                // Sets the flag first, because initDropBox starts authentication only when it is
                // set and no token is stored yet.
                mShouldLinkDropbox = true;
                initDropBox();

                break;
            case R.id.get_pro:
                // The result arrives through onProductPurchased, or onBillingError on failure.
                bp.purchase(this, "pro_upgrade");
                break;
            case R.id.settings:
                Intent i = new Intent(LibraryActivity.this, MonospacePreferencesActivity.class);
                startActivity(i);
                break;
            case android.R.id.home:
                // The up arrow appears during a search or inside a hashtag, so it goes through the
                // same handling as the back key.
                onBackPressed();
                break;
            case R.id.dark_toggle:

                mDark = !mDark;
                // The new value is committed before the restart so the fresh instance reads it in
                // onCreate and picks the matching theme.
                mPreferences.edit().putBoolean("dark_mode", mDark).commit();
                finish();
                Intent intent = new Intent(this, LibraryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            default:
                // Any other item goes to the framework, which reports whether it handled it.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // Dropbox.
    public DropboxAPI<AndroidAuthSession> mDBApi;

    /**
     * An empty "db_token" string means not linked; syncWithDropbox clears it to this state after
     * any Dropbox error.
     */
    private boolean linkedWithDropbox() {
        return !mPreferences.getString("db_token", "").equals("");
    }


    /**
     * Has three outcomes. With no token and no request to link, it does nothing. With no token and
     * a request to link, it starts authentication. With a stored token, it rebuilds the session
     * from that token and applies remote changes.
     */
    public void initDropBox() {
        AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        if (!linkedWithDropbox()) {
            if (mShouldLinkDropbox) {
                AndroidAuthSession session = new AndroidAuthSession(appKeys);
                mDBApi = new DropboxAPI<AndroidAuthSession>(session);
                // When the Dropbox app is installed, its OAuth flow is used and the result is
                // collected in onResume. Otherwise LinkDropboxActivity handles linking and stores
                // the token, and onResume rebuilds the session from it.
                if (Utils.isPackageInstalled("com.dropbox.android", this))
                    mDBApi.getSession().startOAuth2Authentication(LibraryActivity.this);
                else {
                    Intent i = new Intent(LibraryActivity.this, LinkDropboxActivity.class);
                    startActivity(i);
                }
            }
        } else {
            // Reuses the saved OAuth2 token, so no new sign-in is needed.
            AndroidAuthSession session = new AndroidAuthSession(appKeys, mPreferences.getString("db_token", ""));
            mDBApi = new DropboxAPI<AndroidAuthSession>(session);
            syncWithDropbox();
        }

    }

    /**
     * On Android M or later, asks when read access to storage is missing, or when the accounts
     * permission is missing while drive_sync_v2 is 1. Write storage and accounts are requested
     * together with request code 5, and false tells the caller to wait for the answer. Earlier
     * versions grant at install, so the result is true.
     */
    private boolean requestPermissions() {
        boolean result = true;
        if (Utils.isM() && (checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || (checkSelfPermission(GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED && mPreferences.getInt(DRIVE_SYNC, 0) == 1))) {
            if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
            }
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS}, 5);
            result = false;
        }
        return result;
    }

    /**
     * Requires both read and write storage; accounts only count when Drive sync is on. For
     * example, with drive_sync_v2 at 0, storage granted and accounts denied, the result is still
     * true.
     */
    private boolean hasRequiredPermissions() {
        boolean result = true;
        if (Utils.isM()) {
            if (checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            } else if(mPreferences.getInt(DRIVE_SYNC, 0) == 1 && checkSelfPermission(GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denial asks again after explaining why, unless what was granted is all that is
        // needed (the accounts permission only matters with Drive sync on). Full approval still
        // rechecks, because Drive sync may also need the accounts permission.
        boolean shouldContinue = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                shouldContinue = false;
        }
        if (shouldContinue) {
            // Approval is rechecked here, since the Drive case can also need the accounts
            // permission.
            if(hasRequiredPermissions())
            finishStartup();
        } else {

            // requestPermissions asks again. finishStartup runs from here only if it found nothing
            // left to request.
            Toast.makeText(this, R.string.monospace_required_permission_to_show_your_notes, Toast.LENGTH_LONG).show();
            if (requestPermissions())
            finishStartup();
        }
    }

    /**
     * A missing folder is treated as a first run: the folder is created and filled with four
     * tutorial notes. Their last lines carry #MonospaceTutorials, so they group under that tag.
     */
    public void setupFirstInstall() {

        File folder = new File(Environment.getExternalStorageDirectory() + "/Monospace");
        if (!folder.exists()) {
            folder.mkdir();
            // The closing line tags this note MonospaceTutorials and example#nested. The nested
            // tag shows as a "nested" group inside "example", and #nosync is skipped as a tag by
            // createHashtags.
            createTutorialFile("Organising with Hashtags", "# Organising with Hashtags \n\nMonospace doesn't use the classical folder " +
                        "system you're used to, instead it makes use of hashtags.\n\nWhen you need to get organised, " +
                        "add hastags to the **final line of the document,** and Monospace will handle the grouping for you.\n\nHashtags can " +
                        "also be nested too, allowing for a greater degree of organisation.\n\n" +
                        "**Use the '#encrypted' tag to protect important work.**\n\nCheck the bottom of this file for some examples.\n\n#MonospaceTutorials #example#nested #nosync");

            createTutorialFile("Hardware Keyboard","# Hardware Keyboard\n\nFormatting can be applied using the the physical keyboard, alongside using touch.\n\n* Bold can be applied by using Ctrl + B\n* Italics can be applied by using Ctrl + I\n* Strikethrough can be applied by using Ctrl + ~\n* Increase size can be applied by using Ctrl + UP\n* Decrease size can be applied by using Ctrl + DOWN\n* Bullet can be applied by using Ctrl + *\n* Quote can be applied by using Ctrl + \"\n#MonospaceTutorials #nosync");
            createTutorialFile("How to format", "# Formatting  \n\n## How to format:\n\nSimply highlight the text you need to format and Monospace will show the contextual formatting popup.\n\n## Examples:\n\n**This is bold.**\n\n_This is italics._\n\n_**This bold-italics.**_\n\n* This is a bullet point\n\n> This is a quote.\n\n#MonospaceTutorials #nosync");
            createTutorialFile("Read me first", "# Tutorial\n\nThis is Monospace, the **minimal writing and notes replacement** app for Android.\n\n* Monospace keeps things minimal, allowing for basic formatting using its **designed-for-touch UI.** Simply highlight the text you'd like to format.\n\n* You can keep all your devices in sync by signing in with Dropbox.\n\n* Keep things organised by using Monospace's modern tagging system, simply add tags to the final line of the file, we'll handle the rest.\n\n* Monospace allows you to export in plain text or Markdown, meaning it has copy and paste support with online services such as wordpress.\n\n#MonospaceTutorials #nosync");
            // Refreshes the list so the new tutorial notes show at once.
            loadData(false);
        }
    }

    /**
     * Writes only when the file is absent, so later calls never overwrite a note the user has
     * since edited. The text is encoded with the platform default charset.
     */
    private void createTutorialFile(String fileName, String contents) {
        File intro = new File(Environment.getExternalStorageDirectory() + "/Monospace/" + fileName + ".txt");
        if (!intro.exists()) {
            try {
                intro.createNewFile();
                FileOutputStream outputStreamWriter = new FileOutputStream(intro);
                outputStreamWriter.write(contents.getBytes());
                outputStreamWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is made again, so that a Dropbox setting changed meanwhile shows in it.
        invalidateOptionsMenu();
        // isFirstInstall is evaluated on every resume and records the install on its first call,
        // so this check also switches Dropbox off for a fresh install.
        if (!isFirstInstall() && mShouldShowChangeLog)
            showChangeLog();

        // mDBApi is non-null only after initDropBox built a session, either during linking or from
        // a stored token.
        if (mDBApi != null) {
            mRefreshLayout.setRefreshing(true);
                // True when the Dropbox app's OAuth flow has just returned successfully to this
                // activity.
                if (mDBApi.getSession().authenticationSuccessful()) {
                    try {
                        // Mandatory call to complete the auth
                        mDBApi.getSession().finishAuthentication();

                        // Store it locally in our app for later use
                        String accessToken = mDBApi.getSession().getOAuth2AccessToken();
                        // Once the token is saved, linkedWithDropbox is true and later starts
                        // reuse it instead of signing in again.
                        mPreferences.edit().putString("db_token", accessToken).commit();
                        // A new link first uploads the local notes that Dropbox lacks or holds in
                        // older form.
                        firstTimeSyncWithDropbox();
                    } catch (IllegalStateException e) {
                        Log.i("DbAuthLog", "Error authenticating", e);
                    }
                } else {
                    // Back from LinkDropboxActivity: the session is rebuilt from the token it stored.
                    if (!mDBApi.getSession().isLinked()) {
                        if (linkedWithDropbox() && !Utils.isPackageInstalled("com.dropbox.android", this)) {
                            mDBApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET"), mPreferences.getString("db_token", "")));
                            firstTimeSyncWithDropbox();
                        }
                    } else {
                        // An existing linked session only pulls remote changes.
                        syncWithDropbox();
                    }
                }

            // The list can only be read with storage access; before it is granted,
            // onRequestPermissionsResult drives startup instead.
            if(hasRequiredPermissions()) {
                setDark();
                loadData(false);
            }
        } else {
            if(hasRequiredPermissions()) {

                setDark();
                loadData(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // If restoring the saved view state throws, the activity is restarted from scratch instead
        // of crashing.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch(Exception e) {
            finish();
            Intent intent = new Intent(this, LibraryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Uploads each local note whose Dropbox copy is missing or older, on a background thread, so a
     * new link pushes existing notes up.
     */
    public void firstTimeSyncWithDropbox() {
        Toast.makeText(this, "Syncing with Dropbox..", Toast.LENGTH_LONG).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This pattern is used to parse the date strings in Dropbox metadata. Dropbox writes
                // day and month names in English, whatever the device language.
                SimpleDateFormat f = new SimpleDateFormat("E, dd LLL yyyy HH:mm:ss Z", Locale.US);
                try {
                    String path = Environment.getExternalStorageDirectory() + "/Monospace";
                    File folder = new File(path);

                    File[] files = folder.listFiles();
                    for (int i = 0; i < files.length; i++) {

                        File file = files[i];
                        DropboxAPI.Entry existingEntry = null;

                        try {
                            // The Dropbox path is the local path without the folder prefix. For
                            // example, ".../Monospace/Read me first.txt" becomes "/Read me
                            // first.txt".
                            existingEntry = mDBApi.metadata(file.getPath().replace(path, ""), 1, null, false, null);

                        } catch (DropboxServerException e) {
                            // 404 means the file isn't on Dropbox. Other server errors also leave
                            // existingEntry null, so those files are uploaded as well.
                            if(e.error == 404) {
                                // File not found
                                existingEntry = null;
                            }
                        }
                        // The current time serves only as a default; when an entry exists, its
                        // parsed modified time replaces it.
                        Date lastModifed = new Date();
                        if(existingEntry != null) {
                            lastModifed = f.parse(existingEntry.modified);
                        }
                        // Uploads when the remote copy is missing or when the local file's
                        // modified time, in milliseconds, is later than the remote one.
                        if (existingEntry == null || file.lastModified() > lastModifed.getTime()) {
                            try (FileInputStream inputStream = new FileInputStream(file)) {
                                // Overwrites the remote copy with the local file's bytes, with its
                                // length passed up front.
                                mDBApi.putFileOverwrite(file.getPath().replace(path, ""), inputStream, file.length(), null);
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e("LOG", "shit", e);
                }
            }
        }).start();
    }

    /**
     * Applies the Dropbox delta to the local folder on a background thread, then reloads the list
     * on the UI thread. With no session it only reloads.
     */
    public void syncWithDropbox() {
        if (mPreferences != null && mDBApi != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Checked again inside the thread, which starts after the outer check.
                        if (mPreferences != null && mDBApi != null) {
                            // If we have a cursor saved from a previous /delta call, use it.  Otherwise, pass null to start from the beginning.
                            DropboxAPI.DeltaPage<DropboxAPI.Entry> updatesToApply = mDBApi.delta(mPreferences.getString("last_db_cursor", null));

                            Log.e("LOG", updatesToApply + "");
                            SimpleDateFormat formatter = new SimpleDateFormat("E, dd LLL yyyy HH:mm:ss Z", Locale.US);

                            for (int i = 0; i < updatesToApply.entries.size(); i++) {
                                DropboxAPI.DeltaEntry<DropboxAPI.Entry> entry = updatesToApply.entries.get(i);

                                String basePath = Environment.getExternalStorageDirectory() + "/Monospace";
                                // Remote paths start with "/", so appending one to the folder path
                                // gives the local file path.
                                String path = basePath + entry.lcPath;

                                File file = new File(path);
                                // An lcPath with ".." segments, such as "/../other.txt", resolves
                                // outside the notes folder and is skipped.
                                if (!isInsideFolder(new File(basePath), file)) {
                                    continue;
                                }
                                // lcPath is lower case; Android's shared storage ignores case, other file systems may not.
                                File[] local = file.getParentFile().listFiles((dir, name) -> name.equalsIgnoreCase(new File(path).getName()));
                                // When a local file matches apart from case, that file is used, so
                                // its own name's case is kept.
                                if (local != null && local.length > 0) file = local[0];

                                if (entry.metadata != null) {
                                    // Parsed with the US-locale pattern, since the remote modified
                                    // time is an English date string.
                                    Date lastModifed = formatter.parse(entry.metadata.modified);
                                    // Downloads when the local file is missing or older than the
                                    // remote copy; a newer local copy is left as it is.
                                    if (!file.exists() || file.lastModified() < lastModifed.getTime()) {
                                        if (!file.exists())
                                            file.createNewFile();
                                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                                            // getFile streams the remote content into the local
                                            // file; try-with-resources closes the stream even when
                                            // the download throws.
                                            mDBApi.getFile(entry.lcPath, null, outputStream, null);
                                        }
                                    }
                                } else {
                                    // Null metadata in a delta entry means the path was deleted on
                                    // Dropbox, so the local file is deleted too.
                                    file.delete();
                                }


                            }
                            // The new cursor is kept only once every change is applied, so a sync that fails
                            // part way fetches the remaining changes again next time.
                            mPreferences.edit().putString("last_db_cursor", updatesToApply.cursor).commit();
                            // loadData touches views, so it is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadData(false);
                                }
                            });
                        }
                    } catch (DropboxException | IOException e) {
                        if (e instanceof DropboxException) {
                            e.printStackTrace();
                            // Any Dropbox error clears the token, so linkedWithDropbox turns false
                            // and the user has to link again.
                            mPreferences.edit().putString("db_token", "").commit();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LibraryActivity.this, "Dropbox experience an Error, try relinking..", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        } else {
            // Without a Dropbox session there is nothing to pull, so the list is refreshed
            // directly.
            loadData(false);
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments and links before the prefix test. The trailing
     * separator stops ".../Monospace2/x" from passing as inside ".../Monospace".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath + File.separator);
    }

    /**
     * Preference key for Drive sync; the value 1 turns it on.
     */
    public static String DRIVE_SYNC = "drive_sync_v2";

    /**
     * Rebuilds the list for the current hashTagFilter. With syncData true, it may also start a
     * Drive sync, whose callback calls loadData(false) again and turns the spinner off.
     */
    public void loadData(final boolean syncData) {
        long currentTime = System.currentTimeMillis();
        boolean shouldSyncWithDrive = syncData;
        if(shouldSyncWithDrive) {
            if(Utils.shouldSyncWithDrive(this)) {
                DriveSync2.doSync(this, new Runnable() {
                    @Override
                    public void run() {
                        loadData(false);
                        mRefreshLayout.setRefreshing(false);
                    }
                }, mFailedToSyncRunnable);
            } else {
                // When Drive sync is not due, the spinner handling below treats this as an
                // ordinary load.
                shouldSyncWithDrive = false;
            }
        }
        if(shouldSyncWithDrive && Utils.isNetworkAvailable(this))
        mRefreshLayout.setRefreshing(true);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        String path = Environment.getExternalStorageDirectory() + "/Monospace";


        // Rebuilds mHashtags for the current filter. It also fills mFiles, which the branches
        // below replace.
        createHashtags();
        if (!insideHashtag()) {

            // At the root every file in the folder is listed; tagged files are filtered out
            // further down. A null listing, when the folder is missing or unreadable, becomes an
            // empty list.
            File[] tempFiles = new File(path).listFiles();
            if(tempFiles != null) {
                mFiles = new PreComputedFile[tempFiles.length];
                for (int i = 0; i < mFiles.length; i++) {
                    mFiles[i] = new PreComputedFile(tempFiles[i]);
                }
            } else {
                mFiles = null;
            }


        } else {
            ArrayList<PreComputedFile> list = mHashtags.get(hashTagFilter);
            if(list != null) {

                // Inside a tag, files that also sit under a deeper tag are removed, so they show
                // only in that sub-group.
                processFiles(list, mHashtags, hashTagFilter);

                mFiles = new PreComputedFile[list.size()];
                for(int i = 0 ; i < list.size() ; i++) {
                    mFiles[i] = list.get(i);
                }
                // The open tag itself is dropped from the map given to FilesAdapter, leaving only
                // its sub-tags.
                mHashtags.remove(hashTagFilter);
            } else if(!hashTagFilter.equals("")) {
                hashTagFilter = "";
                loadData(false);
                return;
            }
        }


        if (mFiles == null) {
            // An empty array keeps the sort and adapter code working on no data.
            mFiles = new PreComputedFile[0];
            Toast.makeText(this, R.string.no_notes_to_show, Toast.LENGTH_SHORT).show();
        }
        int sortType = mPreferences.getInt("sort", Utils.SORT_MODIFIED);

        if(sortType == Utils.SORT_MODIFIED) {

            Arrays.sort(mFiles, new Comparator<PreComputedFile>() {
                @Override
                public int compare(PreComputedFile lhs, PreComputedFile rhs) {
                    // Newest first: a later lastModified on lhs gives -1, so it sorts ahead of
                    // rhs.
                    return lhs.getFile().lastModified() < rhs.getFile().lastModified() ? 1 : (lhs.getFile().lastModified() > rhs.getFile().lastModified() ? -1 : 0);
                }
            });
        } else if(sortType == Utils.SORT_CREATED) {

        } else if(sortType == Utils.SORT_NAME) {

                Arrays.sort(mFiles, new Comparator<PreComputedFile>() {
                    @Override
                    public int compare(PreComputedFile lhs, PreComputedFile rhs) {
                        // String.compareTo is case-sensitive, so "Zeta.txt" sorts before
                        // "alpha.txt" because capitals have lower code points.
                        return lhs.getFile().getName().compareTo(rhs.getFile().getName());
                    }
                });
            }
        final ArrayList<PreComputedFile> mFilesArray = new ArrayList<PreComputedFile>(Arrays.asList(mFiles));


        if (!insideHashtag()) {
            mToolbarTextView.setText("Monospace");

            //Files that belong to a hashtag are shown inside that hashtag instead.

            String[] postList = new String[mHashtags.keySet().size()];
            // Snapshot of the tag names, so they can be looked up by index.
            mHashtags.keySet().toArray(postList);

            for (int i = 0; i < mHashtags.size(); i++) {

                ArrayList<PreComputedFile> files = mHashtags.get(postList[i]);

                for (int j = 0; j < files.size(); j++) {
                    if (mFilesArray.contains(files.get(j))) {
                        mFilesArray.remove(files.get(j));
                    }
                }
            }

        } else {

            // The toolbar shows the last segment of the filter; for "Work#Ideas" it reads "Ideas",
            // passed through Utils.capitlizeFirstLetters.
            String[] hashTags = this.hashTagFilter.split("\\#");
            mToolbarTextView.setText(Utils.capitlizeFirstLetters(hashTags[hashTags.length-1]));
        }
        // The adapter receives the visible files together with the tag map, from which it can list
        // the tag groups.
        mRecyclerView.setAdapter(new FilesAdapter(this, mFilesArray, mHashtags, mGoogleApiClient));

        // The spinner stays on while a Drive sync started above runs; its callback turns it off.
        if(!shouldSyncWithDrive)
        mRefreshLayout.setRefreshing(false);

        Log.e("LOG", "Time taken to load: " + (System.currentTimeMillis()-currentTime));
    }



    /**
     * Files for the current view. createHashtags fills it with every file, and loadData then
     * narrows and sorts it.
     */
    private PreComputedFile[] mFiles;

    /**
     * Matches names without regard to case, against the notes folder on disk.
     */
    private boolean checkIfExists(File file) {
        // A null listing, when the folder is missing or unreadable, counts as not existing. For
        // example, "Notes.txt" on disk blocks a new "notes.txt".
        File[] files = file.getParentFile().listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (f.getName().toLowerCase().equals(file.getName().toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Asks for a title and creates a new note or folder.
     */

    public void createNewFile(final boolean isFolder) {

        // autoDismiss(false) keeps the dialog open unless a callback dismisses it, so a clashing
        // name can be changed and tried again.
        new MaterialDialog.Builder(LibraryActivity.this).autoDismiss(false).backgroundColor(getResources().getColor(mDark ? R.color.md_grey_800 : R.color.md_white_1000)).title(getString(R.string.create_new) + " " + (isFolder ? getString(R.string.folder) : getString(R.string.file))).inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).input(getString(R.string.title), null, false, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {

            }
        }).positiveText(R.string.create).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                // The current hashtag filter is passed so a note made inside a tag gets that tag
                // on its last line. The dialog closes only when tryCreateFile returns true.
                if (tryCreateFile(isFolder, dialog.getInputEditText().getText().toString(), hashTagFilter)) {

                    dialog.dismiss();
                }
            }
        }).neutralText(R.string.auto_name).onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Auto-name creates a timestamp-named file with no title heading and no tag, and
                // closes the dialog whatever the result.
                tryCreateFile(isFolder, null, "");
                dialog.dismiss();
            }
        }).theme(mDark ? Theme.DARK : Theme.LIGHT).inputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT).show();
    }


    private void showChangeLog() {
        PackageInfo pInfo = null;
        int version = -1;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (Exception e) {
        }
        // version stays -1 only when the package lookup threw, and then no dialog appears.
        if(version != -1) {
            // Shown only after an update, when versionCode is higher than the one stored last
            // time.
            if(version > mPreferences.getInt("last_version", 0)) {

                boolean requestRating = false;
                // Until the user has tapped rate, the dialog adds a rating request plus a "no
                // thanks" button.
                if(!mPreferences.getBoolean("has_rated", false)) {
                    requestRating = true;
                }
                new MaterialDialog.Builder(this).title(getString(R.string.new_in_version) + pInfo.versionName).backgroundColor(getResources().getColor(mDark ? R.color.md_grey_800 : R.color.md_white_1000)).content("\u2022 New changelog system.\n\u2022 Fix for multiple bullets getting created.\n" +
                        "\u2022 Fix for pasting text keeping original formatting.\n\u2022 Fix for some users losing data when switching apps." + (requestRating ? "\n\n" + getString(R.string.enjoying_monospace) + "\n" + getString(R.string.please_let_me_know_how_doing) : "")).positiveText(requestRating ? getString(R.string.rate_monospace) : getString(R.string.done)).neutralText(requestRating ? getString(R.string.no_thanks) : null).onPositive(requestRating ? new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mPreferences.edit().putBoolean("has_rated", true).commit();
                        final String appPackageName = getPackageName();
                        try {
                            // Opens the store app through the market: scheme; without an app for
                            // it, the same page opens as a web link.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                } : null).autoDismiss(true).build().show();


                // Stored as soon as the dialog is shown, so each version's changelog appears only
                // once.
                mPreferences.edit().putInt("last_version", version).commit();

            }
        }
    }


    // Google Drive

    private String MonospaceDriveFolderId = "";

    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onPause() {
        // Disconnects only when a Drive client exists, before the framework's own pause handling.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onPause();
    }

    /**
     * Returns false only when the name is taken. After an IOException, or when the create call
     * returns false, it still returns true, which closes the dialog.
     */
    private boolean tryCreateFile(boolean isFolder, String title, String hashTag) {

        // Makes sure the notes folder exists, recreating the tutorials if it had been deleted.
        setupFirstInstall();
        // Pattern for auto-names: year-month-day, a spaced colon, then hours:minutes:seconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd : HH:mm:ss");
        File intro = new File(Environment.getExternalStorageDirectory() + "/Monospace/" +
                (title != null ? title : f.format(new Date(System.currentTimeMillis()))) + ".txt");

        try {
            if (!checkIfExists(intro)) {
                // A folder is only made and shown; a note is also written and opened in the
                // editor.
                if (isFolder ? intro.mkdir() : intro.createNewFile()) {
                    if (isFolder) {
                        loadData(false);
                    } else {
                        String insertString = "";
                        // With title "Groceries" and tag "Work", the body is "# Groceries
                        // \n\n#Work". Auto-named notes start empty.
                        if (title != null) {
                            insertString += "# " + title + " \n\n";
                            if (!hashTag.equals(""))
                                insertString += "#" + hashTag;
                        }
                        // Shared text is appended after the heading and tag, then cleared so it
                        // goes into only one note.
                        if(!intentString.equals("")) insertString += intentString;
                        FileOutputStream outputStreamWriter = new FileOutputStream(intro);
                        outputStreamWriter.write(insertString.getBytes());
                        outputStreamWriter.close();
                        intentString = "";
                        // The editor receives the new file's URI together with the newDocument
                        // flag.
                        Intent i = new Intent(this, MainActivity.class);
                        i.putExtra("uri", intro.toURI());
                        i.putExtra("newDocument", true);
                        startActivity(i);
                    }
                }
            } else {
                Toast.makeText(this, R.string.file_name_already_exists, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (IOException e) {

            Toast.makeText(this, R.string.there_was_an_error_reading_files, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return true;
    }

    /**
     * Reads the theme again, since settings can change it while this screen sits in the
     * background. The DE alpha prefix on the toolbar text is 222 of 255, about 87% opacity.
     */
    public void setDark() {
        mDark = mPreferences.getBoolean("dark_mode", false);
        mToolbarTextView.setTextColor(Color.parseColor(mDark ? "#DEFFFFFF" : "#DE000000"));
        // Light uses #fafafa. Dark uses pure black when true-black mode is on and md_grey_900
        // otherwise.
        getWindow().setBackgroundDrawable(new ColorDrawable(!mDark ? Color.parseColor("#fafafa") : Utils.useTrueBlackMode(mPreferences) ? Color.parseColor("#000000") : getResources().getColor(R.color.md_grey_900)));
        // setStatusBarColor exists only from Lollipop on.
        if(Utils.hasAPI(Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(!mDark ? getResources().getColor(R.color.md_grey_800) : Utils.useTrueBlackMode(mPreferences) ? Color.parseColor("#000000") : getResources().getColor(R.color.md_grey_950));
        }
    }

    /*
    Get the new files and their hashtags.
     */
    public void createHashtags() {

        String path = Environment.getExternalStorageDirectory() + "/Monospace";
        mHashtags = new HashMap<String, ArrayList<PreComputedFile>>();
        File f = new File(path);

        File[] tempFiles = f.listFiles();
        int i;
        if(tempFiles != null) {
            mFiles = new PreComputedFile[tempFiles.length];
            for (i = 0; i < mFiles.length; i++) {
                mFiles[i] = new PreComputedFile(tempFiles[i]);
            }
        } else {
            // A null listing leaves the map empty and mFiles as it was.
            return;
        }
        if (mFiles != null) {
            for (i = 0; i < mFiles.length; i++) {

                PreComputedFile mFile = mFiles[i];
                String contents = "";
                try {
                    // An unreadable file keeps empty contents, so it has no tags.
                    contents = Utils.readFile(mFiles[i].getFile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String finalContents = "";
                // For content that Utils.isBase64Encoded accepts, the last line is removed before
                // decoding, and tags are read from the last line of the decoded text.
                if(Utils.isBase64Encoded(contents)) {
                    contents = Utils.base64Decode(Utils.removeLastLine(contents));
                    finalContents = Utils.getLastLine(contents);
                } else finalContents = Utils.getLastLine(contents);
                // The added leading space makes the first tag also start with " #", so one split
                // finds them all. For example, " #Work #Home" splits into "", "Work" and "Home".
                finalContents = " " + finalContents;
                finalContents = finalContents.replace("  ", " ");
                String[] strings = finalContents.split(" #");
                // Starts at 1 because index 0 holds any text before the first tag.
                for (int p = 1; p < strings.length; p++) {
                    String hashtag = strings[p];
                    hashtag = Utils.capitlizeFirstLetter(hashtag);

                    // The encrypted and nosync markers are not grouped. getNextTag turns a plain
                    // "nosync" into "", so the loop below skips it. The check is case-insensitive,
                    // so "#noSync" is skipped too.
                    if(hashtag.toLowerCase().trim().equals("encrypted") || hashtag.toLowerCase().trim().equals("nosync") || hashtag.length() > 0 && hashtag.charAt(0) == ' ') {
                        hashtag = getNextTag(hashtag);
                    }
                    hashtag = hashtag.trim();
                    // Walks up a nested tag one level at a time: "Work#Ideas", then "Work", then
                    // "" to stop. Each level that fits the current filter gets this file.
                    while (hasMoreTags(hashtag)) {
                        // Skips levels that don't sit directly at the current depth and values
                        // that aren't a run of non-space characters, then moves on to the parent
                        // level.
                        if (isNested(hashtag, hashTagFilter) || !(hashtag.matches("\\S{1,}") || !hashtag.equals("") && !Character.toString(hashtag.charAt(0)).equals(" "))) {

                            hashtag = getNextTag(hashtag);
                            continue;
                        }
                        // Creates the tag's list on first sight; duplicate tags in one line add
                        // the file to the list again.
                        if (!mHashtags.containsKey(hashtag)) {
                            mHashtags.put(hashtag, new ArrayList<PreComputedFile>());
                        }
                        ArrayList<PreComputedFile> list = mHashtags.get(hashtag);
                        list.add(mFile);
                        hashtag = getNextTag(hashtag);
                    }
                }
            }
            Log.e("LOG", mHashtags.toString());
        }
    }


    private boolean mIsSearching = false;

    @Override
    public void onBackPressed() {
        // Leaving a search clears the query, hides the up arrow and reloads the normal view.
        if (mIsSearching) {
            mIsSearching = false;
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            SearchView searchView  = (SearchView)mMenu.findItem(R.id.search).getActionView();
            searchView.setQuery("", false);
            searchView.setIconified(true);
            loadData(false);
        } else if (!insideHashtag()) {
            // At the root with no search, back closes the screen as usual.
            super.onBackPressed();
        } else {

            // Goes up one level. For "Work#Ideas", the loop builds "#Work" and the replace below
            // strips the leading "#", leaving "Work". For "Work" the filter becomes "", which
            // returns to the root.
            String[] hashtags = hashTagFilter.split("#");
            if (hashtags.length > 1) {
                String[] newTags = hashTagFilter.split("#");
                hashTagFilter = "";
                for (int i = 0; i < newTags.length - 1; i++) {
                    hashTagFilter = hashTagFilter + "#" + newTags[i];
                }
            } else hashTagFilter = "";
            // Because of operator precedence this is `length > 1 ? "#" : ("" + lastSegment)`, quoted
            // so a tag is matched as plain text. For multi-segment filters only the leading "#" is
            // stripped.
            hashTagFilter = hashTagFilter.replaceFirst(Pattern.quote(hashtags.length > 1 ? "#" : "" + hashtags[hashtags.length - 1]), "");
            // Back at the root there is no level to go up to, so the arrow is hidden.
            if (hashTagFilter.equals("")) {


                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            loadData(false);
        }
    }

    /**
     * Path of the open tag, with levels joined by "#", such as "Work#Ideas"; an empty string means
     * the root view.
     */
    public String hashTagFilter = "";

    public TextView mToolbarTextView;

    /**
     * An empty filter means the root view.
     */
    public boolean insideHashtag() {
        return !hashTagFilter.equals("");
    }


    private BillingProcessor bp;

    private boolean hasMoreTags(String hashtag) {
        return !hashtag.equals("");
    }

    /**
     * Drops the last "#" segment by reversing and splitting once: "A#B#C" reversed is "C#B#A",
     * which splits into "C" and "B#A", and reversing "B#A" gives "A#B". With no "#", it returns
     * "".
     */
    private String getNextTag(String hashtag) {
        String[] hashtags = new StringBuilder(hashtag).reverse().toString().split("#", 2);
        if (hashtags.length > 1)
            return new StringBuilder(hashtags[1]).reverse().toString();
        else return "";
    }

    /**
     * True means the tag is hidden at this level. At the root, any tag with "#" is hidden. Inside
     * filter "Work", "Work" itself and "Work#Ideas" stay, while "Work#Ideas#Q1" (three parts after
     * the split), "Workshop" (one part) and "Home" (no match) are hidden.
     */
    private boolean isNested(String hashtag, String hashtagfilter) {
        boolean isNested = false;
        if (hashtagfilter.equals("")) {
            if (hashtag.contains("#")) {
                isNested = true;
            }
        } else if (hashtag.contains(hashtagfilter)) {
            if (!hashtag.equals(hashtagfilter)) {
                // The filter is quoted, so it is matched as plain text even when it holds regex
                // metacharacters. The split is limited to two parts so only the first occurrence
                // counts.
                String[] hash = hashtag.split(Pattern.quote(hashtagfilter), 2);
                String[] hashTest = hash[1].split("#");
                if (hashTest.length != 2)
                    isNested = true;
            }
        } else isNested = true;
        return isNested;
    }

    /**
     * Removes from files every file that also appears under a tag other than filter. A note tagged
     * "Work#Ideas" is also listed under "Work", so inside "Work" it shows only in the Ideas group.
     */
    private void processFiles(ArrayList<PreComputedFile> files, HashMap<String, ArrayList<PreComputedFile>> hashtags, String filter) {
        // Keys are copied into an array before the lists are read by key.
        String[] savedHashtags = new String[hashtags.size()];
        hashtags.keySet().toArray(savedHashtags);
        for(int i  = 0 ; i < savedHashtags.length ; i++) {
            if(!savedHashtags[i].equals(filter)) {
                ArrayList<PreComputedFile> otherFiles = hashtags.get(savedHashtags[i]);
                for(PreComputedFile otherFile : otherFiles) {
                    if(files.contains(otherFile)) files.remove(otherFile);
                }
            }
        }
    }


    /**
     * The first call records the install time and turns Dropbox off, then returns true. Every
     * later call finds the stored time and returns false.
     */
    private boolean isFirstInstall() {
        boolean isFirstInstall = false;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        long timeInstalled = defaultSharedPreferences.getLong("firstInstallMillis", -1l);

        if (timeInstalled == -1l) {
            Date d = new Date();
            defaultSharedPreferences.edit().putLong("firstInstallMillis", d.getTime()).commit();
            defaultSharedPreferences.edit().putBoolean("enableDropbox", false).commit();
            isFirstInstall = true;
        }
        return isFirstInstall;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        // Sets the pro flag and restarts so menus and startup see it; onCreateOptionsMenu then
        // hides the upgrade item.
        if(productId.equals("pro_upgrade")) {
            mPreferences.edit().putBoolean("pro", true).commit();
            finish();
            Intent intent = new Intent(this, LibraryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Restarts only when the flag wasn't set yet, so restoring a pro purchase that is already
        // recorded leaves the screen as it is.
        if(bp.isPurchased("pro_upgrade")) {
            if(!mPreferences.getBoolean("pro", false)) {
                mPreferences.edit().putBoolean("pro", true).commit();
                finish();
                Intent intent = new Intent(this, LibraryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    private void startToolbarSearch() {

    }

    /**
     * Case-insensitive substring search over the raw file contents, as stored. A note stored
     * base64-encoded is therefore matched against its encoded text.
     */
    private void runSearch(String query) {

        long time = System.currentTimeMillis();
        String queryString = query.toLowerCase();

        File monospaceDirectory = new File(Environment.getExternalStorageDirectory() + "/Monospace");

        File[] inputFiles = monospaceDirectory.listFiles();

        ArrayList<PreComputedFile> outputFiles = new ArrayList<>();
        // One exception, such as a null listing or an unreadable file, ends the scan; whatever
        // matched so far is still shown.
        try {

            for (int i = 0; i < inputFiles.length; i++) {
                File file = inputFiles[i];
                String contents = Utils.readFile(file);
                contents = contents.toLowerCase();
                if (contents.contains(queryString)) {
                    outputFiles.add(new PreComputedFile(file));
                }
            }
        } catch (Exception e) {
        }
        // The results get no tag map and no Drive client, so they show as a flat list.
        mRecyclerView.setAdapter(new FilesAdapter(this, outputFiles, null, null));
        Log.e("LOG", "Search Time: " + (System.currentTimeMillis() - time));

    }


    // Google Drive

    static final int REQUEST_ACCOUNT_PICKER = 1000;
    /**
     * Request codes whose results onActivityResult handles.
     */
    public static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * With no saved account, it opens the account picker; its result is saved in onActivityResult,
     * which calls this method again. With an account and a sync due, it starts the Drive sync and
     * turns the spinner on.
     */
    private void initGoogleApis() {


        String accountName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("drive_account_name", null);

        if (accountName == null) {
            // The credential is used only to build the chooser intent for an account with the
            // Drive scope.
            startActivityForResult(new GoogleAccountCredential(
                    getApplicationContext(), "https://www.googleapis.com/auth/drive").newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else if(Utils.shouldSyncWithDrive(this)) {
            // On success the list is reloaded and the spinner stopped; failures run
            // mFailedToSyncRunnable.
            DriveSync2.doSync(this, new Runnable() {
                @Override
                public void run() {
                    loadData(false);
                    mRefreshLayout.setRefreshing(false);
                }
            }, mFailedToSyncRunnable);
            mRefreshLayout.setRefreshing(true);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // Stores the chosen account, then calls initGoogleApis again, which now reaches
                // the sync branch.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString("drive_account_name", accountName);
                        editor.commit();
                        initGoogleApis();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Once the user grants Drive authorization, the sync is tried again.
                if (resultCode == RESULT_OK) {
                    initGoogleApis();
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // Without Google Play services, only an explanatory dialog is shown.
                if (resultCode != RESULT_OK) {

                    MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.requires_google_api_services).content(R.string.using_drive_sync_requires_that_your_device_have_google_play_services).build();
                    dialog.show();
                }
                break;
        }
    }

    /**
     * Written only when the file is absent. Its last line is #noSync, which createHashtags matches
     * case-insensitively, so it has no tag group.
     */
    private void createProAd() {

        createTutorialFile("Advertisement: Monospace Pro", "# Monospace Pro \n \nUpgrade to Monospace Pro to help support development, remove this persistent ad, and enable the following features: \n\n* ~~Strikethrough Formatting Style~~\n* Cross-Device Sync\n* Customisable Fonts\n#noSync");
    }

    @Override
    public void onDestroy() {
        // The billing connection is released before the activity is torn down.
        bp.release();
        super.onDestroy();
    }
}
