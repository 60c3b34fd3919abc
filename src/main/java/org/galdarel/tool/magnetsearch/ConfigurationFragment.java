/*
 * Builds the settings screen from the preferences XML and attaches click and change handlers to
 * its entries. Most changes reach the overlay service as "android.dimly.CONFIGURE" broadcasts,
 * each carrying one extra. The fragment also listens to the default shared preferences: when
 * "pref_show_ads" turns false it switches several features off and tells the host activity. The
 * off-timer time is stored under off_timer_hour and off_timer_minute, defaulting to 7:00, and the
 * title, the picker dialog and the timer scheduling all read it. onAttach stores the activity and
 * its OnFragmentInteractionListener before onCreate runs setUpPreferences, which depends on
 * mActivity.
 */
package org.galdarel.tool.magnetsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;

import org.galdarel.tool.magnetsearch.util.Constants;
import org.galdarel.tool.magnetsearch.util.DimlyTimer;
import org.galdarel.tool.magnetsearch.util.OnFragmentInteractionListener;
import org.galdarel.tool.magnetsearch.util.Util;

/**
 * Dimly configuration fragment.
 */
public class ConfigurationFragment extends PreferenceFragment implements TimePickerDialog.OnTimeSetListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private final String TAG = ConfigurationFragment.class.getSimpleName();
    /**
     * Set in onAttach and used for broadcasts, dialogs, toasts and the timer; it is null before
     * attachment.
     */
    private Activity mActivity;
    private OnFragmentInteractionListener mListener;
    /**
     * Default shared preferences of the activity; this fragment listens to them from onCreate
     * until onDetach.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Created in setUpPreferences; schedules and cancels the off timer.
     */
    private DimlyTimer dimlyTimer;
    /**
     * Kept as a field because onTimeSet, the ad handler and the title update change it after
     * setup.
     */
    private CheckBoxPreference offTimerPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setUpPreferences, since every findPreference call there needs the
        // inflated hierarchy.
        addPreferencesFromResource(R.xml.preferences);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Balanced by the unregister call in onDetach.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        setUpPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The returned view comes from fragment_configuration, which holds the settings toolbar;
        // the view built by the superclass call is not used.
        View view = inflater.inflate(R.layout.fragment_configuration, container, false);
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.settings_toolbar);
        toolbar.setTitle(getString(R.string.settings));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon leaves settings by popping the fragment back stack.
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_contact_developer) {
                    Util.sendFeedback(getActivity());
                } else if (menuItem.getItemId() == R.id.action_rate) {
                    Util.rateOnGooglePlay(getActivity());
                }
                // Both branches return false, so the menu item is reported as not consumed.
                return false;
            }
        });
        toolbar.inflateMenu(R.menu.menu_settings);
        return view;
    }

    /**
     * Method for setting up functions on preferences.
     */
    private void setUpPreferences() {
        /** Sticky Notification. */
        Preference stickyNotificationPreference = findPreference("pref_sticky_notification");
        // A check box delivers newValue as a Boolean; returning true lets the preference persist
        // the new state.
        stickyNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Intent configureIntent = new Intent("android.dimly.CONFIGURE");
                configureIntent.putExtra("com.android.dimly.stickyNotification", (boolean)newValue);
                mActivity.sendBroadcast(configureIntent);
                return true;
            }
        });

        /** Minimum Brightness. */
        Preference minBrightnessPreference = findPreference("pref_min_brightness");
        // Opens a dialog fragment instead of editing a value inline.
        minBrightnessPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MinBrightnessFragment minBrightnessFragment = new MinBrightnessFragment();
                minBrightnessFragment.show(getFragmentManager(), "fragment_min_brightness");
                return true;
            }
        });

        /** Maximum Brightness. */
        Preference maxBrightnessPreference = findPreference("pref_max_brightness");
        maxBrightnessPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MaxBrightnessFragment maxBrightnessFragment = new MaxBrightnessFragment();
                maxBrightnessFragment.show(getFragmentManager(), "fragment_max_brightness");
                return true;
            }
        });

        /** Brightness Restore. */
        ListPreference brightnessRestorePreference = (ListPreference) findPreference("pref_shake_override");
        // The list stores a numeric string used as an index into shakeEntries; the default "2"
        // shows the third entry, and a stored "0" shows the first. A non-numeric value would throw
        // NumberFormatException here.
        final int index = Integer.parseInt(sharedPrefs.getString("pref_shake_override", "2"));
        brightnessRestorePreference.setSummary(getResources().getStringArray(R.array.shakeEntries)[index]);
        brightnessRestorePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                Intent configureIntent = new Intent("android.dimly.CONFIGURE");
                // DimlyService stores this as brightness_restore, and on screen-on it arms
                // shake-to-restore only when the value is above 0, so index 0 turns the feature
                // off.
                configureIntent.putExtra("com.android.dimly.shakeToRestore", Integer.parseInt(value));
                mActivity.sendBroadcast(configureIntent);
                // The summary is set by hand from the same array, so it tracks the newly chosen
                // entry.
                preference.setSummary(getResources().getStringArray(R.array.shakeEntries)[Integer.parseInt(value)]); //Update list summary
                return true;
            }
        });

        /** Off Timer. */
        dimlyTimer = new DimlyTimer(mActivity);
        offTimerPreference = (CheckBoxPreference) findPreference("pref_off_timer");
        offTimerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Enabling schedules the timer at once from the stored time; disabling cancels any
                // scheduled switch-off.
                boolean enabled = (boolean) newValue;
                Log.d(TAG, "Timer preference: " + enabled);
                if (enabled) {
                    offTimerEnable();
                } else {
                    dimlyTimer.cancelOffTimer();
                }
                return true;
            }
        });
        // Shows the stored time in the title as soon as the screen opens.
        setOffTimerPreferenceTitle();

        /** Set Time. */
        Preference timerPreferenceSet = findPreference("pref_off_timer_time");//(xml key)
        // Clicking the time entry opens the picker; the chosen time comes back through onTimeSet.
        timerPreferenceSet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTimePickerDialog();
                return true;
            }
        });

        /** About. */
        final String versionName = Util.getVersionName(mActivity);
        Preference aboutPref = findPreference("pref_about");
        aboutPref.setSummary(versionName);//set app version
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                StringBuilder message = new StringBuilder();
                // The version name is inserted into the dialog text; the blank lines come from the
                // bare newline appends.
                message.append(String.format("护眼佳 v%s\n", versionName));
                message.append("\n");
                message.append("\n");
                message.append("\n");
                message.append("© 2017-2018 copyright all\n");
                builder.setMessage(message);
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        mActivity = activity;
        try {
            // The cast enforces the host contract, and a failure is rethrown with a message naming
            // the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.w(TAG, "onDetach");
        // Matches the registration in onCreate; without it the fragment would keep receiving
        // preference changes after leaving its activity.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDetach();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only "pref_show_ads" is handled; changes to any other key do nothing here.
        switch (key) {
            case "pref_show_ads":
                Log.d(TAG, "Ad preference changed");
                boolean isEnabled = sharedPreferences.getBoolean(key, false);
                // Turning ads off resets dependent features: the sticky notification is unchecked
                // and broadcast as false, the off timer is unchecked and cancelled, and the blue
                // light filter is cleared.
                if (!isEnabled) {
                    ((CheckBoxPreference) findPreference("pref_sticky_notification"))
                            .setChecked(false);
                    Intent configureIntent = new Intent("android.dimly.CONFIGURE");
                    configureIntent.putExtra("com.android.dimly.stickyNotification", false);
                    mActivity.sendBroadcast(configureIntent);
                    // setChecked does not call the preference's change listener, so the timer is
                    // cancelled explicitly on the next line.
                    offTimerPreference.setChecked(false);
                    dimlyTimer.cancelOffTimer();
                    // This write fires this listener again with "pref_blue light_filter", which
                    // the switch ignores.
                    sharedPreferences.edit().putBoolean("pref_bluelight_filter", false).apply();
                    int minBrightness = sharedPreferences.getInt("min_brightness",
                            Constants.DEFAULT_MIN_BRIGHTNESS);
                    int progress = sharedPreferences.getInt("progress",
                            325);
                    // The brightness sent is the stored progress plus the minimum brightness; for
                    // example, a progress of 325 with a minimum of 30 sends 345.
                    progress += minBrightness;
                    mListener.updateBrightness(progress, false);
                    Toast.makeText(mActivity,
                            R.string.info_show_ads,
                            Toast.LENGTH_LONG).show();
                }
                // Runs for both true and false, so the activity learns about every toggle.
                mListener.onAdToggle(isEnabled);
                break;
        }
    }

    /**
     * Show time picker dialog.
     */
    public void showTimePickerDialog() {
        // The 7:00 defaults match offTimerEnable and setOffTimerPreferenceTitle, so the dialog,
        // the title and the timer agree before any time is saved.
        int hourOfDay = sharedPrefs.getInt("off_timer_hour", 7);
        int minute = sharedPrefs.getInt("off_timer_minute", 0);
        DialogFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("hour", hourOfDay);
        args.putInt("minute", minute);
        newFragment.setArguments(args);
        // Makes this fragment the target, so the picker can reach it as the OnTimeSetListener.
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), "timePicker");
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Because the check box is set first, the isChecked test below always passes, so picking a
        // time always turns the timer on.
        offTimerPreference.setChecked(true);//Check timer preference
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("off_timer_hour", hourOfDay);//Timer hour
        editor.putInt("off_timer_minute", minute);//Timer minute
        // apply updates the in-memory values at once, so the reads in setOffTimerPreferenceTitle
        // and offTimerEnable see the new time.
        editor.apply();
        setOffTimerPreferenceTitle();
        if (offTimerPreference.isChecked()) {
            offTimerEnable();
        }
    }

    private void offTimerEnable() {
        int hourOfDay = sharedPrefs.getInt("off_timer_hour", 7);
        int minute = sharedPrefs.getInt("off_timer_minute", 0);
        // setOffTimer returns the switch-off moment, which the toast formats for display.
        Calendar switchoffTime = dimlyTimer.setOffTimer(hourOfDay, minute);
        Toast.makeText(mActivity,
                String.format(getString(R.string.info_timer_set), getFormattedTime(switchoffTime)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Uses today's date with the stored hour and minute and seconds zeroed; only the time part is
     * shown.
     */
    private void setOffTimerPreferenceTitle() {//Set the timer's preference item title
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = sharedPrefs.getInt("off_timer_hour", 7);
        int minute = sharedPrefs.getInt("off_timer_minute", 0);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        offTimerPreference.setTitle(String.format(getString(R.string.pref_timer_title),
                getFormattedTime(calendar)));
    }

    private String getFormattedTime(Calendar calendar) {
        // The time format follows the device's 12 or 24 hour setting.
        DateFormat df = android.text.format.DateFormat.getTimeFormat(mActivity);
        return df.format(calendar.getTime());
    }
}
