/*
 * Runs the note editor: a RichEditText is filled from mFile on a worker thread, with markdown
 * turned into spans, and is written back as markdown by save() on another worker thread. The text
 * watcher links editing to the rest of the screen. It tracks undo state, colors and saves each
 * finished word, and carries heading, bullet and quote spans onto new lines. Notes whose last line
 * carries the "encrypted" hashtag are stored as text encoded by Utils.base64Encode, followed by a
 * line holding mHashedPassword, and checkEncrypted asks the host activity for fingerprint
 * authentication when one loads. Part-of-speech coloring loads a word list from assets into mWords
 * once and colors only the text near the viewport. Pausing or pressing back goes through
 * interceptedPause, which saves with sync.
 */
package com.eltavo.monospace.main;

import android.animation.Animator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.commonsware.cwac.richedit.BulletEffect;
import com.commonsware.cwac.richedit.CustomBulletSpan;
import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.ForegroundColorEffect;
import com.commonsware.cwac.richedit.H1Span;
import com.commonsware.cwac.richedit.H2Span;
import com.commonsware.cwac.richedit.HSpan;
import com.commonsware.cwac.richedit.LineEffect;
import com.commonsware.cwac.richedit.QuoteEffect;
import com.commonsware.cwac.richedit.RichEditText;
import com.commonsware.cwac.richtextutils.Selection;
import com.commonsware.cwac.richtextutils.SpannableToMarkdown;
import com.crashlytics.android.Crashlytics;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.eltavo.monospace.HighlightedSelection;
import com.eltavo.monospace.R;
import com.eltavo.monospace.TypeFaceProvider;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.drive.DriveSync2;
import com.eltavo.monospace.drive.HashMapProvider;
import com.eltavo.monospace.library.LibraryActivity;
import com.eltavo.monospace.workarounds.AndroidBug5497Workaround;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * Implements the scroll, Google API connection and Drive result callbacks, though only
 * onDownMotionEvent and onUpOrCancelMotionEvent have bodies. onCreateView registers a separate
 * anonymous Callbacks object with the scroll view rather than the fragment itself.
 */
