/*
 * Loads one note file into a rich-text editor, converting the Markdown on disk to spans for
 * display and back to Markdown when saving. When the note's last-line hashtags include
 * "encrypted", it saves base64 text plus a password hash instead. Saves happen on pause, on back,
 * and on a 30-second repeating timer. Each successful local write also starts a background Dropbox
 * upload, and a Google Drive upload when that client is connected. Selecting text queues a
 * floating formatting popup 350 ms later, and a timestamp token makes sure only the newest request
 * shows it. Undo keeps two Markdown snapshots, taken one second after the last edit by a Timer
 * whose task posts back to the UI thread. The top toolbar slides with scrolling and hides while
 * the text is taller than its scroll view.
 */
package com.eltavo.monospace;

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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.RichEditText;
import com.commonsware.cwac.richtextutils.SpannableToMarkdown;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the scroll, Drive connection and Drive result callbacks; of these, only the scroll
 * callbacks do any work.
 */
public class MainActivityFragment extends Fragment implements ObservableScrollView.Callbacks, GoogleApiClient.ConnectionCallbacks, ResultCallback<DriveApi.DriveContentsResult>,
		GoogleApiClient.OnConnectionFailedListener {

	public MainActivityFragment() {
	}

	private boolean mDarkMode;
	public RichEditText mEditText;
	private CoordinatorLayout mCoordinatorLayout;
	private File mFile;
	/**
	 * Delay in milliseconds between the last edit or format action and the undo snapshot that
	 * updateUndoPosition schedules.
	 */
	private int UNDO_TIMER_TIME = 1000;
	/**
	 * The three states of the quick-return state machine in onScrollChanged and
	 * ScrollSettleHandler; mState holds the current one.
	 */
	private final static int STATE_ONSCREEN = 0;
	private final static int STATE_OFFSCREEN = 1;
	private final static int STATE_RETURNING = 2;
	/**
	 * Timestamp of the newest popup request; showDialog ignores any ShowDialogRunnable whose
	 * captured time differs.
	 */
	private long mLastQueueTime;
	/**
	 * Lowest raw toolbar position seen while off screen; the RETURNING state measures how far the
	 * toolbar has come back from it.
	 */
	private int mMinRawY = 0;
	private SharedPreferences mPreferences;
	private int mQuickReturnHeight;
	private int mMaxScrollY;
	private ObservableScrollView mScrollView;
	private MainActivity mActivity;
	private CardView mToolbarPopup;
	/**
	 * Markdown snapshots of the editor: the latest one and the one before it, which undo restores.
	 */
	private String mCurrentPosition;
	private String mUndoPosition;
	/**
	 * Result of the last encryptText call: base64 of the Markdown, a newline, then
	 * mHashedPassword; it stays empty until an encrypted save runs.
	 */
	private String mEncryptedText = "";
	/**
	 * Becomes true at the third onTextChanged call, because the first two are skipped by the two
	 * flags below.
	 */
	private boolean canUndo = false;

	private Handler mHandler;

	private ClipData mClipData;

	/**
	 * Set just before undo so that the beforeTextChanged fired by undo's setText clears it instead
	 * of scheduling another snapshot.
	 */
	private boolean mIsUndoing = false;
	/**
	 * Runs UndoTimerTask instances on its own thread; onDestroy cancels it.
	 */
	private Timer undoTimer = new Timer();
	/**
	 * Keeps onPause from running interceptedPause again after onBackPressed has already run it;
	 * onResume clears it.
	 */
	private boolean mHasInterceptedPaused = false;
	/**
	 * Lets interceptedPause finish the activity after saving a plain note only when the back
	 * button started the save.
	 */
	private boolean mBackPressed = false;
	private boolean mShowingPopup = false;
	/**
	 * The first two text changes, the first of which comes from loading the file in setupToolbar,
	 * do not enable undo.
	 */
	private boolean mIgnoreFirstTextChange = true;
	private boolean mIgnoreSecondTextChange = true;
	/**
	 * True while the popup shrink animation runs, so a second hideDialog does not start another
	 * one.
	 */
	private boolean mHidingDialog = false;
	/**
	 * Creation time; checkShouldPlaceInEditMode waits until at least one second has passed since
	 * it.
	 */
	private long mStartMillis = System.currentTimeMillis();
	private ScrollSettleHandler mScrollSettleHandler = new ScrollSettleHandler();
	private int mState = STATE_ONSCREEN;
	private Resources mResources;
	/**
	 * Formatting state at the current selection, refreshed from the editor's effects on every
	 * selection change and flipped by the toolbar buttons.
	 */
	private boolean isBold = false;
	private boolean isItalics = false;
	private boolean isH1 = false;
	private boolean isH2 = false;
	private boolean isH3 = false;
	private boolean isBullet = false;
	private boolean isQuote = false;
	private boolean mIgnoreSingleSelection = false;
	/**
	 * Cursor offsets stored with mUndoPosition and mCurrentPosition, so an undo also restores the
	 * cursor.
	 */
	private int mUndoPositionCursorLocation = 0;
	private int mCurrentPositionCursorLocation = 0;
	/**
	 * Set by the dark-mode toggle; back then relaunches LibraryActivity with the new theme instead
	 * of saving directly.
	 */
	private boolean mShouldRestartLibraryActivity = false;
	/**
	 * Read from the "newDocument" intent extra, which defaults to false when absent.
	 */
	private boolean mNewDocument = true;
	private boolean mKeyboardEnabled = false;
	/**
	 * Which popup row is shown; it flips only when the crossfade ends.
	 */
	private boolean mShowingSecondRow;
	private ImageView mSwitch;
	private boolean mShouldShowPopup = false;
	private boolean mLastShouldShowPopup = false;
	private int lastStartPoint;
	private int lastEndPoint;
	private float mYlocation = 0;
	private int lastStartY;
	private int lastEndY;
	private boolean mHasPaused = false;
	/**
	 * Time of the last row switch, used to ignore overflow taps that arrive within 300 ms of it.
	 */
	private long lastSwitchAnimation = 0;
	/**
	 * How far the toolbar is pushed up, always clamped to the range from 0 to the toolbar height;
	 * oldScrollY is the scroll position of the last tracked event.
	 */
	private int scrollOffset = 0;
	private int oldScrollY = 0;
	/**
	 * SHA-256 of the chosen password; it is written as the last line of an encrypted note and read
	 * back from there by checkEncrypted.
	 */
	public String mHashedPassword = "";
	private ImageView shareButton;
	private ActionMode mActionMode;
	/**
	 * Hashtags from the note's last line; the presence of "encrypted" decides between encrypted
	 * and plain saves.
	 */
	private ArrayList<String> mHashtags = new ArrayList<>();
	/**
	 * Set in setupToolbar when the file is not readable; save then writes nothing.
	 */
	private boolean mReadFailed = false;
	private DropboxAPI mDBApi;
	private ImageView mUndoButton;
	private boolean shouldUpload = false;
	private GoogleApiClient mGoogleApiClient;
	private Toolbar mToolbar;
	/**
	 * True while showToolbar or hideToolbar animates, so scroll tracking and text-change hiding do
	 * not start competing translations.
	 */
	private boolean mAnimatingToolbarAway = false;

	/**
	 * Builds the editor screen and wires all listeners before setupToolbar loads the file, so the
	 * TextWatcher sees the load as its first change. setDark must run after shareButton, mSwitch,
	 * mUndoButton and mResources are set, because it uses all four.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main, container, false);
		mEditText = (RichEditText) v.findViewById(R.id.editor);

		mEditText.setBackgroundDrawable(null);

		mToolbarPopup = (CardView) v.findViewById(R.id.toolbar_popup);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Text size is stored as a string multiplier, for example "1.5".
		double textSizeModifier = Double.parseDouble(mPreferences.getString("text_size", "1.0"));

		// Converts the current pixel size to dp, scales it and truncates it; for example, 16 dp ×
		// 1.5 gives 24, which setTextSize treats as scaled pixels.
		mEditText.setTextSize((int) (Utils.pixelsToDp(getActivity(), (int) mEditText.getTextSize()) * textSizeModifier));
		mDarkMode = mPreferences.getBoolean("dark_mode", false);
		mToolbar = (Toolbar) v.findViewById(R.id.toolbar);


		mScrollView = (ObservableScrollView) v.findViewById(R.id.edittext_container);


		((CoordinatorLayout)mScrollView.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.setSelection(mEditText.length());
				mIgnoreSingleSelection = true;
				mLastShouldShowPopup = mShouldShowPopup;
				mShouldShowPopup = false;
			}
		});

		mScrollView.setCallbacks(new ObservableScrollView.Callbacks() {
			@Override
			public void onScrollChanged(int scrollY) {
				// The offset grows by each scroll delta and is clamped. For example, with a 56 px
				// toolbar and an offset of 40, scrolling down 30 gives 70, which is clamped to 56
				// and hides the toolbar. oldScrollY is not updated during animations, so the first
				// event afterwards applies the whole distance scrolled meanwhile.
				if (!mAnimatingToolbarAway) {
					scrollOffset += (scrollY - oldScrollY);
					scrollOffset = Math.min(Math.max(0, scrollOffset), mToolbar.getHeight());
					mToolbar.setTranslationY(-scrollOffset);
					oldScrollY = scrollY;
				}

				mIgnoreSingleSelection = true;
				mLastShouldShowPopup = mShouldShowPopup;
				mShouldShowPopup = false;
			}

			@Override
			public void onDownMotionEvent() {

			}

			@Override
			public void onUpOrCancelMotionEvent() {

			}
		});

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Every edit except one caused by undo reschedules the one-second snapshot timer,
				// so the snapshot lands after typing stops.
				if (mIsUndoing) {
					mIsUndoing = false;
				} else {
					updateUndoPosition();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The first two changes are skipped, and only later changes make undo available.
				if (mIgnoreFirstTextChange) {
					mIgnoreFirstTextChange = false;
				} else {
					if (mIgnoreSecondTextChange) {
						mIgnoreSecondTextChange = false;
					} else {
						canUndo = true;
					}
				}

				// Any edit may restart the 30-second autosave loop after a pause.
				checkShouldPlaceInEditMode();

				// Once the text is taller than the scroll view, typing slides the toolbar away
				// unless it is already animating.
				if (!mAnimatingToolbarAway && shouldHide()) {
					hideToolbar();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mNewDocument = getActivity().getIntent().getBooleanExtra("newDocument", false);

		mActivity = (MainActivity) getActivity();

		mFile = mActivity.mFile;

		if (mNewDocument) {
			// Puts the cursor at the end when the text is under 300 characters and at the start
			// otherwise; for example, 120 characters gives offset 120 and 500 characters gives 0.
			mEditText.setSelection(mEditText.getText().toString().length() < 300 ? mEditText.getText().toString().length() : 0, mEditText.getText().toString().length() < 300 ? mEditText.getText().toString().length() : 0);
		}

		if (mNewDocument) {
			// New documents open with the keyboard shown; existing ones keep it hidden.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		} else {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		mEditText.setTypeface(TypeFaceProvider.getTypeFace(getActivity(), "RobotoMono-Regular"));

		shareButton = (ImageView) v.findViewById(R.id.export_button);
		shareButton.setVisibility(View.VISIBLE);

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The positive button shares the plain text and the negative button shares
				// Markdown made by SpannableToMarkdown; both go through ACTION_SEND.
				new MaterialDialog.Builder(getActivity()).title("Export Type").content("Choose a format to export to. If you're unsure what Markdown is, use Plain Text.").positiveText("Plain Text").negativeText("Markdown").callback(new MaterialDialog.ButtonCallback() {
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

						SpannableToMarkdown generator = new SpannableToMarkdown(getActivity());
						String shareBody = generator.toMarkdown(mEditText.getText());

						Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
						startActivity(sharingIntent);
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						super.onNegative(dialog);

						produceImage(true);
					}
				}).show();
			}
		});

		mUndoButton = (ImageView) v.findViewById(R.id.undo);
		mUndoButton.setImageDrawable(getResources().getDrawable(!mDarkMode ? R.drawable.ic_undo_black_24dp : R.drawable.ic_undo_white_24dp));
		mUndoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag has to be set before undo runs, because undo's setText fires
				// beforeTextChanged synchronously.
				mIsUndoing = true;
				MainActivityFragment.this.undo();
			}
		});

		mSwitch = (ImageView) v.findViewById(R.id.dark_toggle);
		mCoordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.container);
		mSwitch.setVisibility(View.VISIBLE);
		mSwitch.setImageDrawable(getResources().getDrawable(!mDarkMode ? R.drawable.ic_invert_colors_black_24dp : R.drawable.ic_invert_colors_white_24dp));
		mSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new mode is committed to preferences synchronously and applied at once by
				// setDark.
				mDarkMode = !mDarkMode;
				mPreferences.edit().putBoolean("dark_mode", mDarkMode).commit();
				mShouldRestartLibraryActivity = true;
				MainActivityFragment.this.setDark();
			}
		});


		// Replaces the system text-selection bar with the fake_cab view and hides every stock menu
		// item; tapping that view ends the action mode.
		mEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {

				mActionMode = mode;

				return true;
			}

			@Override
			public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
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

		// Returns false so the editor's own long-press selection still happens.
		mEditText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mIgnoreSingleSelection = true;
				mLastShouldShowPopup = mShouldShowPopup;
				mShouldShowPopup = true;
				return false;
			}
		});

		mResources = getResources();

		setDark();
		setupToolbar();

		// The Dropbox API object is built only when a token is stored under "db_token"; otherwise
		// mDBApi stays null.
		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

		if (!notLinkedWithDropbox()) {
			AndroidAuthSession session = new AndroidAuthSession(appKeys, mPreferences.getString("db_token", ""));
			mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		}

		if (mNewDocument) {
			mHasPaused = false;
		}

		return v;
	}

	/**
	 * Slides the toolbar fully into view; when it ends, scrollOffset resets to 0 so scroll
	 * tracking resumes from the shown position.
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
	 * Slides the toolbar up by its own height; when it ends, scrollOffset is set to that height so
	 * that later scroll deltas can only bring it back.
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

	private boolean notLinkedWithDropbox() {
		return mPreferences.getString("db_token", "").equals("");
	}

	/**
	 * Places and pops in the formatting popup for the current selection; a stale request or a
	 * detached fragment returns at once. Horizontally, the popup is centred on the screen, or over
	 * the selection when the selection is on one line. Vertically, it prefers a spot above the
	 * selection's first line, then below its last line.
	 */
	void showDialog(long queueTime) {

		if (queueTime != mLastQueueTime || getActivity() == null) {
			return;
		}

		int startPos = mEditText.getSelectionStart();
		int endPos = mEditText.getSelectionEnd();

		Layout layout = mEditText.getLayout();

		if (layout != null) {

			mShowingPopup = true;

			// The top of a line is its baseline plus its ascent, which is negative; for example,
			// baseline 120 and ascent -40 give a top of 80.
			int startline = layout.getLineForOffset(startPos);
			int startbaseline = layout.getLineBaseline(startline);
			int startascent = layout.getLineAscent(startline);

			int endline = layout.getLineForOffset(endPos);
			int endbaseline = layout.getLineBaseline(endline);
			int endascent = layout.getLineAscent(endline);
			float x = ((layout.getPrimaryHorizontal(startPos) + layout.getPrimaryHorizontal(endPos)) / 2);
			float y;
			float startY = startbaseline + startascent;
			float endY = endbaseline + endascent;
			boolean showAbove = true;

			boolean useStartPosition;

			// Records whether the start line moved since the last call; this decides the fallback
			// placement when neither preferred spot fits.
			if (startY == lastStartY) {
				useStartPosition = false;
			} else {
				useStartPosition = true;
			}

			lastStartY = (int)startY;
			lastEndY = (int)endY;

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = ((View) mEditText.getParent()).getHeight();

			// Default x centres the popup on the screen, for example (1080 / 2) - (400 / 2) = 340;
			// both halves use integer division.
			float minus = (width / 2) - mToolbarPopup.getWidth() / 2;
			if (startline == endline) {
				// On a single line, the popup is centred over the selection and kept at least 16
				// dp from each screen edge. For example, with x = 100, a 400 px popup, 48 px
				// padding and 16 dp = 48 px, 100 - 200 + 96 = -4 is raised to 48.
				float xToSet = Math.max(Utils.dpToPixels(getActivity(), 16), x - (mToolbarPopup.getWidth() / 2) + mEditText.getPaddingLeft() * 2);
				xToSet = Math.min(width - mToolbarPopup.getWidth() - Utils.dpToPixels(getActivity(), 16), xToSet);
				minus = xToSet;
			}
			mToolbarPopup.setX(minus);


			// Above the selection is used whenever the start line's top, less the scroll, still
			// leaves room for the whole popup.
			if ((startY) - mScrollView.getScrollY() - mToolbarPopup.getHeight() > 0) {
				showAbove = true;
				y = startY;
			} else {
				if ((endY) - mScrollView.getScrollY() + mToolbar.getHeight() * 2 + mScrollView.getPaddingTop() < mScrollView.getHeight()) {
					Log.e("LOG", "it is: " + ((endY) - mScrollView.getScrollY() * 2 + mToolbar.getHeight() + mScrollView.getPaddingTop() - mScrollView.getHeight()));
					showAbove = false;
					y = endY;
				} else {
					if (useStartPosition) {
						showAbove = false;
						y = startY;
					} else {
						showAbove = true;
						y = endY;
					}
				}
			}

			// Converts content coordinates to on-screen coordinates by subtracting the current
			// scroll.
			y = y - mScrollView.getScrollY();

			mYlocation = y + (showAbove ? 0 : mToolbarPopup.getHeight()) * 2;
			mToolbarPopup.setVisibility(View.VISIBLE);
			mToolbarPopup.setY(mYlocation);
			mToolbarPopup.setScaleX(0);
			mToolbarPopup.setScaleY(0);
			// Starts from zero scale and grows to full size over 200 ms.
			mToolbarPopup.animate().scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator()).setDuration(200).start();
		}
	}

	/**
	 * Starts the autosave loop only once per pause. After onPause sets mHasPaused, the first edit
	 * or format action more than a second after creation clears the flag and posts a save every 30
	 * seconds. The runnable reposts itself only while mHasPaused is false, so the next pause stops
	 * the loop after at most one more run, and save writes nothing on that run.
	 */
	private void checkShouldPlaceInEditMode() {
		if (mHasPaused && System.currentTimeMillis() > (mStartMillis + 1000)) {

			mHasPaused = false;
			mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (mHashtags.contains("encrypted")) {
						save(true);
					} else {
						save(false);
					}

					if (!mHasPaused) {
						mHandler.postDelayed(this, 30000);
					}
				}
			}, 30000);
		}
	}

	/**
	 * Shrinks the popup over 200 ms. It is made GONE only if the selection is empty when the
	 * animation ends, so a new selection made meanwhile keeps it for its own showDialog.
	 */
	private void hideDialog() {
		if (!mHidingDialog && mToolbarPopup.getVisibility() != View.GONE) {
			mHidingDialog = true;
			mToolbarPopup.animate().scaleY(0).scaleX(0).setInterpolator(new AccelerateInterpolator()).setDuration(200).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mHidingDialog = false;
					if (mEditText.getSelectionStart() == mEditText.getSelectionEnd()) {
						mToolbarPopup.setVisibility(View.GONE);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		}
	}

	/**
	 * Binds the popup buttons, then loads the note: it reads the file, converts the Markdown to
	 * spans, checks for encryption and primes the undo snapshots. The formatting buttons apply
	 * effects to whichever RichEditText has focus.
	 */
	private void setupToolbar() {
		final LinearLayout mSecondRow = ((LinearLayout) mToolbarPopup.findViewById(R.id.toolbar_second_row));
		final LinearLayout mFirstRow = ((LinearLayout) mToolbarPopup.findViewById(R.id.toolbar_first_row));

		ImageView bold = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_bold);
		ImageView italics = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_italics);
		ImageView h1 = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_larger);
		ImageView h2 = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_smaller);
		ImageView bullet = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_bullet);
		ImageView quote = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_quote);
		ImageView selectAll = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_select_all);
		ImageView copy = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_copy);
		ImageView paste = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_paste);
		ImageView overflow = (ImageView) mToolbarPopup.findViewById(R.id.toolbar_overflow);

		mToolbarPopup.setVisibility(View.GONE);

		SpannableToMarkdown generator = new SpannableToMarkdown(getActivity());
		String contents = readFromFile();
		// A note that could not be read is not opened, and no save writes the empty editor over it
		mReadFailed = !mFile.canRead();
		if (mReadFailed) {
			getActivity().finish();
		}
		// Loading the text here fires the TextWatcher and uses up mIgnoreFirstTextChange.
		mEditText.setText(generator.toSpan(getActivity(), contents));
		checkEncrypted();

		// Two calls fill both slots with the loaded Markdown: the first sets current to M and undo
		// to null, the second sets undo to M, so an early undo restores the loaded text.
		actuallyUpdateUndoPosition();
		actuallyUpdateUndoPosition();

		// Applies bold when it is absent at the selection and removes it when present, then flips
		// the mirror flag.
		bold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUndoPosition();
				checkShouldPlaceInEditMode();
				((RichEditText) getActivity().getCurrentFocus()).applyEffect(RichEditText.BOLD, !isBold);
				isBold = !isBold;
			}
		});
		italics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkShouldPlaceInEditMode();
				((RichEditText) getActivity().getCurrentFocus()).applyEffect(RichEditText.ITALIC, !isItalics);
				isItalics = !isItalics;
			}
		});

		// Each press steps the size up from none to H3 to H2 to H1; at H1 nothing changes. For
		// example, an H3 line becomes H2.
		h1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUndoPosition();
				checkShouldPlaceInEditMode();
				if (isH3) {
					((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.H2_SIZE_BLOCK, 1.0f);
					isH3 = false;
					isH2 = true;
					isH1 = false;
				} else if (isH2) {

					((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.H1_SIZE_BLOCK, 1.0f);
					isH3 = false;
					isH2 = false;
					isH1 = true;

				} else if (!isH1 && !isH1 && !isH2) {

					((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.H3_SIZE_BLOCK, 1.0f);
					isH3 = true;
					isH2 = false;
					isH1 = false;
				}
			}
		});
		// Each press steps the size down from H1 to H2 to H3 to none. For H3, the size effects are
		// removed and all flags cleared, so the branches after it do nothing.
		h2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUndoPosition();
				checkShouldPlaceInEditMode();
				if (isH3) {
					((RichEditText) getActivity().getCurrentFocus()).removeSizeEffects();
					isH3 = false;
					isH1 = false;
					isH2 = false;
				}
				if (isH2) {
					((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.H3_SIZE_BLOCK, 1.0f);
					isH3 = true;
					isH2 = false;
					isH1 = false;
				} else if (isH1) {
					((RichEditText) getActivity().getCurrentFocus()).applyEffect(mEditText.H2_SIZE_BLOCK, 1.0f);
					isH3 = false;
					isH2 = true;
					isH1 = false;
				} else if (!isH1 && !isH2) {

				}
			}
		});

		bullet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUndoPosition();
				checkShouldPlaceInEditMode();
				// With an empty selection, a space is inserted at the cursor before the bullet
				// effect is applied.
				if (mEditText.getSelectionStart() == mEditText.getSelectionEnd()) {
					mEditText.getText().insert(mEditText.getSelectionStart(), " ");
				}
				((RichEditText) getActivity().getCurrentFocus()).applyEffect(RichEditText.BULLET, !isBullet);
				isBullet = !isBullet;
			}
		});
		quote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUndoPosition();
				checkShouldPlaceInEditMode();
				((RichEditText) getActivity().getCurrentFocus()).applyEffect(RichEditText.QUOTE, !isQuote);
				isQuote = !isQuote;
			}
		});

		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
				// Copies only the characters of the selection as plain text, without spans.
				ClipData clip = ClipData.newPlainText("Copied Text", mEditText.getText().toString().substring(mEditText.getSelectionStart(), mEditText.getSelectionEnd()));
				clipboard.setPrimaryClip(clip);
			}
		});
		paste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
				if (clipboard.hasPrimaryClip()) {
					// Replaces the selection with the first clipboard item's text, and does
					// nothing when the clipboard is empty.
					mEditText.getEditableText().replace(mEditText.getSelectionStart(), mEditText.getSelectionEnd(), clipboard.getPrimaryClip().getItemAt(0).getText());
				}
			}
		});
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.selectAll();
			}
		});

		overflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);

				// Taps within 300 ms of the last switch are ignored. Otherwise the two rows
				// crossfade, and the outgoing row becomes INVISIBLE when its fade ends.
				if (System.currentTimeMillis() - lastSwitchAnimation >= 300) {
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
			}
		});


		// setTextIsSelectable may reset the typeface, so RobotoMono is applied again after it.
		mEditText.setTextIsSelectable(true);
		mEditText.setTypeface(TypeFaceProvider.getTypeFace(getActivity(), "RobotoMono-Regular"));

		mEditText.setOnSelectionChangedListener(new RichEditText.OnSelectionChangedListener() {
												// Refreshes every format flag from the effects at
												// the new selection and hides the popup. A non-empty
												// selection queues showDialog 350 ms later with a
												// fresh token. Dragging a handle fires many of these
												// events, and only the last one's token matches, so
												// the popup appears once, after the drag settles.
												@Override
												public void onSelectionChanged(int start, int end, List<Effect<?>> onEffects) {
													isH1 = onEffects.contains(mEditText.H1_SIZE_BLOCK);
													isH2 = onEffects.contains(mEditText.H2_SIZE_BLOCK);
													isH3 = onEffects.contains(mEditText.H3_SIZE_BLOCK);
													isBullet = onEffects.contains(RichEditText.BULLET);
													isQuote = onEffects.contains(RichEditText.QUOTE);
													isBold = onEffects.contains(RichEditText.BOLD);
													isItalics = onEffects.contains(RichEditText.ITALIC);

													hideDialog();

													Log.e("LOG", "Start point: " + start + " End point: " + end);

													if (start != end) {
														mLastQueueTime = System.currentTimeMillis();
														new Handler().postDelayed(new ShowDialogRunnable(mLastQueueTime), 350);
													}
													lastStartPoint = start;
													lastEndPoint = end;
												}
											}

		);

		mEditText.setupEffects(getActivity());
		// A tap on the editor asks for the soft keyboard.
		mEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		mEditText.setOnTouchListener(new View.OnTouchListener() {
			// Decides above or below from the touch point, shown above when the touch is lower
			// than 56 dp plus half the scroll view height, and records the popup position in
			// mYlocation.
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY() - mScrollView.getScrollY();
				TypedValue tv = new TypedValue();
				int actionBarHeight = 0;

				if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
					actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
				}

				boolean showAbove;
				if (y > Utils.dpToPixels(getActivity(), 56) + (mScrollView.getHeight() / 2)) {
					showAbove = true;
				} else {
					showAbove = false;
				}

				// For example, with a 150 px popup, 24 dp = 72 px and y = 1000 in the lower half,
				// the result is -150 - 72 + 1000 = 778.
				mYlocation = (showAbove ? -mToolbarPopup.getHeight() - Utils.dpToPixels(getActivity(), 24) : Utils.dpToPixels(getActivity(), 0) + mToolbarPopup.getHeight()) + y;

				Log.e("LOG", "location: " + mYlocation);

				return false; // pass on to other listeners. 
			}
		});
	}


	/**
	 * Drops the last line, which holds the password hash, base64-decodes the rest and shows the
	 * decoded Markdown as spans.
	 */
	public void decrypt() {

		SpannableToMarkdown generator = new SpannableToMarkdown(getActivity());

		mEditText.setText(
				generator.toSpan(
						getActivity(),
						Utils.base64Decode(Utils.removeLastLine(mEditText.getText().toString()))));


	}

	/**
	 * readFromFile is called only so that it sets mHashtags from the file's last line. A
	 * multi-line editor text then replaces that with its own last line; split drops trailing empty
	 * strings, so that is the last non-empty line.
	 */
	private void createHashtags() {

		readFromFile();

		String[] lines = mEditText.getText().toString().split("\\n");

		if (lines.length > 1) {
			mHashtags = Utils.getLastLineHashTags(lines[lines.length - 1]);
		}
	}

	/**
	 * Decodes the editor text minus its last line and takes hashtags from the last non-blank
	 * decoded line. When "encrypted" is present, the last editor line is kept as the hash and
	 * MainActivity starts fingerprint authentication.
	 */
	private void checkEncrypted() {
		createHashtags();
		String decoded = Utils.base64Decode(Utils.removeLastLine(mEditText.getText().toString()));

		String[] lines = decoded.split("\\n");

		if (lines.length > 1) {
			int offset = 0;
			// Skips lines at the end that hold only whitespace, so the hashtag line is found even
			// with blank lines after it.
			while (lines[lines.length - 1 - offset].trim().length() == 0) {
				offset++;
			}
			mHashtags = Utils.getLastLineHashTags(lines[lines.length - 1 - offset]);
		}

		if (mHashtags.contains("encrypted")) {
			String[] splitString = mEditText.getText().toString().split("\\n");
			mHashedPassword = splitString[splitString.length - 1];
			((MainActivity) getActivity()).startFingerprintAuth();
		}

	}


	/**
	 * Saves on pause or back and may close the screen. An encrypted note without a password first
	 * asks for one and stores its SHA-256. Encrypted notes finish the activity after any
	 * successful save; plain notes finish only when back started the save.
	 */
	private void interceptedPause() {
		mHasInterceptedPaused = true;

		createHashtags();
		if (mHashtags.contains("encrypted")) {

			if (mHashedPassword.equals("")) {
				new MaterialDialog.Builder(getActivity())
						.title("Choose a password")
						.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
						.input("Password", "", new MaterialDialog.InputCallback() {
							@Override
							public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
								mHashedPassword = Utils.sha256(input.toString());
								if (save(true)) {
									getActivity().finish();
								}
							}
						}).build().show();
			} else if (save(true)) {
				getActivity().finish();
			}

		} else {
			if (save(false) && mBackPressed) {
				mBackPressed = false;
				getActivity().finish();
			}
		}

	}


	/**
	 * mHasPaused is set only after interceptedPause, so this pause does not block its own save.
	 * The flag stays set until the next edit clears it, so a later pause with no edit in between
	 * writes nothing.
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
	 * Produces two lines: the base64 of the Markdown, then the password hash that checkEncrypted
	 * later reads from the last line.
	 */
	private void encryptText() {
		SpannableToMarkdown generator = new SpannableToMarkdown(getActivity());
		String markdown = generator.toMarkdown(mEditText.getText());

		mEncryptedText = Utils.base64Encode(markdown) + "\n" + mHashedPassword;
	}

	/** False when the note could not be written; the editor then stays open with its text. */
	public boolean save(boolean encrypt) {
		// While the editor is paused with no edit since, or when the file could not be read,
		// nothing is written and the method still reports true.
		if (!mHasPaused && !mReadFailed) {
			SpannableToMarkdown generator = new SpannableToMarkdown(getActivity());

			if (encrypt) {
				encryptText();
			}

			// Writes plain Markdown unless encryption was asked for and produced text.
			if (!writeToFile(!encrypt || mEncryptedText.equals("") ? generator.toMarkdown(mEditText.getText()) : mEncryptedText)) {
				return false;
			}
			// The Drive client connects asynchronously in onResume, so saves made before it
			// connects skip the Drive upload.
			if (mGoogleApiClient.isConnected()) {
				DriveSync driveSync = new DriveSync(mGoogleApiClient);
				driveSync.uploadSingleFile(mFile);
			}
			Log.e("LOG", "saved!");
		}
		return true;
	}

	/**
	 * Saves and leaves the editor. When the theme changed, it relaunches LibraryActivity instead,
	 * and the save then comes from onPause because mHasInterceptedPaused is still false. It also
	 * records that the first document has been edited.
	 */
	public void onBackPressed() {
		mBackPressed = true;
		if (mKeyboardEnabled) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
			mKeyboardEnabled = false;

			if (!shouldHide()) {
				showToolbar();
			}

		} else {
			shouldUpload = true;

			if (mShouldRestartLibraryActivity) {
				Intent i = new Intent(getActivity(), LibraryActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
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
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		// Stops the timer thread so no snapshot task runs after the fragment is destroyed.
		undoTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Overwrites the note with the string's bytes in the platform default charset. A local failure
	 * shows a toast and returns false. The upload then runs on its own thread, and its failures
	 * are only logged.
	 */
	private boolean writeToFile(String data) {
		try {
			FileOutputStream outputStreamWriter = new FileOutputStream(mFile);
			try {
				outputStreamWriter.write(data.getBytes());
			} finally {
				outputStreamWriter.close();
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The remote path is the local path with the external-storage Monospace
						// folder removed; for example, root + "/Monospace/notes/a.md" becomes
						// "/notes/a.md". When no Dropbox session was built, the call fails inside
						// the try and is only logged.
						String rootDir = Environment.getExternalStorageDirectory() + "/Monospace";
						FileInputStream inputStream = new FileInputStream(mFile);
						try {
							mDBApi.putFileOverwrite(mFile.getPath().replace(rootDir, ""), inputStream, mFile.length(), null);
						} finally {
							inputStream.close();
						}
					} catch (Exception e) {
						Log.e("LOG", "", e);
					}
				}
			}).start();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
			Toast.makeText(getActivity(), "File write failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Returns the file text with each line followed by "\n", so "a\r\nb" becomes "a\nb\n". It also
	 * sets mHashtags from the last line read. A missing or unreadable file yields "" and leaves
	 * mHashtags unchanged.
	 */
	private String readFromFile() {

		String ret = "";

		try {
			InputStream inputStream = new FileInputStream(mFile);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				String lastLine = "";

				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString).append("\n");
					lastLine = receiveString;
				}

				inputStream.close();
				ret = stringBuilder.toString();

				mHashtags = Utils.getLastLineHashTags(lastLine);

			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}

	/**
	 * Clears the pause guard and builds and connects a new Drive client each time, matching the
	 * disconnect in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mHasInterceptedPaused = false;

		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		mGoogleApiClient.connect();

	}

	/**
	 * Applies the light or dark text style and icons. In dark mode, the window background is pure
	 * black or md_grey_900, depending on Utils.useTrueBlackMode.
	 */
	public void setDark() {
		mEditText.setTextAppearance(getActivity(), mDarkMode ? R.style.MonospaceEditTextDark : R.style.MonospaceEditText);
		mEditText.setTypeface(TypeFaceProvider.getTypeFace(getActivity(), "RobotoMono-Regular"));
		shareButton.setImageDrawable(getResources().getDrawable(!mDarkMode ? R.drawable.ic_share_black_24dp : R.drawable.ic_share_white_24dp));
		mSwitch.setImageDrawable(getResources().getDrawable(!mDarkMode ? R.drawable.ic_invert_colors_black_24dp : R.drawable.ic_invert_colors_white_24dp));
		mUndoButton.setImageDrawable(getResources().getDrawable(!mDarkMode ? R.drawable.ic_undo_black_24dp : R.drawable.ic_undo_white_24dp));
		mEditText.setTextColor(!mDarkMode ? Color.parseColor("#dd000000") : mResources.getColor(R.color.md_grey_300));
		getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(!mDarkMode ? Color.parseColor("#fafafa") : (Utils.useTrueBlackMode(mPreferences) ? Color.parseColor("#000000") : mResources.getColor(R.color.md_grey_900))));
	}

	/**
	 * Quick-return tracking. rawY is the toolbar top minus the scroll, after the scroll is clamped
	 * to mMaxScrollY; for example, top 0 and scroll 30 give -30. ONSCREEN moves to OFFSCREEN once
	 * rawY drops below -mQuickReturnHeight. OFFSCREEN records new minimums and moves to RETURNING
	 * as soon as rawY rises. RETURNING moves the toolbar back by the distance scrolled up since
	 * the minimum, but never beyond fully shown.
	 */
	@Override
	public void onScrollChanged(int scrollY) {
		scrollY = Math.min(mMaxScrollY, scrollY);

		mScrollSettleHandler.onScroll(scrollY);

		int rawY = mToolbar.getTop() - scrollY;
		int translationY = 0;
		switch (mState) {
			case STATE_OFFSCREEN:
				if (rawY <= mMinRawY) {
					mMinRawY = rawY;
				} else {
					mState = STATE_RETURNING;
				}
				translationY = rawY;
				break;

			case STATE_ONSCREEN:
				if (rawY < -mQuickReturnHeight) {
					mState = STATE_OFFSCREEN;
					mMinRawY = rawY;
				}
				translationY = rawY;
				break;

			case STATE_RETURNING:
				translationY = (rawY - mMinRawY) - mQuickReturnHeight;
				if (translationY > 0) {
					translationY = 0;
					mMinRawY = rawY - mQuickReturnHeight;

				}

				if (rawY > 0) {
					mState = STATE_ONSCREEN;
					translationY = rawY;
				}

				if (translationY < -mQuickReturnHeight) {
					mState = STATE_OFFSCREEN;
					mMinRawY = rawY;
				}
				break;

			default:
				break;
		}

		// Cancels any settle animation so direct tracking takes over immediately.
		mToolbar.animate().cancel();
		mToolbar.setTranslationY(translationY + scrollY);
	}

	@Override
	public void onDownMotionEvent() {
		// No settling while a finger is down; lifting it re-enables settling and rechecks the
		// current scroll.
		mScrollSettleHandler.setSettleEnabled(false);
	}

	@Override
	public void onUpOrCancelMotionEvent() {
		mScrollSettleHandler.setSettleEnabled(true);
		mScrollSettleHandler.onScroll(mScrollView.getScrollY());
	}

	/**
	 * Drive state is read through isConnected in save, so these callbacks do nothing.
	 */
	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onResult(DriveApi.DriveContentsResult driveContentsResult) {  }

	/**
	 * Waits until the scroll has stayed still for 100 ms, then snaps a half-returned toolbar fully
	 * in or fully out.
	 */
	private class ScrollSettleHandler extends Handler {
		private static final int SETTLE_DELAY_MILLIS = 100;

		private int mSettledScrollY = Integer.MIN_VALUE;
		private boolean mSettleEnabled;

		/**
		 * A new value cancels the pending message and re-posts it, so only a pause in scrolling
		 * lets it fire; a repeated value does not push the deadline back.
		 */
		public void onScroll(int scrollY) {
			if (mSettledScrollY != scrollY) {
				// Clear any pending messages and post delayed
				removeMessages(0);
				sendEmptyMessageDelayed(0, SETTLE_DELAY_MILLIS);
				mSettledScrollY = scrollY;
			}
		}

		public void setSettleEnabled(boolean settleEnabled) {
			mSettleEnabled = settleEnabled;
		}

		// Handle the scroll settling.
		@Override
		public void handleMessage(Message msg) {
			// Acts only in RETURNING with the finger up. It hides the toolbar when more than half
			// its height, an integer half, is off screen, and otherwise shows it fully. It
			// recomputes mMinRawY so that tracking continues from the snapped position.
			int mDestTranslationY;
			if (STATE_RETURNING == mState && mSettleEnabled) {
				if (mSettledScrollY - mToolbar.getTranslationY() > mQuickReturnHeight / 2) {
					mState = STATE_OFFSCREEN;
					mDestTranslationY = Math.max(
							mSettledScrollY - mQuickReturnHeight,
							mToolbar.getTop());
				} else {
					mDestTranslationY = mSettledScrollY;
				}

				mMinRawY = mToolbar.getTop() - mQuickReturnHeight - mDestTranslationY;

				mToolbar.animate().translationY(mDestTranslationY);
			}
			// Integer.MIN_VALUE marks that no value is pending, so the next scroll re-arms the
			// handler even at the same position.
			mSettledScrollY = Integer.MIN_VALUE; // reset
		}
	}

	/**
	 * Captures the queue time at posting, so showDialog can tell whether a newer selection has
	 * replaced it.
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
	 * Restores the previous snapshot and its cursor, then shifts the snapshots. Undo and current
	 * swap, so pressing undo again returns to the text from before the undo. Until the third text
	 * change it only shows a toast.
	 */
	private void undo() {
		if (canUndo) {
			SpannableToMarkdown generator = new SpannableToMarkdown(getActivity());
			mEditText.setText(generator.toSpan(getActivity(), mUndoPosition));
			mEditText.setSelection(mUndoPositionCursorLocation);
			actuallyUpdateUndoPosition();
		} else {
			Toast.makeText(getActivity(), "Nothing to undo!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The first task is never scheduled, so the first cancel in updateUndoPosition has no effect.
	 */
	private UndoTimerTask mUndoTimerTask = new UndoTimerTask();

	/**
	 * A cancelled TimerTask cannot be scheduled again, so each call makes a new one. Typing
	 * quickly therefore yields one snapshot, one second after the last keystroke.
	 */
	private void updateUndoPosition() {
		mUndoTimerTask.cancel();
		mUndoTimerTask = new UndoTimerTask();
		undoTimer.schedule(mUndoTimerTask, UNDO_TIMER_TIME);
	}

	private class UndoTimerTask extends TimerTask {

		@Override
		public void run() {
			// The editor and the undo fields belong to the UI thread
			mEditText.post(new Runnable() {
				@Override
				public void run() {
					actuallyUpdateUndoPosition();
				}
			});
			Log.e("LOG", "updating undo");
		}
	}

	/**
	 * Shifts the snapshots: current becomes undo, and the editor's Markdown and cursor become
	 * current. It reads the editor, so it must run on the UI thread.
	 */
	private void actuallyUpdateUndoPosition() {
		SpannableToMarkdown generator = new SpannableToMarkdown(getActivity());
		String markdown = generator.toMarkdown(mEditText.getText());
		mUndoPosition = mCurrentPosition;
		mUndoPositionCursorLocation = mCurrentPositionCursorLocation;
		mCurrentPosition = markdown;
		mCurrentPositionCursorLocation = mEditText.getSelectionStart();
	}

	/**
	 * True when the text is taller than its scroll view.
	 */
	private boolean shouldHide() {
		return mScrollView.getHeight() < mEditText.getHeight();
	}

	/**
	 * Draws onto an 800×1320 canvas: a solid fill, an optional full-size frame drawable and the
	 * screenshot in the 486×764 box at (156, 232). It then writes a JPEG at quality 100 to
	 * temp/MonospaceShareImage.jpg under external storage, replacing any earlier one, and offers
	 * it through a chooser. The cursor is shown again at the end because takeScreenshot hides it.
	 */
	private void produceImage(boolean frameImage) {
		Bitmap screenshot = null;

		try {
			Bitmap bitmap = Bitmap.createBitmap(800, 1320, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			Resources res = getResources();


			c.drawColor(Color.parseColor("#009688"));

			if (frameImage) {
				Bitmap frameBitmap = BitmapFactory.decodeResource(res, R.drawable.nexus_5);
				Drawable frame = new BitmapDrawable(frameBitmap);
				frame.setBounds(0, 0, 800, 1320);
				frame.draw(c);
			}

			screenshot = takeScreenshot();
			Drawable shot = new BitmapDrawable(screenshot);
			shot.setBounds(156, 232, 642, 996);
			shot.draw(c);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp";
		File dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, "MonospaceShareImage.jpg");

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			screenshot.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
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
	 * Hides the cursor so it does not appear in the capture. It renders the scroll view's parent
	 * through its drawing cache and cuts a bitmap of the parent's width and height from it.
	 * destroyDrawingCache is called only after createBitmap has read the cache.
	 */
	private Bitmap takeScreenshot() {
		View rootView = getActivity().getWindow().getDecorView();
		mEditText.setCursorVisible(false);

		ViewGroup parent = (ViewGroup) (mScrollView.getParent());

		ViewGroup.LayoutParams params = parent.getLayoutParams();
		int width = params.width;
		int height = params.height;
		parent.setLayoutParams(params);

		parent.setDrawingCacheEnabled(true);
		parent.buildDrawingCache();
		Bitmap b = parent.getDrawingCache();

		Rect frame = new Rect();
		parent.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int screenWidth = parent.getWidth();
		int screenHeight = parent.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, screenWidth, screenHeight);
		parent.destroyDrawingCache();
		return bitmap;
	}
}
