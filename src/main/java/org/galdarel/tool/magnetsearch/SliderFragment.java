/*
 * Shows the main brightness slider with its quit, settings, expand and blue-light controls, and
 * sends each change to the host activity. The bar's position is an offset above min_brightness,
 * and its length is max_brightness minus min_brightness, so the actual brightness is position plus
 * minimum. The position is saved under "progress" when a drag ends. A listener for preference
 * changes lets a progress written elsewhere move the bar. The range and position are read again on
 * every resume.
 */
package org.galdarel.tool.magnetsearch;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.galdarel.tool.magnetsearch.util.Constants;
import org.galdarel.tool.magnetsearch.util.OnFragmentInteractionListener;

public class SliderFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = SliderFragment.class.getSimpleName();
    private SeekBar seekbar;
    private LinearLayout extraControlsLayout;
    private ImageButton settingsButton;
    private ImageButton expandButton;
    private ImageButton quitButton;
    private SwitchCompat blfSwitch;
    private SharedPreferences sharedPrefs;

    /**
     * Offset between bar position and brightness; refreshed by setSeekbarRange.
     */
    private int minBrightness;
    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unregistered in onDestroy, so it covers the fragment's whole life, not just while its
        // view exists.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slider, container, false);
        setUpView(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void setUpView(View view) {
        Log.d(TAG, "setUpView");
        extraControlsLayout = (LinearLayout) view.findViewById(R.id.extra_controls_layout);

        seekbar = (SeekBar) view.findViewById(R.id.seekbar_main);

        // The range is set before restoreState because setProgress clamps to the current max;
        // restoring first could cut off the saved value.
        setSeekbarRange();
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                Log.d(TAG, "Saving progress: " + progress);
                // Saved only when a drag ends, not on every step; the write also reaches
                // onSharedPreferenceChanged, which skips it because the bar already matches.
                sharedPrefs.edit().putInt("progress", progress).apply();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // E.g. a minimum of 20 and a position of 100 send a brightness of 120.
                int brightness = progress + minBrightness;
                mListener.updateBrightness(brightness);
            }
        });

        // The listener is already attached, so restoring fires onProgressChanged and sends the
        // saved brightness, unless the saved value equals the bar's current position.
        restoreState();

        expandButton = (ImageButton) view.findViewById(R.id.expand_more_button);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpandControls();
            }
        });

        // if extra controls enabled
        if (sharedPrefs.getBoolean("extracontrols", false)) {
            // The visibility check makes the toggle only ever open the panel here, never close it.
            if (extraControlsLayout.getVisibility() != View.VISIBLE) {
                toggleExpandControls();
            }
        }

        quitButton = (ImageButton) view.findViewById(R.id.quit_button);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onQuitButtonPressed();
            }
        });

        blfSwitch = (SwitchCompat) view.findViewById(R.id.bluelight_filter_switch);
        blfSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch works only while pref_show_ads is true; otherwise it is forced back
                // off, which calls this listener again with false and stops there.
                if (isBluelightFilterAvailable()) {
                    sharedPrefs.edit().putBoolean("pref_bluelight_filter", isChecked).apply();
                    // A null progress sends just the filter state and leaves brightness alone.
                    mListener.updateBrightness(null, isChecked);
                } else {
                    buttonView.setChecked(false);
                }
            }
        });
        boolean enabled = isBluelightFilterAvailable() && isBluelightFilterEnabled();
        // The listener is set first, so switching it on here saves the preference again and sends
        // the filter state.
        blfSwitch.setChecked(enabled);

        settingsButton = (ImageButton) view.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSettingsButtonPressed();
            }
        });

        setupTransparentView(view);
    }

    private void setupTransparentView(View view) {
        // Catches taps on the translucent view
        View transparentView = view.findViewById(R.id.transparentView);
        transparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to true, so a tap closes the activity unless the user turned this off.
                boolean minimizeOnTap = sharedPrefs.getBoolean("pref_minimize_tap", true);
                if (minimizeOnTap) {
                    mListener.finishActivity();
                }
            }
        });
    }

    private void restoreState() {
        // Restore the brightness seekbar to the value it was before the app quit
        int savedProgress = sharedPrefs.getInt("progress", Constants.DEFAULT_PROGRESS);
        Log.d(TAG, "Retrieved previously saved brightness value: " + savedProgress);
        seekbar.setProgress(savedProgress);
    }

    /**
     * Tied to pref_show_ads, the same key MainActivity checks before loading ads.
     */
    private boolean isBluelightFilterAvailable() {
        return sharedPrefs.getBoolean("pref_show_ads", false);
    }

    private boolean isBluelightFilterEnabled() {
        return sharedPrefs.getBoolean("pref_bluelight_filter", false);
    }

    private void toggleExpandControls() {
        boolean areExtraControlsVisible = extraControlsLayout.getVisibility() == View.VISIBLE;
        boolean nextState = !areExtraControlsVisible;
        // Saved so the panel's state comes back the next time the view is set up.
        sharedPrefs.edit().putBoolean("extracontrols", nextState).apply();
        extraControlsLayout.setVisibility(nextState ? View.VISIBLE : View.GONE);
        int drawable = nextState ? R.drawable.ic_expand_less_white_24dp : R.drawable.ic_expand_more_white_24dp;
        expandButton.setImageDrawable(getResources().getDrawable(drawable));
    }

    private void setSeekbarRange() {
        minBrightness = sharedPrefs.getInt("min_brightness", Constants.DEFAULT_MIN_BRIGHTNESS);
        int maxBrightness = sharedPrefs.getInt("max_brightness", Constants.DEFAULT_MAX_BRIGHTNESS);
        // E.g. a minimum of 20 and a maximum of 255 give a bar from 0 to 235.
        int seekbarValueRange = maxBrightness - minBrightness;
        Log.d(TAG, "Max seekbar value is: " + seekbarValueRange);
        seekbar.setMax(seekbarValueRange);
    }

    public void setSeekbar(int progress) {
        // Takes a bar position, not a brightness; the change listener adds minBrightness and sends
        // the update.
        seekbar.setProgress(progress);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each resume, so a maximum changed in the settings dialog takes effect when
        // the slider comes back.
        setSeekbarRange();
        restoreState();
    }

    @Override
    public void onDestroy() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("progress")) {
            int progress = sharedPreferences.getInt(key, Constants.DEFAULT_PROGRESS);
            // The equality check avoids a second setProgress after this fragment saves its own
            // value.
            if (progress != seekbar.getProgress()) {
                Log.d(TAG, "Updating slider with progress value: " + progress);
                seekbar.setProgress(progress);
            }
        }
    }
}
