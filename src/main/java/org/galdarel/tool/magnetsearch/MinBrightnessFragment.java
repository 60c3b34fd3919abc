/*
 * Shows a dialog whose seekbar picks the minimum brightness and previews each position on the
 * screen through the hosting activity's listener. The slider's saved progress plus the current
 * minimum is fixed when the dialog is built, and the screen returns to that sum when a drag ends.
 * Only the OK button writes the chosen value to the default preferences under min_brightness, and
 * the listener must be attached before any seekbar callback fires.
 */
package org.galdarel.tool.magnetsearch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import org.galdarel.tool.magnetsearch.util.Constants;
import org.galdarel.tool.magnetsearch.util.OnFragmentInteractionListener;

/**
 * Dialog for the minimum brightness. Its seekbar covers 0 to 255, below the maximum dialog's range.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MinBrightnessFragment extends DialogFragment {
    /**
     * Set in onAttach and cleared in onDetach; every seekbar callback calls through it, so the
     * callbacks depend on the fragment being attached.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final int minBrightness = sharedPrefs.getInt("min_brightness", Constants.DEFAULT_MIN_BRIGHTNESS);
        // The saved slider progress is stored relative to the minimum, so adding the minimum gives
        // the absolute level: progress 24 with minimum 76 gives 100.
        final int brightnessProgress = sharedPrefs.getInt("progress", 325) + minBrightness;

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_brightness_max, null);
        final SeekBar seekbar = (SeekBar) rootView.findViewById(R.id.seekbar);
        seekbar.setMax(255);
        // The position is set before the change listener is installed, so opening the dialog sends
        // no brightness update.
        seekbar.setProgress(minBrightness);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the brightness previews the candidate minimum.
                mListener.updateBrightness(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the brightness reverts to the slider's level from when the dialog
                // opened.
                mListener.updateBrightness(brightnessProgress);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic changes too, since fromUser is not checked.
                mListener.updateBrightness(progress);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        builder.setView(rootView);
        builder.setTitle(getString(R.string.pref_min_brightness));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK saves the new minimum. Cancel leaves it unchanged.
                sharedPrefs.edit().putInt("min_brightness", seekbar.getProgress()).apply();
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // OnFragmentInteractionListener.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