public class MainActivityFragment extends Fragment implements ObservableScrollView.Callbacks, GoogleApiClient.ConnectionCallbacks,
        ResultCallback<DriveApi.DriveContentsResult>,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Character range that setupColorSpans last colored. A start of -1 is read as no range
     * recorded yet, and each pass compares its new window against this range to decide which old
     * color spans to strip.
     */
    private HighlightedSelection mHighlightedSelection = new HighlightedSelection();
    private int UNDO_TIMER_TIME = 1000;
    private boolean mTest = false;
    /**
     * Output of encryptText: the encoded markdown, a line break, then mHashedPassword. save writes
     * it instead of fresh markdown only for an encrypting save and only when it is non-empty. It
     * keeps its last value between saves.
     */
    private String mEncryptedText = "";
    /**
     * Set by the text watcher on the third and later counted changes; the first two are taken to
     * be the document load.
     */
    private boolean canUndo = false;
    /**
     * Armed when a line break is typed after a bulleted line, so the next text change can carry
     * the bullet onto the new line. Every branch of that check except the multi-character
     * insertion clears it again.
     */
    private boolean shouldToggleBullet = false;
    private boolean mIsUndoing = false;
    /**
     * Cancelled in onDestroy, so the timer's background thread ends with the fragment.
     */
    private Timer undoTimer = new Timer();
    /**
     * Set by interceptedPause and cleared in onResume, so a back press that already saved stops
     * onPause from saving a second time.
     */
    private boolean mHasInterceptedPaused = false;
    /**
     * Set by onBackPressed. For a note without the encrypted tag, interceptedPause finishes the
     * activity only when this is set, and then clears it.
     */
    private boolean mBackPressed = false;
    public RichEditText mEditText;
    private boolean mHashCheckedEncrypted = false;
    /**
     * Maps each lowercase word to its highlight color, loaded from the words.txt asset. Null means
     * not loaded; an empty map means a loader thread is running. Resetting it to null forces a
     * reload with the current highlighting preference.
     */
    private HashMap<String, Integer> mWords = null;
    private FloatingActionButton mFab;
    private boolean mCanEdit = false;
    /**
     * True while the editor is shorter than the scroll view; the layout listener sets it. The
     * scroll callback then pins the toolbar at translation 0 instead of sliding it.
     */
    private boolean mForceShowToolbar = false;
    private Handler mHandler = new Handler();
    private boolean mShowingPopup = false;
    private boolean mIgnoreFirstTextChange = true;
    private boolean mIgnoreSecondTextChange = true;
    private boolean mHidingDialog = false;
    private long mStartMillis = System.currentTimeMillis();
    private long lastSwitchAnimation = 0;
    private FrameLayout mCoordinatorLayout;
    private int mUndoPositionCursorLocation = 0;
    private int mCurrentPositionCursorLocation = 0;
    private boolean ctrlDown = false;
    private boolean shiftDown = false;
    private ScrollSettleHandler mScrollSettleHandler = new ScrollSettleHandler();
    private int mMinRawY = 0;
    /**
     * Quick-return state read by ScrollSettleHandler. It starts on screen, and only
     * STATE_RETURNING lets a settle message move the toolbar.
     */
    private int mState = STATE_ONSCREEN;
    private String mCurrentPosition;
    private ImageView mUndoButton;
    private ImageView mRedoButton;
    private ImageView mSwitch;
    /**
     * Timestamp of the latest non-empty selection change. Each queued ShowDialogRunnable carries
     * its own stamp, and showDialog compares that stamp with this field.
     */
    private long mLastQueueTime;
    private boolean isBold = false;
    private boolean isItalics = false;
    private boolean isStrikeThrough = false;
    private boolean isH1 = false;
    private boolean isH2 = false;
    private boolean isH3 = false;
    private boolean isBullet = false;
    private boolean isQuote = false;
    private CardView mToolbarPopup;
    private boolean mIgnoreTextChange = false;
    /**
     * Preference string naming, by child index, which first-row popup buttons are visible; the
     * default keeps every child except index 2.
     */
    private String formattingStyles;
    private boolean mIgnoreSingleSelection = false;
    /**
     * Set when dark mode is toggled. Back then relaunches the library screen over a cleared task
     * instead of only finishing.
     */
    private boolean mShouldRestartLibraryActivity = false;
    private boolean mNewDocument = true;
    private boolean mKeyboardEnabled = false;
    private boolean mShouldShowPopup = false;
    private boolean mLastShouldShowPopup = false;
    /**
     * Distance ScrollSettleHandler uses to choose between hiding the toolbar and returning it; the
     * handler compares against half of it.
     */
    private int mQuickReturnHeight;
    private static final int STATE_ONSCREEN = 0;
    private static final int STATE_OFFSCREEN = 1;
    private static final int STATE_RETURNING = 2;
    private ProgressBar mLoadingWidget;
    private File mFile;
    /**
     * Vertical popup position in viewport terms. The touch listener writes it, and showDialog
     * writes it again before placing the popup there.
     */
    private float mYlocation = 0;
    private int mMaxScrollY;
    private boolean mHasPaused = false;
    /**
     * Distance the toolbar is slid up, clamped from 0 to the toolbar height. Scroll deltas add to
     * it, and the show and hide animations reset it to their end positions.
     */
    private int scrollOffset = 0;
    private boolean mShowingSecondRow;
    private int oldScrollY = 0;
    private String mUndoPosition;
    private UndoRedoHelper mUndoHelper;
    /**
     * Value written as the last line of an encrypted note. checkEncrypted reads it from the file's
     * last line, or it is set from Utils.sha256 of a newly typed password. An empty string means
     * no password is chosen, which makes interceptedPause ask for one.
     */
    public String mHashedPassword = "";
    private boolean shouldUpload = false;
    private boolean mAnimatingToolbarAway = false;
    private Toolbar mToolbar;
    private GoogleApiClient mGoogleApiClient;
    private ObservableScrollView mScrollView;
    private MainActivity mActivity;
    private DropboxAPI mDBApi;
    private SharedPreferences mPreferences;
    private int lastStartPoint;
    private int lastEndPoint;
    /**
     * True on landscape tablets. The editor is then drawn as a padded card with its own
     * background, and the FAB and margins are laid out differently.
     */
    private boolean shouldDisplayInCard = false;
    private ActionMode mActionMode;
    private ImageView shareButton;
    private Resources mResources;
    private ClipData mClipData;
    private ImageView mHighlightingButton;
    /**
     * Kept as a single instance so scroll events can remove a pending run and post it again;
     * highlighting then waits until scrolling pauses.
     */
    private Runnable setupColorSpansRunnable = new Runnable() {
        @Override
        public void run() {
            setupColorSpans(-1, -1);
        }
    };
    /**
     * Top of the start line from the last showDialog. When a new selection starts on the same
     * line, showDialog's fallback placement uses the end line instead.
     */
    private int lastStartY;
    private int lastEndY;
    private boolean mDarkMode;

    /**
     * Wires the FAB that makes a read-only note editable. In card mode its right margin is half of
     * the horizontal margin minus the 56 dp button, which centers the button in that margin strip.
     */
    private void setupFab() {
        if (shouldDisplayInCard) {
            ((FrameLayout.LayoutParams) mFab.getLayoutParams()).rightMargin = (int) (getResources().getDimension(R.dimen.activity_horizontal_margin) - Utils.dpToPixels(56)) / 2;
        }
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is enabled before the coloring pass is queued, because setupColorSpans
                // does nothing while the editor is disabled.
                mEditText.setEnabled(true);
                // Slides the FAB down by 112 dp, or 160 dp when Utils.isL holds; nothing in this
                // class brings it back.
                mFab.animate().setDuration(200).yBy(Utils.dpToPixels((Utils.isL() ? 48 : 0) + 112)).setInterpolator(new AccelerateInterpolator()).start();
                mHandler.postDelayed(setupColorSpansRunnable, 300);
            }
        });
    }

    /**
     * Builds the editor view and wires every listener. The buttons and mResources that setDark
     * reads are assigned before setDark, setupToolbar, setupFab and setupHighlighting run. The
     * note text itself loads later, from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        this.mEditText = (RichEditText) v.findViewById(R.id.editor);
        mUndoHelper = new UndoRedoHelper(mEditText);
        mEditText.setBackgroundDrawable(null);

        if (Utils.isLandscape(getContext()) && Utils.isTablet(getContext())) shouldDisplayInCard = true;

        mFab = (FloatingActionButton) v.findViewById(R.id.fab);
        mToolbarPopup = (CardView) v.findViewById(R.id.toolbar_popup);
        mLoadingWidget = (ProgressBar) v.findViewById(R.id.loading_widget);
        mLoadingWidget.setVisibility(View.VISIBLE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        {
            // text_size is a multiplier stored as a string. The current size is converted to dp,
            // scaled and truncated, so 16 dp with "1.5" becomes 24, and setTextSize reads that as
            // sp.
            double textSizeModifier = Double.parseDouble(mPreferences.getString("text_size", "1.0"));
            mEditText.setTextSize((int) (Utils.pixelsToDp(getActivity(), (int) mEditText.getTextSize()) * textSizeModifier));
        }

        AndroidBug5497Workaround.assistActivity(getActivity());

        mDarkMode = mPreferences.getBoolean("dark_mode", false);

        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        mScrollView = (ObservableScrollView) v.findViewById(R.id.edittext_container);

        // Card mode pads the text 24 dp at the sides and 32 dp at the bottom. It also gives the
        // editor a minimum height of the screen height less 120 dp, or less 168 dp when Utils.isL
        // holds.
        if (shouldDisplayInCard) {
            mEditText.setPadding(Utils.dpToPixels(24), mEditText.getPaddingTop(), Utils.dpToPixels(24), Utils.dpToPixels(32));
            mEditText.setMinimumHeight(Utils.getScreenHeight(getActivity()) - Utils.dpToPixels(120 + (Utils.isL() ? 48 : 0)));
            ((FrameLayout.LayoutParams) mEditText.getLayoutParams()).topMargin = Utils.dpToPixels(88);
        }

        ((FrameLayout.LayoutParams) mEditText.getLayoutParams()).bottomMargin = Utils.dpToPixels(80);

        ((FrameLayout) mScrollView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the empty area around the editor puts the cursor at the end of the
                // text, clears the popup flag and asks for the soft keyboard.
                mEditText.setSelection(mEditText.length());
                mIgnoreSingleSelection = true;
                mLastShouldShowPopup = mShouldShowPopup;
                mShouldShowPopup = false;
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        mScrollView.setCallbacks(new ObservableScrollView.Callbacks() {
            @Override
            public void onScrollChanged(int scrollY) {
                // Quick return: the scroll delta is added to scrollOffset and clamped to the
                // toolbar height. With a 56 px toolbar and offset 40, scrolling down 30 gives 56
                // (fully hidden), and then scrolling up 20 gives 36. This is skipped while a show
                // or hide animation runs, and oldScrollY is not updated then, so the first delta
                // afterwards includes the scroll that was skipped.
                if (!mAnimatingToolbarAway) {
                    scrollOffset += scrollY - oldScrollY;
                    scrollOffset = Math.min(Math.max(0, scrollOffset), mToolbar.getHeight());
                    Log.e("LOG", "Offset: " + -scrollOffset);
                    if (!mForceShowToolbar)
                        mToolbar.setTranslationY(-scrollOffset);
                    else
                        mToolbar.setTranslationY(0);
                    oldScrollY = scrollY;
                }
                mIgnoreSingleSelection = true;
                mLastShouldShowPopup = mShouldShowPopup;
                mShouldShowPopup = false;
                // Each scroll event cancels the pending coloring pass and posts it again. Colors
                // are therefore recomputed for the visible window 150 ms after scrolling stops.
                mHandler.removeCallbacks(setupColorSpansRunnable);
                mHandler.postDelayed(setupColorSpansRunnable, 150);
            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent() {

            }
        });

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, int count) {

                if (mEditText == null) {
                    return;
                } else if (mIgnoreTextChange) {
                    // Swallows exactly one change and resets itself, so the flag must be set just
                    // before the single edit that is to be skipped.
                    mIgnoreTextChange = false;
                    return;
                }

                // The first two changes come from loading the document, so they don't count as undoable edits
                if (mIgnoreFirstTextChange) {
                    mIgnoreFirstTextChange = false;
                } else if (mIgnoreSecondTextChange) {
                    mIgnoreSecondTextChange = false;
                } else {
                    canUndo = true;
                }

                // Typing in text taller than the viewport slides the toolbar away, unless a
                // toolbar animation is already running.
                if (!mAnimatingToolbarAway && shouldHide())
                    hideToolbar();

                // These bounds keep start + count - 1 a valid index and skip changes that end at
                // index 0 or 1.
                if (s.length() > 1 && start + count <= s.length() &&
                        start + count > 1) {
                    // Looks back from the last inserted character to the previous whitespace.
                    // Typing a space at index 7 of "the cat " (start 7, count 1) grows backTrack
                    // from 1 to 4 while indexes 6, 5 and 4 hold letters, and stops at the space at
                    // 3. setupColorSpans(3, 7) then colors " cat".
                    int backTrack = 1;
                    boolean lastCharacterSpace = (s.charAt(start + count - 1) == ' ' || s.charAt(start + count - 1) == '\n');
                    while (start + count - backTrack - 1 > 0 && !Character.isWhitespace(s.charAt(start + count - backTrack - 1))) {
                        backTrack++;
                    }

                    // A finished word gets highlighted and the document saved
                    if (lastCharacterSpace) {
                        setupColorSpans(start + count - backTrack - 1, start + count - 1);
                        save(false, false);
                    }
                }

                // When the cursor's whole line holds an H1 span (checked before H2), the matching
                // size effect is applied again through the editor's current selection, once per
                // text change.
                Selection selection = new Selection(mEditText).extendToFullLine(mEditText.getText(), 0);
                HSpan[] hSpans = mEditText.getText().getSpans(selection.getStart(), selection.getEnd(), HSpan.class);

                boolean containsH1 = false;
                boolean containsH2 = false;
                for (int i = 0; i < hSpans.length; i++) {
                    HSpan span = hSpans[i];
                    if (span instanceof H1Span) {
                        containsH1 = true;
                    } else if (span instanceof H2Span) {
                        containsH2 = true;
                    }
                }

                if (containsH1) {
                    mEditText.applyEffect(mEditText.H1_SIZE_BLOCK, 1f);
                } else if (containsH2) {
                    mEditText.applyEffect(mEditText.H2_SIZE_BLOCK, 1f);
                }

                // LineEffect's spans take in text typed at their ends, a line break too: a typed line
                // break sets a bullet or quote again on the lines either side of it, each on its own
                if (count == 1 && s.charAt(start) == '\n') {
                    Selection lines = new Selection(start, start + 2).extendToFullLine(s, 0);
                    for (LineEffect effect : new LineEffect[]{new BulletEffect(), new QuoteEffect()}) {
                        if (effect.existsInCustomSelection(mEditText, lines)) {
                            effect.apply(mEditText, lines, true);
                        }
                    }
                }

                Log.e("LOG", "Start: " + start + ", Count: " + count + ", Before: " + before);
                // Second stage of bullet continuation, armed by the else branch below on the
                // change that inserted a line break. Once the character before the cursor is not a
                // line break, text has been typed on the new line, and the bullet is applied there
                // if missing. A pure insertion of several characters copies the bullet from the
                // cursor's line to the line after it; any other change disarms the flag.
                if (shouldToggleBullet) {
                    if (mEditText.getSelectionStart() > 0 && s.charAt(mEditText.getSelectionStart() - 1) != '\n') {
                        if (!mEditText.hasEffect(mEditText.BULLET)) {
                            mEditText.applyEffect(mEditText.BULLET, true);
                        }
                        shouldToggleBullet = false;
                    } else if (count > 1 && before == 0) {
                        Log.e("LOG", "Count based apply");

                        BulletEffect bulletEffect = new BulletEffect();
                        Selection previousSelection = new Selection(mEditText.getSelectionStart(), mEditText.getSelectionStart()).extendToFullLine(mEditText.getText(), 0);
                        Selection currentSelection = new Selection(mEditText.getSelectionStart() + 1, mEditText.getSelectionStart() + 1).extendToFullLine(mEditText.getText(), 0);

                        if (bulletEffect.existsInCustomSelection(mEditText, previousSelection)
                                && !bulletEffect.existsInCustomSelection(mEditText, currentSelection)) {
                            new BulletEffect().apply(mEditText, currentSelection, true);
                        }

                    } else shouldToggleBullet = false;
                } else {
                    // A new line after a bulleted line continues the bullet list
                    if (mEditText.getText().length() > 0 && mEditText.getSelectionStart() > 0
                            && mEditText.getText().length() > start
                            && mEditText.getText().charAt(start) == '\n') {
                        // The line holding selectionStart - 1 is the one the break just ended. A
                        // bullet span there arms shouldToggleBullet for the next change.
                        Selection sel = new Selection(mEditText.getSelectionStart() - 1, mEditText.getSelectionStart() - 1).extendToFullLine(mEditText.getText(), 0);
                        CustomBulletSpan[] spans = mEditText.getText().getSpans(sel.getStart(), sel.getEnd(), CustomBulletSpan.class);
                        if (spans.length > 0) {
                            shouldToggleBullet = true;
                        }
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Compares the editor's new height with the scroll view's. Text that is shorter
                // cannot scroll, so mForceShowToolbar keeps the toolbar visible.
                if ((bottom - top) < mScrollView.getHeight()) {
                    mForceShowToolbar = true;
                } else {
                    mForceShowToolbar = false;
                }
            }
        });

        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                Log.e("LOG", "Keycode: " + keyCode + " - KeyEvent: " + event);

                // Ctrl and Shift state is tracked from their own down and up events, because the
                // listener sees each key separately.
                if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        ctrlDown = true;
                    } else {
                        ctrlDown = false;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        shiftDown = true;
                    } else {
                        shiftDown = false;
                    }
                }

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                    }
                }

                if (ctrlDown) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_B) {
                            toggleBold();
                        } else if (keyCode == KeyEvent.KEYCODE_I) {
                            toggleItalics();
                        } else if (keyCode == KeyEvent.KEYCODE_POUND) {
                            toggleStrikeThrough();
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            increaseSize();
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            decreaseSize();
                        } else if (keyCode == KeyEvent.KEYCODE_8) {
                            toggleBullet();
                        } else if (keyCode == KeyEvent.KEYCODE_2) {
                            toggleQoute();
                        }
                    } else {
                        if (mEditText.getSelectionStart() != -1 && mEditText.getSelectionEnd() != -1) {
                            mEditText.setSelection(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                        }
                    }
                }

                return false;
            }
        });

        // Notes open read-only by default, because readOnly defaults to true, and wait for the
        // FAB. A new document, or readOnly set to false, starts editable with the FAB hidden.
        mNewDocument = getActivity().getIntent().getBooleanExtra("newDocument", false);
        if (!mPreferences.getBoolean("readOnly", true) || mNewDocument) {
            mEditText.setEnabled(true);
            mFab.setVisibility(View.GONE);
        } else {
            mEditText.setEnabled(false);
        }
        mActivity = (MainActivity) getActivity();
        // The file comes from the hosting MainActivity, which must set mFile before this view is
        // created; loading and saving both use it.
        mFile = mActivity.mFile;
        // New documents open with the soft keyboard shown; existing ones start with it hidden.
        if (mNewDocument) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        mEditText.setTypeface(TypeFaceProvider.getSpecificTypeFace(getContext(), Integer.parseInt(mPreferences.getString("typeface", "0")), Typeface.NORMAL));
        shareButton = (ImageView) v.findViewById(R.id.export_button);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export offers plain text (positive button) or markdown (negative button) through
                // a send intent. If markdown conversion throws, the exception is logged and an
                // empty body is sent.
                new MaterialDialog.Builder(getActivity()).title("Export Type")
                        .content("Choose a format to export to. If you're unsure what Markdown is, use Plain Text.").positiveText("Plain Text").negativeText("Markdown")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                String shareBody = mEditText.getText().toString();
                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                startActivity(sharingIntent);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                String shareBody = "";
                                SpannableToMarkdown generator = new SpannableToMarkdown(new WeakReference<Context>(getActivity()));
                                try {
                                    shareBody = generator.toMarkdown(mEditText.getText());
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }
                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                startActivity(sharingIntent);
                            }

                            // The neutral path shares a rendered image of the editor instead of
                            // text.
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                produceImage(true);
                            }
                        })
                        .show();
            }
        });

        mUndoButton = (ImageView) v.findViewById(R.id.undo);
        mRedoButton = (ImageView) v.findViewById(R.id.redo);
        mHighlightingButton = (ImageView) v.findViewById(R.id.highlighting);
        mHighlightingButton.setImageDrawable(getResources().getDrawable(
                (!mDarkMode ? R.drawable.ic_highlight_black_24dp : R.drawable.ic_highlight_white_24dp)));

        // Undo and redo both act through the UndoRedoHelper bound to this editor in onCreateView.
        mUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUndoHelper.undo();
            }
        });

        mRedoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUndoHelper.redo();
            }
        });

        mSwitch = (ImageView) v.findViewById(R.id.dark_toggle);
        mCoordinatorLayout = (FrameLayout) v.findViewById(R.id.container);
        mSwitch.setVisibility(View.VISIBLE);
        mSwitch.setImageDrawable(getResources().getDrawable(
                (!mDarkMode ? R.drawable.ic_invert_colors_black_24dp : R.drawable.ic_invert_colors_white_24dp)));

        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dark mode is saved, flagged so back restarts the library, and applied in place
                // by setDark without recreating the view.
                mDarkMode = !mDarkMode;
                mPreferences.edit().putBoolean("dark_mode", mDarkMode).commit();
                mShouldRestartLibraryActivity = true;
                setDark();
            }
        });

        // Replaces the text-selection action bar: every system menu item is hidden, the fake_cab
        // layout is shown instead, and a tap on that layout finishes the mode.
        mEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mActionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                LinearLayout fakeCab = (LinearLayout) View.inflate(getActivity(), R.layout.fake_cab, null);

                fakeCab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionMode.finish();
                    }
                });

                mode.setCustomView(fakeCab);

                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    item.setVisible(false);
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mShouldShowPopup = false;
            }
        });

        mEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press marks that the popup should show and returns false, so the default
                // long-press selection still starts.
                mIgnoreSingleSelection = true;
                mLastShouldShowPopup = mShouldShowPopup;
                mShouldShowPopup = true;
                return false;
            }
        });
        mResources = getResources();

        // Order matters here. setDark, setupToolbar and setupHighlighting use the buttons found
        // above, and setDark reads mResources in card mode, so mResources must be assigned first.
        setDark();

        setupToolbar();

        setupFab();

        setupHighlighting();

        // First coloring pass, 500 ms after creation. It does nothing unless highlighting is
        // enabled and the editor is editable.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupColorSpans(-1, -1);
            }
        }, 500);

        // A Dropbox session is built only when a token is stored. Otherwise mDBApi stays null, and
        // writeToFile skips the upload.
        AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        if (!notLinkedWithDropbox()) {
            AndroidAuthSession session = new AndroidAuthSession(appKeys, mPreferences.getString("db_token", ""));
            mDBApi = new DropboxAPI(session);
        }

        if (mNewDocument) mHasPaused = false;

        // Extra margins on KitKat and later. Tablets and portrait phones lift the FAB 48 dp and
        // push the container 24 dp down. Landscape phones get a 48 dp right margin instead of the
        // FAB lift. The FAB's bottom margin is then 32 dp in card mode, or the 16 dp keyline
        // dimension, plus this lift.
        int FABTopMargin = 0;
        int containerTopMargin = 0;
        int containerRightMargin = 0;
        if (Utils.isTablet(getActivity())) {
            if (Utils.hasAPI(Build.VERSION_CODES.KITKAT)) {
                FABTopMargin = Utils.dpToPixels(48);
                containerTopMargin = Utils.dpToPixels(24);
            }
        } else {
            if (Utils.hasAPI(Build.VERSION_CODES.KITKAT) && Utils.isLandscape(getActivity())) {
                FABTopMargin = 0;
                containerRightMargin = Utils.dpToPixels(48);
                containerTopMargin = Utils.dpToPixels(24);
            } else if (Utils.hasAPI(Build.VERSION_CODES.KITKAT)) {
                FABTopMargin = Utils.dpToPixels(48);
                containerTopMargin = Utils.dpToPixels(24);
            }
        }

        ((FrameLayout.LayoutParams) mFab.getLayoutParams()).bottomMargin = (int) (shouldDisplayInCard ? Utils.dpToPixels(32) : getResources().getDimension(R.dimen.basic_16dp_keyline)) + FABTopMargin;

        ((FrameLayout.LayoutParams) v.getLayoutParams()).setMargins(0, containerTopMargin, containerRightMargin, 0);

        return v;
    }

    /**
     * Slides the toolbar fully into view. mAnimatingToolbarAway stops the scroll callback from
     * translating the toolbar until the animation ends, and scrollOffset is then zeroed so later
     * scroll deltas start from the shown position.
     */
    private void showToolbar() {
        mAnimatingToolbarAway = true;
        mToolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                scrollOffset = 0;
                mAnimatingToolbarAway = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Slides the toolbar up by its own height. At the end scrollOffset equals that height, so a
     * later upward scroll of N pixels brings the toolbar back N pixels.
     */
    private void hideToolbar() {
        mAnimatingToolbarAway = true;
        mToolbar.animate().translationY(-mToolbar.getHeight()).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                scrollOffset = mToolbar.getHeight();
                mAnimatingToolbarAway = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * An empty or missing db_token counts as not linked.
     */
    private boolean notLinkedWithDropbox() {
        return mPreferences.getString("db_token", "").equals("");
    }

    /**
     * Shows the formatting popup near the current selection. It runs only if queueTime is still
     * the latest stamp and the text has a layout, so of several quick selection changes only the
     * last opens the popup.
     */
    void showDialog(long queueTime) {
        if (queueTime != mLastQueueTime || getActivity() == null) return;

        int startPos = mEditText.getSelectionStart();
        int endPos = mEditText.getSelectionEnd();
        Layout layout = mEditText.getLayout();

        if (layout != null) {
            mShowingPopup = true;
            int startline = layout.getLineForOffset(startPos);
            int startbaseline = layout.getLineBaseline(startline);
            int startascent = layout.getLineAscent(startline);
            int endline = layout.getLineForOffset(endPos);
            int endbaseline = layout.getLineBaseline(endline);
            int endascent = layout.getLineAscent(endline);
            // x starts at the midpoint between the two selection ends. startY and endY are the
            // tops of their lines, found as the baseline plus the negative ascent.
            float x = (layout.getPrimaryHorizontal(startPos) + layout.getPrimaryHorizontal(endPos)) / 2;
            float startY = startbaseline + startascent;
            float endY = endbaseline + endascent;
            boolean useStartPosition = !(startY == lastStartY);

            lastStartY = (int) startY;
            lastEndY = (int) endY;

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            // A one-line selection centers the popup on that midpoint, shifted by twice the left
            // padding and held 16 dp inside both screen edges. With midpoint 500, a popup 300
            // wide, padding 20, a 1080 px screen and 16 dp taken as 48 px, this gives max(48,
            // 390), then min(732, 390) = 390. A multi-line selection centers the popup on the
            // screen.
            if (startline == endline) {
                float xToSet = Math.max(Utils.dpToPixels(16), x - (mToolbarPopup.getWidth() / 2) + mEditText.getPaddingLeft() * 2);
                x = Math.min(width - mToolbarPopup.getWidth() - Utils.dpToPixels(16), xToSet);
            } else {
                x = (width / 2) - (mToolbarPopup.getWidth() / 2);
            }

            // The popup goes above the start line when there is room above it in the viewport, or
            // else below the end line when that line sits high enough. Failing both, it uses the
            // end line with no offset when the start line has not changed since the last popup,
            // and otherwise the start line with the below offset.
            float displaceY = 0;
            boolean showAbove;
            if (startY - mScrollView.getScrollY() - mToolbarPopup.getHeight() > 0) {
                displaceY = startY;
                showAbove = true;
            } else if (endY - mScrollView.getScrollY() + mToolbar.getHeight() * 2 + mScrollView.getPaddingTop() < mScrollView.getHeight()) {
                Log.e("LOG", "it is: " + (endY - mScrollView.getScrollY() * 2 + mToolbar.getHeight() + mScrollView.getPaddingTop() - mScrollView.getHeight()));
                displaceY = endY;
                showAbove = false;
            } else {
                displaceY = useStartPosition ? startY : endY;
                showAbove = !useStartPosition;
            }

            // Below-placement adds twice the popup height. For endY 900, a scroll of 400 and a
            // popup 100 tall, this gives 900 - 400 + 200 = 700.
            mYlocation = displaceY - mScrollView.getScrollY() + (showAbove ? 0 : mToolbarPopup.getHeight()) * 2;

            mToolbarPopup.setVisibility(View.VISIBLE);
            mToolbarPopup.setX(x);
            mToolbarPopup.setY(mYlocation);
            // The popup starts at zero scale and grows to full size over 200 ms.
            mToolbarPopup.setScaleX(0f);
            mToolbarPopup.setScaleY(0f);

            mToolbarPopup.animate().scaleX(1f).scaleY(1f).setInterpolator(new FastOutSlowInInterpolator()).setDuration(200).start();
        }
    }

    /**
     * Once the fragment has been paused and is more than one second old, starts a 30-second
     * autosave loop. Each run saves, encrypted when mHashtags holds "encrypted", and reposts
     * itself only while mHasPaused stays false. mHasPaused is cleared first, so further calls do
     * nothing until another pause. mHashtags must already be set by createHashtags or
     * readFromFile.
     */
    private void checkShouldPlaceInEditMode() {

        if (mHasPaused) {
            if (System.currentTimeMillis() > mStartMillis + 1000) {
                mHasPaused = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mHashtags.contains("encrypted")) {
                            save(true, false);
                        } else save(false, false);

                        if (!mHasPaused) {
                            mHandler.postDelayed(this, 30000);
                        }
                    }
                }, 30000);
            }
        }
    }

    /**
     * Shrinks the popup away, and mHidingDialog stops a second call from restarting the animation.
     * The popup is set to GONE at the end only when the selection has collapsed, so a freshly
     * queued showDialog can scale it back up.
     */
    private void hideDialog() {
        if (mHidingDialog || mToolbarPopup.getVisibility() == View.GONE) return;
        mHidingDialog = true;

        mToolbarPopup.animate().scaleY(0f).scaleX(0f).setInterpolator(new AccelerateInterpolator()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mHidingDialog = false;
                if (mEditText.getSelectionStart() == mEditText.getSelectionEnd())
                    mToolbarPopup.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Wires the floating popup: it shows the first-row buttons the formatting preference allows,
     * gives each button its action, and installs the selection, click and touch listeners that
     * drive showDialog and hideDialog.
     */
    private void setupToolbar() {
        final LinearLayout mSecondRow = (LinearLayout) mToolbarPopup.findViewById(R.id.toolbar_second_row);
        final LinearLayout mFirstRow = (LinearLayout) mToolbarPopup.findViewById(R.id.toolbar_first_row);
        ImageView bold = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_bold);
        ImageView italics = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_italics);
        ImageView strikethrough = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_strikethrough);
        ImageView h1 = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_larger);
        ImageView h2 = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_smaller);
        ImageView bullet = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_bullet);
        ImageView quote = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_quote);
        ImageView selectAll = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_select_all);
        ImageView copy = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_copy);
        ImageView paste = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_paste);
        ImageView cut = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_cut);
        ImageView overflow = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_overflow);

        // Visibility is a substring test on the stored list. With the default "[0, 1, 3, 4, 5,
        // 6]", child 2 is hidden and the others are shown.
        formattingStyles = mPreferences.getString("formatting", "[0, 1, 3, 4, 5, 6]");

        for (int i = 0; i < mFirstRow.getChildCount(); i++) {
            View view = mFirstRow.getChildAt(i);
            view.setVisibility(formattingStyles.contains(i + "") ? View.VISIBLE : View.GONE);
        }

        mToolbarPopup.setVisibility(View.GONE);
        // Each formatting button toggles its effect and saves at once, because applying a span
        // does not go through the text watcher's save on a finished word.
        bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBold();
                save(false, false);
            }
        });

        italics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleItalics();
                save(false, false);
            }
        });

        strikethrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStrikeThrough();
                save(false, false);
            }
        });

        h1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseSize();
                save(false, false);
            }
        });

        h2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseSize();
                save(false, false);
            }
        });

        bullet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBullet();
                save(false, false);
            }
        });

        quote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleQoute();
                save(false, false);
            }
        });

        // Copies the selected text as plain text. min and max are used because the selection start
        // can lie after its end.
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", mEditText.getText().toString().substring(
                        Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd()),
                        Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd())));
                clipboard.setPrimaryClip(clip);
            }
        });

        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.paste();
                save(false, false);
            }
        });

        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.selectAll();
            }
        });

        // Cut copies the same range, removes it, sets the edited text back on the editor and puts
        // the cursor where the range began.
        cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", mEditText.getText().toString().substring(
                        Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd()),
                        Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd())));
                clipboard.setPrimaryClip(clip);
                int afterSelection = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
                mEditText.setText(mEditText.getEditableText().replace(
                        Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd()),
                        Math.max(mEditText.getSelectionEnd(), mEditText.getSelectionStart()),
                        ""));
                mEditText.setSelection(afterSelection);
            }
        });

        // Swaps the two popup rows with a cross-fade. Clicks within 300 ms of the last swap are
        // ignored, so a running fade is not reversed. The row being hidden becomes INVISIBLE, and
        // mShowingSecondRow flips, only when its fade ends.
        overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager systemService = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                if (System.currentTimeMillis() - lastSwitchAnimation < 300) return;
                lastSwitchAnimation = System.currentTimeMillis();
                if (!mShowingSecondRow) {
                    mSecondRow.setVisibility(View.VISIBLE);
                    mSecondRow.animate().alpha(1).start();
                    mFirstRow.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mFirstRow.setVisibility(View.INVISIBLE);
                            mShowingSecondRow = true;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                } else {
                    mFirstRow.setVisibility(View.VISIBLE);
                    mSecondRow.animate().alpha(0).start();
                    mFirstRow.animate().alpha(1).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mShowingSecondRow = false;
                            mSecondRow.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                }
            }
        });

        mEditText.setTextIsSelectable(true);
        mEditText.setTypeface(TypeFaceProvider.getSpecificTypeFace(getContext(), Integer.parseInt(mPreferences.getString("typeface", "0")), Typeface.NORMAL));
        // Caches which effects cover the new selection so the toggle methods know the current
        // state, and hides any open popup. For a non-empty selection it queues showDialog 350 ms
        // later under a fresh stamp.
        mEditText.setOnSelectionChangedListener(new RichEditText.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int start, int end, List<Effect<?>> onEffects) {
                isH1 = onEffects.contains(mEditText.H1_SIZE_BLOCK);
                isH2 = onEffects.contains(mEditText.H2_SIZE_BLOCK);
                isH3 = onEffects.contains(mEditText.H3_SIZE_BLOCK);
                isBullet = onEffects.contains(mEditText.BULLET);
                isQuote = onEffects.contains(mEditText.QUOTE);
                isBold = onEffects.contains(mEditText.BOLD);
                isItalics = onEffects.contains(mEditText.ITALIC);
                isStrikeThrough = onEffects.contains(mEditText.STRIKETHROUGH);

                hideDialog();

                Log.e("LOG", "Start point: " + start + " End point: " + end);

                // Only the latest selection change shows the popup once the delay has passed
                if (start != end) {
                    mLastQueueTime = System.currentTimeMillis();
                    new Handler().postDelayed(new ShowDialogRunnable(mLastQueueTime), 350);
                }

                lastStartPoint = start;
                lastEndPoint = end;
            }
        });
        mEditText.setupEffects(getActivity());
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Records a provisional popup position from each touch. The popup goes above the finger,
        // by its own height plus 24 dp, when the touch is lower than 56 dp plus half the scroll
        // view's height; otherwise it goes one popup height below. With a 1000 px scroll view and
        // 56 dp taken as 168 px, touches below 668 place it above. Returning false lets the editor
        // still handle the touch.
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int touchX = (int) event.getX();
                int y = (int) event.getY() - mScrollView.getScrollY();
                TypedValue tv = new TypedValue();
                int actionBarHeight = 0;
                if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }
                boolean placeAbove = y > Utils.dpToPixels(56) + (mScrollView.getHeight() / 2);
                mYlocation = y + (placeAbove ? (-mToolbarPopup.getHeight() - Utils.dpToPixels(24)) : (Utils.dpToPixels(0) + mToolbarPopup.getHeight()));
                Log.e("LOG", "location: " + mYlocation);

                return false;
            }
        });
    }

    /**
     * Applies bold to the focused view, which must be a RichEditText, using the isBold value
     * cached by the selection listener, then flips the cache. The italics, strikethrough and quote
     * toggles follow the same pattern.
     */
    private void toggleBold() {
        ((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.BOLD, !isBold);
        isBold = !isBold;
    }

    private void toggleItalics() {
        ((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.ITALIC, !isItalics);
        isItalics = !isItalics;
    }

    private void toggleStrikeThrough() {
        ((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.STRIKETHROUGH, !isStrikeThrough);
        isStrikeThrough = !isStrikeThrough;
    }

    /**
     * Steps the heading one size up: H2 becomes H1, and text with neither H1 nor H2 becomes H2,
     * while an H1 is left as it is. The cached flags are updated by hand to match.
     */
    private void increaseSize() {
        if (isH2) {
            ((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.H1_SIZE_BLOCK, 1f);
            isH3 = false;
            isH2 = false;
            isH1 = true;
        } else if (!isH1 && !isH1 && !isH2) {
            ((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.H2_SIZE_BLOCK, 1f);
            isH3 = false;
            isH2 = true;
            isH1 = false;
        }
    }

    /**
     * Steps the heading one size down: H2 becomes H3 and H1 becomes H2, while text with neither is
     * left unchanged.
     */
    private void decreaseSize() {
        if (isH2) {
            ((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.H3_SIZE_BLOCK, 1f);
            isH3 = true;
            isH2 = false;
            isH1 = false;
        } else if (isH1) {
            ((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.H2_SIZE_BLOCK, 1f);
            isH3 = false;
            isH2 = true;
            isH1 = false;
        } else if (!isH1 && !isH2) {

        }
    }

    private void toggleQoute() {
        ((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.QUOTE, !isQuote);
        isQuote = !isQuote;
    }

    private void toggleBullet() {
        // An empty selection gets a placeholder space so the bullet has text to attach to
        if (mEditText.getSelectionStart() == mEditText.getSelectionEnd()) {
            mEditText.getText().insert(mEditText.getSelectionStart(), " ");
        }

        ((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.BULLET, !isBullet);
        isBullet = !isBullet;
    }

    /**
     * Turns an encoded body back into formatted text. The last line, the password line, is
     * dropped, the rest is decoded with Utils.base64Decode and parsed from markdown. If parsing
     * throws, the decoded text is shown unformatted.
     */
    public void decrypt() {
        new SpannableToMarkdown(new WeakReference<Context>(getActivity()));
        try {
            mEditText.setText(SpannableToMarkdown.toSpan(new WeakReference<Context>(getActivity()), Utils.base64Decode(Utils.removeLastLine(mEditText.getText().toString())), null, -1, -1));
        } catch (Exception e) {
            Crashlytics.logException(e);
            mEditText.setText(Utils.base64Decode(Utils.removeLastLine(mEditText.getText().toString())));
        }
    }

    /**
     * Hashtags from the note's last line. readFromFile or createHashtags must set this before
     * checkShouldPlaceInEditMode or interceptedPause reads it.
     */
    private ArrayList<String> mHashtags;
    /**
     * Set when the note file cannot be read; the loader then finishes the activity instead of
     * showing empty text.
     */
    private boolean mReadFailed = false;

    /**
     * Reads hashtags from the editor's last line. A text with no line break yields an empty list,
     * so a single-line note is never taken as encrypted.
     */
    private void createHashtags() {
        String[] lines = mEditText.getText().toString().split("\\n");
        if (lines.length > 1) {
            mHashtags = Utils.getLastLineHashTags(lines[lines.length - 1]);
        } else {
            mHashtags = new ArrayList<>();
        }
    }

    /**
     * Runs once after loading. When Utils.isBase64Encoded accepts the text, the body above the
     * last line is decoded, and hashtags are read from its last non-blank line. An "encrypted" tag
     * keeps the file's last line as mHashedPassword and asks the activity to start fingerprint
     * authentication.
     */
    private void checkEncrypted() {
        createHashtags();
        if (Utils.isBase64Encoded(mEditText.getText().toString())) {
            String[] lines = Utils.base64Decode(Utils.removeLastLine(mEditText.getText().toString())).split("\\n");
            if (lines.length > 1) {
                int offset = 0;
                while (lines[lines.length - 1 - offset].trim().length() == 0) offset++;
                mHashtags = Utils.getLastLineHashTags(lines[lines.length - 1 - offset]);
            }

            if (mHashtags.contains("encrypted")) {
                String[] splitString = mEditText.getText().toString().split("\\n");
                mHashedPassword = splitString[splitString.length - 1];
                ((MainActivity) getActivity()).startFingerprintAuth();
            }
        }
    }

    /**
     * Saves on pause or back, choosing by the editor's hashtags. An encrypted note without a
     * password asks for one, stores its hash, then saves encrypted and finishes. With a password
     * it saves encrypted and finishes at once. A plain note saves with sync and finishes only when
     * back was pressed. Each save comes before finish, since save returns early once the activity
     * is finishing.
     */
    private void interceptedPause() {
        mHasInterceptedPaused = true;
        createHashtags();
        if (mHashtags.contains("encrypted")) {
            if (mHashedPassword.equals("")) {
                new MaterialDialog.Builder(getActivity()).title(R.string.choose_a_password).inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        .input(getResources().getString(R.string.password), "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog materialDialog, CharSequence charSequence) {
                                mHashedPassword = Utils.sha256(charSequence.toString());
                                save(true, true);
                                getActivity().finish();
                            }
                        }).build().show();
            } else {
                save(true, true);
                getActivity().finish();
            }
        } else {
            save(false, true);
            if (mBackPressed) {
                mBackPressed = false;
                getActivity().finish();
            }
        }

    }

    /**
     * Saves unless back already did, marks the pause for the autosave loop, and drops the Drive
     * connection.
     */
    @Override
    public void onPause() {
        if (!mHasInterceptedPaused) {
            interceptedPause();
        }
        mHasPaused = true;
        // onResume connects a new client
        mGoogleApiClient.disconnect();
        super.onPause();
    }


    /**
     * Builds mEncryptedText for save, inside save's lock on its worker thread. The markdown is
     * encoded and mHashedPassword is appended as its own last line, the layout that checkEncrypted
     * and decrypt read back.
     */
    private void encryptText() {
        SpannableToMarkdown generator = new SpannableToMarkdown(new WeakReference<Context>(getActivity()));
        try {
            mEncryptedText = Utils.base64Encode(generator.toMarkdown(mEditText.getText())) + "\n" + mHashedPassword;
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("LOG", "", e);
            // As save does for a plain note: the text without its formatting, still encrypted
            mEncryptedText = Utils.base64Encode(mEditText.getText().toString()) + "\n" + mHashedPassword;
        }
    }

    /**
     * Shows the highlighting button only when syntax highlighting is enabled. Its dialog maps the
     * stored letter codes to list indexes: "[A],[N],[V],[t],[i]" becomes "[0],[2],[5]", and then
     * the indexes 0, 2 and 5.
     */
    private void setupHighlighting() {
        if (mPreferences.getBoolean("syntaxHighlighting", false)) {
            mHighlightingButton.setVisibility(View.VISIBLE);
            mHighlightingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] items = mPreferences.getString("highlighting", "").replace("[A]", "[0]").replace("[v]", "[1]").replace("[N]", "[2]").replace("[P]", "[3]").replace("[r]", "[4]").replace("[V],[t],[i]", "[5]").replaceAll("\\[", "").replaceAll("\\]", "").replace(" ", "").split(",");
                    Integer[] enabled = new Integer[items.length];
                    for (int i = 0; i < items.length; i++) {
                        try {
                            enabled[i] = Integer.parseInt(items[i]);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                    // An empty preference gives one unparsable item, which leaves enabled[0] null;
                    // null is then passed instead of the array.
                    if (enabled[0] == null) enabled = null;
                    new MaterialDialog.Builder(getActivity()).title("Lexical Highlighting")
                            .items("Adjectives", "Adverbs", "Nouns", "Prepositions", "Pronouns", "Verbs")
                            .positiveText("Ok").onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    }).itemsCallbackMultiChoice(enabled, new MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                            // Rebuilds the stored string in the same codes and in list order, with
                            // three codes for verbs. mWords is cleared so the recolor below
                            // reloads the word list with the new set.
                            Set<Integer> set = new HashSet<Integer>(Arrays.asList(which));

                            String highlightString = "";

                            if (set.contains(0))
                                highlightString += "[A],";
                            if (set.contains(1))
                                highlightString += "[v],";
                            if (set.contains(2))
                                highlightString += "[N],";
                            if (set.contains(3))
                                highlightString += "[P],";
                            if (set.contains(4))
                                highlightString += "[r],";
                            if (set.contains(5))
                                highlightString += "[V],[t],[i],";

                            if (highlightString.length() > 0 && highlightString.charAt(highlightString.length() - 1) == ',') {
                                highlightString = highlightString.substring(0, highlightString.length() - 1);
                            }
                            mPreferences.edit().putString("highlighting", highlightString).commit();
                            mWords = null;
                            setupColorSpans(-1, -1);
                            return true;
                        }
                    }).build().show();
                }
            });
        } else {
            mHighlightingButton.setVisibility(View.GONE);
        }
    }

    /**
     * mSaveCount numbers each save as it is requested on the calling thread. mSavedNumber is the
     * highest number that has started writing, and it is read and written only under the
     * fragment's monitor.
     */
    private long mSaveCount = 0;
    private long mSavedNumber = 0;

    /**
     * Writes the note only when the editor is enabled, so a read-only view never writes. The text
     * is copied on the calling thread and converted to markdown on a new thread; if conversion
     * throws, the plain text is written instead. With sync, the file is then uploaded to Drive
     * when Utils.shouldSyncWithDrive allows, outside the lock.
     */
    public void save(final boolean encrypt, final boolean sync) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final Context applicationContext = getActivity().getApplicationContext();
        if (mEditText.isEnabled()) {
            final SpannableStringBuilder builder = new SpannableStringBuilder(mEditText.getText());
            // Suppose saves 3 and 4 start together and 4 takes the lock first. Save 3 then finds 3
            // < 4 and returns, so older text never overwrites newer text.
            final long saveNumber = ++mSaveCount;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (applicationContext != null) {
                        SpannableToMarkdown generator = new SpannableToMarkdown(new WeakReference<Context>(applicationContext));

                        // One save writes at a time, in the order they were asked for: one that comes
                        // after a later one has written is dropped
                        synchronized (MainActivityFragment.this) {
                            if (saveNumber < mSavedNumber) return;
                            mSavedNumber = saveNumber;

                            if (encrypt) encryptText();

                            try {
                                // Encrypted output is used only for an encrypting save that
                                // produced a non-empty mEncryptedText; otherwise the markdown of
                                // the snapshot is written.
                                writeToFile(!mEncryptedText.equals("") && encrypt ? mEncryptedText : generator.toMarkdown(builder), true);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                writeToFile(builder.toString(), false);
                            }
                        }
                        if (sync && Utils.shouldSyncWithDrive(applicationContext)) {
                            DriveSync2.uploadDriveFile(null, mFile, Utils.getKeyByValue(HashMapProvider.getMap(applicationContext), mFile), applicationContext);
                        }

                        Log.e("LOG", "saved!");
                    }
                }
            }).start();
        }
    }

    /**
     * mBackPressed is set in both branches. While mKeyboardEnabled is set, back only clears that
     * flag and brings the toolbar back when the text fits the viewport. Otherwise back saves
     * through interceptedPause, relaunches the library if dark mode changed, and records that a
     * first document has been edited.
     */
    public void onBackPressed() {
        mBackPressed = true;

        if (mKeyboardEnabled) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
            mKeyboardEnabled = false;

            if (!shouldHide())
                showToolbar();
        } else {
            shouldUpload = true;

            if (mShouldRestartLibraryActivity) {
                // Save now: the restart finishes this activity, and save() skips a finishing one.
                interceptedPause();
                Intent libraryIntent = new Intent(getActivity(), LibraryActivity.class);
                libraryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                libraryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(libraryIntent);
            } else {
                interceptedPause();
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            if (!Utils.hasEditedFirstDocument(preferences)) {
                preferences.edit().putBoolean("hasEditedFirstFile", true).commit();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the fragment's onCreateOptionsMenu run, so menu_main is added to the activity's
        // menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        undoTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void writeToFile(String data, boolean shouldCrash) {
        try {
            FileOutputStream outputStreamWriter = new FileOutputStream(mFile);
            try {
                outputStreamWriter.write(data.getBytes());
            } finally {
                outputStreamWriter.close();
            }

            if (mDBApi != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            String path = Environment.getExternalStorageDirectory() + "/Monospace";
                            FileInputStream inputStream = new FileInputStream(mFile);
                            try {
                                mDBApi.putFileOverwrite(mFile.getPath().replace(path, ""), inputStream, mFile.length(), null);
                            } finally {
                                inputStream.close();
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }).start();
            }
        } catch (final Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Reads the whole note and takes hashtags from its last line. On IOException it sets
     * mReadFailed and returns an empty string. It can run twice for one load when markdown parsing
     * fails.
     */
    private String readFromFile() {
        String ret = "";
        try {
            ret = Utils.readFile(mFile);
            mHashtags = Utils.getLastLineHashTags(Utils.getLastLine(ret));
        } catch (IOException e1) {
            e1.printStackTrace();
            mReadFailed = true;
        }
        return ret;
    }

    /**
     * A new Drive client is built and connected on each resume, matching the disconnect in
     * onPause. Text loads only when the editor is empty, so returning from the background keeps
     * the edited text in memory instead of rereading the file.
     */
    @Override
    public void onResume() {
        super.onResume();
        mHasInterceptedPaused = false;

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(Drive.API).addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();

        if (mEditText.getText().toString().equals(""))
            loadTextIntoEditText();
    }

    /**
     * Applies the light or dark theme to the editor, the icons, the window background and the
     * status bar. In card mode the window and the editor get separate backgrounds; otherwise only
     * the window does. Utils.useTrueBlackMode chooses between two dark window backgrounds. On
     * Utils.isL, light mode sets the light-status-bar flag, which replaces the layout-stable flag
     * set just before.
     */
    public void setDark() {
        mEditText.setTextAppearance(getActivity(), mDarkMode ? R.style.MonospaceEditTextDark :
                R.style.MonospaceEditText);
        mEditText.setTypeface(TypeFaceProvider.getSpecificTypeFace(getContext(), Integer.parseInt(mPreferences.getString("typeface", "0")), Typeface.NORMAL));
        shareButton.setImageDrawable(getResources()
                .getDrawable((!mDarkMode ? R.drawable.ic_share_black_24dp : R.drawable.ic_share_white_24dp)));
        mSwitch.setImageDrawable(getResources()
                .getDrawable(!mDarkMode ? R.drawable.ic_invert_colors_black_24dp : R.drawable.ic_invert_colors_white_24dp));
        mUndoButton.setImageDrawable(getResources()
                .getDrawable(!mDarkMode ? R.drawable.ic_undo_black_24dp : R.drawable.ic_undo_white_24dp));
        mRedoButton.setImageDrawable(getResources()
                .getDrawable(mDarkMode ? R.drawable.ic_undo_white_24dp : R.drawable.ic_undo_black_24dp));
        mHighlightingButton.setImageDrawable(getResources()
                .getDrawable(!mDarkMode ? R.drawable.ic_highlight_black_24dp : R.drawable.ic_highlight_white_24dp));


        if (shouldDisplayInCard) {
            mEditText.setTextColor(mResources.getColor(!mDarkMode ?
                    R.color.md_grey_900 : R.color.md_grey_300));
            getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(!mDarkMode ?
                    Color.parseColor("#fafafa") : Utils.useTrueBlackMode(mPreferences) ?
                    Color.parseColor("#000000") : Color.parseColor("#303030")));
            mEditText.setBackgroundDrawable(new ColorDrawable(getResources().getColor(!mDarkMode ?
                    R.color.md_white_1000 : R.color.md_grey_800)));
        } else {
            mEditText.setTextColor(!mDarkMode ?
                    Color.parseColor("#dd000000") : mResources.getColor(R.color.md_grey_300));
            getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(!mDarkMode ?
                    Color.parseColor("#fafafa") : Utils.useTrueBlackMode(mPreferences) ?
                    Color.parseColor("#000000") : mResources.getColor(R.color.md_grey_900)));
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        if (Utils.isL()) {
            getActivity().getWindow().setStatusBarColor(!mDarkMode ? Color.parseColor("#e0e0e0") : Color.parseColor("#000000"));
            if (!mDarkMode) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }

        Log.e("LOG", "LEFT: " + mEditText.getPaddingLeft());
    }

    /**
     * Reads and parses the note on a max-priority thread and applies the result on the UI thread.
     * checkEncrypted runs once per fragment. New documents under 300 characters get the cursor at
     * the end; longer ones get it at the start.
     */
    private void loadTextIntoEditText() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Spanned text;
                new SpannableToMarkdown(new WeakReference<Context>(getActivity()));
                try {
                    // If markdown parsing throws, the file is read again and shown as plain text.
                    text = SpannableToMarkdown.toSpan(new WeakReference<Context>(getActivity()), readFromFile(), null, -1, -1);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    text = new SpannableStringBuilder(readFromFile());
                }

                // Skipped when the fragment has detached from its activity in the meantime.
                if (getActivity() != null) {
                    final Spanned finalText = text;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A note that could not be read is not opened, so no save writes the empty editor over it
                            if (mReadFailed) {
                                getActivity().finish();
                                return;
                            }
                            mEditText.setText(finalText);
                            mLoadingWidget.setVisibility(View.GONE);
                            if (!mHashCheckedEncrypted) {
                                mHashCheckedEncrypted = true;
                                checkEncrypted();
                            }

                            if (mNewDocument) {
                                mEditText.setSelection(mEditText.getText().toString().length() < 300 ? mEditText.getText().toString().length() : 0, mEditText.getText().toString().length() < 300 ? mEditText.getText().toString().length() : 0);
                            }
                        }
                    });
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    @Override
    public void onScrollChanged(int scrollY) {

    }

    /**
     * A finger down pauses scroll settling. On up or cancel, settling resumes and the current
     * scroll is reported, so the handler can snap the toolbar once scrolling rests.
     */
    @Override
    public void onDownMotionEvent() {
        mScrollSettleHandler.setSettleEnabled(false);
    }

    @Override
    public void onUpOrCancelMotionEvent() {
        mScrollSettleHandler.setSettleEnabled(true);
        mScrollSettleHandler.onScroll(mScrollView.getScrollY());
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onResult(DriveApi.DriveContentsResult driveContentsResult) {

    }

    /**
     * Captures the scroll view's parent from its drawing cache with the cursor hidden;
     * produceImage shows the cursor again after sharing. The layout params are set back unchanged.
     */
    private Bitmap takeScreenshot() {
        View v1 = getActivity().getWindow().getDecorView();
        mEditText.setCursorVisible(false);
        ViewGroup myView = (ViewGroup) mScrollView.getParent();
        ViewGroup.LayoutParams params = myView.getLayoutParams();
        int width = params.width;
        int height = params.height;
        myView.setLayoutParams(params);
        myView.setDrawingCacheEnabled(true);
        myView.buildDrawingCache();
        Bitmap bm = myView.getDrawingCache();
        Rect rectangle = new Rect();
        myView.getWindowVisibleDisplayFrame(rectangle);
        int widthView = myView.getWidth();
        int heightView = myView.getHeight();
        // The cached bitmap is copied to the view's size before destroyDrawingCache releases the
        // cache.
        Bitmap b = Bitmap.createBitmap(bm, 0, 0, widthView, heightView);
        myView.destroyDrawingCache();
        return b;
    }

    /**
     * True when the text is taller than the viewport, meaning there is something to scroll.
     */
    private boolean shouldHide() {
        return mScrollView.getHeight() < mEditText.getHeight();
    }

    /**
     * Composes an 800 x 1320 canvas: a solid fill, optionally the frame drawable stretched over
     * it, and the screenshot scaled into the box from (156, 232) to (642, 996), which is 486 x 764
     * px. The screenshot bitmap b is compressed as JPEG at quality 100 into
     * temp/MonospaceShareImage.jpg on external storage and offered through a share chooser with
     * read permission granted.
     */
    private void produceImage(boolean shouldPutInBezel) {
        Bitmap b = null;

        try {
            Bitmap bitmap = Bitmap.createBitmap(800, 1320, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            Resources res = getResources();
            c.drawColor(Color.parseColor("#009688"));
            if (shouldPutInBezel) {
                Bitmap frameBitmap = BitmapFactory.decodeResource(res, R.drawable.nexus_5);
                Drawable frame = new BitmapDrawable(frameBitmap);
                frame.setBounds(0, 0, 800, 1320);
                frame.draw(c);
            }
            b = takeScreenshot();
            Drawable shot = new BitmapDrawable(b);
            shot.setBounds(156, 232, 642, 996);
            shot.draw(c);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/temp";
        File dir = new File(file_path);

        if (!dir.exists()) dir.mkdirs();

        File file = new File(dir, "MonospaceShareImage.jpg");
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri uri = Uri.fromFile(file);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share Image"));
        mEditText.setCursorVisible(true);
    }

    /**
     * Carries the stamp of the selection change that posted it, so showDialog can drop runs that a
     * later change has superseded.
     */
    public class ShowDialogRunnable implements Runnable {
        private long queueTime;

        public ShowDialogRunnable(long time) {
            queueTime = time;
        }

        @Override
        public void run() {
            showDialog(queueTime);
        }
    }

    /**
     * Removes the foreground color spans that overlap the range, where a start of -1 means the
     * whole text. Other span types, such as bold or headings, are left alone.
     */
    private void removeColorSpans(int start, int end) {
        Object[] spans;
        if (start == -1) {
            spans = mEditText.getText().getSpans(0, mEditText.length(), Object.class);
        } else {
            spans = mEditText.getText().getSpans(start, end, Object.class);
        }
        for (int i = 0; i < spans.length; i++) {
            Object span = spans[i];
            if (span instanceof ForegroundColorSpan) {
                mEditText.getText().removeSpan(span);
            }
        }
    }

    /**
     * Colors words by part of speech. A start and end of -1 mean a pass over the window around the
     * viewport; other values color only that range, as the text watcher does for a finished word.
     * Nothing runs unless highlighting is enabled and the editor is editable. When there is no
     * word list yet, the call starts a loader and returns, and the loader calls back here once
     * mWords is filled.
     */
    private void setupColorSpans(final int start, final int end) {
        if (mPreferences.getBoolean("syntaxHighlighting", false) && mEditText.isEnabled()) {
            long time = System.currentTimeMillis();
            int adjectiveColor = getResources().getColor(R.color.md_red_500);
            int nounColor = getResources().getColor(R.color.md_blue_500);
            int adverbColor = getResources().getColor(R.color.md_green_500);
            int verbColor = getResources().getColor(R.color.md_purple_500);
            int pronounColor = getResources().getColor(R.color.md_orange_500);
            int prepositionColor = getResources().getColor(R.color.md_yellow_500);
            // Each code letter from words.txt maps to a color, and three of the codes share the
            // verb color.
            final HashMap<Character, Integer> wordType = new HashMap<Character, Integer>();
            wordType.put('A', adjectiveColor);
            wordType.put('N', nounColor);
            wordType.put('V', verbColor);
            wordType.put('t', verbColor);
            wordType.put('i', verbColor);
            wordType.put('r', pronounColor);
            wordType.put('P', prepositionColor);
            wordType.put('v', adverbColor);

            final ForegroundColorEffect foregoundEffect = new ForegroundColorEffect();
            int textPosition = mScrollView.getScrollY();
            int textLength = mScrollView.getChildAt(0).getHeight();
            double percentage = (double) textPosition / textLength;
            String text = mEditText.getText().toString();
            int length = mEditText.getText().length();
            int startPos;
            int endPos;
            // Only the visible part of the text (plus some leading context) is highlighted
            if (mEditText.getLayout() != null) {
                // The window starts 100 characters before the line at the top of the viewport and
                // ends at the start of the line at its bottom. Without a layout it covers the
                // first 500 characters.
                startPos = Math.max(0, mEditText.getLayout().getLineStart(mEditText.getLayout().getLineForVertical(textPosition)) - 100);
                endPos = Math.min(length, mEditText.getLayout().getLineStart(mEditText.getLayout().getLineForVertical(mScrollView.getHeight() + textPosition)));
            } else {
                startPos = 0;
                endPos = Math.min(length, 500);
            }
            String[] writtenWords;

            // A full pass widens the window outward to the nearest spaces so no word is cut, then
            // splits the lowercased window on single whitespace characters.
            if (start == -1) {
                while (startPos > 0) {
                    if (text.charAt(startPos) != ' ') {
                        startPos--;
                    } else break;
                }
                while (endPos < length - 1) {
                    if (text.charAt(endPos) != ' ') {
                        endPos++;
                    } else break;
                }
                writtenWords = mEditText.getText().toString().substring(startPos, endPos).toLowerCase().split("\\s");
            } else {
                writtenWords = mEditText.getText().toString().substring(start, end).toLowerCase().split("\\s");
            }

            // count tracks each word's start offset. Splitting on single whitespace leaves one
            // separator after each word, so count advances by the word length plus one. "big  dog"
            // at offset 0 yields "big" at 0, "" at 4 and "dog" at 5.
            int count = start == -1 ? startPos : start;

            int originalStart = startPos;
            int originalEnd = endPos;

            // Compares the window with the last colored range. If the window starts inside that
            // range (a scroll down), colors from the range's start to the new start are removed.
            // If it starts before the range and overlaps it (a scroll up), colors from the new end
            // to the range's end are removed. A full pass with no overlap clears all colors. The
            // new window is then recorded.
            if (mHighlightedSelection.getStart() == -1) {
                mHighlightedSelection.setStart(startPos);
                mHighlightedSelection.setEnd(endPos);
            } else {
                if (startPos > mHighlightedSelection.getStart() && startPos < mHighlightedSelection.getEnd()) {
                    removeColorSpans(mHighlightedSelection.getStart(), startPos);
                    startPos = mHighlightedSelection.getEnd();
                } else if (startPos < mHighlightedSelection.getStart() && endPos > mHighlightedSelection.getStart()) {
                    removeColorSpans(endPos, mHighlightedSelection.getEnd());
                    startPos = mHighlightedSelection.getStart();
                } else if (start == -1) {
                    removeColorSpans(-1, -1);
                }
            }
            mHighlightedSelection.setStart(originalStart);
            mHighlightedSelection.setEnd(originalEnd);
            if (mWords == null) {
                mWords = new HashMap<>(); // empty until the loader below hands over the list, so one loader runs
                Thread addingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Filled here and handed to the UI thread whole, which alone reads mWords
                        final HashMap<String, Integer> words = new HashMap<>();
                        try {
                            // Keeps only the lines of the form "word code" whose code starts with
                            // an enabled letter; with N enabled, a line "dog N" stores dog with
                            // the noun color. A read error ends the loop, and whatever was read so
                            // far is handed over.
                            String[] items = mPreferences.getString("highlighting", "")
                                    .replaceAll("\\[", "").replaceAll("\\]", "").replace(" ", "").split(",");
                            Set<String> mySet = new HashSet<>(Arrays.asList(items));
                            InputStream verbs = getResources().getAssets().open("words.txt");
                            BufferedReader r = new BufferedReader(new InputStreamReader(verbs));
                            String line;
                            while ((line = r.readLine()) != null) {
                                String[] parts = line.split(" ");
                                if (parts.length > 1 && mySet.contains(parts[1].substring(0, 1))) {
                                    words.put(parts[0], wordType.get(parts[1].charAt(0)));
                                }
                            }
                            r.close();
                        } catch (Exception e) {
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWords = words;
                                setupColorSpans(start, end);
                            }
                        });
                    }
                });
                addingThread.setPriority(Thread.MAX_PRIORITY);
                addingThread.start();

            } else {
                // Each word is looked up with its punctuation stripped, but the span still covers
                // the whole token, because wordLength is taken before stripping. Unknown words try
                // plural forms: "leaf" looks up "leaves", "cities" looks up "city", and "dogs"
                // looks up "dog".
                for (String word : writtenWords) {
                    if (word == null) continue;
                    int wordLength = word.length();
                    String key = word.replaceAll("[.,\\/#!$%\\^&\\*;:{}=\\`~()\"\\?]", "");
                    if (mWords.containsKey(key)) {
                        foregoundEffect.applyToPresetSelection(mEditText, count, count + wordLength, mWords.get(key));
                    } else if (key.length() > 0 &&
                            key.charAt(key.length() - 1) == 'f' &&
                            mWords.containsKey(key.substring(0, key.length() - 1) + "ves")) {
                        foregoundEffect.applyToPresetSelection(mEditText, count, (count + wordLength),
                                mWords.get(key.substring(0, key.length() - 1) + "ves"));
                    } else if (key.length() > 2 && key.charAt(key.length() - 1) == 's') {
                        if (key.charAt(key.length() - 2) == 'e' && key.charAt(key.length() - 3) == 'i') {
                            foregoundEffect.applyToPresetSelection(mEditText, count, (count + wordLength),
                                    mWords.get(key.substring(0, key.length() - 3) + "y"));
                        } else {
                            foregoundEffect.applyToPresetSelection(mEditText, count, (count + wordLength),
                                    mWords.get(key.substring(0, key.length() - 1)));
                        }
                    }

                    count += wordLength + 1;
                }
            }

        }
    }

    /**
     * Snaps the toolbar once scrolling rests. onScroll restarts a 100 ms timer whenever the
     * position changes, and handleMessage acts only in STATE_RETURNING and while no finger is
     * down.
     */
    private class ScrollSettleHandler extends Handler {
        private static final int SETTLE_DELAY_MILLIS = 100;

        private int mSettledScrollY = Integer.MIN_VALUE;
        private boolean mSettleEnabled;

        public void onScroll(int scrollY) {
            // Repeated reports of an unchanged position do not restart the timer. The reset to
            // Integer.MIN_VALUE after each message lets the same position post again.
            if (mSettledScrollY != scrollY) {
                // Clear any pending messages and post delayed
                removeMessages(0);
                sendEmptyMessageDelayed(0, SETTLE_DELAY_MILLIS);
                mSettledScrollY = scrollY;
            }
        }

        public void setSettleEnabled(boolean enabled) {
            mSettleEnabled = enabled;
        }

        @Override
        public void handleMessage(Message msg) {
            // Handle the scroll settling.
            if (STATE_RETURNING == mState && mSettleEnabled) {
                int mDestTranslationY;
                // Hides the toolbar when the settled scroll exceeds its translation by more than
                // half of mQuickReturnHeight. With height 112, scroll 300 and translation 150, 150
                // > 56, so the toolbar goes off screen to max(300 - 112, top), which is 188 for a
                // top of 0. Otherwise it moves to the settled scroll.
                if (mSettledScrollY - mToolbar.getTranslationY() > mQuickReturnHeight / 2) {
                    mState = STATE_OFFSCREEN;
                    mDestTranslationY = Math.max(
                            mSettledScrollY - mQuickReturnHeight,
                            mToolbar.getTop());
                } else {
                    mDestTranslationY = mSettledScrollY;
                }

                mMinRawY = mToolbar.getTop()
                        - mQuickReturnHeight - mDestTranslationY;
                mToolbar.animate().translationY(mDestTranslationY);
            }
            mSettledScrollY = Integer.MIN_VALUE; // reset
        }
    }
}
