/*
 * Shows a dialog for setting the top of the brightness range, with a live preview while the user
 * drags. The bar's position plus 255 gives the brightness, so the maximum runs from 255 to 510.
 * Previews go through the host's updateBrightness. When a drag ends, the brightness of the main
 * slider is sent again, so the preview does not stay on. OK stores max_brightness and broadcasts
 * it with the CONFIGURE action; Cancel changes nothing.
 */
package org.galdarel.tool.magnetsearch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import org.galdarel.tool.magnetsearch.util.Constants;
import org.galdarel.tool.magnetsearch.util.OnFragmentInteractionListener;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MaxBrightnessFragment extends DialogFragment {
    /**
     * Set in onAttach and cleared in onDetach; the seekbar callbacks send every preview through
     * it.
     */
    private OnFragmentInteractionListener mListener;
    private final String TAG = MaxBrightnessFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final int minBrightness = sharedPrefs.getInt("min_brightness", Constants.DEFAULT_MIN_BRIGHTNESS);
        // The main slider's brightness (saved position plus minimum), kept to restore the screen
        // after each drag.
        final int brightnessProgress = sharedPrefs.getInt("progress", 325) + minBrightness;
        final int maxBrightness = sharedPrefs.getInt("max_brightness", Constants.DEFAULT_MAX_BRIGHTNESS);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_brightness_max, null);
        final SeekBar seekbar = (SeekBar) rootView.findViewById(R.id.seekbar);
        seekbar.setMax(255);
        // Set before the listener is attached, so opening the dialog sends no preview; e.g. a
        // stored maximum of 400 puts the thumb at 145.
        seekbar.setProgress(maxBrightness - 255); // seekbar values are offset by 255

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mListener.updateBrightness(seekBar.getProgress() + 255);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "STOP TRACKING. Previous progress: " + brightnessProgress);
                // Ends the preview by going back to the main slider's brightness rather than the
                // chosen maximum.
                mListener.updateBrightness(brightnessProgress);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int maxBrightnessProgress = progress + 255;
                Log.d(TAG, "PROGRESS CHANGED: " + maxBrightnessProgress);
                mListener.updateBrightness(maxBrightnessProgress);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        builder.setView(rootView);
        builder.setTitle(getString(R.string.pref_max_brightness));
        builder.setMessage(getString(R.string.info_brightness_limit));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Turns the thumb back into a brightness, e.g. 145 gives 400, which SliderFragment
                // reads as the top of its range.
                int maxBrightness = seekbar.getProgress() + 255;
                sharedPrefs.edit().putInt("max_brightness", maxBrightness).apply();

                Intent configureIntent = new Intent("android.dimly.CONFIGURE");
                configureIntent.putExtra("com.android.dimly.maxBrightness", maxBrightness);
                getActivity().sendBroadcast(configureIntent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel saves nothing, so max_brightness keeps its earlier value.
                return;
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; otherwise attaching fails with a clearer
            // message.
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
}
