/*
 * Builds the settings screen from R.xml.settings and ties its preferences to shared preferences.
 * Formatting styles are saved as a bracketed list of chosen indices, the title color as an int,
 * and Drive sync as an int flag that decides the checkbox state. For users without pro, the
 * listeners on paid preferences are swapped for ones that open a purchase dialog. A completed
 * "pro_upgrade" purchase through the BillingProcessor writes the pro flag and restarts the library
 * screen. The billing processor is created in onCreate and released in onDestroy.
 */
package com.eltavo.monospace.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.OnColorListener;
import com.eltavo.monospace.R;
import com.eltavo.monospace.Utils;
import com.eltavo.monospace.library.LibraryActivity;

import java.util.Arrays;

public class MonospacePreferencesFragment extends PreferenceFragment implements
        BillingProcessor.IBillingHandler
{

    /**
     * Default shared preferences, read and written by every listener in this fragment.
     */
    SharedPreferences mPreferences;
    /**
     * Created at the end of onCreate, used by the purchase dialog and released in onDestroy.
     */
    private BillingProcessor bp;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Preference titleColor = findPreference("titleColor");
        CheckBoxPreference driveSync = (CheckBoxPreference) findPreference("driveSync");
        final Preference formattingStyles = findPreference("formatting");

        formattingStyles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(final Preference preference)
            {
                // The value is stored as Arrays.toString output, e.g. "[0, 2]". Stripping brackets
                // and spaces leaves "0,2", which splits into indices 0 and 2 and preselects Bold
                // and Strike-through.
                String numbers = mPreferences.getString("formatting", "");

                numbers = numbers.replaceAll("\\[", "").replaceAll("\\]", "").replace(" ", "");

                String[] numbersArray = numbers.split(",");
                Integer[] numbersIntArray = new Integer[numbersArray.length];

                for(int i = 0; i < numbersArray.length; i++)
                {
                    try
                    {
                        numbersIntArray[i] = Integer.parseInt(numbersArray[i]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        // An entry that is not a number stays null instead of ending the loop.
                        nfe.printStackTrace();
                    }
                }

                // With nothing stored, or an empty selection saved as "[]", the text becomes "".
                // Splitting it yields one empty entry, parsing fails and the first slot is null.
                // Passing null to the dialog then means no item starts checked.
                if(numbersIntArray[0] == null)
                {
                    numbersIntArray = null;
                }


                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title("Formatting Styles")
                        .items("Bold", "Italics", "Strike-through", "Larger Text", "Smaller Text", "Bullet", "Quote")
                        .positiveText("Ok")
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                // Do nothing
                            }
                        })
                        .alwaysCallMultiChoiceCallback()
                        .itemsCallbackMultiChoice(numbersIntArray, new MaterialDialog.ListCallbackMultiChoice()
                        {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
                            {
                                // Saves in the same bracketed form parsed above, so reading and
                                // writing stay in step.
                                mPreferences.edit().putString("formatting", Arrays.toString(which)).commit();
                                return true;
                            }
                        })

                        .build();


                dialog.show();

                return true;
            }
        });

        driveSync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean isEnabled = (boolean) newValue;

                // Stores 1 for on and -1 for off. updateDriveSyncPreference then checks the box
                // only when the value is 1, so a never-set 0 also shows as off.
                if(isEnabled)
                {
                    mPreferences.edit().putInt(LibraryActivity.DRIVE_SYNC, 1).commit();
                    updateDriveSyncPreference();
                }
                else
                {
                    mPreferences.edit().putInt(LibraryActivity.DRIVE_SYNC, -1).commit();
                    updateDriveSyncPreference();
                }

                // Returning false stops the framework from toggling the box or saving its own
                // boolean. The checked state comes only from the int written above.
                return false;
            }
        });

        titleColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).customView(
                        R.layout.color_picker_dialog, false)
                        .title("Title Color")
                        .titleColor(mPreferences.getInt("titleColor", Color.parseColor("#a4afff")))
                        .positiveText("OK")
                        .callback(new MaterialDialog.ButtonCallback()
                        {
                            @Override
                            public void onAny(MaterialDialog dialog)
                            {
                                super.onAny(dialog);
                            }
                        })
                        .build();

                LobsterPicker lobsterPicker = (LobsterPicker) dialog.getCustomView().findViewById(R.id.lobsterpicker);
                lobsterPicker.setHistory(mPreferences.getInt("titleColor", Color.parseColor("#a4afff")));

                lobsterPicker.addOnColorListener(new OnColorListener()
                {
                    @Override
                    public void onColorChanged(@ColorInt int color)
                    {
                    }

                    @Override
                    public void onColorSelected(@ColorInt int color)
                    {
                        // Only a final selection is saved. Intermediate changes reported to
                        // onColorChanged are ignored.
                        mPreferences.edit().putInt("titleColor", color).commit();
                    }
                });


                dialog.show();

                return true;
            }
        });


        updateDriveSyncPreference();

        // A preference holds one change listener and one click listener, so these calls replace
        // the ones set above. For a non-pro user, toggling Drive sync, typeface or syntax
        // highlighting, or tapping formatting, opens the purchase dialog instead.
        if(!Utils.isPro(mPreferences))
        {
            findPreference("driveSync").setOnPreferenceChangeListener(getProPreferenceChangedListener);
            findPreference("formatting").setOnPreferenceChangeListener(getProPreferenceChangedListener);
            findPreference("typeface").setOnPreferenceChangeListener(getProPreferenceChangedListener);
            findPreference("syntaxHighlighting").setOnPreferenceChangeListener(getProPreferenceChangedListener);
            findPreference("formatting").setOnPreferenceClickListener(getProPreferenceCLickedListener);
        }

        bp = new BillingProcessor(getActivity(), "YOUR_LICENSE_KEY",
                this);
    }

    private Preference.OnPreferenceChangeListener getProPreferenceChangedListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            showPurchaseDialog();
            // Returning false rejects the change, so the setting keeps its old value.
            return false;
        }
    };

    private Preference.OnPreferenceClickListener getProPreferenceCLickedListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            showPurchaseDialog();
            return false;
        }
    };

    private void showPurchaseDialog()
    {
        new MaterialDialog.Builder(getActivity()).title(R.string.requires_pro_package).content(R.string.changing_this_setting_requires_pro_package).positiveText(R.string.buy_it).onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                // Starts buying the "pro_upgrade" product, and the billing processor reports the
                // result to onProductPurchased.
                bp.purchase(getActivity(), "pro_upgrade");
            }
        }).negativeText(R.string.cancel).build().show();
    }

    private void updateDriveSyncPreference()
    {
        CheckBoxPreference driveSync = (CheckBoxPreference) findPreference("driveSync");
        // For example, a stored 1 checks the box, while -1 or the default 0 leaves it unchecked.
        driveSync.setChecked(mPreferences.getInt(LibraryActivity.DRIVE_SYNC, 0) == 1);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        // Purchases of any other product id are ignored.
        if(productId.equals("pro_upgrade"))
        {
            // Writes the "pro" boolean, then finishes the settings screen and opens
            // LibraryActivity with CLEAR_TOP and NEW_TASK. This clears any activities stacked
            // above an existing library instance.
            mPreferences.edit().putBoolean("pro", true).commit();
            Intent intent = new Intent(getActivity(), LibraryActivity.class);
            getActivity().finish();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() { }
    @Override
    public void onBillingError(int errorCode, Throwable error) {}
    @Override
    public void onBillingInitialized() {}

    @Override
    public void onDestroy()
    {
        // The billing processor is released before the fragment's own teardown.
        bp.release();

        super.onDestroy();
    }
}
